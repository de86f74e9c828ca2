/*
 * Delivers one response to a remote IStreamCallback. On success the response bytes are served over
 * a one-shot local socket named after the request id, while the callback itself receives only the
 * status and the cookie. handleResponse binds the socket before notifying the client and hands the
 * serving task to the shared request executor. After the callback is invoked, handleResponse
 * clears it, so later responses and binderOrNull see null.
 */
package com.bn.cloud;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;
import android.os.RemoteException;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.SystemUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

class StreamClientCallback extends ClientCallback
{
    private class StreamServerTask implements Runnable
    {
        private String m_name;
        private LocalServerSocket m_svrSock;
        /**
         * Bytes written to the single client that connects. When this is null, the connection is
         * accepted and closed with nothing sent.
         */
        private byte[] m_rsp;
        
        public StreamServerTask(String name, byte[] rsp)
        {
            this.m_name = name;
            this.m_rsp = rsp;
            
            // Binding happens in the constructor on the caller's thread, so the name already
            // exists when the client is told to connect. A bind failure is rethrown as an
            // unchecked exception.
            try { this.m_svrSock = new LocalServerSocket(this.m_name); }
            catch (IOException e) { throw new RuntimeException(e); }
        }
        
        @Override
        protected void finalize() throws Throwable
        {
            // Closes the server socket if the task is collected before run has closed it.
            if (this.m_svrSock != null ) { this.m_svrSock.close(); }
        }
        
        /** Connects once to the socket so that a pending accept returns and the name is unbound. */
        private void unblock()
        {
            LocalSocket sock = new LocalSocket();
            // A failed connect is ignored, for example when run has already finished and closed
            // the server socket.
            try { sock.connect(new LocalSocketAddress(this.m_name)); }
            catch (IOException e) { /*ignore*/ }
            finally
            {
                try { sock.close(); }
                catch (IOException e) { /*ignore*/ }
            }
        }
        
        @Override
        public void run()
        {
            LocalSocket sock = null;
            OutputStream out = null;
            try
            {
                try
                {
                    // Blocks until one client connects, and only that single connection is served.
                    sock = this.m_svrSock.accept();
                    if (this.m_rsp != null)
                    {
                        out = sock.getOutputStream();
                        out.write(this.m_rsp); // TODO: handle/validate bufLen
                    }
                }
                catch (Exception ex) { /*ignore*/ }
                finally
                {
                    try
                    {
                        if (out != null) { out.close(); }
                        if (sock != null) { sock.close(); }
                        if (this.m_svrSock != null )
                        {
                            this.m_svrSock.close();
                        }
                    }
                    catch (Exception ex) { /*ignore*/ }
                }
            }
            catch (Throwable t)
            {
                // non-recoverable failure while serving the response
                SystemUtils.selbstmord("sockName= " + m_name);
            }
        }
    }
    
    private IStreamCallback m_cb;
    private static ExecutorService s_threadPool =
        NookApplication.getRequestExecutor();
    
    public StreamClientCallback(final IStreamCallback cb)
    {
        this.m_cb = cb;
    }
    
    @Override
    public synchronized void
    handleResponse(RequestStatusParcel status, byte[] rsp, byte[] cookie)
    {
        // A null callback means a response was already handled, so repeat calls do nothing.
        if (this.m_cb == null) { return; }
        
        StreamServerTask task = null;
        if (status.isOk())
        {
            // spawn server thread
            final String name = "BnCloudReqSvcCb" + status.id;
            // Example: request id 42 is served on the socket name BnCloudReqSvcCb42. A bind
            // failure here leaves the method before the try block, so handle is not called and
            // m_cb stays set.
            task = new StreamServerTask(name, rsp);
            s_threadPool.submit(task);
        }
        
        try { this.m_cb.handle(status, cookie); }
        catch (RemoteException ex)
        {
            // no client will connect, so let the server thread return
            if (task != null) { task.unblock(); }
        }
        finally { this.m_cb = null; }
    }
    
    @Override
    public synchronized IBinder binderOrNull()
    {
        // Synchronized with handleResponse, so this returns null once the response has been
        // delivered.
        return (this.m_cb == null)? null : this.m_cb.asBinder();
    }
}

/*
 * Serves one local client over a loopback TCP port: a background thread accepts connections and
 * reads incoming text, and a HandlerThread writes outgoing text to the latest connection. The
 * constructor binds the port and starts the writer, but reading begins only after listen(). Each
 * accepted connection yields one inbound message; the loop then waits for the next connection
 * while the current one stays open for replies. close() stops both threads, then notifies
 * SocketClosedHandler.
 */
package com.lorvoro.fava.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bn.nook.cloud.iface.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AIRSocket extends ServerSocket {

	private static final String TAG = AIRSocket.class.getSimpleName();
	
	private Thread serverThread = null;
	private Handler mHandler;
	
	private boolean isCanceled;
    protected boolean isBusy;
	
	/**
	 * Current client; volatile because the accept thread replaces it while the handler thread and
	 * close() read it.
	 */
	private volatile Socket mPipe;

	private SocketMessageHandler socketMessageHandler;
	private ErrorHandler errorHandler;
    private SocketClosedHandler socketClosedHandler;
	
	public AIRSocket() throws IOException {
		// Binds port 11111 on loopback only with a backlog of 50; a port already in use makes
		// construction throw.
		super(11111, 50, InetAddress.getLoopbackAddress());
		
		setReuseAddress(true);
		// The weights give the relative importance of connection time, latency and bandwidth, in
		// that order.
		setPerformancePreferences(100, 100, 1);
		initThreads();
	}

	public void destroy() {
    	close();
	}

	// Interface handlers
	
    public interface SocketConnectedHandler {
    }
    public interface SocketMessageHandler {
        public void onMessageReceived(String message);
    }
    public interface SocketClosedHandler {
        public void onSocketClosed();
    } 
    public interface ErrorHandler {
    	public void onError(String message);
    }
    
    public void setSocketClosedHandler(SocketClosedHandler socketClosedHandler) {
    	this.socketClosedHandler = socketClosedHandler;
    }
    public void setErrorHandler(ErrorHandler errorHandler) {
    	this.errorHandler = errorHandler;
    }
    public void setSocketMessageHandler(SocketMessageHandler handler) {
        socketMessageHandler = handler;
    }
	
	// Public methods
	
	public void listen() {
		// Call once: starting the same Thread twice throws IllegalThreadStateException.
		serverThread.start();
	}
	
	public void sendMessage(String message) {
		// Queued as what == 1 so the write happens on the handler thread, never on the caller's.
		mHandler.sendMessage(mHandler.obtainMessage(1, message));
	}
	
	// Overrides
	
	@Override
	public void close() {
		try {
			Log.d(TAG, "close");
			
			isCanceled = true;
			  
			if (mPipe != null) {
				if (mPipe.isConnected()) {
					mPipe.close();
				}
			}
			
			mPipe = null;
			if (mHandler != null) {
				mHandler.getLooper().quit();
			}
			// Closing the server socket makes a blocked accept() throw, ending the accept thread
			// via its catch; an IOException while closing the client skips this and the callback.
			super.close();
			
    		if (socketClosedHandler != null) {
        		socketClosedHandler.onSocketClosed();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Private methods
	
	private void initThreads() {
		
		Log.d(TAG, "initThreads");
		
		serverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!isCanceled) {
						Log.d(TAG, "LISTENING...");
						// Only one client is kept: the previous connection is closed once a new
						// one is accepted.
						Socket previous = mPipe;
						mPipe = accept();
						if (previous != null) {
							try {
								previous.close();
							} catch (IOException e) {}
						}
						Log.d(TAG, "CONNECTED...");
						
						mPipe.setPerformancePreferences(100, 100, 1);
						mPipe.setKeepAlive(false);
						
						BufferedInputStream input = new BufferedInputStream(mPipe.getInputStream());
						boolean isReading = true;
						
						Log.d(TAG, "CHECKING FOR MESSAGE...");
						
						// Polls available() without blocking until bytes arrive, then reads up to
						// that many as one message and leaves the loop.
						while (isReading) {
						    int nextBlock = input.available();
						    if (nextBlock > 0) {
								Log.d(TAG, "MESSAGE RECEIVED.");
						    	
								isBusy = true;
						        byte[] bytes = new byte[nextBlock];
						        
						        input.read(bytes, 0, nextBlock);
						        isReading = false;
						        
					        	if (socketMessageHandler == null) {
					        		onError("No message handler has been set. Use setSocketMessageHandler(SocketMessageHandler)");
					        	} else {
					        		// Decoded with the platform default charset, UTF-8 on Android;
					        		// the callback runs on this accept thread.
					        		onMessageReceived(new String(bytes));
					        	}
					        	
						    }
						}
					}
				} catch (IOException e) {}
			}
		});
		
		HandlerThread thread = new HandlerThread("AIRSocketHandler");
		thread.start();
		mHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					try {
						// Local copy so a concurrent replacement or close cannot change the socket
						// between the null check and the write.
						Socket pipe = mPipe;
						if (pipe == null) {
							Log.e(TAG, "AIRSocketHandler: No client connected");
							return;
						}
						BufferedOutputStream output = new BufferedOutputStream(pipe.getOutputStream());
						byte[] bytes = ((String) msg.obj).getBytes();
						Log.d(TAG, "AIRSocketHandler: Send message: " + msg.obj);
						output.write(bytes);
						output.flush();
					} catch (IOException e) {
						Log.e(TAG, "AIRSocketHandler: " + e);
					}
				}
			}
		};
		
	}
	
	private void onMessageReceived(String message) {
		socketMessageHandler.onMessageReceived(message);
	}
	
	private void onError(String message) {
		if (errorHandler != null) {
			errorHandler.onError(message);
		}
		Log.w(TAG, message);
	}
}

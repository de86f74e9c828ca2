/*
 * Writes network diagnostics to the Android log under one tag. Lazily cached ConnectivityManager
 * and WifiManager supply active-network, Wi-Fi and DHCP state, and a static HTTP GET probe tests a
 * URL. Each public method catches every Throwable and logs it instead of throwing.
 */
package com.bn.cloud.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkDiagnostics {
    private ConnectivityManager m_connMgr;
    private WifiManager m_wifiMgr;
    private Context m_ctx;
    
    public NetworkDiagnostics(Context ctx) {
        m_ctx = ctx;
    }
    
    /**
     * The service is fetched on the first call and cached in the field for later calls.
     */
    private ConnectivityManager connMgr() {
        if (m_connMgr == null) {
            m_connMgr = (ConnectivityManager)m_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return m_connMgr;
    }
    
    /**
     * A null obj makes toString throw a NullPointerException, which each caller's catch logs as
     * "Unexpected".
     */
    private static void log(String msg, Object obj) {
        Log.i("BnCloudReqSvc-NetDiag", msg + ":" + obj.toString());
    }
    
    public void logConnectivityInfo() {
        try {
            NetworkInfo activeNetwork = connMgr().getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so that case ends up in
            // the catch below.
            log("Active Network", activeNetwork);
        }
        catch (Throwable t) {
            Log.e("BnCloudReqSvc-NetDiag", "Unexpected", t);
        }
    }
    
    private WifiManager wifiMgr() {
        if (m_wifiMgr == null) {
            m_wifiMgr = (WifiManager)m_ctx.getSystemService(Context.WIFI_SERVICE);
        }
        return m_wifiMgr;
    }

    public void logWifiInfo() {
        try {
            int wifiState = wifiMgr().getWifiState();
            WifiInfo wifiInfo = wifiMgr().getConnectionInfo();
            DhcpInfo dhcpInfo = wifiMgr().getDhcpInfo();
            log("Wifi[state= " + wifiState + "]", wifiInfo);
            log("Dhcp", dhcpInfo);
        }
        catch (Throwable t) {
            Log.e("BnCloudReqSvc-NetDiag", "Unexpected", t);
        }
    }

    /**
     * Returns true only when the request completes and the first read of the body yields at least
     * one byte. A fresh client is built on each call, and its connection manager is shut down in
     * finally on every path.
     */
    public static boolean httpGet(String url) {
        ClientConnectionManager connMgr = null;
        try {
            Log.i("BnCloudReqSvc-NetDiag", "HTTP GET >> " + url);
            HttpClient client = new DefaultHttpClient();
            connMgr = client.getConnectionManager();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            String statusPhrase = statusLine.getReasonPhrase();
            Log.i("BnCloudReqSvc-NetDiag", "HTTP GET << " + statusPhrase);
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            // Only the first bytes of the body are read and logged
            byte[] rawBuf = new byte[64];
            // The status code is never checked, so any body that yields a byte counts as success.
            // A single read may return fewer than 64 bytes; -1 or 0 means false.
            int read = content.read(rawBuf, 0, rawBuf.length);
            if (read <= 0) {
                return false;
            }
            String rspStr = new String(rawBuf, 0, read, "ASCII");
            Log.i("BnCloudReqSvc-NetDiag", "HTTP GET << " + rspStr);
            return true;
        }
        catch (Throwable t) {
            Log.e("BnCloudReqSvc-NetDiag", "Unexpected", t);
            return false;
        }
        finally {
            shutdown(connMgr);
        }
    }
    
    /**
     * connMgr is null if the client was never created. Shutdown errors are logged rather than
     * thrown, so they cannot replace httpGet's return value.
     */
    private static void shutdown(ClientConnectionManager connMgr) {
        if (connMgr != null) {
            try {
                connMgr.shutdown();
            } catch (Throwable t) {
                Log.e("BnCloudReqSvc-NetDiag", "Unexpected", t);
            }
        }
    }
}

/*
 * Tracks whether the active network is connected. When built with a listener, it registers a
 * connectivity-change receiver that calls the listener only when the unreachable state flips. The
 * receiver reads the current state from ConnectivityManager rather than from the broadcast and
 * compares it with the last reported value held in the watcher. The one-argument constructor
 * registers nothing, so it only serves polling through isInternetUnreachable. unregister must be
 * called to detach the receiver.
 */
package com.bn.nook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityWatcher
{
    /**
     * Starts as false (reachable), so the first broadcast reports true only if no connection is
     * found; while connected, nothing is reported until a change.
     */
    private boolean lastInternetUnreachableValue = false;
    private final ConnectivityManager mConnManager;
    private final Context mContext;
    private ChangeListener mListener;
    private BroadcastReceiver mReceiver;
    
    public ConnectivityWatcher(Context context)
    {
        this.mContext = context;
        this.mConnManager = ((ConnectivityManager)context.getSystemService("connectivity"));
    }
    
    public ConnectivityWatcher(Context context, ChangeListener listener)
    {
        this(context);
        if (listener == null) {
            throw new NullPointerException();
        }
        this.mListener = listener;
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.mReceiver = new ConnectivityReceiver();
        this.mContext.registerReceiver(this.mReceiver, filter);
    }
    
    private boolean isNetworkConnected()
    {
        NetworkInfo networkInfo = this.mConnManager.getActiveNetworkInfo();
        return (networkInfo != null) && (networkInfo.isConnected());
    }
    
    public boolean isInternetUnreachable()
    {
        return !isNetworkConnected();
    }
    
    public static boolean isNetworkConnected(Context context)
    {
        NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService("connectivity")).getActiveNetworkInfo();
        return (networkInfo != null) && (networkInfo.isConnected());
    }
    
    public void unregister()
    {
        if (this.mReceiver != null) {
            try
            {
                // Errors from unregistering, such as an IllegalArgumentException for a receiver
                // that is not registered, are swallowed, so calling this twice is harmless.
                this.mContext.unregisterReceiver(this.mReceiver);
                return;
            }
            catch (Exception e) {}
        }
    }
    
    private class ConnectivityReceiver extends BroadcastReceiver
    {
        private ConnectivityReceiver() {}
        
        public void onReceive(Context context, Intent intent)
        {
            // failover broadcasts are ignored
            if ((!"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) || (!intent.getBooleanExtra("isFailover", false)))
            {
                boolean internetUnreachable = ConnectivityWatcher.this.isInternetUnreachable();
                if (ConnectivityWatcher.this.lastInternetUnreachableValue != internetUnreachable)
                {
                    ConnectivityWatcher.this.mListener.onStateChanged(internetUnreachable);
                    ConnectivityWatcher.this.lastInternetUnreachableValue = internetUnreachable;
                }
            }
        }
    }
    
    public static abstract interface ChangeListener
    {
        public abstract void onStateChanged(boolean internetUnreachable);
    }
}

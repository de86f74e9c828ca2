/*
 * Reacts to connectivity and read-position broadcasts on behalf of one reader activity, passing
 * the work to its UGCLRP object. A Wi-Fi connection while the reader is not paused calls
 * kickOffLrp, and a read-position-done broadcast hands the intent to onLrpReceived.
 */
package com.bn.nook.reader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.Constants;

public class ReceiverForLRP extends BroadcastReceiver
{
    private static final String TAG = ReceiverForLRP.class.getSimpleName();

    private ReaderActivity mReaderActivity;

    public ReceiverForLRP(ReaderActivity activity){
        mReaderActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            // Connectivity state change
            int networkType  = intent.getIntExtra( ConnectivityManager.EXTRA_NETWORK_TYPE, -1);

            if(Constants.DBG)
                Log.d( TAG, " [READER]        [LRP]       [Connectivity Action] " +  networkType);

            if(ConnectivityManager.TYPE_WIFI == networkType){
                NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Disconnect events and a null info are ignored, as is a reconnection while the
                // reader is paused.
                if(info != null && info.isConnected() && !mReaderActivity.isReaderPaused()){
                    mReaderActivity.getUGCLRP().kickOffLrp();
                }
            }
        } else if( "com.bn.nook.intent.action.do.get.readposition.done".equals(action)){
            // Request CloudReadPosition completed
            if(Constants.DBG)
                Log.d( TAG, " [READER]        [LRP]       [ReceiverForLRP] ");

            mReaderActivity.getUGCLRP().onLrpReceived(intent);
        }
    }
}

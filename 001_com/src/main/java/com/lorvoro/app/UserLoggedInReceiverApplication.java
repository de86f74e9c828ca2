/*
 * Starts a CTM data download once the device reports it has been provisioned, as a NookApplication
 * sub-app. onCreate keeps the application and registers an anonymous receiver for the PROVISIONED
 * action. The receiver calls CTMUtils.downloadCtmData with the context it was given. onDestroy
 * unregisters it through the stored application, so it must follow onCreate.
 */
package com.lorvoro.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.lib.epdcommon.CTMUtils;

public class UserLoggedInReceiverApplication implements NookApplication.SubApp
{

    //--------------------------------------------------------------------------
    // constants, static variables, and static functions
    //--------------------------------------------------------------------------

    private static final String TAG = "UserLoggedInReceiverApplication";

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the PROVISIONED action leads to work. Any other action that reaches the
            // receiver is just logged.
            String action = intent.getAction();
            Log.d(TAG, "onReceive action = " + action);
            if ("com.lorvoro.action.PROVISIONED".equals(action))
            {
                getCtmData(context);
            }
        }
    };

    private Application mApp;

    //--------------------------------------------------------------------------
    // private functions.
    //--------------------------------------------------------------------------
    private void getCtmData(Context context)
    {
        CTMUtils.downloadCtmData(context);
    }

    //--------------------------------------------------------------------------
    // private functions.
    //--------------------------------------------------------------------------
    private void registerReceiver(Application app)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvoro.action.PROVISIONED");
        // The filter holds this single action, so the registration made here delivers only
        // PROVISIONED broadcasts.
        ActivityHelper.registerReceiver(app, mReceiver, filter);
    }

    //--------------------------------------------------------------------------
    // implement of SubApp.
    //--------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see com.bn.nook.app.NookApplication.SubApp#onCreate(android.app.Application)
     */
    @Override
    public void onCreate(Application app)
    {
        mApp = app;
        registerReceiver(app);
    }

    /* (non-Javadoc)
     * @see com.bn.nook.app.NookApplication.SubApp#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Needs mApp from onCreate. The receiver stays registered, and can start downloads, until
        // this runs.
        mApp.unregisterReceiver(mReceiver);
    }
}

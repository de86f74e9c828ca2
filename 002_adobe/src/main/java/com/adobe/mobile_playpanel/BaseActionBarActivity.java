/*
 * Gives subclasses connectivity tracking and a way to push a content view below the action bar. A
 * subclass must call initializeInternetErrorHandler to register the receiver, which then pushes a
 * connection state code to MainHelper on each broadcast; onDestroy unregisters it.
 * internetBannerAction changes the top margin of the group returned by getVisibleViewGroup, which
 * is null unless a subclass overrides it.
 */
package com.adobe.mobile_playpanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.mobile_playpanel.util.MainHelper;
import com.adobe.mobile_playpanel.util.PanelLog;

public class BaseActionBarActivity extends AppCompatActivity {

    protected NetStateReceviver mNetworkStateReceiver;

    /**
     * -1 marks the height as not yet read; the first getActionBarHeight call replaces it.
     */
    private int actionBarHeight = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    protected void initializeInternetErrorHandler() {
        mNetworkStateReceiver = new NetStateReceviver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws for a receiver that was never registered, as when
        // initializeInternetErrorHandler was not called. The exception is ignored so
        // super.onDestroy still runs.
        try {
            unregisterReceiver(mNetworkStateReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    protected ViewGroup getVisibleViewGroup() { return null; }

    protected int getActionBarHeight() {
        if (actionBarHeight == -1) {
            final int actionBarSizeAttribute[] = { android.R.attr.actionBarSize };
            final TypedArray ta = getTheme().obtainStyledAttributes(actionBarSizeAttribute);
            // Falls back to 0 when the theme has no actionBarSize, and that 0 is cached as well.
            actionBarHeight = ta.getDimensionPixelSize(0, 0);
            ta.recycle();
        }

        return actionBarHeight;
    }

    public void internetBannerAction(boolean isVisible) {
        ViewGroup viewgroup = getVisibleViewGroup();
        if(viewgroup != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewgroup.getLayoutParams();

            if(isVisible) {
                // With the banner shown the view sits 30 pixels lower; a 56 px action bar gives a
                // top margin of 86.
                layoutParams.topMargin = getActionBarHeight() + 30;
            }
            else {
                layoutParams.topMargin = getActionBarHeight();
            }
        }
    }

    protected class NetStateReceviver extends BroadcastReceiver {
        public static final String NETCHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NETCHANGE_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // An active, available network sets state 0, and no network or an unavailable one
                // sets 2. Any other action also sets 0.
                if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()) {
                    MainHelper.getInstance().setInternetConnectionState(0);
                } else {
                    PanelLog.d(NETCHANGE_ACTION, "NETCHANGE_ACTION FAIL");
                    MainHelper.getInstance().setInternetConnectionState(2);
                }
            } else {
                MainHelper.getInstance().setInternetConnectionState(0);
            }
        }
    }
}

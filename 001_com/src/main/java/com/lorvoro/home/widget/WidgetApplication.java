/*
 * Hooks widget services into the app's lifecycle as a NookApplication sub-app. onCreate binds
 * NookHomeWidgetService with auto-create and registers a receiver for ACTION_PVG_GEN_START. That
 * broadcast, sent when a product-view bitmap path is built, binds
 * ProductViewBitmapGeneratorService while no binder for it is held. onDestroy undoes both bindings
 * and the receiver registration, using the bound flags and the receiver field to avoid doing any
 * of it twice.
 */
package com.lorvoro.home.widget;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;

public class WidgetApplication implements NookApplication.SubApp {

    private static final String TAG = "WidgetApplication";

    private Application mApp;

    /**
     * Set and cleared by mNookHomeWidgetServiceConnection as the service connects and disconnects.
     */
    IBinder mNookHomeWidgetBinder;

    private boolean mNookHomeWidgetBound;

    @Override
    public void onCreate(Application app) {
        mApp = app;
        try {
            Intent widgetService = new Intent();
            widgetService.setClass(app, NookHomeWidgetService.class);
            Log.d(TAG, "WidgetService: bindService");
            // A failure is logged. The bound flag stays false, so onDestroy will not unbind.
            mNookHomeWidgetBound = app.bindService(widgetService, mNookHomeWidgetServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "WidgetService: bindService successfully");
        } catch (Exception e) {
            Log.e(TAG, "onCreate: error = " + e.getMessage());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvoro.home.widget.ACTION_PVG_GEN_START");
        ActivityHelper.registerReceiver(app, mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The bound flag is set when bindService succeeds, so unbinding happens whether or not
        // a connection was made.
        if (mNookHomeWidgetBound) {
            mApp.unbindService(mNookHomeWidgetServiceConnection);
            mNookHomeWidgetBound = false;
        }

        if (mPVGBound) {
            mApp.unbindService(mPVGServiceConnection);
            mPVGBound = false;
        }

        // Nulled after unregistering so a second onDestroy does not unregister again.
        if(mReceiver != null) {
            mApp.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.lorvoro.home.widget.ACTION_PVG_GEN_START")) {
                // Binds only while no binder is held. Repeated broadcasts after a connection has
                // been made do nothing.
                if (mPVGBinder == null) {
                    Intent productviewService = new Intent(mApp, ProductViewBitmapGeneratorService.class);
                    // The |= keeps the flag true once any bind has succeeded, so a later failed
                    // bind cannot clear it and onDestroy still unbinds.
                    mPVGBound |= mApp.bindService(productviewService, mPVGServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    };

    /**
     * Set and cleared by mPVGServiceConnection. The receiver reads it to decide whether to bind.
     */
    IBinder mPVGBinder;

    /**
     * True once any bind of the bitmap generator service has succeeded. onDestroy reads it.
     */
    private boolean mPVGBound;

    ServiceConnection mPVGServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPVGBinder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mPVGBinder = null;
        }

    };

    ServiceConnection mNookHomeWidgetServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mNookHomeWidgetBinder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mNookHomeWidgetBinder = null;
        }

    };

}

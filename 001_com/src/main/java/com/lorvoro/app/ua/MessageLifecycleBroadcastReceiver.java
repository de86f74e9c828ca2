/*
 * build registers the receiver as an observer of the owner's lifecycle. onStart then registers it
 * for the new-message action and onStop unregisters it, so the bottom bar is flagged only while
 * the screen is visible. Each broadcast sets the bar's new-message flag, regardless of the
 * intent's content.
 */
package com.lorvoro.app.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.bn.nook.util.ActivityHelper;
import com.lorvoro.view.BottomBarLayout;

/**
 * While its screen is started, tells the screen's bottom bar of each new inbox message that the
 * push receiver announces.
 */
public class MessageLifecycleBroadcastReceiver extends BroadcastReceiver implements DefaultLifecycleObserver {

    private final Context mContext;
    private final BottomBarLayout mBottomBar;

    private MessageLifecycleBroadcastReceiver(Context context, BottomBarLayout bottomBar) {
        // The application context is used for registering, so the receiver does not hold the
        // screen's context.
        mContext = context.getApplicationContext();
        mBottomBar = bottomBar;
    }

    /** Follows the owner's lifecycle from now on. */
    public static MessageLifecycleBroadcastReceiver build(LifecycleOwner owner, Context context, BottomBarLayout bottomBar) {
        MessageLifecycleBroadcastReceiver receiver = new MessageLifecycleBroadcastReceiver(context, bottomBar);
        // Adding the observer to an owner that is already started delivers onStart right away.
        owner.getLifecycle().addObserver(receiver);
        return receiver;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        ActivityHelper.registerReceiver(mContext, this, new IntentFilter("com.lorvoro.action.NEW_MESSAGE"));
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mBottomBar != null) {
            // The flag is only ever set to true here; clearing it is left to the bar's other
            // users.
            mBottomBar.setNewMessage(true);
        }
    }
}

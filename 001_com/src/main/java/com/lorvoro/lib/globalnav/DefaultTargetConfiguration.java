/*
 * Turns a navigation target into one activity launch. launchTarget ignores null, records every
 * other target in the state manager before launching, and passes clearTask to the library,
 * messages, settings, search, home and currently-reading launches; shop, quick reads and sign-in
 * ignore it.
 */
package com.lorvoro.lib.globalnav;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.SystemUtils;

public  class DefaultTargetConfiguration extends TargetConfiguration {

    public DefaultTargetConfiguration(StateManager stateManager) {
        super(stateManager);
        stateManager.getContext();
    }
	
	@Override
    public void launchTarget(Context context, Target target, boolean clearTask) {
        if (target != null) {
            if(target == Target.SIGN_IN){
            	// Sign-in starts its flow here and is still recorded as the current target; no
            	// branch below matches SIGN_IN, so nothing else launches.
            	SystemUtils.startOobe(context, null, false, false);
            }
            // Recorded before the branches, so the state manager holds the target whichever branch
            // runs below, including none.
            getStateManager().setCurrentTarget(target);
            if (target == Target.HOMEHUB_SHOP) {
                CommonLaunchUtils.launchShopHomeActivity(context, null);
            } else if (target == Target.HOMEHUB_HOME) {
                CommonLaunchUtils.launchHomeActivity(context, clearTask);
            } else if (target == Target.LIBRARY) {
                Bundle extras = new Bundle();
                // The library is always started with RELOAD set to true, through the
                // launchActivity overload that takes extras.
                extras.putBoolean("RELOAD", true);                
                CommonLaunchUtils.launchActivity(context, new ComponentName(context.getPackageName(), 
                        "com.lorvoro.lib.library.MainActivity"), clearTask, extras);
            } else if (target == Target.MESSAGES) {
                CommonLaunchUtils.launchActivity(context, new ComponentName(context.getPackageName(),
                        "com.lorvoro.app.ua.InboxActivity"), clearTask);
            } else if(target == Target.ACCOUNT || target == Target.SETTINGS) {
                CommonLaunchUtils.launchActivity(context, new ComponentName(context.getPackageName(), 
                        "com.lorvoro.lib.settings.SettingsActivity"), clearTask);
            } else if(target == Target.SEARCH) {
                CommonLaunchUtils.launchActivity(context, new ComponentName(context.getPackageName(),
                        "com.lorvoro.lib.search.SearchActivity"), clearTask);
            } else if (target == Target.CURRENTLY_READING) {
                // Without clearTask the recent book opens directly; only the clearTask case goes
                // through the library with REDIRECT_READ.
                if (clearTask) {
                    //open the library and have it redirect to the currently read book
                    Bundle extras = new Bundle();
                    extras.putBoolean("REDIRECT_READ", true);
                    CommonLaunchUtils.launchActivity(context, new ComponentName(context.getPackageName(),
                            "com.lorvoro.lib.library.MainActivity"), clearTask, extras);
                } else {
                    CommonLaunchUtils.launchRecentBookActivity(context, true);
                }                
            } else if (target == Target.QUICKREADS) {
                CommonLaunchUtils.launchQRActivity(context, null);
            }
        }
    }
}

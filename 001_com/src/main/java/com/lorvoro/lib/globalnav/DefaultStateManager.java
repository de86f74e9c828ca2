/*
 * Stores the chosen navigation target's enum name in a private preferences file, then hands the
 * target to the base StateManager.
 */
package com.lorvoro.lib.globalnav;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultStateManager extends StateManager {

    public DefaultStateManager(Context context) {
        super(context);
    }

    @Override
    public void setCurrentTarget(TargetConfiguration.Target target) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "com.lorvoro.globalnav.preferencefile.default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.lorvoro.globalnav.preference.currenttarget", target.name());        
        // commit writes synchronously, so the name is stored before the superclass sees the new
        // target.
        editor.commit();        
        super.setCurrentTarget(target);
    }
	
}

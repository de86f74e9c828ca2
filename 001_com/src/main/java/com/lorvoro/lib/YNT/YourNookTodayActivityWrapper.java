/*
 * Gates the home screen on the current profile. Unless the profile id is 0 or its type counts as a
 * child type, it starts YourNookTodayActivity. In both branches it calls finish, so it never stays
 * on the back stack.
 */
package com.lorvoro.lib.YNT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;

public class YourNookTodayActivityWrapper extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Profile.ProfileInfo pi = Profile.getCurrentProfileInfo(getContentResolver());
        if (pi.getId() == 0 || ProfileUtils.isChild(pi.getType())) {
            finish();
        } else {
            // Launch YNT here
            Intent intent = new Intent(this, YourNookTodayActivity.class);
            startActivity(intent);
            finish();
        }
    }
    
}

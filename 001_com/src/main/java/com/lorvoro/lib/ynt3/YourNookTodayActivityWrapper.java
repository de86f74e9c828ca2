/*
 * Acts as a gate activity that checks the current profile on creation and starts
 * YourNookTodayActivity only for a signed-in adult profile. It finishes itself either way, so it
 * never stays visible.
 */
package com.lorvoro.lib.ynt3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.model.profile.Profile;

/**
 * This wrapper serves as an evaluator whether the target activity should be launched.
 */
public class YourNookTodayActivityWrapper extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Profile.ProfileInfo profileInfo = Profile.getCurrentProfileInfo(getContentResolver());
        // A profile id of 0 or a child profile skips the launch.
        if (profileInfo.getId() != 0L && !profileInfo.isChild()) {
            Intent i = new Intent(this, YourNookTodayActivity.class);
            startActivity(i);
            finish();
        } else {
            finish();
        }
    }

}

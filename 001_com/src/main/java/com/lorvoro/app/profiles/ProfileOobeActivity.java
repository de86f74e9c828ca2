package com.lorvoro.app.profiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// ---------------------------------------------------------------------------------------

/**
 * This activity is the entry point for the profile creation in oobe. From here, the creation is then
 * handed off to ProfileSyncActivity.
 */
public class ProfileOobeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // forward the intent to the sync screen in oobe creation mode
        Intent intent = new Intent(ProfileOobeActivity.this, ProfileSyncActivity.class)
                  .putExtras(getIntent())
                  .putExtra("isCreation", true)
                  .putExtra("inOobe", true);
        // All incoming extras are copied first, so the two forced flags override any same-named
        // extras. This activity then finishes and does not stay on the back stack.
        startActivity(intent);
        finish();
    }
}
// ---------------------------------------------------------------------------------------

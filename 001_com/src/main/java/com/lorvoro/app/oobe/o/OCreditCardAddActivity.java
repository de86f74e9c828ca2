package com.lorvoro.app.oobe.o;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the OOBE add-card form. The card master data arrives in the cc_master_data extra, which
 * the form reads from this activity's intent.
 */
public class OCreditCardAddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new OCreditCardAdd(), OCreditCardAdd.TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        //prevent back button
    }
}

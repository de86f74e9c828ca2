package com.lorvoro.app.oobe;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvoro.styleutils.NookStyle;

/**
 * Hosts the settings' add-card form (SCreditCardAdd) on its own screen; the form finishes it once
 * the card is added. The prefilled payment type, when any, comes in the intent's extras.
 */
public class SCreditCardAddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SCreditCardAdd())
                    .commit();
        }
    }
}

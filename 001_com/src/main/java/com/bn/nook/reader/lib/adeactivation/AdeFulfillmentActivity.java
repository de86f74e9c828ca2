/*
 * A screen shown for a fulfillment request. It takes the intent's data as the ACSM path when the
 * intent carries a MIME type, and displays an AdeFulfillmentView with the current orientation.
 * When OK is pressed it logs the path and closes.
 */
package com.bn.nook.reader.lib.adeactivation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bn.nook.reader.lib.ui.AdeFulfillmentView;
import com.lorvoro.app.lib.R;

public class AdeFulfillmentActivity extends Activity {
    private static final String TAG = AdeFulfillmentActivity.class.getSimpleName();

    private AdeFulfillmentView mAdeFulfillmentView;
    private Intent mActivationIntent;
    private String mAcsmPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivationIntent = getIntent();
        // The data is read only when the intent has a type. Otherwise mAcsmPath stays null and the
        // log prints "null".
        if (mActivationIntent.getType() != null) {
            mAcsmPath = mActivationIntent.getData().toString();
        }

        mAdeFulfillmentView = new AdeFulfillmentView(this);
        setContentView(mAdeFulfillmentView);

        // The OK id is the fulfillment view's OK button, and clicks on any other id are ignored.
        final int okID = R.id.ade_fulfillment_button_ok;
        mAdeFulfillmentView.setButtonOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == okID) {
                    // The path is only logged here; nothing else in this class uses it.
                    Log.v(TAG, " [READER]        [ADE ACTIVATION] [FULFILLMENT] ACSM file = " + mAcsmPath);
                    finish();
                }
            }
        });

        // Orientation is given to the view once, at create.
        int orientation = getResources().getConfiguration().orientation;
        mAdeFulfillmentView.onOrientationUpdate(orientation);
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass call.
        super.onResume();
    }
}

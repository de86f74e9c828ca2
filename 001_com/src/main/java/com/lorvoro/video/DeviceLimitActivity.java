/*
 * Shows a single non-cancelable dialog as soon as the activity is created. Confirming sends a
 * broadcast requesting the authorized-clients list, then a second broadcast, and then finishes;
 * declining just finishes. Because back cannot dismiss the dialog, the activity ends only through
 * one of the two buttons.
 */
package com.lorvoro.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorvoro.app.lib.R;

public class DeviceLimitActivity extends Activity {

	private static final String TAG = DeviceLimitActivity.class.getSimpleName();
    private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		showDialog();
	}

	@Override
	protected void onNewIntent(Intent intent) {}
	
	private void showDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.nook_video_manage_title)
                .setMessage(R.string.nook_video_manage_msg).setCancelable(false)
                .setPositiveButton(R.string.nook_video_manage_positive_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent AuthDevice = new Intent();
                        AuthDevice.setAction("com.bn.nook.intent.action.video.get.authorized.clients");
                        AuthDevice.setFlags(3101);
                        mContext.sendBroadcast(AuthDevice);
                        mContext.sendBroadcast(new Intent("android.intent.action.DISABLECOMPAT"));
                        // Cancelling the dialog and then calling finish() closes both the dialog
                        // and the activity in a single tap.
                        dialog.cancel();
                        finish();
                    }
                })
                .setNegativeButton(R.string.nook_video_manage_negative_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                })
                .create();
        alertDialog.show();
	}

}

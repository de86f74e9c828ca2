/*
 * Asks the user to prove they are an adult by buying an item whose EAN comes in the "verifyEan"
 * extra. Continue disables the button and broadcasts a purchase request. A receiver registered in
 * onCreate waits for the purchase-complete broadcast and finishes with RESULT_FIRST_USER only when
 * that broadcast names the same EAN and carries no error flag. Cancel finishes with
 * RESULT_CANCELED.
 */
package com.lorvoro.app.profiles;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.NookButtonBar;

public class ProfileAdultVerificationActivity extends Activity implements View.OnClickListener {
	private static final String TAG = ProfileAdultVerificationActivity.class.getSimpleName();

	private String mVerificationEan;
	private NookButtonBar mNookButtonBar;

	private final IntentFilter mPurchaseFilter = new IntentFilter("com.bn.nook.intent.action.purchase.complete");
	private final BroadcastReceiver mPurchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The button is enabled again for any purchase-complete broadcast, including one for
			// another EAN or one that reports an error, so the user can try again.
			mNookButtonBar.setButtonPositiveEnabled(true);

			final String ean = intent.getStringExtra("com.bn.intent.extra.purchase.ean");
			Log.d(TAG, "onReceive ACTION_BN_DO_PURCHASE ean = "+ean);
			// equals is called on the stored EAN, so a broadcast with no EAN extra never matches.
			if (mVerificationEan.equals(ean)) {
				final boolean isError = intent.getBooleanExtra("com.bn.intent.extra.purchase.error", false);
				if (!isError) {
					finishSuccess();
				}
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    final Intent intent = getIntent();
	    ProfileBehavior.throwIfMissingExtras(intent, "verifyEan");
		mVerificationEan = intent.getStringExtra("verifyEan");

		NookStyle.apply(this);
		setContentView(R.layout.profile_adult_view);
		
		mNookButtonBar = (NookButtonBar)this.findViewById(R.id.nook_button_bar);
		mNookButtonBar.setButtonNegativeOnClickListener(this);
		mNookButtonBar.setButtonPositiveOnClickListener(this);
		registerReceiver(mPurchaseReceiver, mPurchaseFilter);
	}

	@Override
	public void onClick(final View view) {
		// A null view maps to id 0, which matches neither button, so that click is ignored.
		final int id = (view != null) ? view.getId() : 0;
		if (id == R.id.button_positive) {
			handleContinueWithVerification();
		} else if(id == R.id.button_negative) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	// Purchase the $mVerificationEan to prove the user is an adult
	private void handleContinueWithVerification() {
		Log.d(TAG, "send ACTION_BN_DO_PURCHASE intent");

		mNookButtonBar.setButtonPositiveEnabled(false);
		final Intent intent = new Intent("com.bn.nook.intent.action.do.purchase")
			.putExtra("com.bn.intent.extra.do.purchase.ean", mVerificationEan);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		try {
			// Failures are swallowed here to cover a receiver that was never registered, for
			// example when onCreate threw before reaching registerReceiver.
			unregisterReceiver(mPurchaseReceiver);
		} catch(Exception e) {
			//Ignore
		}

		super.onDestroy();
	}

	private void finishSuccess() {
		setResult(RESULT_FIRST_USER);
		finish();
	}
}

/*
 * Bridge object that a payment page's JavaScript calls through the WebView to end the payment flow
 * or to show and hide dialogs. It records the result on the owning activity and posts each UI
 * action to the activity's UI thread, because WebView bridge calls arrive on a background thread.
 * The work each posted runnable does is defined in its own class.
 */
package bn.ereader.app.ui;

import android.app.Activity;
import android.content.Intent;

import bn.ereader.app.requests.SignOutRequest;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;

public class PaymentMethodActivity$DefaultJavaScriptInterface {

	Activity activity;
	final PaymentMethodActivity owner;

	public PaymentMethodActivity$DefaultJavaScriptInterface(PaymentMethodActivity owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	public void closeActivity(boolean success)
	{ 
		final boolean D = DebugLog.enabled;
		final String TAG = "PaymentMethodActivity";

		if (D) {
			DebugLog.debug(TAG, "closeActivity " + success); 
		}

		// On success, the card flag is saved, the launching intent is returned as result data with
		// RESULT_OK, and a SignOutRequest is sent. Otherwise the result is RESULT_CANCELED with no
		// data.
		if (success == true) {
			Preferences.put("userHasDefaultCreditCard", true);

			Intent i = owner.getIntent();
			if (i.hasExtra("EXTRA_EAN")) {
				String ean = i.getStringExtra("EXTRA_EAN");
				i.putExtra("EXTRA_EAN", ean);
			}
			if (i.hasExtra("EXTRA_IS_SUBSCRIPTION")) {
			    String is_sub = i.getStringExtra("EXTRA_IS_SUBSCRIPTION");
			    i.putExtra("EXTRA_IS_SUBSCRIPTION", is_sub);
			}
			
			owner.setResult(Activity.RESULT_OK, i);

			SignOutRequest signoutRequest = new SignOutRequest(activity);
			signoutRequest.sendRequest();

		} else {
			owner.setResult(Activity.RESULT_CANCELED);
		}

		// The result is set before the runnable is posted, so it is in place when that runnable
		// runs.
		activity.runOnUiThread(new ResultRunnable(this));
	}


	public void closeActivity() 
	{ 
		activity.runOnUiThread(new CloseRunnable(this));
	}

	public void notifySelectOnChange() {

	}

	public void showBusyDialog () {
		activity.runOnUiThread(new ShowBusyRunnable(this));
	}

	public void showFatalErrorDialog() {

		final boolean D = DebugLog.enabled;
		final String TAG = "PaymentMethodActivity";
		
		if (D) {
			DebugLog.debug(TAG, "showFatalErrorDialog "); 
		}
		// Skipped when the activity is already finishing, so no dialog is posted for a closing
		// window.
		if (!activity.isFinishing()) {
			activity.runOnUiThread(new FatalErrorRunnable(this));
		}
	}

	public void dismissBusyDialog () {
		activity.runOnUiThread(new DismissBusyRunnable(this));
	}

	public void showConnectivityErrorDialog () {
		activity.runOnUiThread(new ConnectivityErrorRunnable(this));
	}
}

/*
 * Collects an account and password, checks the network and the input, then starts an asynchronous
 * sign-in through AccountService and shows a progress dialog until onSignInComplete reports the
 * outcome. The progress message is kept in a static field, so after onPause dismisses the dialog,
 * onResume shows it again, and while it is set the Back key is swallowed. Cancel, or Back with no
 * pending message, opens SplashActivity and finishes this activity. Analytics tracking starts in
 * onCreate and stops in onDestroy.
 */
package bn.ereader.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.tracking.AnalyticsTracker;
import bn.ereader.app.DialogHelper;
import bn.ereader.app.account.AccountService;
import bn.ereader.app.account.AuthCallback;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;

import java.util.List;

public class SignInActivity extends BnActivity implements
		View.OnClickListener, AuthCallback {

	private ProgressDialog progressDialog;
	/**
	 * Static so it outlives this activity instance; non-null means a sign-in is in progress and
	 * its dialog should be visible.
	 */
	private static String pendingMessage;
	private AnalyticsTracker analytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.signin);
		setProgressBarIndeterminateVisibility(false);

		analytics = AnalyticsTracker.getInstance();
		AnalyticsTracker.start("UA-00000000-0", this);
		AnalyticsTracker.trackPageView("/SignIn");

	
		View signinButton = findViewById(R.id.signin_btn);
		signinButton.setOnClickListener(this);

		View cancelButton = findViewById(R.id.signin_cancel_button);
		cancelButton.setOnClickListener(this);

		TextView forgotPassword = (TextView) findViewById(R.id.signin_forgotpassword_textview);
		// These text views are optional in the layout; LinkMovementMethod makes the links inside
		// their text clickable.
		if (forgotPassword != null) {
			forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
		}

		TextView tosTextView = (TextView) findViewById(R.id.signin_tos);
		if (tosTextView != null) {
			tosTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(DebugLog.enabled) DebugLog.log("SignInActivity", "********* [onResume] called ");
		// Restores the progress dialog that onPause dismissed while a sign-in was still running.
		if (pendingMessage != null) {
			showMessage(pendingMessage);
		}
	}

	@Override
	public void onPause() {
		// Only the dialog is dismissed; pendingMessage stays set so onResume can show it again.
		if (progressDialog != null) {
			dismissProgress();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Empty strings are used when a field is absent from the layout, so validation sees blank
		// input instead of null.
		String account = "";
		String password = "";
		switch (v.getId()) {
		case R.id.signin_btn:

			// The network check comes first, so an offline user gets the connectivity alert and no
			// validation errors.
			if (!AppUtils.isNetworkAvailable(this)) {
				DialogHelper
						.showAlert(this,
								getResources()
										.getString(
												R.string.signin_no_connectivity_error_dialog_title),
								getResources()
										.getString(
												R.string.error_103_no_network_connection),
								"Try again");

			} else {

				EditText emailEditText = (EditText) findViewById(R.id.account);
				EditText passwordEditText = (EditText) findViewById(R.id.passwd);
				if (emailEditText != null) {
					account = AppUtils.getText(emailEditText);
				}
				if (passwordEditText != null) {
					password = AppUtils.getText(passwordEditText);
				}
				// An empty list means the input passed; otherwise each entry is one message for
				// the user.
				List<String> validationErrors = DialogHelper.validateSignIn(this,
						account, password);
				if (validationErrors.size() == 0) {
					if(DebugLog.enabled) DebugLog.log("SignInActivity", "Sign in button clicked!!");					
					analytics.trackEvent("Click", "Button", "Sign In", 1);
					analytics.dispatch();
					// The result arrives later through onSignInComplete; showMessage then sets
					// pendingMessage, which blocks Back until that callback clears it.
					AccountService.signIn(this, account, password);
					showMessage(getResources().getString(
							R.string.signin_signin_dialog_title));
				} else {
					String s = a.a.a.b.d.a(validationErrors, "\n");
					DialogHelper.showAlert(this, "Error", s, "Try again");
				}
			}
			break;
		case R.id.signin_cancel_button:

			Intent intent2 = new Intent(this, SplashActivity.class);
			startActivity(intent2);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		boolean result = false;
		switch (e.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// While a sign-in is pending, Back is consumed and does nothing, so the user cannot
			// leave mid-request.
			if (pendingMessage != null) {
				result = true;
				break;
			}
			Intent intent2 = new Intent(this, SplashActivity.class);
			startActivity(intent2);
			finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keycode, e);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Stops the tracker started in onCreate.
		this.analytics.stop();
		super.onDestroy();
	}

	/**
	 * Shows a new progress dialog with the supplied message and remembers the
	 * message so the dialog can be shown again on resume.
	 * 
	 * @param message
	 *            The message to be displayed in the progress dialog
	 */
	private void showMessage(String message) {
		// Any dialog already showing is closed first, so at most one progress dialog belongs to
		// this activity; a null message is shown as an empty one.
		dismissProgress();
		if (message == null) {
			message = "";
		}
		pendingMessage = message;
		progressDialog = DialogHelper.showProgress(this, pendingMessage);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			DialogHelper.dismissProgress(progressDialog);
			progressDialog = null;
		}
	}

	@Override
	public final void onSignInComplete(String signType, boolean success,
			String message) {
		// Only callbacks of type "signin" are handled; any other type leaves the dialog and
		// pendingMessage untouched.
		if (signType.equals("signin")) {
			dismissProgress();
			// Clearing the message stops onResume from reopening the dialog and lets Back work
			// again.
			pendingMessage = null;
			if (success) {
				new SignInSuccessThread(this).start();
				DialogHelper.handleSignInSuccess(this);
			} else {
				DialogHelper.showAlert(this, "Error", message, "Close");
			}
		}
	}
}

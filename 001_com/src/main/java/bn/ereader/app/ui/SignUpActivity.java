/*
 * Gathers new-account details and a chosen security question, validates them, then starts an
 * asynchronous sign-up through AccountService and shows a progress dialog until onSignInComplete
 * reports back. Security questions are cached in DialogHelper.securityQuestions; when that cache
 * is empty a request is made, and this activity, acting as an Observer, receives the result in
 * update(), which fills the spinner. The progress message is kept in a static field, so onResume
 * shows the dialog again after onPause dismissed it, and Back is ignored while the message is set.
 * Listeners and the spinner are wired in onResume, so they are set up again on each resume.
 */
package bn.ereader.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.DialogHelper;
import bn.ereader.app.account.AccountService;
import bn.ereader.app.account.AuthCallback;
import bn.ereader.app.account.SecurityQuestionAdapter;
import bn.ereader.app.data.SecurityQuestion;
import bn.ereader.app.data.SecurityQuestionRequest;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SignUpActivity extends BnActivity implements View.OnClickListener,
        AuthCallback, Observer {

	private static String pendingMessage;
	private Spinner questionSpinner;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.signup_activity);
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Click listeners are attached on every resume; setting the same listener again just
		// replaces it.
		View createButton = (Button) findViewById(R.id.signup_create_button);
		if (createButton != null) {
			createButton.setOnClickListener(this);
		}

		View cancelButton = (Button) findViewById(R.id.signup_cancel_button);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}

		TextView tosTextView = (TextView) findViewById(R.id.signup_tos_textview);
		if (tosTextView != null) {
			tosTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		questionSpinner = (Spinner) findViewById(R.id.signup_security_questions_spinner);
		if (questionSpinner != null) {
			questionSpinner
			        .setOnItemSelectedListener(new SecurityQuestionSelectionListener(this));
		}
		
		// Security questions are fetched once and cached; the result arrives in update()
		if (DialogHelper.securityQuestions == null	|| DialogHelper.securityQuestions.size() == 0) {
			// The activity is passed so that update() can be notified with the
			// SecurityQuestionRequest once it finishes.
			DialogHelper.requestSecurityQuestions(this);
			// The empty message still makes pendingMessage non-null, so Back is blocked until
			// update() clears it.
			showMessage("");
		} else {
			populateSecurityQuestions();
		}
		

		// Right after a request is started, pendingMessage is "", so the dialog is shown again
		// here; showMessage closes the earlier one first, so only one stays open.
		if (pendingMessage != null) {
			showMessage(pendingMessage);
		}
	}

	@Override
	public void onPause() {
		if (progressDialog != null) {
			dismissProgress();
		}
		super.onPause();
	}

	private void populateSecurityQuestions() {
		SecurityQuestionAdapter adapter =
				new SecurityQuestionAdapter(this,
				        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.security_question_spinner_dropdown_item);
		if (questionSpinner != null) {
			questionSpinner.setAdapter(adapter);
			// A stored index of 0 or more restores the earlier choice; a negative index leaves the
			// spinner's default selection.
			if (DialogHelper.selectedQuestionIndex >= 0) {
				questionSpinner.setSelection(DialogHelper.selectedQuestionIndex);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signup_create_button:
			String email = "", confirmEmail = "", firstName = "", lastName = "", password =
			        "", confirmPassword = "", answerText = "";
			// Stays -1 when no question is selected, and that value is passed to validation as is.
			int questionId = -1;

			DebugLog.log(logTag,
			        "sign up create button clicked");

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

				EditText editText = (EditText) findViewById(R.id.signup_email_textview);
				if (editText != null) {
					email = AppUtils.getText(editText);
				}

				editText = (EditText) findViewById(R.id.signup_confirmemail_textview);
				if (editText != null) {
					confirmEmail = AppUtils.getText(editText);
				}

				editText = (EditText) findViewById(R.id.signup_firstname_textview);
				if (editText != null) {
					firstName = AppUtils.getText(editText);
				}

				editText = (EditText) findViewById(R.id.signup_lastname_textview);
				if (editText != null) {
					lastName = AppUtils.getText(editText);
				}

				editText = (EditText) findViewById(R.id.signup_password_textview);
				if (editText != null) {
					password = AppUtils.getText(editText);
				}

				editText =
				        (EditText) findViewById(R.id.signup_confirmpassword_textview);
				if (editText != null) {
					confirmPassword = AppUtils.getText(editText);
				}

				editText =
				        (EditText) findViewById(R.id.signup_security_answer_textview);
				if (editText != null) {
					answerText = AppUtils.getText(editText);
				}

				// getSelectedItem returns null when the spinner has no items or no selection, for
				// example before the questions have loaded.
				SecurityQuestion question =
				        (SecurityQuestion) questionSpinner.getSelectedItem();
				if (question != null) {
					questionId = question.getId();
				}

				// An empty list means every field passed; otherwise the messages are shown
				// together in one alert.
				List<String> errors =
				        DialogHelper.validateSignUp(email,
				                confirmEmail, firstName, lastName, password,
				                confirmPassword, questionId,
				                answerText);

				if (errors.size() == 0) {
					if(DebugLog.enabled) DebugLog.log(logTag,
					        "no errors ... calling signUp()");
					// The outcome comes back through onSignInComplete, not as a return value.
					AccountService.signUp(this,
					        email, password, firstName,
					        lastName, questionId, answerText);

					showMessage(getResources()
					        .getString(
					                R.string.signup_signup_progress_dialog_title));
				} else {
					String s = a.a.a.b.d.a(errors, "\n");
					DialogHelper
					        .showAlert(this,
					                "Validation Errors", s,
					                "Try again");
				}
			}

			break;
		case R.id.signup_cancel_button:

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
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only notifications whose data is the string "SecurityQuestionRequestHandler" are
		// handled; any other notification is ignored.
		if (data.equals("SecurityQuestionRequestHandler")) {
			dismissProgress();
			pendingMessage = null;
			SecurityQuestionRequest request =
			        (SecurityQuestionRequest) observable;
			// Unregisters this activity so that later notifications from the same request do not
			// reach it.
			request.deleteObserver(this);
			if (request.isSuccessful()) {
				// Caching the questions lets later resumes fill the spinner directly instead of
				// sending a new request.
				DialogHelper.securityQuestions = request.getQuestions();
				populateSecurityQuestions();
			} else {
				// On failure the cache stays empty, so the next onResume sends the request again.
				DialogHelper
				        .showAlert(this, "Error",
				                request.getErrorMessage(), "Close");
			}
		}
	}

	/**
	 * Shows a new progress dialog with the supplied message and remembers the
	 * message so the dialog can be shown again on resume.
	 * 
	 * @param message
	 *            The message to be displayed in the progress dialog
	 */
	private void showMessage(String message) {
		// Any existing dialog is closed first; a null message is shown as an empty one.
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
		// Only callbacks of type "signin" are acted on, even on this sign-up screen; any other
		// type leaves the dialog and pendingMessage in place.
		if (signType.equals("signin")) {
			dismissProgress();
			pendingMessage = null;
			if (success) {
				new SignUpSuccessThread(this).start();
				DialogHelper.handleSignInSuccess(this);
			} else {
				DialogHelper.showAlert(this, "Error", message, "Close");
			}
		}

	}
}

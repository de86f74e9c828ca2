/*
 * Asks the cloud to send a password-reset email to one address and reports the result in a
 * non-cancelable NeedHelpDialog. The CloudRequestExecutor hooks split the work. main_pre shows a
 * busy overlay and main_post removes it. main_createRequest builds the protobuf request and
 * binder_parseResponse decodes the reply. main_processResponse or main_processError picks the
 * dialog text. Shared LocalyticsUtils sign-in data records attempts and the final status.
 */
package com.lorvoro.app.oobe;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbAccount;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

public class PasswordResetByEmailExecutor
    extends CloudRequestExecutor<GpbAccount.PasswordResetEmailResponseV1> {
  private Activity mActivity;
  private LoadingDialog mBusyDialog;
  private String email;

  public PasswordResetByEmailExecutor(BnCloudRequestSvcManager cloudReqManager, Activity activity,
      String email) {
    super(cloudReqManager);
    mActivity = activity;
    this.email = email;
    // The attempt counter rises each time an executor is constructed, whether or not the request
    // is later run.
    LocalyticsUtils instance = LocalyticsUtils.getInstance();
    instance.signinData.mForgotPasswdAttempt += 1;
  }

  @Override
  protected void main_pre() {
    showBusyDialog();
  }

  @Override
  protected BnCloudRequest main_createRequest() {
    GpbAccount.PasswordResetEmailRequestV1.Builder builder = GpbAccount.PasswordResetEmailRequestV1
        .newBuilder();
    builder.setEmail(email);
    AbstractMessageLite message = builder.build();
    // Serialized protobuf bytes are sent with the GPB protocol, command "PasswordResetEmail",
    // version 1, the value 60L and HIGH priority.
    return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "PasswordResetEmail", 1,
        message.toByteArray(), 60L, BnCloudRequest.Priority.HIGH);
  }

  @Override
  protected GpbAccount.PasswordResetEmailResponseV1 binder_parseResponse(byte[] bytes)
      throws InvalidProtocolBufferException {
    // Malformed bytes raise InvalidProtocolBufferException instead of returning a partial message.
    return GpbAccount.PasswordResetEmailResponseV1.parseFrom(bytes);
  }

  @Override
  protected void main_processResponse(GpbAccount.PasswordResetEmailResponseV1 response) {
    // If the activity is finishing, both the dialog and the EMAIL_SENT status update are skipped,
    // so no fragment is shown on a closing activity.
    if (mActivity.isFinishing()) {
      return;
    }
    String title = mActivity.getResources().getString(R.string.email_sent_title);
    String resetBtnString = mActivity.getResources().getString(R.string.cta_reset_password_success);
    String response_body = mActivity.getResources().getString(R.string.email_sent_message);
    LocalyticsUtils instance = LocalyticsUtils.getInstance();
    instance.signinData.mForgotpasswordstatus = LocalyticsUtils.forgotPasswdStatusType.EMAIL_SENT;
    // No negative button text is passed; the calledFrom tag differs between the success path and
    // the error path.
    showAlertDialog(title, response_body, resetBtnString, null, "ResetByEmail_SuccessResponse");
  }

  @Override
  protected void main_processError(CloudRequestError e) {
    // As on the success path, a finishing activity means the FAILED status is never recorded.
    if (mActivity.isFinishing()) {
      return;
    }
    String message = getErrorString(e);
    String title = mActivity.getResources().getString(R.string.error_title);
    LocalyticsUtils instance = LocalyticsUtils.getInstance();
    instance.signinData.mForgotpasswordstatus = LocalyticsUtils.forgotPasswdStatusType.FAILED;
    showAlertDialog(title, message, "OK", null, "ResetByEmail_ErrorResponse");
  }

  @Override
  protected void main_post() {
    dismissBusyDialog();
  }

  private void showBusyDialog() {
    // Hides the interaction screen while the busy dialog is up; dismissBusyDialog restores it.
    OobeUtils.hideInteractScreenInOobe(mActivity, "", null);
    mBusyDialog = CloudCallActivityUtils.createBusyDialog(mActivity);
    mBusyDialog.show();
  }

  private void dismissBusyDialog() {
    // The screen is restored even when no busy dialog exists. Clearing the field makes a second
    // dismiss call do nothing more.
    OobeUtils.showInteractScreenInOobe(mActivity, null);
    if (mBusyDialog != null) {
      AndroidUtils.dismissDialog(mBusyDialog);
      mBusyDialog = null;
    }
  }

  private String getErrorString(CloudRequestError e) {
    // The message is chosen in order. Cloud code "AD1006" always maps to the invalid-account
    // string, even if a customer message exists. Otherwise the cloud's customer message is used,
    // and the fixed English text is the last fallback.
    if ("AD1006".equals(e.getCloudErrorCodeOrNull())) {
      return mActivity.getString(R.string.error__forgot_password__AD1006_invalid_account);
    }
    if (e.hasCustomerMessage()) {
      return e.getCustomerMessageOrThrow();
    } else {
      return "Error resetting password";
    }
  }

  private void showAlertDialog(final String title, final String body, final String posCtaBtnString,
      final String negatCtaBtnString, final String calledFrom) {

    DialogFragment newFragment = new NeedHelpDialog();
    // init extras
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", body);
    args.putString("pos_cta_button", posCtaBtnString);
    args.putString("neg_cta_button", negatCtaBtnString);
    args.putString("calledFrom", calledFrom);
    newFragment.setArguments(args);
    // show dialogs with cancelable mode false
    newFragment.setCancelable(false);
    try {
      // A failure here means the dialog is simply not shown; the analytics status has already been
      // set.
      newFragment.show(mActivity.getFragmentManager(), "AlertDialog");
    } catch (IllegalStateException ignored) {
      // No matter what the cause might be (like window token is
      // invalid or the activity
      // went away), just skip the action.
    }
  }
}

/*
 * Shows one error dialog built from the extras of the launching intent, and reports most errors to
 * analytics. onCreate and onNewIntent both run parseErrorMessage, which reads the extras, asks
 * buildErrorDisplay for an ErrorDisplay, saves the error fields and the feedback and sign-out
 * flags, and sends an analytics event. A null ErrorDisplay means no dialog. showErrorDialog turns
 * the ErrorDisplay into a NookDialog whose buttons call the click handlers. The dialog's dismiss
 * listener, onDialogDismissed, finishes the activity only while showFeedback is false, so the
 * handlers that should close the screen clear that flag before they dismiss.
 */
package com.lorvoro.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.oobe.OobeDialogs;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.settings.LogoutSettingsActivity;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.MediaDrmIdDescription;
import com.lorvoro.view.NookDialog;

import com.lorvoro.app.lib.R;

import com.lorvoro.cloudcall.ClassifiableError;
import com.lorvoro.cloudcall.CloudClassifiableError;

import com.bn.nook.cloud.iface.CloudUtils;

import app.model.ProfileHelper;



import config.SyncAction;

public class ErrorDialogActivity extends AppCompatActivity {
    private static final String TAG = "ErrorDialogActivity";

    /**
     * Prefix tested by buildErrorDetail; it is matched with startsWith, not used as a regular
     * expression.
     */
    private static final String BN_ERROR_DOMAIN_REGEX = "com.bn.";
    /**
     * Domain reported to analytics for errors that are neither already in domain form nor cloud
     * errors.
     */
    private static final String BN_ERROR_DOMAIN = "com.bn.Common.ErrorDomain #-1";
    /**
     * The %s takes the letters of a cloud error ID and its digits are appended after the #.
     */
    private static final String BN_CLOUD_ERROR_DOMAIN = "com.bn.Cloud.%s.ErrorDomain #";
    /**
     * Kept so onNewIntent and onDestroy can dismiss the dialog now showing; null when none is
     * shown.
     */
    private NookDialog dialog = null;
    /**
     * Error detail view of the current dialog, kept so a click on the dialog title can make it
     * visible.
     */
    private TextView error;

    /**
     * EAN from the intent extras; attached to analytics events and shown in the bug feedback
     * detail.
     */
    private String bookEan;

    /**
     * When set, the bug-feedback positive button is added and dismissing the dialog leaves the
     * activity open.
     */
    private boolean showFeedback;
    private boolean showSignOut;
    /**
     * Holds the "error" extra; sendBugFeedback and the BS0003 check in showErrorDialog read it.
     */
    private String errorMessage;
    /**
     * Holds the "errcode" extra, the error ID such as "BS0003".
     */
    private String errorCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        Intent callingIntent = getIntent();
        Bundle extras = callingIntent.getExtras();
        // getExtras can return null; parseErrorMessage then finishes the activity and returns
        // null.
        ErrorDisplay errorDisplay = parseErrorMessage(extras);
        showErrorDialog(errorDisplay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        if (dialog != null) {
            // The listener is cleared first so dismissing the old dialog does not run
            // onDialogDismissed, which could finish the activity or kill the process before the
            // new error is shown.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }

        ErrorDisplay errorDisplay = parseErrorMessage(intent.getExtras());
        showErrorDialog(errorDisplay);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Asks OobeDialogs for a pending dialog on every resume, not only on create.
        OobeDialogs.checkPendingDialog(this, null);
    }

    // create an ErrorDisplay used to display errors from calling intent
    private ErrorDisplay parseErrorMessage(Bundle extras) {
        // With no extras there is nothing to show; the null return makes showErrorDialog skip the
        // dialog.
        if (extras == null) {
            Log.w(TAG, "parsingErrorMessage: Null extras!");
            finish();
            return null;
        }
        String title = extras.getString("title");
        String message = extras.getString("message");
        String errorCode = extras.getString("error");
        String errorID = extras.getString("errcode");
        // getInt gives 0 when "err" is absent, and buildErrorDisplay then tries to parse the
        // status from the error ID.
        int statusCode = extras.getInt("err");

        ErrorDisplay errorDisplay = buildErrorDisplay(title, message, errorCode, errorID, statusCode);

        // When the display is null, for example status -202 or -203 with connect errors disabled,
        // no field is saved and nothing is reported.
        if (errorDisplay != null) {
            // only save the error code and message if we will be displaying an error dialog
            this.errorCode = errorID;
            this.errorMessage = errorCode;
            // OR-ed, so a true set by buildErrorDisplay for the network codes stays true even when
            // the extra is false, and a true from an earlier intent stays for codes that
            // buildErrorDisplay leaves alone.
            showFeedback |= extras.getBoolean("show_feedback", false);
            showSignOut = extras.getBoolean("show_signout", false);
            bookEan = extras.getString("com.bn.intent.extra.book.ean");
            Log.d(TAG, "parsingErrorMessage: title: " + title +
                    ", message: " + message + ", err: " + statusCode +
                    ", errorCode: " + errorID + ", errorMessage: " + errorCode +
                    ", CloudErrorStrings title: " + errorDisplay.title +
                    ", CloudErrorStrings message: " + errorDisplay.message);
            // report error to Localytics
            if (!TextUtils.isEmpty(message) || !TextUtils.isEmpty(errorCode)) {
                // Stays null for transport problems, so nothing is reported for them.
                AnalyticsManager.ErrorOccurredInfo errorOccurredInfo = null;
                // IDs already in domain form, such as "com.bn.Cloud.XY.ErrorDomain #12", are
                // reported as they are, together with the EAN and the DRM description.
                if (!TextUtils.isEmpty(errorID) && errorID.contains(".ErrorDomain #")) {
                    // error ID, title, error message, book ean, DRM description
                    errorOccurredInfo = new AnalyticsManager.ErrorOccurredInfo(
                            errorID,
                            TextUtils.isEmpty(title) ? "NA" : title,
                            TextUtils.isEmpty(errorCode) ? "NA" : errorCode,
                            !TextUtils.isEmpty(bookEan) ? bookEan : "NA",
                            MediaDrmIdDescription.from(this, bookEan));
                    if (!TextUtils.isEmpty(bookEan)) {
                        // Product type, file version and format are added only when the EAN gives
                        // a valid locker product.
                        final Product product = Products.newParcelableLockerProduct(this, bookEan);
                        if (product != null && product.isValid()) {
                            errorOccurredInfo.setProductType(product.getProductType());
                            errorOccurredInfo.setFileVersion(String.valueOf(product.getFileVersion()));
                            errorOccurredInfo.setFormatType(product.getFormatType());
                        }
                    }
                } else {
                    boolean isFromKMR = CloudUtils.isCloudError(errorID);
                    if (isFromKMR) {
                        // Example: for a cloud ID "XY123", stripping digits and dots gives
                        // cloudType "XY", stripping each pair of letters gives code "123", and the
                        // domain is "com.bn.Cloud.XY.ErrorDomain #123".
                        String cloudType = errorID.replaceAll("[\\d.]", "");
                        String code = errorID.replaceAll("[A-Za-z]{2}", "");
                        String domain = String.format(BN_CLOUD_ERROR_DOMAIN, cloudType) + code;
                        // With no error text, the message is used, or "NA" when that is empty too.
                        if (TextUtils.isEmpty(errorCode)) {
                            errorCode = TextUtils.isEmpty(message) ? "NA" : message;
                        }
                        //  domain, book title, error message
                        errorOccurredInfo = new AnalyticsManager.ErrorOccurredInfo(
                                domain,
                                TextUtils.isEmpty(title) ? "NA" : title,
                                errorCode,
                                "NA",
                                "NA");
                    } else {
                        // The ID counts as numeric when it parses as an int, and also whenever a
                        // non-zero status code was passed.
                        boolean numericErrorID = true;
                        try {
                            Integer.parseInt(errorID);
                        } catch (NumberFormatException ex) {
                            numericErrorID = false;
                        } catch (NullPointerException unex) {
                            numericErrorID = false;
                        }
                        if (statusCode != 0) {
                            numericErrorID = true;
                        }
                        // Transport problems, judged either by the error ID string or by the
                        // status code, are only logged.
                        if (numericErrorID && CloudClassifiableError.classifyByString(errorID) == ClassifiableError.Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM) {
                            Log.d(TAG, "onCreate: Network related errors, do not report to Localytics. error: " + errorID);
                        } else if (numericErrorID && CloudClassifiableError.classifyByInteger(statusCode) == ClassifiableError.Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM) {
                            Log.d(TAG, "onCreate: Network related errors, do not report to Localytics. error: " + statusCode);
                        } else {
                            // Anything else is reported under the common domain, with the same
                            // error text fallback as the cloud branch.
                            if (TextUtils.isEmpty(errorCode)) {
                                errorCode = TextUtils.isEmpty(message) ? "NA" : message;
                            }
                            //  domain, book title, error message
                            errorOccurredInfo = new AnalyticsManager.ErrorOccurredInfo(
                                    BN_ERROR_DOMAIN,
                                    TextUtils.isEmpty(title) ? "NA" : title,
                                    errorCode,
                                    "NA",
                                    "NA");
                        }
                    }
                }
                if (errorOccurredInfo != null) {
                    AnalyticsManager.reportErrorOccurredEvent(errorOccurredInfo);
                }
            }
        }
        return errorDisplay;
    }

    // Build the error title, message and detail for display in the
    // ErrorDialogActivity. Returns null when no dialog should be displayed.
    @Nullable
    private ErrorDisplay buildErrorDisplay(String title, String message, String errorCode, String errorID, int statusCode) {
        ErrorDisplay errorDisplay = null;
        // Child profiles get a message-only dialog for the three payment IDs below, with no action
        // button.
        boolean activeProfileIsChild = ProfileHelper.getCurrentProfile(getContentResolver()).isChild();
        // Each of these three IDs maps to fixed strings with no title; other profiles also get a
        // button, and its action depends on whether the country of residence is the US.
        if ("AD1308".equals(errorID)) {
            errorDisplay = new ErrorDisplay();
            errorDisplay.title = null;
            if (activeProfileIsChild) {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorDisplay.message = getString(R.string.dialog_error_ad1308_cc_no_default_msg_child_profile);
                } else {
                    errorDisplay.message = getString(R.string.dialog_error_ad1308_cc_no_default_msg_child_profile_i18n);
                }
            } else {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorDisplay.message = getString(R.string.dialog_error_ad1308_cc_no_default_msg);
                    errorDisplay.buttonText = getString(R.string.dialog_error_ad1308_cc_no_default_button);
                    errorDisplay.action = "com.bn.nook.launch.ADD_CREDIT_CARD";
                } else {
                    errorDisplay.message = getString(R.string.dialog_error_ad1308_cc_no_default_msg_i18n);
                    errorDisplay.buttonText = getString(R.string.dialog_error_ad1308_cc_no_default_button_i18n);
                    errorDisplay.action = "com.bn.nook.launch.PAYMENT_METHODS";
                }
            }
        } else if ("AD9999".equals(errorID)) {
            errorDisplay = new ErrorDisplay();
            errorDisplay.title = null;
            if (activeProfileIsChild) {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorDisplay.message = getString(R.string.dialog_error_ad9999_cc_no_default_msg_child_profile);
                } else {
                    errorDisplay.message = getString(R.string.dialog_error_ad9999_cc_no_default_msg_child_profile_i18n);
                }
            } else {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorDisplay.message = getString(R.string.dialog_error_ad9999_cc_no_default_msg);
                    errorDisplay.buttonText = getString(R.string.dialog_error_ad9999_cc_no_default_button);
                    errorDisplay.action = "com.bn.nook.launch.ADD_CREDIT_CARD";
                } else {
                    errorDisplay.message = getString(R.string.dialog_error_ad9999_cc_no_default_msg_i18n);
                    errorDisplay.buttonText = getString(R.string.dialog_error_ad9999_cc_no_default_button_i18n);
                    errorDisplay.action = "com.bn.nook.launch.PAYMENT_METHODS";
                }
            }
        } else if ("AD1318".equals(errorID)) {
            errorDisplay = new ErrorDisplay();
            errorDisplay.title = null;
            if (activeProfileIsChild) {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorDisplay.message = getString(R.string.dialog_error_ad1318_cc_default_expired_msg_child_profile);
                } else {
                    errorDisplay.message = getString(R.string.dialog_error_ad1318_cc_default_expired_msg_child_profile_i18n);
                }
            } else {
                if (DeviceUtils.isCountryOfResidenceUS(this)) {
                    errorDisplay.message = getString(R.string.dialog_error_ad1318_cc_default_expired_msg);
                    errorDisplay.buttonText = getString(R.string.dialog_error_ad1318_cc_default_expired_button);
                    errorDisplay.action = "com.bn.nook.launch.UPDATE_CREDIT_CARD";
                } else {
                    errorDisplay.message = getString(R.string.dialog_error_ad1318_cc_default_expired_msg_i18n);
                    errorDisplay.buttonText = getString(R.string.dialog_error_ad1318_cc_default_expired_button_i18n);
                    errorDisplay.action = "com.bn.nook.launch.PAYMENT_METHODS";
                }
            }
        } else if ("LY7017".equals(errorID)) {
            // These three IDs turn bug feedback off, though the show_feedback extra can turn it
            // back on in parseErrorMessage; a caller message wins over the default string.
            showFeedback = false;
            errorDisplay = new ErrorDisplay();
            errorDisplay.title = getString(R.string.title_action_failed);
            errorDisplay.message = (message != null) ? message : getString(R.string.dialog_error_general_msg);
        } else if ("AD8241".equals(errorID)) {
            showFeedback = false;
            errorDisplay = new ErrorDisplay();
            errorDisplay.title = getString(R.string.dialog_ad8241_error_title);
            errorDisplay.message = (message != null) ? message : getString(R.string.dialog_ad8241_error_msg);
        } else if ("AD1319".equals(errorID)) {
            showFeedback = false;
            errorDisplay = new ErrorDisplay();
            errorDisplay.title = getString(R.string.dialog_ad8241_error_title);
            errorDisplay.message = (message != null) ? message : getString(R.string.dialog_ad8241_error_msg);
        }  else {
            // convert the error ID to an integer statusCode
            if (statusCode == 0 && errorID != null) {
                try {
                    statusCode = Integer.parseInt(errorID);
                } catch (NumberFormatException ex) {
                    // failed to parse this as an number so ignore it
                }
            }
            // Read once and used to choose between the two connect messages.
            boolean restrictData = AppSettingsUtils.isBackgroundDataRestricted();

            switch (statusCode) {
                case -122:
                case -119:
                case -117:
                case -111:
                case -101:
                case -1:
                case -132:
                case -131:
                case -114:
                case -113:
                case -201:
                    // These codes share the network title and message and always turn bug feedback
                    // on.
                    errorDisplay = newErrorDisplay(title, message, errorCode, errorID, statusCode, R.string.dialog_error_nook_cloud_network_title, R.string.dialog_error_nook_cloud_network_msg);
                    showFeedback = true;
                    break;

                case -311:
                    errorDisplay = newErrorDisplay(title, message, errorCode, errorID, statusCode, R.string.dialog_error_general_title, R.string.dialog_error_general_msg);
                    // onDialogDismissed kills the app process when it sees this action.
                    errorDisplay.action = "com.lorvoro.app.kill_process";
                    break;
                case -203:
                case -202:
                    // When connect errors are disabled the display stays null, so no dialog is
                    // shown and the activity finishes.
                    if (EpdUtils.isConnectErrorEnabled()) {
                        // With background data restricted the connect message is used, otherwise
                        // the blocked-status message.
                        errorDisplay = newErrorDisplay(title, message, errorCode, errorID, statusCode, R.string.dialog_error_connect_title, restrictData ? R.string.dialog_error_connect_msg : R.string.dialog_error_network_status_blocked_message);
                        errorDisplay.buttonText = getString(R.string.dialog_error_connect_button);
                        errorDisplay.action = SyncAction.CONNECT_ACTION;
                    }
                    break;
                case -205:
                case -204:
                    // Same dialog as the case above, without the connect-error setting check.
                    errorDisplay = newErrorDisplay(title, message, errorCode, errorID, statusCode, R.string.dialog_error_connect_title, restrictData ? R.string.dialog_error_connect_msg : R.string.dialog_error_network_status_blocked_message);
                    errorDisplay.buttonText = getString(R.string.dialog_error_connect_button);
                    errorDisplay.action = SyncAction.CONNECT_ACTION;
                    break;
                default:
                    // Any other code, 0 included, gets the general title and message.
                    errorDisplay = newErrorDisplay(title, message, errorCode, errorID, statusCode, R.string.dialog_error_general_title, R.string.dialog_error_general_msg);
                    break;
            }
        }
        return errorDisplay;
    }

    // returns a new ErrorDisplay
    private ErrorDisplay newErrorDisplay(String title, String msg, String errorCode, String errorID, int statusCode, int titleRes, int msgRes) {
        ErrorDisplay errorDisplay = new ErrorDisplay();
        // A non-empty caller title or message wins over the resource string; the detail is always
        // built from the codes.
        errorDisplay.title = TextUtils.isEmpty(title) ? getString(titleRes) : title;
        errorDisplay.message = TextUtils.isEmpty(msg) ? getString(msgRes) : msg;
        errorDisplay.detail = formatErrorText(errorCode, statusCode, errorID);
        return errorDisplay;
    }

    private void launchErrorAction(ErrorDisplay errorDisplay, DialogInterface dialog, int which) {
        // The activity finishes only through onDialogDismissed after this dismiss, and only if
        // showFeedback is false.
        Intent intent = new Intent(errorDisplay.action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        setResult(LaunchUtils.maxItems);
        this.dialog.dismiss();
    }

    private void onRelaunchClicked(DialogInterface dialog, int which) {
        // The default library view is opened before the dialog is dismissed and the app is killed.
        CommonLaunchUtils.openLibraryDefault(this);
        this.dialog.dismiss();
        AppSettingsUtils.killApp(null);
    }

    private void sendErrorFeedback(ErrorDisplay errorDisplay, String code, DialogInterface dialog, int which) {
        Intent feedback = new Intent("com.lorvoro.app.send_feedback");
        // The feedback screen gets the dialog's detail text and the code built in showErrorDialog.
        feedback.putExtra("error_details", " \n\nError Message: " + errorDisplay.detail);
        feedback.putExtra("error_code", code);
        ActivityHelper.startActivitySafely(this, feedback);
        this.dialog.dismiss();
    }

    private void sendBugFeedback(DialogInterface dialog, int which) {
        // Subject and detail come from buildErrorDetail; showFeedback stays set, so the dismiss
        // leaves the activity open.
        CommonLaunchUtils.reportBug(this,
                this.getString(R.string.feedback_dialog_message_bugs),
                buildErrorDetail(errorCode),
                this.getString(R.string.feedback_email_text_bugs),
                errorMessage, errorCode);
        dialog.dismiss();
    }

    private void onEraseDeviceClicked(DialogInterface dialog, int which) {

        // EPD devices open the erase screen in a cleared new task; others clear app data and
        // launch OOBE directly.
        if(EpdUtils.isEpdDevice()) {
            Intent intent = new Intent(this, LogoutSettingsActivity.class);
            intent.setAction("com.lorvoro.app.action.ERASE_DEVICE");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {
            // Clear application data and launch into oobe and report OK
            NookApplication.clearApplicationDataAndLaunchOobe(this);
        }
        setResult(Activity.RESULT_OK);
        // Cleared before the dismiss so onDialogDismissed finishes the activity.
        showFeedback = false;
        this.dialog.dismiss();
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_OK);
        // Same order as for erase: with showFeedback false the dismiss listener finishes the
        // activity.
        showFeedback = false;
        this.dialog.dismiss();
    }

    private void onDialogDismissed(ErrorDisplay errorDisplay, DialogInterface dialog) {
        // Runs on every dismissal, whichever button caused it.
        if ("com.lorvoro.app.kill_process".equals(errorDisplay.action)) {
            AppSettingsUtils.killApp(null);
        }

        if (!showFeedback) {
            // close the activity on action/close
            setResult(Activity.RESULT_OK);
            finish();
            // Removes the exit animation of the finishing activity.
            overridePendingTransition(0, 0);
        }
    }

    private void showErrorDialog(final ErrorDisplay errorDisplay) {
        // Nothing is shown when the activity is already finishing, as after null extras, or when
        // buildErrorDisplay returned null.
        if (!isFinishing() && errorDisplay != null) {
            NookDialog.Builder builder = new NookDialog.Builder(this);
            builder.setCancelable(false);

            LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) factory.inflate(
                    R.layout.c_error_dialog, null);

            TextView message = (TextView) view.findViewById(R.id.error_dialog_message);
            // click on title should show error detail
            error = (TextView) view.findViewById(R.id.error_dialog_error);

            // If the layout lacks either view, no dialog is built and the activity stays open
            // without one.
            if (message != null && error != null) {
                message.setText(errorDisplay.message);
                // A mask of 0 keeps the detail text from being turned into links.
                error.setAutoLinkMask(0);
                error.setText("Error: " + errorDisplay.detail);

                // For this error the user needs to sign out, and we do show the Send Feedback Button
                boolean isFeedbackBS0003 = (errorCode != null)
                        && errorCode.equals("BS0003") && (errorMessage != null)
                        && errorMessage.endsWith("AD1007");
                // Forces the sign-out negative button below, whatever the show_signout extra said.
                if (isFeedbackBS0003) {
                    showSignOut = true;
                }

                // display just one button: a given action -OR- relaunch -OR- Send Feedback
                if (errorDisplay.buttonText != null) {
                    // A display that names its own button always uses it as the positive button.
                    builder.setPositiveButton(errorDisplay.buttonText, (dialog, selection) -> launchErrorAction(errorDisplay, dialog, selection));
                } else if (errorDisplay.title != null && errorDisplay.title.equals(getString(R.string.sdcard_permission_denied))) {
                    // Handle sdcard_permission_denied error
                    builder.setPositiveButton(getString(R.string.re_launch), (dialog, selection) -> onRelaunchClicked(dialog, selection));
                } else if (!EpdUtils.isEpdDevice()) {
                    // add send feedback button for BS0003
                    if (isFeedbackBS0003) {
                        String code = "BNCloudErrorDomain #" + errorCode;
                        // The same code is also stored on the analytics singleton before the
                        // button is added.
                        AnalyticsManager.getInstance().contentConsumedData.mErrorCode = code;
                        builder.setPositiveButton(getString(R.string.send_feedback_list_option), (dialog, selection) -> sendErrorFeedback(errorDisplay, code, dialog, selection));
                    }
                }

                // Checked after the buttons above, so with showFeedback set the bug-feedback
                // button is set last.
                if (showFeedback) {
                    builder.setPositiveButton(getString(R.string.send_feedback_list_option), (dialog, selection) -> sendBugFeedback(dialog, selection));
                }

                // Both negative handlers clear showFeedback, so either one finishes the activity
                // on dismiss.
                if (showSignOut){
                    builder.setNegativeButton(R.string.btn_sign_out, (dialog, selection) -> onEraseDeviceClicked(dialog, selection));
                }else{
                    builder.setNegativeButton(R.string.btn_close, (dialog, selection) -> onCloseClicked(dialog, selection));
                }

                builder.setView(view);
                if (errorDisplay.title != null) {
                    builder.setTitle(errorDisplay.title);
                }

                // Not cancelable and not closed by outside touches, so only its buttons or code
                // close it.
                dialog = builder.create();

                dialog.setOnDismissListener(dialog -> onDialogDismissed(errorDisplay, dialog));
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // Looked up after show; the lookup can return null, and then the title gets no
                // click handler.
                View alertTitle = AppSettingsUtils.findAlertTitleView(dialog);
                if (alertTitle != null) {
                    // clicking the title shows the error detail
                    alertTitle.setOnClickListener(v -> showErrorDetails(v));
                }
            }
        } else {
            Log.i(TAG, "don't show error dialog, is finishing:" + isFinishing() + " ces:" + errorDisplay);
            // An activity already finishing needs no further call; only a null display needs
            // finish here.
            if (errorDisplay == null) {
                finish();
            }
        }
    }

    private void showErrorDetails(View v) {
        // Makes the detail visible; nothing here hides it again.
        error.setVisibility(View.VISIBLE);
    }

    // Formats the error detail as "(status, error ID) name"
    private static String formatErrorText(String errCodeName, int errCode, String errorCode) {
        // errCodeName gets the "error" text, errCode the status and errorCode the error ID.
        // Example: ("", -204, "X") gives "(-204, X) " plus the status name from AppSettingsUtils;
        // ("", 0, null) gives "(0) ".
        String errText = "";
        if (errCode != 0) {
            errText = AppSettingsUtils.getCloudRequestStatusName(errCode);
        }
        if (TextUtils.isEmpty(errCodeName)) {
            errCodeName = errText;
        }
        errText = "(" + errCode + ((!TextUtils.isEmpty(errorCode)) ? ", " + errorCode : "") + ") " + errCodeName;
        return errText;
    }

    private String buildErrorDetail(String errCode) {
        // Starts from the feedback subject; only codes that start with "com.bn." and hold
        // ".ErrorDomain #" get the domain detail.
        StringBuilder err = new StringBuilder(AppSettingsUtils.getFeedbackSubject(this));
        if (errCode != null && errCode.startsWith(BN_ERROR_DOMAIN_REGEX)
                && errCode.contains(".ErrorDomain #")) {
            // Example: "com.bn.Cloud.XY.ErrorDomain #123" splits so that the third part is
            // "Cloud", giving "Cloud #123"; the common domain "com.bn.Common.ErrorDomain #-1"
            // gives "Common #-1".
            String[] errCds = errCode.split("\\."); // this could be BN_CLOUD_ERROR_DOMAIN or BN_ERROR_DOMAIN
            String ec = this.getString(R.string.title_e_generic);
            err.append(ec + ": ");
            // EANs longer than 13 characters are shown as "side-loaded".
            err.append(errCds[2]
                    + " " + errCode.substring(errCode.indexOf("#"))
                    + (bookEan != null ? (" [" + (bookEan.length() > 13 ? "side-loaded" : bookEan) + "]") : ""));
        } else {
            err.append(this.getString(R.string.nook_app_feedback_bugs));
        }
        return err.toString();
    }

    /**
     * A null title means the dialog has no title; a non-null buttonText adds a positive button
     * that starts action, and action is also checked on dismiss for the kill-process case.
     */
    private static class ErrorDisplay {
        String title;
        String message;
        String detail;
        public String buttonText ;
        public String action;
    }
}

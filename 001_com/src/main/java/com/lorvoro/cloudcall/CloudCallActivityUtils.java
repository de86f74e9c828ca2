/*
 * Builds the app's standard progress and error dialogs for cloud-call screens. Both busy-dialog
 * factories share one private builder and differ only in cancelability. Every public error-dialog
 * overload funnels into one private showErrorDialog. It first reports the error through
 * LocalyticsUtils, then optionally colours and linkifies a marker in the message, and finally
 * shows an AlertDialog whose title can be tapped to reveal the error code. The error and
 * empty-message dialogs return without doing anything when the activity is null or finishing.
 */
package com.lorvoro.cloudcall;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.app.AlertDialog;

public class CloudCallActivityUtils {
	public static LoadingDialog createBusyDialogCancelable(Activity activity, DialogInterface.OnCancelListener onCancelListener) {
		return getProgressDialog(activity, true, onCancelListener);
	}

	public static LoadingDialog createBusyDialog(Activity activity) {
		return getProgressDialog(activity, false, null);
	}

	/**
	 * Both busy-dialog factories land here. When a cancel listener is given, the dialog can still
	 * be cancelled with the back key, but a touch outside it does not cancel it.
	 */
	private static LoadingDialog getProgressDialog(Activity activity,
														boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
		LoadingDialog dialog = new LoadingDialog(activity, R.style.Style_Nook_V5_ProgressDialog);
		dialog.setIcon(0);
		dialog.setTitle(R.string.working_title);
		dialog.setMessage(activity.getText(R.string.working_message));
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		if(onCancelListener != null) {
			dialog.setOnCancelListener(onCancelListener);
			dialog.setCanceledOnTouchOutside(false);
		}

		zenFone2DialogWorkaround(dialog);

		return dialog;
	}

	/**
	 * A workaround for a dialog display issue on the ZenFone 2: sets the dialog's window background
	 * to transparent.
	 * @param dialog - the LoadingDialog to fix
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void zenFone2DialogWorkaround(LoadingDialog dialog) {
		// The device is approximated as an x86 ABI running API 21 or 22.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
			// The loop does not stop at the first match; setting the same transparent background
			// again for a second matching entry changes nothing.
			for(String abi : Build.SUPPORTED_ABIS) {
				if(abi.equalsIgnoreCase("x86")) {
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				}
			}
		}
	}

	/**
	 * Passes no title, no error code and turns generic reporting off, so a plain input message is
	 * shown without a title and without the common-domain event.
	 */
	public static void showUserInputErrorDialog(Activity activity, String customerMessage) {
		showErrorDialog(activity, "", customerMessage, null, false, null);
	}

	public static void showGenericErrorDialog(Activity activity, String customerMessage, DialogInterface.OnDismissListener onDismissListener) {
		showErrorDialog(activity, activity.getResources().getString(R.string.title_e_generic), customerMessage, null, false, onDismissListener);
	}

	public static void showGenericErrorDialog(Activity activity, String errorTitle, String errorMessage, DialogInterface.OnDismissListener onDismissListener) {
		showErrorDialog(activity, errorTitle, errorMessage, null, false, onDismissListener);
	}

	/**
	 * This is the only public entry that carries an error code and turns generic reporting on, so
	 * a code that is not a cloud error is still reported, under the common domain with number -1.
	 */
	public static void showErrorDialog(Activity activity, String errorTitle, String errorMessage, String errorCode, DialogInterface.OnDismissListener onDismissListener) {
		showErrorDialog(activity, errorTitle, errorMessage, errorCode, true, onDismissListener);
	}

	private static void showErrorDialog(final Activity activity, final String errorTitle, final String errorMessage, final String errorCode, boolean logGenericError, DialogInterface.OnDismissListener onDismissListener) {
		// A finishing or missing activity gets no dialog, so the dismiss listener never runs in
		// that case.
		if(activity == null || activity.isFinishing()) {
			return;
		}

		Spannable message = new SpannableString(errorMessage);
        // Links are made only outside appliance mode and only when the message contains the marker
        // text that is searched for again below.
        boolean linkifyMessage = (false == EpdUtils.isApplianceMode() && errorMessage.contains("BN.com"));

        if(CloudUtils.isCloudError(errorCode)) {
            // For a code like XY123, stripping digits and dots gives the domain part XY, and
            // removing letter pairs gives the number 123, so the reported id ends in
            // XY.ErrorDomain #123.
            String fakeDomain = String.format("com.bn.Cloud.%s.ErrorDomain #", errorCode.replaceAll("[\\d.]", ""));
            String errorNumber = errorCode.replaceAll("[A-Za-z]{2}", "");
            // Empty titles and messages are reported as NA so the event never carries blank
            // fields; the type is always NA.
            String messageString = TextUtils.isEmpty(errorMessage) ? "NA" : errorMessage;
            String titleString = TextUtils.isEmpty(errorTitle) ? "NA" : errorTitle;
            String typeString = "NA";

            LocalyticsUtils.reportErrorOccurredEvent(new LocalyticsUtils.ErrorOccurredInfo(fakeDomain + errorNumber, titleString, messageString, typeString));
        }
        else if(logGenericError) {
            String messageString = TextUtils.isEmpty(errorMessage) ? "NA" : errorMessage;
            String titleString = TextUtils.isEmpty(errorTitle) ? "NA" : errorTitle;
            String typeString = "NA";

            LocalyticsUtils.reportErrorOccurredEvent(new LocalyticsUtils.ErrorOccurredInfo("com.bn.Common.ErrorDomain #-1", titleString, messageString, typeString));
        }

        if(linkifyMessage) {
            int startIndex = errorMessage.indexOf("BN.com");
            // The end offset adds the marker's six-character length, so the colour span covers
            // exactly the marker; Linkify then scans the whole message for any link pattern.
            int endIndex = startIndex + 6;
            message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.barnesnoble_blue)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            Linkify.addLinks(message, Linkify.ALL);
        }

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.ok), null);

		if(!TextUtils.isEmpty(errorTitle)) {
			builder.setTitle(errorTitle);
		}

		final android.app.AlertDialog dialog = builder.create();
		// The listener is set on the created dialog rather than on the builder, so it also fires
		// when the OK button closes the dialog.
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();

		// Tapping the title swaps in the message followed by the raw code as plain text. This only
		// happens when both a title and a code exist and the title view was found.
		if(!TextUtils.isEmpty(errorTitle) && !TextUtils.isEmpty(errorCode)) {
			View titleView = SystemUtils.getDialogTitleView(dialog);

			if(titleView != null) {
				titleView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.setMessage(errorMessage + "\n\n" + errorCode);
					}
				});
			}
		}

        // This is done after show() so that the message view exists. Without a link movement
        // method, the linkified spans would not respond to taps.
        if(linkifyMessage) {
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
	}

	/**
	 * Shows only an info icon, a title and an OK button. Because it is not cancelable, it closes
	 * only through the button, after which the dismiss listener fires.
	 */
	public static void showEmptyMessageIconlessDialog(Activity activity, int titleResId, DialogInterface.OnDismissListener onDismissListener) {
		if(activity == null || activity.isFinishing()) {
			return;
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(titleResId);
        builder.setPositiveButton(R.string.ok, null);

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(onDismissListener);
        dialog.setCancelable(false);
        dialog.show();
	}
}

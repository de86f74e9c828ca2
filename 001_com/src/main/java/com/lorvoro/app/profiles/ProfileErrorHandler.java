/*
 * Turns an AccountError from profile work into user feedback, either a dialog on the activity or,
 * during the OOBE flow, a jump to the fatal-error screen. Network errors replace the caller's
 * message with a cloud or generic network text. Other errors have their error code appended to the
 * caller's message. A single-thread scheduler shared by all instances runs delayed or queued tasks
 * one at a time.
 */
package com.lorvoro.app.profiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import account.AccountError;

import network.ErrorClassifier;

import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.view.DialogBuilder;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.lorvoro.app.lib.R;

import settings.SettingsActions;

public class ProfileErrorHandler {
	/**
	 * One worker thread, so every task from schedule and submit runs in order, never in parallel.
	 */
	private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

	public static void showError(final ProfileV5CreateBaseActivity parent, String
												 errorMsg, final AccountError accountError) {
		boolean networkError = accountError.isNetworkError();
		boolean critical = false;
		if (networkError) {
			critical = ErrorClassifier.isCloudError(accountError.getErrorDetail());
			if (critical) {
				errorMsg = parent.getString(R.string.dialog_error_nook_cloud_network_msg);
			} else {
				errorMsg = parent.getString(R.string.network_error_msg);
			}
		} else {
			String errorCode = accountError.getErrorCode();
			// Every code except "AD1162" is shown to the user after a blank line.
			if (!errorCode.equalsIgnoreCase("AD1162")) {
				errorMsg = errorMsg + "\n\nError Code: " + errorCode;
			}
		}

		// In OOBE a non-network error skips the dialog and opens the fatal-error activity with
		// source PROFILE_CREATION_A.
		if (parent.isOobeFlow() && !networkError) {
			startFatalErrorActivity(parent, ProfileErrorSource.PROFILE_CREATION_A.name(), accountError.getErrorCode(), false);
		} else {
			final DialogBuilder.Builder builder = new DialogBuilder.Builder(parent).setTitle(R.string.podcast_generic_error_title).setCancelable(false).setMessageText(errorMsg);
			boolean finish = parent.isOobeFlow();
			boolean showWifiMangerButton = networkError && !critical;
			// The close button finishes the activity. It is left out only for a non-critical error
			// in OOBE. For example, an OOBE network error that is not a cloud error shows only the
			// Wi-Fi button.
			if (!finish || critical) {
				DialogInterface.OnClickListener okListener =
						(final DialogInterface dialog, final int which) -> finishActivity(parent, dialog, which);
				// Critical cloud errors get a Close label; all other cases get OK.
				builder.setNegativeButton(critical ? R.string.close : R.string.ok, okListener);
			}

			if (showWifiMangerButton) {
				builder.setPositiveButton(R.string.manage_wifi, (final DialogInterface dialog, final int which) -> openWifiSettings(parent, dialog, which));
			}
			// The dialog is built lazily by the fragment under the tag "ProfileBehavior" and
			// cannot be cancelled, so the user must use one of the buttons.
			CustomDialogFragment frag = CustomDialogFragment.showFunctionDialog(parent.getSupportFragmentManager(), "ProfileBehavior",
					(final CustomDialogFragment fragment) -> buildDialog(builder, fragment));
			frag.setCancelable(false);
		}
	}

	private static void finishActivity(final ProfileV5CreateBaseActivity parent, final DialogInterface dialog, final int which) {
		parent.finish();
	}

	private static void openWifiSettings(final ProfileV5CreateBaseActivity parent, final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// Request code 50 lets the activity recognise the return from Wi-Fi settings in its own
		// onActivityResult.
		parent.startActivityForResult(new Intent(SettingsActions.ACTION_WIFI_SETTINGS), 50);
	}

	private static Dialog buildDialog(DialogBuilder.Builder builder, CustomDialogFragment fragment) {
		return builder.create();
	}

	public static void startFatalErrorActivity(final Activity activity, String
			errorSource, String errorCode, boolean
											   hideFromUser) {
		// Starts the fatal-error screen by action string; the source, code and hide flag travel as
		// extras.
		activity.startActivity(new Intent("com.lorvoro.app.oobe.FATAL_ERROR").putExtra("oobe_error_source", errorSource).putExtra("oobe_error_code", errorCode).putExtra("oobe_error_hideFromUser", hideFromUser));
	}

	public enum ProfileErrorSource {
		PROFILE_CREATION_A,
		PROFILE_CREATION_B,
		PROFILE_CREATION_C
	}

	public ScheduledFuture<?> schedule(final Runnable command, final long delay) {
		return scheduler.schedule(command, delay, TimeUnit.MILLISECONDS);
	}

	public Future<?> submit(final Runnable task) {
		return scheduler.submit(task);
	}
}

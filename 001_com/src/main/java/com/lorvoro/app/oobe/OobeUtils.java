/*
 * Wraps activity starts and finishes for the setup screens so that every transition runs without
 * animation. It also holds small helpers for dialogs, spinners, string formatting and
 * appliance-mode screen handling. All start overloads funnel into one Intent-based helper: a
 * request code of zero or more starts for result, -1 starts plainly, and the caller is finished
 * afterwards only when asked. Child activities return through finishChildActivityNoTransition,
 * which sets the result before finishing.
 */
package com.lorvoro.app.oobe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.viewutils.HideKeyboardHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers only; the class keeps no state.
 */
public class OobeUtils {

	/**
	 * Takes an explicit request code; a negative value falls through to a plain startActivity in
	 * the helper.
	 */
	public static void startActivityForResult(Activity currentActivity, boolean finishRequested, Class clazz,
			Bundle optionalExtras,
			int requestCode) {
		startActivityHelper(currentActivity, finishRequested, clazz, optionalExtras, requestCode);
	}
	
	public static void startActivityForResult(Activity currentActivity, boolean finishRequested, Intent intent,
			int requestCode) {
		startActivityHelper(currentActivity, finishRequested, intent, requestCode);
	}
	
	/**
	 * Passing -1 selects a plain startActivity in the helper.
	 */
	public static void startActivity(Activity currentActivity, boolean finishRequested, Class clazz) {
		startActivityHelper(currentActivity, finishRequested, clazz, null, -1);
	}

	public static void startActivity(Activity currentActivity, boolean finishRequested, Class clazz, Bundle optionalExtras) {
		startActivityHelper(currentActivity, finishRequested, clazz, optionalExtras, -1);
	}
	
	public static void startActivity(Activity currentActivity, boolean finishRequested, Intent intent) {
		startActivityHelper(currentActivity, finishRequested, intent, -1);
	}

	/**
	 * Copies the extras first, then sets the target class. The new intent starts with no flags of
	 * its own.
	 */
	private static void startActivityHelper(Activity currentActivity, boolean finishRequested, Class clazz,
			Bundle optionalExtras,
			int requestCode) {
		Intent intent = new Intent();
		if (optionalExtras != null) {
			intent.putExtras(optionalExtras);
		}
		intent.setClass(currentActivity, clazz);
		startActivityHelper(currentActivity, finishRequested, intent, requestCode);
	}
	
	/**
	 * NO_ANIMATION is OR-ed in, so flags already on the intent, such as CLEAR_TOP, are kept.
	 * finish runs after the start, and overridePendingTransition(0, 0) drops the closing animation
	 * too. A SecurityException from the start is caught and logged only when D.D is set, and the
	 * caller is then left unfinished.
	 */
	private static void startActivityHelper(Activity currentActivity, boolean finishRequested, Intent intent,
			int requestCode) {
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		try {
            if(D.D) Log.v("Oobe", String.format("original activity: %s; callFinish: %s; about to call startActivity on: %s", currentActivity, finishRequested, intent));
			if (requestCode >= 0) {
				currentActivity.startActivityForResult(intent, requestCode);
			} else {
				currentActivity.startActivity(intent);
			}
			if (finishRequested) {	
				currentActivity.finish();
			}
            currentActivity.overridePendingTransition(0, 0);
		}
		catch(SecurityException e){
            if(D.D)Log.d("Oobe", "start activity failed with SecurityException: " + e.getMessage());
		}
	}

	/**
	 * Passes finish as the runnable to HideKeyboardHelper, which decides when it runs relative to
	 * hiding the keyboard.
	 */
	public static void finishHideKeyboard(final Activity activity) {
        HideKeyboardHelper hideKeyboardHelper = new HideKeyboardHelper(activity, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
        hideKeyboardHelper.hideKeyboard();
    }

    /**
     * Pops the fragment back stack through HideKeyboardHelper's runnable, the same way
     * finishHideKeyboard finishes an activity.
     */
    public static void popBackStackHideKeyboard(final Fragment fragment) {
        HideKeyboardHelper hideKeyboardHelper = new HideKeyboardHelper(fragment.getActivity(), new Runnable() {
            @Override
            public void run() {
                fragment.getFragmentManager().popBackStack();
            }
        });
        hideKeyboardHelper.hideKeyboard();
    }

	public static void finishChildActivityNoTransition(Activity currentActivity, int resultCode) {
        finishChildActivityNoTransition(currentActivity, resultCode, null, null);
	}
	/**
	 * The result intent is always set. It carries the byte array under returnName only when the
	 * name is not null, so the two-argument form returns no extras.
	 */
	public static void finishChildActivityNoTransition(Activity currentActivity, int resultCode, String returnName, byte[] returnValue) {
		Intent intent = new Intent();

        if (returnName != null) {
            intent.putExtra(returnName, returnValue);
        }

		currentActivity.setResult(resultCode, intent);
		currentActivity.finish();
		currentActivity.overridePendingTransition(0, 0);
	}

    /**
     * Copies the dialog's current window attributes, overrides the width and a fixed y offset of
     * -200, and writes them back. The dialog must already have a window.
     */
    public static void centerDialogAboveKeyboard(AlertDialog dialog, int width) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = width;
        layoutParams.y = -200;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Keeps only the uppercase characters of the simple class name; for example, OErrorUnexpected
     * gives "OEU".
     */
    public static String pullClassNameUpperCaseLetters(Object object) {
        String instanceClassname = object.getClass().getSimpleName();
        StringBuilder builder = new StringBuilder();
        for (char c : instanceClassname.toCharArray()) {
            if (Character.isUpperCase(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Pads values below 10 with a single zero: 7 gives "07", while 12 stays "12".
     */
    public static String getTwoDigitZeroExtendedInteger(int i) {
        return new StringBuilder()
                .append(i < 10? "0" : "")
                .append(String.valueOf(i)).toString();
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array itself.
     */
    public static <T> ArrayAdapter<T> createSpinnerAdapter(Context context, T[] array) {
        return createSpinnerAdapter(context, Arrays.asList(array));
    }

    public static <T> ArrayAdapter<T> createSpinnerAdapter(Context context, List<T> list) {
        @SuppressWarnings("unchecked")
        ArrayAdapter<T> arrayAdapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return arrayAdapter;
    }

    /**
     * Indexes the given list, not the adapter, by the spinner's position. With no selection the
     * position is -1 and list.get throws.
     */
    public static <T> T getSpinnerSelection(Spinner spinner, List<T> list) {
        return list.get(spinner.getSelectedItemPosition());
    }

    /**
     * Selects the first adapter item equal to the given value, and leaves the selection unchanged
     * when none matches. Items must not be null, since equals is called on each one.
     */
    public static <T> void setSpinnerSelection(Spinner spinner, T hopefulInstance) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(hopefulInstance)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Does nothing outside appliance mode. Otherwise it begins status-bar progress with the text
     * and removes the given focus listener. It always returns null, so a caller that stores the
     * result clears its listener.
     */
    public static EpdUtils.EpdOnWindowFocusChangeListener hideInteractScreenInOobe(Activity activity, String text, EpdUtils.EpdOnWindowFocusChangeListener listener) {
        if (!EpdUtils.isApplianceMode()) {
            return null;
        }
        EpdUtils.StatusBarProgressBegin(text);
        EpdUtils.removeWindowOnFocusFullRefresh(activity, listener);
        // dont yet create the next one
        return null;
    }

    /**
     * Returns null outside appliance mode. Otherwise it ends the progress with a delay of 500,
     * then returns the given listener or, when none was given, a newly added one, ready to pass to
     * hideInteractScreenInOobe later.
     */
    public static EpdUtils.EpdOnWindowFocusChangeListener showInteractScreenInOobe(Activity activity, EpdUtils.EpdOnWindowFocusChangeListener listener) {
        if (!EpdUtils.isApplianceMode()) {
            return null;
        }
        EpdUtils.StatusBarProgressDelayedEnd(500);
        return listener != null? listener : EpdUtils.addWindowOnFocusFullRefresh(activity);
    }

}

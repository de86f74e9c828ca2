/*
 * Static helpers for the social features: mapping a server error's code to a string resource id,
 * checking connectivity, hiding the soft keyboard and opening the generic error dialog. None of
 * them hold state. The two showErrorActivity overloads differ only in whether a
 * BnCloudRequestStatus supplies the error code and detail text.
 */
package com.lorvoro.app.social.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.gpb.GpbCommons;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;

public final class SocialUtil {

    /**
     * Compares the code case-insensitively against a fixed list and returns the resource id of the
     * first match. Any code not listed keeps R.string.error_default. For example, "cu0048" matches
     * "CU0048" and yields error_share_quote_exceeded. Both error and its code must be non-null,
     * since equalsIgnoreCase is called on the code.
     */
    public static int getSocialErrorMessage(GpbCommons.Error error) {
        int messageId = R.string.error_default;
        String errorCode = error.getErrorCode();
        if (errorCode.equalsIgnoreCase("CU0031")) {
            messageId = R.string.error_not_authenticated;
        } else if (errorCode.equalsIgnoreCase("CU0006")) {
            messageId = R.string.error_sign_in;
        } else if (errorCode.equalsIgnoreCase("CU0047")) {
            messageId = R.string.error_unauthorized_wall_post;
        } else if (errorCode.equalsIgnoreCase("CU0048")) {
            messageId = R.string.error_share_quote_exceeded;
        } else if (errorCode.equalsIgnoreCase("CU0041")) {
            messageId = R.string.error_twitter_post_limit;
        } else if (errorCode.equalsIgnoreCase("CU0007")) {
            messageId = R.string.error_fb_post_limit;
        } else if (errorCode.equalsIgnoreCase("CU0008")) {
            messageId = R.string.error_twitter_duplicate;
        } else if (errorCode.equalsIgnoreCase("CU0009")) {
            messageId = R.string.error_fb_general;
        } else if (errorCode.equalsIgnoreCase("CU0010")) {
            messageId = R.string.error_twitter_general;
        } else if (errorCode.equalsIgnoreCase("CU0045")) {
            messageId = R.string.error_twitter_over_capacity;
        } else if (errorCode.equalsIgnoreCase("CU0046")) {
            messageId = R.string.error_email_to_yourself;
        } else if (errorCode.equalsIgnoreCase("CU0021")) {
            messageId = R.string.error_ld_item_not_lendable;
        } else if (errorCode.equalsIgnoreCase("CU0022")) {
            messageId = R.string.error_ld_item_already_requested;
        } else if (errorCode.equalsIgnoreCase("CU0033")) {
            messageId = R.string.error_facebook_max_loans;
        } else if (errorCode.equalsIgnoreCase("CU0035")) {
            messageId = R.string.error_facebook_item_not_lendable;
        } else if (errorCode.equalsIgnoreCase("CU0036")) {
            messageId = R.string.error_facebook_item_already_lent;
        } else if (errorCode.equalsIgnoreCase("CU0050")) {
            messageId = R.string.error_lend_request_expired;
        } else if (errorCode.equalsIgnoreCase("CU0051")) {
            messageId = R.string.error_lend_request_already_replied;
        }
        return messageId;
    }

    public static boolean isConnected(Context context) {
        return SystemUtils.isConnectedNoThrowable();
    }

    public static void hideKeyboard(Activity activity) {
        // peekDecorView gives null while the window has no decor view, and a view not attached to
        // a window has no token; in either case the hide call is skipped.
        View view = activity.getWindow().peekDecorView();
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 sets neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS, so the keyboard is
            // hidden however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showErrorActivity(Context context) {
        // Opens the dialog with the generic title and login message, the fixed code -1000, and no
        // detail text.
        LaunchUtils.launchErrorDialog(context, context.getString(R.string.title_e_generic), context.getString(R.string.social_login_generic_error_msg), -1000, null, null);
    }

    public static void showErrorActivity(Context context,BnCloudRequestStatus status) {
        // Use the status's error code when available, otherwise the generic unknown code
        int errcode = status != null ? status.errorCode() : -1000;
        // With a status, its toString() becomes the detail text; with a null status, this call
        // matches the one-argument overload.
        LaunchUtils.launchErrorDialog(context, context.getString(R.string.title_e_generic), context.getString(R.string.social_login_generic_error_msg), errcode, status != null ? status.toString() : null, null);
    }
}

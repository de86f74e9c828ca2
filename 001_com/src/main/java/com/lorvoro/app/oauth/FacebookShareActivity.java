/*
 * Abstract Activity that reads share data from its launching Intent and posts it to Facebook,
 * leaving the shape of the post to subclasses through buildContent and buildUrlContent. onCreate
 * picks one of three paths: with a current login it requests the share permission and then posts
 * directly through ShareApi; with a past login it goes straight to the ShareDialog; otherwise it
 * logs in first and then shows the dialog. The ShareDialog callback is registered on the login
 * manager's callback manager, and onActivityResult forwards every result to that manager. A failed
 * dialog is retried once in web mode, and success, cancel and a final error each end with
 * finish().
 */
package com.lorvoro.app.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;
import com.lorvoro.view.AppToast;

import com.lorvoro.app.lib.R;

/**
 * An activity to share content to FB.
 * See {@link #shareUrl(String)} and {@link #showShareDialog(ShareContent, boolean)} for
 * more information regarding API calls.
 */
public abstract class FacebookShareActivity extends Activity {
    private static final String TAG = "FacebookShareActivity";
    /**
     * Created in onCreate before any branch runs, then shared by the permission request, the login
     * flow, the dialog callback registration and onActivityResult forwarding.
     */
    private FacebookLoginManager loginManager;

    /**
     * Matches substrings of the message, so "net::ERR_NAME_NOT_RESOLVED" counts as a network
     * error; a null message is not one, and callers then show the general error text.
     */
    private boolean isNetworkError(String errorMessage) {
        return errorMessage != null
            && (errorMessage.contains("ERR_ADDRESS_UNREACHABLE")
            || errorMessage.contains("ERR_NAME_NOT_RESOLVED"));
    }

    /**
     * The intent's message goes into the quote parameter of buildContent and null into its message
     * parameter, so on the dialog path subclasses receive the message as the quote.
     */
    private void shareContent(String iban, String title, String author, String thumb, String message) {
        ShareContent content = buildContent(iban, title, author, thumb, message,
                null);
        showShareDialog(content, /* alwaysUseWebDialog= */ false);
    }

    /**
     * Shares a URL through the Facebook share dialog.
     */
    private void shareUrl(String url) {
        ShareContent content = buildUrlContent(url);
        showShareDialog(content, /* alwaysUseWebDialog= */ false);
    }

    /**
     * Presents the Facebook share dialog, optionally forcing the web version.
     * On error the web version is tried once before giving up.
     */
    private void showShareDialog(ShareContent content, boolean alwaysUseWebDialog) {
        Log.d(TAG, "Sharing quote using Facebook ShareDialog. alwaysUseWebDialog = " + alwaysUseWebDialog);
        // A new ShareDialog is built on every call, including the web retry, and each one
        // registers its own callback with the shared callback manager.
        ShareDialog shareDialog = new ShareDialog(FacebookShareActivity.this);
        shareDialog.registerCallback(
                loginManager.getCallbackManager(),
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onCancel() {
                        Log.d(TAG, "ShareDialog callback onCancel");
                        finish();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d(TAG, "ShareDialog callback onError " + e.getClass(), e);
                        // If alwaysUseWebDialog is true, this was already the web retry, so the
                        // error is final: toast the general or network text and close. If it is
                        // false, the recursive call with true makes exactly one retry.
                        if (alwaysUseWebDialog) {
                            String errorMsg = getString(R.string.dialog_error_general_msg);
                            if (isNetworkError(e.getMessage())) {
                                errorMsg = getString(R.string.dialog_error_network_msg);
                            }
                            showToast("Failed to send your post to Facebook - " + errorMsg, /* longDuration= */ true);
                            finish();
                        } else {
                            Log.d(TAG, "Retrying Web version of ShareDialog...");
                            showToast("An error occurred. Retrying sending your post to Facebook...",
                                    /* longDuration= */ true);
                            showShareDialog(content, /* alwaysUseWebDialog= */ true);
                        }
                    }

                        @Override
                        public void onSuccess(Sharer.Result result) {
                            Log.d(TAG, "ShareDialog callback onSuccess " + result);
                            showToast("Your post has been sent to Facebook",
                                    /* longDuration= */ false);
                            finish();
                        }
                });
        // && binds tighter than ||, so this reads (web retry and WEB mode can show) or (first try
        // and default mode can show); when neither holds, only a log line and a toast follow.
        if (alwaysUseWebDialog && shareDialog.canShow(content, ShareDialog.Mode.WEB)
                || !alwaysUseWebDialog && shareDialog.canShow(content)) {
            Log.d(TAG, "Presenting Facebook Share dialog. alwaysUseWebDialog = " + alwaysUseWebDialog);
            AppToast.makeText(this, "Sharing with Facebook...",
                    Toast.LENGTH_SHORT).show();
            if (alwaysUseWebDialog) {
                shareDialog.show(content, ShareDialog.Mode.WEB);
            } else {
                shareDialog.show(content);
            }
        } else {
            Log.d(TAG, "Cannot present Facebook Share dialog");
            AppToast.makeText(this, "Cannot share with Facebook", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the boolean onto the two Toast durations.
     */
    private void showToast(String msg, boolean longDuration) {
        int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        AppToast.makeText(this, msg, duration).show();
    }

    /**
     * Subclasses build the post: a bare link for the share-URL path, or book content keyed by ean
     * for every other path.
     */
    protected abstract ShareContent buildUrlContent(String url);
    protected abstract ShareContent buildContent(String ean, String title, String author,
                                        String thumb, String quote, String message);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are forwarded unfiltered by request code, and the ShareDialog callbacks are
        // registered on this manager's callback manager.
        loginManager.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String iban = null;
        String title = null;
        String author = null;
        String thumb = null;
        String message = null;
        String url = null;

        // The presence of the extra alone selects URL mode. An extra that is present but empty
        // sets url to "" and leaves all book fields null, so the later isEmpty checks fall back to
        // buildContent(null, null, …).
        if (intent.hasExtra("quickReadsShareUrl")) {
            url = intent.getStringExtra("quickReadsShareUrl");
        } else {
            iban = intent.getStringExtra("ean");
            title = intent.getStringExtra("title");
            author = intent.getStringExtra("author");
            thumb = intent.getStringExtra("thumb");
            message = intent.getStringExtra("message");
        }

        loginManager = new FacebookLoginManager(this);

        // Current login: request the share permission and post through ShareApi. Otherwise: use
        // the dialog, logging in first unless a past login exists.
        if (FacebookLoginManager.isLoggedIn()) {
            Log.e(TAG, "Sharing quote using Facebook ShareApi");
            // Built once, before the permission request, and captured by the callback. A non-empty
            // url wins; otherwise the book fields are used with a fixed message argument.
            final ShareContent shareContent = url != null && !url.isEmpty() ? buildUrlContent(url) : buildContent(iban, title, author, thumb,
                    message, "Custom message - to be implemented");
            LoginCallback shareCallback2 =
                    new LoginCallback() {
                        @Override
                        public void onLoginSuccess(String provider, String id) {
                            Log.e(TAG, "Logged into Facebook");
                            // The post goes out only if the share permission is present once the
                            // request has returned; otherwise the user gets a toast and the
                            // activity closes.
                            if (FacebookLoginManager.hasSharePermission()) {
                                Log.e(TAG, "Sharing permission granted - posting quote...");
                                // ShareApi posts without showing any UI; each of its three
                                // outcomes finishes the activity.
                                ShareApi.share(shareContent, new FacebookCallback<Sharer.Result>() {
                                    @Override
                                    public void onSuccess(Sharer.Result result) {
                                        Log.e(TAG, "Successfully posted quote to Facebook: " + result);
                                        AppToast.makeText(loginManager.getActivity(), "Successfully shared quote", Toast.LENGTH_LONG).show();
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        Log.e(TAG, "Canceled posting quote to Facebook");
                                        finish();
                                    }

                                    @Override
                                    public void onError(FacebookException error) {
                                        Log.e(TAG, "Failed to post quote to Facebook", error);
                                        String errorMsg = getString(R.string.dialog_error_general_msg);
                                        if (isNetworkError(error.getMessage())) {
                                            errorMsg = getString(R.string.dialog_error_network_msg);
                                        }
                                        AppToast.makeText(loginManager.getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                });
                            } else {
                                Log.e(TAG, "Sharing permission not granted -- not posting quote!");
                                AppToast.makeText(loginManager.getActivity(), "Failed to share quote - Sharing permission not granted",
                                        Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }

                        @Override
                        public void onLoginError(String provider, String userId, Exception ex) {
                            Log.e(TAG, "Failed to log into Facebook", ex);
                            String errorMsg = getString(R.string.dialog_error_general_msg);
                            if (isNetworkError(ex.getMessage())) {
                                errorMsg = getString(R.string.dialog_error_network_msg);
                            }
                            AppToast.makeText(loginManager.getActivity(),
                                    "Failed to authenticate - " + errorMsg, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    };
            // Only starts the request; the flow continues in shareCallback2.
            loginManager.requestSharePermission(shareCallback2);
        }
        else {
            Log.e(TAG, "Not logged in using Facebook. Using Facebook ShareDialog");
            // Post quote using Share Dialog
            if (FacebookLoginManager.wasLoggedIn()) {
                Log.e(TAG, "had logged in to facebook, posting ...");
                if (url != null && !url.isEmpty()) {
                    shareUrl(url);
                } else {
                    shareContent(iban, title, author, thumb, message);
                }
                return;
            }

            // url and the book fields are reassigned in the if/else above, so they are not
            // effectively final, and the anonymous callback needs final copies.
            final String capturedUrl = url;
            final String capturedEan = iban;
            final String capturedTitle = title;
            final String capturedAuthor = author;
            final String capturedThumb = thumb;
            final String capturedMessage = message;
            // On success the same URL-or-book choice is made as above. On failure a toast shows
            // the general or network text and the activity closes.
            loginManager.login(
                    new LoginCallback() {
                        @Override
                        public void onLoginSuccess(String accessToken, String userId) {
                            Log.e(TAG, "Logged into Facebook");
                            if (capturedUrl != null && !capturedUrl.isEmpty()) {
                                shareUrl(capturedUrl);
                            } else {
                                shareContent(capturedEan, capturedTitle, capturedAuthor, capturedThumb, capturedMessage);
                            }
                        }

                        @Override
                        public void onLoginError(String provider, String userId, Exception ex) {
                            Log.e(TAG, "Failed to log into Facebook", ex);
                            String errorMsg = getString(R.string.dialog_error_general_msg);
                            if (isNetworkError(ex.getMessage())) {
                                errorMsg = getString(R.string.dialog_error_network_msg);
                            }
                            AppToast.makeText(loginManager.getActivity(), errorMsg, Toast.LENGTH_LONG)
                                    .show();
                            finish();
                        }
                    });
        }
    }
}

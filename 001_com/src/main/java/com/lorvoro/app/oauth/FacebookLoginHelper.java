/*
 * Wraps the Facebook SDK login flow: it creates a CallbackManager and ties one FacebookCallback to
 * it. That callback forwards success, with the access token string, or an error to whichever
 * OAuthCallback is stored in mCallback, tagged with the provider "Fb". requestReadPermission and
 * requestSharingPermission set mCallback before starting an SDK login, so the receiver of the
 * latest request is the one that answers. The hosting Activity must pass its activity results to
 * onActivityResult so the SDK can deliver them through the CallbackManager. Static helpers inspect
 * the SDK's current access token and profile.
 */
package com.lorvoro.app.oauth;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.LaunchUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorvoro.encore.D;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.Arrays;

public class FacebookLoginHelper {
    private static final String TAG = "FacebookLoginHelper";

    /**
     * LOGIN_SCOPES is used only when a login button is present; the helper's own logins request
     * READ_SCOPES, and WRITE_SCOPES for sharing.
     */
    private static final String[] LOGIN_SCOPES = { "public_profile", "email" };
    private static final String[] READ_SCOPES = { "public_profile" };
    private static final String[] WRITE_SCOPES = { "publish_actions" };

    private OAuthCallback mCallback;
    private Activity mContext;
    private LoginButton mLoginButton;   // login button may be absent
    private CallbackManager mCallbackManager;

    public FacebookLoginHelper(Activity context) {
        mContext = context;
        setup();
    }

    /*
     * Returns the callback manager that receives the login activity results.
     */
    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public static boolean isUsingFacebookFedLogin() {
        return false;
    }

    /**
     * Must run before any login request, because both login paths rely on the callback being
     * registered with mCallbackManager.
     */
    private void setup() {
        mCallbackManager = CallbackManager.Factory.create();

        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (D.D) {
                    Log.d(TAG, "Facebook callback onSuccess");
                }

                AccessToken accessToken = loginResult.getAccessToken();

                if (D.D) {
                    Log.d(TAG, "Obtained Facebook token: " + accessToken);
                }

                // mCallback is whatever the latest request stored; it is not cleared afterwards,
                // so a later result reaches the same receiver.
                mCallback.onSuccess("Fb", accessToken.getToken());
            }

            // A cancelled login is only logged; no OAuthCallback method is called, so the
            // requester gets no answer.
            @Override
            public void onCancel() {
                if (D.D) {
                    Log.d(TAG, "Facebook callback onCancel");
                }
            }

            @Override
            public void onError(FacebookException e) {
                if (D.D) {
                    Log.d(TAG, "Facebook callback onError", e);
                }

                mCallback.onError("Fb", "Login Failed", e);
            }
        };

        // In the button-less branch, results of LoginManager logins reach the same
        // FacebookCallback through the shared CallbackManager.
        if (mLoginButton != null) {
            // login button is present
            mLoginButton.setReadPermissions(LOGIN_SCOPES);
            mLoginButton.registerCallback(mCallbackManager, callback);
            mLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFacebookLogin();
                }
            });

        } else {
            // no login button, register with the login manager
            LoginManager.getInstance().registerCallback(mCallbackManager, callback);
        }
    }

    /**
     * Only records Facebook as the identity provider and logs; it starts no login itself.
     */
    private void onFacebookLogin() {
        LaunchUtils.setIdentityProvider(mContext, LocalyticsUtils.IdentityProvider.FACEBOOK);
        Log.d(TAG, "Login with Facebook");
    }

    /**
     * Replaces any earlier callback, so an unfinished earlier request will report to this one.
     */
    public void requestReadPermission(OAuthCallback callback) {
        mCallback = callback;

        LoginManager.getInstance().logInWithReadPermissions(mContext, Arrays.asList(READ_SCOPES));
    }

    /**
     * Works in two steps. Without read permission it first logs in for READ_SCOPES through a
     * wrapper callback; the wrapper's success re-enters this method, which, now that the token
     * holds public_profile, takes the WRITE_SCOPES branch. The caller's callback receives only the
     * final result or the first error.
     */
    public void requestSharingPermission(final OAuthCallback callback) {
        if (!hasReadPermission()) {
            Log.d(TAG, "Not logged in. Request Facebook read permissions: " + Arrays.toString(READ_SCOPES));

            // not logged in, and want to have read permissions
            mCallback = new OAuthCallback() {
                @Override
                public void onSuccess(String provider, String token) {
                    Log.d(TAG, "Acquired Facebook read permissions");

                    // this is not infinite recursion because we now have the read permission
                    requestSharingPermission(callback);
                }

                @Override
                public void onError(String provider, String message, Exception e) {
                    Log.d(TAG, "Failed to acquire Facebook read permissions");

                    callback.onError(provider, message, e);
                }
            };

            LoginManager.getInstance().logInWithReadPermissions(mContext, Arrays.asList(READ_SCOPES));

        } else {
            Log.d(TAG, "Request Facebook write permissions: " + Arrays.toString(WRITE_SCOPES));

            // now we are logged-in and want to have write permission
            mCallback = callback;
            LoginManager.getInstance().logInWithPublishPermissions(mContext, Arrays.asList(WRITE_SCOPES));
        }
    }

    public static boolean hasReadPermission() {
        return hasPermissions(READ_SCOPES);
    }

    public static boolean hasSharingPermission() {
        return hasPermissions(WRITE_SCOPES);
    }

    /**
     * True only when a current token exists and its granted permissions contain every given scope;
     * with no token the answer is false.
     */
    private static boolean hasPermissions(String[] scopes) {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();

        Log.d(TAG, "Facebook current access token: " + currentToken);

        if (currentToken == null) return false;

        return currentToken.getPermissions().containsAll(Arrays.asList(scopes));
    }

    public static void logOut() {
        Log.d(TAG, "logOut");

        LoginManager.getInstance().logOut();
    }

    /**
     * Any current access token counts as logged in, whatever permissions it carries.
     */
    public static boolean isLoggedIn() {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();

        Log.d(TAG, "Facebook current access token: " + currentToken);

        return currentToken != null;
    }

    /**
     * Returns the profile's display name, not an id; null when there is no current token or no
     * current profile.
     */
    public static String getUserId() {
        Profile profile = Profile.getCurrentProfile();
        if (!isLoggedIn() || profile == null) {
            Log.d(TAG, "Not logged in");
            return null;
        }

        String userName = profile.getName();
        Log.d(TAG, "Facebook User Id: " + userName);
        return userName;
    }

    public Activity getActivity() {
        return mContext;
    }

    /**
     * Must be called from the hosting Activity's onActivityResult; without it the SDK's login
     * result never reaches the FacebookCallback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult reqCode=" + requestCode + " resCode=" + resultCode);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

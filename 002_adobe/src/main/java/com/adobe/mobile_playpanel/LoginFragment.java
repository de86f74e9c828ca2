/*
 * Shows a dialog with an embedded WebView that runs a web sign-in and reports the result to the
 * rest of the app by broadcast. The login type must be set before the dialog is built, because
 * onCreateDialog reads it to choose the authorize URL. LoginWebViewClient then watches each page.
 * When a finished URL starts with one of the two completion prefixes, its error, token and userid
 * query values decide between two outcomes: store the session and broadcast a success code, or
 * broadcast a fail code. The same callbacks also show and hide the close button, the progress bar
 * and a network error notice.
 */
package com.adobe.mobile_playpanel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.app.LoginType;
import com.adobe.core.webapis.Utils;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.ScreenUti;

public class LoginFragment extends DialogFragment {
    /**
     * Values carried under the "login" extra of the broadcast that onPageFinished sends.
     */
    public static final int LOGIN_SUCCESS_CODE = 20;
    public static final int LOGIN_FAIL_CODE = 21;
    public static final int LOGIN_CANCEL_CODE = 22;
    WebView webView;
    boolean isBroadCast = true;
    /**
     * Prefixes of the pages the server redirects to when sign-in ends; onPageFinished checks every
     * finished URL against both, whatever the login type.
     */
    String startUrlFB = Utils.buildURI("auth/loginCompleteFB", null).toString();
    String startUrlAI = Utils.buildURI("auth/loginCompleteAI", null).toString();
    ;
    /**
     * Read when the dialog is built to pick the URL, and again when a session is saved.
     */
    LoginType loginType = LoginType.Facebook;
    ;
    int tabId;
    // 网络连接启动时的加载提示控件
    ProgressBar pb;
    /**
     * Close button, kept invisible until a page has finished loading.
     */
    ImageView crossImageView;
    Handler mainHandler;
    Message msg;
    View loginView;

    public LoginFragment() {
    }

    public void setBroadCast(boolean isBroadCast) {
        this.isBroadCast = isBroadCast;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DisplayMetrics dm = ScreenUti.getScreenMetrics(getActivity());
        float DENSITY = dm.density;
        int WIDTH = dm.widthPixels;
        int HEIGHT = dm.heightPixels;
        loginView = View.inflate(getActivity(), R.layout.login_dialog, null);
        FrameLayout mContentFrameLayout = (FrameLayout) loginView.findViewById(R.id.contentFrameLayout);
        // Minimum content height is 60% of the screen height in pixels, e.g. 1152 px on a 1920 px
        // tall screen.
        mContentFrameLayout.setMinimumHeight((int) (HEIGHT * 0.6));

        //动态设定宽高
        LinearLayout content = (LinearLayout) loginView
                .findViewById(R.id.webViewContainer);

        webView = (WebView) loginView.findViewById(R.id.loginWebview);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        content.setFocusable(true);
        initWebView(webView);

        createCrossImage();
        // Screen width in density-independent pixels, e.g. 1200 px at density 2.0 gives 600, which
        // just reaches the wider-screen branch below.
        int width = (int) (WIDTH / DENSITY);


        if (width >= 600) {
            LinearLayout.LayoutParams mFillLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Margins of 30 dp on each side converted to pixels, e.g. 60 px each at density 2.0.
            mFillLayoutParams.setMargins((int) (30 * DENSITY), 0, (int) (30 * DENSITY), 0);
            webView.setLayoutParams(mFillLayoutParams);
        }
        mContentFrameLayout.addView(crossImageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        String url = getLoginURL();
        // Loading starts before the dialog is shown; its progress and result arrive through
        // LoginWebViewClient.
        webView.loadUrl(url);

        builder.setTitle(getTitleString());
        builder.setView(mContentFrameLayout);
        Dialog dialog = builder.create();
        // Touches outside do not cancel the dialog; the close button and the denied-page check
        // cancel it instead.
        dialog.setCanceledOnTouchOutside(false);

        final ProgressBar pb = (ProgressBar) loginView.findViewById(R.id.loginProgressBar);
        // The client callbacks use pb directly, so this field must be set for them to hide or show
        // the spinner.
        this.pb = pb;
        return dialog;
    }

    /**
     * Chooses the authorize URL and the redirect path from loginType: the AdobeID type gets the
     * loginAI redirect, while Facebook and any other value get the loginFB one.
     */
    private String getLoginURL() {
        StringBuffer targetUrl = new StringBuffer();
        switch (loginType) {
            case AdobeID:
                targetUrl.append("https://ims-na1.adobelogin.com/ims/authorize/v1/?client_id=Playpanel1&scope=AdobeID,openid&redirect_uri=");
                targetUrl.append(Utils.buildURI("auth/loginAI/", null));
                break;
            case Facebook:
            default:
                targetUrl.append("https://ims-na1.adobelogin.com/ims/authorize/v1/?client_id=Playpanel1&scope=facebook,openid&redirect_uri=");
                targetUrl.append(Utils.buildURI("auth/loginFB/", null));
                break;
        }
        return targetUrl.toString();
    }

    private String getTitleString() {
        switch (loginType) {
            case AdobeID:
                break;
            case Facebook:
            default:
                break;
        }
        return "";
    }

    private void createCrossImage() {
        crossImageView = new ImageView(getActivity());
        // Dismiss the dialog when user click on the 'x'
        crossImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancelling the dialog reaches onCancel, which stops the WebView's loading.
                LoginFragment.this.getDialog().cancel();

            }
        });

        Drawable crossDrawable = getActivity().getResources().getDrawable(R.drawable.com_facebook_close);
        crossImageView.setImageDrawable(crossDrawable);
        /**
         * 'x' should not be visible while webpage is loading
         * make it visible only after webpage has fully loaded
         */
        crossImageView.setVisibility(View.INVISIBLE);

    }

    /**
     * 初始化webview.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView webView) {
        // Disables the cache, enables JavaScript, and sets LoginWebViewClient as the client, so
        // page events drive the close button, the progress bar and the result broadcast.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoginWebViewClient());
        webView.getSettings().setUseWideViewPort(true);
        webView.requestFocus();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops any page still loading when the dialog is cancelled.
        webView.stopLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Window dialogWindow = this.getDialog().getWindow();

        // Sizes the window to 90% of each display dimension, e.g. 972 x 1728 on a 1080 x 1920
        // display; this is done here because the dialog's window exists by this point.
        dialogWindow.setLayout(display.getWidth() * 9 / 10, display.getHeight() * 9 / 10);
        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);

    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, so the first one reveals the close button and hides
            // the progress bar.
            crossImageView.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);


            // Only completion pages carry a result; any other page ends here.
            if (url.startsWith(startUrlFB) || url.startsWith(startUrlAI)) {
                Uri uri = Uri.parse(url);
                String error = uri.getQueryParameter("error");
                String token = uri.getQueryParameter("token");
                String userID = uri.getQueryParameter("userid");

                // Success only when the error parameter is "0"; a missing error (null) or any
                // other value falls to the fail branch.
                if ("0".equalsIgnoreCase(error)) {
                    // The session is stored before the success broadcast goes out.
                    AppManager.setSession(userID, token, loginType);
                    Intent intent = new Intent("COM.ADOBE.MOBILE_PLAYPANEL.LOGIN");
                    Bundle data = new Bundle();
                    data.putInt("login", LOGIN_SUCCESS_CODE);
                    intent.putExtras(data);
                    getActivity().sendBroadcast(intent);
                } else {
                    Bundle data = new Bundle();
                    data.putInt("login", LOGIN_FAIL_CODE);
                    Intent intent = new Intent("COM.ADOBE.MOBILE_PLAYPANEL.LOGIN");
                    intent.putExtras(data);
                    getActivity().sendBroadcast(intent);
                }
            }
        }


        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            PanelLog.e("onReceivedError", "Error Code:" + errorCode + " desc:" + description);
            // Replaces the web content with the network notice: the spinner is hidden, the notice
            // is shown at the top of the container, and the WebView is hidden with its minimum
            // height cut to 1.
            pb.setVisibility(View.GONE);

            TextView checkNetWork_tv = (TextView) loginView.findViewById(R.id.checkNetWork);
            LinearLayout webViewContainer = (LinearLayout) loginView.findViewById(R.id.webViewContainer);

            checkNetWork_tv.setVisibility(View.VISIBLE);
            webViewContainer.setGravity(Gravity.TOP);

            webView = (WebView) loginView.findViewById(R.id.loginWebview);
            webView.setVisibility(View.INVISIBLE);
            webView.setMinimumHeight(1);


            webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each navigation the page starts shows the progress bar again, until onPageFinished
            // hides it.
            pb.setVisibility(View.VISIBLE);
            int indexOfde = url.indexOf("/ims/denied/Playpanel");
            // A denied redirect, found anywhere in the URL except at index 0, cancels the dialog.
            if (indexOfde > 0) {
                LoginFragment.this.getDialog().cancel();
            }
            // Returning false lets the WebView load the URL itself, so redirects keep running
            // inside the dialog.
            return false;
        }

    }
}

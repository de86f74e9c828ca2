/*
 * Hosts a web payment form in a WebView that is created once and kept across configuration
 * changes. setupWebView builds the WebView on the first call, with JavaScript on, caching off, the
 * "android" bridge and a token request. Later calls only re-attach it to the current layout's
 * container. The layout is rebuilt on configuration change, and the Back key steps back through
 * the page history before closing the activity.
 */
package bn.ereader.app.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.requests.AuthTokenRequest;
import bn.ereader.util.AppUtils;
import bn.ereader.util.SessionTracker;

import java.util.HashSet;

public class PaymentMethodActivity extends Activity {


	public static HashSet activeInstances = new ActivityRegistry();

	private FrameLayout webContainer;

	/**
	 * Survives configuration changes so the page and its form state are not reloaded.
	 */
	WebView webView;
	ProgressBar progressBar;

	private void bindCloseButton() {
		View card_close_btn = this.findViewById(R.id.payment_method_close_btn);

		// The close button is optional in the layout, so a layout without it is skipped.
		if (card_close_btn != null) {
			card_close_btn.setOnClickListener(new CloseClickListener(this));
		}
	}

	private void setupWebView() {
		if (webView == null) {
			webView = new WebView(this);

			if (EReaderApp.isTablet) {
				webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}

			WebSettings settings = this.webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setAppCacheEnabled(false);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setSaveFormData(false);

			// Page callbacks go to the client objects, and the bridge is exposed to page
			// JavaScript under the name "android".
			webView.setWebViewClient(new PaymentWebViewClient(this, (byte) 0));
			webView.setWebChromeClient(new PaymentChromeClient(this, this));
			webView.addJavascriptInterface(new PaymentMethodActivity$DefaultJavaScriptInterface(this, this), "android");

			SessionTracker.configureWebView(webView);

			AuthTokenRequest authRequest = new AuthTokenRequest(this.getApplicationContext());
			authRequest.addObserver(new PaymentObserver(this));
			// Sent only when the WebView is first created; re-attaching after a configuration
			// change does not request a new token.
			authRequest.sendRequest();
		}
		webView.clearFocus();
		webContainer = (FrameLayout)this.findViewById(R.id.payment_method_framelayout);
		// Index 0 places the WebView first, so the container's other children, such as the
		// progress bar, draw above it.
		webContainer.addView(webView, 0);

		if (EReaderApp.isTablet) { 
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.payment_method_linearlayout);
			if (linearLayout != null) {
				int preferredWidth = this.getResources().getDimensionPixelSize(R.dimen.settings_dialog_width);
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
				// Caps the panel at 95% of the screen width. For example, with a 1280 px screen
				// and an 800 px preferred width, the panel is 800; with a 600 px screen, it is
				// 570.
				layoutParams.width = Math.min(screenWidth * 95 / 100, preferredWidth);
				linearLayout.setLayoutParams(layoutParams);
				linearLayout.requestLayout();
			}
		}	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// save the web view so we can re-use it
		if (webView != null) {
			// A View can have only one parent, so the WebView is detached from the old container
			// before the layout is replaced and setupWebView adds it again.
			webContainer.removeView(webView);
		}

		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.payment_method_activity);

		this.progressBar = (ProgressBar)findViewById(R.id.payment_method_progress);
		bindCloseButton();
		setupWebView();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The hardware-acceleration flag is applied only when the platform supports it.
		if (EReaderApp.hasApi11) {
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.payment_method_activity);

		this.progressBar = (ProgressBar)findViewById(R.id.payment_method_progress);
		// Visible from the start; it is hidden by code outside this method.
		progressBar.setVisibility(View.VISIBLE);

		bindCloseButton();
		setupWebView();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		// Back goes to the previous page while the WebView has history; after that, normal Back
		// handling closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) 
		{ 
			this.webView.goBack(); 
			return true; 
		} 
		return super.onKeyDown(keyCode, event); 
	} 

	@Override
	protected void onResume() {
		super.onResume();

		AppUtils.applyWindowSettings(getWindow());
	}
}

/*
 * Runs a GetPartnerForm cloud call for the "DELUXE" partner and renders the returned HTML in a
 * WebView. A spinner dialog is shown in onCreate. The anonymous executor builds the protobuf
 * request, parses the reply bytes, and hands the form string to showWebView; cloud errors go to
 * errorDuringCloudInteraction. The WebView stays hidden until a page finishes loading. The webView
 * and mProgress fields are set at different times, so onDestroy checks each for null.
 */
package com.lorvoro.lib.settings;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.partner.GpbPartner.GetPartnerFormRequestV1;
import com.bn.gpb.partner.GpbPartner.GetPartnerFormResponseV1;
import com.bn.nook.util.LaunchUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.cloudcall.HandleErrorsCloudCallActivity;

/**
 * Fetches the partner form through the GetPartnerForm cloud call and shows it in a WebView. The
 * activity finishes once a navigation URL has the relay host as its host.
 */
public class UVWebviewActivity extends HandleErrorsCloudCallActivity {

	/**
	 * Stays null until a response has been shown, which is why onDestroy checks it before calling
	 * destroy.
	 */
	private WebView webView;
	
	/**
	 * Created in onCreate and dismissed by the first finished page load or by onDestroy, whichever
	 * comes first.
	 */
	private ProgressDialog mProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The final true makes the dialog indeterminate, so it is a plain spinner with no progress
		// value.
		mProgress = ProgressDialog.show(this, null, getString(R.string.loading_message), true);
		
        // A transparent icon with the logo turned off leaves only the title and the up arrow in
        // the bar.
        ActionBar ab = getActionBar();
        ab.setDisplayUseLogoEnabled(false);
        ab.setIcon(android.R.color.transparent);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.action_bar_title);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
            // The up arrow behaves exactly like the back key.
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
	    } 
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed here so it does not outlive its activity's window when the page
		// never finished loading.
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
        // Releases the WebView's resources. It is only non-null once showWebView has run.
        if (webView != null)
        	webView.destroy();
	}

    @Override
    protected int getScreenLayout() {
        return R.layout.uv_webview;
    }

    @Override
    protected boolean attemptToResolveCloudInteractionError() {
        return true;
    }

    @Override
    protected FatalErrorHandler getFatalErrorHandler() {
        return new DialogAndFinishFeh(R.string.error_unexpected);
    }
    
    @Override
    protected CloudRequestExecutor createCloudRequestExecutor(IBnCloudRequestHandler requestHandler) {
        return new CloudRequestExecutor<GetPartnerFormResponseV1>(requestHandler) {
            @Override
            protected BnCloudRequest main_createRequest() {
            	GetPartnerFormRequestV1.Builder builder = GetPartnerFormRequestV1.newBuilder();
            	builder.setPartner("DELUXE");
                // The request body is the serialized protobuf built just above.
                return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetPartnerForm", 1, builder.build().toByteArray(), 30, BnCloudRequest.Priority.HIGH);
            }
            @Override
            protected GetPartnerFormResponseV1 binder_parseResponse(byte[] bytes) throws InvalidProtocolBufferException {
                // Malformed bytes make parseFrom throw InvalidProtocolBufferException, which
                // leaves this method for the executor to handle.
                return GetPartnerFormResponseV1.parseFrom(bytes);
            }
            @Override
            protected void main_processResponse(GetPartnerFormResponseV1 response) {
            	// The form is treated as a complete HTML document and loaded as it is.
            	final String form = response.getPartnerForm();    
            	showWebView(form);
            }
            @Override
            protected void main_processError(CloudRequestError error) {
                errorDuringCloudInteraction(error);
            }
        };
    }
    
	private void showWebView(String formAsString) {
        
		// The view is looked up only when a form arrives, and it is kept in the field so onDestroy
		// can destroy it.
		webView = (WebView) findViewById(R.id.web_view);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Hiding it until onPageFinished means the user sees the spinner rather than a half-drawn
        // page.
        webView.setVisibility(View.INVISIBLE);
        
        // Don't accept cookies
        CookieManager mCookieManager = CookieManager.getInstance();
        // CookieManager is a process-wide singleton, so this turns off cookies for every WebView
        // in the app, not just this one.
        mCookieManager.setAcceptCookie(false);

        // disable caching!
        WebSettings s = webView.getSettings();
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setAppCacheEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d("UVWebviewActivity", "loading url " + url);
                // The match is an exact, case-insensitive host comparison. "bookstore.example"
                // without "www" does not match. A URL with no host gives getHost() == null, and
                // equalsIgnoreCase(null) is false.
                String relayURL = "www.bookstore.example";
                // Any navigation to a URL whose host is the relay host counts as a successful link.
                // It records the link, broadcasts a sync and a UV status refresh, then closes.
                if (relayURL.equalsIgnoreCase(Uri.parse(url).getHost())){
                	Log.d("UVWebviewActivity", "url contains " + relayURL + ". this means account was linked");
					LaunchUtils.uvAccountLinked(UVWebviewActivity.this, true);
					Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
					sendBroadcast(intent);
					Intent uvstatusrefresh = new Intent("com.bn.nook.intent.action.refresh_uvstatus");
					sendBroadcast(uvstatusrefresh);
					Toast.makeText(UVWebviewActivity.this.getApplicationContext(),getString(R.string.link_account_success_message), Toast.LENGTH_LONG).show();
					// Returning true after finish stops the WebView from loading the relay page
					// itself.
					finish();
					return true;
                }
                
                // Returning false lets the WebView load every other navigation itself.
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {

            	super.onPageFinished(webView, url);

                // onPageFinished can fire for each page loaded. The isShowing check keeps dismiss
                // to the first time, and later calls only make the view visible again.
                if (mProgress.isShowing())
                    mProgress.dismiss();
                webView.setVisibility(View.VISIBLE);
            	
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// Only a toast is shown. The activity stays open and the WebView keeps whatever it
            	// had.
            	Toast.makeText(UVWebviewActivity.this.getApplicationContext(),"Oh no! " + description, Toast.LENGTH_LONG).show();
            }
        });

        // A null base URL makes the document load as about:blank, so relative links in the form
        // have no base to resolve against.
        webView.loadDataWithBaseURL(null, formAsString, "text/html", "utf-8", null);
	}

}

/*
 * A UAWebView for rich push content that lets the app handle each link before the web view does.
 * initializeView installs a client that first asks CommonLaunchUtils to open the URL. It falls
 * back to the library client's handling only when that launch returns false.
 */
package com.lorvoro.app.ua;

import android.content.Context;
import android.webkit.WebView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CommonLaunchUtils;
import com.urbanairship.widget.UAWebView;
import com.urbanairship.widget.UAWebViewClient;

public class CustomRichPushMsgView extends UAWebView {

    private Context context;


    public CustomRichPushMsgView(Context context, String messageId) {
        super(context);
        this.context = context;

    }

    @Override
    protected void initializeView() {
        super.initializeView();
        Log.d("UA", "initializeView");

        UAWebViewClient client = new UAWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean load = CommonLaunchUtils.launchBasedOnHttpUrl(CustomRichPushMsgView.this.context, url);
                Log.d("CustomRichPushMsgView", "shouldOverrideUrlLoading success " + load);
                // Returning true keeps the WebView from loading the URL itself.
                return load || super.shouldOverrideUrlLoading(view, url);
            }

        };

        this.setWebViewClient(client);
    }

}

// Stand-in for the Airship SDK's message web view (com.urbanairship.widget.UAWebView): a web view
// that sets itself up once it is made and shows a message by loading its body page, when it has one.
package com.urbanairship.widget;

import android.content.Context;
import android.webkit.WebView;

import com.urbanairship.richpush.RichPushMessage;

public class UAWebView extends WebView {
    public UAWebView(Context context) {
        super(context);
        initializeView();
    }

    /**
     * Subclasses set their web view client here.
     */
    protected void initializeView() {
        setWebViewClient(new UAWebViewClient());
    }

    public void loadRichPushMessage(RichPushMessage message) {
        if (message.getMessageBodyUrl() != null) {
            loadUrl(message.getMessageBodyUrl());
        }
    }
}

// Stand-in for the Airship SDK's web view client (com.urbanairship.widget.UAWebViewClient): the
// platform's client, which lets the web view load every link itself.
package com.urbanairship.widget;

import android.webkit.WebViewClient;

public class UAWebViewClient extends WebViewClient {
}

/*
 * Checks that the view-document intent resolves to WebViewer, then starts WebViewer with that
 * intent under Robolectric. It checks the title and URL taken from the extras, the loading view,
 * the retry offered by the error view, and that the page's JavaScript bridge can finish the
 * activity.
 */
package com.lorvoro.webviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The document viewer that the legal terms and the FAQ open. */
@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {

    @Test
    public void showsTheDocumentAndItsPageClosesIt() {
        // the intent that LegalTerms sends for a document of the manifest
        Intent terms = new Intent("com.lorvoro.action.view_http_doc");
        terms.putExtra("title", "Terms of Service");
        terms.putExtra("uri", "https://www.ereader.example/docs/terms.html");
        // resolveActivity with no flags returns the manifest entry for the action; if no activity
        // matches it returns null, and this line then fails with a NullPointerException.
        assertEquals(WebViewer.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(terms, 0).activityInfo.name);

        // setup() runs the activity through creation, start and resume until it is visible, so
        // onCreate has already loaded the page.
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, terms).setup().get();
        assertEquals("Terms of Service", viewer.getTitle().toString());
        WebView web = viewer.findViewById(R.id.webview);
        // The shadow records the argument of the last loadUrl call, so this shows that the "uri"
        // extra is loaded unchanged.
        assertEquals("https://www.ereader.example/docs/terms.html", shadowOf(web).getLastLoadedUrl());
        // No page-finished callback is simulated, so the loading view is still showing.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.loading_view).getVisibility());

        // a load that fails (not for want of a connection) offers to try again
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://www.ereader.example/docs/terms.html");
        // After the simulated error, the empty-state view takes the page's place.
        View error = viewer.findViewById(R.id.empty_state_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.findViewById(R.id.button_browse).performClick();
        // Clicking the button retries: the error view is hidden and the loading view comes back.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.loading_view).getVisibility());

        // the page's "close" button
        DefaultJavaScriptInterface page = (DefaultJavaScriptInterface) shadowOf(web).getJavascriptInterface("android");
        // The object registered under the name "android" is what page script calls; calling
        // closeActivity here stands in for the page's button.
        page.closeActivity();
        // Runs the tasks queued on the main looper, so the check below sees the result even if
        // closeActivity posts its finish there.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
    }
}

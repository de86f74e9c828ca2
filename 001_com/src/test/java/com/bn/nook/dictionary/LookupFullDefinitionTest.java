package com.bn.nook.dictionary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reader.state.BookState;

/**
 * The reader's "read more" opens the full definition screen for the looked-up word.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupFullDefinitionTest {

    @Test
    public void fullDefinitionWithoutDictionaryOffersTheWebLookups() {
        // The reader has a book open at page 12, where the word was looked up.
        BookState.getInstance().setCurrentPageNumber(12);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LookupFullDefinitionActivity.class);
        intent.putExtra("extra_lookup_word", "harpoon");
        LookupFullDefinitionActivity activity = Robolectric.buildActivity(LookupFullDefinitionActivity.class, intent)
                .setup().get();

        WebView webView = activity.findViewById(R.id.lookup_webview);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // No dictionary is installed: the page says so and links the Google and Wikipedia lookups.
        assertTrue(html, html.contains("dictaction://google") && html.contains("dictaction://wikipedia"));
    }
}

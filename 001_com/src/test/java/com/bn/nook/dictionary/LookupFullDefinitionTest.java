/*
 * Drives the full-definition activity and the reader's mini lookup popup under Robolectric, and
 * checks the HTML the activity passes to its WebView. One case starts the activity with no
 * dictionary on disk. Another first builds a dictionary database at the download path, holding a
 * gzip-compressed entry, and files a matching DICT product row through the content resolver, so
 * the activity can find both the product and its database. The popup case only checks that a
 * term-only lookup leaves the read-more button visible.
 */
package com.bn.nook.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.os.Environment;
import com.lorvoro.app.lib.R;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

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
        // Only the word extra is passed here. setup() runs create, start and resume before the
        // view is read, so the page has already been loaded by then.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LookupFullDefinitionActivity.class);
        intent.putExtra("extra_lookup_word", "harpoon");
        LookupFullDefinitionActivity activity = Robolectric.buildActivity(LookupFullDefinitionActivity.class, intent)
                .setup().get();

        WebView webView = activity.findViewById(R.id.lookup_webview);
        // The shadow records the last loadDataWithBaseURL call, and its data field is the page
        // HTML that the assertion inspects.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // No dictionary is installed: the page says so and links the Google and Wikipedia lookups.
        assertTrue(html, html.contains("dictaction://google") && html.contains("dictaction://wikipedia"));
    }

    @Test
    public void readersPopupOffersReadMore() {
        // The stub gives the popup only a context. The dictionary-button callback is empty because
        // the test never presses that button.
        MiniLookupView popup = new MiniLookupView(new LookupActionInterface() {
            @Override
            public void processOnDictionaryButtonClick() {
            }

            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }
        });
        // A term-only lookup carries just the word, and that is all the popup gets before the
        // button's visibility is read.
        popup.performLookup(LookupEpub.createTermOnly("harpoon"));
        assertEquals("read more is shown", View.VISIBLE, popup.findViewById(R.id.read_more_button).getVisibility());
    }

    @Test
    public void fullDefinitionShowsTheWordsEntryOfTheInstalledDictionary() throws Exception {
        // A dictionary in the library, its database where its download puts it.
        String ean = "9780000000900";
        // The path joins the main file path, the dictionary directory and the EAN. mkdirs creates
        // the folder first because openOrCreateDatabase needs the parent to exist.
        File db = new File(NookApplication.getMainFilePath() + Environment.DIRECTORY_DICTIONARY + ean + "/dictionary.db");
        db.getParentFile().mkdirs();
        try (SQLiteDatabase dictionary = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            dictionary.execSQL("CREATE TABLE tblWords (_id INTEGER PRIMARY KEY, term TEXT, description BLOB)");
            dictionary.execSQL("CREATE TABLE nook_metadata (name TEXT, value TEXT)");
            // The description column is a BLOB of gzip bytes, so the expected body text can only
            // appear if the activity decompresses it.
            ByteArrayOutputStream definition = new ByteArrayOutputStream();
            // Closing the gzip stream in try-with-resources writes its trailer before toByteArray
            // is read. Reading the bytes any earlier would store a truncated stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(definition)) {
                gzip.write("<span class=\"term\">harpoon</span> a barbed spear".getBytes(StandardCharsets.UTF_8));
            }
            dictionary.execSQL("INSERT INTO tblWords (term, description) VALUES (?, ?)", new Object[] {"harpoon", definition.toByteArray()});
        }
        ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("title", "Dictionary");
        values.put("dc_item_type", "DICT");
        values.put("product_type", 1);
        values.put("purchase_status", Product.PURCHASE_STATUS_ACTIVE);
        values.put("locker_delivery_id", 40900);
        values.put("luid", "40900");
        values.put("locker_status", "2");
        // These columns all get the filler value "1", and the test checks none of them.
        for (String column : new String[] {"product_code", "format_code", "authors", "mainAuthorLastName", "publisher",
                "date_published", "date_added"}) {
            values.put(column, "1");
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LookupFullDefinitionActivity.class);
        // The word is capitalised while the stored term is lowercase, so this lookup finds the
        // entry only if case is ignored or folded.
        intent.putExtra("extra_lookup_word", "Harpoon");
        intent.putExtra("extra_current_page", 3);
        LookupFullDefinitionActivity activity = Robolectric.buildActivity(LookupFullDefinitionActivity.class, intent)
                .setup().get();
        String html = shadowOf((WebView) activity.findViewById(R.id.lookup_webview)).getLastLoadDataWithBaseURL().data;
        // The expected fragment puts the decompressed entry directly inside body, so any extra
        // markup between body and span fails the assertion.
        assertTrue(html, html.contains("<body><span class=\"term\">harpoon</span> a barbed spear</body>"));
    }
}

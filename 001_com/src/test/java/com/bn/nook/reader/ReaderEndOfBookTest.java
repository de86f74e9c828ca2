package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bn.nook.model.product.Products;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.shop.productdetails.LcdProductDetailsEOBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * A library book's forward turn past its last page, a tap on the page's right edge, starts the
 * end-of-book screen with the book's EAN, which offers the book's page; the last page itself starts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderEndOfBookTest extends ReaderTestBase {
    private static final String EAN = "9780000000042";

    @Test
    public void turningPastTheLastPageStartsTheEndOfBookScreen() throws Exception {
        readerIntent();
        // a library title's file is under the downloads folder; any other path is a sideloaded file
        new File(app.getExternalFilesDir(null), "B&N Downloads").mkdirs();
        File file = book("B&N Downloads/library.epub");
        fileInLibrary(app, EAN, file, 40004);
        ReaderUtils.launchReader(app, Products.newParcelableLockerProduct(app, EAN));
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());

        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        runUntil(() -> reader.isBookOpen() && Integer.valueOf(1).equals(reader.getCurrentPageNumber()));
        reader.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        runUntil(() -> Integer.valueOf(2).equals(reader.getCurrentPageNumber()));
        assertEquals(Integer.valueOf(2), reader.getCurrentPageNumber());
        assertNull(shadowOf(reader).getNextStartedActivity());

        float x = reader.getViewportWidth() * 0.9f;
        long now = SystemClock.uptimeMillis();
        // the page view's single tap, which it hands to the navigation manager
        reader.getNavigationManager().processOnSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 200, 0));
        runUntil(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent end = shadowOf(reader).getNextStartedActivity();
        assertEquals("com.lorvoro.lib.shop.productdetails.LcdProductDetailsEOBActivity", end.getComponent().getClassName());
        assertEquals(EAN, end.getStringExtra("product_details_ean"));

        // the offer for the book just read: the related titles that the cloud's catalogue gives
        // for it, and the way back to the library
        LcdProductDetailsEOBActivity offer = Robolectric.buildActivity(LcdProductDetailsEOBActivity.class, end).setup().get();
        runUntil(() -> LibrarySession.shownTexts(offer).contains("More by Mara Lind"));
        List<String> shown = LibrarySession.shownTexts(offer);
        assertTrue(shown.toString(), shown.contains("More by Mara Lind") && shown.contains("More in Fiction"));
        assertTrue(offer.findViewById(R.id.button_back_to_library).isShown());
    }
}

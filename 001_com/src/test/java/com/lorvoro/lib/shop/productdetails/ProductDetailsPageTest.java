package com.lorvoro.lib.shop.productdetails;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.lib.library.LibrarySession;
import com.bn.nook.widget.purchase.AbstractPurchaseButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The details page of a catalogue title, opened the way the shop's tiles and search results open it. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsPageTest extends CloudTestBase {
    @Test
    public void aCatalogueTitleOpensItsPageWithTitleAuthorAndButtons() throws Exception {
        Activity home = session.signIn("reader@example.com", "ReadMore1");

        LaunchUtils.showProductDetails(home, "9780000000011", null);
        Activity page = session.next(home);
        assertTrue(page.getClass().getName(), page instanceof LcdProductDetailsActivity);

        assertTrue("the page shows no title", session.waitFor(() -> LibrarySession.shownTexts(page).contains("The Quiet Harbour")));
        List<AbstractPurchaseButton> buttons = new ArrayList<>();
        assertTrue("the page shows no buttons", session.waitFor(() -> { buttons.clear(); return !buttonsOf(page.getWindow().getDecorView(), buttons).isEmpty(); }));
        assertTrue(LibrarySession.shownTexts(page).toString(), LibrarySession.shownTexts(page).contains("Mara Lind"));
    }

    private static List<AbstractPurchaseButton> buttonsOf(View view, List<AbstractPurchaseButton> found) {
        if (view instanceof AbstractPurchaseButton && view.getVisibility() == View.VISIBLE) {
            found.add((AbstractPurchaseButton) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttonsOf(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}

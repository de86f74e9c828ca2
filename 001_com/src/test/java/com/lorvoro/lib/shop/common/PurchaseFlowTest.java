/*
 * One test walks a purchase through a details page, the confirmation dialog activity, the purchase
 * activity, and the error dialog that the cloud's answer leads to. It uses the signed-in session
 * from CloudTestBase to reach each next activity and to poll. Two helpers walk a view tree depth
 * first: buyButton returns the first visible purchase button, and texts gathers the text of every
 * TextView.
 */
package com.lorvoro.lib.shop.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.util.LaunchUtils;
import com.bn.nook.widget.purchase.PurchaseFlowButton;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.ErrorDialogActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.shop.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buying a title from its details page: confirmed, asked of the cloud, and answered unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest extends CloudTestBase {
    @Test
    public void aConfirmedPurchaseIsAnsweredUnpaidAndTheAnswerShows() throws Exception {
        Activity home = session.signIn("reader@example.com", "ReadMore1");
        LaunchUtils.showProductDetails(home, "9780000000042", null);
        Activity page = session.next(home);
        // One-element arrays let the polling lambdas store what they found, since locals captured
        // by a lambda must be effectively final.
        View[] buy = new View[1];
        assertTrue("no buy button", session.waitFor(() -> (buy[0] = buyButton(page.getWindow().getDecorView())) != null));
        String price = ((PurchaseFlowButton) buy[0]).getText().toString();
        // The button's text must show the title's price, here one containing 10.99.
        assertTrue(price, price.contains("10.99"));
        buy[0].performClick();

        Activity confirm = session.next(page);
        assertTrue(confirm.getClass().getName(), confirm instanceof PurchaseConfirmDialogActivity);
        Dialog[] dialog = new Dialog[1];
        // Waits until the newest dialog exists and is showing before its confirm button is
        // clicked.
        assertTrue("no confirmation", session.waitFor(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing()));
        dialog[0].findViewById(R.id.confirm_button).performClick();

        Activity purchase = session.next(confirm);
        assertTrue(purchase.getClass().getName(), purchase instanceof PurchaseActivity);
        Intent[] error = new Intent[1];
        // Drains every activity the application has started, discarding each one until an intent
        // with the error dialog action turns up. If the queue empties first, the poll returns
        // false and is tried again.
        assertTrue("no answer shown", session.waitFor(() -> {
            while ((error[0] = shadowOf(session.app).getNextStartedActivity()) != null) {
                if ("com.bn.nook.home.action.ERROR_DIALOG".equals(error[0].getAction())) {
                    return true;
                }
            }
            return false;
        }));
        Activity shown = Robolectric.buildActivity(ErrorDialogActivity.class, error[0]).setup().get();
        // The texts are the latest dialog's TextViews, one per line, followed by the list of texts
        // the error activity shows, so the phrase may come from either.
        String texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder())
                + LibrarySession.shownTexts(shown);
        assertTrue(texts, texts.contains("no payment was made"));
        // The purchase activity must finish, with RESULT_CANCELED as its result code.
        assertTrue("the purchase screen stays", session.waitFor(purchase::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
    }

    /**
     * Searches pre-order and depth first. Only the button's own visibility is checked, not its
     * parents'.
     */
    private static View buyButton(View view) {
        if (view instanceof PurchaseFlowButton && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = buyButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Appends each TextView's text and a newline, whatever its visibility. One builder is shared
     * through the recursion, and each call returns all text gathered so far.
     */
    private static String texts(View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out.toString();
    }
}

/*
 * Two tests open AudiobooksProductDetailsErrorDialogActivity through
 * CommonLaunchUtils.showAudiobookPdpError, both for the same hand-built audiobook that has a list
 * price and a subscription EAN. Without a stored credit plan, the dialog shows the out-of-credit
 * text with only a Cancel button. In the second test a plan is applied and saved through
 * CreditSubscriptionStore and the default locale is German; there the positive button turns into
 * Select once the plans load.
 */
package com.lorvoro.lib.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibrarySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import credits.CreditSubscription;
import credits.CreditSubscriptionStore;

/** The dialog that the library opens for an audiobook of the credit subscription only. */
@RunWith(RobolectricTestRunner.class)
public class AudiobookOutOfCreditDialogTest extends CloudTestBase {
    @Test
    public void anAccountWithoutCreditsIsOfferedOnlyToCancel() throws Exception {
        Activity home = session.signIn("reader@example.com", "ReadMore1");
        // Built by hand rather than fetched, so the dialog sees exactly these fields. The second
        // test builds the same product again.
        Product audiobook = new ParcelableProduct.ProductBuilder().setEan("9780000000066").setTitle("Notes on Rivers (audio)")
                .setProductType(8).setAudioRetailEan("").setAudioSubscriptionEan("9780000000066")
                .setListPrice(19.99f).setCurrencyCode("USD").build();

        CommonLaunchUtils.showAudiobookPdpError(home, audiobook);
        Activity dialog = session.next(home);
        assertTrue(dialog.getClass().getName(), dialog instanceof AudiobooksProductDetailsErrorDialogActivity);

        // the out-of-credit text at once, with no plans to upgrade to and no price to buy at: only Cancel
        List<String> texts = LibrarySession.shownTexts(dialog);
        // The first shown text must be the out-of-credit title as soon as the activity opens, with
        // no waiting.
        assertEquals(texts.toString(), dialog.getString(R.string.audiobooks_pdp_error_out_of_credit_title), texts.get(0));
        assertEquals(View.GONE, dialog.findViewById(R.id.indeterminate_bar).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.radio_button_container).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.audiobooks_pdp_extra_error_description).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_negative).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_neutral).getVisibility());
        // Cancel sits on the positive button, while the negative and neutral buttons stay hidden.
        Button cancel = dialog.findViewById(R.id.button_positive);
        assertEquals(dialog.getString(R.string.btn_cancel), cancel.getText().toString());
        cancel.performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aPlanHolderOnADeviceWithDecimalCommasIsOfferedTheUpgrade() throws Exception {
        Activity home = session.signIn("reader@example.com", "ReadMore1");
        // Loads the account's plan, applies a purchase of the given EAN with 0 as the second
        // argument, and saves it back before the dialog is opened.
        CreditSubscription plan = CreditSubscriptionStore.load(home);
        plan.applyPurchase("2940000000017", 0);
        CreditSubscriptionStore.save(home, plan);
        Product audiobook = new ParcelableProduct.ProductBuilder().setEan("9780000000066").setTitle("Notes on Rivers (audio)")
                .setProductType(8).setAudioRetailEan("").setAudioSubscriptionEan("9780000000066")
                .setListPrice(19.99f).setCurrencyCode("USD").build();
        Locale locale = Locale.getDefault();
        // Under Locale.GERMANY formatted numbers use a comma as the decimal separator, so 19.99 is
        // written 19,99. The old default is restored in finally, so later tests do not inherit
        // German.
        Locale.setDefault(Locale.GERMANY);
        try {
            CommonLaunchUtils.showAudiobookPdpError(home, audiobook);
            Activity dialog = session.next(home);
            // the cloud's two plans come in, and the upgrade to the two-credit plan is offered
            Button select = dialog.findViewById(R.id.button_positive);
            // Polls until the positive button's text becomes Select; its text before then is not
            // checked.
            assertTrue(session.waitFor(() -> dialog.getString(R.string.btn_select).equals(select.getText().toString())));
        } finally {
            Locale.setDefault(locale);
        }
    }
}

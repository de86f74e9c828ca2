/*
 * Drives the profile screen's gift-card and credit-card fragments, the shop settings' payment page
 * and the purchase-error dialog against the cloud that the base class sets up. The tests sign in,
 * open ProfileV5Activity through TargetConfiguration, and reach fragments with the recursive find
 * helper, which returns only resumed ones. The cloud answers asynchronously, so every step waits
 * with waitFor for a visible change instead of asserting at once. A submission first notes the
 * latest dialog, then waits for a newer AlertDialog that is not a progress dialog, and treats that
 * dialog as the answer.
 */
package com.lorvoro.app.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import app.settings.SettingsHelper;

import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.PurchaseErrorDialogActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.profiles.ProfileV5Activity;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.library.LibraryV2Activity;
import com.lorvoro.lib.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The account's payment methods in the account menu of the profile screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends CloudTestBase {

    /**
     * Depth-first over the manager's fragments and then each fragment's child manager: it returns
     * a fragment only if it has the type and is resumed, so one that exists but is not resumed is
     * skipped. It returns null when nothing matches, and the isInstance test backs the unchecked
     * cast.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return (T) fragment;
            }
            // The search descends into each fragment's children even when that fragment has
            // another type, so a form nested inside a host fragment is found.
            T nested = find(fragment.getChildFragmentManager(), type);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private ProfileV5Activity openProfile() throws Exception {
        return openProfile(signInToLibrary("reader@example.com", "ReadMore1"));
    }

    private ProfileV5Activity openProfile(LibraryV2Activity library) throws Exception {
        // The profile target is launched from the library, and next returns the activity that was
        // started, which is cast to the profile screen.
        TargetConfiguration.launchTarget(library, TargetConfiguration.Target.PROFILE, true);
        return (ProfileV5Activity) next(library);
    }

    private Dialog submitGiftCard(ProfileV5Activity profile, String number, String pin) throws Exception {
        waitFor("the gift card form", () -> find(profile.getSupportFragmentManager(), SGiftCardAdd.class) != null);
        SGiftCardAdd form = find(profile.getSupportFragmentManager(), SGiftCardAdd.class);
        // A click before the submit button has a listener would be lost, so the fields are filled
        // only after hasOnClickListeners turns true.
        waitFor("the cloud service", () -> form.getView().findViewById(R.id.btnSubmit).hasOnClickListeners());
        ((EditText) form.getView().findViewById(R.id.giftCardNumber)).setText(number);
        ((EditText) form.getView().findViewById(R.id.giftCardPin)).setText(pin);
        // Noting the latest dialog before the click lets the wait ignore older dialogs;
        // ProgressDialog extends AlertDialog, so it is excluded explicitly, or it would end the
        // wait early.
        Dialog before = ShadowDialog.getLatestDialog();
        form.getView().findViewById(R.id.btnSubmit).performClick();
        waitFor("the answer", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void giftCardThatTheCloudHoldsAddsToTheBalanceOnceAndAnUnknownOneIsRefused() throws Exception {
        ProfileV5Activity profile = openProfile();
        // In the next wait, each poll that does not find the manage screen clicks the menu entry
        // again; a click that performClick reports as unhandled also ends the wait.
        waitFor("the account menu", () -> profile.findViewById(R.id.gift_card_area) != null);
        // the menu takes clicks once the current profile has been read
        waitFor("the gift card screen", () -> find(profile.getSupportFragmentManager(), SGiftCardManage.class) != null
                || !profile.findViewById(R.id.gift_card_area).performClick());
        SGiftCardManage manage = find(profile.getSupportFragmentManager(), SGiftCardManage.class);
        TextView balance = manage.getView().findViewById(R.id.gift_card_balance);
        // The starting balance must read $0.00, so the later $25.00 comes from the one card alone.
        waitFor("the balance", () -> "$0.00".equals(balance.getText().toString()));

        manage.getView().findViewById(R.id.add_gift_card).performClick();
        // The dialog's message is passed as the assertion text, so if the title is not the success
        // string, the failure shows what the cloud said.
        AlertDialog added = (AlertDialog) submitGiftCard(profile, "6006491234567890", "1234");
        assertEquals(String.valueOf(shadowOf(added).getMessage()), profile.getString(R.string.gift_card_add_successful), shadowOf(added).getTitle().toString());
        // Confirming and idling returns to the manage screen, which the wait looks up again on
        // every poll instead of reusing manage.
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the new balance", () -> {
            SGiftCardManage shown = find(profile.getSupportFragmentManager(), SGiftCardManage.class);
            return shown != null && "$25.00".equals(((TextView) shown.getView().findViewById(R.id.gift_card_balance)).getText().toString());
        });

        // The second number is not held by the cloud; its refusal must mention "not correct", and
        // the balance is not read again.
        find(profile.getSupportFragmentManager(), SGiftCardManage.class).getView().findViewById(R.id.add_gift_card).performClick();
        AlertDialog refused = (AlertDialog) submitGiftCard(profile, "6006499999999999", "0000");
        assertTrue(shadowOf(refused).getMessage().toString().contains("not correct"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void atAPhoneSizeTheGiftCardPinFieldHasRoom() throws Exception {
        // At mdpi one dp is one pixel, so the form is laid out on a 360×640 px screen before
        // hasRoom checks the PIN field.
        ProfileV5Activity profile = openProfile();
        waitFor("the account menu", () -> profile.findViewById(R.id.gift_card_area) != null);
        waitFor("the gift card screen", () -> find(profile.getSupportFragmentManager(), SGiftCardManage.class) != null
                || !profile.findViewById(R.id.gift_card_area).performClick());
        find(profile.getSupportFragmentManager(), SGiftCardManage.class).getView().findViewById(R.id.add_gift_card).performClick();
        waitFor("the gift card form", () -> find(profile.getSupportFragmentManager(), SGiftCardAdd.class) != null);
        View pin = find(profile.getSupportFragmentManager(), SGiftCardAdd.class).getView().findViewById(R.id.giftCardPin);
        assertTrue("the PIN field has no room", hasRoom(profile, pin));
    }

    /** The cards that the account's card screen lists, once it lists the one with that number. */
    private String cardsOnFile(ProfileV5Activity profile, String shown) throws Exception {
        // Opens the card screen with the same click-until-found wait used for the gift-card
        // screen.
        waitFor("the account menu", () -> profile.findViewById(R.id.credit_card_area) != null);
        waitFor("the card screen", () -> find(profile.getSupportFragmentManager(), SCreditCardManage.class) != null
                || !profile.findViewById(R.id.credit_card_area).performClick());
        StringBuilder cards = new StringBuilder();
        // Each poll rebuilds the text from scratch, one line per row, and appends " default" for
        // the activated row. For example "*1111 …" becomes "*1111 … default\n". The wait ends once
        // the shown text appears.
        waitFor("the cards on file", () -> {
            ViewGroup list = find(profile.getSupportFragmentManager(), SCreditCardManage.class).getView().findViewById(R.id.credit_cards);
            cards.setLength(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                cards.append(((TextView) list.getChildAt(i)).getText()).append(list.getChildAt(i).isActivated() ? " default\n" : "\n");
            }
            return cards.indexOf(shown) >= 0;
        });
        return cards.toString();
    }

    private SCreditCardAdd openCardForm(ProfileV5Activity profile) throws Exception {
        // "*" matches any masked card row, so this returns as soon as the list shows a card; the
        // account needs a card on file, or the wait never succeeds.
        cardsOnFile(profile, "*");
        find(profile.getSupportFragmentManager(), SCreditCardManage.class).getView().findViewById(R.id.add_credit_card).performClick();
        waitFor("the card form", () -> find(profile.getSupportFragmentManager(), SCreditCardAdd.class) != null);
        SCreditCardAdd form = find(profile.getSupportFragmentManager(), SCreditCardAdd.class);
        // The form is returned only once its type spinner has at least one entry.
        waitFor("the card types", () -> form.getView() != null && form.getView().findViewById(R.id.creditCardType) != null
                && ((Spinner) form.getView().findViewById(R.id.creditCardType)).getCount() > 0);
        return form;
    }

    /** Fills the card form with a card that has not expired and submits it; the dialog that answers. */
    private AlertDialog submitCard(SCreditCardAdd form, String zipCode) throws Exception {
        View view = form.getView();
        ((EditText) view.findViewById(R.id.creditCardFirstName)).setText("Ada");
        ((EditText) view.findViewById(R.id.creditCardLastName)).setText("Reader");
        ((EditText) view.findViewById(R.id.creditCardNumber)).setText("4111111111111111");
        Spinner years = view.findViewById(R.id.creditCardYear);
        // The last entry of the year spinner is chosen; with an empty spinner the index would be
        // -1.
        years.setSelection(years.getCount() - 1);
        ((EditText) view.findViewById(R.id.creditCardAddress1)).setText("1 Main Street");
        ((EditText) view.findViewById(R.id.creditCardCity)).setText("Albany");
        ((EditText) view.findViewById(R.id.creditCardZipCode)).setText(zipCode);
        Dialog before = ShadowDialog.getLatestDialog();
        view.findViewById(R.id.btnSubmit).performClick();
        waitFor("the answer", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void changedPriceIsConfirmedBeforeThePurchaseIsAskedAgain() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        // Sign-in queued screens of its own; emptying the queue means next() returns the error
        // screen.
        while (shadowOf(library).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        // Next returns the screen the helper started, with the product id, title, message and
        // error code passed as given.
        CommonLaunchUtils.showPurchaseErrorDialog(library, "9780000000011", null, "Price changed", "The price is now 9.99", "AD8004");
        Activity error = next(library);
        assertTrue(error instanceof PurchaseErrorDialogActivity);
        // The error screen shows an AppCompat dialog, unlike the platform AlertDialog the forms
        // answer with.
        androidx.appcompat.app.AlertDialog question = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // Accepting the new price must start the purchase action for the same product and finish
        // the error screen.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent purchase = shadowOf(error).getNextStartedActivity();
        assertEquals("com.encore.intent.action.purchase", purchase.getAction());
        assertEquals("9780000000011", purchase.getStringExtra("product_details_ean"));
        assertTrue(error.isFinishing());
    }

    @Test
    public void cardAddedInTheFormBecomesTheDefaultAndThePaymentPageRemovesIt() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        ProfileV5Activity profile = openProfile(library);
        AlertDialog added = submitCard(openCardForm(profile), "12207");
        // The title must be the add-success string before the list is read.
        assertEquals(profile.getString(R.string.credit_card_add_successful), shadowOf(added).getTitle().toString());
        added.dismiss();
        String cards = cardsOnFile(profile, "1111");
        // (?s) lets the final .* span later rows, so the first row must hold "*1111 " and end in "
        // default".
        assertTrue(cards, cards.matches("(?s)[^\\n]*\\*1111 [^\\n]* default\\n.*"));

        // outside the US the shop settings open the cloud's payment methods page
        SettingsHelper.putString(library, "countryCode", "GB");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        // Idling runs the pending fragment commits, so findFragmentById finds the settings
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.for_fragment)).findPreference("shop").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.for_fragment)).findPreference("payment_methods").performClick();
        SPaymentManage page = (SPaymentManage) next(settings);
        runForResult(page);
        // Robolectric's WebView does not load pages, so the URL it was given is fetched over HTTP
        // here.
        String url = shadowOf((WebView) page.findViewById(R.id.payment_methods_web_view)).getLastLoadedUrl();
        String shown = read(url, null);
        assertTrue(shown, shown.contains("************1111 (default)"));

        // the page's Remove of the new card posts its number; the card on file before it is the default again
        assertTrue(read(url, url.substring(url.indexOf('?') + 1) + "&remove=************1111").contains("Card removed."));
        cards = cardsOnFile(openProfile(library), "4242");
        // Without (?s) and with no trailing .*, matches() accepts exactly one line, so *4242 is
        // the only card and the default again.
        assertTrue(cards, cards.matches("[^\\n]*\\*4242 [^\\n]* default\\n"));
    }

    /** The page at that address, after posting the form's fields when there are some. */
    private static String read(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With a form, setDoOutput(true) makes HttpURLConnection send a POST whose body is the
        // form; without one it is a plain GET.
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status makes getInputStream throw, which fails the test; the body is
        // decoded as UTF-8.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void cardWithoutABillingZipCodeIsRefusedByTheForm() throws Exception {
        ProfileV5Activity profile = openProfile();
        SCreditCardAdd form = openCardForm(profile);
        AlertDialog refused = submitCard(form, "");
        // The refusal must be the zip field's error, and the form must stay resumed, since nothing
        // moved on.
        assertEquals(profile.getString(R.string.field_error_ccba_zip), String.valueOf(shadowOf(refused).getMessage()));
        assertTrue(form.isResumed());
    }

    @Test
    public void outsideTheUsThePostalCodeKeepsWhatWasTyped() throws Exception {
        View view = openCardForm(openProfile()).getView();
        ((Spinner) view.findViewById(R.id.creditCardCountry)).setSelection(1); // Canada
        EditText zip = view.findViewById(R.id.creditCardZipCode);
        // setText passes through the field's input filters, so keeping all six characters shows
        // that nothing cut or rewrote them after the country changed.
        zip.setText("K1A0B1");
        assertEquals("K1A0B1", zip.getText().toString());
    }
}

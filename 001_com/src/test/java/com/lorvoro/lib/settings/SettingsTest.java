/*
 * Extends CloudTestBase, whose signInToLibrary, waitFor, next and server give the cases a
 * signed-in user against a local cloud server. Most cases open SettingsActivity with an intent
 * action that decides its first page and drain the activities sign-in started. They then click
 * preferences in the fragment held by the for_fragment container and check the intents started,
 * the dialogs shown, files written or state stored. The cloud-backed cases for plans, credits and
 * cancelling first seed the server, then poll with waitFor until its answers fill the views.
 */
package com.lorvoro.lib.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.ErrorDialogActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.util.DiagnosticActivity;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.library.LibraryV2Activity;
import com.lorvoro.lib.shop.PasswordPurchaseActivity;
import com.lorvoro.lib.widget.SingleFilterBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;

import credits.CreditSubscriptionStore;

import readerconfig.ReaderSettings;

/**
 * The app settings screen, as the reader's menu and the settings' feedback open it for a signed-in
 * user.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends CloudTestBase {

    private static SettingsActivity open(String action) {
        // The action picks which settings page opens; setup drives the activity through create,
        // start and resume.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(action)).setup().get();
    }

    private static PreferenceFragmentCompat shown(SettingsActivity settings) {
        // Idling first lets pending fragment transactions, such as one a preference click started,
        // be committed before the container is read; the cast requires a preference page to be
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.for_fragment);
    }

    @Test
    public void theReaderReadsTheThumbnailSettingChanged() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open("com.bn.nook.reader.intent.action.readersettings");
        // The value is read through the reader's own settings accessor, so the case checks what
        // the reader sees, not the state of the row.
        boolean before = ReaderSettings.isThumbnailEnabled(settings);
        shown(settings).findPreference("pref_display_thumbnail").performClick();
        assertEquals(!before, ReaderSettings.isThumbnailEnabled(settings));
    }

    @Test
    public void shopSettingsAskThePasswordBeforeThePasscodeChanges() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open(Intent.ACTION_MAIN);
        // getNextStartedActivity removes one intent per call, so the empty loop drains the queue
        // and only intents this case starts remain to be checked.
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        shown(settings).findPreference("shop").performClick();
        PreferenceFragmentCompat shop = shown(settings);
        // Clicking the shop row swaps the page in for_fragment for the shop settings.
        assertTrue(shop instanceof ShopSettingsFragment);

        CheckBoxPreference passcode = shop.findPreference("pref_password");
        passcode.performClick();
        // The box stays unchecked until the password screen answers; the click only asks for the
        // password.
        assertFalse(passcode.isChecked());
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(PasswordPurchaseActivity.class.getName(), ask.getComponent().getClassName());

        // the password checked, the passcode is on, and the library refuses to remove a title
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
        // The RESULT_OK answer from the password screen is what ticks the box.
        assertTrue(passcode.isChecked());
        // The latest dialog before the delete is kept, so the check below can tell that a new
        // dialog appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        assertFalse(Products.deleteLockerItem(settings, "9780000000001"));
        // Idling lets the refusal's dialog, which is posted to the main looper, show.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals(settings.getString(R.string.delete_protected),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void theShopPasscodeFileIsNotLeftWritableByOthers() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open(Intent.ACTION_MAIN);
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        shown(settings).findPreference("shop").performClick();
        PreferenceFragmentCompat shop = shown(settings);
        shop.findPreference("pref_password").performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, null);
        // the file is written, then its mode is set by a chmod the app does not wait for
        Path file = new File(NookApplication.getMainFilePath() + "/shop/shop_preferences.data").toPath();
        try {
            // The owner-execute bit is taken as the sign that the chmod has run; an IOException,
            // such as the file not existing yet, counts as not yet.
            waitFor("the file's mode", () -> {
                try {
                    return Files.getPosixFilePermissions(file).contains(PosixFilePermission.OWNER_EXECUTE);
                } catch (IOException e) {
                    return false;
                }
            });
            // Of the resulting mode, only the bit that lets others write is asserted.
            assertFalse(Files.getPosixFilePermissions(file).contains(PosixFilePermission.OTHERS_WRITE));
        } finally {
            // the files folder outlives this case: the next ones start with the passcode off
            Files.deleteIfExists(file);
        }
    }

    @Test
    public void anEpaperModelShowsTheSettingsInItsPagedList() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        // The model is set before the activity opens, so the screen chooses the e-paper page
        // checked below.
        ShadowBuild.setModel("BNRV700");
        SettingsActivity settings = open(Intent.ACTION_MAIN);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.for_fragment);
        assertTrue(String.valueOf(shown), shown instanceof SettingsEpdFragment);
        // On the e-paper page the preference list is a child fragment, so it is read from that
        // page's child fragment manager.
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) shown.getChildFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        list.findPreference("library_settings").performClick();
        // The library row's click replaces the whole for_fragment page, which shown reads again.
        assertTrue(shown(settings) instanceof LibrarySettingsFragment);
    }

    @Test
    public void threeTapsOnTheAboutIconOpenTheDiagnosticScreen() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open("com.lorvoro.app.settings.action.ABOUT_SETTINGS");
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        View icon = shown(settings).requireView().findViewById(R.id.nook_icon);
        // Three clicks in a row; the diagnostic screen must be the first activity started after
        // the drain above.
        for (int tap = 0; tap < 3; tap++) {
            icon.performClick();
        }
        Intent diagnostic = shadowOf(settings).getNextStartedActivity();
        assertEquals(DiagnosticActivity.class.getName(), diagnostic.getComponent().getClassName());
        // it opens, its network section added to the scrolled content
        Robolectric.buildActivity(DiagnosticActivity.class, diagnostic).setup();
    }

    @Test
    public void aboutShowsTheDateOfTheLastSync() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        // the refresh icon turns while the sync runs: its frames come only as the test's clock moves
        ShadowChoreographer.setPaused(true);
        // Choosing refresh on the library, as from its menu, starts a sync.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Both the stored sync date and the sync manager's state must show the sync finished, so
        // the date read below is final.
        waitFor("the sync's end", () -> Preferences.getLong(library, "lastSyncDate", 0L) > 0 && !CloudUtils.getSyncManager().isSyncing());
        SettingsActivity settings = open("com.lorvoro.app.settings.action.ABOUT_SETTINGS");
        // The expected summary is formatted by the same DeviceUtils call from the same stored
        // value.
        assertEquals(DeviceUtils.getDateStringOrNull(Preferences.getLong(library, "lastSyncDate", 0L)),
                shown(settings).findPreference("last_synced_date").getSummary().toString());
    }

    @Test
    public void theLicenceAgreementRowOpensItsDocumentFromTheCloudStandIn() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open("com.lorvoro.app.settings.action.LEGAL_SETTINGS");
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        // The row's key comes from a string resource rather than a literal.
        shown(settings).findPreference(settings.getString(R.string.key_end_user_license_agreement)).performClick();
        Activity viewer = next(settings);
        assertEquals(settings.getString(R.string.terms_name_app_terms), viewer.getTitle().toString());
        String page = shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page must be served from the server's documents URL, and the request below checks
        // that the server answers 200 for it.
        assertTrue(page, page.startsWith(server.documentsUrl()) && page.contains("/AppTerms.html"));
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
    }

    @Test
    public void feedbackMailsTheDiagnosticReport() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        SettingsActivity settings = open("com.lorvoro.app.settings.action.show.feedback_settings");
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        shown(settings).findPreference("feedbackQuestions").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the report is made once the notice is closed
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice);
        notice.dismiss();
        // The chooser is started some time after the dismiss, so the case peeks without removing
        // the intent and takes it on the next line.
        waitFor("the mail chooser", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent; its component being the registered compose activity
        // shows the app targeted that mail app.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail.Compose", send.getComponent().getClassName());
        assertArrayEquals(new String[] {settings.getString(R.string.feedback_email_address)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> attached = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(attached.isEmpty());
        // Only the first attachment's file name is checked.
        assertEquals("nook_diagnostic_info.csv", attached.get(0).getLastPathSegment());
        // one report at a time: the next may start once this one has ended
        waitFor("the report's end", () -> !CommonLaunchUtils.isSharing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aBookProblemReportFirstOpensTheLibraryToPickTheBooks() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open("com.lorvoro.app.settings.action.show.feedback_settings");
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        shown(settings).findPreference("feedbackBooks").performClick();
        Activity problems = next(settings);
        assertTrue(problems instanceof SettingsFeedbackCategoryProblems);
        // nothing picked yet: the report waits for the pick
        View save = problems.findViewById(R.id.button_positive);
        assertFalse(save.isEnabled());
        assertFalse(problems.isFinishing());
        // at a phone's size the form's Save has room in the window
        LibrarySession.shownTexts(problems);
        int[] at = new int[2];
        // at[1] is the top of Save in window coordinates; top plus height must not pass the decor
        // view's height, so the button is not cut off at the bottom.
        save.getLocationInWindow(at);
        assertTrue(save.getHeight() + " px at " + at[1], save.getHeight() > 0
                && at[1] + save.getHeight() <= problems.getWindow().getDecorView().getHeight());
    }

    @Test
    public void aPlanChosenIsBoughtAndTheCloudAnswersUnpaid() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open("com.lorvoro.app.settings.action.AUDIOBOOK_SUBSCRIPTION_SETTINGS");
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.change_subscription_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup plans = settings.findViewById(R.id.subscription_options);
        // The plans come from the server, so the case waits until both radio buttons exist.
        waitFor("the cloud's plans", () -> plans.getChildCount() == 2);
        // The second plan's label is the shared resource formatted with 2 and 22.95f; the float
        // must match the value the screen formats.
        assertEquals(settings.getString(R.string.audiobook_subscription_option, 2, 22.95f),
                ((RadioButton) plans.getChildAt(1)).getText().toString());
        plans.check(plans.getChildAt(1).getId());
        settings.findViewById(R.id.subscribe_button).performClick();
        // The purchase's answer comes later, so peek waits without taking the intent.
        waitFor("the purchase's answer", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent error = shadowOf(settings).getNextStartedActivity();
        assertEquals(AudiobookErrorDialogActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(settings.getString(R.string.purchase_credit_subscription_error), error.getStringExtra("message"));
        // After the failed purchase the stored subscription must still be inactive.
        assertFalse(CreditSubscriptionStore.load(settings).isActive());
    }

    @Test
    public void aNetworkFailureIsShownAndClosed() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        android.app.Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        // Only the application and the error code are passed; the case reads the intent this call
        // starts.
        LaunchUtils.showErrorDialog(app, null, null, -101, null, null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        // The started intent is resolved through the package manager, so it may name an action
        // rather than the class, and must still reach ErrorDialogActivity.
        assertEquals(ErrorDialogActivity.class.getName(),
                app.getPackageManager().resolveActivity(shown, 0).activityInfo.name);
        ErrorDialogActivity errors = Robolectric.buildActivity(ErrorDialogActivity.class, shown).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(errors.getString(R.string.dialog_error_nook_cloud_network_msg),
                ((TextView) dialog.findViewById(R.id.error_dialog_message)).getText().toString());
        // The negative button must finish the activity as well as close the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.isFinishing());
    }

    @Test
    public void theCreditSummaryListsTheCreditsTheCloudGranted() throws Exception {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        // The first grant runs from a day ago to one hour short of ten days ahead, 9 days 23
        // hours, and the summary is expected to say 9; the second runs 300 days ahead.
        server.grantCredits("kids@example.com", 1, 0, "", now - day, now + 10 * day - 3_600_000L);
        server.grantCredits("kids@example.com", 1, 1, "", now - 30 * day, now + 300 * day);
        signInToLibrary("kids@example.com", "Picture22");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is made to report Wi-Fi before the screen opens, so the summary
        // fetches credits from the server.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        SettingsActivity settings = open("com.lorvoro.app.settings.action.AUDIOBOOK_SUBSCRIPTION_SETTINGS");
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.credit_summary_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView credits = settings.findViewById(R.id.recycler_view);
        // Both grants must be listed before the expiry text is read.
        waitFor("the cloud's credits", () -> credits.getAdapter() != null && credits.getAdapter().getItemCount() == 2);
        assertEquals(settings.getString(R.string.audiobook_credits_expiring_soon, 9),
                ((TextView) settings.findViewById(R.id.current_credits_expiring)).getText().toString());
    }

    @Test
    public void offlineTheCreditSummaryTakesAFilterChosenBeforeAnyCredits() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities with no transport type added leave the active network without one, so no
        // credits are fetched.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        SettingsActivity settings = open("com.lorvoro.app.settings.action.AUDIOBOOK_SUBSCRIPTION_SETTINGS");
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.credit_summary_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // no credits came (no network), and the filter bar's second choice is picked
        settings.findViewById(R.id.filter_view).performClick();
        // The filter's choices open in a popup whose content is a ListView; position 1 is the
        // second choice.
        ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter bar's anchor must show the label of the choice taken, though no credits were
        // loaded.
        assertEquals(settings.getString(R.string.audiobook_credit_summary_available),
                ((SingleFilterBarView) settings.findViewById(R.id.filter_view)).getFilterAnchor().getText().toString());
    }

    @Test
    public void theSubscriptionIsCancelledForAReasonTheCloudGivesAndItsCreditsStay() throws Exception {
        long now = System.currentTimeMillis();
        // Two credits that are still valid, from a day ago to thirty days ahead; the cancel pages
        // below report this count.
        server.grantCredits("reader@example.com", 2, 0, "", now - 86_400_000L, now + 30 * 86_400_000L);
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open("com.lorvoro.app.settings.action.AUDIOBOOK_SUBSCRIPTION_SETTINGS");
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens that sign-in started
        }
        View cancel = settings.findViewById(R.id.cancel_subscription_button);
        // The cancel button becomes visible only once the server's subscription has loaded.
        waitFor("the cloud's subscription", () -> cancel.getVisibility() == View.VISIBLE);
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup reasons = settings.findViewById(R.id.cancellation_radio_group);
        // The server gives four reasons, one radio button each.
        waitFor("the cloud's reasons", () -> reasons.getChildCount() == 4);
        // On the reasons page the confirm button is found by the same id as the cancel button.
        View confirm = settings.findViewById(R.id.cancel_subscription_button);
        confirm.performClick();
        // Confirming with no reason checked only shows a toast and stays on the page.
        assertEquals(settings.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast());
        reasons.check(reasons.getChildAt(0).getId());
        // the credits left are told before the cancel
        confirm.performClick();
        // The heading must start with the text formatted for 2 credits; startsWith allows more
        // text after it.
        assertTrue(((TextView) settings.findViewById(R.id.heading_view)).getText().toString()
                .startsWith(settings.getString(R.string.still_have_x_credits, 2)));
        // The third click confirms the cancel itself.
        confirm.performClick();
        // result_message exists only once the cancel's answer has come, so waitFor polls
        // findViewById until it appears.
        waitFor("the cancel", () -> settings.findViewById(R.id.result_message) != null);
        assertEquals(settings.getString(R.string.audiobook_subscription_cancelled, 2),
                ((TextView) settings.findViewById(R.id.result_message)).getText().toString());
        // The stored subscription must be inactive once the cancel has been confirmed.
        assertFalse(CreditSubscriptionStore.load(settings).isActive());
    }
}

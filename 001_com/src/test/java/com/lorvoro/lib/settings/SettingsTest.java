package com.lorvoro.lib.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.preference.PreferenceFragmentCompat;

import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(action)).setup().get();
    }

    private static PreferenceFragmentCompat shown(SettingsActivity settings) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.for_fragment);
    }

    @Test
    public void theReaderReadsTheThumbnailSettingChanged() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = open("com.bn.nook.reader.intent.action.readersettings");
        boolean before = ReaderSettings.isThumbnailEnabled(settings);
        shown(settings).findPreference("pref_display_thumbnail").performClick();
        assertEquals(!before, ReaderSettings.isThumbnailEnabled(settings));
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
        waitFor("the mail chooser", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail.Compose", send.getComponent().getClassName());
        assertArrayEquals(new String[] {settings.getString(R.string.feedback_email_address)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> attached = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(attached.isEmpty());
        assertEquals("nook_diagnostic_info.csv", attached.get(0).getLastPathSegment());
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
        waitFor("the cloud's plans", () -> plans.getChildCount() == 2);
        assertEquals(settings.getString(R.string.audiobook_subscription_option, 2, 22.95f),
                ((RadioButton) plans.getChildAt(1)).getText().toString());
        plans.check(plans.getChildAt(1).getId());
        settings.findViewById(R.id.subscribe_button).performClick();
        waitFor("the purchase's answer", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent error = shadowOf(settings).getNextStartedActivity();
        assertEquals(AudiobookErrorDialogActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(settings.getString(R.string.purchase_credit_subscription_error), error.getStringExtra("message"));
        assertFalse(CreditSubscriptionStore.load(settings).isActive());
    }
}

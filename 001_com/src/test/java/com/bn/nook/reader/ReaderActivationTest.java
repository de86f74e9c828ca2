/*
 * Two Robolectric tests drive the account activation form and check that a failed activation keeps
 * the form open with its error label shown. The first test signs in through the base class and
 * builds the settings screen from the reader-settings intent action. It then clicks the activation
 * preference and builds each next screen from the intent that Robolectric recorded instead of
 * launching. The second test builds the form on its own and shows that the click returns before
 * the answer arrives. Both tests rely on the base class's waitFor to poll for a result that comes
 * back later.
 */
package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import com.bn.nook.reader.lib.adeactivation.AdeAccountsPreferenceActivity;
import com.bn.nook.reader.lib.adeactivation.AdeActivationActivity;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader settings' Adobe activation entry opens the activated accounts; activating one there
 * asks the engine, whose stand-in never activates, and the form shows the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivationTest extends CloudTestBase {

    @Test
    public void activationFromTheReaderSettingsShowsTheEnginesFailure() throws Exception {
        // Signs in through the base class before any screen is built.
        signInToLibrary("reader@example.com", "ReadMore1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent("com.bn.nook.reader.intent.action.readersettings")).setup().get();
        // Idling the main looper runs the posted work, so the preference fragment is attached
        // before findFragmentById looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.for_fragment))
                .findPreference("pref_ade_activation").performClick();
        // Robolectric records a started activity without launching it, so the click's intent is
        // read back here and must name the accounts list.
        Intent list = shadowOf(settings).getNextStartedActivity();
        assertEquals(AdeAccountsPreferenceActivity.class.getName(), list.getComponent().getClassName());

        // Building the list from the recorded intent gives it exactly what the settings screen
        // sent.
        AdeAccountsPreferenceActivity accounts = Robolectric.buildActivity(AdeAccountsPreferenceActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The accounts screen uses the framework's android.preference API rather than androidx,
        // hence the fully qualified type.
        android.preference.Preference add = accounts.findPreference("add_ade_user");
        // The click listener is called directly with the preference, which is the same path a tap
        // would reach.
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        AdeActivationActivity form = Robolectric.buildActivity(AdeActivationActivity.class,
                shadowOf(accounts).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.ade_user_name_edit_text)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.ade_user_password_edit_text)).setText("secret");
        // The positive button starts activation with the two fields' text.
        form.findViewById(R.id.button_positive).performClick();
        // The answer arrives asynchronously, so the test polls until the error label turns visible
        // instead of checking right after the click.
        waitFor("the engine's answer", () -> form.findViewById(R.id.ade_activation_error_lbl).getVisibility() == View.VISIBLE);
        // A failed activation leaves the form open so the user can try again.
        assertFalse(form.isFinishing());
        assertEquals(View.VISIBLE, form.findViewById(R.id.ade_activation_error_lbl).getVisibility());
    }

    @Test
    public void activationDoesNotHoldTheScreenWhileTheEngineAnswers() throws Exception {
        // Built without an intent, so the form opens directly, with no settings screen, accounts
        // list or sign-in before it.
        AdeActivationActivity form = Robolectric.buildActivity(AdeActivationActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.ade_user_name_edit_text)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.ade_user_password_edit_text)).setText("secret");
        form.findViewById(R.id.button_positive).performClick();
        // The click returns before the engine has answered; the answer comes back to the screen.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.ade_activation_error_lbl).getVisibility());
        // The label turns visible only after the wait, which shows the result was posted back to
        // the screen after the click returned.
        waitFor("the engine's answer", () -> form.findViewById(R.id.ade_activation_error_lbl).getVisibility() == View.VISIBLE);
        assertFalse(form.isFinishing());
    }
}

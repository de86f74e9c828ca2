/*
 * Drives sign-up in first-run setup under Robolectric, from the launcher activity through the
 * intro's Sign up button and the security-question step to the account-creation form. openForm
 * reaches that form and submit fills its two pages and accepts the terms dialog, so each test
 * calls openForm first and then acts on the form it returns. One test follows the new account
 * through device registration when it comes up, then a skipped card form, to the library, and then
 * signs in with the chosen password. The other two check that an address already in use gets the
 * error dialog and starts nothing, and that backing out of the form returns to the intro.
 */
package com.lorvoro.app.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.MainActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.o.OCreditCardAddMasterData;
import com.lorvoro.app.oobe.o.OIntro;
import com.lorvoro.app.oobe.o.ORegisterDevice;
import com.lorvoro.app.oobe.o.ORegisterUserCreate;
import com.lorvoro.app.oobe.o.ORetrieveSecurityQuestions;
import com.lorvoro.lib.library.LibraryV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-up from the intro against the cloud API stand-in: the account form sends the new account,
 * and setup goes on as after a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends CloudTestBase {

    /** From the launcher to the account form, through the intro's Sign up and the security questions. */
    private ORegisterUserCreate openForm() throws Exception {
        // Two next steps lead from the launcher to the activity that holds btnContinue, so the
        // lookup below depends on setup starting exactly that many activities first.
        Activity first = next(next(Robolectric.buildActivity(MainActivity.class).setup().get()));
        first.findViewById(R.id.btnContinue).performClick();
        Activity loader = next(first);
        runForResult(loader); // the password rules
        Activity intro = next(loader);
        intro.findViewById(R.id.btnSignup).performClick();
        // peekNextStartedActivity leaves the intent queued, so checking that Sign up starts the
        // security questions does not stop runForResult and next from taking it after.
        assertEquals(ORetrieveSecurityQuestions.class.getName(),
                shadowOf(intro).peekNextStartedActivity().getComponent().getClassName());
        runForResult(intro);
        // The cast makes the test fail at once if the step after the security questions is not the
        // account form.
        return (ORegisterUserCreate) next(intro);
    }

    /** Fills both pages of the form, accepts the terms and waits for the cloud's answer. */
    private void submit(ORegisterUserCreate form, String email) throws Exception {
        ((EditText) form.findViewById(R.id.idCreateAccountFirstName)).setText("Cleo");
        ((EditText) form.findViewById(R.id.idCreateAccountLastName)).setText("Novak");
        ((EditText) form.findViewById(R.id.idCreateAccountEmail)).setText(email);
        // Next moves the form on, and the password and answer fields are filled only after this
        // click.
        form.findViewById(R.id.btnNext).performClick();
        ((EditText) form.findViewById(R.id.idCreateAccountPassword)).setText("Chapter9x");
        ((EditText) form.findViewById(R.id.idCreateAccountPasswordConfirm)).setText("Chapter9x");
        ((EditText) form.findViewById(R.id.security_answer)).setText("Hill Road");
        // The passwords match and the answer is set, so Submit must be enabled; the assertion
        // fails here if the form still counts as incomplete.
        assertTrue(form.findViewById(R.id.btnSubmit).isEnabled());
        form.findViewById(R.id.btnSubmit).performClick();
        // The newest dialog after Submit is taken to be the terms dialog, and its positive button
        // accepts them.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the accept, so callers then see the
        // dialog or activity that follows it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void newAccountIsMadeAndSetupGoesOnToTheLibrary() throws Exception {
        ORegisterUserCreate form = openForm();
        // At the small screen set by the qualifier, the form's Next button is checked against the
        // window before the form is filled.
        SignInTest.scrolledIntoWindow(form.findViewById(R.id.btnNext));
        submit(form, "cleo@example.com");
        Activity a = form;
        // Device registration may or may not be started after the account is made; nextName waits
        // for whatever comes, and only registration is run for its result here.
        if (ORegisterDevice.class.getName().equals(nextName(form))) {
            runForResult(form);
        }
        // The walk stops after ten steps at most, so setup that never reaches the library ends in
        // the assertion below instead of running on.
        for (int i = 0; i < 10 && !(a instanceof LibraryV2Activity); i++) {
            if (OCreditCardAddMasterData.class.getName().equals(nextName(a))) {
                // a new account has no card on file: the card form opens, and its card is skipped
                runForResult(a);
                a = next(a);
                a.findViewById(R.id.btnSkip).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            a = next(a);
        }
        // The simple class name is the failure message, so it shows where the walk stopped.
        assertTrue(a.getClass().getSimpleName(), a instanceof LibraryV2Activity);
        assertTrue(SystemUtils.isProvisioned(a));
        Profile.ProfileInfo current = Profile.getCurrentProfileInfo(a.getContentResolver());
        // Type 0 is the type the profile tests list for the account's own profile, where a child
        // is listed with 2.
        assertEquals(0, current.getType());
        // the account is the cloud's now: it signs in with the password it was made with
        assertTrue(signIn("cleo@example.com", "Chapter9x").findViewById(R.id.login_error).getVisibility() != View.VISIBLE);
    }

    @Test
    public void anAddressInUseIsRefusedWithItsMessage() throws Exception {
        ORegisterUserCreate form = openForm();
        submit(form, "reader@example.com");
        // Polls until a dialog is showing whose message names the address; getLatestDialog is read
        // again in each term, so a newer dialog taking its place is checked instead.
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("reader@example.com"));
        // The whole message must equal the resource string formatted with the address, not just
        // contain the address.
        assertEquals(form.getString(R.string.error__create_account__ad1142__email_in_use, "reader@example.com"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Unlike peek, getNextStartedActivity takes the intent off the queue; null shows the
        // refusal started no next step.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void cancellingTheNewAccountGoesBackToTheIntro() throws Exception {
        ORegisterUserCreate form = openForm();
        // Back on the form asks for confirmation, and the positive button confirms leaving it.
        form.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next(form) instanceof OIntro);
    }

    /** Waits until the activity starts another one; the class name of that one. */
    private String nextName(Activity from) throws Exception {
        // Blocks until from has started an activity, so the name is never read before the next
        // step exists.
        waitFor("the answer", () -> shadowOf(from).peekNextStartedActivity() != null);
        ComponentName name = shadowOf(from).peekNextStartedActivity().getComponent();
        // An intent without a component gives an empty name, so the callers' equals checks come
        // out false instead of throwing.
        return name == null ? "" : name.getClassName();
    }
}

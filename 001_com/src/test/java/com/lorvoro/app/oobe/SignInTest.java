/*
 * Walks first-run setup from the launcher, following each started activity with the base class's
 * next: MainActivity, ORoot, the first screen, the intro loader and intro, then the login screen.
 * Other tests sign in to reach the card form or the library. Others check the login screen's field
 * errors, the cloud's password error and the reset-mail answers, and that clearing local data
 * restarts setup. A nested shadow replaces Robolectric's ViewAnimator shadow for the phone-size
 * test. scrolledIntoWindow lays out the window and proves a view lies inside it before it is
 * tapped by its coordinates.
 */
package com.lorvoro.app.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ClearNookDataActivity;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.MainActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.o.OCreditCardAddActivity;
import com.lorvoro.app.oobe.o.OCreditCardCheckDefault;
import com.lorvoro.app.oobe.o.OFirst;
import com.lorvoro.app.oobe.o.OIntro;
import com.lorvoro.app.oobe.o.OIntroLoader;
import com.lorvoro.app.oobe.o.ORegisterDevice;
import com.lorvoro.app.oobe.o.ORegisterUserLogin;
import com.lorvoro.app.oobe.o.ORoot;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.library.LibraryV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sign-in against the cloud API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends CloudTestBase {

    @Test
    public void launcherOpensTheSignInScreen() throws Exception {
        // Next follows the launcher to the first screen it starts, which must be ORoot.
        Activity root = next(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(ORoot.class, root.getClass());
        Activity first = next(root);
        assertEquals(first.getString(R.string.oobe_first_title), ((TextView) first.findViewById(R.id.title)).getText().toString());
        first.findViewById(R.id.btnContinue).performClick();
        Activity loader = next(first);
        assertEquals(OIntroLoader.class, loader.getClass());
        runForResult(loader); // the password rules
        Activity intro = next(loader);
        assertEquals(OIntro.class, intro.getClass());
        // the intro's three controls show their words
        for (int id : new int[] {R.id.btnSignup, R.id.btnSignin, R.id.btnSkip}) {
            // Each of the three controls must be visible and have non-empty text.
            TextView control = intro.findViewById(id);
            assertTrue(control.isShown());
            assertTrue(control.getText().length() > 0);
        }
        assertEquals(intro.getString(R.string.sign_in), ((TextView) intro.findViewById(R.id.btnSignin)).getText().toString());
        intro.findViewById(R.id.btnSignin).performClick();
        assertEquals(ORegisterUserLogin.class, next(intro).getClass());
    }

    /**
     * The framework's own ViewAnimator: Robolectric's shadow keeps a displayed child past the last
     * one (the card form, added at index 0 of the empty flipper, asks for child 1), where the
     * framework goes back to the first.
     */
    @Implements(ViewAnimator.class)
    public static class ShadowFrameworkViewAnimator extends ShadowViewGroup {
    }

    /** Scrolls the view into its window, lays the window out and checks that it shows there; its centre. */
    static float[] scrolledIntoWindow(View view) {
        View decor = view.getRootView();
        // Measure, layout and scroll run twice: the second layout places what the first scroll
        // moved, and the second scroll asks again, so the position read afterwards reflects the
        // scroll.
        for (int pass = 0; pass < 2; pass++) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        String name = view.getResources().getResourceEntryName(view.getId());
        // The resource entry name labels the failure. The view must fit between 0 and the decor's
        // height: for example top 500 plus height 48 gives 548, which fits in 640.
        assertTrue(name + " shown", view.isShown() && view.getHeight() > 0);
        assertTrue(name + " at " + at[1] + "+" + view.getHeight() + " in " + decor.getHeight(),
                at[1] >= 0 && at[1] + view.getHeight() <= decor.getHeight());
        // For example a view at x 20 with width 100 has its centre at x 70.
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ShadowFrameworkViewAnimator.class)
    public void anAccountWithoutACardSkipsItOnTheCardForm() throws Exception {
        // Two steps of next lead from the launcher through ORoot to the first screen.
        Activity first = next(next(Robolectric.buildActivity(MainActivity.class).setup().get()));
        first.findViewById(R.id.btnContinue).performClick();
        Activity loader = next(first);
        runForResult(loader); // the password rules
        Activity intro = next(loader);
        intro.findViewById(R.id.btnSignin).performClick();
        Activity a = next(intro);
        ((EditText) a.findViewById(R.id.email)).setText("kids@example.com");
        ((EditText) a.findViewById(R.id.password)).setText("Picture22");
        a.findViewById(R.id.btnSignin).performClick();
        // Up to ten started screens are followed until the card form appears; if the cap is hit,
        // the wait below fails.
        for (int i = 0; i < 10 && !(a instanceof OCreditCardAddActivity); i++) {
            a = session.next(a);
        }
        Activity card = a;
        waitFor("the card form", () -> card.findViewById(R.id.btnSkip) != null);
        // the form scrolls to its buttons, and Skip takes a tap
        scrolledIntoWindow(card.findViewById(R.id.btnSubmit));
        float[] skip = scrolledIntoWindow(card.findViewById(R.id.btnSkip));
        // The tap goes to the decor view at the button's centre instead of calling performClick,
        // so it reaches Skip only if nothing covers that point.
        LibrarySession.tap(card.getWindow().getDecorView(), skip[0], skip[1]);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(card.getString(R.string.btnDontAddCreditCard), question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button carries the don't-add text, and pressing it must lead, within ten
        // more screens, to the library.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 10 && !(a instanceof LibraryV2Activity); i++) {
            a = session.next(a);
        }
        assertTrue(a.getClass().getSimpleName(), a instanceof LibraryV2Activity);
        assertTrue("the first sync ends", session.waitForSyncEnd());
    }

    /**
     * Signs in as the reader and goes through the account steps up to the screen of the given class;
     * the names of the screens that open, in turn.
     */
    private List<String> signInUntil(Class<? extends Activity> last, List<Activity> reached) throws Exception {
        // peekNextStartedActivity reads the queued intent without removing it. When that intent is
        // the device registration, it is recorded and runForResult is called on the login screen.
        Activity login = signIn("reader@example.com", "ReadMore1");
        List<String> screens = new ArrayList<>();
        if (ORegisterDevice.class.getName().equals(shadowOf(login).peekNextStartedActivity().getComponent().getClassName())) {
            screens.add(ORegisterDevice.class.getSimpleName());
            runForResult(login);
        }
        Activity a = login;
        // The names are collected until the given class is reached or ten names are listed; the
        // last screen is handed back through reached, because the return value holds the names.
        while (!last.isInstance(a) && screens.size() < 10) {
            a = next(a);
            screens.add(a.getClass().getSimpleName());
        }
        reached.add(a);
        return screens;
    }

    @Test
    public void signInProvisionsAndOpensTheLibraryAndSetupStartsOverAfterAWipe() throws Exception {
        List<Activity> library = new ArrayList<>();
        // ORoot appears twice in the expected order before the library opens.
        assertEquals(Arrays.asList("ORegisterDevice", "OConfirmAccountLoader", "OPromoLoader", "OConfirmAccountLoader",
                "OCreditCardCheckDefault", "ProfileActivity", "ORoot", "ORoot", "LibraryV2Activity"),
                signInUntil(LibraryV2Activity.class, library));
        Activity a = library.get(0);
        assertTrue("first-run setup provisioned the device", SystemUtils.isProvisioned(a));
        // the profile step made the account's primary profile in the cloud and the current one here
        Profile.ProfileInfo current = Profile.getCurrentProfileInfo(a.getContentResolver());
        assertEquals(0, current.getType());
        assertTrue(current.getId() != 0);

        // Wiping the local data starts setup over in the same process, from its first step; the
        // second run asks again for the promo and the card.
        Activity root = next(Robolectric.buildActivity(ClearNookDataActivity.class).setup().get());
        assertEquals(ORoot.class, root.getClass());
        assertEquals(OFirst.class, next(root).getClass());
        pointAtCloud(); // the wiped settings lost the cloud URL
        List<String> screens = signInUntil(OCreditCardCheckDefault.class, new ArrayList<>());
        // The second run is followed only as far as the card check, and it must pass through
        // OPromoLoader again.
        assertTrue(screens.toString(), screens.contains("OPromoLoader"));
    }

    @Test
    public void wrongPasswordShowsTheSignInError() throws Exception {
        // A wrong password keeps the login screen: the error must be visible and contain the
        // cloud's code, and no screen may start.
        ORegisterUserLogin login = signIn("reader@example.com", "NotThePassword1");
        TextView error = login.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains("AD1007"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedWithoutARequest() throws Exception {
        ORegisterUserLogin login = Robolectric.buildActivity(ORegisterUserLogin.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        login.findViewById(R.id.btnSignin).performClick();
        // With both fields empty, only the email shows its error; filling it clears that error and
        // moves the error to the password.
        assertEquals(login.getString(R.string.field_error_login_email), email.getError().toString());

        email.setText("reader@example.com");
        login.findViewById(R.id.btnSignin).performClick();
        assertNull(email.getError());
        assertEquals(login.getString(R.string.field_error_login_password), password.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordMailsTheResetOnlyToAnAccountThatExists() throws Exception {
        ORegisterUserLogin login = Robolectric.buildActivity(ORegisterUserLogin.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        // An empty address gives the email field error, and the identity check below proves that
        // no dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.forgot_password).performClick();
        assertEquals(login.getString(R.string.field_error_login_email), email.getError().toString());
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // An address the cloud knows gets the sent message, and an unknown one gets the
        // invalid-account error.
        assertEquals(login.getString(R.string.email_sent_message), resetAnswer(login, "reader@example.com"));
        assertEquals(login.getString(R.string.error__forgot_password__AD1006_invalid_account),
                resetAnswer(login, "nobody@example.com"));
    }

    /** Asks for the reset mail of the address on the sign-in screen; the message of the dialog that answers. */
    private String resetAnswer(ORegisterUserLogin login, String address) throws InterruptedException {
        ((EditText) login.findViewById(R.id.email)).setText(address);
        // The same newest-dialog wait as the payment forms picks out the answer and skips the
        // progress dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.forgot_password).performClick();
        waitFor("the answer", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}

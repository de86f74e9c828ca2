/*
 * Turns the accessibility manager's screen reader and touch exploration on, signs in through
 * first-run setup, and checks that the library home offers its tutorial in a dialog. It then
 * declines the offer, pauses and resumes the home, and checks that the offer does not come back.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The tutorial that the library offers on its first start with a screen reader on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class LibraryTutorialTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void screenReaderTutorialIsOfferedOnce() throws Exception {
        // Both flags are set before the session is built and before sign-in, so the home already
        // sees a screen reader when it first starts.
        AccessibilityManager accessibility = (AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // The offer shows only after the home has loaded, so the session runs the main looper and
        // the started services until some dialog appears; assertTrue fails if none does within
        // waitFor's limit.
        assertTrue(session.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.accessibility_tutorial_message),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) offer).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button's dismissal is only posted, so the looper must idle before isShowing
        // turns false.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!offer.isShowing());

        // offered once: the home does not offer it again when it comes back
        new android.app.Instrumentation().callActivityOnPause(home);
        // After the reset, any dialog seen below can only have come from the resume.
        ShadowDialog.reset();
        new android.app.Instrumentation().callActivityOnResume(home);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // This passes when no dialog is shown, when the latest is not an AlertDialog or has no
        // message view, or when its message is not the tutorial text.
        assertTrue(shown == null || !(shown instanceof AlertDialog) || shown.findViewById(android.R.id.message) == null
                || !home.getString(R.string.accessibility_tutorial_message).contentEquals(
                        ((TextView) shown.findViewById(android.R.id.message)).getText()));
    }
}

package com.lorvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.o.OFirst;
import com.lorvoro.app.oobe.o.ORoot;
import com.lorvoro.lib.library.LibraryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's Application runs with its sub-apps, the launcher hands an unprovisioned
 * device to first-run setup, and its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Activity follow(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void launcherOpensFirstRunSetup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NookApplication);
        assertNotNull("the library sub-app ran", LibraryApplication.getPreferences());

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity root = follow(launcher, ORoot.class);
        Activity first = follow(root, OFirst.class);
        String title = ((TextView) first.findViewById(R.id.title)).getText().toString();
        System.out.println("First screen: " + first.getClass().getSimpleName() + ": " + title + " / "
                + ((TextView) first.findViewById(R.id.message)).getText() + " [" + ((TextView) first.findViewById(R.id.btnContinue)).getText() + "]");
        assertEquals(first.getString(R.string.oobe_first_title), title);
    }
}

/*
 * Signs in, calls the library home's check for updates, and waits until it starts the apps
 * activity, then checks that the start asks it to show updates.
 */
package com.bn.nook.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.lorvoro.app.CloudTestBase;
import com.lorvoro.lib.library.LibraryAppsActivity;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.library.LibraryV2Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The library home's check for updates asks the cloud and then shows the apps' updates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class CheckForUpdatesTest {
    @Rule
    public LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void checkForUpdatesOpensTheAppsUpdates() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        home.onCheckForUpdates();
        Intent[] opened = new Intent[1];
        assertTrue("the apps' updates opened", session.waitFor(() -> {
            // Each poll drains all activities started so far and keeps the apps activity's intent,
            // dropping the other starts; the one-element array lets the lambda set it.
            for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
                if (new ComponentName(home, LibraryAppsActivity.class).equals(i.getComponent())) {
                    opened[0] = i;
                }
            }
            return opened[0] != null;
        }));
        // The extra defaults to false, so an intent without it fails the check.
        assertTrue(opened[0].getBooleanExtra("apps_show_updates", false));
    }
}

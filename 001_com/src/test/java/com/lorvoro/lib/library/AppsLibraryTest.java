package com.lorvoro.lib.library;

import static org.junit.Assert.assertTrue;

import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The apps library: the older category screen opened on the apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class AppsLibraryTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void appsLibraryOpensOnTheApps() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        session.signIn("reader@example.com", "ReadMore1");
        AppsMainActivity apps = Robolectric.buildActivity(AppsMainActivity.class).setup().get();
        assertTrue(session.waitFor(() -> apps.getContentContainer().getMediaType() == LibraryConstants.MediaType.APPS));
        // the apps category, titled with its count
        assertTrue(apps.getActionBar().getTitle().toString().startsWith(apps.getString(R.string.apps_title)));
    }
}

package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.WidgetLaunchWrapperActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The apps library (the older category screen opened on the apps) and the library the widgets open. */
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

    @Test
    public void widgetLibraryEntryOpensTheLibrary() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        session.signIn("reader@example.com", "ReadMore1");
        // the library entry of the home widgets goes through the launch wrapper
        Intent entry = new Intent(RuntimeEnvironment.getApplication(), WidgetLaunchWrapperActivity.class)
                .putExtra("com.lorvoro.home.widget.activeshelf.entry", "entry_library");
        WidgetLaunchWrapperActivity wrapper = Robolectric.buildActivity(WidgetLaunchWrapperActivity.class, entry).setup().get();
        assertEquals(LibraryV2Activity.class, session.next(wrapper).getClass());
    }
}

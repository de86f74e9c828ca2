/*
 * Signs in, asks the package manager which activity handles ACTION_CREATE_SHORTCUT, opens that
 * picker and taps its first tile with a synthesized down and up touch pair. It then checks the
 * returned shortcut intent and name, launches the shortcut through ShortcutActivity, and waits for
 * the details action for the same EAN. ShortCutActivity is the picker and ShortcutActivity is the
 * shortcut's target; their names differ only in case.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.widget.HorizontalListView2;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.ShortCutActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The launcher's shortcut picker lists the account's titles, and a tap on one gives its shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class ShortcutPickerTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void tappedTitleBecomesALauncherShortcut() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // Two home titles mean the first sync is over, so the picker has titles to list.
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));

        // a launcher asks for a shortcut with the system's action
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // Resolving the action through the package manager shows that the manifest routes it to
        // the picker.
        ResolveInfo picker = home.getPackageManager().resolveActivity(create, 0);
        assertEquals(ShortCutActivity.class.getName(), picker.activityInfo.name);
        Activity activity = Robolectric.buildActivity(ShortCutActivity.class, create).setup().get();
        HorizontalListView2 list = activity.findViewById(R.id.items_list);
        // The picker loads its list asynchronously, so the test polls for an adapter holding the
        // account's two titles.
        assertTrue(session.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));

        LibrarySession.shownTexts(activity);
        View first = list.getChildAt(0);
        // The touch point is the center of the first child, in the list's own coordinates.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after the down at the same point makes a short tap on that tile.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        String ean = shortcut.getStringExtra("product_details_ean");
        String name = result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // The test does not fix which tile comes first, so either title is accepted. The EAN and
        // the shortcut name must still belong to the same title.
        assertTrue(ean + " " + name, Arrays.asList("9780000000011 The Quiet Harbour", "9780000000028 Notes on Rivers")
                .contains(ean + " " + name));

        // the launcher starts the shortcut: it names a screen of the app, which opens the owned title
        assertNotNull(home.getPackageManager().resolveActivity(shortcut, 0));
        Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup();
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so polling skips any started
        // intent whose action differs until the details action appears.
        assertTrue(session.waitFor(() -> (opened[0] = shadowOf(home.getApplication()).getNextStartedActivity()) != null
                && "com.lorvoro.lib.shop.action.show.details".equals(opened[0].getAction())));
        assertEquals(ean, opened[0].getStringExtra("product_details_ean"));
    }
}

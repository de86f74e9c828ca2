/*
 * Signs in with a cloud server of its own per test and drives the manage screens. One test
 * archives a book from the archive screen and checks the book's locker status on the server after
 * a refresh. Another takes a book off a profile through the profile's manage-content action and
 * checks the local entitlement row. Two more open the disk-full screen: one follows it to the
 * storage screen, and one checks that it keeps a single dialog when recreated. Each signed-in test
 * waits for the home to list two titles first, and find, pick and titles come from
 * LibraryScreensTest.
 */
package com.lorvoro.lib.library;

import static com.lorvoro.lib.library.LibraryScreensTest.find;
import static com.lorvoro.lib.library.LibraryScreensTest.pick;
import static com.lorvoro.lib.library.LibraryScreensTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import cloudapi.CloudLockers;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.DiskFullActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.library.view.ManageStorageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The manage screens: archive, a profile's content, and storage when the disk is full. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class ManageContentTest {
    /**
     * The EAN that the tests look up after toggling "Notes on Rivers", both in the server's locker
     * and in the local entitlements table.
     */
    private static final String RIVERS = "9780000000028";

    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    /**
     * Both fields are set only by signIn, so a test that uses them must call it first;
     * diskFullKeepsOneDialogWhenTurned uses neither.
     */
    private LibrarySession session;
    private LibraryV2Activity home;

    private void signIn() throws Exception {
        session = new LibrarySession(cloud.server);
        home = session.signIn("reader@example.com", "ReadMore1");
        // The manage screens count on the library being loaded, which shows as two titles on the
        // home.
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
    }

    /** Clicks the title in the manage screen's grid and saves. */
    private void toggleAndSave(Activity manage, String title) throws Exception {
        assertTrue(session.waitFor(() -> titles(manage).contains(title)));
        GridView grid = find(manage.getWindow().getDecorView(), GridView.class);
        // The title's index in titles(manage) serves both as the adapter position and as the child
        // index, so the title must be among the grid's laid-out children, in the same order.
        int position = titles(manage).indexOf(title);
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        manage.findViewById(R.id.button_positive).performClick();
        // Saving finishes the screen; waiting for that lets the save's work run before the test
        // goes on.
        assertTrue(session.waitFor(manage::isFinishing));
    }

    @Test
    public void manageArchiveArchivesTheCheckedBook() throws Exception {
        signIn();
        shadowOf(home).clickMenuItem(R.id.action_archive);
        Activity manage = session.next(home);
        assertTrue(manage instanceof ContentManagementActivity);
        // the screen's Books category holds the books (its query filters on the category flags)
        pick(manage, R.id.category_filters, manage.getString(R.string.archived_title));
        // Before any change, the Archived category is empty and Books holds both titles.
        assertTrue(session.waitFor(() -> titles(manage).isEmpty()));
        pick(manage, R.id.category_filters, manage.getString(R.string.books_title));
        assertTrue(session.waitFor(() -> titles(manage).size() == 2));
        toggleAndSave(manage, "Notes on Rivers");
        // the change goes to the cloud with the next sync: the home's refresh (whose endless sync
        // icon draws no frames while the looper idles)
        ShadowChoreographer.setPaused(true);
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        // The server's locker is polled until the refresh's sync has marked the book archived;
        // this stays false if the change never reaches the cloud.
        assertTrue(session.waitFor(() -> CloudLockers.lockerStatus(cloud.server, "reader@example.com", RIVERS) == SyncGPB.DisplaytStatus.ARCHIVED));
        // The sync may still be running after the locker changes, so the test also waits for it to
        // end.
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void profilesManageContentTakesABookOffTheProfile() throws Exception {
        signIn();
        TargetConfiguration.launchTarget(home, TargetConfiguration.Target.PROFILE, true);
        Activity profiles = session.next(home);
        ListView rows = profiles.findViewById(R.id.gallery);
        // The gallery may be missing or have no adapter yet, so both are checked inside the
        // condition before the rows are counted.
        assertTrue(session.waitFor(() -> rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        // A fresh view for row 0 is built from the adapter, and clicking its edit action shows a
        // dialog listing the profile's actions.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.action_profile_edit).performClick();
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The item ids in that dialog are string resource ids, so the manage-content entry is
        // found by its id and clicked with no view.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItemId(i) == R.string.menu_manage_manage_content) {
                items.performItemClick(null, i, R.string.menu_manage_manage_content);
            }
        }
        Activity manage = session.next(profiles);
        assertTrue(manage instanceof ContentManagementActivity);
        // The title reads mp_title formatted with "Hello".
        assertEquals(manage.getString(R.string.mp_title, "Hello"), ((android.widget.TextView) manage.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());

        // the checked books are the profile's; unchecking one takes it off the profile
        toggleAndSave(manage, "Notes on Rivers");
        // The row stays after the book is unchecked; only its isEntitled turns 0, so moveToFirst
        // must still find it.
        try (Cursor c = manage.getContentResolver().query(Entitlements.CONTENT_URI, new String[] {"isEntitled"},
                "ean=?", new String[] {RIVERS}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void diskFullOnEpaperOpensTheStorageScreen() throws Exception {
        signIn();
        // The model is changed before the launch, so the disk-full screen starts with it.
        ShadowBuild.setModel("BNRV700");
        LaunchUtils.launchDiskFullActivity(home);
        DiskFullActivity full = (DiskFullActivity) session.next(home);
        // The disk-full screen's only fragment is a DialogFragment; its positive button starts the
        // storage screen.
        Dialog dialog = ((DialogFragment) full.getSupportFragmentManager().getFragments().get(0)).getDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity storage = session.next(full);
        assertTrue(storage instanceof ManageStorageActivity);
        // nothing is downloaded: the screen's empty message reads as words
        assertTrue(LibrarySession.shownTexts(storage).toString(), session.waitFor(() -> LibrarySession.shownTexts(storage).contains("No items here.")));
    }

    @Test
    public void diskFullKeepsOneDialogWhenTurned() {
        // No session or sign-in is needed here: the screen is built and set up on its own.
        ActivityController<DiskFullActivity> screen = Robolectric.buildActivity(DiskFullActivity.class).setup();
        DiskFullActivity before = screen.get();
        // recreate destroys the screen and builds a new one, which does not count as finishing the
        // old one.
        screen.recreate();
        assertFalse(before.isFinishing());
        DiskFullActivity after = screen.get();
        // After recreation there is still exactly one fragment, so the restored dialog is not
        // joined by a second.
        assertEquals(1, after.getSupportFragmentManager().getFragments().size());
        ((DialogFragment) after.getSupportFragmentManager().getFragments().get(0)).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog and idling the looper finishes the screen.
        assertTrue(after.isFinishing());
    }
}

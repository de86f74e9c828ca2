/*
 * Exercises the profile screen under Robolectric after a sign-in to the library: making, switching
 * to, renaming and deleting a child profile, an avatar change while a sync runs, room for views at
 * phone size, parental controls that outlive recreation, the inbox deep link with a pushed
 * message, and sign-out. Static helpers read the profile table through the content resolver
 * (names, syncStatus) and walk fragment and view trees (find, first), while chooseAction and
 * enterPasscode drive row menus and passcode dialogs. addChildKit serves two tests directly and a
 * third through openParentalControlsOfANewChild, and holdTheBackgroundThread keeps a task waiting
 * on the profile background handler so a test can order its steps against work posted there. The
 * @After method waits out the data executor and the main looper, so a load started in one test
 * cannot land in the next.
 */
package com.lorvoro.app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.ClearNookDataActivity;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.ua.InboxFragment;
import com.lorvoro.app.ua.InboxRootFragment;
import com.lorvoro.app.ua.MessageActivity;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.library.LibraryV2Activity;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;
import com.urbanairship.richpush.RichPushMessage;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profiles of the account, as a signed-in user manages them on the profile screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends CloudTestBase {

    /**
     * The unchecked cast is sound because isInstance has just checked the fragment against type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // Searches depth first over each fragment and then its child manager; a fragment of the
        // type that is not added is passed over but its children are still searched, and null
        // means none matched.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return (T) fragment;
            }
            T nested = find(fragment.getChildFragmentManager(), type);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private static String names(ProfileV5Activity activity) {
        StringBuilder names = new StringBuilder();
        // Rows come ordered by type and then first name, so the string is stable: the account
        // profile with one child reads "Hello:0,Kit:2", and the comma is put only before entries
        // after the first.
        try (Cursor c = activity.getContentResolver().query(Profiles.CONTENT_URI_CLIENT,
                new String[] {"firstName", "type"}, null, null, "type ASC, firstName ASC")) {
            while (c.moveToNext()) {
                names.append(names.length() == 0 ? "" : ",").append(c.getString(0)).append(':').append(c.getInt(1));
            }
        }
        return names.toString();
    }

    /** The profile's sync status: 2 for a change not yet sent. */
    private static int syncStatus(Activity activity, long profileId) {
        try (Cursor c = activity.getContentResolver().query(Profiles.CONTENT_URI_CLIENT, new String[] {"sync_status"},
                "profileId=?", new String[] {String.valueOf(profileId)}, null)) {
            // Gives -1 when no row has the id, so a wait for 2 keeps waiting and a wait while the
            // value is 2 ends.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Picks an item of the profile row's action menu. */
    private void chooseAction(ProfileV5ManageFragment manage, int row, int item) throws Exception {
        ListView list = manage.getView().findViewById(R.id.gallery);
        // Passes once the list has laid out the row or its adapter holds it; the row is then built
        // straight from the adapter rather than taken from the list.
        waitFor("profile row " + row, () -> list.getChildCount() > row || list.getAdapter().getCount() > row);
        list.getAdapter().getView(row, null, list).findViewById(R.id.action_profile_edit).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The first ListView in the menu dialog's window is taken to be its item list.
        ListView items = first(menu.getWindow().getDecorView(), ListView.class, null);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by adapter item id against the string resource given as item, so
            // the menu's ids must be those resource ids; the same id is passed with the click.
            if (items.getAdapter().getItemId(i) == item) {
                items.performItemClick(null, i, item);
                return;
            }
        }
        // The message shows the item's text, looked up from the resource id.
        throw new AssertionError("no menu item " + manage.getString(item));
    }

    /** The first view of the type in the tree, and with the text when one is given. */
    private static <T extends View> T first(View view, Class<T> type, String text) {
        // A text may be given only for a TextView type, since the view is cast to TextView to
        // compare it.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // Children are searched in order, each one depth first, so the first match in layout order
        // is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the code into the passcode dialog and presses its OK. */
    private static void enterPasscode(Dialog dialog, String code) {
        // The decor view holds the whole dialog, buttons included.
        View root = dialog.getWindow().getDecorView();
        first(root, EditText.class, null).setText(code);
        // The OK button is found by its label, so it must read the same as R.string.ok in the
        // dialog's context.
        first(root, Button.class, dialog.getContext().getString(R.string.ok)).performClick();
        // Idling runs the dialog's handling, so the caller can then see whether it closed or
        // stayed open.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The profile list's loads end in this test: one still running would post its result into the next test's setup. */
    @After
    public void finishProfileLoads() throws Exception {
        // The empty task's get() returns only once the executor has reached it; idling then runs
        // whatever the earlier loads posted to the main thread.
        NookApplication.getDataExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the child profile "Kit" from the profile list: name, age and the agreement, then Next. */
    private void addChildKit(ProfileV5Activity profiles, ProfileV5ManageFragment manage) throws Exception {
        // The add action is called through onOptionsItemSelected with a menu item built from its
        // id, without inflating the options menu.
        manage.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_add_new_profile));
        waitFor("the new profile form", () -> find(profiles.getSupportFragmentManager(), ProfileV5CreateFragment.class) != null);
        View form = find(profiles.getSupportFragmentManager(), ProfileV5CreateFragment.class).getView();
        ((CompoundButton) form.findViewById(R.id.checkbox_type)).setChecked(true);
        ((EditText) form.findViewById(R.id.name_input)).setText("Kit");
        // The dialog showing before the click is kept so the wait can tell when the age dialog
        // becomes the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.namethree).performClick();
        waitFor("the age dialog", () -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((CompoundButton) form.findViewById(R.id.checkbox_agree)).setChecked(true);
        // With name, age and agreement set, Next must be enabled before it is clicked.
        assertTrue(form.findViewById(R.id.middle_button).isEnabled());
        form.findViewById(R.id.middle_button).performClick();
        // Done once the table holds the account profile and the child as type 2, and the create
        // form has left the fragment tree.
        waitFor("the child profile", () -> names(profiles).equals("Hello:0,Kit:2")
                && find(profiles.getSupportFragmentManager(), ProfileV5CreateFragment.class) == null);
    }

    @Test
    public void childProfileIsCreatedSwitchedToRenamedAndDeleted() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        TargetConfiguration.launchTarget(library, TargetConfiguration.Target.PROFILE, true);
        ProfileV5Activity profiles = (ProfileV5Activity) next(library);
        ProfileV5ManageFragment manage = find(profiles.getSupportFragmentManager(), ProfileV5ManageFragment.class);
        assertNotNull("the profile list shows beside the account menu", manage);
        // The account starts with a single profile, of type 0.
        assertEquals("Hello:0", names(profiles));

        addChildKit(profiles, manage);

        // the child passcode set (entered twice), then switch to the child and back: leaving the
        // child asks for the passcode, and a wrong one keeps the child
        ((CompoundButton) manage.getView().findViewById(R.id.enable_passcode)).setChecked(true);
        // Checking the switch opens the set dialog; the same dialog takes the code twice, for
        // entry and confirmation, and is then closed.
        Dialog set = ShadowDialog.getLatestDialog();
        enterPasscode(set, "1234");
        enterPasscode(set, "1234");
        assertFalse(set.isShowing());
        ListView list = manage.getView().findViewById(R.id.gallery);
        waitFor("both rows", () -> list.getAdapter().getCount() == 2);
        // Row 1, the child, is switched to without a code; going back to row 0 is what asks for
        // one.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("Kit", Profile.getCurrentProfileInfo(profiles.getContentResolver()).getFirstName());
        list.getAdapter().getView(0, null, list).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The request must be a new dialog, not the set one, and it must be showing.
        assertTrue(ask != set && ask.isShowing());
        enterPasscode(ask, "4321");
        // The wrong code leaves the request open and the current profile unchanged.
        assertTrue(ask.isShowing());
        assertEquals("Kit", Profile.getCurrentProfileInfo(profiles.getContentResolver()).getFirstName());
        enterPasscode(ask, "1234");
        assertEquals("Hello", Profile.getCurrentProfileInfo(profiles.getContentResolver()).getFirstName());

        // an empty name is refused, another is taken
        chooseAction(manage, 1, R.string.menu_manage_change_name);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_input)).setText("");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal shows as a toast, and the menu is opened again for the second try.
        assertEquals(profiles.getString(R.string.input_error_no_name), ShadowToast.getTextOfLatestToast());
        chooseAction(manage, 1, R.string.menu_manage_change_name);
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_input)).setText("Kitty");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the table holds the new name, still as a child of type 2.
        waitFor("the new name", () -> names(profiles).equals("Hello:0,Kitty:2"));

        // delete it
        chooseAction(manage, 1, R.string.menu_manage_delete_profiles);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed with the dialog's positive button, and only the account profile
        // is left.
        waitFor("the profile gone", () -> names(profiles).equals("Hello:0"));
    }

    @Test
    public void changeAvatarShowsTheGridAndSetsTheChosenAvatar() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        TargetConfiguration.launchTarget(library, TargetConfiguration.Target.PROFILE, true);
        ProfileV5Activity profiles = (ProfileV5Activity) next(library);
        chooseAction(find(profiles.getSupportFragmentManager(), ProfileV5ManageFragment.class), 0,
                R.string.menu_manage_change_profile_avatar);
        // The first activity started from the profile screen leads on to the avatar picker.
        FragmentActivity picker = (FragmentActivity) next(next(profiles));
        GridView grid = find(picker.getSupportFragmentManager(), ProfileV5SelectAvatarFragment.class).getView().findViewById(R.id.avatar_grid);
        // More than three avatars, so position 2 used below exists.
        assertTrue(grid.getAdapter().getCount() > 3);
        // the pick is written while the sync sends the default avatar that the picker set as it opened
        long id = Profile.getCurrentProfileInfo(profiles.getContentResolver()).getId();
        // Waits up to about five seconds, a millisecond at a time, for the picker's default avatar
        // to be marked unsent (2).
        for (int i = 0; i < 5000 && syncStatus(profiles, id) != 2; i++) {
            Thread.sleep(1);
        }
        // Held until the finally block, so work posted to the profile background handler waits
        // while the pick is made and the services are run.
        CountDownLatch held = holdTheBackgroundThread();
        try {
            // Position 2 is expected to give avatar id 3, the value the waits below look for.
            grid.performItemClick(null, 2, 2);
            runStartedServices();
            // Spins without sleeping for up to five seconds while the status is still 2, and stops
            // as soon as the change is taken.
            for (long end = System.currentTimeMillis() + 5000; syncStatus(profiles, id) == 2 && System.currentTimeMillis() < end; ) {
                // the sync takes the change as it starts
            }
        } finally {
            // Released in finally, so a failure above cannot leave the handler blocked for later
            // steps.
            held.countDown();
        }
        waitFor("the chosen avatar", () -> Profile.getAvatarId(id, profiles.getContentResolver()) == 3);
        waitFor("the sync's end", () -> !CloudUtils.getSyncManager().isSyncing());
        // Checked again after the sync ends, so a value from the cloud that reset the avatar would
        // fail here.
        assertEquals("the sync took the chosen avatar back", 3, Profile.getAvatarId(id, profiles.getContentResolver()));
    }

    /**
     * The rule runs for every test, but only the tests that set session to a LibrarySession on
     * own.server talk to its server.
     */
    @Rule
    public final LibrarySession.Cloud own = new LibrarySession.Cloud();

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void atAPhoneSizeTheAccountMenuProfilesParentalControlsAndAvatarsHaveRoom() throws Exception {
        // a cloud of its own: the child profile made here stays out of the other tests' account
        session = new LibrarySession(own.server);
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        TargetConfiguration.launchTarget(library, TargetConfiguration.Target.PROFILE, true);
        ProfileV5Activity profiles = (ProfileV5Activity) next(library);
        // The account menu may be added later than the screen, so it is waited for before its
        // views are read.
        waitFor("the account menu", () -> find(profiles.getSupportFragmentManager(), ProfileV5MainFragment.class) != null);
        View menu = find(profiles.getSupportFragmentManager(), ProfileV5MainFragment.class).getView();
        // Each room check fails with a message naming the view that lacks room.
        assertTrue("Sign out has no room", hasRoom(profiles, menu.findViewById(R.id.button_signout)));
        assertTrue("Gift cards has no room", hasRoom(profiles, menu.findViewById(R.id.gift_card_area)));
        ProfileV5ManageFragment manage = find(profiles.getSupportFragmentManager(), ProfileV5ManageFragment.class);
        ListView list = manage.getView().findViewById(R.id.gallery);
        // The own server's account starts with one profile, so the list has a single row.
        waitFor("the profile list", () -> list.getAdapter().getCount() == 1);
        assertTrue("the profile list has no room", hasRoom(profiles, list));
        chooseAction(manage, 0, R.string.menu_manage_change_profile_avatar);
        FragmentActivity picker = (FragmentActivity) next(next(profiles));
        GridView grid = find(picker.getSupportFragmentManager(), ProfileV5SelectAvatarFragment.class).getView().findViewById(R.id.avatar_grid);
        // The avatar grid is checked in the picker's own activity, not the profile screen.
        assertTrue("the avatar grid has no room", hasRoom(picker, grid));

        // a child profile's parental controls: its rows in a column above Done
        addChildKit(profiles, manage);
        // Row 1 is the child just added.
        chooseAction(manage, 1, R.string.menu_manage_parental_controls);
        FragmentActivity controls = (FragmentActivity) next(next(profiles));
        View done = controls.findViewById(R.id.middle_button);
        waitFor("Done", () -> done.isShown());
        ViewGroup rows = controls.findViewById(R.id.permission_items_group);
        // More than one row, so the column check below compares at least two.
        assertTrue(rows.getChildCount() > 1);
        assertTrue("Done has no room", hasRoom(controls, done));
        // the rows shown (a row under an unchecked one is hidden) stand in a column, each with room
        int bottom = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                assertTrue("permission row " + i + " has no room", hasRoom(controls, row));
                assertTrue("permission rows overlap", row.getTop() >= bottom);
                bottom = row.getBottom();
            }
        }
    }

    /** Signs in, adds a child in the profiles screen and opens that child's parental controls. */
    private ActivityController<ProfileActivity> openParentalControlsOfANewChild() throws Exception {
        // A server of its own for each call, since each call adds a child to the account.
        session = new LibrarySession(own.server);
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        TargetConfiguration.launchTarget(library, TargetConfiguration.Target.PROFILE, true);
        ProfileV5Activity profiles = (ProfileV5Activity) next(library);
        ProfileV5ManageFragment manage = find(profiles.getSupportFragmentManager(), ProfileV5ManageFragment.class);
        addChildKit(profiles, manage);
        chooseAction(manage, 1, R.string.menu_manage_parental_controls);
        // The intent the parental-controls launch started is taken and the activity built under a
        // controller, so the tests can recreate, pause and destroy it.
        ActivityController<ProfileActivity> controls = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(next(profiles)).getNextStartedActivity()).setup();
        return controls;
    }

    @Test
    public void parentalControlsMadeAgainFromTheirSavedStateStillCloseOnBack() throws Exception {
        ActivityController<ProfileActivity> controls = openParentalControlsOfANewChild();
        waitFor("Done", () -> controls.get().findViewById(R.id.middle_button).isShown());
        // as after a turn of the device: the activity is made again from its saved state
        controls.recreate();
        controls.get().onBackPressed();
        // isFinishing shows that back on the recreated activity still finishes it.
        assertTrue(controls.get().isFinishing());
    }

    @Test
    public void passcodeOfferMadeAgainAfterATurnStillEndsTheFlow() throws Exception {
        ActivityController<ProfileActivity> controls = openParentalControlsOfANewChild();
        // The dialog is shown under a tag through the fragment manager, so recreate restores it
        // along with the activity.
        ProfilePasscodeDialogFragment.newInstance(controls.get()).show(controls.get().getSupportFragmentManager(), "passcodeDialog");
        shadowOf(Looper.getMainLooper()).idle();
        // as after a turn of the device: the activity and its dialog are made again from their saved state
        controls.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controls.get().isFinishing());
    }

    /**
     * The latch's task takes the handler that postOnBgHandler posts to until countDown; an
     * interrupt just ends the wait and sets the flag again.
     */
    private static CountDownLatch holdTheBackgroundThread() {
        CountDownLatch held = new CountDownLatch(1);
        new ProfileBehavior().postOnBgHandler(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    @Test
    public void parentalControlsLeftWhileTheirProfileLoadsDoNotCrash() throws Exception {
        ActivityController<ProfileActivity> controls = openParentalControlsOfANewChild();
        CountDownLatch held = holdTheBackgroundThread();
        // as after a turn of the device the load starts again; the user leaves before it ends
        controls.recreate();
        // The activity is torn down while the load started by recreate waits behind the held task.
        controls.pause().stop().destroy();
        // After the release, a task posted behind the load and awaited shows the handler has run
        // everything queued before it.
        held.countDown();
        CountDownLatch loaded = new CountDownLatch(1);
        new ProfileBehavior().postOnBgHandler(loaded::countDown);
        loaded.await();
        // The idle delivers what the load posted back to the destroyed activity; the test passes
        // if nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inboxLinkOpensTheMessagesTabWhereAPushedMessageJoinsAndOpens() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        // handleDeepLink must accept the inbox link, and the profile screen opens on page 1 of its
        // pager.
        assertTrue(CommonLaunchUtils.handleDeepLink(library, "nook://www.books.example/app/inbox"));
        ProfileV5Activity profiles = (ProfileV5Activity) next(library);
        assertEquals(1, ((ViewPager) profiles.findViewById(R.id.profile_pager)).getCurrentItem());
        waitFor("the inbox", () -> find(profiles.getSupportFragmentManager(), InboxRootFragment.class) != null
                && find(profiles.getSupportFragmentManager(), InboxRootFragment.class).isResumed());
        View inbox = find(profiles.getSupportFragmentManager(), InboxRootFragment.class).getView();
        // The inbox starts empty, with its empty-state view shown.
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.empty_state_view).getVisibility());

        // a push that carries an inbox message: the receiver refreshes the inbox, which lists it
        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_ALERT, "New releases");
        push.putString(PushMessage.EXTRA_RICH_PUSH_ID, "msg-1");
        // The bundle carries the alert text and the rich push id, and the broadcast goes to the
        // push receiver.
        profiles.sendBroadcast(new Intent(AirshipReceiver.ACTION_PUSH_RECEIVED).putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, push));
        InboxFragment list = find(profiles.getSupportFragmentManager(), InboxFragment.class);
        // Waits until the inbox list holds the pushed message.
        waitFor("the pushed message", () -> list.getListAdapter().getCount() == 1);
        // The listed message's title is the push's alert text, and the empty-state view is hidden.
        assertEquals("New releases", ((RichPushMessage) list.getListAdapter().getItem(0)).getTitle());
        assertEquals(View.GONE, inbox.findViewById(R.id.empty_state_view).getVisibility());

        // its notification opened shows the message
        profiles.sendBroadcast(new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED).putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, push));
        Activity message = next(profiles);
        // Opening the notification starts the message activity for that push.
        assertTrue(message instanceof MessageActivity);
        // The rich push id reaches the message activity as an intent extra under this key.
        assertEquals("msg-1", message.getIntent().getStringExtra("bn.ereader.pushnotif.inbox.EXTRA_MESSAGE_ID_KEY"));
    }

    @Test
    public void signOutWipesTheDeviceAndStartsSetup() throws Exception {
        LibraryV2Activity library = signInToLibrary("reader@example.com", "ReadMore1");
        TargetConfiguration.launchTarget(library, TargetConfiguration.Target.PROFILE, true);
        ProfileV5Activity profiles = (ProfileV5Activity) next(library);
        // The account menu is waited for, since its Sign out button is clicked next.
        waitFor("the profile screen", () -> find(profiles.getSupportFragmentManager(), ProfileV5MainFragment.class) != null);
        find(profiles.getSupportFragmentManager(), ProfileV5MainFragment.class).getView().findViewById(R.id.button_signout).performClick();
        // the sign-out wipes the device's data and starts first-run setup
        Activity wipe = next(profiles);
        // Sign out first starts the activity that clears the app's data.
        assertTrue(wipe instanceof ClearNookDataActivity);
        // The wipe then starts the root activity of first-run setup, named here as a string.
        assertEquals("com.lorvoro.app.oobe.o.ORoot", shadowOf(wipe).getNextStartedActivity().getComponent().getClassName());
        // setup starts from nothing: the device no longer reads as provisioned
        assertFalse(AppSettingsUtils.isDeviceProvisioned(wipe));
        // another account signs in (the wipe took the setting that points the cloud calls at the stand-in)
        // and its library shows its own books, none of the first account's
        PreferenceManager.getDefaultSharedPreferences(wipe).edit().putString("BNCLOUD_URL", server.url()).commit();
        LibraryV2Activity kids = signInToLibrary("kids@example.com", "Picture22");
        // Waits until the second account's library shows one of its own titles.
        waitFor("the second account's books", () -> LibrarySession.shownTexts(kids).contains("A Field Guide to Clouds"));
        // A title of the first account must be absent, so none of its books outlived the wipe.
        assertFalse(LibrarySession.shownTexts(kids).contains("Notes on Rivers"));
    }
}

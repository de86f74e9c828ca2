/*
 * Robolectric tests of EpdLibraryV2Activity. openLibrary signs in, waits for the synced titles on
 * the home screen, builds the tabbed library and waits for its all-titles fragment and view.
 * listed then polls the fragment's RecyclerView for a LibraryCursorAdapter with a given item
 * count. The tests cover the listed titles, switching to and from the archive, leaving the screen
 * before a delayed settings pop-over, and the classic grid setting changing the view type that a
 * new library's LibraryViewModel reports.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType;
import com.lorvoro.lib.library.v4.LibraryViewModel;
import com.lorvoro.lib.library.widget.LibraryCursorAdapter;
import com.lorvoro.lib.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The e-paper tabbed library lists the signed-in account's titles from the products provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class TabbedLibraryTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    /**
     * Both fields are set by openLibrary. The controller is kept so a test can drive the
     * activity's lifecycle.
     */
    private LibrarySession session;
    private ActivityController<EpdLibraryV2Activity> controller;

    /** Signs in, waits for the first sync, and opens the tabbed library on its all titles tab. */
    private EpdLibraryV2Activity openLibrary() throws Exception {
        session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // Waits for a synced title on the home screen, so the tabbed library opens on a filled
        // provider.
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(home).contains("Notes on Rivers")));
        controller = Robolectric.buildActivity(EpdLibraryV2Activity.class).setup();
        EpdLibraryV2Activity library = controller.get();
        // Both the fragment and its view must exist, because listed looks up the RecyclerView
        // inside that view.
        assertTrue(session.waitFor(() -> library.getAllTitleFragment() != null
                && library.getAllTitleFragment().getView() != null));
        return library;
    }

    private boolean listed(EpdLibraryV2Activity library, int count) throws Exception {
        // Looks up the RecyclerView once. The wait then polls its adapter, which may be missing or
        // of another type at first.
        RecyclerView list = library.getAllTitleFragment().getView().findViewById(R.id.recycler_view);
        // Returns the wait's result instead of asserting, so each caller wraps it in assertTrue.
        // It returns false if the count never matches before the wait ends.
        return session.waitFor(() -> list.getAdapter() instanceof LibraryCursorAdapter
                && ((LibraryCursorAdapter) list.getAdapter()).getRealItemCount() == count);
    }

    @Test
    public void allTitlesTabListsTheAccountsTitles() throws Exception {
        EpdLibraryV2Activity library = openLibrary();
        assertTrue(listed(library, 2));
        List<String> shown = LibrarySession.shownTexts(library);
        assertTrue(shown.toString(), shown.contains("Notes on Rivers") && shown.contains("The Quiet Harbour"));
        // A third title that must not be listed in this tab.
        assertFalse(shown.contains("A Field Guide to Clouds"));
    }

    @Test
    public void archiveViewListsTheArchiveInTheAllTitlesTab() throws Exception {
        EpdLibraryV2Activity library = openLibrary();
        assertTrue(listed(library, 2));
        // nothing of this account is archived; Back leaves the archive
        library.viewArchive();
        assertTrue(listed(library, 0));
        library.onBackPressed();
        assertTrue(listed(library, 2));
    }

    @Test
    public void leavingTheLibraryRightAfterItsSettingsMenuOpensNoPopOver() throws Exception {
        EpdLibraryV2Activity library = openLibrary();
        assertTrue(shadowOf(library).clickMenuItem(R.id.action_settings));
        // the pop-over is due 500 ms later; the library is left before that
        controller.pause().stop().destroy();
        // Idling for 1 s passes the pop-over's 500 ms delay after the activity is destroyed. The
        // test has no assertion and passes as long as running the delayed work throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void classicGridTurnedOnInTheLibrarySettingsShowsTheLibraryAsAGrid() throws Exception {
        EpdLibraryV2Activity library = openLibrary();
        // A new library shows its all-titles tab as MOSAIC.
        assertEquals(LibraryConstants.ViewType.MOSAIC, allTitlesViewType(library));

        // the settings' Classic grid row shows with feature 57
        NookApplication.setFeatureEnabled(57, true);
        CommonLaunchUtils.openLibrarySettings(library);
        // The settings screen is the activity started by openLibrarySettings.
        SettingsActivity settings = (SettingsActivity) session.next(library);
        // Idling lets the settings fragment attach before its preference is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.for_fragment))
                .findPreference("pref_lib_classic_grid").performClick();

        // A newly built library reads the setting and reports GRID for its all-titles tab.
        assertEquals(LibraryConstants.ViewType.GRID, allTitlesViewType(Robolectric.buildActivity(EpdLibraryV2Activity.class).setup().get()));
    }

    /**
     * The ViewModel is scoped to the given activity. getValue returns whatever the LiveData holds
     * at that moment, which is null if nothing has been set yet.
     */
    private static LibraryConstants.ViewType allTitlesViewType(EpdLibraryV2Activity library) {
        return new ViewModelProvider(library).get(LibraryViewModel.class).getViewType(TitlesType.ALL).getValue();
    }
}

/*
 * Signs in and waits for the home grid to show its two initial titles. It then writes one product
 * row and a matching entitlement row for the current profile straight into the content provider,
 * as a sync files them. Finally it picks the videos category in the filter bar and expects the
 * inserted title to be the only one listed.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The library home's video category lists the account's videos (the video feature is on). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class VideoLibraryTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void videoCategoryListsTheAccountsFilm() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // Waiting for the initial two titles first means the later change in the grid can come
        // only from the inserted rows and the category pick.
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));

        // a film of the account's locker and the profile's entitlement to it, as the sync files them
        ContentValues film = new ContentValues();
        film.put("ean", "9780000000080");
        film.put("title", "Harbour Lights");
        film.put("product_type", 5);
        film.put("locker_delivery_id", 40080);
        film.put("luid", "40080");
        film.put("locker_status", "2");
        // Each of these columns gets the value "1"; the case asserts nothing about them and only
        // needs the row to be insertable.
        for (String column : new String[] {"product_code", "format_code", "purchase_status", "authors",
                "mainAuthorLastName", "publisher", "date_published", "date_added"}) {
            film.put(column, "1");
        }
        session.app.getContentResolver().insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, film);
        ContentValues entitled = new ContentValues();
        // The entitlement is keyed by the current profile's id, which ties the title to the
        // profile that signed in.
        entitled.put("profileId", Profile.getCurrentProfileInfo(session.app.getContentResolver()).getId());
        entitled.put("ean", "9780000000080");
        entitled.put("product_type", 5);
        entitled.put("isEntitled", 1);
        session.app.getContentResolver().insert(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI, entitled);

        // pick chooses the category by its visible label in the category_filters view, so the
        // label is read from the same string resource the screen uses.
        LibraryScreensTest.pick(home, R.id.category_filters, home.getString(R.string.videos_title));
        // equals requires the film to be the only title, so the two earlier titles must drop out
        // of the list; the current titles are the failure message.
        assertTrue(LibraryScreensTest.titles(home).toString(),
                session.waitFor(() -> LibraryScreensTest.titles(home).equals(List.of("Harbour Lights"))));
    }
}

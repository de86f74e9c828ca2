/*
 * Runs against the cloud test base. Wishes made before sign-in are stored under profile 0, and
 * after signing in each test waits until they show up under the new profile's id. The
 * conflict-merge test uses local data only and does not sign in. The first-sync test also checks
 * that the import receiver has disabled itself. It then primes the deferred-sample flags, calls
 * the receiver directly and collects the purchase broadcasts to see which eans were asked for.
 */
package com.lorvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.ConfigFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.model.ProfileHelper;

/**
 * What was wished for before an account existed is the profile's once the first sync of the new
 * account has completed; samples kept back until then are asked of the cloud, unless the locker has
 * the title.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportDeferredSamplesTest extends CloudTestBase {

    /**
     * Reads the ean column of every wishlist row for one profile; profile 0 holds the wishes kept
     * from before sign-in.
     */
    private static List<String> wishlist(Context context, long profileId) {
        List<String> eans = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Profiles.CONTENT_URI_WISHLIST, new String[] {"ean"},
                "profileId=?", new String[] {String.valueOf(profileId)}, null)) {
            while (c.moveToNext()) {
                eans.add(c.getString(0));
            }
        }
        return eans;
    }

    @Test
    public void aSecondConflictMergeAfterOnlyAnAddKeepsTheWish() {
        Context context = RuntimeEnvironment.getApplication();
        Profile.addToWishList(context, "9780000000017");
        Profile.removeFromWishList(context, "9780000000017");
        // The first merge follows an add and a remove of the same ean. The second follows only an
        // add, and that wish must still be under profile 0 afterwards.
        Profile.mergeDBAfterWishlistConflict(context);
        Profile.addToWishList(context, "9780000000024");
        Profile.mergeDBAfterWishlistConflict(context);
        assertTrue(wishlist(context, 0).contains("9780000000024"));
    }

    @Test
    public void aWishRemovedBeforeSignInIsNotImported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Profile.addToWishList(context, "9780000000017");
        Profile.addToWishList(context, "9780000000024");
        // Added and then removed before any account exists, so the import must leave it out.
        Profile.removeFromWishList(context, "9780000000024");
        signInToLibrary("reader@example.com", "ReadMore1");
        long profileId = ProfileHelper.getCurrentProfileId(context);
        // waitFor runs the main looper and the started services until the kept wish arrives, so
        // the absence check below comes after the import has run.
        waitFor("the deferred wishlist taken over", () -> wishlist(context, profileId).contains("9780000000017"));
        assertFalse(wishlist(context, profileId).contains("9780000000024"));
    }

    @Test
    public void firstSyncImportsTheDeferredWishlistAndSamples() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // with no profile yet the wish is kept for later, under profile 0
        Profile.addToWishList(context, "9780000000017");
        assertEquals(List.of("9780000000017"), wishlist(context, 0));

        signInToLibrary("reader@example.com", "ReadMore1");
        long profileId = ProfileHelper.getCurrentProfileId(context);
        waitFor("the deferred wishlist taken over", () -> wishlist(context, profileId).contains("9780000000017"));
        // The wishes are moved rather than copied, leaving profile 0 empty.
        assertTrue(wishlist(context, 0).isEmpty());
        // it runs once: the receiver turns itself off
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, ImportDeferredSampleReceiver.class)));

        // Waits until the locker holds this title, so the receiver counts it as owned.
        waitFor("the locker", () -> Products.newLockerProductFromEanBlocking(context, "9780000000011").isValid());
        ConfigFlags.setImportDeferredSamples(context, true);
        // Only one of the two kept-back eans is in the locker, so only the other should be asked
        // for.
        ConfigFlags.setDeferredSampleEans(context, Set.of("9780000000011", "9780000000035"));
        // The receiver is called directly rather than through a broadcast; by this point its
        // component is disabled.
        new ImportDeferredSampleReceiver().onReceive(context, new Intent("com.lorvoro.action.CLEAN_DEFERRED_SAMPLES"));
        // Robolectric records every sent broadcast; the purchase ones are filtered out and mapped
        // to their ean extra.
        List<String> asked = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.bn.nook.intent.action.do.purchase".equals(i.getAction()))
                .map(i -> i.getStringExtra("com.bn.intent.extra.do.purchase.ean")).collect(Collectors.toList());
        assertEquals(List.of("9780000000035"), asked);
        // Once done, the receiver empties the ean set and turns the import flag off.
        assertTrue(ConfigFlags.getDeferredSampleEans(context).isEmpty());
        assertFalse(ConfigFlags.isImportDeferredSamples(context));
    }
}

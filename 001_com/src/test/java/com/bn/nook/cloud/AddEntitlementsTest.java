/*
 * Signs in, waits until the sync entitles the current profile to a title, deletes that
 * entitlement, waits for it to go, and then inserts it again. A receiver for the assignment's done
 * broadcast is registered before the insert. Once it hears the broadcast, the test checks the
 * entitlement row again. The rule gives each run its own cloud server.
 */
package com.bn.nook.cloud;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.library.LibrarySession;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** A title given to a profile again (as the profile assignment does) is that profile's once more. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class AddEntitlementsTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    /**
     * Returns true when any entitlements row matches the profile and ean with isEntitled=1; the
     * try block closes the cursor.
     */
    private static boolean entitled(LibrarySession session, long profileId, String ean) {
        try (Cursor c = session.app.getContentResolver().query(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI,
                new String[] {"ean"}, "profileId=? AND ean=? AND isEntitled=1", new String[] {String.valueOf(profileId), ean}, null)) {
            return c.moveToFirst();
        }
    }

    @Test
    public void aTitleTakenFromAProfileIsGivenBack() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        session.signIn("reader@example.com", "ReadMore1");
        long profileId = Profile.getCurrentProfileInfo(session.app.getContentResolver()).getId();
        assertTrue("the sync entitled the profile", session.waitFor(() -> entitled(session, profileId, "9780000000011")));

        Entitlements.deleteEntitlements(session.app, profileId, Collections.singleton("9780000000011"));
        assertTrue(session.waitFor(() -> !entitled(session, profileId, "9780000000011")));
        // the profile assignment waits until the entitlements are in
        AtomicBoolean done = new AtomicBoolean();
        // The receiver is registered before the insert so that a broadcast sent quickly is not
        // missed; it is not exported, so only this app's broadcasts reach it.
        session.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.set(true);
            }
        }, new IntentFilter("com.bn.nook.intent.action.add.entitlements.done"), Context.RECEIVER_NOT_EXPORTED);
        Entitlements.insertEntitlements(session.app, Collections.singleton(
                new SyncManagerIface.EntitlementInfo(30001, "9780000000011", profileId, 1)));
        assertTrue("the assignment heard that it is done", session.waitFor(done::get));
        // This is checked once, without waiting: the row must already be in by the time the done
        // broadcast is heard.
        assertTrue("the title is the profile's again", entitled(session, profileId, "9780000000011"));
    }
}

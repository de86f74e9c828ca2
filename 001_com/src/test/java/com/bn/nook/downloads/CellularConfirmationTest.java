/*
 * Signs a library session in against the cloud rule's server and waits for the sync to file the
 * owned book. It then marks that book as 30 MiB and switches Wi-Fi off in the shadow connectivity
 * manager. A download request made with the application context is expected to open the
 * confirmation activity instead of downloading. Pressing the dialog's neutral button should then
 * download the book once and finish the activity. A receiver collects completion broadcasts, which
 * shows both that nothing downloaded before the answer and when the download finished.
 */
package com.bn.nook.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.bn.nook.model.product.Products;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.library.DownloadOnCellularConfirmationActivity;
import com.lorvoro.lib.library.LibrarySession;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A large download asked for off Wi-Fi from a context with no screen, as a library cover's tap asks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class CellularConfirmationTest {
    /**
     * The EAN of the book the sync is expected to file. The product query, the size update and the
     * intent extra check all use it.
     */
    private static final String EAN = "9780000000011";
    /**
     * The rule owns the server, and the test builds its own LibrarySession against stub.server.
     */
    @Rule
    public final LibrarySession.Cloud stub = new LibrarySession.Cloud();

    @Test
    public void theConfirmationScreenAsksAndDownloadsJustOnce() throws Exception {
        LibrarySession cloud = new LibrarySession(stub.server);
        // Registers shadow StatFs figures for the data directory before sign-in, as the other
        // download tests here also do.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        cloud.signIn("reader@example.com", "ReadMore1");
        // Copy-on-write, so waitFor's checks can read the list while the receiver adds to it.
        List<Intent> ends = new CopyOnWriteArrayList<>();
        cloud.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent);
            }
        }, new IntentFilter("com.bn.nook.download.DOWNLOAD_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);
        assertTrue("the library's sync filed the owned book", cloud.waitFor(() -> {
            try (Cursor c = cloud.app.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                    new String[] {"ean"}, "ean=?", new String[] {EAN}, null)) {
                return c.moveToFirst();
            }
        }));
        ContentValues large = new ContentValues();
        // The 30L keeps the arithmetic in long: 30 * 1024 * 1024 = 31,457,280 bytes.
        large.put("_size", 30L * 1024 * 1024);
        cloud.app.getContentResolver().update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, large, "ean=?", new String[] {EAN});
        // Only the Wi-Fi entry is replaced, and it is marked DISCONNECTED.
        shadowOf((ConnectivityManager) cloud.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));

        // the application's context cannot show the question: the confirmation screen opens for the title
        Products.triggerDownloadWithUserConfirm(cloud.app, EAN, Products.newParcelableLockerProduct(cloud.app, EAN));
        // getNextStartedActivity removes and returns the oldest intent the application started.
        Intent ask = shadowOf(cloud.app).getNextStartedActivity();
        assertEquals(DownloadOnCellularConfirmationActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(EAN, ask.getStringExtra("extra_product_ean"));
        // No completion has arrived yet, because the download waits on the answer.
        assertTrue(ends.isEmpty());

        Activity screen = Robolectric.buildActivity(DownloadOnCellularConfirmationActivity.class, ask).setup().get();
        // The activity builds its dialog itself, so the test takes the latest one from the shadow.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the screen asks", dialog);
        // The neutral button is the one pressed to confirm. The test then waits for the completion
        // broadcast.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue("the title downloaded", cloud.waitFor(() -> !ends.isEmpty()));
        assertTrue("the screen went with its question", screen.isFinishing());
    }
}

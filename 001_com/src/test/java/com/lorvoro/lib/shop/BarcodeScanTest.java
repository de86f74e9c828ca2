package com.lorvoro.lib.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cloudapi.CloudApiServer;

import com.bn.nook.views.EmptyStateView;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.shop.V2.BarcodeEmptyResultActivity;
import com.lorvoro.lib.shop.V2.BarcodeResultActivity;
import com.lorvoro.lib.shop.V2.ResultsV2Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A barcode scan from the shop's results screen: the scanner looks its EAN up and opens the barcode
 * results screen, which lists the catalogue's title with that EAN, or, for one the catalogue does
 * not hold, the barcode empty result screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class BarcodeScanTest {
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    /** The results screen's barcode menu item, and the scanner (its camera a stand-in) reading the EAN. */
    private static Activity scan(LibrarySession cloud, ResultsV2Activity from, String ean) throws Exception {
        shadowOf(from).clickMenuItem(R.id.action_barcode_scan);
        Activity scanner = cloud.next(from);
        ((EditText) scanner.findViewById(android.R.id.edit)).setText(ean);
        scanner.findViewById(android.R.id.button1).performClick();
        return cloud.next(scanner);
    }

    @Test
    public void aScannedBarcodeListsItsTitleOrShowsTheEmptyResult() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResultsV2Activity results = ShopResultsScreenTest.search(cloud, home, "river");

        RecyclerView list = ((BarcodeResultActivity) scan(cloud, results, "9780000000028")).findViewById(R.id.recycler_view);
        assertTrue(ShopResultsScreenTest.titles(list).toString(),
                cloud.waitFor(() -> ShopResultsScreenTest.titles(list).equals(List.of("Notes on Rivers"))));

        Activity none = scan(cloud, results, "9780000009999");
        assertTrue(none.getClass().getName(), none instanceof BarcodeEmptyResultActivity);
        EmptyStateView empty = none.findViewById(R.id.empty_state_view);
        assertEquals(EmptyStateView.EmptyStateCategory.EMPTY_SEARCH, empty.getCategory());
    }
}

package com.lorvoro.lib.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cloudapi.CloudApiServer;

import com.bn.nook.views.EmptyStateView;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.library.LibrarySession;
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
 * A barcode scan from the shop's results screen: the scanner hands its EAN on to the barcode results
 * screen, which lists the catalogue's title with that EAN, or shows its empty state for one the
 * catalogue does not hold.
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

    /** The results screen's barcode menu item, and the scanner (a stand-in) reading the EAN. */
    private static BarcodeResultActivity scan(LibrarySession cloud, ResultsV2Activity from, String ean) throws Exception {
        shadowOf(from).clickMenuItem(R.id.action_barcode_scan);
        Activity scanner = cloud.next(from);
        ((EditText) scanner.findViewById(android.R.id.edit)).setText(ean);
        scanner.findViewById(android.R.id.button1).performClick();
        return (BarcodeResultActivity) cloud.next(scanner);
    }

    @Test
    public void aScannedBarcodeListsItsTitleOrShowsTheEmptyState() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResultsV2Activity results = ShopResultsScreenTest.search(cloud, home, "river");

        RecyclerView list = scan(cloud, results, "9780000000028").findViewById(R.id.recycler_view);
        assertTrue(ShopResultsScreenTest.titles(list).toString(),
                cloud.waitFor(() -> ShopResultsScreenTest.titles(list).equals(List.of("Notes on Rivers"))));

        BarcodeResultActivity none = scan(cloud, results, "9780000009999");
        EmptyStateView empty = none.findViewById(R.id.empty_state_view);
        assertTrue(cloud.waitFor(() -> empty.getCategory() == EmptyStateView.EmptyStateCategory.EMPTY_SEARCH));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(List.of(), ShopResultsScreenTest.titles(none.findViewById(R.id.recycler_view)));
    }
}

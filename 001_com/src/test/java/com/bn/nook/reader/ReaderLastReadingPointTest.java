/*
 * One test sets up a four-chapter library book and stores a reading position on page 4 in the
 * cloud for the current profile. It waits until the test server holds that position, then launches
 * the reader through ReaderUtils, and the book opens on page 1. A Wi-Fi connectivity broadcast
 * then makes the reader ask the cloud for the position. The test waits for the confirmation dialog
 * and checks that its body names pages 1 and 4 and that its go button names page 4.
 */
package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** A library book opened on page 1 while the cloud holds page 4 of it from another device. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLastReadingPointTest extends ReaderTestBase {
    /**
     * The same EAN ties together the library entry, the cloud position and the launch.
     */
    private static final String EAN = "9780000000045";

    @Test
    public void theOtherDevicesPromptNamesBothPagesByNumber() throws Exception {
        // The intent this returns is not used; the book is launched through the library below
        // instead.
        readerIntent();
        new File(app.getExternalFilesDir(null), "B&N Downloads").mkdirs();
        // Four chapters give the book a page 4 for the cloud position to point at.
        File file = ReaderFilterTest.writeEpub(new File(app.getExternalFilesDir(null), "B&N Downloads/four.epub"),
                "One", "Two", "Three", "Four");
        fileInLibrary(app, EAN, file, 40009);
        // The position is stored under the current profile's id.
        long profileId = Profile.getCurrentProfileInfo(app.getContentResolver()).getId();
        // The position points into c4.xhtml as page 4 and carries the current time.
        CloudHandler.updateReadingPosition(app, EAN, profileId, "OEBPS/c4.xhtml#point(/1/2:0)", 4, 0, false,
                System.currentTimeMillis(), 0);
        // Waits until the server holds a position for the account, so the reader's later request
        // finds it.
        waitFor("the position in the cloud", () -> !server.readPositions("reader@example.com").isEmpty());

        ReaderUtils.launchReader(app, Products.newParcelableLockerProduct(app, EAN));
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The launch is recorded, not performed, so the reader is built from this intent on the
        // next line.
        Intent open = shadowOf(app).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        // The book opens on page 1: opening alone does not move to the cloud's page.
        runUntil(() -> reader.isBookOpen() && Integer.valueOf(1).equals(reader.getCurrentPageNumber()));
        // Wi-Fi comes up: the reader asks the cloud for the book's position
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        // Waits for a dialog that contains the confirmation body, not merely any latest dialog.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.common_conf_body) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The expected text comes from the same string resource filled with "1" and "4", so the
        // check is on the page numbers rather than the wording.
        assertEquals(app.getString(R.string.last_read_conf_text_str, "1", "4"),
                ((TextView) prompt.findViewById(R.id.common_conf_body)).getText().toString());
        assertEquals("Go to page 4", ((TextView) prompt.findViewById(R.id.common_conf_button_go)).getText().toString());
        // The dialog's checkbox is hidden for this prompt.
        assertEquals(View.GONE, prompt.findViewById(R.id.common_conf_checkbox).getVisibility());
    }
}

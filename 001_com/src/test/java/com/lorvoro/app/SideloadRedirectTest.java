/*
 * Checks that a document Uri opened in SideloadDocumentRedirectActivity is read through the
 * content resolver, copied into the app's files and handed to the reader. It also checks that a
 * document id that climbs with parent segments is refused. Setup signs in through the base class,
 * grants storage, gives Environment an external dir, and empties the queue of started activities,
 * so the tests see only what the redirect starts. Both tests go through the open helper.
 */
package com.lorvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.bn.nook.reader.ReaderFilterTest;
import com.lorvoro.app.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/**
 * A document of the device's storage, handed on by the permission screen: it is copied into the
 * app's storage and opens in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SideloadRedirectTest extends CloudTestBase {
    /**
     * Set in setup after sign-in, then used by the helper and by both tests.
     */
    private Application app;

    @Before
    public void signedInWithStorage() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the redirect runs with storage access already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // the storage-manager check reads the first storage volume
        ShadowEnvironment.addExternalDir("sdcard");
        // The loop body is empty: each getNextStartedActivity call removes one queued intent, so
        // the loop ends once the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens that signing in opened
        }
    }

    private SideloadDocumentRedirectActivity open(String documentId) throws Exception {
        File book = ReaderFilterTest.writeEpub(new File(app.getCacheDir(), "small.epub"));
        // Uri.encode also escapes the colon and slashes, so "primary:Books/small.epub" becomes the
        // single segment "primary%3ABooks%2Fsmall.epub".
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(documentId));
        // openInputStream on this Uri now returns the file's stream, which can be read only once.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(book));
        SideloadDocumentRedirectActivity redirect = Robolectric.buildActivity(SideloadDocumentRedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, uri, app, SideloadDocumentRedirectActivity.class)).setup().get();
        // Finishing marks the end of loading, whether it succeeded or failed; both tests rely on
        // this before they assert.
        waitFor("the document to load", redirect::isFinishing);
        return redirect;
    }

    @Test
    public void documentIsCopiedAndOpensInTheReader() throws Exception {
        open("primary:Books/small.epub");
        // The copy keeps the document's path below the storage root, so "primary:Books/small.epub"
        // lands at Digital Editions/Books/small.epub inside filesDir.
        assertTrue(new File(app.getFilesDir(), "Digital Editions/Books/small.epub").isFile());
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bn.nook.r2reader.ReaderLauncherActivity", reader.getComponent().getClassName());
        assertFalse(android.text.TextUtils.isEmpty(reader.getStringExtra("ean")));
    }

    @Test
    public void pathLeavingTheStorageFolderIsRefused() throws Exception {
        // Joined as written, Digital Editions/../../small.epub would resolve to the parent of
        // filesDir, which is exactly where the last assertion checks that nothing was written.
        open("primary:../../small.epub");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.unable_to_open_book)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(app.getFilesDir().getParentFile(), "small.epub").exists());
    }
}

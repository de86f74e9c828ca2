package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bn.nook.model.product.Products;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.commonui.CredCheckerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A file that can't be read as a book, sent to the main reader the way a book is (a VIEW intent
 * from another app), gets the engine's error, and the reader shows its error dialog, whose OK
 * closes the reader; a sideloaded book whose licence asks for the user's credentials shows the
 * credentials form instead, which opens it with the credentials that the licence names.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderOpenErrorTest extends MainReaderTestBase {

    @Test
    public void damagedBookShowsTheReadersError() throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, sendToReader(damaged("damaged.epub"))).setup().get();
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(reader.isBookOpen());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals(reader.getString(R.string.error_cannot_open_book), message);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void damagedLibraryBookShowsTheReadersError() throws Exception {
        sendToReader(book("whole.epub"));
        // a library title's file is under the downloads folder
        new File(app.getExternalFilesDir(null), "B&N Downloads").mkdirs();
        fileInLibrary(app, "9780000000044", damaged("B&N Downloads/damaged.epub"), 40008);
        ReaderUtils.launchReader(app, Products.newParcelableLockerProduct(app, "9780000000044"));
        waitFor("the reader's start", () -> shadowOf(app).peekNextStartedActivity() != null);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reader.isBookOpen());
        assertEquals(reader.getString(R.string.error_redownload_book), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** An EPUB whose package names content documents that it does not hold. */
    private File damaged(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
             ZipFile book = new ZipFile(book("whole.epub"))) {
            for (String entry : new String[] {"mimetype", "META-INF/container.xml", "OEBPS/content.opf"}) {
                zip.putNextEntry(new ZipEntry(entry));
                book.getInputStream(book.getEntry(entry)).transferTo(zip);
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void bookThatAsksForCredentialsOpensWithTheOnesItsLicenceNames() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "locked.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
             ZipFile book = new ZipFile(book("whole.epub"))) {
            for (ZipEntry entry : Collections.list(book.entries())) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                book.getInputStream(entry).transferTo(zip);
                zip.closeEntry();
            }
            // a licence that names the pass hash of the name "Ann Reader" and the card 4111111111111111
            zip.putNextEntry(new ZipEntry("META-INF/rights.xml"));
            zip.write("<rights><passHash>fa2e62eca6c6a6971e79218a37d8d545afaaa171</passHash></rights>"
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, sendToReader(file)).setup().get();
        CredCheckerView form = credentialsForm(reader);
        assertFalse(reader.isBookOpen());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // a wrong card: the unlock fails, and the form asks again
        unlock(form, "Ann Reader", "4000000000000002");
        waitFor("the unlock's failure", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(reader.getString(R.string.error_unlock_failed), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form = credentialsForm(reader);
        assertFalse(reader.isBookOpen());

        // the name and card that the licence names open the book
        unlock(form, "Ann Reader", "4111111111111111");
        waitFor("the book to open", reader::isBookOpen);
        assertFalse(reader.isFinishing());
    }

    private CredCheckerView credentialsForm(ReaderActivity reader) throws InterruptedException {
        CredCheckerView[] form = new CredCheckerView[1];
        waitFor("the credentials form", () -> {
            form[0] = ReaderBookmarkTest.find(reader.getReaderMainView(), CredCheckerView.class);
            return form[0] != null && form[0].getVisibility() == View.VISIBLE;
        });
        return form[0];
    }

    /** Types into the form's name and card fields, which it shows for a book's licence. */
    private static void unlock(CredCheckerView form, String name, String card) {
        for (int field : new int[] {R.id.user_name_edit_text, R.id.user_creditcard_edit_text}) {
            assertEquals(View.VISIBLE, form.findViewById(field).getVisibility());
        }
        ((EditText) form.findViewById(R.id.user_name_edit_text)).setText(name);
        ((EditText) form.findViewById(R.id.user_creditcard_edit_text)).setText(card);
        form.findViewById(R.id.user_credentials_button_unlock).performClick();
    }
}

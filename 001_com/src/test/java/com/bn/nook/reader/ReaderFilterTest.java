/*
 * The class writes small EPUB files as ZIP archives, and other tests reuse the public writeEpub
 * helpers. Its one test writes such a file to the app's external files folder and sends a VIEW
 * intent with the EPUB MIME type to ReaderFilterActivity. It then pumps the UI, background and
 * main-looper work in bounded rounds until an activity starts or the filter finishes. Finally it
 * checks the launch intent that the application recorded.
 */
package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bn.nook.reader.activities.ReaderFilterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A book opened from another app's VIEW intent becomes a sideloaded item and opens in its reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFilterTest {

    /** Writes a two-chapter EPUB. */
    public static File writeEpub(File file) throws IOException {
        // The default book has two chapters titled One and Two.
        return writeEpub(file, "One", "Two");
    }

    /** An EPUB of empty chapters c1.xhtml, c2.xhtml, ... with these titles. */
    public static File writeEpub(File file, String... titles) throws IOException {
        // Manifest and spine are filled in the same pass, so item i and itemref i share the id
        // "c"+i, and the spine order is the reading order. For example, titles One and Two give c1
        // → c1.xhtml and c2 → c2.xhtml.
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        for (int i = 1; i <= titles.length; i++) {
            manifest.append("<item id=\"c" + i + "\" href=\"c" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c" + i + "\"/>");
        }
        // try-with-resources closes the stream, which writes the archive's central directory; a
        // file read before the close would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first, where EPUB readers look for it.
            put(zip, "mimetype", "application/epub+zip");
            // The container file names OEBPS/content.opf, which is the package document written
            // next; the two paths must match.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // Title and creator are fixed for every book written here, whatever the chapter titles
            // are.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Small Book</dc:title>"
                    + "<dc:creator>A. Writer</dc:creator></metadata><manifest>" + manifest + "</manifest>"
                    + "<spine>" + spine + "</spine></package>");
            // The loop counts from 1 to match the file names, so chapter i takes titles[i - 1];
            // each body is empty.
            for (int i = 1; i <= titles.length; i++) {
                put(zip, "OEBPS/c" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + titles[i - 1]
                        + "</title></head><body/></html>");
            }
        }
        return file;
    }

    /**
     * A ZipOutputStream holds one open entry at a time, so each entry is opened, filled with UTF-8
     * bytes and closed before the next.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    @Test
    public void viewIntentOpensTheFileInTheReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants external-storage read permission to the app before the file is written and the
        // filter runs.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File book = writeEpub(new File(app.getExternalFilesDir(null), "small.epub"));
        // setDataAndType on the next line sets the type and data together, because calling setType
        // alone would clear the data set here.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book), app, ReaderFilterActivity.class);
        view.setDataAndType(Uri.fromFile(book), "application/epub+zip");

        ReaderFilterActivity filter = Robolectric.buildActivity(ReaderFilterActivity.class, view).setup().get();
        // Runs at most 50 rounds, each running UI tasks including delayed ones, the background
        // scheduler and the main looper. It stops early once an activity has started or the filter
        // is finishing.
        for (int i = 0; i < 50 && shadowOf(app).peekNextStartedActivity() == null && !filter.isFinishing(); i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Robolectric.flushBackgroundThreadScheduler();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The launch is recorded on the application, so it is read from the application's shadow
        // rather than the filter's.
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertNotNull(reader);
        // ReaderUtils opens an EPUB (application/epub+zip) in the EPUB reader's launcher
        assertEquals("com.bn.nook.r2reader.ReaderLauncherActivity", reader.getComponent().getClassName());
        // A non-empty ean extra shows the file was given an identifier before the reader was
        // started.
        assertFalse(android.text.TextUtils.isEmpty(reader.getStringExtra("ean")));
        // The filter finishes once it has handed the file to the reader.
        assertTrue(filter.isFinishing());
    }
}

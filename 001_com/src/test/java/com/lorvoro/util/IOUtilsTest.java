/*
 * Checks IOUtils' zip extraction, directory copy and file writing and reading on files under a
 * JUnit temporary folder. zip builds an in-memory archive from alternating entry names and
 * contents; the first test extracts such an archive and checks where its entries land and that
 * nothing else stays, the second writes, appends, copies a tree and overwrites the copy.
 */
package com.lorvoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The start unpacks the bundled shop and sign-in pages from a zip asset and reads their versions
 */
@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {
    /**
     * Gives each test a fresh root directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments come in name and content pairs: zip("a", "1") yields one entry "a" holding the
     * UTF-8 bytes of "1".
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void extractsAZipStreamInsideTheTargetOnlyAndRemovesTheCopy() throws IOException {
        File target = new File(tmp.getRoot(), "temp");
        // The third entry's "../" prefix points one level above the target folder, into the
        // temporary root.
        byte[] bundle = zip("Shop/.env", "VERSION=5.2.1\n", "Shop/index.html", "<html/>", "../outside.txt", "x");

        String path = IOUtils.extractZip(new ByteArrayInputStream(bundle), null, target.getPath());

        assertEquals(target.getPath(), path);
        // The .env line "VERSION=5.2.1\n" splits at "=" into "VERSION" and "5.2.1\n", and trim
        // drops the newline.
        assertEquals("5.2.1", IOUtils.readFile(target + "/Shop/.env").split("=")[1].trim());
        assertTrue(new File(target, "Shop/index.html").exists());
        // The entry leading outside the target must not be written to the temporary root.
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
        String[] left = target.list();
        // Only the Shop folder remains in the target, so no other file from the extraction is left
        // beside it.
        assertEquals(1, left.length);
        assertEquals("Shop", left[0]);
    }

    @Test
    public void copiesAFolderTreeAndRewritesAFile() throws IOException {
        File src = tmp.newFolder("Shop");
        new File(src, "js").mkdirs();
        IOUtils.writeFile(src + "/js/app.js", false, "a");
        // The second write appends, so the file holds "ab" before the copy.
        IOUtils.writeFile(src + "/js/app.js", true, "b");
        // The parent "files" does not exist yet, so copyDirectory has to create the whole path.
        File dest = new File(tmp.getRoot(), "files/Shop");

        IOUtils.copyDirectory(src, dest);

        assertEquals("ab", IOUtils.readFile(dest + "/js/app.js"));
        // Passing false overwrites instead of appending, so the copy then holds only "c".
        IOUtils.writeFile(dest + "/js/app.js", false, "c");
        assertEquals("c", IOUtils.readFile(dest + "/js/app.js"));
    }
}

/*
 * Builds epub zips in code, an edition with a newsmap.xml and a replica item with a
 * replicaMap.xml, and checks the section-list screens built from them. On the phone path, files
 * are sideloaded through a granted folder and opened from library tiles into SectionListActivity.
 * On the e-paper path, with the device model set through ShadowBuild, a VIEW intent to
 * ReaderFilterActivity leads to EpdSectionListActivity. Both paths check that picking a section
 * swaps the article list and that an article starts ReaderActivity at the article's path. The
 * first two tests turn feature 36 off again in a finally block, even when an assertion fails.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.activities.ReaderFilterActivity;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.newspaper.EpdSectionListActivity;
import com.lorvoro.lib.newspaper.SectionListActivity;
import com.lorvoro.scanner.FolderDocumentsProvider;
import com.lorvoro.scanner.SideloadTest;

import app.settings.SettingsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A newspaper edition opened on an e-paper device shows its sections and articles; on a phone an
 * edition and a replica item from the library list theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class NewspaperSectionListTest {
    /**
     * Supplies the server for the phone test's sign-in. The e-paper tests do not sign in.
     */
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    /** An edition with two sections, as its news map tells them. */
    private static File writeEdition(File file) throws Exception {
        String[][] entries = {{"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>The Daily</dc:title></metadata><manifest>"
                        + "<item id=\"n1\" href=\"news1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"n2\" href=\"news2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"s1\" href=\"sport1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"n1\"/><itemref idref=\"n2\"/><itemref idref=\"s1\"/></spine></package>"},
                {"OEBPS/newsmap.xml", "<?xml version=\"1.0\"?><newsmap><publication date=\"2026-12-16\">The Daily</publication>"
                        + "<section href=\"news.xhtml\"><title>News</title>"
                        + "<article href=\"news1.xhtml\"><headline>Harbour reopens</headline><summary>The quay is mended.</summary></article>"
                        + "<article href=\"news2.xhtml\"><headline>River rises</headline></article></section>"
                        + "<section href=\"sport.xhtml\"><title>Sport</title>"
                        + "<article href=\"sport1.xhtml\"><headline>Rowing final</headline></article></section></newsmap>"},
                {"OEBPS/news1.xhtml", "<html><body>Harbour</body></html>"},
                {"OEBPS/news2.xhtml", "<html><body>River</body></html>"},
                {"OEBPS/sport1.xhtml", "<html><body>Rowing</body></html>"}};
        return writeZip(file, entries);
    }

    /** A replica item whose map lists one article under its title. */
    private static File writeReplica(File file) throws Exception {
        String[][] entries = {{"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/pub.opf\""
                        + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OPS/pub.opf", "<package><metadata/><manifest/><spine/></package>"},
                {"OPS/replicaMap.xml", "<ReplicaMap><Title>Weekly Replica</Title><Pages/><Articles>"
                        + "<Article file=\"inside.html\" id=\"a1\"><title>Inside story</title></Article></Articles></ReplicaMap>"},
                {"OPS/inside.html", "<html><body>Inside</body></html>"}};
        return writeZip(file, entries);
    }

    /** Writes the entries, each a name and its text, to the file as a zip. */
    private static File writeZip(File file, String[][] entries) throws Exception {
        // Entries are written in array order, each text encoded as UTF-8. ZipOutputStream rejects
        // a repeated entry name with a ZipException. Closing the stream writes the zip's
        // directory, so the file is complete only after the try block exits.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** Taps the item's tile in the library, and opens the section list that the launch starts. */
    private static Activity openFromLibrary(LibrarySession session, Activity home, String title) throws Exception {
        // Asserts that the launch opens the phone section list, SectionListActivity, rather than
        // the reader.
        SideloadTest.tap(home, title);
        Activity list = session.next(home);
        assertEquals(SectionListActivity.class, list.getClass());
        return list;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls up to 250 times. Each round idles the main looper by 100 ms and sleeps 20 ms of
        // real time, so background threads can progress. That is about 5 s of real time and 25 s
        // of looper time at most.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checks the condition once more after the loop, so a timeout fails with a message naming
        // what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    @Test
    @Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
    public void onAPhoneAnEditionAndAReplicaListTheirSectionsAndArticles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers free space for the files directory and grants storage reading before the scan.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        SideloadTest.bindScanner(app);
        // Feature 36 is on for the whole test body and turned off in the finally block below.
        NookApplication.setFeatureEnabled(36, true);
        try {
            // the user copies an edition and a replica item to the granted NOOK folder, and the scanner files them
            File storage = new File(app.getCacheDir(), "storage");
            new File(storage, "NOOK").mkdirs();
            // The library shows each sideloaded file by its name without the extension, which is
            // what the wait below looks for.
            writeEdition(new File(storage, "NOOK/daily-enhsNP-1.epub"));
            writeReplica(new File(storage, "NOOK/9780000000019_drp.epub"));
            SettingsHelper.putString(app, "contentUriNookFolder", FolderDocumentsProvider.grant(storage, "NOOK").toString());
            ActivityHelper.sendBroadcast(app, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
            assertTrue(session.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                // containsAll rather than equality, because the account's synced titles are listed
                // too.
                return LibraryScreensTest.titles(home).containsAll(List.of("daily-enhsNP-1", "9780000000019_drp"));
            }));

            Activity list = openFromLibrary(session, home, "daily-enhsNP-1");
            // The list opens showing both section titles and the first section's first headline.
            waitFor("the sections", () -> LibrarySession.shownTexts(list).containsAll(List.of("News", "Sport", "Harbour reopens")));
            // a section shows its articles, and an article opens in the reader
            ListView sections = list.findViewById(R.id.section_list);
            // Position 1 is Sport, the second section in the newsmap. Clicking it replaces News's
            // articles with Rowing final.
            sections.performItemClick(null, 1, sections.getItemIdAtPosition(1));
            List<String> shown = LibrarySession.shownTexts(list);
            assertTrue(shown.toString(), shown.contains("Rowing final") && !shown.contains("Harbour reopens"));
            ListView articles = list.findViewById(R.id.article_list);
            // Position 0 of Sport's list is its only article. The reader receives the article's
            // href joined to the package's OEBPS folder.
            articles.performItemClick(null, 0, articles.getItemIdAtPosition(0));
            Intent reader = shadowOf(list).getNextStartedActivity();
            assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
            assertEquals("OEBPS/sport1.xhtml", reader.getStringExtra("goto_location"));

            // a replica item (the DRP reader's feature off) lists its articles under its title
            Activity replica = openFromLibrary(session, home, "9780000000019_drp");
            // Opens the replica tile on the same home screen after returning from the edition.
            waitFor("the replica's section", () -> LibrarySession.shownTexts(replica).containsAll(List.of("Weekly Replica", "Inside story")));
        } finally {
            NookApplication.setFeatureEnabled(36, false);
        }
        // Waits for the session's sync to end; this runs after the feature flag is reset.
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void editionOpensOnItsArticlesAndASectionsArticleOpensInTheReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Sets the model string that the launch code treats as an e-paper device. This test runs
        // without signing in.
        ShadowBuild.setModel("BNRV700");
        NookApplication.setFeatureEnabled(36, true);
        try {
            // another app hands the edition to the reader, whose launch code opens the section list
            File edition = writeEdition(new File(app.getExternalFilesDir(null), "daily-enhsNP-1.epub"));
            Intent view = new Intent(Intent.ACTION_VIEW).setClass(app, ReaderFilterActivity.class)
                    .setDataAndType(Uri.fromFile(edition), "application/epub+zip");
            Robolectric.buildActivity(ReaderFilterActivity.class, view).setup();
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // still returns it.
            waitFor("the section list's start", () -> shadowOf(app).peekNextStartedActivity() != null);
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(EpdSectionListActivity.class.getName(), open.getComponent().getClassName());

            Activity list = Robolectric.buildActivity(EpdSectionListActivity.class, open).setup().get();
            // The screen opens on the first section, News.
            waitFor("the first section's articles", () -> LibrarySession.shownTexts(list).contains("Harbour reopens"));
            List<String> shown = LibrarySession.shownTexts(list);
            // Both of News's headlines and the page indicator from R.string.page_numbers formatted
            // with 1 and 1 are shown, and nothing from Sport.
            assertTrue(shown.toString(), shown.contains("River rises") && shown.contains(list.getString(R.string.page_numbers, 1, 1)));
            assertFalse(shown.contains("Rowing final"));

            // the sections menu lists the sections; a picked one shows its articles
            shadowOf(list).clickMenuItem(R.id.action_sections);
            ListView sections = list.findViewById(R.id.section_list);
            assertTrue(LibrarySession.shownTexts(list).containsAll(List.of("News", "Sport")));
            // Position 1 picks Sport, as on the phone.
            sections.performItemClick(null, 1, sections.getItemIdAtPosition(1));
            shown = LibrarySession.shownTexts(list);
            assertTrue(shown.toString(), shown.contains("Rowing final") && !shown.contains("Harbour reopens"));

            // an article opens the edition in the reader at the article
            ListView articles = list.findViewById(R.id.article_list);
            articles.performItemClick(null, 0, articles.getItemIdAtPosition(0));
            Intent reader = shadowOf(list).getNextStartedActivity();
            assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
            assertEquals("OEBPS/sport1.xhtml", reader.getStringExtra("goto_location"));
            // The reader receives the same file URI that the section list was opened with.
            assertEquals(open.getData(), reader.getData());
        } finally {
            NookApplication.setFeatureEnabled(36, false);
        }
    }

    /** An article whose image names no file leaves the rest of the edition listed. */
    @Test
    public void anArticleImageWithoutItsFileStillListsTheEdition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("BNRV700");
        // The zip holds only newsmap.xml, with no mimetype, container or package file. Its one
        // article has an empty image element.
        File edition = writeZip(new File(app.getExternalFilesDir(null), "daily-enhsNP-2.epub"), new String[][] {
                {"OEBPS/newsmap.xml", "<newsmap><publication date=\"2026-12-16\">The Daily</publication><section href=\"news.xhtml\">"
                        + "<title>News</title><article href=\"news1.xhtml\"><headline>Harbour reopens</headline><image/></article></section></newsmap>"}});
        // the intent the reader's launch code sends for an edition on an e-paper device
        Intent open = new Intent(app, EpdSectionListActivity.class).setData(Uri.fromFile(edition));
        Activity list = Robolectric.buildActivity(EpdSectionListActivity.class, open).setup().get();
        waitFor("the edition's article", () -> LibrarySession.shownTexts(list).contains("Harbour reopens"));
    }
}

/*
 * Robolectric tests of the Readium-based reader. makeEpub writes a small two-chapter EPUB 3 into
 * the app's files directory. openController then takes the same hops as the library: a bare
 * Activity calls ReaderUtils.launchReader, the intent it starts builds ReaderLauncherActivity, and
 * that one's intent builds ReaderActivity. navigator finds the NookEpubNavigatorFragment, through
 * which tests read the current locator, decorations and page preferences. Much of the reader's
 * work finishes later, so nextStarted, await and awaitSearch poll the main looper with short
 * sleeps for up to 500 rounds. A Before/After pair collects uncaught throwables and fails a test
 * on those thrown from reader code.
 */
package com.bn.nook.r2reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ReaderUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Readium EPUB reader: a small EPUB that the library hands to the reader opens in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadiumReaderTest {
    /** What the coroutines and threads threw and nothing caught (the app's crash handler has no default handler here). */
    static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    @org.junit.Before
    public void catchUncaught() {
        // Replaces the JVM-wide default handler before every test, so each test's throwables land
        // in the list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    @After
    public void nothingUncaught() throws Exception {
        // Screens still open are left first, so anything they throw on the way out is also
        // checked.
        com.bn.nook.reader.MainReaderTestBase.leaveScreens();
        // Copied and then cleared, so the next test starts with an empty list and this scan works
        // on a fixed one.
        List<Throwable> thrown = new ArrayList<>(uncaught);
        uncaught.clear();
        for (Throwable e : thrown) {
            java.io.StringWriter trace = new java.io.StringWriter();
            // The whole printed trace, causes included, is searched as text for the reader's
            // package names.
            e.printStackTrace(new java.io.PrintWriter(trace));
            // Other parts of the app run background work of their own; the reader's must not fail.
            if (trace.toString().contains("r2reader") || trace.toString().contains("at app.reader.")) {
                throw new AssertionError("uncaught", e);
            }
        }
    }

    /** A two-chapter EPUB 3 with a navigation document; the name makes it another file (another EAN) than the other tests' books. */
    static File makeEpub(String name) throws Exception {
        // The file goes straight into filesDir under name; a name with a folder in it needs that
        // folder to exist already.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The name is also written as the zip comment, so books with the same entries still
            // differ in their bytes.
            zip.setComment(name);
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // An EPUB 3 package: identifier, title "Small Book" (the first test expects it as the
            // toolbar title), language, a nav item, and a spine of ch1 then ch2.
            put(zip, "OEBPS/book.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">urn:test:small</dc:identifier>"
                    + "<dc:title>Small Book</dc:title><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // The toc nav lists both chapters by their headings, which the contents panel shows as
            // chapter names.
            put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                    + "<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">The Harbour</a></li><li><a href=\"ch2.xhtml\">The Lighthouse</a></li></ol></nav></body></html>");
            // "herring" appears once, only here, so looking it up finds one result.
            put(zip, "OEBPS/ch1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                    + "<h1>The Harbour</h1><p>The boats came home at dusk, heavy with herring.</p></body></html>");
            // "lamp" appears once, only in this chapter, so a search for it finds a single hit in
            // ch2; "zebra" is in neither chapter.
            put(zip, "OEBPS/ch2.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                    + "<h1>The Lighthouse</h1><p>A keeper climbed the stairs and lit the lamp.</p></body></html>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        // Each entry is closed explicitly after its bytes.
        zip.closeEntry();
    }

    /** Idles the main looper until [from] starts an activity, and returns that intent. */
    static Intent nextStarted(Activity from) throws Exception {
        Intent next = null;
        // The loop condition pops the queue before each round, so the intent returned has been
        // taken off it; at most 500 rounds of idle plus a 10 ms sleep.
        for (int i = 0; i < 500 && (next = shadowOf(from).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails, naming the activity's class, when nothing was started within those rounds.
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        return next;
    }

    /** Opens the book the way the library does, through the launcher, and returns the reader. */
    static ReaderActivity open(File epub) throws Exception {
        // Only the activity is returned; tests that need the lifecycle use openController.
        return openController(epub).get();
    }

    static ActivityController<ReaderActivity> openController(File epub) throws Exception {
        // A bare Activity stands in the library's place; its shadow records what the launch
        // starts.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        Product product = Products.newParcelableProductFromUri(library, epub.getPath());
        ReaderUtils.launchReader(library, product);
        Intent toLauncher = nextStarted(library);
        assertEquals(ReaderLauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
        // The launcher is built from the intent the launch started, and it in turn starts the
        // reader.
        ReaderLauncherActivity launcher = Robolectric.buildActivity(ReaderLauncherActivity.class, toLauncher).setup().get();
        Intent toReader = nextStarted(launcher);
        assertEquals(ReaderActivity.class.getName(), toReader.getComponent().getClassName());
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, toReader).setup();
        // One idle after setup lets the reader's first page be posted before tests look at the
        // navigator.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    static NookEpubNavigatorFragment navigator(ReaderActivity reader) {
        // The reader fragment is found by READER_TAG; if it is not attached the next line throws
        // NullPointerException, and a fragment of another type under "navigator" fails the cast.
        Fragment host = reader.getSupportFragmentManager().findFragmentByTag(ReaderActivity.READER_TAG);
        return (NookEpubNavigatorFragment) host.getChildFragmentManager().findFragmentByTag("navigator");
    }

    @Test
    public void opensTheBookAtItsFirstChapterAndTurnsPages() throws Exception {
        ReaderActivity reader = open(makeEpub("small.epub"));
        NookEpubNavigatorFragment navigator = navigator(reader);
        assertEquals("Small Book", reader.getSupportActionBar().getTitle());
        assertEquals("/OEBPS/ch1.xhtml", navigator.getCurrentLocator().getValue().getHref().toString());
        // Robolectric's record of the last URL the current page's web view loaded.
        String url = shadowOf(navigator.getCurrentFragment().webView()).getLastLoadedUrl();
        assertEquals("https://readium/publication/OEBPS/ch1.xhtml", url);
        // The navigator's own server is asked to answer that URL directly, and the body is read as
        // UTF-8 to prove the chapter's text is served.
        String served = new String(navigator.getNavigatorViewModel().getServer().answer(url).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(served, served.contains("The boats came home at dusk"));

        // goForward returns whether it moved; from ch1 it reaches ch2.
        assertTrue(navigator.goForward(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/OEBPS/ch2.xhtml", navigator.getCurrentLocator().getValue().getHref().toString());
    }

    @Test
    public void reopeningTheBookRestoresThePosition() throws Exception {
        File epub = makeEpub("again.epub");
        ActivityController<ReaderActivity> reader = openController(epub);
        // Moves to ch2 before leaving.
        navigator(reader.get()).goForward(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the reader (onPause) saves the position.
        reader.pause().stop().destroy();

        // A whole new launch chain over the same file.
        NookEpubNavigatorFragment reopened = navigator(open(epub));
        assertEquals("/OEBPS/ch2.xhtml", reopened.getCurrentLocator().getValue().getHref().toString());
    }

    @Test
    public void aBrokenFileShowsTheErrorDialog() throws Exception {
        // Plain text with an .epub name, so opening it fails.
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.epub");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a zip".getBytes(StandardCharsets.UTF_8));
        }
        // The launcher is built straight from extras ean and path, without launchReader.
        Intent intent = new Intent().putExtra("ean", "broken").putExtra("path", broken.getPath());
        ReaderLauncherActivity launcher = Robolectric.buildActivity(ReaderLauncherActivity.class, intent).setup().get();
        android.app.Dialog dialog = null;
        // Polls for a dialog for up to 500 rounds, as nextStarted does for intents.
        for (int i = 0; i < 500 && (dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no error dialog", dialog);
        assertTrue(dialog.isShowing());
        // The dialog's message view holds the text, which must be the cannot-open string.
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(launcher.getString(com.lorvoro.app.lib.R.string.error_cannot_open_book), message.getText().toString());
    }

    /** Idles the main looper until the search is over. */
    static void awaitSearch(ReaderActivity reader) throws Exception {
        // Keeps idling while the view model's getPdpPrompt value is true, at most 500 rounds, then
        // one more idle; unlike await it does not fail when the rounds run out.
        for (int i = 0; i < 500 && reader.getViewModel().getPdpPrompt().getValue(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFindsAWordOfTheBookAndGoesToIt() throws Exception {
        ReaderActivity reader = open(makeEpub("search.epub"));
        // The search item opens the search view; the text typed below starts the search.
        shadowOf(reader).clickMenuItem(com.lorvoro.app.lib.R.id.action_search);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, reader.getSearchView().getVisibility());

        reader.getSearchView().getSearchBox().setText("lamp");
        awaitSearch(reader);
        // The hits are read from the view model's getBookmarks list.
        List<publication.Locator> found = reader.getViewModel().getBookmarks().getValue();
        assertEquals(1, found.size());
        assertEquals("/OEBPS/ch2.xhtml", found.get(0).getHref().toString());
        // The hit's highlight is the matched word itself.
        assertEquals("lamp", found.get(0).getText().getHighlight());
        androidx.recyclerview.widget.RecyclerView results = reader.getSearchView().findViewById(com.lorvoro.app.lib.R.id.find_result_recyclerview);
        // Rows arrive after the list itself, so the test waits for the adapter to have one.
        await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        // measure(0, 0) is an unspecified spec; with a fixed 1000×2000 layout the list creates
        // view holders to click.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/OEBPS/ch2.xhtml", navigator(reader).getCurrentLocator().getValue().getHref().toString());

        // A word in neither chapter empties the hit list.
        reader.getSearchView().getSearchBox().setText("zebra");
        awaitSearch(reader);
        assertTrue(reader.getViewModel().getBookmarks().getValue().isEmpty());
    }

    @Test
    public void theMenuOffersDetailsSettingsAndLookupAndSharesASideloadedBook() throws Exception {
        ReaderActivity reader = open(makeEpub("share.epub"));
        android.view.Menu menu = shadowOf(reader).getOptionsMenu();
        // These three items are only required to be in the menu; each is named by its resource
        // entry name when missing.
        for (int id : new int[] {com.lorvoro.app.lib.R.id.action_view_details, com.lorvoro.app.lib.R.id.action_settings, com.lorvoro.app.lib.R.id.action_lookup}) {
            assertNotNull(reader.getResources().getResourceEntryName(id), menu.findItem(id));
        }
        assertTrue(menu.findItem(com.lorvoro.app.lib.R.id.action_share).isVisible());
        // The share click is only run; anything it throws on another thread is caught by the After
        // check.
        shadowOf(reader).clickMenuItem(com.lorvoro.app.lib.R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until [done]. */
    static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 500 rounds of idle plus a 10 ms sleep, stopping as soon as done holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails when the rounds ran out before done held.
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aSelectionIsHighlightedAndANoteAdded() throws Exception {
        ReaderActivity reader = open(makeEpub("notes.epub"));
        NookEpubNavigatorFragment navigator = navigator(reader);
        VisualReaderFragment page = (VisualReaderFragment) reader.getReaderFragment();
        // The book key used to read what the storage keeps for this book.
        String ean = reader.getViewModel().getBookKey();
        org.readium.r2.navigator.R2BasicWebView webView = navigator.getCurrentFragment().webView();

        // The page's script reports the selected words; the highlight menu shows, and yellow highlights them.
        webView.onSelectionChanged("{\"highlight\":\"boats came home\",\"before\":\"The \",\"after\":\" at dusk\",\"progression\":0.1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, page.getSelectionMenu().getVisibility());
        android.view.View menu = page.getSelectionMenu();
        com.bn.nook.reader.MainReaderTestBase.assertHaveRoom(reader.getWindow().getDecorView(),
                menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_note), menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_clipboard),
                menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_lookup), menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_find),
                menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_highlight_group));
        // each button that the menu shows does something when tapped, and no shown tool bar lies over it
        android.view.ViewGroup buttons = menu.findViewById(com.lorvoro.app.lib.R.id.cm_buttons_layout);
        android.view.View toolbar = reader.findViewById(com.lorvoro.app.lib.R.id.toolbar);
        android.graphics.Rect bar = new android.graphics.Rect(), at = new android.graphics.Rect();
        toolbar.getGlobalVisibleRect(bar);
        // Each child of the button row is checked; a hidden button passes both checks.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            android.view.View button = buttons.getChildAt(i);
            String name = reader.getResources().getResourceEntryName(button.getId());
            assertTrue(name + " does nothing", !button.isShown() || button.hasOnClickListeners());
            button.getGlobalVisibleRect(at);
            // Passes when the button is hidden, the tool bar is hidden, or their on-screen
            // rectangles don't overlap.
            assertTrue(name + " lies under the tool bar", !button.isShown() || !toolbar.isShown() || !android.graphics.Rect.intersects(bar, at));
        }
        // a shown share group opens a row with the share action in it (feature 11 is off here)
        android.view.View shareGroup = menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_share_group);
        // Whether the share group shows depends on feature 11, so this step runs only when it
        // does.
        if (shareGroup.isShown()) {
            tapCentre(shareGroup);
            assertTrue("Share opens an empty row", menu.findViewById(com.lorvoro.app.lib.R.id.cm_buttons_share_sublayout).findViewById(com.lorvoro.app.lib.R.id.cm_img_button_share).isShown());
        }
        // a finger on the highlight group opens the colour row in the main row's place, and one on yellow highlights
        tapCentre(menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_highlight_group));
        com.bn.nook.reader.MainReaderTestBase.assertHaveRoom(reader.getWindow().getDecorView(),
                menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_highlight_green),
                menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_highlight_yellow));
        tapCentre(menu.findViewById(com.lorvoro.app.lib.R.id.cm_img_button_highlight_yellow));
        // One annotation once the yellow highlight is made.
        await(() -> reader.getViewModel().getAnnotationsFlow().getValue().size() == 1);
        assertTrue("the tool bar is back", toolbar.isShown());

        // Another selection's menu opens on its main row, and a finger on note gets a note.
        webView.onSelectionChanged("{\"highlight\":\"dusk\",\"progression\":0.3}");
        shadowOf(Looper.getMainLooper()).idle();
        tapCentre(page.getSelectionMenu().findViewById(com.lorvoro.app.lib.R.id.cm_img_button_note));
        // The note dialog is the latest dialog; its text field is found by walking its views.
        androidx.appcompat.app.AlertDialog noteDialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText noteField = findEditText(noteDialog.getWindow().getDecorView());
        noteField.setText("Herring season");
        noteDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Two annotations after the note is saved: the highlight and the note.
        await(() -> reader.getViewModel().getAnnotationsFlow().getValue().size() == 2);

        java.util.Vector<com.lorvoro.lib.nookinterfaces.AnnotationsStorage.Annotation> stored =
                com.bn.nook.reader.lib.util.ReaderApplication.getCoreContext().getAnnotationsStorage().load(ean);
        assertEquals(2, stored.size());
        List<String> texts = new ArrayList<>();
        // Each annotation becomes "highlight|note"; the highlight has an empty note, so it reads
        // "boats came home|", and the note reads "dusk|Herring season".
        for (com.lorvoro.lib.nookinterfaces.AnnotationsStorage.Annotation a : stored) texts.add(a.getHighlightedText() + "|" + a.getNoteText());
        assertTrue(texts.toString(), texts.contains("boats came home|"));
        assertTrue(texts.toString(), texts.contains("dusk|Herring season"));
        // the page draws them when its collector of the annotations runs on the main looper
        await(() -> navigator.decorations("highlights").size() == 2);
        assertEquals(2, navigator.decorations("highlights").size());
    }

    @Test
    public void aSelectionIsCopiedAndLookedUp() throws Exception {
        // with feature 11 the menu's share group shows, and opens the share row with its action
        com.bn.nook.app.NookApplication.setFeatureEnabled(11, true);
        ReaderActivity reader = open(makeEpub("copy.epub"));
        org.readium.r2.navigator.R2BasicWebView webView = navigator(reader).getCurrentFragment().webView();
        VisualReaderFragment page = (VisualReaderFragment) reader.getReaderFragment();
        webView.onSelectionChanged("{\"highlight\":\"herring\",\"progression\":0.2}");
        shadowOf(Looper.getMainLooper()).idle();
        tapCentre(page.getSelectionMenu().findViewById(com.lorvoro.app.lib.R.id.cm_img_button_share_group));
        assertTrue("Share opens a row without its action", page.getSelectionMenu().findViewById(com.lorvoro.app.lib.R.id.cm_buttons_share_sublayout)
                .findViewById(com.lorvoro.app.lib.R.id.cm_img_button_share).isShown());
        // Copying puts the selected text on the system clipboard as the first item of the primary
        // clip.
        page.getSelectionMenu().findViewById(com.lorvoro.app.lib.R.id.cm_img_clipboard).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) reader.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("herring", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Looking a word up searches the book for it.
        webView.onSelectionChanged("{\"highlight\":\"herring\",\"progression\":0.2}");
        shadowOf(Looper.getMainLooper()).idle();
        page.getSelectionMenu().findViewById(com.lorvoro.app.lib.R.id.cm_img_button_lookup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, reader.getSearchView().getVisibility());
        awaitSearch(reader);
        // "herring" is in the book once, so one hit.
        assertEquals(1, reader.getViewModel().getBookmarks().getValue().size());
    }

    @Test
    public void aQuoteOfADownloadedBookIsShared() throws Exception {
        com.bn.nook.app.NookApplication.setFeatureEnabled(11, true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The reader's preference epub_reflowable_nook is set to true and committed before the
        // book opens.
        app.getSharedPreferences("r2_reader_preference", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("epub_reflowable_nook", true).commit();
        // The downloads folder is made first, since makeEpub writes into it and creates no
        // folders.
        new File(app.getFilesDir(), "B&N Downloads").mkdirs();
        // The file name starts with the EAN that the quote screen is expected to receive.
        File epub = makeEpub("B&N Downloads/9780000000073_quote.epub");
        // The file is passed to fileInLibrary under that same EAN.
        com.bn.nook.reader.MainReaderTestBase.fileInLibrary(app, "9780000000073", epub, 40073);
        ReaderActivity reader = open(epub);
        org.readium.r2.navigator.R2BasicWebView webView = navigator(reader).getCurrentFragment().webView();
        VisualReaderFragment page = (VisualReaderFragment) reader.getReaderFragment();
        webView.onSelectionChanged("{\"highlight\":\"herring\",\"progression\":0.2}");
        shadowOf(Looper.getMainLooper()).idle();
        tapCentre(page.getSelectionMenu().findViewById(com.lorvoro.app.lib.R.id.cm_img_button_share_group));
        page.getSelectionMenu().findViewById(com.lorvoro.app.lib.R.id.cm_buttons_share_sublayout).findViewById(com.lorvoro.app.lib.R.id.cm_img_button_share).performClick();
        // The quote screen opens for the book's EAN with the selected words.
        Intent quote = nextStarted(reader);
        assertEquals(com.lorvoro.app.share.QuoteOfTheDayActivity.class.getName(), quote.getComponent().getClassName());
        assertEquals("9780000000073", quote.getStringExtra("ean"));
        assertEquals("herring", quote.getStringExtra("message"));
    }

    /** A finger's tap through the window at the centre of view. */
    static void tapCentre(android.view.View view) {
        // The view's position in its window plus half its size gives the centre in window
        // coordinates, the frame LibrarySession.tap is handed on the root view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        com.lorvoro.lib.library.LibrarySession.tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out a list of the contents panel and taps its row at position. */
    static void tapRow(android.view.View list, int position) {
        // Measured unspecified and laid out at 1000×2000 so rows exist before one is tapped.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        if (list instanceof androidx.recyclerview.widget.RecyclerView) {
            ((androidx.recyclerview.widget.RecyclerView) list).findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            android.widget.ListView rows = (android.widget.ListView) list;
            // The position serves as both position and id; getChildAt reaches only rows that are
            // laid out.
            rows.performItemClick(rows.getChildAt(position), position, position);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void theContentsPanelListsTheChaptersBookmarksAndNotesAndGoesToThem() throws Exception {
        ReaderActivity reader = open(makeEpub("contents.epub"));
        NookEpubNavigatorFragment navigator = navigator(reader);
        // Moves to ch2 so that the bookmark is made there.
        navigator.goForward(false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(reader).clickMenuItem(com.lorvoro.app.lib.R.id.action_bookmark);
        String ean = reader.getViewModel().getBookKey();
        // Bookmark storage for this book must hold one entry before the test goes on.
        await(() -> com.bn.nook.reader.lib.util.ReaderApplication.getCoreContext().getBookmarksStorage().load(ean).size() == 1);
        // A note on "lit the lamp" in ch2, made through the selection menu and the note dialog.
        navigator.getCurrentFragment().webView().onSelectionChanged("{\"highlight\":\"lit the lamp\",\"progression\":0.5}");
        shadowOf(Looper.getMainLooper()).idle();
        VisualReaderFragment page = (VisualReaderFragment) reader.getReaderFragment();
        page.getSelectionMenu().findViewById(com.lorvoro.app.lib.R.id.cm_img_button_note).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog noteDialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        findEditText(noteDialog.getWindow().getDecorView()).setText("The keeper's lamp");
        noteDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> reader.getViewModel().getAnnotationsFlow().getValue().size() == 1);

        shadowOf(reader).clickMenuItem(com.lorvoro.app.lib.R.id.action_toc);
        await(() -> reader.getReaderMenu() != null);
        android.view.View panel = reader.getReaderMenu().getContentView();
        androidx.recyclerview.widget.RecyclerView chapters = panel.findViewById(com.lorvoro.app.lib.R.id.table_of_contents_recycler);
        // Two rows, one per nav entry.
        assertEquals(2, chapters.getAdapter().getItemCount());
        chapters.measure(0, 0);
        chapters.layout(0, 0, 1000, 2000);
        android.widget.TextView first = chapters.findViewHolderForAdapterPosition(0).itemView.findViewById(com.lorvoro.app.lib.R.id.cnp_item_chapter_name);
        assertEquals("The Harbour", first.getText().toString());

        // The notes tab shows the notes list, with the one note.
        panel.findViewById(com.lorvoro.app.lib.R.id.cnp_notes_tab).performClick();
        androidx.recyclerview.widget.RecyclerView notes = panel.findViewById(com.lorvoro.app.lib.R.id.table_of_notes_recycler);
        assertEquals(android.view.View.VISIBLE, notes.getVisibility());
        assertEquals(1, notes.getAdapter().getItemCount());
        // An idle lets the notes list lay out its row before its height is compared.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View row = notes.findViewHolderForAdapterPosition(0).itemView;
        // The row's height must be below the list's.
        assertTrue("a note's row (" + row.getHeight() + " px) is shorter than the list (" + notes.getHeight() + " px)", row.getHeight() < notes.getHeight());
        android.widget.TextView note = row.findViewById(com.lorvoro.app.lib.R.id.cnp_note_item_note_content);
        assertEquals("The keeper's lamp", note.getText().toString());

        android.widget.ListView bookmarks = panel.findViewById(com.lorvoro.app.lib.R.id.bookmarks_list);
        await(() -> bookmarks.getAdapter() != null);
        // The bookmarks list has the one bookmark made earlier.
        assertEquals(1, bookmarks.getAdapter().getCount());

        // The first chapter goes to the book's start; the bookmark back to the second chapter.
        tapRow(chapters, 0);
        // Choosing a row closes the panel, so there is no reader menu.
        assertEquals(null, reader.getReaderMenu());
        assertEquals("/OEBPS/ch1.xhtml", navigator.getCurrentLocator().getValue().getHref().toString());
        shadowOf(reader).clickMenuItem(com.lorvoro.app.lib.R.id.action_toc);
        await(() -> reader.getReaderMenu() != null);
        // The panel is opened again, so its views are looked up afresh.
        panel = reader.getReaderMenu().getContentView();
        panel.findViewById(com.lorvoro.app.lib.R.id.cnp_bookmarks_tab).performClick();
        android.widget.ListView marks = panel.findViewById(com.lorvoro.app.lib.R.id.bookmarks_list);
        await(() -> marks.getAdapter() != null);
        // The bookmark row goes back to ch2.
        tapRow(marks, 0);
        assertEquals("/OEBPS/ch2.xhtml", navigator.getCurrentLocator().getValue().getHref().toString());
        // The bookmarked page's bookmark action takes the bookmark away.
        shadowOf(reader).clickMenuItem(com.lorvoro.app.lib.R.id.action_bookmark);
        await(() -> com.bn.nook.reader.lib.util.ReaderApplication.getCoreContext().getBookmarksStorage().load(ean).isEmpty());
    }

    @Test
    public void theVisualContentsShowsTheReadingOrderAndGoesToAPage() throws Exception {
        ReaderActivity reader = open(makeEpub("vtoc.epub"));
        NookEpubNavigatorFragment navigator = navigator(reader);
        shadowOf(reader).clickMenuItem(com.lorvoro.app.lib.R.id.toolbar_button_vtoc);
        // Waits until the visual contents grid exists and has both children.
        await(() -> reader.getVisualToc() != null && reader.getVisualToc().getChildCount() == 2);
        com.bn.nook.r2reader.view.VisualToC grid = reader.getVisualToc();
        // Two seconds of looper time let the grid's delayed work run before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(android.view.View.VISIBLE, grid.getVisibility());
        // Two spreads: the first chapter on the right of the first (the cover), the second on the left of the next.
        assertEquals(2, grid.getAdapter().getCount());
        // Each grid child keeps its SpreadAdapter view holder as its tag.
        app.reader.spread.SpreadAdapter.ViewHolder cover = (app.reader.spread.SpreadAdapter.ViewHolder) grid.getChildAt(0).getTag();
        app.reader.spread.SpreadAdapter.ViewHolder next = (app.reader.spread.SpreadAdapter.ViewHolder) grid.getChildAt(1).getTag();
        // The first spread has no left page and the cover on its right; the next has page 2 on its
        // left.
        assertEquals("", cover.getLeftText().getText().toString());
        assertEquals("Cover", cover.getRightText().getText().toString());
        assertEquals("2", next.getLeftText().getText().toString());

        // Choosing the second spread goes to ch2 and hides the grid.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("/OEBPS/ch2.xhtml", navigator.getCurrentLocator().getValue().getHref().toString());
        assertEquals(android.view.View.INVISIBLE, grid.getVisibility());
    }

    /** A spinner tells its listener of a selection once it is laid out, as on a device (Robolectric's tells it at once, before it has rows). */
    @org.robolectric.annotation.Implements(android.widget.AbsSpinner.class)
    public static class ShadowLaidOutSpinner extends org.robolectric.shadows.ShadowAbsSpinner {
        @org.robolectric.annotation.RealObject android.widget.AbsSpinner spinner;

        @org.robolectric.annotation.Implementation
        @Override
        protected void setSelection(int position) {
            // The Direct reflector calls the framework's own setSelection, skipping this shadow,
            // so it doesn't call itself again.
            org.robolectric.util.reflector.Reflector.reflector(SpinnerReflector.class, spinner).setSelection(position);
        }

        @org.robolectric.util.reflector.ForType(android.widget.AbsSpinner.class)
        interface SpinnerReflector {
            @org.robolectric.util.reflector.Direct
            void setSelection(int position);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowLaidOutSpinner.class)
    public void theTextSettingsChangeTheTextSizeOfThePages() throws Exception {
        ReaderActivity reader = open(makeEpub("settings.epub"));
        // The size state before the change, for comparison.
        double before = reader.getViewModel().getFontSizeState().getValue();
        shadowOf(reader).clickMenuItem(com.lorvoro.app.lib.R.id.action_text_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The text settings are a dialog fragment found under SETTINGS_TAG.
        TextSettingsDialogFragment settings = (TextSettingsDialogFragment) reader.getSupportFragmentManager().findFragmentByTag(ReaderActivity.SETTINGS_TAG);
        settings.getDialog().findViewById(com.lorvoro.app.lib.R.id.font_size_larger).performClick();
        // Two seconds of looper time let the size change reach the view model and the navigator.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        double after = reader.getViewModel().getFontSizeState().getValue();
        assertTrue(after + " after " + before, after > before);
        // The page preference is the size state over the default font size; for example a state of
        // 20 with a default of 16 gives 1.25, compared within 0.001.
        assertEquals(after / app.display.ReaderCommonUIUtils.getDefaultFontSize(reader), navigator(reader).getPreferences().getFontSize(), 0.001);
        // The profile's reader settings keep it: the next book opens at that size.
        assertEquals(after, open(makeEpub("settings2.epub")).getViewModel().getFontSizeState().getValue(), 0.001);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "night")
    public void inDarkModeThePagesTakeTheNightThemesColours() throws Exception {
        ReaderActivity reader = open(makeEpub("night.epub"));
        // The profile's reader settings start at the Normal theme, which dark mode turns to Night.
        assertEquals("Night", app.display.ReaderThemeUtils.getThemeNameAt(reader.getViewModel().getThemeId().getValue()));
        epub.EpubPreferences pages = navigator(reader).getPreferences();
        // Both the page background and the text colour come from the night theme's colours.
        assertEquals(Integer.valueOf(reader.getColor(com.lorvoro.app.lib.R.color.background_theme_night)), pages.getBackgroundColor());
        assertEquals(Integer.valueOf(reader.getColor(com.lorvoro.app.lib.R.color.text_theme_night)), pages.getTextColor());
    }

    /**
     * Depth first, in child order; returns the first EditText met, or null when there is none.
     */
    static android.widget.EditText findEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

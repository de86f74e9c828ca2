/*
 * Drives the lib-generation reader screens through Robolectric. The note editor saves, deletes and
 * restores text, and its results are read back through the application's annotation storage by
 * EAN. The full-screen video player loads its file and returns its position. The Adobe ID accounts
 * list leads to an activation form that shows an error when no service answers. An ACSM file
 * passed to launchReader opens the fulfillment screen. Each note test uses its own EAN, so each
 * sees one stored annotation.
 */
package com.bn.nook.reader.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Products;
import com.bn.nook.reader.lib.adeactivation.AdeAccountsPreferenceActivity;
import com.bn.nook.reader.lib.adeactivation.AdeActivationActivity;
import com.bn.nook.reader.lib.adeactivation.AdeFulfillmentActivity;
import com.bn.nook.reader.lib.enhanced.FullScreenVideoActivity;
import com.bn.nook.reader.lib.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.ui.highlight.AddEditNoteActivity;
import com.bn.nook.util.ReaderFormatPrefs;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.video.VideoView;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The reader screens of the lib generation that the program opens: the note editor, the full-screen
 * video of an enhanced book and the Adobe ID accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLibScreensTest {
    /**
     * Holds the ACSM file written by the last test. JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The intent that the reader helpers send for a highlight's note. */
    private static Intent noteIntent(String ean, UGCAnnotation annotation) {
        // An annotation with an empty note yields the extra_new_note key, and otherwise
        // extra_view_note. Which key is present is what differs between the two modes.
        return new Intent(RuntimeEnvironment.getApplication(), AddEditNoteActivity.class)
                .putExtra(annotation.getNote().isEmpty() ? "extra_new_note" : "extra_view_note", "")
                .putExtra("ean", ean).putExtra("extra_bookdna", 1).putExtra("extra_ugc_annotation", annotation);
    }

    private static List<AnnotationsStorage.Annotation> storedAnnotations(String ean) {
        NookApplication app = (NookApplication) RuntimeEnvironment.getApplication();
        // The storage is loaded by EAN, so annotations under other books are not returned.
        return app.getNookCoreContext().getAnnotationsStorage().load(ean);
    }

    @Test
    public void newNoteIsSavedWithItsHighlight() {
        // The note is empty, so the editor opens as a new note. The highlighted text Call me must
        // survive the save.
        UGCAnnotation highlight = new UGCAnnotation("/4/2/1:0", "/4/2/1:9", "", "Call me", "3", 1L, false, true, "0xa6e0a4", 0);
        AddEditNoteActivity editor = Robolectric.buildActivity(AddEditNoteActivity.class, noteIntent("9780000000017", highlight)).setup().get();
        ((EditText) editor.findViewById(R.id.add_note_edit_text)).setText("A whale of a start");
        // The save menu action stores the annotation, broadcasts the update and finishes the
        // editor.
        shadowOf(editor).clickMenuItem(R.id.action_save_note);

        assertTrue(editor.isFinishing());
        List<AnnotationsStorage.Annotation> stored = storedAnnotations("9780000000017");
        assertEquals(1, stored.size());
        assertEquals("A whale of a start", stored.get(0).getNoteText());
        assertEquals("Call me", stored.get(0).getHighlightedText());
        // The first recorded broadcast is the update, and it carries the book's EAN so receivers
        // can tell which book changed.
        Intent updated = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.bn.nook.highlightnotes.action.HIGHLIGHT_UPDATED", updated.getAction());
        assertEquals("9780000000017", updated.getStringExtra("ean"));
    }

    @Test
    public void deletingANoteKeepsTheHighlight() {
        UGCAnnotation noted = new UGCAnnotation("/4/2/1:0", "/4/2/1:9", "Old note", "Call me", "3", 1L, true, true, "0xa6e0a4", 0);
        AddEditNoteActivity viewer = Robolectric.buildActivity(AddEditNoteActivity.class, noteIntent("9780000000024", noted)).setup().get();
        assertEquals("Old note", ((EditText) viewer.findViewById(R.id.add_note_edit_text)).getText().toString());
        shadowOf(viewer).clickMenuItem(R.id.action_delete_note);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(viewer.isFinishing());
        List<AnnotationsStorage.Annotation> stored = storedAnnotations("9780000000024");
        assertEquals(1, stored.size());
        // One annotation remains, with an empty note and the same highlighted text, so deleting
        // clears only the note.
        assertEquals("", stored.get(0).getNoteText());
        assertEquals("Call me", stored.get(0).getHighlightedText());
    }

    @Test
    public void editedNoteIsKeptWhenTheScreenIsRecreated() {
        UGCAnnotation noted = new UGCAnnotation("/4/2/1:0", "/4/2/1:9", "Old note", "Call me", "3", 1L, true, true, "0xa6e0a4", 0);
        ActivityController<AddEditNoteActivity> editor = Robolectric.buildActivity(AddEditNoteActivity.class, noteIntent("9780000000031", noted)).setup();
        ((EditText) editor.get().findViewById(R.id.add_note_edit_text)).setText("A new note");
        // recreate destroys and rebuilds the activity. The typed text comes back from saved state
        // rather than from the intent's Old note.
        editor.recreate();
        assertEquals("A new note", ((EditText) editor.get().findViewById(R.id.add_note_edit_text)).getText().toString());
    }

    @Test
    public void fullScreenVideoPlaysTheFileAndHandsBackItsPosition() {
        // The position and file path travel as extras. The player must read both from the intent.
        Intent intent = new Intent("com.encore.intent.action.fullscreenvideo")
                .putExtra("current_video_position", 0)
                .putExtra("current_video_filepath", "file:///sdcard/book/clip.mp4");
        FullScreenVideoActivity player = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.surface_view);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals("file:///sdcard/book/clip.mp4", shadowVideo.getVideoURIString());
        // The video is started as soon as setup finishes.
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // Tapping the root view ends playback and returns RESULT_OK with the position extra for
        // the caller.
        player.onClick(player.findViewById(R.id.root));
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(shadowOf(player).getResultIntent().hasExtra("current_video_position"));
    }

    @Test
    public void adobeAccountsListOffersActivation() throws InterruptedException {
        // The helper starts the accounts list from the application context. The started intent is
        // then replayed into a real activity.
        ReaderUtils.showAdeActivationList(RuntimeEnvironment.getApplication());
        Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdeAccountsPreferenceActivity.class.getName(), list.getComponent().getClassName());
        AdeAccountsPreferenceActivity accounts = Robolectric.buildActivity(AdeAccountsPreferenceActivity.class, list).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Preference add = accounts.findPreference("add_ade_user");
        // The click listener is called directly rather than through a preference view click.
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        Intent activation = shadowOf(accounts).getNextStartedActivity();
        assertNotNull(activation);
        assertEquals("com.encore.intent.action.adeactivation", activation.getAction());

        // No activation service is reachable: the form stays open and shows its error.
        AdeActivationActivity form = Robolectric.buildActivity(AdeActivationActivity.class, activation).setup().get();
        // The error label starts hidden, so a visible label afterwards can only come from the
        // failed submit.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.ade_activation_error_lbl).getVisibility());
        ((EditText) form.findViewById(R.id.ade_user_name_edit_text)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.ade_user_password_edit_text)).setText("secret");
        form.findViewById(R.id.button_positive).performClick();
        // The engine answers on a worker thread, which hands the answer to the main looper.
        for (int i = 0; i < 250 && form.findViewById(R.id.ade_activation_error_lbl).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A failed activation keeps the form open rather than finishing it.
        assertFalse(form.isFinishing());
        assertEquals(View.VISIBLE, form.findViewById(R.id.ade_activation_error_lbl).getVisibility());
    }

    @Test
    public void acsmFileOpensTheFulfillmentScreen() throws IOException {
        // Two feature flags are turned on by number before the launch.
        NookApplication.setFeatureEnabled(55, true);
        NookApplication.setFeatureEnabled(67, true);
        // The diagnostic screen's choice: no format opens in the Readium reader.
        ReaderFormatPrefs.setNoneEnabled(RuntimeEnvironment.getApplication(), true);
        File acsm = folder.newFile("loan.acsm");
        // A minimal fulfillment token in the Adobe namespace, with only a Dublin Core title, is
        // enough for the file to be recognised.
        Files.write(acsm.toPath(), ("<fulfillmentToken xmlns=\"http://ns.adobe.com/adept\"><resourceItemInfo><metadata>"
                + "<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">A Loan</dc:title></metadata></resourceItemInfo>"
                + "</fulfillmentToken>").getBytes(StandardCharsets.UTF_8));
        // Opened from a library screen: the ACSM start adds no NEW_TASK flag.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        // The product is built from the file path, and launchReader picks the fulfillment screen
        // instead of a reader.
        ReaderUtils.launchReader(library, Products.newParcelableProductFromUri(library, acsm.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertNotNull("the fulfillment screen is started", intent);
        assertEquals(AdeFulfillmentActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the ACSM MIME type, so the screen can tell the content is a
        // fulfillment token.
        assertEquals("application/vnd.adobe.adept+xml", intent.getType());

        AdeFulfillmentActivity screen = Robolectric.buildActivity(AdeFulfillmentActivity.class, intent).setup().get();
        // The OK button closes the fulfillment screen.
        screen.findViewById(R.id.ade_fulfillment_button_ok).performClick();
        assertTrue(screen.isFinishing());
    }
}

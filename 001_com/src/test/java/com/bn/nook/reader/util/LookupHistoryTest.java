/*
 * Drives the lookup history screen through intents that carry a book's product id and a parcelable
 * word list. open() builds and resumes the activity, then drains the main looper. One test taps a
 * row and checks that the definition activity was started with that word. The clear-all tests seed
 * the dictionary history storage for an inserted profile, confirm the dialog and check both the
 * storage and the hint. The last test switches the book through onNewIntent before clearing, so
 * only the newer book's words may go.
 */
package com.bn.nook.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.dictionary.LookupEpub;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.DictionaryHistoryStorage;

import model.LookupWordItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The reader's lookup history: the words looked up in a book, their definitions, clearing them. */
@RunWith(RobolectricTestRunner.class)
public class LookupHistoryTest {
    /**
     * Product id of the book under test; the same value keys the seeded storage entries and the
     * intent extra.
     */
    private static final String EAN = "9780000000031";

    private static LookupHistoryActivity open(ArrayList<LookupWordItem> words) {
        // The product id extra names the book whose history is cleared, and the list extra gives
        // the rows to show.
        Intent intent = new Intent("com.bn.nook.reader.action.lookuphistory")
                .setClass(RuntimeEnvironment.getApplication(), LookupHistoryActivity.class)
                .putExtra("current_lookup_words_product_id", EAN)
                .putParcelableArrayListExtra("lookup_words_list", words);
        LookupHistoryActivity screen = Robolectric.buildActivity(LookupHistoryActivity.class, intent).setup().get();
        // Lets work posted during setup run before callers check the list or the hint.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void wordsAreListedAndOneOpensItsDefinition() {
        ArrayList<LookupWordItem> words = new ArrayList<>();
        words.add(new LookupWordItem(1, "en", "3", 3, "1", "leviathan"));
        // "whale" is handed in second, yet it is the row that opens at position 0.
        words.add(new LookupWordItem(0, "en", "1", 1, "1", "whale"));
        LookupHistoryActivity screen = open(words);

        assertEquals(View.GONE, screen.findViewById(R.id.cnp_lookupwords_hint).getVisibility());
        RecyclerView list = screen.findViewById(R.id.lookupwords_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // The measure and layout pass into a 480 by 800 box creates the row views;
        // findViewHolderForAdapterPosition needs them to return a holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The list is in the order of the lookups: the first row is the first word looked up.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // Robolectric records the started activity instead of launching it, so the test reads the
        // recorded intent.
        Intent definition = shadowOf(screen).getNextStartedActivity();
        assertNotNull(definition);
        assertEquals("com.bn.nook.dictionary.LookupFullDefinitionActivity", definition.getComponent().getClassName());
        assertEquals("whale", definition.getStringExtra("extra_lookup_word"));
    }

    /** The reader's profile: the history is kept per profile. */
    private static void insertReadersProfile() {
        ContentValues profile = new ContentValues();
        profile.put("profileId", 7L);
        profile.put("firstName", "Ann");
        profile.put("userid", 1);
        // The profile row goes in through the app's content resolver, so the storage sees a
        // profile before any add or load.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profiles.CONTENT_URI_CLIENT, profile);
    }

    @Test
    public void clearAllForgetsTheBooksWords() {
        insertReadersProfile();
        // Taken from the application's core context, so the test seeds and checks the same storage
        // that the screen's clear acts on.
        DictionaryHistoryStorage history = ReaderApplication.getCoreContext().getDictionaryHistoryStorage();
        history.add(EAN, new LookupEpub(EAN, "Moby-Dick", "/4/2:0", "/4/2:5", "whale", "the whale", 1, 0, 1L));
        // Confirms that the seed landed, so the empty load later shows that the clear ran rather
        // than that the add failed.
        assertEquals(1, history.load(EAN).size());
        ArrayList<LookupWordItem> words = new ArrayList<>();
        words.add(new LookupWordItem(0, "en", "1", 1, "1", "whale"));
        LookupHistoryActivity screen = open(words);

        // Clear all asks first: the dialog's positive button is pressed, and the main looper is
        // idled before the storage is checked.
        shadowOf(screen).clickMenuItem(R.id.action_lookup_clear_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(history.load(EAN).isEmpty());
        // With the words gone, the hint comes back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cnp_lookupwords_hint).getVisibility());
    }

    @Test
    public void clearAllAfterANewIntentForgetsTheNewBooksWords() {
        insertReadersProfile();
        DictionaryHistoryStorage history = ReaderApplication.getCoreContext().getDictionaryHistoryStorage();
        history.add(EAN, new LookupEpub(EAN, "Moby-Dick", "/4/2:0", "/4/2:5", "whale", "the whale", 1, 0, 1L));
        // A second book is seeded so the test can tell a clear of one product id from a clear of
        // all of them.
        history.add("9780000000048", new LookupEpub("9780000000048", "Walden", "/4/2:0", "/4/2:4", "pond", "the pond", 1, 0, 1L));
        ArrayList<LookupWordItem> words = new ArrayList<>();
        words.add(new LookupWordItem(0, "en", "1", 1, "1", "whale"));
        LookupHistoryActivity screen = open(words);
        // the screen, still open, is handed the history of another book
        ArrayList<LookupWordItem> pond = new ArrayList<>();
        pond.add(new LookupWordItem(0, "en", "1", 1, "1", "pond"));
        // Called directly on the resumed screen, with the other book's id and words.
        screen.onNewIntent(new Intent("com.bn.nook.reader.action.lookuphistory")
                .setClass(RuntimeEnvironment.getApplication(), LookupHistoryActivity.class)
                .putExtra("current_lookup_words_product_id", "9780000000048")
                .putParcelableArrayListExtra("lookup_words_list", pond));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(screen).clickMenuItem(R.id.action_lookup_clear_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(history.load("9780000000048").isEmpty());
        // The first book's word survives, which shows that the clear used the id from the newest
        // intent.
        assertEquals(1, history.load(EAN).size());
    }
}

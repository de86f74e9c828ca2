/*
 * Seeds one profile row and one dictionary-history entry before any screen exists. It then
 * resolves the reader's lookup-history action to LookupWordListActivity through the package
 * manager, so the manifest filter is tested and not only the class. The list must show the single
 * entry's word. Tapping it must fill the detail area with the word, the book title, a cleaned
 * context and a definition page.
 */
package com.lorvoro.app.dictionarylookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.dictionary.LookupEpub;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lookup history of all books, which the reader's "show all" opens. */
@RunWith(RobolectricTestRunner.class)
public class LookupWordListTest {

    @Test
    public void showAllListsTheProfilesLookupsAndAWordShowsItsBook() {
        // The profile row goes in through the client content Uri before the history entry, and
        // both exist before the activity is built.
        ContentValues profile = new ContentValues();
        profile.put("profileId", 7L);
        profile.put("firstName", "Ann");
        profile.put("userid", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profiles.CONTENT_URI_CLIENT, profile);
        // The context holds a newline, which the detail shows as a space inside ellipses: "the
        // whale\nsank" is expected as "...the whale sank...".
        ReaderApplication.getCoreContext().getDictionaryHistoryStorage().add("9780000000031",
                new LookupEpub("9780000000031", "Moby-Dick", "/4/2:0", "/4/2:5", "whale", "the whale\nsank", 1, 0, 1L));

        Intent showAll = new Intent("com.bn.nook.reader.action.lookuphistory").addCategory(Intent.CATEGORY_DEFAULT);
        // Resolving the action with the default category proves the manifest routes "show all" to
        // this activity.
        assertEquals(LookupWordListActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(showAll, 0).activityInfo.name);
        LookupWordListActivity screen = Robolectric.buildActivity(LookupWordListActivity.class, showAll).setup().get();

        ListView list = screen.findViewById(R.id.dl_lookupword_list);
        assertEquals(1, list.getAdapter().getCount());
        // The list is measured with unspecified specs and laid out at 480×800, so it creates its
        // rows and getChildAt(0) returns one.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("whale", ((TextView) list.getChildAt(0).findViewById(R.id.dl_text)).getText().toString());
        // performItemClick goes through the list's item listener, and idling lets anything it
        // posted reach the detail views.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("whale", ((TextView) screen.findViewById(R.id.dl_lookupword_detail)).getText().toString());
        assertEquals("Moby-Dick", ((TextView) screen.findViewById(R.id.dl_book_title)).getText().toString());
        assertEquals("...the whale sank...", ((TextView) screen.findViewById(R.id.dl_lookup_context)).getText().toString());
        // No dictionary is installed: the definition offers the web lookups.
        WebView definition = (WebView) ((ViewGroup) screen.findViewById(R.id.lookup_layout_main)).getChildAt(0);
        // The definition WebView is the first child of lookup_layout_main; the HTML it was given
        // must contain a dictaction link.
        assertTrue(shadowOf(definition).getLastLoadDataWithBaseURL().data.contains("dictaction://google"));
    }
}

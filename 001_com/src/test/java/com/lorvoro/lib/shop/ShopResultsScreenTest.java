package com.lorvoro.lib.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import cloudapi.CloudApiServer;

import com.bn.nook.model.ShopQuery;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.shop.V2.ResultsV2Activity;
import com.lorvoro.lib.shop.V2.ShopViewModel;
import com.lorvoro.app.oobe.SignInTest;

import library.grid.ResultsAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shop's results screen, opened as the search screen opens it for a shop search: it lists the
 * catalogue's matches, sorts them, and shows its empty state for a word that matches nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class ShopResultsScreenTest {
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    private static ResultsV2Activity search(LibrarySession cloud, Activity from, String word) throws Exception {
        ShopQuery query = new ShopQuery(ShopQuery.QueryType.Search);
        query.setKeyword(word);
        CommonLaunchUtils.openSearchResultsWithType(from, query, 1);
        return (ResultsV2Activity) cloud.next(from);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        Cursor cursor = list.getAdapter() == null ? null : ((ResultsAdapter) list.getAdapter()).getCursor();
        for (int i = 0; cursor != null && !cursor.isClosed() && cursor.moveToPosition(i); i++) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return titles;
    }

    @Test
    public void aSearchListsItsMatchesSortedAndAWordWithoutMatchShowsTheEmptyState() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");

        ResultsV2Activity results = search(cloud, home, "river");
        RecyclerView list = results.findViewById(R.id.recycler_view);
        assertTrue(titles(list).toString(), cloud.waitFor(() -> titles(list).size() == 3));

        ShopViewModel model = new ViewModelProvider(results).get(ShopViewModel.class);
        assertTrue(model.applySortOrder(Arrays.asList(settings.Dates.SORT_ORDER_NAMES).indexOf("TITLE_ASC")));
        List<String> byTitle = List.of("Notes on Rivers", "Notes on Rivers (audio)", "The River Keeper");
        assertTrue(titles(list).toString(), cloud.waitFor(() -> titles(list).equals(byTitle)));
        model.applySortOrder(Arrays.asList(settings.Dates.SORT_ORDER_NAMES).indexOf("TITLE_DESC"));
        List<String> byTitleDown = List.of("The River Keeper", "Notes on Rivers (audio)", "Notes on Rivers");
        assertTrue(titles(list).toString(), cloud.waitFor(() -> titles(list).equals(byTitleDown)));

        ResultsV2Activity none = search(cloud, home, "zeppelin");
        View empty = none.findViewById(R.id.empty_state_view);
        assertTrue(cloud.waitFor(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(List.of(), titles(none.findViewById(R.id.recycler_view)));
    }
}

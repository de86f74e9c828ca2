/*
 * Exercises the shop's search layer beneath the screens against a local cloud server shared by the
 * class. Before each test the app is bound to a BnCloudRequestSvc set up by Robolectric, with the
 * cloud URL preference pointed at that server, and the CloudRequestService handle arrives through
 * the connection listener. Search subclasses AbstractGetSearchResultsTask to record each cursor it
 * gets and whether a cloud fetch began, and its await pumps the main looper until a given number
 * of cursors has arrived. The results helper drives ShopSearchManager and polls its LiveData. The
 * queries built by query ask one item per page, so paging can be counted title by title.
 */
package com.lorvoro.lib.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import cloudapi.CloudApiServer;

import com.bn.cloud.BnCloudRequestSvc;
import com.bn.cloud.CloudRequestService;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.ShopQuery;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.cloud.AbstractGetSearchResultsTask;
import com.lorvoro.lib.shop.common.cloud.WishListHelper;
import com.bn.nook.constants.ShopConstants;
import com.lorvoro.lib.shop.V2.ShopSearchManager;
import com.lorvoro.lib.shop.V2.ShopViewModel;

import androidx.lifecycle.MutableLiveData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's search against the cloud API stand-in through the local cache: a query fetches its
 * first page, fetching more pages adds to the cached list, the cloud's sort is kept, and asking
 * again reads the cache without the cloud; a scanned barcode and the wishlist go through the same
 * search manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchCacheTest {
    private static CloudApiServer server;
    /**
     * Set by the listener in connect before each test; it stays null until the main looper
     * delivers the bind.
     */
    private CloudRequestService service;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Before
    public void connect() throws Exception {
        NookApplication app = (NookApplication) RuntimeEnvironment.getApplication();
        // commit writes the URL synchronously, so the value is stored before the service is set
        // up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BNCLOUD_URL", server.url()).commit();
        BnCloudRequestSvc svc = Robolectric.setupService(BnCloudRequestSvc.class);
        // Robolectric doesn't start a service on bindService by itself; this hands the set-up
        // service's binder to any bind for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BnCloudRequestSvc.class), svc.onBind(null));
        CloudRequestService.requestHandler(app, new CloudRequestService.ServiceListener() {
            @Override
            public void onServiceConnectedBnCloudRequestSvc(CloudRequestService s) {
                service = s;
            }

            @Override
            public void onServiceDisconnectedBnCloudRequestSvc() {
            }
        });
        // Idling the main looper delivers the connection callback that sets service, and the
        // assert fails the test if it never came.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service);
    }

    /** A search task that keeps the titles of the last cursor it got and whether it went to the cloud. */
    private class Search extends AbstractGetSearchResultsTask {
        /**
         * Cleared on each cursor, so it holds the titles of the last one only; cursors counts the
         * deliveries that await checks.
         */
        final List<String> titles = new ArrayList<>();
        boolean fetched;
        int cursors;

        Search(ShopQuery query) {
            super(RuntimeEnvironment.getApplication().getContentResolver(), service, query);
        }

        @Override
        protected void onCursorObtained(Cursor cursor) {
            titles.clear();
            // Reads rows until moveToPosition fails at the end; a null cursor leaves the list
            // empty.
            for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
                titles.add(cursor.getString(cursor.getColumnIndex("title")));
            }
            cursors++;
        }

        @Override
        protected void onPreCloudFetch() {
            fetched = true;
        }

        @Override
        protected void onError(CloudRequestError error) {
            // Any cloud error fails the test.
            throw new AssertionError("cloud error " + error);
        }

        /**
         * Polls up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so
         * results posted to the main thread are delivered; the final assert fails on fewer cursors
         * than expected, and also on more.
         */
        void await(int count) throws InterruptedException {
            for (int i = 0; i < 500 && cursors < count; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(count, cursors);
        }
    }

    private static ShopQuery query(String keyword, GpbSearch.SortOrder sort) {
        ShopQuery query = new ShopQuery(ShopQuery.QueryType.Search);
        query.setKeyword(keyword);
        query.setSortType(sort);
        // One result per page: with three matches the first page holds one title and each further
        // fetch adds one.
        query.setLimit(1);
        return query;
    }

    @Test
    public void pagesAddToTheCachedListInTheCloudsOrderAndARepeatReadsTheCache() throws Exception {
        ShopQuery first = query("river", GpbSearch.SortOrder.PRICE_DESC);
        Search search = new Search(first);
        search.execute();
        search.await(1);
        assertEquals(true, search.fetched);
        // The query is given the total match count (3) while the first page holds one title; under
        // PRICE_DESC the audio edition comes first.
        assertEquals(3, first.getAbsoluteTotal());
        assertEquals(List.of("Notes on Rivers (audio)"), search.titles);

        // Each fetchMoreResults delivers a new cursor with the cached list one page longer, so the
        // awaited count rises to 2 and then 3.
        search.fetchMoreResults();
        search.await(2);
        search.fetchMoreResults();
        search.await(3);
        // The joined list keeps the cloud's price order across all pages.
        assertEquals(List.of("Notes on Rivers (audio)", "Notes on Rivers", "The River Keeper"), search.titles);

        // A new task for an equal query (same keyword and sort) gets one cursor from the cache
        // without starting a cloud fetch and sees all three titles fetched earlier.
        Search again = new Search(query("river", GpbSearch.SortOrder.PRICE_DESC));
        again.execute();
        again.await(1);
        assertEquals(false, again.fetched);
        assertEquals(search.titles, again.titles);
    }

    @Test
    public void aQueryWithoutMatchesStoresNothing() throws Exception {
        ShopQuery none = query("zeppelin", GpbSearch.SortOrder.RELEVANCE);
        Search search = new Search(none);
        search.execute();
        search.await(1);
        assertEquals(true, search.fetched);
        assertEquals(List.of(), search.titles);
        assertEquals(0, none.getAbsoluteTotal());
        // Checks the Searches table directly through the content resolver: no row is stored under
        // the query's hash id.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                com.bn.nook.constants.ShopItems.Searches.CONTENT_URI, null, "hash_id=?", new String[]{none.getHashId()}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** The titles that the results screens' search manager lists for the query. */
    private static List<String> results(CloudRequestService service, ShopQuery query) throws InterruptedException {
        // The manager publishes SearchResult values to this LiveData; polling stops once a value
        // reports hasResults, or after 500 rounds of 20 ms.
        MutableLiveData<ShopViewModel.SearchResult> result = new MutableLiveData<>();
        ShopSearchManager manager = new ShopSearchManager(result);
        manager.setBnCloudRequestSvcManager(service);
        manager.setShopQuery(query);
        manager.startQuery(0);
        for (int i = 0; i < 500 && (result.getValue() == null || !result.getValue().hasResults); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> titles = new ArrayList<>();
        Cursor cursor = result.getValue().cursor;
        // Reads the title column of every row the result's cursor holds.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        return titles;
    }

    @Test
    public void aScannedBarcodeFindsItsTitleOrNothing() throws Exception {
        // A scanned barcode reaches the manager as a search whose keyword is the EAN prefixed with
        // barcode_.
        ShopQuery known = query("barcode_9780000000028", GpbSearch.SortOrder.RELEVANCE);
        assertEquals(List.of("Notes on Rivers"), results(service, known));
        assertEquals(1, known.getAbsoluteTotal());

        ShopQuery unknown = query("barcode_9780000009999", GpbSearch.SortOrder.RELEVANCE);
        assertEquals(List.of(), results(service, unknown));
        assertEquals(0, unknown.getAbsoluteTotal());
    }

    @Test
    public void aTitleAddedToTheWishlistIsListedInIt() throws Exception {
        boolean[] added = new boolean[1];
        // The task is created with true to add this EAN; onPostCloudRequest sets the flag the loop
        // below waits on.
        new WishListHelper.AbstractToggleWishListTask(RuntimeEnvironment.getApplication(), service, "9780000000011", true) {
            @Override
            protected void onPostCloudRequest() {
                added[0] = true;
            }
        }.execute();
        for (int i = 0; i < 500 && !added[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The wishlist's query as the wishlist screen makes it.
        ShopQuery wishlist = new ShopQuery(ShopQuery.QueryType.CustomList);
        // The list id is the ordinal of the WishList constant.
        wishlist.setId(ShopConstants.CustomList.WishList.ordinal());
        // Only the title added above is expected in the list.
        assertEquals(List.of("The Quiet Harbour"), results(service, wishlist));
    }
}

/*
 * Builds the search sources and picks which of them a query uses. reload fills one list in a fixed
 * order (history, library, shop, annotations); getCorpora filters that list through
 * SearchSettings.isSourceEnabled and keeps the order; findCorpus looks a source up by name. All
 * three methods synchronize on the provider, so a reload cannot interleave with a read. Each
 * source turns a query into a cursor of suggestion columns. The shop source blocks its calling
 * thread for up to 20 seconds while a cloud request posted to the main looper completes, and the
 * annotations source turns matching notes into library rows with two queries.
 */
package com.lorvoro.lib.search;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.highlightsnotes.DBUtils;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.nookinterfaces.AnnotationsProviderAPI;
import com.lorvoro.lib.shop.common.cloud.QuickSearchExecutor;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The sources the search looks in: the search history, the library, the shop and the annotations.
 * Which of them a query uses follows the search settings.
 */
public class SearchSuggestionsProvider {
    private final Context context;
    private final SearchSettings settings;
    private final List<SearchSource> sources = new ArrayList<>();

    /**
     * reload runs here so the list is filled before the first getCorpora or findCorpus.
     */
    public SearchSuggestionsProvider(Context context, SearchSettings settings) {
        this.context = context;
        this.settings = settings;
        reload();
    }

    /** Makes the sources anew. */
    public synchronized void reload() {
        // Clearing first makes a reload replace the four sources rather than add a second set. The
        // add order below is the order getCorpora returns them in.
        sources.clear();
        sources.add(new HistorySource(context));
        sources.add(new LibrarySource(context));
        sources.add(new ShopSource(context));
        sources.add(new AnnotationsSource(context));
    }

    /** The sources that the settings enable, in the order they report. */
    public synchronized List<SearchSource> getCorpora() {
        // A new list is built on each call, so callers never hold the provider's own list; it is
        // empty if the settings enable no source.
        List<SearchSource> enabled = new ArrayList<>();
        for (SearchSource source : sources) {
            if (settings.isSourceEnabled(source)) {
                enabled.add(source);
            }
        }
        return enabled;
    }

    /**
     * Returns the first source whose name equals the given one, or null if there is none,
     * including when name is null.
     */
    public synchronized SearchSource findCorpus(String name) {
        for (SearchSource source : sources) {
            if (source.getName().equals(name)) {
                return source;
            }
        }
        return null;
    }

    /** Earlier queries that start with the typed text; opening one searches for it again. */
    static class HistorySource extends SearchSource {
        HistorySource(Context context) {
            // There is no component and no action: SearchActivity.openResult handles a history row
            // by searching for its label instead of starting an intent.
            super(HISTORY, context.getString(R.string.recent_search), null, null);
        }

        @Override
        protected Cursor query(Context context, String query, int limit) {
            // The typed text is matched as a prefix, with its %, _ and \ escaped by queryHistory,
            // and the newest rows come first.
            return QueryExecutor.queryHistory(context.getContentResolver(), query, limit);
        }
    }

    /** The library's titles whose title or authors hold the text; opening one opens the title. */
    static class LibrarySource extends SearchSource {
        LibrarySource(Context context) {
            super(LIBRARY, context.getString(R.string.app_label_library),
                    new ComponentName(context, "com.lorvoro.lib.library.search.SearchLibraryActivity"),
                    "android.intent.action.VIEW");
        }

        @Override
        protected Cursor query(Context context, String query, int limit) {
            return LibraryApplication.getDao().search(LibraryDao.DaoMediaType.ALL, LibraryDao.DaoSortType.MOST_RECENT,
                    LibraryDao.DaoQueryType.WITHOUT_STACKS, query, limit, LibraryDao.DaoExtraFilter.SUGGESTION_PROJECTION);
        }
    }

    /**
     * The shop's quick search: the titles of the store that match the text. Opening one shows the
     * shop's results for it.
     */
    static class ShopSource extends SearchSource {
        /**
         * The column order matches the row array built below: id, title, author, title again as
         * the intent query, then ean.
         */
        private static final String[] COLUMNS = {"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_query", "ean"};

        ShopSource(Context context) {
            super(SHOP, context.getString(R.string.app_label_bookstore),
                    new ComponentName(context, "com.lorvoro.lib.shop.V2.ResultsV2Activity"),
                    "com.lorvoro.lib.shop.action.show.results");
        }

        @Override
        protected Cursor query(final Context context, final String query, final int limit) {
            // This empty cursor is returned on timeout, error, disconnect or exception, so the
            // caller gets no rows rather than null.
            final MatrixCursor rows = new MatrixCursor(COLUMNS);
            // The one-slot array carries the cursor from the main-thread callback back to the
            // waiting thread. The latch's countDown before await returns makes the write visible
            // to it.
            final MatrixCursor[] result = new MatrixCursor[1];
            final CountDownLatch done = new CountDownLatch(1);
            // The request starts on the main looper while this thread waits on the latch. If this
            // method ran on the main thread itself, the posted task could not start until the
            // 20-second wait had ended.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    CloudRequestService.requestHandler(context, new CloudRequestService.ServiceListener() {
                        @Override
                        public void onServiceDisconnectedBnCloudRequestSvc() {
                            // A disconnect before any answer releases the waiter; result[0] stays
                            // null, so the empty rows are returned.
                            done.countDown();
                        }

                        @Override
                        public void onServiceConnectedBnCloudRequestSvc(CloudRequestService handler) {
                            ShopQuery shopQuery = new ShopQuery(ShopQuery.QueryType.Search);
                            shopQuery.setKeyword(query);
                            shopQuery.setLimit(limit);
                            new QuickSearchExecutor(handler, shopQuery, context) {
                                @Override
                                protected void main_processResponse(GpbSearch.QuickSearchResultV1 response) {
                                    MatrixCursor found = new MatrixCursor(COLUMNS);
                                    for (ProductInfo.ProductV2 p : response.getProductsList()) {
                                        // Only the first title and the first contributor are used.
                                        // The trim drops the joining space when a name part is
                                        // empty, so "Jane" and "" give "Jane".
                                        String title = p.getTitlesCount() > 0 ? p.getTitles(0) : null;
                                        String author = p.getContributorsCount() > 0 ? (p.getContributors(0).getFirstName()
                                                + " " + p.getContributors(0).getLastName()).trim() : null;
                                        // The _id is the row count before the add, so ids run 0,
                                        // 1, 2 and so on. The title doubles as
                                        // suggest_intent_query, so picking a row searches the shop
                                        // for that title.
                                        found.addRow(new Object[]{found.getCount(), title, author, title, p.getEan()});
                                    }
                                    result[0] = found;
                                    // The handler is shut down on both the response path and the
                                    // error path before the waiter is released.
                                    handler.shutdown();
                                    done.countDown();
                                }

                                @Override
                                protected void main_processError(CloudRequestError cloudError) {
                                    handler.shutdown();
                                    done.countDown();
                                }
                            }.execute();
                        }
                    });
                } catch (Exception e) {
                    // If binding to the service throws, the latch is released at once instead of
                    // holding the caller for the full 20 seconds.
                    done.countDown();
                }
            });
            boolean finished = false;
            try {
                // await returns false after 20 seconds. A response that arrives later still fills
                // result[0], but nothing reads it.
                finished = done.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can see it; the empty rows are
                // returned.
                Thread.currentThread().interrupt();
            }
            return finished && result[0] != null ? result[0] : rows;
        }
    }

    /**
     * The library's titles with a highlight or note of the current profile whose text holds the
     * query; opening one shows the highlights and notes.
     */
    static class AnnotationsSource extends SearchSource {
        AnnotationsSource(Context context) {
            super(ANNOTATIONS, context.getString(R.string.app_label_nook_highlights),
                    new ComponentName(context, "com.lorvoro.lib.highlightsnotes.HighlightsAndNotesActivity"),
                    "com.bn.nook.reader.action.showallannotations");
        }

        @Override
        protected Cursor query(Context context, String query, int limit) {
            // The query is matched as a substring of the highlight text or the note, only for the
            // current profile, with the most recently updated first.
            String like = "%" + query + "%";
            Cursor c = context.getContentResolver().query(AnnotationsProviderAPI.CONTENT_URI_CLIENT, new String[]{"ean"},
                    "profileId=? AND (highlighttext LIKE ? OR note LIKE ?)",
                    new String[]{Long.toString(Profile.getCurrentProfileInfo(context.getContentResolver()).getId()), like, like},
                    "lastupdated DESC");
            // A null cursor means no rows; SourceSearchResult counts a null cursor as 0 rows.
            if (c == null) {
                return null;
            }
            // side-loaded books are stored by file URI and found in the library by their file path
            LinkedHashSet<String> books = new LinkedHashSet<>();
            // The limit counts distinct books, not annotation rows. With a limit of 3, five notes
            // on two books give two keys; reading stops once the set holds limit keys.
            while (c.moveToNext() && books.size() < limit) {
                String ean = c.getString(0);
                // A valid EAN is kept as it is; any other value is read as a file URI and turned
                // into a path. If that conversion gives null, the raw value is kept.
                String path = Products.isValidEan(ean) ? null : DBUtils.getFilePathFromFileUri(ean);
                books.add(path != null ? path : ean);
            }
            c.close();
            // Returning here avoids running the library query with an empty key list.
            if (books.isEmpty()) {
                return null;
            }
            String[] keys = books.toArray(new String[0]);
            // Every key is matched against both the ean and the _data column, so one list covers
            // store books and side-loaded files. Rows come back in the library's most-recent
            // order, not in annotation order.
            return LibraryApplication.getDao().queryLibraryItems(LibraryDao.DaoMediaType.EVERYTHING,
                    LibraryDao.DaoSortType.MOST_RECENT,
                    LibraryDao.buildOrExtra(LibraryDao.buildSelectionExtra("ean", keys), LibraryDao.buildSelectionExtra("_data", keys)),
                    LibraryDao.DaoExtraFilter.ALL_PLUS_SHOP_AND_LIBRARY);
        }
    }
}

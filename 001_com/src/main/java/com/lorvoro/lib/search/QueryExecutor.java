package com.lorvoro.lib.search;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bn.nook.constants.ShopItems;
import com.lorvoro.lib.search.util.Consumer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The search history: the queries the user searched for, newest first, kept in the shop
 * provider's search_history table. Writes run on the given executor.
 */
public class QueryExecutor {
    private final ContentResolver resolver;
    private final ExecutorService executor;

    private QueryExecutor(Context context, ExecutorService executor) {
        this.resolver = context.getContentResolver();
        this.executor = executor;
    }

    public static QueryExecutor create(Context context, ExecutorService executor) {
        return new QueryExecutor(context, executor);
    }

    /** Records a query the user searched for; a repeated query moves to the top. */
    public void recordQuery(final String query) {
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        executor.execute(() -> {
            resolver.delete(ShopItems.SearchHistory.CONTENT_URI, "query=?", new String[]{query});
            ContentValues values = new ContentValues();
            values.put("query", query);
            values.put("timestamp", System.currentTimeMillis());
            resolver.insert(ShopItems.SearchHistory.CONTENT_URI, values);
        });
    }

    public boolean hasHistory() {
        try (Cursor c = resolver.query(ShopItems.SearchHistory.CONTENT_URI, new String[]{"count(*)"}, null, null, null)) {
            return c != null && c.moveToFirst() && c.getInt(0) > 0;
        }
    }

    /** The recorded queries that start with the prefix, newest first, as suggestion rows. */
    public static Cursor queryHistory(ContentResolver resolver, String prefix, int limit) {
        return resolver.query(ShopItems.SearchHistory.CONTENT_URI,
                new String[]{"_id", "query AS suggest_text_1", "query AS suggest_intent_query"},
                "query LIKE ? ESCAPE '\\'", new String[]{escape(prefix) + "%"},
                "timestamp DESC LIMIT " + limit);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** Clicks per source are not recorded: every source scores 0. */
    public void getCorpusScores(Consumer<Map<String, Integer>> consumer) {
        consumer.consume(new HashMap<>());
    }

    public void clearHistory() {
        executor.execute(() -> resolver.delete(ShopItems.SearchHistory.CONTENT_URI, null, null));
    }

    public void shutdown() {
        executor.shutdown();
    }
}

package com.lorvoro.lib.search;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;

/**
 * A place the search looks in: the library, the shop or the annotations. A source finds the rows
 * for a query as suggestion columns (suggest_text_1, suggest_intent_data, ...) and names the
 * screen that opens a row.
 */
public abstract class SearchSource {
    public static final String LIBRARY = "com.lorvoro.lib.library.search.SearchLibraryActivity";
    public static final String SHOP = "shop";
    public static final String ANNOTATIONS = "annotations";
    public static final String HISTORY = "history";

    private final String name;
    private final CharSequence label;
    private final ComponentName componentName;
    private final String defaultIntentAction;

    protected SearchSource(String name, CharSequence label, ComponentName componentName, String defaultIntentAction) {
        this.name = name;
        this.label = label;
        this.componentName = componentName;
        this.defaultIntentAction = defaultIntentAction;
    }

    public String getName() {
        return name;
    }

    public CharSequence getLabel() {
        return label;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public String getDefaultIntentAction() {
        return defaultIntentAction;
    }

    public String getDefaultIntentData() {
        return null;
    }

    /** Finds the rows for the query, at most limit of them; runs off the main thread. */
    protected abstract Cursor query(Context context, String query, int limit);

    /** The source's results for the query. */
    public SearchCursor search(Context context, String query, int limit) {
        return new SearchableSourceResult(this, query, query(context, query, limit));
    }

    @Override
    public String toString() {
        return "SearchSource{" + name + "}";
    }
}

package ud;

import com.lorvoro.lib.search.SearchItem;
import com.lorvoro.lib.search.SearchSource;

/**
 * Helpers for search results: the key that tells duplicates apart, and the sources the app knows.
 */
public final class SuggestionUtils {
    private SuggestionUtils() {
    }

    /** Two results with the same source, label and intent data are the same result. */
    public static String getSuggestionKey(SearchItem item) {
        String source = item.getSource() == null ? "" : item.getSource().getName();
        String data = item.getIntent() == null ? null : item.getIntent().getDataString();
        return source + "#" + item.getLabel() + "#" + data;
    }

    public static boolean isKnownSource(String name) {
        return SearchSource.LIBRARY.equals(name) || SearchSource.SHOP.equals(name)
                || SearchSource.ANNOTATIONS.equals(name) || SearchSource.HISTORY.equals(name);
    }
}

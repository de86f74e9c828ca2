package sources;

import com.lorvoro.lib.search.SearchSource;

/**
 * Kinds of search source names: the shop's (its source or a shop results screen named as a
 * corpus) and "nook", which stands for all sources.
 */
public final class SourceTypes {
    public static final String NOOK = "nook";

    private SourceTypes() {
    }

    public static boolean isShop(String name) {
        return name != null && (name.equals(SearchSource.SHOP) || name.startsWith("com.lorvoro.lib.shop."));
    }

    public static boolean isNook(String name) {
        return NOOK.equals(name);
    }
}

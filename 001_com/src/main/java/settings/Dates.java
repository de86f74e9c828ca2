package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvoro.lib.shop.common.util.ShopPreferences;

/**
 * The shop results' filter, language and sort choices. Each list here runs in step with the
 * labels of its string array (the filters, language_array, sort_array), so an index picks the
 * same entry in both. The language and each wishlist's sort are kept in the shop's preferences.
 */
public final class Dates {

    /**
     * Product types of filter_without_catalogs_with_free_array, shown with both the audiobook and
     * the podcast features: all, books, magazines, newspapers, and free (searched as all, free
     * only). A -1 is no single product type.
     */
    public static final int[] FULL_FILTER_TYPES = {-1, 1, 2, 3, -1};
    /** Product types of filter_without_catalogs_audiobook_with_free_array: all, books, audiobooks, free. */
    public static final int[] BASIC_FILTER_TYPES = {-1, 1, 8, -1};
    /** Language codes of language_array; "" is every language. */
    public static final String[] LANGUAGES = {"", "nl", "en", "fr", "de", "it", "pt", "ru", "es"};
    /** The GpbSearch.SortOrder names of sort_array. */
    public static final String[] SORT_ORDER_NAMES = {"RELEVANCE", "SALESRANK_ASC", "TITLE_ASC", "TITLE_DESC",
            "PRICE_ASC", "PRICE_DESC", "PUBLICATION_DATE_DESC", "PUBLICATION_DATE_ASC"};

    private static int sLanguageIndex;
    private static int sFilterIndex;

    private Dates() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(ShopPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static int getWishlistSortIndex(Context context, long wishlistId) {
        return preferences(context).getInt("wishlist_sort_" + wishlistId, 0);
    }

    public static void saveWishlistSortIndex(Context context, int sortIndex, long wishlistId) {
        preferences(context).edit().putInt("wishlist_sort_" + wishlistId, sortIndex).apply();
    }

    public static int getLanguageIndex(Context context) {
        return preferences(context).getInt("language_index", 0);
    }

    public static void saveLanguageIndex(Context context, int languageIndex) {
        preferences(context).edit().putInt("language_index", languageIndex).apply();
    }

    /** The language chosen in this run of the app. */
    public static void setLanguageIndex(int languageIndex) {
        sLanguageIndex = languageIndex;
    }

    /** The catalog filter chosen in this run of the app. */
    public static void setFilterIndex(int filterIndex) {
        sFilterIndex = filterIndex;
    }
}

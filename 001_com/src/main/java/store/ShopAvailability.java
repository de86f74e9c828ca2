package store;

import android.content.Context;

import app.model.ProfileHelper;

import com.lorvoro.lib.search.SearchManager;
import com.lorvoro.lib.search.SearchSource;

/**
 * Whether the current profile may reach the shop: its pages (a child's profile only with the shop
 * permission on) and its search (the shop's corpus among the search sources).
 */
public final class ShopAvailability {

    private ShopAvailability() {
    }

    public static boolean isShopAvailable(Context context) {
        ProfileHelper.AccountState profile = ProfileHelper.getProfile(context);
        return !profile.isChildProfile()
                || ProfileHelper.getFeatureFlags(context, profile.getProfileId()).isEnabled("shop");
    }

    public static boolean isSearchAvailable(Context context) {
        SearchManager searchManager = SearchManager.getInstance(context);
        return searchManager.getSuggestionProvider().getCorpora().contains(searchManager.findCorpus(SearchSource.SHOP));
    }
}

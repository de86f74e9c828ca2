/*
 * Runs the shop screen, where one ListView shows a curated store list, the user's wishlist, or
 * search and brand results, and an optional gallery shelf of covers sits above it. Each view is
 * loaded through request handlers; their responses come back either to helper observers and
 * callbacks or to update(), which tells them apart by the string the observable passes. The mode
 * flags inWishlist and searchType, together with the paging fields itemOffset, hasMoreItems and
 * continuationToken, decide what loadNextPage fetches and which backing list grows. Category and
 * gallery data live in static caches shared by every instance, and their expiry times are kept in
 * the "SHOP_PREFERENCES" preferences. Broadcast receivers are registered in onResume and
 * unregistered in onPause, and registered requests and callbacks are dropped in onDestroy.
 */
package bn.ereader.shop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.analytics.tracking.Analytics;
import bn.ereader.app.AppRequest;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.common.TitleBarHelper;
import bn.ereader.lists.data.ListStore;
import bn.ereader.myLibrary.data.ItemStore;
import bn.ereader.myLibrary.ui.LibraryActivity;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.pushnotif.PushIntentReceiver;
import bn.ereader.pushnotif.inbox.InboxActivity;
import bn.ereader.receivers.DownloadProgressListener;
import bn.ereader.receivers.DownloadProgressUpdatedReceiver;
import bn.ereader.receivers.EpubDownloadListener;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.receivers.PurchaseCompleteListener;
import bn.ereader.receivers.PurchaseCompleteReceiver;
import bn.ereader.receivers.SamplesContentListener;
import bn.ereader.receivers.SamplesContentReceiver;
import bn.ereader.receivers.ThumbImageListener;
import bn.ereader.receivers.ThumbImageUpdatedReceiver;
import bn.ereader.shop.LibraryEntry;
import bn.ereader.shop.Product;
import bn.ereader.shop.ProductCallback;
import bn.ereader.shop.ProductStatusStore;
import bn.ereader.shop.SampleStore;
import bn.ereader.shop.ShopRequestRegistry;
import bn.ereader.shop.WishlistStore;
import bn.ereader.shop.adapters.GalleryAdapter;
import bn.ereader.shop.adapters.GalleryHolder;
import bn.ereader.shop.adapters.ShopAdapter;
import bn.ereader.shop.helpers.ProductButtons;
import bn.ereader.shop.helpers.ProductHelper;
import bn.ereader.shop.requests.CategoryRequestHandler;
import bn.ereader.shop.requests.CuratedListDetailsRequestHandler;
import bn.ereader.shop.requests.ProductDetailsListRequestHandler;
import bn.ereader.shop.requests.ProductDetailsRequestHandler;
import bn.ereader.shop.requests.SearchRequestHandler;
import bn.ereader.util.ActivityTracker;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppUtils;
import bn.ereader.util.CoverFileManager;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;
import bn.ereader.util.SessionTracker;
import bn.ereader.util.ShopStoreType;
import bn.ereader.util.TraceLog;
import bn.ereader.views.BadgeView;
import bn.ereader.views.GalleryCoverImageView;
import bn.ereader.views.ListCoverView;
import bn.services.cloudproxy.AbstractRequestHandler;

import com.bn.api.library.LibraryItem;
import com.bn.api.library.LibraryList;
import com.bn.api.search.SearchType;
import com.bn.api.shop.Brand;
import com.bn.api.shop.ProductType;
import com.bn.api.shop.ShopList;
import com.bn.api.shop.catalog.CuratedList;
import com.bn.api.shop.model.ShopProduct;
import com.urbanairship.richpush.RichPushManager;

import lib.lang.text.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * One activity serves three modes: store (inWishlist false and searchType negative), wishlist
 * (inWishlist true), and search or brand browse (searchType 0 to 4). The listener interfaces bring
 * in download, purchase, sample, thumbnail and push events. Observer lets update() receive the
 * results of request handlers that were given this activity as their observer.
 */
public class ShopListActivity extends BnBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, DownloadProgressListener, EpubDownloadListener, PurchaseCompleteListener, SamplesContentListener, ThumbImageListener, com.urbanairship.richpush.j, Observer
{

    /**
     * Internal tag
     * Default page when clicking Shop tab
     */
    public static final String SHOP_LOGO_CLICKED = "SHOP_LOGO_CLICKED";

    /**
     * Internal Key
     * boolean value telling whether the product is a subscription
     */
    public static final String EXTRA_IS_SUBSCRIPTION = "EXTRA_IS_SUBSCRIPTION";

    /**
     * Internal Key
     * String value of ean number for the product
     */
    public static final String EXTRA_EAN = "EXTRA_EAN";

    /**
     * Each key holds the absolute time in milliseconds, compared with System.currentTimeMillis(),
     * after which that product type's cached categories count as stale. onCategoriesLoaded writes
     * these keys and getCachedCategories reads them.
     */
    private static final String CACHE_KEY_CATEGORY_EBOOK_FETCH_EXPIRY_TIME = "category_ebook_fetch_expiry_time";
    private static final String CACHE_KEY_CATEGORY_EMAG_FETCH_EXPIRY_TIME = "category_emag_fetch_expiry_time";
    private static final String CACHE_KEY_CATEGORY_ENEWS_FETCH_EXPIRY_TIME = "category_enews_fetch_expiry_time";
    private static final String LOG_TAG = "ShopListActivity";
    /**
     * Static so it can be set before this screen resumes. onResume reads it once through
     * refreshPurchasedState and then sets it back to null.
     */
    public static String pendingPurchaseEan = null;
    /**
     * Maps a ProductType to its CategoryCache. Because it is static, it outlives any single
     * activity and is emptied only by clearCaches.
     */
    static HashMap categoryCache = new HashMap();
    /**
     * Holds the gallery's list id, its loaded items and the next start index. onCreate builds
     * galleryAdapter over this object's items list, so filling that list and notifying the adapter
     * is enough to update the shelf.
     */
    static GalleryCache galleryCache = new GalleryCache();
    /**
     * Registrations returned by ShopRequestRegistry.register. onDestroy unregisters each one and
     * then empties the set.
     */
    static Set pendingRequests = new HashSet();
    /**
     * Holds the store listener callbacks added by this activity. Keeping them referenced here ties
     * their lifetime to the activity until onDestroy clears the set.
     */
    static Set pendingRunnables = new HashSet();
    /**
     * Set to true each time refreshGallery restarts the gallery load from index 0.
     */
    public boolean galleryNeedsRefresh = true;
    private final DownloadProgressUpdatedReceiver downloadProgressReceiver = new DownloadProgressUpdatedReceiver();
    private final EpubDownloadedReceiver epubDownloadedReceiver = new EpubDownloadedReceiver();
    private ProductType productType = ProductType.EBOOK;
    private SamplesContentReceiver samplesReceiver = new SamplesContentReceiver();
    private PurchaseCompleteReceiver purchaseReceiver;
    private IntentFilter thumbImageFilter;
    private IntentFilter purchaseFilter;
    private ProductCallback purchaseHelper;
    /**
     * Start row of the next wishlist page. loadWishlistPage advances it by 10 per page and resets
     * it to 0 when wishlistItems is empty.
     */
    private int wishlistOffset = 0;
    /**
     * Used only when searchType is 4 (brand browse): the brand id, or -1 for the whole product
     * type.
     */
    int searchCategoryIndex = -1;
    /**
     * -1 means no search. Values 0 to 3 pick keyword, contributor, title or publisher search in
     * fetchSearchPage, and 4 means brand or category browse.
     */
    int searchType = -1;
    private ShopListView shopListView;
    private Gallery shoppingGallery;
    public static boolean wishlistDirty;
    private ThumbImageUpdatedReceiver thumbImageReceiver;
    ShopAdapter listAdapter;
    GalleryAdapter galleryAdapter;
    /**
     * Rows of the curated store list. showStoreBrowse binds them to a fresh adapter without
     * clearing them.
     */
    ArrayList storeItems;
    /**
     * Backs the wishlist and also search results, since loadSearchResults reuses this list.
     * Switching between those two modes therefore clears the other's rows.
     */
    ArrayList wishlistItems;
    ListView listView;
    View loadingView;
    String searchQuery;
    public Dialog progressDialog;

    public boolean inWishlist;
    /**
     * Paging position for store and search requests. Store requests start at 0, search requests
     * start at 1, and update() advances it by the raw number of items returned.
     */
    public int itemOffset = 0;
    public boolean hasMoreItems = true;
    /**
     * Passed unchanged into each search request and reset to null when a new search starts.
     */
    public String continuationToken = null;
    public LibraryList wishlistData;
    String subjectName;
    ShopList currentList;
    private View pushCountView;
    private TextView pushCountLabel;

    /**
     * True while the gallery shelf mode is active. It is always true on tablets, and it decides
     * whether titles go to the shelf's subnav text or to the list header.
     */
    private boolean showingGallery;
    /**
     * Lets the back key on phones return from search or wishlist to the store list. A search
     * started from an intent query turns it off.
     */
    private boolean returnToListAllowed;

    /**
     * Returns the cached lists for a type and starts a fetch when needed. With no cache entry it
     * returns null and fetches. Otherwise it copies each entry's shopList and fetches again when
     * the copy is empty or the stored expiry has passed. That stale copy is still returned, so
     * callers get the old data while the new request runs.
     */
    private ArrayList getCachedCategories(ProductType productType)
    {
        CategoryCache categoryCache1 = (CategoryCache)categoryCache.get(productType);
        ArrayList arraylist = null;
        if (categoryCache1 == null)
        {
            fetchCategories(productType);
        } else
        {
            // When the device country differs from the one the cache was built for, the entries
            // are emptied. The copy below then has size 0, which forces the refetch.
            if (!AppUtils.getCountry().toString().equalsIgnoreCase(categoryCache1.countryCode))
            {
                categoryCache1.entries.clear();
            }
            ArrayList arraylist1 = categoryCache1.entries;
            arraylist = new ArrayList();
            for (Iterator iterator = arraylist1.iterator(); iterator.hasNext();)
            {
                CategoryEntry categoryentry = (CategoryEntry)iterator.next();
                arraylist.add(categoryentry.shopList);
            }
            SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", 0);
            // A missing key, a null preferences object or any other product type gives -1. Since
            // the current time is always greater than -1, those cases always refetch.
            long l;
            if (sharedpreferences != null)
            {
                if (productType == ProductType.EBOOK)
                {
                    l = sharedpreferences.getLong(CACHE_KEY_CATEGORY_EBOOK_FETCH_EXPIRY_TIME, -1L);
                } else if (productType == ProductType.EMAGAZINE)
                {
                    l = sharedpreferences.getLong(CACHE_KEY_CATEGORY_EMAG_FETCH_EXPIRY_TIME, -1L);
                } else if (productType == ProductType.ENEWS)
                {
                    l = sharedpreferences.getLong(CACHE_KEY_CATEGORY_ENEWS_FETCH_EXPIRY_TIME, -1L);
                } else
                {
                    l = -1L;
                }
            } else
            {
                l = -1L;
            }
            // Example: a stored expiry of 5,000 ms with the clock at 6,000 ms triggers
            // fetchCategories. A stored value of 9,000 ms with a non-empty list returns the cache
            // without any request.
            if (arraylist.size() == 0 || System.currentTimeMillis() > l)
            {
                fetchCategories(productType);
                return arraylist;
            }
        }
        return arraylist;
    }

    // Stores the categories returned by a category request and remembers when they expire
    static List onCategoriesLoaded(ShopListActivity activity, CategoryRequestHandler categoryrequesthandler, CategoryCache cachedcategory)
    {
        // A category id of 0 means top-level categories, which replace the whole cache entry for
        // the type. Any other id fills the subcategories of the matching top-level entry, and ids
        // with no matching entry are dropped. In both cases the expiry key for the type is
        // refreshed.
        List list;
        if (categoryrequesthandler != null && categoryrequesthandler.getCategories() != null)
        {
            ArrayList arraylist = new ArrayList(categoryrequesthandler.getCategories());
            // Sorting happens before filtering, and the filter keeps order, so the returned list
            // stays in comparator order.
            Collections.sort(arraylist, new BrandComparator(activity));
            ProductType producttype = categoryrequesthandler.getProductType();
            int categoryId = categoryrequesthandler.getCategoryId();
            list = filterNookComics(arraylist);
            if (categoryId == 0)
            {
                cachedcategory.setCategories(list);
                categoryCache.put(producttype, cachedcategory);
            } else if (cachedcategory != null && cachedcategory.entries != null)
            {
                for (Iterator iterator = cachedcategory.entries.iterator(); iterator.hasNext();)
                {
                    CategoryEntry categoryentry = (CategoryEntry)iterator.next();
                    if (categoryentry.shopList.getId() == categoryId)
                    {
                        categoryentry.subcategories = new ArrayList(list);
                        break;
                    }
                }
            }
            // Stored as an absolute time: getCachedCategories compares it with the current clock,
            // and the debug line subtracts the clock to log seconds remaining.
            long expiry = ProductButtons.getExpiryTime(categoryrequesthandler.getExpiry());
            SharedPreferences sharedpreferences = activity.getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", 0);
            if (sharedpreferences != null)
            {
                if (producttype == ProductType.EBOOK)
                {
                    sharedpreferences.edit().putLong(CACHE_KEY_CATEGORY_EBOOK_FETCH_EXPIRY_TIME, expiry).commit();
                } else if (producttype == ProductType.EMAGAZINE)
                {
                    sharedpreferences.edit().putLong(CACHE_KEY_CATEGORY_EMAG_FETCH_EXPIRY_TIME, expiry).commit();
                } else if (producttype == ProductType.ENEWS)
                {
                    sharedpreferences.edit().putLong(CACHE_KEY_CATEGORY_ENEWS_FETCH_EXPIRY_TIME, expiry).commit();
                }
            }
            if (DebugLog.enabled)
            {
                DebugLog.log(LOG_TAG, "Categories expiration time " + (expiry - System.currentTimeMillis()) / 1000L + " seconds from now");
            }
        } else
        {
            DebugLog.log(LOG_TAG, "CategoryRequestHandler does not have categories");
            // When the handler is null or has no categories, the caller gets an empty list and
            // neither the cache nor the expiry keys change.
            list = new ArrayList();
        }
        return list;
    }

    /**
     * Builds a new list and leaves the input untouched. When EReaderApp.supportsAnimations is true
     * every brand passes. Otherwise a brand is dropped if its name equals the literal below,
     * ignoring case.
     */
    private static List filterNookComics(List list)
    {
        ArrayList arraylist = new ArrayList();
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Brand brand = (Brand)iterator.next();
            if (EReaderApp.supportsAnimations || !brand.getName().equalsIgnoreCase("NOOK Comics"))
            {
                arraylist.add(brand);
            }
        }

        return arraylist;
    }

    /**
     * Registers a ListIdCallback carrying the index i, which resolves which list to show. The
     * registration is kept in pendingRequests so onDestroy can cancel it. Every caller here passes
     * 1.
     */
    private void loadStoreFront(int i)
    {
        ListIdCallback listidcallback = new ListIdCallback(this, i);
        pendingRequests.add(ShopRequestRegistry.register(EReaderApp.appContext, getClass().getSimpleName(), listidcallback));
    }

    /**
     * Requests 10 products of curated list i starting at offset j, and ignores list ids of 0 or
     * less. The response reaches update() under "CuratedListDetailsRequestHandler", which checks
     * the list id and offset before appending.
     */
    private void loadProducts(int i, int j)
    {
        if (i > 0)
        {
            showLoading();
            CuratedListDetailsRequestHandler curatedlistdetailsrequesthandler = new CuratedListDetailsRequestHandler(this);
            curatedlistdetailsrequesthandler.addObserver(this);
            ProductButtons.registerRequest(curatedlistdetailsrequesthandler);
            curatedlistdetailsrequesthandler.setListId(i);
            curatedlistdetailsrequesthandler.setOffset(j);
            curatedlistdetailsrequesthandler.setCount(10);
            curatedlistdetailsrequesthandler.sendRequest();
        }
    }

    /**
     * Maps a ShopStoreType ordinal to a view. The three product stores open brand browse for their
     * type. The lists code loads list s. Any other code reloads the store front and rebinds the
     * list.
     */
    private void handleStoreCode(int i, String s)
    {
        if (i == ShopStoreType.STORE_BOOKS.ordinal())
        {
            showBrandProducts(ProductType.EBOOK, null);
        } else
        {
            if (i == ShopStoreType.STORE_MAGAZINES.ordinal())
            {
                showBrandProducts(ProductType.EMAGAZINE, null);
                return;
            }
            if (i == ShopStoreType.STORE_NEWSPAPERS.ordinal())
            {
                showBrandProducts(ProductType.ENEWS, null);
                return;
            }
            if (i == ShopStoreType.STORE_LISTS.ordinal())
            {
                Integer integer = Integer.valueOf(0);
                int j;
                // Integer.valueOf throws NumberFormatException for a null or non-numeric s, and
                // that exception is swallowed. The id then stays 0 and nothing is loaded. Example:
                // "42" registers a StoreListCallback for list 42, while "abc" does nothing.
                try
                {
                    integer = Integer.valueOf(s);
                }
                catch (NumberFormatException numberformatexception) { }
                if (integer.intValue() != 0)
                {
                    j = integer.intValue();
                    s = getClass().getSimpleName();
                    pendingRequests.add(ShopRequestRegistry.register(EReaderApp.appContext, s, new StoreListCallback(this, j)));
                }
            } else
            {
                loadStoreFront(1);
                resetToStore();
                return;
            }
        }
    }

    /**
     * Refreshes one row's buy and sample buttons from library state. The buttons get the purchase
     * and sample library entries looked up by EAN, and the sample button also gets any stored
     * sample.
     */
    private void bindItemButtons(View view, Product product)
    {
        View view1 = view.findViewById(R.id.download_sample_progress);
        if (view1 != null)
        {
            int i;
            // The progress view shows (0 is View.VISIBLE) when either the sample or the purchase
            // EAN has a non-negative download progress. Otherwise it is hidden (8 is View.GONE).
            if (AppUtils.getDownloadProgress(ProductHelper.getSampleEan(product.shopProduct)) < 0 && AppUtils.getDownloadProgress(ProductHelper.getPurchaseEan(product.shopProduct)) < 0)
            {
                i = 8;
            } else
            {
                i = 0;
            }
            view1.setVisibility(i);
        }
        String s = ProductHelper.getSampleEan(product.shopProduct);
        String s1 = ProductHelper.getPurchaseEan(product.shopProduct);
        LibraryEntry libraryentry = ItemStore.findByEan(getContentResolver(), s1);
        LibraryEntry libraryentry1 = ItemStore.findByEan(getContentResolver(), s);
        Button button = (Button)view.findViewById(R.id.shopping_buy);
        Button button1 = (Button)view.findViewById(R.id.shopping_sample);
        ProductButtons.bindBuyButton(button, product, libraryentry);
        ProductButtons.bindSampleButton(this, button1, product, libraryentry, libraryentry1, SampleStore.getSample(this, s));
    }

    // Puts the loaded products into the gallery, starting over when the list changed
    static void onGalleryItemsLoaded(ShopListActivity activity, int listId, List list, long expiry)
    {
        // Filtered products are wrapped with the list id as a string, the same tag that
        // appendItems gives store rows.
        List list1 = ProductHelper.filterProducts(list);
        ArrayList arraylist = new ArrayList();
        for (Iterator iterator = list1.iterator(); iterator.hasNext();)
        {
            ShopProduct shopProduct = (ShopProduct)iterator.next();
            arraylist.add(new Product(shopProduct, Integer.toString(listId)));
        }
        // A response for a different list discards the shelf's items. A response for the same list
        // is appended, which is how later pages from loadGalleryPage add on.
        if (galleryCache.categoryId != listId)
        {
            galleryCache.categoryId = listId;
            galleryCache.items.clear();
        }
        activity.setSubnavText(ProductButtons.getListName(galleryCache.categoryId));
        galleryCache.items.addAll(arraylist);
        activity.galleryAdapter.notifyDataSetChanged();
        // The key is specific to each list id, and refreshGallery reads it back to decide when to
        // reload.
        ProductButtons.saveExpiryTime(activity, "gallery_list_fetch_expiry_time_id_" + listId, expiry);
    }

    /**
     * Always requests top-level categories (id 0) for the type. A fresh CategoryCache goes to the
     * observer and is stored by onCategoriesLoaded only when the response arrives, so the old
     * entry stays until then.
     */
    private void fetchCategories(ProductType productType)
    {
        if(DebugLog.enabled)
        {
            DebugLog.log(LOG_TAG, (new StringBuilder()).append("get ").append(ProductHelper.getProductTypeName(productType)).append(" categories").toString());
        }

        CategoryCache cachedcategory = new CategoryCache(productType);
        CategoryRequestHandler categoryrequesthandler = new CategoryRequestHandler(this);
        categoryrequesthandler.addObserver(new CategoryObserver(this, categoryrequesthandler, cachedcategory));
        ProductButtons.registerRequest(categoryrequesthandler);
        categoryrequesthandler.setProductType(productType);
        categoryrequesthandler.setCategoryId(0);
        categoryrequesthandler.sendRequest();
    }

    /**
     * Returns false and shows nothing until a CategoryCache exists for the type, for example
     * before the first category response after a cold start.
     */
    private boolean showCategoryMenu(ProductType productType)
    {
        CategoryCache categorycache = (CategoryCache)categoryCache.get(productType);
        if (categorycache == null)
        {
            return false;
        } else
        {
            CategoryMenuDialog categorymenudialog = new CategoryMenuDialog(this, this, productType, categorycache);
            categorymenudialog.show();
            return true;
        }
    }

    /**
     * flag says whether the shelf should show. The gallery is refreshed before
     * updateShelfVisibility so the shelf has data when it becomes visible.
     */
    private void refreshViews(boolean flag)
    {
        refreshGallery();
        updateShelfVisibility(flag);
    }

    // Rebinds the buttons of every visible list row
    static void updateAllViews(ShopListActivity activity)
    {
        // Only rows currently laid out are visited. The thumbnail's tag carries the row's Product,
        // and rows without one are skipped.
        TraceLog.trace("ShopListActivity updateAllViews");
        for (int i = 0; i < activity.listView.getChildCount(); i++)
        {
            View view = activity.listView.getChildAt(i);
            if (view != null)
            {
                ImageView imageview = (ImageView)view.findViewById(R.id.shopping_thumbnail);
                if (imageview != null)
                {
                    Product product = (Product)imageview.getTag();
                    if (product != null && product.shopProduct != null)
                    {
                        activity.bindItemButtons(view, product);
                    }
                }
            }
        }
        TraceLog.trace("ShopListActivity updateAllViews");
    }

    // Clears the store list and loads the current curated list from the start
    static void reloadCurrentList(ShopListActivity activity)
    {
        // Resets store paging to the first page and reloads. currentList must be non-null, because
        // loadProducts reads its id.
        activity.clearList(activity.storeItems);
        activity.itemOffset = 0;
        activity.continuationToken = null;
        activity.hasMoreItems = true;
        activity.showStoreBrowse();
        activity.loadProducts(activity.currentList.getId(), activity.itemOffset);
    }

    /**
     * After this call the next getCachedCategories fetches each type again, and the gallery cache
     * starts empty with a new object.
     */
    public static void clearCaches()
    {
        categoryCache.clear();
        galleryCache = new GalleryCache();
    }

    /**
     * Store mode means neither the wishlist nor a search or brand browse is active.
     */
    final boolean isStore()
    {
        return !inWishlist && searchType < 0;
    }

    /**
     * Only the first page shows the spinner: store and wishlist start at itemOffset 0 and search
     * starts at 1. Later pages keep the current rows visible. update() hides the spinner again.
     */
    private void showLoading()
    {
        if(itemOffset <= 1) {
            TextView textview = (TextView)findViewById(android.R.id.empty);
            if(textview != null)
            {
                textview.setText("");
                textview.setVisibility(View.GONE);
            }
            if(loadingView != null)
            {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the next 10 wishlist entries from the local store and asks for their full details in
     * one request. The offset moves forward before the request is sent. An empty page shows the
     * "no wishlist" text, and a missing wishlist shows a short toast.
     */
    private void loadWishlistPage()
    {
        ContentResolver contentresolver = getContentResolver();
        LibraryList librarylist = ListStore.getWishlist(contentresolver);
        if (librarylist != null)
        {
            if (wishlistItems.size() <= 0)
            {
                wishlistOffset = 0;
            }
            List list = ProfileAdapter.getPage(contentresolver, wishlistOffset, 10);
            wishlistOffset = wishlistOffset + 10;
            wishlistData = librarylist;
            if (list == null || list.isEmpty())
            {
                TextView textview = (TextView)findViewById(android.R.id.empty);
                if (textview != null)
                {
                    textview.setVisibility(0);
                    textview.setText(getApplicationContext().getString(R.string.wishlist_none));
                    listView.setEmptyView(textview);
                }
            } else
            {
                if (list != null && !list.isEmpty())
                {
                    ProductDetailsListRequestHandler productdetailslistrequesthandler = new ProductDetailsListRequestHandler(this);
                    LibraryItem libraryitem;
                    // The EAN is added in the loop's update clause, so every fetched item
                    // contributes exactly one EAN after it is read.
                    for (Iterator iterator = list.iterator(); iterator.hasNext(); productdetailslistrequesthandler.addEan(libraryitem.getEan()))
                    {
                        libraryitem = (LibraryItem)iterator.next();
                    }

                    // The response arrives in update() under "ProductDetailsListRequestHandler"
                    // and is appended to wishlistItems.
                    productdetailslistrequesthandler.addObserver(this);
                    ProductButtons.registerRequest(productdetailslistrequesthandler);
                    productdetailslistrequesthandler.sendRequest();
                }
                showLoading();
                return;
            }
        } else
        {
            Toast.makeText(this, R.string.failed_to_retrieve_wishlist, 0).show();
            return;
        }
    }

    /**
     * Switches to wishlist mode: it empties wishlistItems, binds a new adapter, resets paging and
     * loads the first page.
     */
    final void showWishlist()
    {
        // The dialog shows once, only for country code "us", and only when the flag was stored as
        // false. A missing flag defaults to true, so nothing shows.
        if(Preferences.getString("countryCode", "").equalsIgnoreCase("us")
                && !Preferences.getBoolean("wishlistUpdatedDialogHasDisplayed", true)) {
            Dialog helpdialog = new WishlistUpdatedDialog(this);
            helpdialog.show();
            Preferences.put("wishlistUpdatedDialogHasDisplayed", true);
        }

        clearList(wishlistItems);
        listAdapter = new ShopAdapter(this, wishlistItems, purchaseHelper);
        listView.setAdapter(listAdapter);
        inWishlist = true;
        itemOffset = 0;
        hasMoreItems = true;
        // On phones the shelf is hidden here. Tablets keep it, because updateShelfVisibility
        // forces it on for them.
        showingGallery = EReaderApp.isTablet;
        refreshViews(false);
        if (EReaderApp.isTablet)
        {
            setPopularListsButton(true, getApplicationContext().getString(R.string.my_wishlist));
        } else
        {
            setTitleText(getApplicationContext().getString(R.string.wishlist));
            setPopularListsButton(false, "");
        }
        loadWishlistPage();
    }

    /**
     * Wraps each product with list_id and adds it to list, and queues detail lookups that the rows
     * need. A subscription fetches its current issue unless productMap already has it. A single
     * issue fetches its subscription unless issuePrices has that key. The responses go through
     * update() to updatePriceView and updateProductViews.
     */
    private void appendItems(ArrayList list, List list1, String list_id)
    {
        String s1;
        String s2;
        Product product;
        for (Iterator iterator = list1.iterator(); iterator.hasNext(); list.add(product))
        {
            ShopProduct shopProduct = (ShopProduct)iterator.next();
            if (ProductHelper.isSubscription(shopProduct))
            {
                s2 = shopProduct.getCurrentIssueEan();
                if (!StringUtil.isEmpty(s2) && !ProductButtons.productMap.containsKey(s2))
                {
                    fetchProductDetails(s2);
                }
            } else
            if (ProductHelper.isSingleIssue(shopProduct))
            {
                s1 = shopProduct.getSubscriptionEan();
                if (!StringUtil.isEmpty(s1) && !ProductButtons.issuePrices.containsKey(s1))
                {
                    fetchProductDetails(s1);
                }
            }
            product = new Product(shopProduct, list_id);
        }

    }

    /**
     * A null string clears the view instead of showing "null".
     */
    final void setSubnavText(String s)
    {
        TextView textview = (TextView)findViewById(R.id.shop_subnav_tv_2);
        if(textview != null) {
            textview.setText(s != null ? s : "");
        }
    }

    /**
     * When the shelf is showing, the title goes to the shelf's subnav text, because
     * updateShelfVisibility hides the plain subnav in that mode.
     */
    private void setTitleText(String s)
    {
        if (showingGallery)
        {
            setSubnavText(s);
        } else
        {
            TextView textview = (TextView)findViewById(R.id.shop_subnav_tv);
            if (textview != null)
            {
                textview.setText(s);
                return;
            }
        }
    }

    /**
     * Sets the shelf mode and matches both headers to it. Tablets always show the shelf. On phones
     * the shelf shows only in portrait, meaning width smaller than height. The plain subnav shows
     * only when the shelf mode is off. Example: a phone in landscape with flag true gets
     * showingGallery true, but both the shelf and the subnav are hidden.
     */
    private void updateShelfVisibility(boolean flag)
    {
        // A change of mode reloads the gallery first so the shelf does not show a list from the
        // earlier mode.
        if(showingGallery != flag && galleryAdapter != null)
        {
            refreshGallery();
        }
        showingGallery = EReaderApp.isTablet || flag;
        ViewGroup viewgroup = (ViewGroup)findViewById(R.id.gallery_shelf);
        if(viewgroup != null) {
            int i = 8;
            boolean flag1 = false;
            if(showingGallery)
            {
                boolean flag4 = EReaderApp.isTablet;
                flag1 = true;
                if(!flag4)
                {
                    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                    boolean flag5;
                    if(displaymetrics.widthPixels < displaymetrics.heightPixels)
                    {
                        flag5 = true;
                    } else
                    {
                        flag5 = false;
                    }
                    flag1 = flag5;
                }
            }
            if(flag1) {
                i = 0;
            }
            viewgroup.setVisibility(i);
        }
        viewgroup = (ViewGroup)findViewById(R.id.shop_subnav);
        if(viewgroup != null)
        {
            int j;
            if(showingGallery)
            {
                j = 8;
            } else
            {
                j = 0;
            }
            viewgroup.setVisibility(j);
        }
    }

    /**
     * Rebinds the current adapter and scrolls to the top. shopListView must already exist, which
     * onCreate ensures before any intent is processed.
     */
    private void resetToStore()
    {
        if(listView != null) {
            listView.setAdapter(listAdapter);
        }
        shopListView.scrollUp();
    }

    /**
     * Returns to the curated store list without reloading it. storeItems keeps its rows, and a new
     * adapter is bound over it. It also leaves wishlist and search mode, resets productType, and
     * allows the back key to return here later.
     */
    final void showStoreBrowse()
    {
        if (currentList == null)
        {
            return;
        } else
        {
            listAdapter = new ShopAdapter(this, storeItems, purchaseHelper);
            listView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            inWishlist = false;
            searchType = -1;
            productType = ProductType.fromValue(-1);
            setPopularListsButton(true, ProductButtons.getListName(currentList));
            showingGallery = true;
            refreshViews(true);
            returnToListAllowed = true;
            return;
        }
    }

    /**
     * Reloads the shelf from index 0 when it is empty, shows a different list, or its per-list
     * expiry has passed. Otherwise it keeps the cached items. A negative list id, meaning no store
     * lists are known, does nothing.
     */
    private void refreshGallery()
    {
        int i = getCurrentListId();
        if (i >= 0)
        {
            String s = "gallery_list_fetch_expiry_time_id_" + i;
            if (galleryCache.items.size() == 0 || galleryCache.categoryId != i)
            {
                galleryCache.startIndex = 0;
                galleryNeedsRefresh = true;
                loadGalleryPage();
            } else
            {
                long l = System.currentTimeMillis();
                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", 0);
                long l1;
                if (sharedpreferences != null)
                {
                    l1 = sharedpreferences.getLong(s, -1L);
                } else
                {
                    l1 = -1L;
                }
                // A missing expiry key reads as -1, so any cached gallery without a saved expiry
                // reloads.
                if (l > l1)
                {
                    galleryCache.startIndex = 0;
                    galleryNeedsRefresh = true;
                    loadGalleryPage();
                }
            }
            if (galleryCache.items.size() > 0)
            {
                setSubnavText(ProductButtons.getListName(galleryCache.categoryId));
            }
            return;
        }
    }

    /**
     * Picks which store list feeds the gallery. Newspaper and magazine modes use the entry at
     * index min(size − 1, 4), and other modes use the first. Example: 3 lists give index 2 and 10
     * lists give index 4. A null or empty list gives -1.
     */
    final int getCurrentListId()
    {
        ArrayList arraylist = ShopRequestRegistry.getStoreLists(EReaderApp.appContext, "");
        if (arraylist != null && arraylist.size() != 0)
        {
            int i;
            if (productType == ProductType.ENEWS || productType == ProductType.EMAGAZINE)
            {
                i = Math.min(arraylist.size() - 1, 4);
            } else
            {
                i = 0;
            }
            return ((ShopList)arraylist.get(i)).getId();
        } else
        {
            return -1;
        }
    }

    /**
     * Requests one gallery page from galleryCache.startIndex: 20 items for the first page and 10
     * for later ones. The result goes to CuratedListObserver rather than to update(), so it never
     * touches store paging.
     */
    public final void loadGalleryPage()
    {
        CuratedListDetailsRequestHandler curatedlistdetailsrequesthandler = new CuratedListDetailsRequestHandler(this);
        curatedlistdetailsrequesthandler.addObserver(new CuratedListObserver(this));
        ProductButtons.registerRequest(curatedlistdetailsrequesthandler);
        curatedlistdetailsrequesthandler.setListId(getCurrentListId());
        curatedlistdetailsrequesthandler.setOffset(galleryCache.startIndex);
        int i;
        if (galleryCache.startIndex == 0)
        {
            i = 20;
        } else
        {
            i = 10;
        }
        curatedlistdetailsrequesthandler.setCount(i);
        curatedlistdetailsrequesthandler.sendRequest();
    }

    /**
     * Also clears wishlistDirty, because every list rebuild reloads fresh wishlist data.
     * listAdapter must be non-null, and onCreate sets it before any caller runs.
     */
    private void clearList(ArrayList arraylist)
    {
        if (arraylist != null)
        {
            arraylist.clear();
        }
        listAdapter.notifyDataSetChanged();
        wishlistDirty = false;
    }

    /**
     * Sends one page of search results from itemOffset with the saved continuation token.
     * searchType 4 sends a category browse using the brand index and product type. Values 0 to 3
     * pick a search field, and any other value falls back to keyword search.
     */
    private void fetchSearchPage()
    {
        showLoading();
        SearchRequestHandler searchrequesthandler = new SearchRequestHandler(this);
        searchrequesthandler.addObserver(new SearchResultsObserver(this));
        ProductButtons.registerRequest(searchrequesthandler);
        searchrequesthandler.setOffset(itemOffset);
        searchrequesthandler.reset();
        if (searchType == 4)
        {
            searchrequesthandler.setCategoryIndex(searchCategoryIndex);
            searchrequesthandler.setProductType(productType);
        } else
        {
            SearchType searchtype = SearchType.KEYWORD;
            switch (searchType)
            {
                case 0:
                    searchtype = SearchType.KEYWORD;
                    break;

                case 1:
                    searchtype = SearchType.CONTRIBUTOR;
                    break;

                case 2:
                    searchtype = SearchType.TITLE;
                    break;

                case 3:
                    searchtype = SearchType.PUBLISHER;
                    break;
            }
            searchrequesthandler.setSearchType(searchtype);
        }
        searchrequesthandler.setQuery(searchQuery);
        searchrequesthandler.continuationToken = continuationToken;
        searchrequesthandler.sendRequest();
    }

    /**
     * Starts a new search or brand browse with the title s. It reuses wishlistItems as the backing
     * list and starts paging at offset 1.
     */
    private void loadSearchResults(String s)
    {
        clearList(wishlistItems);
        listAdapter = new ShopAdapter(this, wishlistItems, purchaseHelper);
        listView.setAdapter(listAdapter);
        inWishlist = false;
        itemOffset = 1;
        continuationToken = null;
        hasMoreItems = true;
        showingGallery = EReaderApp.isTablet;
        refreshViews(false);
        if (EReaderApp.isTablet)
        {
            setPopularListsButton(true, s);
        } else
        {
            setTitleText(s);
            setPopularListsButton(false, "");
        }
        fetchSearchPage();
    }

    /**
     * Registers a PopularListsCallback, kept in pendingRequests so onDestroy cancels it if it is
     * still pending.
     */
    private void showCuratedLists()
    {
        PopularListsCallback popularlistscallback = new PopularListsCallback(this);
        pendingRequests.add(ShopRequestRegistry.register(EReaderApp.appContext, getClass().getSimpleName(), popularlistscallback));
    }

    // Handlers
    @Override
    public final void handleIntent(Intent intent)
    {
        // Any progress dialog is dismissed before the result is passed to the purchase helper.
        // Then the statuses of the adapter's current rows are refreshed.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (purchaseHelper != null)
        {
            purchaseHelper.onResult(intent);
        }
        ProductStatusStore.refreshStatuses(getContentResolver(), listAdapter.items);
    }

    /**
     * Opens brand browse, or the whole product type when brand is null. Example:
     * showBrandProducts(EMAGAZINE, null) sets the index to -1 and uses the type's display name as
     * the title.
     */
    public final void showBrandProducts(ProductType producttype, Brand brand)
    {
        searchQuery = "";
        searchType = 4;
        int categoryIndex;
        String s;
        if (brand != null)
        {
            categoryIndex = brand.getId();
        } else
        {
            categoryIndex = -1;
        }
        searchCategoryIndex = categoryIndex;
        if (brand != null)
        {
            s = brand.getName();
        } else
        {
            s = "";
        }
        subjectName = s;
        productType = producttype;
        String s1;
        if (brand != null)
        {
            s1 = brand.getName();
        } else
        {
            s1 = ProductHelper.getProductTypeName(productType);
        }
        loadSearchResults(s1);
    }

    @Override
    public final void onPushAction(String ean, int action, String s1, String s2, boolean s3, boolean s4)
    {
        // Only action 1 with both flags false closes the open panel and opens the store link from
        // the two strings.
        if (action == 1 && !s3 && !s4)
        {
            if (dialog != null)
            {
                dialog.panel.close();
            }
            AppUtils.openStoreLink((Activity) this, s1, s2);
        }
        // When an EAN is given, a lookup callback waits on the sample store for signed-out users
        // or on the status store for signed-in users. It is held in pendingRunnables until
        // onDestroy.
        if (listView != null && !AnalyticsParams.isEmpty(ean)) {
            ProductLookupCallback productlookupcallback = new ProductLookupCallback(this, ean);
            if (!SessionManager.isSignedIn()) {
                SampleStore.addListener(getContentResolver(), productlookupcallback);
            } else {
                ProductStatusStore.addListener(getContentResolver(), productlookupcallback);
            }
            pendingRunnables.add(productlookupcallback);
        }
    }

    /**
     * Syncs the wishlist store with the adapter's items, then drops the row. When that leaves the
     * adapter empty, the "no wishlist" text is shown.
     */
    private void removeFromWishlist(Product product)
    {
        WishlistStore.sync(getContentResolver(), listAdapter.items);
        listAdapter.remove(product);
        listAdapter.notifyDataSetChanged();
        if (listAdapter.isEmpty())
        {
            TextView textview = (TextView)findViewById(android.R.id.empty);
            if (textview != null)
            {
                textview.setVisibility(0);
                textview.setText(getApplicationContext().getString(R.string.wishlist_none));
                listView.setEmptyView(textview);
                return;
            }
        }
    }

    @Override
    public final void onWishlistRefresh(ArrayList list)
    {
        // Null or empty refresh lists, or a screen without its list view, are ignored.
        if (listView == null || list == null || list.size() == 0)
        {
            return;
        } else
        {
            WishlistRefreshCallback wishlistrefreshcallback = new WishlistRefreshCallback(this, list);
            pendingRunnables.add(wishlistrefreshcallback);
            SampleStore.addListener(getContentResolver(), wishlistrefreshcallback);
            return;
        }
    }

    @Override
    public final void onSyncFinished(boolean flag, int i, int j)
    {
        // The base class handles the sync first. The callback then waits on the status store so
        // rows can be refreshed once statuses are ready.
        super.onSyncFinished(flag, i, j);
        SyncCallback synccallback = new SyncCallback(this);
        pendingRunnables.add(synccallback);
        ProductStatusStore.addListener(getContentResolver(), synccallback);
    }

    @Override
    public final boolean canPurchase(String s)
    {
        // Returns false when no purchase helper has been created yet.
        return purchaseHelper != null && purchaseHelper.canPurchase(s);
    }

    /**
     * Loads the next page for the current mode. Search and brand browse use fetchSearchPage, the
     * wishlist uses loadWishlistPage, and the store list uses loadProducts. In store mode with no
     * currentList, nothing happens.
     */
    public final void loadNextPage()
    {
        if (searchType < 0)
        {
            if (inWishlist)
            {
                loadWishlistPage();
                return;
            }
            if (currentList != null)
            {
                loadProducts(currentList.getId(), itemOffset);
                return;
            }
        } else
        {
            fetchSearchPage();
            return;
        }
    }

    @Override
    public final void onDownloadProgress(String s, int i)
    {
        if (dialog != null)
        {
            dialog.panel.setProgress(s, i);
        }
    }

    /**
     * Shows "no results" when the backing list for the mode is empty: storeItems in store mode,
     * wishlistItems otherwise. A non-empty list leaves the empty view as it is.
     */
    public final void updateEmptyState()
    {
        int i;
        if (isStore())
        {
            if (storeItems.size() == 0)
            {
                i = 1;
            } else
            {
                i = 0;
            }
        } else
        if (wishlistItems.size() == 0)
        {
            i = 1;
        } else
        {
            i = 0;
        }
        if (i != 0)
        {
            TextView textview = (TextView)findViewById(android.R.id.empty);
            if (textview != null)
            {
                textview.setVisibility(0);
                textview.setText(getApplicationContext().getString(R.string.storesearch_noresults));
                listView.setEmptyView(textview);
                return;
            }
        }
    }

    @Override
    public final void onImageUpdated(String s)
    {
        if (DebugLog.enabled)
        {
            DebugLog.log(LOG_TAG, (new StringBuilder()).append("imageUpdated() for ean:  ").append(s).toString());
        }
        if(CoverFileManager.findCover(s, false) == null) {
            return;
        }

        // update gallery view
        int i = shoppingGallery.getChildCount();
        for(int j = 0; j < i; j++)
        {
            GalleryCoverImageView galleryCoverImageView;
            File coverfile;
            View view = shoppingGallery.getChildAt(j);
            if(view != null)
            {
                GalleryHolder galleryholder = (GalleryHolder)view.getTag();
                if(galleryholder != null
                        && galleryholder.coverView != null
                        && galleryholder.product != null
                        && galleryholder.product.shopProduct != null
                        && s.equalsIgnoreCase(galleryholder.product.shopProduct.getEan()))
                {
                    galleryCoverImageView = galleryholder.coverView;
                    coverfile = CoverFileManager.getCoverFile(galleryholder.product.shopProduct.getEan(), false);
                    if(coverfile != null && coverfile.exists())
                    {
                        Bitmap bitmap = BitmapFactory.decodeFile(coverfile.getAbsolutePath());
                        if(bitmap != null) {
                            galleryCoverImageView.setBitmap(bitmap);
                        }
                    }
                    break;
                }
            }
        }

        // update store front view
        if( listView == null) {
            return;
        }
        for(int j = 0; j < listView.getChildCount(); j++)
        {
            View view1 = listView.getChildAt(j);
            if(view1 != null)
            {
                ListCoverView listcoverview = (ListCoverView)view1.findViewById(R.id.shopping_thumbnail);
                if(listcoverview != null)
                {
                    Product product1 = (Product)listcoverview.getTag();
                    if(product1 != null && product1.shopProduct != null && s.equalsIgnoreCase(product1.shopProduct.getEan()))
                    {
                        File file1 = CoverFileManager.getCoverFile(product1.shopProduct.getEan(), false);
                        if(file1 != null && file1.exists())
                        {
                            Bitmap bitmap1 = BitmapFactory.decodeFile(file1.getAbsolutePath());
                            if(bitmap1 != null)
                            {
                                listcoverview.setBitmap(bitmap1);
                                if(ProductHelper.isPreorder(product1.shopProduct))
                                {
                                    listcoverview.setBadge(BadgeView.getBadge(getResources().getString(R.string.preorder_caps), EReaderApp.appContext));
                                } else
                                {
                                    listcoverview.setBadge(null);
                                }
                                // Once a real cover is drawn, the title and author overlay of the
                                // placeholder is hidden.
                                View view2 = view1.findViewById(R.id.title_author);
                                if(view2 != null)
                                {
                                    view2.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void c(boolean flag)
    {
        if (!flag) {
            return;
        }
        int i = PushIntentReceiver.getUnreadCount();
        if(pushCountView == null) {
            return;
        }
        if(i > 0)
        {
            if(pushCountLabel != null)
            {
                pushCountLabel.setText(String.format("%2d", new Object[] {
                    Integer.valueOf(i)
                }));
                pushCountView.setVisibility(0);
                pushCountView.invalidate();
                return;
            }
        } else
        {
            pushCountView.setVisibility(8);
            return;
        }
    }

    /**
     * Called after a purchase or download finishes for ean. It first removes the EAN from the
     * wishlist store. It then rebinds the buttons of the first visible row whose product EAN or
     * sample EAN matches, and stops there.
     */
    public final void refreshPurchasedState(String ean)
    {
        if (listView == null || StringUtil.isEmpty(ean)) {
            return;
        }
        boolean flag;
        if (DebugLog.enabled) {
            DebugLog.log(LOG_TAG, (new StringBuilder()).append("updatePurchasedState() for ean: ").append(ean).toString());
        }
        ProductButtons.removeFromWishlist(this, ean);
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (view != null) {
                ImageView imageview = (ImageView) view.findViewById(R.id.shopping_thumbnail);
                if (imageview != null) {
                    Product product = (Product) imageview.getTag();
                    if (product == null || product.shopProduct == null) {
                        continue;
                    }
                    String s1 = ProductHelper.getSampleEan(product.shopProduct);
                    if (ean.equalsIgnoreCase(product.shopProduct.getEan()) || ean.equalsIgnoreCase(s1)) {
                        product.state = 0;
                        String s2 = ProductHelper.getPurchaseEan(product.shopProduct);
                        LibraryEntry libraryentry = ItemStore.findByEan(getContentResolver(), s2);
                        // For subscriptions, owning either the purchase EAN or the sample EAN
                        // counts as owned. Other products count only the purchase EAN.
                        boolean flag1 = ProductButtons.isOwned(libraryentry);
                        LibraryEntry libraryentry1 = ItemStore.findByEan(getContentResolver(), s1);
                        boolean flag2 = ProductButtons.isOwned(libraryentry1);
                        Button button = (Button) view.findViewById(R.id.shopping_buy);
                        Button button1 = (Button) view.findViewById(R.id.shopping_sample);
                        ProductButtons.bindBuyButton(button, product, libraryentry);
                        ProductButtons.bindSampleButton(this, button1, product, libraryentry, libraryentry1, SampleStore.getSample(this, s1));
                        if (ProductHelper.isSubscription(product.shopProduct)) {
                            flag = flag1 || flag2;
                        } else {
                            flag = flag1;
                        }
                        // An owned row leaves the wishlist view, unless ean is the sample EAN of a
                        // periodical or single issue. In that case the row stays, because only the
                        // sample or issue changed.
                        if (inWishlist && flag && (!product.shopProduct.isPeriodical() || !s1.equalsIgnoreCase(ean)) && (!ProductHelper.isSingleIssue(product.shopProduct) || !s1.equalsIgnoreCase(ean))) {
                            removeFromWishlist(product);
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }
    /**
     * Handles details for a subscription. It caches the issue price under the current issue EAN
     * and writes "symbol price" into the first visible row showing that issue. Html.fromHtml lets
     * the currency symbol be an HTML entity.
     */
    private void updatePriceView(ShopProduct shopproduct)
    {
        if(listView == null || shopproduct == null || StringUtil.isEmpty(shopproduct.getCurrentIssueEan())) {
            return;
        }
        String s = ProductHelper.getIssuePrice(shopproduct);
        String s1 = shopproduct.getCurrentIssueEan();
        if(!StringUtil.isEmpty(s1)) {
            ProductButtons.issuePrices.put(s1, s);
        }
        String s2 = shopproduct.getCurrentIssueEan();
        for(int i = 0; i < listView.getChildCount(); i++)
        {
            View view = listView.getChildAt(i);
            if(view != null)
            {
                ImageView imageview = (ImageView)view.findViewById(R.id.shopping_thumbnail);
                TextView textview = (TextView)view.findViewById(R.id.shop_list_item_current_issue_price);
                if(imageview != null && textview != null)
                {
                    Product product = (Product)imageview.getTag();
                    if(product != null && product.shopProduct != null && s2.equalsIgnoreCase(product.shopProduct.getEan()))
                    {
                        textview.setText(Html.fromHtml((new StringBuilder()).append(ProductButtons.getCurrencySymbol()).append(" ").append(s).toString()));
                        return;
                    }
                }
            }
        }
    }

    /**
     * The response arrives in update() under "ProductDetailsRequestHandler".
     */
    private void fetchProductDetails(String s)
    {
        ProductDetailsRequestHandler productdetailsrequesthandler = new ProductDetailsRequestHandler(this);
        productdetailsrequesthandler.addObserver(this);
        ProductButtons.registerRequest(productdetailsrequesthandler);
        productdetailsrequesthandler.setEan(s);
        productdetailsrequesthandler.sendRequest();
    }

    /**
     * Handles details for a single issue that has a subscription EAN. The issue goes into
     * productMap under its own EAN. Each visible row showing the subscription gets its buy and
     * sample buttons tagged with the issue, has its status refreshed, and has its annual and
     * subscription prices set.
     */
    private void updateProductViews(ShopProduct shopproduct)
    {
        if(shopproduct == null) {
            return;
        }
        String s = shopproduct.getSubscriptionEan();
        if(StringUtil.isEmpty(shopproduct.getSubscriptionEan())) {
            return;
        }
        ProductButtons.productMap.put(shopproduct.getEan(), new Product(shopproduct, ""));
        if (listView == null) {
            return;
        }
        for(int i = 0; i < listView.getChildCount(); i++)
        {
            View view = listView.getChildAt(i);
            if(view == null) {
                continue;
            }
            ImageView imageview = (ImageView)view.findViewById(R.id.shopping_thumbnail);
            if(imageview == null) {
                continue;
            }
            Product product = (Product)imageview.getTag();
            if(product == null || !s.equalsIgnoreCase(product.shopProduct.getEan())) {
                continue;
            }
            View view1 = view.findViewById(R.id.shopping_buy);
            if(view1 != null)
            {
                view1.setTag(R.id.shopping_buy, new Product(shopproduct, ""));
            }
            view1 = view.findViewById(R.id.shopping_sample);
            if(view1 != null)
            {
                view1.setTag(R.id.shopping_sample, new Product(shopproduct, ""));
            }
            ProductStatusStore.refreshStatus(getContentResolver(), shopproduct.getEan());
            TextView textview = (TextView)view.findViewById(R.id.shop_list_item_annual_subs_price);
            TextView textview1 = (TextView)view.findViewById(R.id.shop_list_item_subs_price);
            if(textview != null)
            {
                ProductButtons.setAnnualPrice(textview, shopproduct);
            }
            if(textview1 != null)
            {
                ProductButtons.setSubscriptionPrice(textview1, shopproduct);
            }
        }

    }

    /**
     * Hides the button when disabled. When enabled, it shows name as the button's label.
     */
    private void setPopularListsButton(boolean enabled, String name)
    {
        Button button = (Button)findViewById(R.id.popular_lists_button);
        if(button != null) {
            button.setVisibility(enabled ? 0 : 8);
            if(enabled) {
                button.setText(name);
            }
        }
    }

    /**
     * Handles an incoming intent; the first matching case wins. The order is: store unavailable,
     * system search action, EXTRA_CODE, a "query" extra, shop logo click, then a data URI.
     * Example: an intent carrying both EXTRA_CODE and "query" is handled as a store code. A URI
     * matching neither case is ignored.
     */
    private void processIntent(Intent intent)
    {
        String s;
        if (!ProductButtons.isStoreAvailable())
        {
            Intent intent1 = new Intent(this, AppUtils.getStoreActivity());
            startActivity(intent1);
            return;
        }
        s = intent.getDataString();
        if ("android.intent.action.SEARCH".equals(intent.getAction()))
        {
            // A search from the system search box uses keyword search with no brand and no product
            // type, and shows the query in quotes as the title.
            searchQuery = intent.getStringExtra("query");
            CloudAnalytics.track("Shop", "search_entered_term_sent", null);
            searchType = 0;
            searchCategoryIndex = -1;
            subjectName = "";
            productType = ProductType.fromValue(-1);
            loadSearchResults((new StringBuilder()).append("\"").append(searchQuery).append("\"").toString());
            return;
        }
        if (intent.hasExtra("EXTRA_CODE"))
        {
            handleStoreCode(intent.getIntExtra("EXTRA_CODE", ShopStoreType.STORE.ordinal()), intent.getStringExtra("EXTRA_LIST_ID"));
            return;
        }
        if (!AnalyticsParams.isEmpty(intent.getStringExtra("query")))
        {
            searchQuery = intent.getStringExtra("query");
            searchType = intent.getIntExtra("SEARCH_TYPE", 0);
            searchCategoryIndex = intent.getIntExtra("SEARCH_CATEGORY_INDEX", -1);
            productType = ProductType.fromValue(intent.getIntExtra("SEARCH_PRODUCT_TYPE", -1));
            loadSearchResults((new StringBuilder()).append("\"").append(searchQuery).append("\"").toString());
            returnToListAllowed = false;
            return;
        }
        if (!StringUtil.isEmpty(intent.getStringExtra(SHOP_LOGO_CLICKED)))
        {
            loadStoreFront(1);
            resetToStore();
            return;
        }
        if (!AnalyticsParams.isEmpty(s))
        {
            Uri uri = Uri.parse(s);
            if (uri != null)
            {
                // For list and product-detail URIs, the fourth path segment carries the list id or
                // EAN. A shorter path makes get(3) throw.
                int i = SessionTracker.uriMatcher.match(uri);
                if (i == ShopStoreType.STORE_LISTS.ordinal())
                {
                    handleStoreCode(i, (String)uri.getPathSegments().get(3));
                    return;
                }
                if (i == ShopStoreType.STORE_PRODUCT_DETAILS.ordinal() || i == ShopStoreType.STORE_PRODUCT_DETAILS_EXPLICIT.ordinal())
                {
                    ProductButtons.openProductDetails(this, (String)uri.getPathSegments().get(3));
                    return;
                }
            }
        }
    }

    /**
     * Cancelling a dialog that has this activity as its cancel listener closes the whole screen.
     */
    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        finish();
    }

    // Event handler
    @Override
    public void onClick(View view)
    {
        // Routes taps from the thumbnail, the wishlist remove button, the lists button and the
        // title bar icons. Taps on other views do nothing.
        switch(view.getId())
        {
        case R.id.shopping_thumbnail:
            if(view.getTag() != null)
            {
                ProductButtons.openProduct(this, (Product)view.getTag());
                return;
            }
            break;

        case R.id.remove_from_wishlist:
            Product product = (Product)view.getTag();
            // Removal works only in wishlist mode and only for a tagged product. The row is
            // dropped only after the store removal succeeds. Otherwise a short toast reports the
            // failure.
            if(product == null || product.shopProduct == null || !inWishlist)
            {
                return;
            }
            if(ProductButtons.removeFromWishlist(this, product.shopProduct.getEan()))
            {
                removeFromWishlist(product);
                CloudAnalytics.track("ProductDetails", "wishlist_item_removed", AnalyticsParams.buildParams(new Object[] {"EAN", product.shopProduct.getEan()}));
            } else
            {
                Toast.makeText(this, R.string.failed_to_delete_from_wishlist, Toast.LENGTH_SHORT).show();
                return;
            }
            break;

        case R.id.popular_lists_button:
            // Tablets open an anchored popup whose list request is registered under the popup's
            // class name. Phones open the curated lists screen instead.
            if (EReaderApp.isTablet)
            {
                View view1 = findViewById(R.id.popular_lists_button);
                if (view1 != null)
                {
                    ListsPopupMenu listspopupmenu = new ListsPopupMenu(this, view1);
                    ListsPopupCallback listspopupcallback = new ListsPopupCallback(listspopupmenu);
                    pendingRequests.add(ShopRequestRegistry.register(EReaderApp.appContext, listspopupmenu.getClass().getSimpleName(), listspopupcallback));
                    return;
                }
            } else
            {
                showCuratedLists();
                return;
            }
            break;

        case R.id.global_library_imageview:
            Intent intent = new Intent(this, LibraryActivity.class);
            intent.putExtra("INTENT_KEY_FROM_ACTIVITY", "ShopListActivity");
            startActivity(intent);
            return;

        case R.id.global_push_imageview:
            InboxActivity.open(this);
            return;

        case R.id.global_title_imageview:
            // On phones the title icon opens the store activity. On tablets the tap is ignored.
            if (!EReaderApp.isTablet)
            {
                Intent intent1 = new Intent(this, AppUtils.getStoreActivity());
                startActivity(intent1);
                return;
            }
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        // Rotation can change which of width and height is larger, and that decides whether the
        // shelf shows on phones.
        updateShelfVisibility(showingGallery);
    }

    // Life cycle events
    @Override
    public void onCreate(Bundle bundle)
    {
        // Builds the title bar layout with the list view inside it, wires listeners and receivers,
        // creates both backing lists and adapters, and only then processes the launch intent. The
        // intent handlers use listView, listAdapter and the gallery, so they must come after all
        // of them.
        super.onCreate(bundle);
        DebugLog.log(LOG_TAG, "onCreate");
        ProductButtons.storeInitialized = false;
        // Feature 1 is Window.FEATURE_NO_TITLE. Android requires requestFeature before any content
        // view is set, so it must stay ahead of setContentView.
        getWindow().requestFeature(1);
        LayoutInflater layoutinflater = (LayoutInflater)getSystemService("layout_inflater");
        View view = layoutinflater.inflate(R.layout.global_titlebar, null);
        shopListView = new ShopListView(this);
        FrameLayout framelayout = (FrameLayout)view.findViewById(R.id.global_body);
        framelayout.addView(shopListView);
        view.findViewById(R.id.global_searchbutton).setVisibility(0);
        super.setContentView(view);
        View view1 = findViewById(R.id.global_library_imageview);
        if(view1 != null)
        {
            view1.setVisibility(0);
            view1.setOnClickListener(this);
        }
        ImageView imageview = (ImageView)findViewById(R.id.global_title_imageview);
        if(imageview != null)
        {
            imageview.setTag("SHOP_TAG");
        }
        TextView textview = (TextView)findViewById(R.id.global_title_textview);
        TitleBarHelper.setStyle(true, textview);
        if(EReaderApp.isTablet)
        {
            RelativeLayout relativelayout = (RelativeLayout)findViewById(R.id.global_titlebar_layout);
            relativelayout.setBackgroundResource(R.drawable.green_bar_header);
            RelativeLayout relativelayout1 = (RelativeLayout)relativelayout.getParent();
            relativelayout1.setBackgroundColor(-1841688);
        } else
        {
            View view2 = findViewById(R.id.global_titlebar_root);
            view2.setBackgroundResource(R.color.title_green);
            view2.setPadding(0, 4, 0, 0);
        }
        View view3 = findViewById(R.id.global_push_inbox);
        if(view3 != null)
        {
            view3.setVisibility(0);
        }
        view3 = findViewById(R.id.global_push_imageview);
        if(view3 != null)
        {
            view3.setOnClickListener(this);
        }
        pushCountView = findViewById(R.id.global_push_countview);
        pushCountLabel = (TextView)findViewById(R.id.unread_messages);
        // analytics comes from the base class. Page tracking runs only when it exists, and the
        // visit is tagged as deferred or signed in from preferences.
        if(analytics != null)
        {
            String s;
            if(Preferences.getBoolean("DEFERRED_SIGN_IN_MODE", false))
            {
                s = "DEFERRED";
            } else
            {
                s = "SIGNEDIN";
            }
            getApplicationContext();
            Analytics.beginSession();
            analytics.trackPage("Shop", "Shop", s, 1);
            Analytics.endTracking();
        }
        ImageView imageview1 = (ImageView)findViewById(R.id.global_searchbutton);
        if(imageview1 != null)
        {
            imageview1.setOnClickListener(new SearchClickListener(this));
        }
        View view4 = findViewById(R.id.global_settingsbutton);
        if(view4 != null)
        {
            view4.setOnClickListener(new SettingsClickListener(this));
        }
        listView = (ListView)findViewById(android.R.id.list);
        listView.setOnItemClickListener(new ItemClickListener(this));
        thumbImageFilter = new IntentFilter("bn.ereader.intent.action.INTENT_THUMBIMAGEUPDATED_BROADCAST");
        // Receivers and filters are only created here. onResume registers them and onPause
        // unregisters them.
        thumbImageReceiver = new ThumbImageUpdatedReceiver();
        thumbImageReceiver.setListener(this);
        purchaseFilter = new IntentFilter("com.bn.ereader.intent.action.purchase.complete");
        purchaseReceiver = new PurchaseCompleteReceiver();
        purchaseReceiver.setListener(this);
        downloadProgressReceiver.setListener(this);
        epubDownloadedReceiver.setListener(this);
        samplesReceiver.setListener(this);
        purchaseHelper = new ProductCallback();
        purchaseHelper.attach(this);
        // Both lists exist before any adapter or intent handler can call clearList or append rows.
        wishlistItems = new ArrayList();
        storeItems = new ArrayList();
        listAdapter = new ShopAdapter(this, storeItems, purchaseHelper);
        listView.setAdapter(listAdapter);
        view4 = findViewById(R.id.popular_lists_button);
        if(view4 != null)
        {
            view4.setOnClickListener(this);
        }
        shoppingGallery = (Gallery)findViewById(R.id.shopping_gallery);
        shoppingGallery.setFocusableInTouchMode(false);
        shoppingGallery.setFocusable(true);
        shoppingGallery.setUnselectedAlpha(1.0F);
        shoppingGallery.setOnItemClickListener(new GalleryItemClickListener(this));
        // The adapter shares galleryCache.items, so onGalleryItemsLoaded only has to notify it
        // after adding rows.
        galleryAdapter = new GalleryAdapter(this, galleryCache.items);
        shoppingGallery.setAdapter(galleryAdapter);
        // Tablets start with the shelf. Phones start without it until the store list is browsed.
        updateShelfVisibility(EReaderApp.isTablet);
        loadingView = findViewById(R.id.loading_progress);
        processIntent(getIntent());
    }

    /**
     * Only phones inflate the shop menu. Tablets use the title bar buttons instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if(EReaderApp.isTablet)
        {
            return super.onCreateOptionsMenu(menu);
        } else
        {
            MenuInflater menuinflater = getMenuInflater();
            menuinflater.inflate(R.menu.main_shopping_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        DebugLog.log(LOG_TAG, "onDestroy");
        // Every pending request is unregistered before the set is cleared. Both sets are static,
        // so this also drops entries that any other live instance added.
        for(Iterator iterator = pendingRequests.iterator(); iterator.hasNext(); ShopRequestRegistry.unregister((AppRequest)iterator.next()));
        pendingRequests.clear();
        if(DebugLog.enabled) {
            int i = pendingRunnables.size();
            if(i > 0)
            {
                DebugLog.log(LOG_TAG, (new StringBuilder()).append("Activity is about to destroy. There are ").append(i).append(" runnables").toString());
            }
        }
        pendingRunnables.clear();
        // Clearing storeInitialized and storeShutdown here leaves those two shared ProductButtons
        // flags at false for the next shop screen.
        ProductButtons.storeInitialized = false;
        ProductButtons.storeShutdown = false;
        if(analytics != null) {
            Analytics.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A new intent to an existing instance is routed through the same handling as onCreate,
        // keeping the current lists.
        processIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        DebugLog.log(LOG_TAG, "onOptionsItemSelected");
        int i = menuitem.getItemId();
        // Each item opens the wishlist, a category dialog or the curated lists. The base class is
        // still always called.
        switch(i)
        {
        default:
            break;

        case R.id.wishlist_menuitem:
            CloudAnalytics.track("Shop", "wishlist_clicked", null);
            showWishlist();
            break;

        case R.id.browse_books_menuitem:
            showCategoryMenu(ProductType.EBOOK);
            break;

        case R.id.browse_lists_menuitem:
            showCuratedLists();
            break;

        case R.id.browse_mags_menuitem:
            showCategoryMenu(ProductType.EMAGAZINE);
            break;

        case R.id.browse_news_menuitem:
            showCategoryMenu(ProductType.ENEWS);
            break;
        }
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        // Undoes every registration that onResume made, so broadcasts are not delivered while the
        // screen is in the background.
        super.onPause();
        DebugLog.log(LOG_TAG, "onPause");
        AnalyticsParams.unregisterReceiver(this, thumbImageReceiver);
        AnalyticsParams.unregisterReceiver(this, purchaseReceiver);
        AnalyticsParams.unregisterReceiver(this, downloadProgressReceiver);
        AnalyticsParams.unregisterReceiver(this, epubDownloadedReceiver);
        AnalyticsParams.unregisterReceiver(this, samplesReceiver);
        RichPushManager.a().b(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Tablets keep the base menu. On phones the wishlist item is hidden while in the wishlist,
        // and small screens hide the magazine and newspaper entries.
        if(EReaderApp.isTablet)
        {
            return super.onPrepareOptionsMenu(menu);
        }
        MenuItem menuitem = menu.findItem(R.id.wishlist_menuitem);
        if(menuitem != null)
        {
            menuitem.setVisible(!inWishlist);
        }
        if(EReaderApp.isSmallScreen)
        {
            menuitem = menu.findItem(R.id.browse_mags_menuitem);
            if(menuitem != null)
            {
                menuitem.setVisible(false);
            }
            menuitem = menu.findItem(R.id.browse_news_menuitem);
            if(menuitem != null) {
                menuitem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        // Registers receivers, warms the category caches for all three types, and restores the
        // mode's data. The wishlist reloads if it is empty or marked dirty, and the store front
        // loads when no mode has data. Then status listeners are attached and a pending purchase
        // is applied once.
        super.onResume();
        DebugLog.log(LOG_TAG, "onResume");
        ActivityTracker.track();
        registerReceiver(thumbImageReceiver, thumbImageFilter);
        registerReceiver(purchaseReceiver, purchaseFilter);
        IntentFilter intentfilter = new IntentFilter("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");
        registerReceiver(downloadProgressReceiver, intentfilter);
        IntentFilter intentfilter1 = new IntentFilter("bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST");
        registerReceiver(epubDownloadedReceiver, intentfilter1);
        IntentFilter intentfilter2 = new IntentFilter("com.bn.ereader.intent.update_samples");
        registerReceiver(samplesReceiver, intentfilter2);
        RichPushManager.a().a(this);
        RichPushManager.a().f();
        ShopRequestRegistry.cacheStoreLists(EReaderApp.appContext, getClass().getSimpleName());
        getCachedCategories(ProductType.EBOOK);
        getCachedCategories(ProductType.EMAGAZINE);
        getCachedCategories(ProductType.ENEWS);
        if(inWishlist) {
            if(wishlistItems.size() == 0 || wishlistDirty)
            {
                showWishlist();
            }
        } else if(searchType < 0 && currentList == null && storeItems.size() == 0)
        {
            loadStoreFront(1);
        }
        // In store mode the shelf is requested on. In wishlist or search mode it stays off on
        // phones.
        refreshViews(isStore());
        StoreCallback storecallback = new StoreCallback(this);
        // Signed-out users rely on samples, so statuses are cleared and the callback waits on the
        // sample store. Signed-in users clear samples and wait on the status store.
        if(!SessionManager.isSignedIn()) {
            ProductStatusStore.clearStatuses();
            pendingRunnables.add(storecallback);
            SampleStore.addListener(getContentResolver(), storecallback);
        } else {
            SampleStore.clearSamples();
            pendingRunnables.add(storecallback);
            ProductStatusStore.addListener(getContentResolver(), storecallback);
        }
        WishlistStore.sync(getContentResolver(), listAdapter.items);
        if(pendingPurchaseEan != null) {
            refreshPurchasedState(pendingPurchaseEan);
            pendingPurchaseEan = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Purchases start only when a result came back with RESULT_OK, carries a non-empty EAN,
        // and the purchase helper exists. EXTRA_IS_SUBSCRIPTION reads as false when absent.
        if(data == null || data.getExtras() == null) {
            return;
        }
        final String ean = data.getExtras().getString(EXTRA_EAN);
        if(resultCode != RESULT_OK || purchaseHelper == null || !StringUtil.isNotEmpty(ean)) {
            return;
        }
        boolean isSubscription = data.getExtras().getBoolean(EXTRA_IS_SUBSCRIPTION);
        purchaseHelper.purchase(ean, isSubscription, null);
    }

    @Override
    public void onBackPressed()
    {
        // On phones, back from the wishlist or a search returns to the curated store list when one
        // is loaded and returning is allowed. In every other case the screen closes as normal.
        if(EReaderApp.isTablet || isStore() || currentList == null || !returnToListAllowed) {
            super.onBackPressed();
            return;
        } else
        {
            showStoreBrowse();
            return;
        }
    }

    @Override
    public boolean onSearchRequested()
    {

        DebugLog.log(LOG_TAG, "onSearchRequested()");
        // Opens the system search UI with no initial query, and returns true to mark the request
        // as handled.
        startSearch(null, false, null, false);
        return true;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityevent)
    {

        // Replaces whatever text the event held with one spoken page-open message, so screen
        // readers announce only that.
        accessibilityevent.getText().clear();
        accessibilityevent.getText().add(getResources().getString(R.string.shop_cd_page_open));
        return true;
    }

    @Override
    public void update(Observable observable, Object obj)
    {
        // Tells responses apart by the string the handler passes. Each branch first detaches this
        // observer from its handler, so the result is handled once.
        if(obj.equals("CuratedListDetailsRequestHandler")) {
            if(loadingView != null)
            {
                loadingView.setVisibility(View.GONE);
            }
            final CuratedListDetailsRequestHandler request = (CuratedListDetailsRequestHandler) observable;
            request.deleteObserver(this);

            // A missing list or a failed request shows the empty state, if no rows exist, together
            // with the server's error.
            if(request.getCuratedList() == null || request.isSuccess() == false) {
                updateEmptyState();
                ProductButtons.showError(this, request.getErrorCode(), request.getErrorDescription());
            } else {
                CuratedList curatedList = request.getCuratedList();
                int i = 0;

                if(request.getItems() != null)
                {
                    // The count is taken before filtering, so itemOffset follows the server's
                    // offsets even when some items are filtered out.
                    i = request.getItems().size();
                }
                final List products = ProductHelper.filterProducts(request.getItems());
                final String listId = curatedList.getListId();
                if(itemOffset == 0)
                {
                    // The first page is tracked as a list view and later pages as fetch-more
                    // events. This reads currentList's name, so it needs currentList set.
                    CloudAnalytics.track("Shop", "curated_list_displayed", AnalyticsParams.buildParams("list_id", listId, "list_name", currentList.getName()));
                    if(products.size() == 0) {
                        updateEmptyState();
                    }
                } else
                {
                    CloudAnalytics.track("Shop", "fetch_more_items", AnalyticsParams.buildParams(new Object[] {"list_id", listId}));
                }
                if(DebugLog.enabled)
                {
                    final String listName = curatedList.getName();
                    final long currentTimeMs = System.currentTimeMillis();
                    DebugLog.log(LOG_TAG, (new StringBuilder()).append(listName).append(" list of products expiration time ").append((curatedList.getExpiry() - currentTimeMs) / 1000L).append(" seconds from now").toString());
                }
                // Only a response for the current list at the expected offset is appended. Late
                // replies for an older list and duplicate pages are dropped.
                if(currentList != null && request.getListId() == currentList.getId() && curatedList.getOffset() == itemOffset)
                {
                    appendItems(storeItems, products, listId);
                    listAdapter.notifyDataSetChanged();
                    // Example: offset 20 with 10 items returned and a total of 25 gives 30 ≥ 25,
                    // so hasMoreItems becomes false and itemOffset becomes 30. An empty page also
                    // ends paging.
                    if(i == 0 || itemOffset + i >= curatedList.getTotalCount()) {
                        hasMoreItems = false;
                    }
                    itemOffset += i;
                }
            }
        } else
        if(obj.equals("ProductDetailsRequestHandler")) {
            final ProductDetailsRequestHandler request = (ProductDetailsRequestHandler) observable;
            request.deleteObserver(this);
            if(!request.isSuccess()) {
                if(DebugLog.enabled)
                {
                    DebugLog.log(LOG_TAG, (new StringBuilder()).append("failed to get details for a product with ean = ").append(request.ean).append("; Error code : ").append(request.getErrorCode()).append("; description : ").append(request.getErrorDescription()).toString());
                }
            } else {
                final ShopProduct shopproduct = request.getProduct();
                // Only detailed products are used. Subscription details update issue prices, and
                // single-issue details update the subscription rows.
                if(ProductHelper.isDetailed(shopproduct)) {
                    if(ProductHelper.isSubscription(shopproduct)) {
                        updatePriceView(shopproduct);
                    } else if(ProductHelper.isSingleIssue(shopproduct)) {
                        updateProductViews(shopproduct);
                    }
                }
            }
        } else
        if(obj.equals("ProductDetailsListRequestHandler"))
        {
            if(loadingView != null) {
                loadingView.setVisibility(8);
            }
            final ProductDetailsListRequestHandler request = (ProductDetailsListRequestHandler) observable;
            request.deleteObserver(this);
            if(!request.isSuccess()) {
                ProductButtons.showError(this, request.getErrorCode(), request.getErrorDescription());
            } else {
                int i = 0;
                if(request.getProducts() != null)
                {
                    i = request.getProducts().size();
                }
                final List products = ProductHelper.filterProducts(request.getProducts());
                appendItems(wishlistItems, products, "");
                listAdapter.notifyDataSetChanged();

                // A wishlist page with fewer than 10 items ends paging. The next request position
                // still comes from wishlistOffset, not from itemOffset.
                if(i == 0 || i < 10) {
                    hasMoreItems = false;
                }
                itemOffset += i;
            }
        }
        getClass().getSimpleName();
        // Every handler that reaches update() is unregistered after its response, whatever the
        // outcome, so each request is released once.
        ProductButtons.unregisterRequest((AbstractRequestHandler)observable);
    }
}

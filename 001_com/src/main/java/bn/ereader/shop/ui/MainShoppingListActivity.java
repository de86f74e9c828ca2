/*
 * Runs a shop screen whose main list shows one of three sources, a curated list, a product search
 * or the local wishlist, with a gallery strip and a category browse menu. onCreate wires views,
 * receivers and the purchase helper. onResume refreshes the cached curated lists and categories
 * and picks a default list. The select, search and wishlist methods reset the paging state and
 * start asynchronous request objects. Each request reports back through update, which routes on
 * the handler-name string it passes, appends products and advances offset. Curated lists,
 * categories and gallery items live in static fields that are refetched once an expiry time saved
 * in the SHOP_PREFERENCES preferences has passed.
 */
package bn.ereader.shop.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import a.a.a.b.d;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnListActivity;
import bn.ereader.lists.data.WishlistProvider;
import bn.ereader.myLibrary.data.LibraryManager;
import bn.ereader.receivers.PurchaseCompleteListener;
import bn.ereader.receivers.PurchaseCompleteReceiver;
import bn.ereader.receivers.ThumbImageListener;
import bn.ereader.receivers.ThumbImageUpdatedReceiver;
import bn.ereader.shop.ShopPurchaseHelper;
import bn.ereader.shop.ShopUtils;
import bn.ereader.shop.adapters.GalleryAdapter;
import bn.ereader.shop.adapters.GalleryItemHolder;
import bn.ereader.shop.adapters.ShoppingListAdapter;
import bn.ereader.shop.requests.CategoryRequest;
import bn.ereader.shop.requests.CuratedListDetailsRequest;
import bn.ereader.shop.requests.CuratedListsRequest;
import bn.ereader.shop.requests.CustomerRecommendationsRequest;
import bn.ereader.shop.requests.ProductDetailsRequest;
import bn.ereader.shop.requests.ProductListRequest;
import bn.ereader.shop.requests.ProductSearchRequest;
import bn.ereader.shop.helpers.ShopNavigator;
import bn.ereader.shop.helpers.ShopProductUtils;
import bn.ereader.util.ActivityTracker;
import bn.ereader.util.AppUtils;
import bn.ereader.util.BookActions;
import bn.ereader.util.DebugLog;
import bn.ereader.util.ImageUris;

import com.bn.api.lists.Wishlist;
import com.bn.api.lists.WishlistItem;
import com.bn.api.search.SearchField;
import com.bn.api.search.model.SearchResult;
import com.bn.api.shop.Category;
import com.bn.api.shop.CuratedList;
import com.bn.api.shop.ProductType;
import com.bn.api.shop.model.CuratedListDetails;
import com.bn.api.shop.model.ShopProduct;
import com.bn.api.sync.SyncType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance receives every kind of callback this screen uses: dialog cancels, view clicks,
 * thumbnail-updated and purchase-complete broadcasts, and Observable notifications from the
 * request objects it starts.
 */
public class MainShoppingListActivity extends BnListActivity 
	implements DialogInterface.OnCancelListener,
			   View.OnClickListener,
			   ThumbImageListener,
			   PurchaseCompleteListener,
			   Observer {	 
	/**
	 * Registered in onResume and unregistered in onPause, so thumbnail updates are only applied
	 * while the screen is in the foreground.
	 */
	private ThumbImageUpdatedReceiver 		  thumbImageReceiver;
	private IntentFilter					  thumbImageFilter;
	
	/**
	 * Follows the same onResume/onPause pairing as the thumbnail receiver; it forwards purchase
	 * broadcasts to onPurchaseBroadcast.
	 */
	private PurchaseCompleteReceiver 		  purchaseCompleteReceiver;
	private IntentFilter				 	  purchaseCompleteFilter;
	/**
	 * Shared with the list adapter; the subscribe confirm button adds pending purchases to it, and
	 * isItemOwned and onPurchaseBroadcast delegate to it.
	 */
	private ShopPurchaseHelper 				  purchaseHelper;

	// private Category/List ArrayLists here
	private static ArrayList ebookCategories;
	/**
	 * The per-type category caches are static, so they outlive any one instance of this activity;
	 * each stays null until a CategoryRequest for its type succeeds in update, which then replaces
	 * the whole list.
	 */
	private static ArrayList magazineCategories;
	private static ArrayList newsCategories;

	/**
	 * Null until the first successful CuratedListsRequest. onCuratedListsFetched stores a copy of
	 * the server lists here, minus the list with id 38752 on non-tablet layouts.
	 */
	static ArrayList        curatedLists;
	/**
	 * Both gallery caches are cleared by their fetch methods before a refetch, and the
	 * fetched-handlers refill them up to 10 items.
	 */
	private static ArrayList ebookGalleryItems;
	private static ArrayList newsstandGalleryItems;
	
	/**
	 * Captured in onCuratedListsFetched from the lists with the gallery ids; update compares the
	 * name of each offset-0 list-details response against these two names to decide which gallery
	 * it fills.
	 */
	public static String 		    featuredListName;
	public static String 		    curatedListName;
	
	/**
	 * Set by showWishlist and cleared by selectCuratedList and searchProducts; it picks the
	 * refresh path in refresh and onResume and enables the wishlist remove button and automatic
	 * removal after purchase.
	 */
	public  boolean 				wishlistMode;
	/**
	 * When searchType is 4 this holds a category id taken from Category.getId, not a position in a
	 * category list; -1 means no category.
	 */
	private int          			searchCategoryIndex = -1;
	/**
	 * Codes as mapped in runProductSearch: 0 keyword, 1 author, 2 title, 3 publisher, 4 category;
	 * -1 means no search is active, so a curated list or the wishlist is showing.
	 */
	private int             		searchType          = -1;
	private ProductType 			productType         = ProductType.EBOOK;
	/**
	 * Paging state for the main list: offset counts the items already requested from the current
	 * source, and hasMoreData turns false once a response reaches the reported total. Both are
	 * reset whenever a new source is chosen, and offset 0 also decides whether showLoading shows a
	 * dialog.
	 */
	public  boolean                 hasMoreData         = true;
	public  int 					offset              = 0;
	private String                  searchQuery;
	/**
	 * Static flag read in onResume to force a wishlist reload even when products are already
	 * shown; clearResults resets it.
	 */
	public static boolean           forceRefresh        = false;
	/**
	 * Consumed once in onResume: the ean is passed to updatePurchasedState2 and then set back to
	 * null.
	 */
	public static String 			pendingPurchasedEan = null;
	
	/**
	 * Non-null only while a curated list is showing; refresh uses it to choose the request, and
	 * update uses its name to accept list pages.
	 */
	private CuratedList    			currentList;
	public Wishlist 				wishlist;
	/**
	 * Backing list of listAdapter. Update appends to it and clearResults empties it in place, so
	 * this same object must stay bound to the adapter.
	 */
	ArrayList 						products;
	
	private ShoppingListAdapter 	listAdapter;
	private GalleryAdapter 			galleryAdapter;
	
	private TextView 				subnavTitle;
	/**
	 * Decides subnav visibility, which gallery list id is used, whether periodicals are filtered
	 * out (only non-tablet layouts filter them) and whether the custom options menu is built.
	 */
	boolean 						tabletLayout;
	
	/**
	 * Holds the last dialog opened by showLoading; update dismisses it at the start of every
	 * callback.
	 */
	private ProgressDialog 			loadingDialog;
	private Gallery                 shoppingGallery;
	
	/**
	 * Built once in onCreateDialog and reused. The two body strings keep the layout's original
	 * text so onPrepareDialog can append the term and price on each showing without repeating
	 * earlier additions.
	 */
	private Dialog     		        subscribeDialog;
	private TextView                subscribeBody1;
	private TextView                subscribeBody2;
	private String                  subscribeBody1Text;
	private String                  subscribeBody2Text;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.log("MainShoppingListActivity", "onCreate");

		// The layout must be in place before any of the findViewById calls that follow.
		setContentView(R.layout.main_shopping_list);
		
		// Paired with the unregister call in finalize; onResume and showSubnav also call
		// ActivityTracker.cleanUp.
		ActivityTracker.register(this);
		
		tabletLayout = AppUtils.isTablet(getApplicationContext());
		
		products = new ArrayList();

		subnavTitle = (TextView) findViewById(R.id.shop_subnav_tv_2);

		// Search Frame
		ImageView searchImgView = (ImageView) findViewById(R.id.global_searchbutton);
		// The search, library link and FAQ views are null-checked because a layout may omit them;
		// the title image, subnav and gallery below are used without a check.
		if (searchImgView != null) {
			searchImgView.setOnClickListener(new SearchClickListener(this));
		}
		
		// Goto Library Button
		TextView gotoText = (TextView) findViewById(R.id.goto_text_link);
		if(gotoText != null){
			gotoText.setTypeface(EReaderApp.typeface);
			gotoText.setText(getResources().getString(R.string.goto_library));
			gotoText.setTextColor(getResources().getColorStateList(R.color.tablet_shop_headernav_text));
			gotoText.setOnClickListener(this);
		}
		
		// FAQ Button
		ImageView faqButton = (ImageView)findViewById(R.id.global_faqbutton);
		if (faqButton != null)
		{
			faqButton.setOnClickListener(this);
		}
		
		// Nookcolor shop green Text webpage label
		// change the left padding to adjust the nookcolor text according to nook logo
		// 5 - padding in dp
		ImageView shopTextView = (ImageView)findViewById(R.id.global_title_imageview);
		shopTextView.setImageResource(R.drawable.nook_shop_text);
		float scale = getResources().getDisplayMetrics().density;
	    // Converts 5 dp to pixels with rounding: at density 1.5 this gives 5 * 1.5 + 0.5 = 8.0, so
	    // 8 px of left padding.
	    int dpValue = (int) (5 * scale + 0.5f);
		shopTextView.setPadding(dpValue, 
								shopTextView.getPaddingTop(), 
								shopTextView.getPaddingRight(), 
								shopTextView.getPaddingBottom());	
			
		// Tablet layouts get a header bar background and a light gray backdrop on the title bar's
		// parent.
		if(tabletLayout) {			
			RelativeLayout shopFrame = (RelativeLayout) findViewById(R.id.global_titlebar_layout);
			shopFrame.setBackgroundResource(R.drawable.green_bar_header);
						
			RelativeLayout baseFrame = (RelativeLayout) shopFrame.getParent();
			baseFrame.setBackgroundColor(0xFFE3E5E8);  // light gray color behind the title bar
		}

		// The two action strings must match the broadcasts the receivers are meant to catch; the
		// receivers are only registered in onResume.
		thumbImageFilter = new IntentFilter("bn.ereader.intent.action.INTENT_THUMBIMAGEUPDATED_BROADCAST");
		thumbImageReceiver = new ThumbImageUpdatedReceiver();
		thumbImageReceiver.setListener(this);
		
		purchaseCompleteFilter = new IntentFilter("com.bn.nook.intent.action.purchase.complete");
		purchaseCompleteReceiver = new PurchaseCompleteReceiver();
		purchaseCompleteReceiver.setListener(this);
		
		purchaseHelper = new ShopPurchaseHelper();
		purchaseHelper.setListener(this);
		
		products = new ArrayList();
		// The adapter is given the list created on the line above, so from here on this.products
		// and the adapter's data are one object.
		listAdapter = new ShoppingListAdapter(this, products, purchaseHelper);
		setListAdapter(listAdapter);
		
		ImageView homeButton = (ImageView) findViewById(R.id.global_title_imageview);
		homeButton.setOnClickListener(this);
		
		findViewById(R.id.shop_subnav)
			.setOnClickListener(this);
		
		shoppingGallery = (Gallery) findViewById(R.id.shoppinggallery);
		shoppingGallery.setOnItemClickListener(new GalleryItemClickListener(this));
		
		// With show false the subnav frame is hidden on phones but stays visible on tablets; the
		// call also loads the ebook gallery, since productType is still EBOOK here.
		showSubnav(false);

		// The launching intent may start a search right away; without one the default curated list
		// is picked in onResume.
		handleSearchIntent(getIntent());
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
		
		ActivityTracker.unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		DebugLog.log("MainShoppingListActivity", "onResume");

		ActivityTracker.cleanUp();
		
		// Reloads the library ownership state into the adapter's map, so buy buttons reflect
		// purchases made while the screen was away.
		ShopUtils.loadLibraryState(getContentResolver(),
 						 listAdapter.libraryState);
		
		// Registered here and unregistered in onPause, so the two calls must stay paired.
		registerReceiver(thumbImageReceiver, thumbImageFilter);
		registerReceiver(purchaseCompleteReceiver, purchaseCompleteFilter);
		
		// fetch curated lists from server
		boolean forceFetch = false;
		// Curated lists are refetched when the cache is empty or when the saved expiry time has
		// passed; a missing preference reads as -1, which any current time exceeds.
		if(curatedLists == null || curatedLists.size() == 0){
			forceFetch = true;
		}else{
			long currentTime = System.currentTimeMillis();
			long timeNotChanged;
			SharedPreferences sp = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", MODE_PRIVATE);
			if(sp != null){
				timeNotChanged = sp.getLong("list_fetch_expiry_time", -1);
			}else{
				timeNotChanged = -1;
			}
			// If current time is past changed time, always refresh
			if(currentTime > timeNotChanged){
				forceFetch = true;
			}
		}
		if(forceFetch){
			// The request runs asynchronously and reports back through update under the name
			// CuratedListsRequestHandler.
			CuratedListsRequest request = new CuratedListsRequest(this);
			request.addObserver(this);					
			request.execute();
		}

		// fetch categories for all product types
		loadCategories(ProductType.EBOOK);
		// Together with the line above, this checks each of the three category caches; the return
		// values are ignored because the results land in the static fields through update.
		loadCategories(ProductType.EMAGAZINE);
		loadCategories(ProductType.ENEWS);		
		
		// In wishlist mode the wishlist is reloaded only when nothing is shown yet or forceRefresh
		// was set.
		if (wishlistMode) {
			if (products.size() == 0 || forceRefresh) {
				showWishlist();
			}
		} else {
			// With no active search and an empty list, the first curated list is shown. If the
			// lists have not arrived yet, onCuratedListsFetched makes the same choice on the first
			// fetch.
			if (searchType < 0 && products.size() == 0) {
				if (curatedLists != null && curatedLists.size() > 0) {					
					selectCuratedList(0);
				}
			}
		}

		// Applies a purchase recorded while the screen was not active, then clears it so it is
		// handled only once.
		if (pendingPurchasedEan != null) {
			updatePurchasedState2(pendingPurchasedEan);
			pendingPurchasedEan = null;
		}
		
		// Asks for a list sync each time the screen resumes.
		BookActions.requestSync(getApplicationContext(), SyncType.LIST);
	}

	@Override
	public void onPause() {
		super.onPause();

		DebugLog.log("MainShoppingListActivity", "onPause");

		// Unregisters the receivers that onResume registered.
		unregisterReceiver(thumbImageReceiver);
		unregisterReceiver(purchaseCompleteReceiver);
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
		
		DebugLog.log("MainShoppingListActivity", "onDestroy");
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Later search intents delivered to this running instance take the same path as the
		// launching intent.
		handleSearchIntent(intent);
	}
	
	private void handleSearchIntent(Intent intent) {
		// when going into search terms from a curatedlist or something else.. clear the screen
		clearResults();
		// A system search intent becomes a keyword search over all product types, since
		// ProductType.fromValue(-1) is used as the type.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchQuery = 
		    		intent.getStringExtra(SearchManager.QUERY);	
			searchType = 0; // keyword search
			searchCategoryIndex = -1;
			productType = ProductType.fromValue(-1);			
			// The quoted string only becomes the subnav title; runProductSearch sends searchQuery,
			// which carries no quotes. For the query dune, the title reads "dune".
			searchProducts("\"" + searchQuery + "\"");
		}
		else if (d.a(intent.getStringExtra("query")) == false) {
			searchQuery = intent.getStringExtra("query");
			searchType = intent.getIntExtra("SEARCH_TYPE", 0);
			searchCategoryIndex = intent.getIntExtra("SEARCH_CATEGORY_INDEX", -1);
			productType = ProductType.fromValue(intent.getIntExtra("SEARCH_PRODUCT_TYPE",  -1));
			searchProducts("\"" + searchQuery + "\"");
		}
	}
	
	private void showSubnav(boolean show) {
		ActivityTracker.cleanUp();

		ViewGroup subnavFrame = (ViewGroup) findViewById(R.id.subnav_frame);
		if (subnavFrame != null) {
			// On tablets showhide is VISIBLE, so the frame is shown whatever show is; on phones it
			// appears only when show is true.
			int showhide = tabletLayout ? View.VISIBLE : View.GONE;
			subnavFrame.setVisibility(show ? View.VISIBLE : showhide);

			// Periodical product types use the newsstand gallery and every other type uses the
			// ebook gallery; each has its own cache and expiry key.
			if(productType==ProductType.ENEWS || productType==ProductType.EMAGAZINE)
			{
				if (newsstandGalleryItems == null) {
					newsstandGalleryItems = new ArrayList();
				}
				
				boolean forceFetchNewsstand = false;
				// The gallery is refetched when its cache is empty or its saved expiry time has
				// passed, following the same rule as the curated lists in onResume.
				if(newsstandGalleryItems.size() != 0){
					long currentTime = System.currentTimeMillis();
					long timeNotChanged;
					SharedPreferences sp = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", MODE_PRIVATE);
					if(sp != null){
						timeNotChanged = sp.getLong("gallery_newsstand_fetch_expiry_time", -1);
					}else{
						timeNotChanged = -1;
					}
					// If current time is past changed time, always refresh
					if(currentTime > timeNotChanged){
						forceFetchNewsstand = true;
					}
				}else{
					forceFetchNewsstand = true;
				}
				if(forceFetchNewsstand){
					fetchNewsstandGallery();
				}
				// A new adapter wraps the static list on each call, so items added later by
				// onNewsstandGalleryFetched appear when it notifies whichever adapter is current.
				galleryAdapter = new GalleryAdapter(this, newsstandGalleryItems);
			}else{
				if (ebookGalleryItems == null) {
					ebookGalleryItems = new ArrayList();
				}
				
				boolean forceFetchEbook = false;
				if(ebookGalleryItems.size() != 0){
					long currentTime = System.currentTimeMillis();
					long timeNotChanged;
					SharedPreferences sp = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", MODE_PRIVATE);
					if(sp != null){
						timeNotChanged = sp.getLong("gallery_fetch_expiry_time", -1);
					}else{
						timeNotChanged = -1;
					}
					// If current time is past changed time, always refresh
					if(currentTime > timeNotChanged){
						forceFetchEbook = true;
					}
				}else{
					forceFetchEbook = true;
				}
				if(forceFetchEbook){
					// launch request
					fetchEbookGallery();
				}
				galleryAdapter = new GalleryAdapter(this, ebookGalleryItems);
			}
			
			shoppingGallery.setAdapter(galleryAdapter);
		}
	}
	
    public final void openCategory(ProductType type, int index) {
    	// Returns the static cache for the type, which is null before the first successful fetch
    	// or for other types.
    	ArrayList categoryList = getCategoryList(type);

    	searchQuery = "";
    	// Code 4 makes runProductSearch send a category id and product type instead of a search
    	// field; the empty query replaces any earlier search text.
    	searchType = 4; // category search
    	
    	// An index outside the list, or a missing list, leaves the category id at -1.
    	if (categoryList != null && index >= 0 && index < categoryList.size()) {
    		searchCategoryIndex = ((Category) categoryList.get(index)).getId();
    	} else {
    		searchCategoryIndex = -1;
    	}

    	productType = type;
    	
    	// the product type name is used when no category name is available
    	String typeName = "";
    	String searchTerm = "";
    	// The title is the category name when the index is valid, otherwise the product type name.
    	// For example, index 2 in an ebook list whose third entry is named Mystery gives the title
    	// Mystery, while index -1 gives the shop_books string.
    	if (type == ProductType.EBOOK) {
    		typeName = this.getApplicationContext().getString(R.string.shop_books);
    		if(index >= 0 && index < ebookCategories.size()){
        		searchTerm = ((Category) ebookCategories.get(index)).getName();
        	}
    	} else if (type == ProductType.EMAGAZINE) {
    		typeName = this.getApplicationContext().getString(R.string.shop_magazines);
    		if(index >= 0 && index < magazineCategories.size()){
        		searchTerm = ((Category) magazineCategories.get(index)).getName();
        	}
    	} else if (type == ProductType.ENEWS) {
    		typeName = this.getApplicationContext().getString(R.string.shop_newspapers);
    		if(index >= 0 && index < newsCategories.size()){
        		searchTerm = ((Category) newsCategories.get(index)).getName();
        	}
    	}

    	// searchProducts only resets paging and sets the title; the fields set above drive the
    	// actual request.
    	searchProducts(searchTerm.length() == 0 ? typeName : searchTerm);
	}

	private void fetchEbookGallery() {
		// Does nothing until the curated lists have been fetched, because the gallery content is
		// one of those lists.
		if(curatedLists != null){
			// Clean gallery. If the request fails, the user will be notified on screen to come back later
			if(ebookGalleryItems != null){
				// The gallery is emptied before the request, so if it fails the gallery stays
				// empty instead of keeping stale items.
				ebookGalleryItems.clear();
			}
			
			// find correct curated list to use for the gallery
			for(Object entry : curatedLists){
				CuratedList list = (CuratedList) entry;
				// The list id depends on the layout; only the first match is requested.
				if(list.getId() == (tabletLayout ? 38556 : 38555)){
					CuratedListDetailsRequest request = new CuratedListDetailsRequest(this);
					request.addObserver(this);
					request.setListId(list.getId());
					// Offset 0 matters: update only routes list details whose offset is 0 into the
					// galleries.
					request.setOffset(0);
					request.setDefaultPageSize();
					request.execute();
					break;
				}
			}
		}
	}

	private void fetchNewsstandGallery() {
		if(curatedLists != null){
			// Clean gallery. If the request fails, the user will be notified on screen to come back later
			if(newsstandGalleryItems != null){
				newsstandGalleryItems.clear();
			}
			
			// find correct curated list to use for the gallery
			for(Object entry : curatedLists){
				CuratedList list = (CuratedList) entry;
				// Uses the same routing as the ebook gallery; update recognises the response
				// through featuredListName, the name recorded for this id.
				if(list.getId() == 38752){
					CuratedListDetailsRequest request = new CuratedListDetailsRequest(this);
					request.addObserver(this);
					request.setListId(list.getId());
					request.setOffset(0);
					request.setDefaultPageSize();
					request.execute();
					break;
				}
			}
		}
	}

	/**
	 * Repeats the request for the active source at the current offset, so after a page has arrived
	 * it asks for the following page.
	 */
	public final void refresh() {
        if (currentList != null) {
        	loadCuratedListDetails();
        } else if (wishlistMode) {
    		loadWishlist();
        } else {
        	runProductSearch();
        }
    }

    /**
     * Also clears the adapter's cached prices, so prices fetched for earlier rows are not reused
     * after a source change.
     */
    private void clearResults() {
        if(products != null)
        {
            products.clear();
        }
        listAdapter.prices.clear();
        listAdapter.notifyDataSetChanged();
        forceRefresh = false;
    }
	
	private void setTitle(String title) {
		subnavTitle.setText(title);

		if(tabletLayout) {
			// center the subnavTitle between margin on the left and right
			int startMarginPadding = (int) (getResources().getDisplayMetrics().density * 148.0f);
			Rect bounds = AppUtils.getTextBounds(subnavTitle.getText().toString(), subnavTitle.getTextSize(), subnavTitle.getTypeface());
		    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		    // For example, a 1024 px display with a 700 px title gives 162 px per side, which is
		    // less than 222, so the title is left-aligned at a 222 px margin; a 400 px title gives
		    // 312 px and is centred.
		    int marginEachSide = (display.getWidth() - bounds.width()) / 2;
			// only move to the left if it doesn't overlap the left nav button
			if(marginEachSide < startMarginPadding) {
		    	subnavTitle.setGravity(Gravity.LEFT);
		    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) subnavTitle.getLayoutParams();
		    	lp.leftMargin = startMarginPadding;
		    	subnavTitle.setLayoutParams(lp);
			} else {
				subnavTitle.setGravity(Gravity.CENTER);
		    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) subnavTitle.getLayoutParams();
		    	lp.leftMargin = 0;
		    	subnavTitle.setLayoutParams(lp);
			}
		}
	}

	private void selectCuratedList(int index)
	{
		// Indices past the end, or a call before the lists exist, are ignored.
		if (curatedLists == null || index >= curatedLists.size()) return;
		
		CuratedList selectedList = (CuratedList) curatedLists.get(index);
		// Choosing the list already showing (names compared ignoring case) does nothing, so pages
		// already loaded are kept.
		if (currentList == null || !selectedList.getName().equalsIgnoreCase(currentList.getName())) {
			setListAdapter(listAdapter);			
			clearResults();

			wishlistMode = false;
			searchType = -1;
			offset = 0;
			currentList = selectedList;
			hasMoreData = true;
			// Resetting the type to EBOOK makes the showSubnav call below show the ebook gallery.
			productType = ProductType.EBOOK;
			setTitle(currentList.getName());

			// The details request starts while offset is 0, so showLoading opens its dialog for
			// this first page.
			loadCuratedListDetails();			
			showSubnav(true);
		}
	}
	
	/**
	 * Callers set searchQuery, searchType, searchCategoryIndex and productType before calling;
	 * this only resets paging, clears currentList and sets the title.
	 */
	private void searchProducts(String searchTerm) {
		clearResults();
		
		setListAdapter(listAdapter);
		
		wishlistMode = false;
		offset = 0;
		currentList = null;
		hasMoreData = true;
		setTitle(searchTerm);
		
		runProductSearch();	
		
		// Called last so the gallery shown matches the productType the caller just set.
		showSubnav(false);
	}

	final void showWishlist() {
		// Display dialog if necessary.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The notice dialog appears only the first time; the preference flag recorded right after
        // stops it from appearing again.
        if (sharedPrefs.contains("wishlistUpdatedDialogHasDisplayed") == false) {
        	WishlistUpdatedDialog wishlistDialog = new WishlistUpdatedDialog(this);
        	wishlistDialog.show();
	        SharedPreferences.Editor sharedPrefEditor = sharedPrefs.edit();
	        sharedPrefEditor.putBoolean("wishlistUpdatedDialogHasDisplayed", true);
	        sharedPrefEditor.commit();                
        }		
		
		clearResults();
		
		wishlistMode = true;
		offset = 0;
		currentList = null;
		hasMoreData = true;
		setTitle(getApplicationContext().getString(R.string.wishlist));
		
		// loadWishlist reads items from products.size(), which clearResults has just set to 0.
		loadWishlist();
	
		showSubnav(false);
	}
		
	private void showLoading(String msg) {
		// Only the first page shows a dialog and the empty-view message; later pages are appended
		// without one.
		if (offset == 0) {
			// Show dialog only for new search
			TextView empty = (TextView) findViewById(android.R.id.empty);
			if (empty != null) {
				empty.setText(msg);
			}
			loadingDialog = ShopNavigator.showProgressDialog(this, msg);
		}
	}
	
	private void showNoResults() {
		// Changes the empty-view text only when nothing is shown, so a failed later page keeps the
		// earlier rows.
		if (products.size() <= 0) {
			TextView empty = (TextView) findViewById(android.R.id.empty);
			if (empty != null) {
				empty.setText(getApplicationContext().getString(R.string.storesearch_noresults));
			}
		}
	}
	    
	private void loadWishlist() {			
        ContentResolver resolver = getContentResolver();
        
        // The wishlist is read from the local provider; when it is missing, a toast is shown and
        // nothing else changes.
        Wishlist wishlist = WishlistProvider.getWishlist(resolver);
        
        if (wishlist == null) {
        	Toast.makeText(this, R.string.failed_to_retrieve_wishlist, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // fetch wishlist items starting at the current number of products
        List items = WishlistProvider.getItems(resolver, wishlist.getId(), products.size());
        
        // update wish list local reference
        this.wishlist = wishlist;
        
        // Items are read starting at the number of products already shown, so a repeat call asks
        // only for the ones after them; when there are none, the empty view shows the no-wishlist
        // message.
        if (items == null || items.isEmpty()) {
        	TextView tvNoWishlist = (TextView) findViewById(android.R.id.empty);
        	if (tvNoWishlist != null) {
				tvNoWishlist.setText(getApplicationContext().getString(R.string.wishlist_none));
			}
        } else {
        	if (items != null && !items.isEmpty()) {
        		// All item eans go into one ProductListRequest, whose answer arrives in update
        		// under ProductDetailsListRequestHandler.
        		ProductListRequest request = new ProductListRequest(this);
	        	Iterator iter = items.iterator();
	        	while (iter.hasNext()) {
	        		WishlistItem item = (WishlistItem) iter.next();
	        		request.addEan(item.getEan());
	        	}
	        	request.addObserver(this);
	        	request.execute();
	        } 
	        
	        showLoading(getApplicationContext().getString(R.string.shopping_dialog_loading));
        }        	
	}

	/**
	 * The answer is handled in update under ProductDetailsRequestHandler, which passes the product
	 * to updateCurrentPrice.
	 */
	public final void fetchProductDetails(String ean) {
		ProductDetailsRequest request = new ProductDetailsRequest(this);
	 	request.addObserver(this);
		request.setEan(ean);
		request.execute();
	}
	    
	/**
	 * Sends the current offset, so repeat calls page through the list; update appends the page
	 * only if its offset still matches.
	 */
	private void loadCuratedListDetails() {
		if (currentList != null) {
			showLoading(getApplicationContext().getString(R.string.shopping_dialog_loading));
			
			CuratedListDetailsRequest request = new CuratedListDetailsRequest(this);
			request.addObserver(this);
			request.setListId(currentList.getId());
			request.setOffset(offset);
			request.setDefaultPageSize();		
			request.execute();
		}
	}
	
	private void runProductSearch() {   
		showLoading(getApplicationContext().getString(R.string.shopping_dialog_loading));
		
		ProductSearchRequest request = new ProductSearchRequest(this);
		request.addObserver(this);
		request.setOffset(offset);
		request.setDefaultPageSize();
		
		// A category search sends the category id and product type; every other code sends a
		// search field.
		if (searchType == 4) {
			// category search
			request.setCategoryId(searchCategoryIndex);
			request.setProductType(productType);
		} else {
			// Codes outside 0 to 3, for example -1 when refresh runs with no search set, fall back
			// to KEYWORD.
			SearchField type = SearchField.KEYWORD;
			switch (searchType) {
	        case 0: // keyword
	    		type = SearchField.KEYWORD;
	    		break;
	    	case 1: // author
	    		type = SearchField.CONTRIBUTOR;
	    		break;
	    	case 2: // title
	    		type = SearchField.TITLE;
	    		break;
	    	case 3: // publisher
	    		type = SearchField.PUBLISHER;
	    		break;
			}		
			request.setSearchField(type);
		}
		
		request.setQuery(searchQuery);	
		request.execute();
	}
	
	/**
	 * The removing and loading progress dialogs built in onCreateDialog register this listener, so
	 * cancelling them closes the activity.
	 */
	@Override
	public void onCancel(DialogInterface newchooser) {
		// finish when the dialog is cancelled
		finish();
	}
	
	/* ****************************************************************************
	 * Menu 
	 */	
    @Override
  	public boolean onCreateOptionsMenu(Menu menu) {
    	// tablet layout uses the default menu
    	if(tabletLayout) {
    		// Tablet layouts keep the default menu and skip the category submenu.
    		return super.onCreateOptionsMenu(menu);
    	}
    	
    	MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_shopping_menu, menu);	
		
		// build menuitems for browse-categories dialog
    	SubMenu subMenu1 = menu.addSubMenu(getResources().getString(R.string.main_shopping_menu_browse_categories));
    	subMenu1.setHeaderTitle(getResources().getString(R.string.main_shopping_menu_browse_categories_dialog_title));
    	subMenu1.setIcon(R.drawable.icon_shop);    	
    	
    	// add menu items 
    	if (ebookCategories == null) {
    		// If ebook categories are not loaded yet, a fetch is started and the submenu stays
    		// empty for this call.
    		loadCategories(ProductType.EBOOK);
    	} else {
	    	int index = 0;
	    	for (Object entry : ebookCategories) {
	    		Category category = (Category) entry;
	    		// Group 5 and an item id equal to the list index are what onOptionsItemSelected
	    		// relies on to find the category.
	    		subMenu1.add(5, index, 0, category.getName());
	    		index++;
	    	}
    	}    	
    	
    	return super.onCreateOptionsMenu(menu);
	}
   
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	if (DebugLog.enabled == true) {
    		DebugLog.log("MainShoppingListActivity", "onClick: view.getItemId() == " + item.getItemId());
    		DebugLog.log("MainShoppingListActivity", "onClick: menuNoneId == " + 0);
    		DebugLog.log("MainShoppingListActivity", "onClick: menuitem.getGroupId() == " + item.getGroupId());
    	}
	
        // Any item outside group 0 is taken as a category entry, and its item id is used as the
        // index into ebookCategories.
        if (item.getGroupId() != 0) {
        	if (DebugLog.enabled == true)	{
        		DebugLog.log("MainShoppingListActivity", "onClick: view.getItemId() == " + item.getItemId());
        	}
    		int clickedIndex = item.getItemId();
    		Category clickedCategory = (Category) ebookCategories.get(clickedIndex);
    		if (DebugLog.enabled == true) {
        		DebugLog.log("MainShoppingListActivity", "clicked category name == " + clickedCategory.getName());
    		}
    		// open category
    		ProductType productType = ProductType.EBOOK;
    		openCategory(productType, clickedIndex);		
        }
		
        switch (item.getItemId()) {                
        case R.id.home_menuitem:        	
        	Intent intent = new Intent(this, AppUtils.getHomeActivityClass(getApplicationContext()));
    		startActivity(intent);
        	break;
        	
        case R.id.wishlist_menuitem:        	
        	showWishlist();
        	break;
        	
        case R.id.browse_lists_menuitem:
        	showBrowseMenu();
        	break;        	
        }
        
        // The switch above still runs after a category item, so a category id that equals a menu
        // resource id would also trigger that action.
        return super.onOptionsItemSelected(item);
	}	
        
    private void showBrowseMenu() {
    	View v = findViewById(R.id.shop_subnav);
		CategoryMenu dialog = new CategoryMenu(this, v);
                
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		if (DebugLog.enabled == true) {
			DebugLog.log("MainShoppingListActivity", "X LOCATION ============================== " + location[0]);
			DebugLog.log("MainShoppingListActivity", "Y LOCATION ============================== " + location[1]);
		}

		// move browse list window 10 pixels up to the begin of subnav-listbar
		dialog.showAtOffset(0, -10);
    }
    
	@Override
	protected final void onListItemClick(View view, long id) {
		if (DebugLog.enabled) {
			DebugLog.log("MainShoppingListActivity", "onListItemClick() called");
		}
		
		ImageView imgview = (ImageView) view.findViewById(R.id.shopping_thumbnail);
		// The product comes from the thumbnail's tag, which the list row is expected to carry.
		ShopProduct selected = (ShopProduct) imgview.getTag();
		
		ShopNavigator.openProductDetails(this, selected);
	}

	@Override
	public boolean onSearchRequested() {
        if (DebugLog.enabled == true) {
            DebugLog.log("MainShoppingListActivity", "onSearchRequested() called");
        }

        // Starts the platform search UI with no initial query, and returns true to mark the
        // request as handled.
        startSearch(null, false, null, false);
        return true;	
    }
    
    /* ****************************************************************************
     * Fetch Curated List and refresh dependencies
     */    
    private void onCuratedListsFetched(ArrayList clists, long expirationTime){
    	// A null or empty result leaves both the cached lists and the saved expiry time unchanged.
    	if(clists != null && clists.size() != 0){
    		boolean firstTimeFetch = false;
    		if(curatedLists == null){
    			firstTimeFetch = true;
    		}
	    	
	    	CuratedList featured=null;
	    	// Look for the newsstand and gallery lists; the newsstand list is removed on non-tablet layouts
	    	for(Object entry : clists)
	    	{
	    		CuratedList list = (CuratedList) entry;
	    		// The loop only records names and picks the list to drop; removing it after the
	    		// loop avoids changing clists while iterating over it.
	    		if(list.getId() == 38752)
	    		{
	    			featuredListName = list.getName();
	    			if ( !tabletLayout ) {
	    		       featured = list;
	    			} 
	    		}
	    		else if(list.getId() == (tabletLayout ? 38556 : 38555))
	    		{
	    			curatedListName = list.getName();
	    		}
	    		
	    	}
	    	
	    	if(featured != null){
	    		clists.remove(featured);	
	    	}
	    	
	    	// update passes a fresh ArrayList copy, so removing the list above does not change the
	    	// request's own data.
	    	curatedLists = clists;
	    	
	    	SharedPreferences sp = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", MODE_PRIVATE);
	    	if(sp != null){
	    		SharedPreferences.Editor editor = sp.edit();
		    	// This expiry time is what onResume compares against to decide the next refetch.
		    	editor.putLong("list_fetch_expiry_time", expirationTime);
		    	editor.commit();
	    	}
	    	if (DebugLog.enabled) {
				DebugLog.log("MainShoppingListActivity", "Curated list expiration time " + ((expirationTime - System.currentTimeMillis()) / 1000) + " seconds from now");
			}
	    	
	    	// On the first fetch onResume could not pick a list, so the choice happens here:
	    	// searches and the wishlist get the gallery subnav, while an empty screen gets the
	    	// first curated list.
	    	if(firstTimeFetch){
	    		// Now curated list is fetched, use it to set correct state of view
	        	if (searchType >= 0 || wishlistMode) {
	    			showSubnav(false);
	        	} else {
	        		if (products.size() == 0) {        		
	        			selectCuratedList(0);
		        	}	        		
	        	}	    			        	
	    	}
    	}
    }
    
    private void onGalleryFetched(List products, long expirationTime){
    	// Use first 10 items for setting gallery items
		if(ebookGalleryItems == null){
			ebookGalleryItems = new ArrayList();
		}
		
		Iterator iter = products.iterator();
		while (iter.hasNext()) {
			ShopProduct product = (ShopProduct) iter.next();
			// Items are appended to the current cache up to 10 in total, with periodicals skipped
			// on non-tablet layouts. From 25 products on a phone, the first 10 non-periodicals are
			// kept.
			if(ebookGalleryItems.size() < 10 && (tabletLayout || !ShopProductUtils.isPeriodical(product))) {
				ebookGalleryItems.add(product);
			}
		}
		
		galleryAdapter.notifyDataSetChanged();
		
		SharedPreferences sp = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", MODE_PRIVATE);
    	if(sp != null){
    		SharedPreferences.Editor editor = sp.edit();
	    	// showSubnav reads this key to decide when the ebook gallery is refetched.
	    	editor.putLong("gallery_fetch_expiry_time", expirationTime);
	    	editor.commit();
    	}
    	if (DebugLog.enabled) {
			DebugLog.log("MainShoppingListActivity", "Gallery expiration time " + ((expirationTime - System.currentTimeMillis()) / 1000) + " seconds from now");
		}
    }
    
    private void onNewsstandGalleryFetched(List products, long expirationTime){
    	// Use first 10 items for setting gallery items
		if(newsstandGalleryItems == null){
			newsstandGalleryItems = new ArrayList();
		}
		
		Iterator iter = products.iterator();
		while (iter.hasNext()) {
			ShopProduct product = (ShopProduct) iter.next();
			// Applies the same 10-item cap and periodical filter as the ebook gallery.
			if(newsstandGalleryItems.size() < 10 && (tabletLayout || !ShopProductUtils.isPeriodical(product))) {
				newsstandGalleryItems.add(product);
			}
		}
		
		galleryAdapter.notifyDataSetChanged();
		
		SharedPreferences sp = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", MODE_PRIVATE);
    	if(sp != null){
    		SharedPreferences.Editor editor = sp.edit();
	    	// showSubnav reads this key to decide when the newsstand gallery is refetched.
	    	editor.putLong("gallery_newsstand_fetch_expiry_time", expirationTime);
	    	editor.commit();
    	}
    	if (DebugLog.enabled) {
			DebugLog.log("MainShoppingListActivity", "Gallery Newsstand expiration time " + ((expirationTime - System.currentTimeMillis()) / 1000) + " seconds from now");
		}
    }
    
    
    /* ****************************************************************************
     * Fetch Browse Categories
     */
	private static ArrayList getCategoryList(ProductType productType) {
    	// Returns the static field itself, not a copy, or null for any other product type.
    	ArrayList categories = null;
    	
    	if (productType == ProductType.EBOOK) {
    		categories = ebookCategories;	    			
		} else if (productType == ProductType.EMAGAZINE) {
			categories = magazineCategories;
		} else if (productType == ProductType.ENEWS) {
			categories = newsCategories;
		}
    	return categories;
    }

    private ArrayList loadCategories(ProductType type) {
		ArrayList result = null;
		
		SharedPreferences sp = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", MODE_PRIVATE);
    	// A missing preference, or a type outside the three known ones, leaves -1, which any
    	// current time exceeds.
    	long timeNotChanged = -1;
		if(sp != null){
			if (type == ProductType.EBOOK){
				timeNotChanged = sp.getLong("category_ebook_fetch_expiry_time", -1);
			}
			else if(type == ProductType.EMAGAZINE){
				timeNotChanged = sp.getLong("category_emag_fetch_expiry_time", -1);
			}
			else if(type == ProductType.ENEWS){
				timeNotChanged = sp.getLong("category_enews_fetch_expiry_time", -1);
			}			
		}
		
    	result = getCategoryList(type);
    	    	
    	// An empty cache is fetched at once; a filled cache is refetched only after its expiry
    	// time, while the old list stays in use.
    	if(result == null || result.size() == 0){
    		// First time fetch
    		// Start immediate request
    		CategoryRequest request = new CategoryRequest(this);
			request.addObserver(this);
			request.setProductType(type);
			request.execute();
    		
    	}else{
			long currentTime = System.currentTimeMillis();
    		if(currentTime > timeNotChanged){
    			// If current time is past changed time, always refresh
    			// Start background request
        		CategoryRequest request = new CategoryRequest(this);
    			request.addObserver(this);
    			request.setProductType(type);
    			request.execute();
    		}
    	}
    	    	
    	// The returned list may be stale or null; a later success in update replaces the static
    	// field and leaves this reference unchanged.
    	return result;
	}

	@Override
	public void update(Observable observable, Object data) {
		
		// Any completed request dismisses the loading dialog, including background ones such as
		// category fetches.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		
		// The data argument is the handler name string that the request passes; each branch casts
		// the observable to the matching request type, and any other name changes nothing except
		// the dialog above.
		Object divertId = data;
		
		if (divertId.equals("CuratedListsRequestHandler")) {
			
			CuratedListsRequest req= (CuratedListsRequest)observable;
			// Every branch detaches this activity from the request before reading its results.
			req.deleteObserver(this);
			if (req.isSuccessful()) {
				// The lists are copied into a new ArrayList so onCuratedListsFetched can remove an
				// entry from it.
				onCuratedListsFetched(new ArrayList(req.getLists()), req.getResponseInfo().getExpirationTime());
				
			} else {
				ShopNavigator.showErrorDialog(this, "Error", req.getErrorCode(), req.getErrorMessage(), "Close");
			}
			
			return;
		}
		
		if (divertId.equals("CategoryRequestHandler")) {
			
			CategoryRequest req= (CategoryRequest)observable;
			req.deleteObserver(this);
			if (req.isSuccessful()) {
				ProductType type = req.getProductType();
				// The new categories replace the cached list for their type, and the type's expiry
				// key is updated below.
				ArrayList result = new ArrayList(req.getCategories());
				long expirationTime = req.getResponseInfo().getExpirationTime();
	    		
	    		if(type == ProductType.EBOOK){
	    			ebookCategories = result;
	    		}
	    		else if(type == ProductType.EMAGAZINE){
	    			magazineCategories = result;
	    		}
	    		else if(type == ProductType.ENEWS){
	    			newsCategories = result;
	    		}
	    		
	    		SharedPreferences sp = getApplicationContext().getSharedPreferences("SHOP_PREFERENCES", MODE_PRIVATE);
	    		if(sp != null){
		    		SharedPreferences.Editor editor = sp.edit();
		    		if (type == ProductType.EBOOK){
		    			editor.putLong("category_ebook_fetch_expiry_time", expirationTime);
		    		}
		    		else if(type == ProductType.EMAGAZINE){
		    			editor.putLong("category_emag_fetch_expiry_time", expirationTime);
		    		}
		    		else if(type == ProductType.ENEWS){
		    			editor.putLong("category_enews_fetch_expiry_time", expirationTime);
		    		}
			    	editor.commit();
	    		}
	    		if (DebugLog.enabled) {
					DebugLog.log("MainShoppingListActivity", "Categories expiration time " + ((expirationTime - System.currentTimeMillis()) / 1000) + " seconds from now");
				}
				
			} else {
				ShopNavigator.showErrorDialog(this, "Error", req.getErrorCode(), req.getErrorMessage(), "Close");
			}
			
			return;
		}
		
		if (divertId.equals("CuratedListDetailsRequestHandler")) {
			
			CuratedListDetailsRequest req = (CuratedListDetailsRequest) observable;
			req.deleteObserver(this);

			if (req.isSuccessful()) {
				CuratedListDetails listDetails = req.getListDetails();
				List products = req.getProducts();
				// The no-results text is shown only when the first page comes back empty.
				if (offset == 0 && products.size() == 0) {
					showNoResults();
				}

				String name = listDetails.getName();
				// First-page responses whose names match the recorded gallery list names fill the
				// galleries. The same response can also be the current list, in which case both
				// the gallery and the main list use it.
				if(listDetails.getOffset() == 0)
				{
					if(name.equalsIgnoreCase(curatedListName))
					{
						onGalleryFetched(products, listDetails.getExpirationTime());
					}
					else if(name.equalsIgnoreCase(featuredListName))
					{
						onNewsstandGalleryFetched(products, listDetails.getExpirationTime());
					}

				}
				if (DebugLog.enabled) {
					long currentTime = System.currentTimeMillis();
					DebugLog.log("MainShoppingListActivity", name + " list of products expiration time " + ((listDetails.getExpirationTime() - currentTime) / 1000) + " seconds from now");
				}
				// Products of the current list go to the main list
				if(currentList != null && name.equalsIgnoreCase(currentList.getName()) 
						&& listDetails.getOffset() == offset)
				{
					// Only a response whose name matches currentList and whose offset equals the
					// current offset is appended, so late pages from an earlier list and
					// gallery-only fetches are dropped.
					Iterator iter = products.iterator();
					while (iter.hasNext()) {
						ShopProduct product = (ShopProduct) iter.next();
						if(tabletLayout || !ShopProductUtils.isPeriodical(product)) {
							this.products.add(product);
						}
					}
					listAdapter.notifyDataSetChanged();
					

					// For example, offset 20 with 10 products and a total of 30 gives 30 >= 30, so
					// hasMoreData turns false and offset becomes 30. Periodicals filtered out
					// above still count toward offset.
					if (offset + products.size() >= listDetails.getTotalCount()) {
						hasMoreData = false;
					}
					offset += products.size();
				}
			} else {
				showNoResults();
				ShopNavigator.showErrorDialog(this, "Error", req.getErrorCode(), req.getErrorMessage(), "Close");
			}

			return;
		}
		
		if (divertId.equals("ProductSearchRequestHandler")) {
			
			ProductSearchRequest req = (ProductSearchRequest) observable;
			req.deleteObserver(this);
			
			// Search pages are appended under the same rules as list pages, with the total taken
			// from the search result.
			if (req.isSuccessful()) {
				SearchResult searchData = req.getSearchResult();
				List ls = req.getProducts();
				
				if (offset == 0 && ls.size() == 0) {
					showNoResults();
				}
				
				Iterator iter = ls.iterator();
				while (iter.hasNext()) {
					ShopProduct product = (ShopProduct) iter.next();
					if(tabletLayout || !ShopProductUtils.isPeriodical(product)) {
						products.add(product);
					}
				}
				listAdapter.notifyDataSetChanged();
				
				// Offset advances by the response size, so filtered periodicals still count toward
				// the next page.
				if (offset + ls.size() >= searchData.getTotalCount()) {
		    		hasMoreData = false;
		    	} 
		    	offset += ls.size();
			} else {
				showNoResults();
				ShopNavigator.showErrorDialog(this, "Error", req.getErrorCode(), req.getErrorMessage(), "Close");
			}

			return;
		}
		
		if (divertId.equals("ProductDetailsRequestHandler")) {
			
			ProductDetailsRequest req = (ProductDetailsRequest) observable;
			req.deleteObserver(this);
			
			if (req.isSuccessful()) {
				ShopProduct product = req.getProduct();
				// A product-details answer only refreshes the price shown in a matching row that
				// is on screen.
				updateCurrentPrice(product);
			} else {
				ShopNavigator.showErrorDialog(this, "Error", req.getErrorCode(), req.getErrorMessage(), "Close");
			}
			
			return;
		}
		
		if (divertId.equals("ProductDetailsListRequestHandler")) {
			
			ProductListRequest req = (ProductListRequest) observable;
			req.deleteObserver(this);
			
			// Wishlist products are appended with the same periodical filter as the other sources.
			if (req.isSuccessful()) {
				List ls = req.getProducts();
				
				Iterator iter = ls.iterator();
				while (iter.hasNext()) {
					ShopProduct product = (ShopProduct) iter.next();
					if(tabletLayout || !ShopProductUtils.isPeriodical(product)) {
						products.add(product);
					}
				}
				listAdapter.notifyDataSetChanged();
			
				// A response of fewer than 10 products is taken as the last page of the wishlist.
				if (ls.size() < 10) {
	                hasMoreData = false;
	            }
				
				offset += products.size();
			} else {
				ShopNavigator.showErrorDialog(this, "Error", req.getErrorCode(), req.getErrorMessage(), "Close");
			}
			
			return;
		}
		
		if (divertId.equals("GetCustomerRecommendationsRequestHandler")) {
			
			CustomerRecommendationsRequest req = (CustomerRecommendationsRequest) observable;
			req.deleteObserver(this);
			
			// Recommendations are appended to the ebook gallery without the 10-item cap that
			// onGalleryFetched applies.
			if (req.isSuccessful()) {
				Iterator iter = req.getRecommendations().getProducts().iterator();
				while (iter.hasNext()) {
		    		ShopProduct product = (ShopProduct) iter.next();
		    		if(tabletLayout || !ShopProductUtils.isPeriodical(product)) {
		    			ebookGalleryItems.add(product);
		    		}		    		
		    	}
				galleryAdapter.notifyDataSetChanged();
			} else {
				ShopNavigator.showErrorDialog(this, "Error", req.getErrorCode(), req.getErrorMessage(), "Close");
			}
			
			return;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.global_title_imageview:
			// On tablets a tap on the title image is ignored; on phones it opens the home
			// activity.
			if(!tabletLayout) {
				// nook home
				Intent homeIntent = new Intent(MainShoppingListActivity.this, AppUtils.getHomeActivityClass(getApplicationContext()));
				startActivity(homeIntent);
			}
			break;
		case R.id.goto_text_link:
			Intent toHomeIntent = new Intent(this, AppUtils.getHomeActivityClass(getApplicationContext()));    		
        	// The extra tells the home activity which screen opened it.
        	toHomeIntent.putExtra("INTENT_KEY_FROM_ACTIVITY", "MainShoppingListActivity");    		
        	startActivity(toHomeIntent);
			break;
		case R.id.global_faqbutton:
			// open browser with online help
			String url = getResources().getString(R.string.help_url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			break;
		case R.id.shop_subnav:
			// open dialog with list of categories
			showBrowseMenu();
			break;		
		case R.id.wishlist_remove:
			// remove from wishlist
			ShopProduct book = (ShopProduct) view.getTag();
			// Removal works only in wishlist mode, and only for a row whose button is tagged with
			// its product.
			if (book != null && wishlistMode) {
				// The row leaves the adapter only after removal from the wishlist succeeds;
				// otherwise a toast reports the failure.
				if (ShopNavigator.removeFromWishlist(this, book.getEan())) {
					listAdapter.remove(book);
					listAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.failed_to_delete_from_wishlist, Toast.LENGTH_SHORT).show();
				} 
			}
			break;
		// The terms and subscribe panes share one dialog; closing the terms swaps the subscribe
		// pane back in.
		case R.id.terms_dialog_close_btn: {
			if(subscribeDialog != null) {
				LinearLayout layout1 = (LinearLayout) subscribeDialog.findViewById(R.id.layout_terms);
				layout1.setVisibility(View.INVISIBLE);
				LinearLayout layout2 = (LinearLayout) subscribeDialog.findViewById(R.id.layout_subscribe);
				layout2.setVisibility(View.VISIBLE);
			}
			break;	
		}
		case R.id.subscribe_dialog_cancel_btn:
			if(subscribeDialog != null) {
				subscribeDialog.dismiss();			
			}
			break;
		case R.id.subscribe_dialog_confirm_btn:
			// Confirming records the ean as a pending purchase, broadcasts a purchase request
			// carrying that ean, and shows a non-cancelable progress dialog; the result comes back
			// through purchaseCompleteReceiver.
			if(selectedProduct != null) {
				purchaseHelper.addPendingPurchase(selectedProduct.getEan());

 				Intent buyIntent = new Intent("com.bn.nook.intent.action.do.purchase");
				buyIntent.putExtra("com.bn.intent.extra.do.purchase.ean", selectedProduct.getEan());
				sendBroadcast(buyIntent);
				
				showDialog(R.string.shopping_dialog_buy);
			}
			if(subscribeDialog != null) {
				subscribeDialog.dismiss();
			}
			break;
		case R.id.subscribe_dialog_terms: {
			if(subscribeDialog != null) {
				LinearLayout layout1 = (LinearLayout) subscribeDialog.findViewById(R.id.layout_subscribe);
				layout1.setVisibility(View.INVISIBLE);
				LinearLayout layout2 = (LinearLayout) subscribeDialog.findViewById(R.id.layout_terms);
				layout2.setVisibility(View.VISIBLE);
			}			
			break;
		}
		default:
			break;
		}
		
	}
	
	private void updateCurrentPrice(ShopProduct product) {
		ListView list = getListView();
		if (list == null || product == null || d.a(product.getProductId())) {
			return;
		}
		
		String displayPrice = ShopProductUtils.getDisplayPrice(product, this);
		String productId = product.getProductId();
		
		// Only rows on screen are scanned; listAdapter.prices keeps the price for rows drawn
		// later.
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			if (view != null) {
				ImageView imageview = (ImageView) view.findViewById(R.id.shopping_thumbnail);
				TextView textview = (TextView) view.findViewById(R.id.main_shopping_list_item_current_price);
				if (imageview != null && textview != null) {
					ShopProduct product1 = (ShopProduct) imageview.getTag();
					if (product1 != null) {	
						// The product id from the details response is compared with each row's
						// ean, ignoring case, and the first match is updated.
						if (productId.equalsIgnoreCase(product1.getEan())) {
							listAdapter.prices.put(product1.getEan(), displayPrice);
							textview.setText(Html.fromHtml("<b>" + getResources().getString(R.string.current_issue_price) + "</b> " + displayPrice + "<br>"));
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public final void imageUpdated2(String productid) {
		if (DebugLog.enabled) {
			DebugLog.log("MainShoppingListActivity", "imageUpdated() for ean:  " + productid);
		}
		
	    // Without a cover uri for the id, neither the gallery nor the list is touched.
	    Uri uri = ImageUris.getCoverUri(productid, false);
	    if (uri != null) {	    			
	    	// Update gallery cover uri
	    	int childCount = shoppingGallery.getChildCount();	    	
	    	for (int i = 0; i < childCount; i++) {
	    		View v = shoppingGallery.getChildAt(i);
		    	if (v != null) {
		    		GalleryItemHolder itemHolder = (GalleryItemHolder) v.getTag();
		    		ImageView imgView = (ImageView) v.findViewById(R.id.gallary_item_img_view);	    	
			    	if (imgView != null && itemHolder != null) {	    		
			    		ShopProduct galleryProduct = itemHolder.product;
			    		if (galleryProduct != null && productid.equalsIgnoreCase(galleryProduct.getEan())) {
			    			imgView.setImageURI(uri);
			    			break;
			    		}
			    	}
		    	}
	    	}
	    	
	    	// Update list view item uri
	    	ListView listview = getListView();
	    	// The same scan runs over the visible list rows, matching on the thumbnail tag.
	    	if (listview != null) {
	    		View view = null;	    			    	
	    		for (int i = 0; i < listview.getChildCount(); i++) {
	    			view = listview.getChildAt(i);
	    			if (view != null) {
	    				ImageView imageview = (ImageView) view.findViewById(R.id.shopping_thumbnail);
	    				if (imageview != null) {
	    					ShopProduct product = (ShopProduct) imageview.getTag();
	    					if (product != null) {	
	    						if (productid.equalsIgnoreCase(product.getEan())) {
	    							ImageView imgView = (ImageView) view.findViewById(R.id.shopping_thumbnail);
	    							if (imgView != null){
	    								imgView.setImageURI(uri);
	    							}
	    							break;
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id) {	
		Dialog dialog = null;
		
		// Dialog ids are string resource ids, and each dialog shows the string its id names.
		switch (id) {
		case R.string.wishlist_removing_dialog:
			ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getText(R.string.wishlist_removing_dialog));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            dialog = progressDialog;
            break;
            
		case R.string.shopping_dialog_loading:
			ProgressDialog progressDialog1 = new ProgressDialog(this);
            progressDialog1.setMessage(getResources().getString(R.string.shopping_dialog_loading));
            progressDialog1.setCancelable(true);
            progressDialog1.setOnCancelListener(this);
            dialog = progressDialog1;
            break;
            
        case R.string.shopping_dialog_buy:
        	ProgressDialog progressDialog2 = new ProgressDialog(this);
        	progressDialog2.setMessage(getResources().getString(R.string.shopping_dialog_buy));
        	// The buy dialog cannot be cancelled, so it stays up until code dismisses it.
        	progressDialog2.setCancelable(false);
            dialog = progressDialog2;
            break;
            
        case R.string.shopping_dialog_cannot_retrieve_data:
        	AlertDialog.Builder builder1 = new AlertDialog.Builder(this); 
			builder1.setMessage(this.getText(R.string.shopping_dialog_cannot_retrieve_data));
			builder1.setCancelable(false);
			builder1.setPositiveButton("Ok", new ErrorDialogOkListener(this));
			dialog = builder1.create();
			break;
			
		case R.string.shopping_dialog_no_more_data:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this); 
			builder2.setMessage(this.getText(R.string.shopping_dialog_no_more_data));
			builder2.setCancelable(false);
			builder2.setPositiveButton("Ok", new NoMoreDataDialogOkListener(this));
			dialog = builder2.create();
			break;
			
		case R.string.shopping_subscribe_txt:
			// The dialog object is reused across creations, and its original body texts are read
			// again from the new content view.
			if(subscribeDialog == null) {
				subscribeDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
			}
			
			subscribeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			subscribeDialog.setContentView(R.layout.subscribe_dialog);
			
			subscribeBody1 = ((TextView) subscribeDialog.findViewById(R.id.subscribe_dialog_body1));
			subscribeBody2 = ((TextView) subscribeDialog.findViewById(R.id.subscribe_dialog_body2));
			
			// These originals are what onPrepareDialog appends to each time, which keeps the text
			// from growing across showings.
			subscribeBody1Text = subscribeBody1.getText().toString();
			subscribeBody2Text = subscribeBody2.getText().toString();
			
			Button cancel = (Button) subscribeDialog.findViewById(R.id.subscribe_dialog_cancel_btn);
			Button confirm = (Button) subscribeDialog.findViewById(R.id.subscribe_dialog_confirm_btn);
			TextView terms = (TextView) subscribeDialog.findViewById(R.id.subscribe_dialog_terms);
			ImageButton closeTerms = (ImageButton) subscribeDialog.findViewById(R.id.terms_dialog_close_btn);
			
			// Each button is wired to onClick, which tells them apart by view id.
			if(cancel != null) {
				cancel.setOnClickListener(this);
			}
			if(confirm != null) {
				confirm.setOnClickListener(this);
			}
			if(terms != null) {
				terms.setOnClickListener(this);
			}
			if(closeTerms != null) {
				closeTerms.setOnClickListener(this);
			}
			dialog = subscribeDialog;
			break;
			
		default:
			dialog = super.onCreateDialog(id);	
			break;
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
	{	
		switch (id) {
		
		case R.string.shopping_subscribe_txt:
			if (subscribeDialog != null) {
				// selectedProduct must be set before the subscribe dialog is shown, because it
				// supplies the term and the price.
				subscribeBody1.setText(subscribeBody1Text + " " + selectedProduct.getSubscriptionTerm());
				String sPrice = Float.toString(selectedProduct.getSubscriptionPrice());
				// if there is only 1 digit after the ., add a 0; certain numbers get reduced to 1 decimal place only
				String[] prices = sPrice.split("\\.");
				if(prices[1].length() == 1) {
					sPrice += "0";
				}
				subscribeBody2.setText("$" + sPrice + " " + subscribeBody2Text);
				
				// Each showing starts on the subscribe pane, even if the terms pane was open when
				// it was last closed.
				LinearLayout layout1 = (LinearLayout) subscribeDialog.findViewById(R.id.layout_terms);
				layout1.setVisibility(View.INVISIBLE);
				LinearLayout layout2 = (LinearLayout) subscribeDialog.findViewById(R.id.layout_subscribe);
				layout2.setVisibility(View.VISIBLE);
			}
			break;
			
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}
	
	/**
	 * Set by setSelectedProduct and read by onPrepareDialog and the subscribe confirm button.
	 */
	private ShopProduct selectedProduct;
	public final void setSelectedProduct(ShopProduct product) {
		selectedProduct = product;
	}
	
	@Override
	public final boolean isItemOwned(String ean) {
		// Without a purchase helper, every item is reported as not owned.
		return (purchaseHelper != null) ? purchaseHelper.isItemOwned(ean) : false;
	}

	@Override
	public final void onPurchaseBroadcast(Intent intent) {
		if (purchaseHelper != null) {
			purchaseHelper.handlePurchaseIntent(intent);
		}
		
		ShopUtils.loadLibraryState(getContentResolver(), listAdapter.libraryState);
	}
		
	public final void updatePurchasedState2(String ean) {
		ListView list = getListView();
		if (list == null || d.a(ean)) {
			return;
		}
		
		if (DebugLog.enabled) {
			DebugLog.log("MainShoppingListActivity", "updatePurchasedState() for ean: " + ean);
		}
		
		// mark the purchased item in the wishlist
		Wishlist wishlist = WishlistProvider.getWishlist(getContentResolver());
		if (wishlist != null) {
			int itemIndex = WishlistProvider.findItemIndex(getContentResolver(), wishlist.getId(), ean);
			if (itemIndex >= 0) {
				WishlistProvider.markItemPurchased(getContentResolver(), wishlist.getId(), ean, itemIndex);
				BookActions.requestSync(getApplicationContext(), SyncType.LIST);
			}
		}
		
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			if (view != null) {
				ImageView imageview = (ImageView) view.findViewById(R.id.shopping_thumbnail);
				if (imageview != null) {
					ShopProduct product = (ShopProduct) imageview.getTag();
					if (product != null) {	
						// The parent ean is the series ean for periodicals and the parent ean
						// otherwise; a row matches when either its own ean or this parent equals
						// the purchased ean.
						String parentEan = (ShopProductUtils.isPeriodical(product)) ? product.getSeriesEan() : product.getParentEan();

						if (product.getEan().equalsIgnoreCase(ean) || (parentEan != null && parentEan.equalsIgnoreCase(ean))) {
							// Ownership is read again from the library for both the product and
							// its parent, and the buy and sample buttons are redrawn from it.
							boolean productOwned = LibraryManager.isInLibrary(getContentResolver(), product.getEan());
							boolean parentOwned = LibraryManager.isInLibrary(getContentResolver(), parentEan);
							
							Button buy = (Button) view.findViewById(R.id.shopping_buy);
							Button sample = (Button) view.findViewById(R.id.shopping_sample);
							ShopNavigator.updateBuyButton(this, buy, product, productOwned);
							ShopNavigator.updateSampleButton(this, sample, product, productOwned, parentOwned, tabletLayout);
							
							// If item is Wishlist, and has been purchased, remove from the wishlist
							// Either the item itself is purchased, or an item from the collection 
							// of items includes in this product is purchased
							if (wishlistMode && productOwned) 
							{
								// In wishlist mode an owned row is removed unless the purchased
								// ean is its parent and the row is a bundle or an issue. Buying an
								// issue's own ean removes it, while buying its series keeps it.
								if( !product.isBundle() || !ean.equalsIgnoreCase( parentEan ) )
								{
									if( !ShopProductUtils.isIssue(product) || !ean.equalsIgnoreCase( parentEan ) )
									{
										listAdapter.remove(product);
										listAdapter.notifyDataSetChanged();
									}
								}								
							}	
							
							// Only the first matching visible row is updated.
							break;
						}
					}
				}
			}			
		}
	}	
}

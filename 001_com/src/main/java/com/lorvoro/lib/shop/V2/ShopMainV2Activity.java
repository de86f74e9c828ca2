/*
 * Base activity for the shop screens. It inflates a subclass-supplied layout into a shared frame
 * and wires the view model's login, refresh and theme values to handlers. It sends e-paper page
 * keys to the view model and refreshes the screen after each one. A tap on a search suggestion is
 * routed through handleSuggestionClick by the cursor's source. Library items are opened, played,
 * shown in details or unarchived, and archived items first go through a confirmation dialog and
 * then ProductTaskExecutor. That executor reports back to onResult, which refreshes the concrete
 * result screen. The started flag is set between onStart and onStop and gates the get-connected
 * prompt.
 */
package com.lorvoro.lib.shop.V2;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.alltitles.ProductTaskExecutor;
import com.lorvoro.lib.search.SearchCursor;
import com.lorvoro.lib.search.SearchResults;
import com.lorvoro.lib.search.SearchSource;
import com.lorvoro.lib.shop.AudiobookStoreActivity;
import com.lorvoro.lib.shop.ShopCloudRequestActivity;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.BottomBarLayout;
import com.lorvoro.view.DialogBuilder;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.webviewer.WebViewer;

import app.model.KidsMode;

import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;


import media.MediaType;

import com.bn.nook.util.FileUtils;

import com.lorvoro.styleutils.NookStyle;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import app.library.ProductListener;

import com.lorvoro.app.lib.R;

/**
 * Subclasses supply the content layout id, initContent, the current suggestions, the login-state
 * update and whether a bottom bar shows. shopViewModel comes from the parent class and must exist
 * before onCreate registers it as a lifecycle observer.
 */
public abstract class ShopMainV2Activity extends ShopCloudRequestActivity implements
        EpdPageKeyEventInterface,
        ProductListener {

    protected final String fragmentTag = "combinded_fragment";

    /**
     * Holder the subclass layout is inflated into. It stays null when getContentLayoutId is not
     * positive, and then getMainView falls back to the parent's view.
     */
    private ViewGroup mainContent;
    /**
     * Read once from the launching intent in onCreate and copied onto intents started from
     * suggestion cursors.
     */
    private boolean launchFromLibrary;
    /**
     * Root RelativeLayout of main_layout. addBottomBarInMultiWindow adds the bottom bar to it, and
     * it is null when no content layout was set.
     */
    private RelativeLayout container;
    public Handler handler;
    /**
     * True only between onStart and onStop, so the get-connected screen is not launched while the
     * activity is hidden.
     */
    private boolean started = false;
    /**
     * The one unarchive dialog. Any earlier one is dismissed before a new one is built, so at most
     * one is showing.
     */
    private DialogBuilder dialog;
    /**
     * Set when an archived library product is tapped, just before the unarchive prompt is shown.
     */
    Product pendingProduct;

    //**********************************************************************************************
    // Search handlers
    //**********************************************************************************************

    private void onRefreshRequested(Boolean searchFilter) {
        // The filter flag is ignored, and every refresh signal goes to the onDataRefreshed hook,
        // which does nothing here.
        onDataRefreshed();
    }

    protected void onDataRefreshed() {
    }

    protected abstract SearchResults getSuggestions();
    protected abstract void updateLoginState(boolean signedIn);
    protected abstract void initContent(Bundle savedInstanceState);

    /**
     * Hook called when a tapped suggestion is a stack rather than a single title. It does nothing
     * here.
     */
    protected void onProductOpened(Product product) {

    }

    /** The shop's menu, which the result screens trim for their page. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shop_storefront_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void onLoginChanged(Boolean loggedIn) {
        // A null value counts as signed out.
        updateLoginState((loggedIn != null) && loggedIn);
    }

    private void onThemeChanged(Boolean themeChanged) {
        // On e-paper any theme signal, true or false, closes the activity. Elsewhere the activity
        // is recreated only for true, and the flag is cleared first so the recreated activity does
        // not recreate again.
        if (EpdUtils.isEpd()) {
            finish();
        } else if (themeChanged) {
            shopViewModel.setThemeChanged(false);
            recreate();
        }
    }

    //**********************************************************************************************
    // Life cycle
    //**********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("Nook", "SMA onCreate");
        // The OOBE check, then the style, run before super.onCreate.
        SystemUtils.startOobeIfOobeHasNeverRun(this, this, true);
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        // The view model receives this activity's lifecycle events.
        getLifecycle().addObserver(shopViewModel);
        handler = new Handler();
        // With a zero or negative id no layout is set here, and container and mainContent stay
        // null.
        if (getContentLayoutId() > 0) {
            setContentView(R.layout.main_layout);
            container = (RelativeLayout) this.findViewById(R.id.container);
            mainContent = (ViewGroup) findViewById(R.id.main_content);

            // Attached directly to mainContent, so the subclass views become its children.
            getLayoutInflater().inflate(getContentLayoutId(), mainContent, true);

            // Runs after inflation so the subclass can look up its own views.
            initContent(savedInstanceState);
            NookStyle.applyCenterActionBar(this);
        }
        Intent intent = getIntent();
        launchFromLibrary = intent.getBooleanExtra("launch_from_library", false);

        // The three handlers are registered with this activity as lifecycle owner, after the
        // content is set up.
        shopViewModel.getLoggedIn().observe(this, this::onLoginChanged);
        shopViewModel.getRefresh().observe(this, this::onRefreshRequested);
        shopViewModel.getThemeChanged().observe(this, this::onThemeChanged);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, such as the one in runIntentQuery, read the newest intent rather
        // than the first one.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connectivity check runs on every resume. started is already true here because
        // onStart runs first.
        showGetConnectedIfNecessary();
        AnalyticsManager.getInstance().tagActiveComponent("SHOP");
    }

    @Override
    protected void onDestroy() {
        Log.i("Nook", "SMA onDestroy");

        // The purchasable product cache is released when this activity is destroyed.
        Products.releasePurchasableProductCache();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result code 100 closes this activity as well
        if (resultCode == 100) {
            // finish is only requested here, and the result is still passed on to super.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    //**********************************************************************************************
    // Misc internal helpers
    //**********************************************************************************************

    @Override
    public View getMainView() {
        // Uses the same test as onCreate, so the returned view matches the layout that was
        // actually built.
        if (getContentLayoutId() <= 0) {
            return super.getMainView();
        } else {
            return mainContent;
        }
    }

    protected abstract int getContentLayoutId();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
       // The pagination handler sees every key event first, and the event is then always
       // dispatched normally.
       EpdUtils.handlePaginationKeyEvent(event, this);
       return super.dispatchKeyEvent(event);
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent e) {
        // The view model gets both the down and the up event. On e-paper the full refresh runs
        // only on ACTION_UP, so there is one refresh per press.
        shopViewModel.onNextPageKey(e);
        if (EpdUtils.isEpd()) {
            if(e.getAction() == KeyEvent.ACTION_UP) {
                EpdUtils.fullRefresh(getMainView());
            }
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent e) {
        // Mirrors onNextPageKeyEvent for the previous page: one full refresh on key up.
        shopViewModel.onPreviousPageKey(e);
        if (EpdUtils.isEpd()) {
            if(e.getAction() == KeyEvent.ACTION_UP) {
                EpdUtils.fullRefresh(getMainView());
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Keeps the style's title view in step with the platform title.
        NookStyle.setTitle(this, title);
    }

    public void showGetConnectedIfNecessary() {
        Log.d("Nook", "showGetConnectedIfNecessary");

        if (!shopViewModel.isConnected()) {
            // Only when offline, a bottom bar is expected and the activity is started. The label
            // is the audiobooks name for AudiobookStoreActivity and the bookstore name otherwise.
            if (shouldShowBottomBar() && started) {
                CommonLaunchUtils.launchGetConnected(this, getString((Object) this instanceof AudiobookStoreActivity ? R.string.app_label_audiobooks : R.string.app_label_bookstore));
            }
        }
    }

    protected abstract boolean shouldShowBottomBar();

    /**
     * Builds "<match label> <term>(<count>)" with the count in the device locale. For term "cat"
     * and count 1234 under en-US it ends "cat(1,234)". The label and its trailing space are
     * regular, the term is bold, and the parentheses and count are regular.
     */
    public static SpannableStringBuilder buildMatchCountText(Context context, String searchTerm,
                                                             int count) {
        String searchIn = context.getString(R.string.search_result_match);
        // The added space belongs to the first span, so the bold span starts exactly at the term.
        searchIn = searchIn + " ";
        String openWidth = "(";
        DecimalFormat numberFormat =
                (DecimalFormat) NumberFormat
                        .getInstance(context.getResources().getConfiguration().locale);
        String numberString = numberFormat.format(count);
        String closeWidth = ")";
        SpannableStringBuilder spanString = new SpannableStringBuilder(searchIn + searchTerm
                + openWidth + numberString + closeWidth);
        // bold lato for the search term, regular lato around it
        Object typeface = NookStyle.createTypefaceSpan("lato", Typeface.NORMAL);
        // Range [0, label length + 1) covers the label and its space.
        spanString.setSpan(typeface, 0, (searchIn).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        typeface = NookStyle.createTypefaceSpan("lato", Typeface.BOLD);
        // The bold range starts after the label and space and is as long as the term. An empty
        // term gives an empty span.
        spanString.setSpan(typeface, (searchIn).length(),
                (searchIn + searchTerm).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        typeface = NookStyle.createTypefaceSpan("lato", Typeface.NORMAL);
        // The range runs from the end of the term to the end of the text, covering the parentheses
        // and the formatted count.
        spanString.setSpan(typeface, (searchIn + searchTerm).length(), spanString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    public SpannableStringBuilder getMatchCountText(String searchTerm, int count) {
        // Instance shortcut that uses this activity as the context.
        return buildMatchCountText(this, searchTerm, count);
    }

    protected void styleToolbar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            LinearLayout mLogoTitleLayout = (LinearLayout) mToolbar.findViewById(R.id.toolbar_title_with_logo);
            TextView tv = (TextView ) mToolbar.findViewById(R.id.toolbar_title);
            // A pending title from the web viewer is applied once. Both statics are cleared so
            // later styling does not reapply it. When no query is stored, titlePending stays set.
            if (WebViewer.titlePending) {
                if (CommonLaunchUtils.searchQuery != null) {
                    tv.setText(CommonLaunchUtils.searchQuery);
                    if (CommonLaunchUtils.searchQuery != null) {
                        CommonLaunchUtils.searchQuery = null;
                    }
                    if (WebViewer.titlePending) {
                        WebViewer.titlePending = false;
                    }
                }
            }
            // Normal store style, used when the screen is neither search-styled nor e-paper:
            // standard bar, back icon and a centered title.
            if (!shopViewModel.isSearchStyle() && !EpdUtils.isEpd()) {
                mToolbar.setBackgroundResource(R.drawable.bn_actionbar_bg);
                mToolbar.setNavigationIcon(R.drawable.bn_ic_ab_back);
                tv.setTextColor(getResources().getColor(R.color.background_color));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.nook_actionbar_title_with_back_key));
                if (mLogoTitleLayout != null) {
                    // The title group is centered if present, otherwise the plain title. Both
                    // casts expect the view to sit directly in the Toolbar.
                    Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams)mLogoTitleLayout.getLayoutParams();
                    layoutParams.gravity = Gravity.CENTER;
                    mLogoTitleLayout.setLayoutParams(layoutParams);
                } else {
                    Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams)tv.getLayoutParams();
                    layoutParams.gravity = Gravity.CENTER;
                    tv.setLayoutParams(layoutParams);
                }
            } else {
                // Search or e-paper style. On e-paper the secondary background replaces this one
                // for search or secondary screens. Elsewhere it adds the back icon and title
                // color, and the title uses the search text size.
                mToolbar.setBackgroundResource(R.drawable.search_action_bar_background);
                if (EpdUtils.isEpd()) {
                    tv.setAllCaps(false);

                    if (shopViewModel.isSearchStyle() || shopViewModel.isSecondaryStyle()) {
                        mToolbar.setBackgroundResource(R.drawable.bn_actionbar_bg_secondary);
                    }
                } else {
                    mToolbar.setNavigationIcon(R.drawable.bn_ic_ab_back);
                    tv.setTextColor(getResources().getColor(R.color.background_color));
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.search_text_size));
                if (mLogoTitleLayout != null) {
                    Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams)mLogoTitleLayout.getLayoutParams();
                    // Left-aligned in this style, where the normal style centers it.
                    layoutParams.gravity = Gravity.LEFT;
                    mLogoTitleLayout.setLayoutParams(layoutParams);
                } else {
                    Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams)tv.getLayoutParams();
                    layoutParams.gravity = Gravity.LEFT;
                    tv.setLayoutParams(layoutParams);
                }
            }
        }
    }

    //**********************************************************************************************
    // onClick handlers
    //**********************************************************************************************

    protected boolean handleSuggestionClick(int pos, Product product,
                                                boolean launchFromExternalApp) {
        // Kids-mode rules are checked before any suggestion lookup, and a blocked product returns
        // false.
        if (!KidsMode.isAllowed(this,shopViewModel.getProfile(), product)) {
            return false;
        }

        SearchResults results = getSuggestions();
        if (results == null) {
            Log.w("Nook", "onChanged: null suggestions, do nothing...");
            return false;
        }
        // Scans every cursor. If its source name cannot be read, the source stays null and neither
        // branch matches that cursor.
        for (SearchCursor cursor : results.getCursors()) {
            String source = null;
            try {
                source = cursor.getSource().getName();
            } catch (Exception e) {
            }
            // A library result inside the app moves the cursor to the tapped row, acts on the
            // product and returns true, even when product is null.
            if (SearchSource.LIBRARY.equals(source) && !launchFromExternalApp) {
                cursor.moveToPosition(pos);
                if (product != null) {
                    // Branches are tested in order: stack, openable, not sideloaded, purchasable,
                    // then the cursor's own intent.
                    if (product.isStack()) {
                        onProductOpened(product);
                    } else if (product.isUserOpenable(this)) {
                        if (product.isAudiobook()) {
                            Log.e("Nook", " Launch Product - isStreaming allowed? "+MediaType.isStreamingAllowed(this));
                        }
                        // Archived items wait for the unarchive prompt, and others open at once.
                        if(product.isArchived()){
                            pendingProduct = product;
                            showUnarchiveOrOpen(product);
                        }else {
                            openBook(product);
                        }
                    } else if (!product.isSideloaded()) {
                        // Reached for store items the user cannot open, which go to their shop
                        // details page.
                        openProductDetails(product);
                    } else if (product.isPurchasable()) {
                        // A purchasable sideloaded audiobook streams directly when streaming is
                        // allowed and it is not archived. Otherwise showUnarchiveOrOpen either
                        // prompts or submits it to the executor.
                        if (MediaType.isStreamingAllowed(this) && product.isAudiobook() && !product.isArchived()) {
                            Products.playAudiobook(this, Products.newParcelableLockerProduct(this, product.getEan()));
                        } else {
                            showUnarchiveOrOpen(product);
                        }
                    } else {
                        // Anything else falls back to the cursor's own intent, with
                        // launchFromLibrary copied onto it.
                        launchSuggestionIntent(cursor);
                    }
                }
                return true;
            } else if (SearchSource.SHOP.equals(source) && launchFromExternalApp) {
                Intent intent = cursor.getIntent();
                ComponentName callingActivity = getCallingActivity();
                // getCallingActivity is non-null only when this activity was started for a result.
                // The flag is set only when the caller is the library main activity.
                if (callingActivity != null && callingActivity.getClassName()
                        .equals("com.lorvoro.lib.library.MainActivity")) {
                    intent.putExtra("launch_from_library", true);
                }
                // product must be non-null on this path.
                intent.putExtra("ean", product.getEan());

                intent.putExtra("search", cursor.getQuery());
                startActivity(intent);
            }
        }

        return false;
    }

    private void showUnarchiveOrOpen(final Product product) {
        // Without a ready network nothing happens, although isNetworkReady may already have shown
        // the restricted notice.
        if (!isNetworkReady()) {
            return;
        }
        if (product.isArchived()) {
            if(dialog != null){
                dialog.dismiss();
            }
            dialog = (new DialogBuilder.Builder(this))
                    .setPositiveButton(R.string.unarchive, (dialog, which) -> onUnarchiveConfirmed(product, dialog,
                            which))
                    .setNegativeButton(R.string.cancel_label, (dialog, which) -> onDialogCancel(dialog,
                            which))
                    .setTitle(R.string.unarchive_item_title)
                    .setMessage(R.string.unarchive_item_warning_message).create();
            dialog.show();
        } else {
            // A non-archived product is submitted straight away, with this activity as listener,
            // so completion arrives in onResult.
            ProductTaskExecutor.Companion.getInstance().submitWithContext(this, product,
                null, true, this);
        }
    }

    private void onUnarchiveConfirmed(
            final Product product, DialogInterface dialog, int button) {
        // Dismissed first, then the same submission as the non-archived path.
        dialog.dismiss();
        ProductTaskExecutor.Companion.getInstance().submitWithContext(this, product, null,
                true, this);
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns false when no network is available, when the check throws anything, or when the
     * network is restricted, and in that last case it also shows the restricted notice.
     */
    private boolean isNetworkReady() {
        try {
            try {
                if (!AppSettingsUtils.isNetworkAvailable(this)) {
                    return false;
                }
            } catch (Exception ex) {
                Log.d("Nook", "Failed to determine connectivity.", ex);
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        if (AppSettingsUtils.isNetworkRestricted(getApplicationContext())) {
            AppSettingsUtils.showNetworkRestricted(getApplicationContext());
            return false;
        }
        return true;

    }

    private void openProductDetails(Product product) {
        if (!isNetworkReady()) {
            return;
        }
        // Details are opened by EAN only after the network check passes.
        LaunchUtils.showShopDetails(this, product.getEan());
    }

    private void openBook(Product product) {
        try {
            String filePath = product.getFilePath();
            // Opens only when the file is on disk, or for an audiobook when streaming is allowed.
            // Otherwise it does nothing.
            if (FileUtils.doesFileExist(filePath)
                    || (product.isAudiobook() && MediaType.isStreamingAllowed(ShopMainV2Activity.this))) {
                Log.d("Nook", "Calling ReaderUtils for " + filePath);
                Bundle extras = new Bundle();
                // Always true on this path, while launchSuggestionIntent copies the value from the
                // field.
                extras.putBoolean("launch_from_library", true);
                if (product.isAudiobook()){
                    // Audiobooks go to the player, and the analytics open timer starts with "Nook"
                    // as the previous screen.
                    Products.playAudiobook(this, Products.newParcelableLockerProduct(this, product.getEan()));
                    AnalyticsManager.getInstance().audioConsumedData.startAudiobookOpenTimer();
                    AnalyticsManager.getInstance().audioConsumedData.setPreviousScreen("Nook");
                } else if (!product.isSideloaded()) {
                    // Store books launch the reader with the product, and sideloaded files launch
                    // it asynchronously by EAN and path.
                    ReaderUtils.launchReaderWithBundle(this, product, extras);
                } else {
                    ReaderUtils.launchReaderAsync(this, product.getEan(), filePath, extras);
                }
            }
        } catch (Exception e) {
            // Any failure while opening is only logged.
            Log.d("Nook", "onOpen()", e);
        }
    }

    //**********************************************************************************************
    // Search helpers that look up the first search fragment and do the query.
    //**********************************************************************************************

    protected void runIntentQuery(boolean allTitles){
        // Nothing runs without a user_query extra. allTitles wins over the wishlist flag: for
        // example allTitles false with fromWishlist true calls searchShop(query, 2), and with
        // neither set it uses 3.
        Intent intent = getIntent();
        String userQuery = intent.getStringExtra("user_query");
        if (userQuery != null) {
            boolean fromWishList = intent.getBooleanExtra("fromWishlist", false);
            if (allTitles) {
                searchShop(userQuery, 0);
            } else if (fromWishList) {
                searchShop(userQuery, 2);
            } else {
                searchShop(userQuery, 3);
            }
        }
    }

    private void launchSuggestionIntent(SearchCursor c) {
        Intent intent = c.getIntent();
        intent.putExtra("launch_from_library", launchFromLibrary);
        startActivity(intent);
    }

    @Override
    public void onResult(boolean success, Object result) {
        // Only a successful task refreshes the screen, and only for the two result activities.
        // Failures and other subclasses are ignored.
        if (success) {
            if (this instanceof MixedResultsV2Activity) {
                ((MixedResultsV2Activity) this).refreshAdapters();
            } else if (this instanceof GlobalResultsActivity) {
                ((GlobalResultsActivity) this).refreshResults();
            }
        }
    }

    protected void addBottomBarInMultiWindow(BottomBarLayout bottomBar) {
        // Acts only in multi-window mode and only when both the container and a bar exist.
        if (!DeviceUtils.isInMultiWindow(this)) {
            return;
        }
        if(container == null || bottomBar == null){
            return;
        }
        // The given bar is removed and a new one is anchored at the bottom with the same id. The
        // parameter is reassigned, so the caller's reference still points at the removed bar.
        container.removeView(bottomBar);
        bottomBar = new BottomBarLayout(this);
        bottomBar.setId(R.id.bottom_bar);
        RelativeLayout.LayoutParams paramsBar = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(bottomBar, paramsBar);
        // The new bar marks the shop tab as selected.
        bottomBar.setSelected(TargetConfiguration.Target.HOMEHUB_SHOP);
    }
}

/*
 * Shows shop search results as a subclass of ShopMainV2Activity, with most state held in the
 * inherited shopViewModel. onCreate reads the query, a search-results flag and a source type from
 * the intent. It then configures the view model, adds the results fragment only once, and either
 * hides the home icon or shows the bottom bar. After that it wires the title tap to reopen search,
 * installs a gesture detector and observes bottom-bar visibility. The options menu is pruned in
 * onPrepareOptionsMenu once the view model reports search ready. When the cloud service becomes
 * available, it is handed to the view model and the menu is rebuilt. A loading dialog fragment can
 * be shown and dismissed, with at most one showing at a time.
 */
package com.lorvoro.lib.shop.V2;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrashTracker;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.app.ua.MessageLifecycleBroadcastReceiver;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.search.SearchResults;
import com.lorvoro.view.BottomBarLayout;
import com.lorvoro.view.DialogBuilder;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import dorvalia.DorvaLia;

import com.lorvoro.app.LoadingDialog;

import fonts.FontLoader;

import gesture.GestureDetectorWrapper;

import com.lorvoro.lib.globalnav.TargetConfiguration;
import store.ShopAvailability;

import com.lorvoro.app.lib.R;


public class ResultsV2Activity extends ShopMainV2Activity {

    private static final String LOG_TAG = "ResultsV2Activity";

    /**
     * Comes from the user_query extra and is normalized to an empty string in onCreate. It is used
     * as the screen title and as the text for reopening search.
     */
    private String userQuery;

    /**
     * Defaults to true when the extra is absent. When true, shouldShowBottomBar returns false.
     */
    private boolean searchResults;
    /**
     * Defaults to 0. It selects the bottom-bar tab and is passed back to searchShop.
     */
    private int searchFromType;
    /**
     * Holds at most one camera-permission dialog. The previous dialog is dismissed before a new
     * one is shown, and again in onDestroy.
     */
    private DialogBuilder alertDialog;
    /**
     * Non-null only while the loading dialog is showing, which lets showDialogFragment ignore
     * repeat calls.
     */
    private CustomDialogFragment dialogFragment;
    private BottomBarLayout bottomBar;

    /**
     * Reopens search with the current query and the same source type.
     */
    private void onTitleClick(View v) {
        Log.d(LOG_TAG, "ActionBar's title text clicked.");

        searchShop(userQuery, searchFromType);
    }

    /**
     * Passed as the dialog factory to showFunctionDialog, so the fragment displays a
     * LoadingDialog.
     */
    private Dialog createDialog(CustomDialogFragment fragment) {
        return new LoadingDialog(this);
    }

    private void openAppSettings(DialogInterface dialog, int id) {
        ActivityHelper.openAppSettings(this);
    }

    /**
     * Runs from onCreate and from onNewIntent. Wishlist searches are refreshed right after the
     * view model reads the intent.
     */
    private void handleIntent() {
        if (getIntent() == null) {
            return;
        }

        shopViewModel.initFromIntent(this, getIntent());

        if (shopViewModel.isWishlistSearch()) {
            shopViewModel.refreshSearch();
        }
    }

    private void setupGestureDetector() {
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false tells the detector that this listener did not handle the down
                // event.
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap is recorded in the view model only while a volume key is held. Returning
                // false leaves the tap unconsumed.
                if (isVolumeKeyDown()) {
                    shopViewModel.setMotionEvent(e);
                }
                return false;
            }
        };
        shopViewModel.setSession(new GestureDetectorWrapper(NookApplication.getContext(), gestureListener));
    }

    private void addResultsFragment() {
        ShopSearchFragment fragment = new ShopSearchFragment();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // When a fragment already occupies the container, for example one restored after
        // recreation, nothing is added. The new fragment is discarded, so results are never
        // stacked twice.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) != null) {
            return;
        }
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // Uses the list view unless there is a view-type setting or this is a wishlist search. In
        // either of those cases, the catalog entry decides the view type.
        if (!shopViewModel.hasViewTypeSetting() && !shopViewModel.isWishlistSearch()) {
            // Fall back to the list view.
            fragment.setViewType(LibraryViewType.LIST, false);
        } else {
            fragment.setViewType(shopViewModel.getCatalogEntry(), false);
        }
        transaction.add(R.id.fragment_container, fragment);
        // commitAllowingStateLoss still commits after the activity state has been saved. The
        // transaction may then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    private void updateBottomBar(Boolean visible) {
        // The bar is shown or hidden as requested. The tab follows the search source: 4 is audiobooks,
        // 5 is profile, anything else is shop.
        bottomBar = (BottomBarLayout) findViewById(R.id.bottom_bar);
        if (bottomBar == null) {
            Log.e(LOG_TAG, "Can't find bottom bar");
            return;
        }
        // Only an explicit false hides the bar, so a null value from the observer shows it.
        bottomBar.setVisibility(Boolean.FALSE.equals(visible) ? View.GONE : View.VISIBLE);

        if (searchFromType == 4) {
            bottomBar.setSelected(TargetConfiguration.Target.AUDIOBOOKS);
        } else if (searchFromType == 5) {
            bottomBar.setSelected(TargetConfiguration.Target.PROFILE);
        } else {
            bottomBar.setSelected(TargetConfiguration.Target.HOMEHUB_SHOP);
        }

        // Register broadcast listener.
        MessageLifecycleBroadcastReceiver.build(this, NookApplication.getContext(), bottomBar);
    }

    /**
     * The dialog is used when the camera permission is permanently denied. It cannot be cancelled,
     * its positive button opens the app settings, and its negative button only closes it.
     */
    private void showCameraPermissionDialog() {
        StringBuilder message = new StringBuilder(getString(R.string.barcode_camera_permission_desc))
                .append("\n")
                .append(getString(R.string.barcode_camera_never_again_selected_desc));

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = new DialogBuilder.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.app_settings, this::openAppSettings)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_shop_results;
    }

    /**
     * This screen provides no suggestions.
     */
    @Override
    protected SearchResults getSuggestions() {
        return null;
    }

    /**
     * Only fonts are loaded here, because the results themselves come from the fragment added in
     * onCreate.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        FontLoader.load(this);
    }

    @Override
    protected void updateLoginState(boolean loggingAccount) {
        // Nothing to update on the results page.
    }

    @Override
    protected boolean shouldShowBottomBar() {
        // The bottom bar is offered only when this is not a search-results screen.
        return !searchResults;
    }

    public int getSearchFromType() {
        return searchFromType;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bottom bar is placed again for the new configuration before the reposition is
        // scheduled.
        addBottomBarInMultiWindow(bottomBar);

        DorvaLia.Companion.scheduleReposition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userQuery = getIntent().getStringExtra("user_query");
        // The breadcrumb is written before the empty-query normalization, so a missing query is
        // recorded as "null".
        CrashTracker.leaveBreadcrumb("Search for: " + userQuery);
        searchResults = getIntent().getBooleanExtra("search_results", true);
        searchFromType = getIntent().getIntExtra("search_from_type", 0);

        // Search style is only ever switched on here, never explicitly off.
        if (searchResults) {
            shopViewModel.setSearchStyle(true);
        }

        handleIntent();

        addResultsFragment();

        // When EpdUtils.isEpd() is true, the home icon is hidden and the bottom bar is not set up.
        // Otherwise the bar is shown.
        if (EpdUtils.isEpd()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
            }
        } else {
            // Show the bottom bar.
            updateBottomBar(true);
        }

        // A null or empty query becomes an empty string, so the title and a later searchShop call
        // never receive null.
        if (TextUtils.isEmpty(userQuery)) {
            userQuery = "";
        }

        // Add onClick listener to the title.
        if (!shopViewModel.isWishlistSearch() &&
                shopViewModel.getSearchMode() != 4) {
            // Title taps reopen search except in a wishlist search or when the search mode is 4.
            View toolbar = findViewById(R.id.toolbar);
            toolbar.setOnClickListener((v) -> {onTitleClick(v);});
        }

        // Set the title of the screen.
        setTitle(userQuery);
        setupGestureDetector();

        // The observer is tied to this activity's lifecycle. Each emission reruns updateBottomBar,
        // which also registers the broadcast receiver again.
        shopViewModel.getBottomBarVisibility().observe(this, (v) -> {updateBottomBar(v);});
        // All three callbacks place the bottom bar again. Mode and size changes also report the
        // orientation together with the width and height from getRectInfo.
        addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
            @Override
            public void onModeChanged(boolean isInMultiWindow) {
                addBottomBarInMultiWindow(bottomBar);
                CommonLaunchUtils.reportOrientation(ResultsV2Activity.this,
                        getResources().getConfiguration().orientation,
                        getRectInfo().width(), getRectInfo().height());
            }

            @Override
            public void onSizeChanged(Rect rect) {
                addBottomBarInMultiWindow(bottomBar);
                CommonLaunchUtils.reportOrientation(ResultsV2Activity.this,
                        getResources().getConfiguration().orientation,
                        getRectInfo().width(), getRectInfo().height());
            }

            @Override
            public void onZoneChanged(int newZone) {
                addBottomBarInMultiWindow(bottomBar);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps an open dialog from outliving the activity window.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent is processed only once the cloud service exists. Otherwise it is just
        // logged.
        if (getCloudService() != null) {
            handleIntent();
        } else {
            Log.d(LOG_TAG, "onNewIntent: CloudRequestHandler is null, do nothing...");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Home closes the screen, resets the catalog filter to 0 and plays the finishing
        // transition.
        if (id == android.R.id.home) {
            finish();
            shopViewModel.selectCatalogFilter(0);
            CommonLaunchUtils.finishTransition(this);
            return true;
        } else if (id == R.id.action_clear) {
            searchShop("", searchFromType);
            finish();
        } else if (id == R.id.action_barcode_scan) {
            // There are three outcomes: if granted, barcode capture opens; if permanently denied,
            // the settings dialog appears; if denied otherwise, the permission is requested with
            // request code 0.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                if (ActivityHelper.isPermissionPermanentlyDenied(this, Manifest.permission.CAMERA)) {
                    showCameraPermissionDialog();
                } else {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0);
                }
            } else {
                CommonLaunchUtils.openBarcodeCapture(this);
            }
            return true;
        } else if (id == R.id.action_search) {
            searchShop(userQuery, searchFromType);
            return true;
        } else if (id == R.id.action_settings) {
            TargetConfiguration.launchTarget(this, TargetConfiguration.Target.SETTINGS, true);
            return true;
        }

        // For items not handled above, a wishlist search retitles the item before passing it to
        // the superclass.
        if (shopViewModel.isWishlistSearch()) {
            item.setTitle("SearchWishlist");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Until search is ready, the menu is left exactly as the superclass prepared it.
        if (!shopViewModel.isSearchReady()) {
            return super.onPrepareOptionsMenu(menu);
        }

        // Menu settings for the results page.
        menu.removeItem(R.id.action_wishlists);
        menu.removeItem(R.id.action_refresh);
        // The clear-history item stays only in search mode 3, and it is enabled only when browse
        // history exists.
        if (shopViewModel.getSearchMode() == 3) {
            MenuItem item = menu.findItem(R.id.clear_browse_history);
            item.setEnabled(ShopProviderHelper.hasBrowseHistory(this));
        } else {
            menu.removeItem(R.id.clear_browse_history);
        }

        if (!ShopAvailability.isSearchAvailable(this)) {
            menu.removeItem(R.id.action_search);
        }

        MenuItem barcodeScan = menu.findItem(R.id.action_barcode_scan);
        if (barcodeScan != null) {
            // Barcode scanning is visible only in search mode 1 and when feature 67 is enabled.
            barcodeScan.setVisible(shopViewModel.getSearchMode() == 1
                    && NookApplication.hasFeature(67));
        }
        styleToolbar();

        // The custom toolbar with the selected product's title is applied only when there is no
        // default toolbar and the search mode is 4.
        if (shopViewModel.hasDefaultToolbar()
                || shopViewModel.getSearchMode() != 4) {
            return super.onPrepareOptionsMenu(menu);
        }

        // Browse mode: style the toolbar and show the category title.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.bn_actionbar_bg);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(shopViewModel.getSelectedProduct().getTitle());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pending activity results are applied on every resume using the current intent.
        shopViewModel.handleActivityResult(this, getIntent());
        // This local shadows the field and reads the raw extra. The title is therefore reset only
        // for search results with a non-empty query.
        String userQuery = getIntent().getStringExtra("user_query");
        if (searchResults && !TextUtils.isEmpty(userQuery)) {
            setTitle(userQuery);
        }
    }

    public void dismissDialogFragment(Product product) {
        if (dialogFragment != null) {
            // Clearing the reference lets a later showDialogFragment call show a new dialog.
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

    public void showDialogFragment() {
        if (dialogFragment != null) {
            return;
        }
        // The tag and the createDialog factory produce a non-cancelable loading dialog.
        dialogFragment = CustomDialogFragment.showFunctionDialog(getSupportFragmentManager(),
                "ResultsV2Activity", this::createDialog);
        dialogFragment.setCancelable(false);
    }

    @Override
    protected void onCloudServiceReady() {
        shopViewModel.setCloudService(getCloudService());

        // Rebuilding the menu reruns onPrepareOptionsMenu with the view model's updated state.
        invalidateOptionsMenu();
    }
}

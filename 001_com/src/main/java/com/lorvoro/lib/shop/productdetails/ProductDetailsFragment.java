/*
 * Shows the detail page of one product, identified by the ean stored in the fragment arguments,
 * inside a ProductDetailsView that fills the fragment. onCreateView starts a ProductLoadTask for
 * the account state and builds the view. The view then calls onProductLoaded, which keeps the
 * product entry in a ProductRef, sets the title, recomputes the menu state and records analytics.
 * When the first load finishes, a ContentObserver on the profile URI is registered, and it reloads
 * the data one second after the last change. Each replaced ProductLoadResult is released. The
 * activity must implement ProductDetailsHost, and most calls also cast it to
 * LcdProductDetailsActivity or ShopCloudRequestActivity.
 */
package com.lorvoro.lib.shop.productdetails;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.model.EntitlementChecker;
import app.model.ProductLoadTask;
import app.model.ProfileContract;
import app.model.ProfileHelper;

import app.library.ProductActionListener;
import app.library.RemoveProductTask;

import com.bn.nook.model.ShopProviderHelper;

import data.ProductDataLoader.ProductDataEntry;

import com.lorvoro.app.lib.R;

import com.bn.cloud.CloudRequestService;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.util.ProductNavigation;
import com.lorvoro.lib.shop.ShopCloudRequestActivity;
import com.lorvoro.usage.AnalyticsManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;

public class ProductDetailsFragment extends Fragment
        implements ProductDetailsView.ProductLoadedListener,
        ProductDetailsView.HostCallbacks,
        ProductNavigation.ProductNavigationListener {
    private static final String TAG = "ProductDetailsPagerFragment";
    /**
     * Set in onPause and cleared at the end of onResume; while it is true, InstoreStateReceiver
     * ignores broadcasts.
     */
    private boolean paused = false;

    /**
     * Non-null only between registerObserver and unregisterObserver; loadProductData's callback
     * redraws the view only while it is non-null.
     */
    private ContentObserver observer;
    /**
     * Read from the "book_ean" argument in onCreateView; it is null before that or when the
     * argument is absent.
     */
    private String ean = null;
    /**
     * Registered in onCreateView, then unregistered and set to null in onDestroy.
     */
    private InstoreStateReceiver receiver = new InstoreStateReceiver();

    /**
     * Created in onCreateView and set to null in onDestroy; onProductLoaded treats null as the
     * fragment having been destroyed.
     */
    private ProductRef productHolder; // holds a weak reference to the loaded product data
    /**
     * Passed to the view only when onCreateView builds it, so a later setTitleInfoFirst changes
     * only this field.
     */
    private boolean titleInfoFirst = false;

    /**
     * Pairs the fragment's ean with a weakly held ProductDataEntry; getProduct returns null once
     * that entry has been collected, while pEan remains as a strongly held copy.
     */
    private class ProductRef {
        private final String ean;
        private String pEan = null;
        private WeakReference productRef = null;

        public ProductRef(String ean) {
            this.ean = ean;
        }

        /**
         * The referent may have been cleared by the garbage collector, so the reference and its
         * target are both checked.
         */
        private boolean hasProductRef() {
            return productRef != null && productRef.get() != null;
        }

        public Product getProduct() {
            return hasProductRef() ? ((ProductDataEntry) productRef.get()).product : null;
        }

        public String getPEan() {
            return pEan;
        }

        /**
         * Returns an empty string instead of null when no product is held.
         */
        public String getProductTitle() {
            String title = "";
            Product product = getProduct();
            if (product != null) {
                title = product.getTitle();
            }
            return title;
        }

        /**
         * The reference is always replaced, even by one to null, but pEan is updated only when the
         * entry has a product. For example, a call with null after parent "P1" was stored leaves
         * pEan as "P1" while getProduct returns null.
         */
        public ProductRef setProductSource(ProductDataEntry e) {
            productRef = new WeakReference(e);
            if (e != null && e.product != null) {
                pEan = e.product.getParentEan();
            }
            return this;
        }

        @Override
        @NonNull
        public String toString() {
            // Text for logging that combines both eans and the title.
            return "ean=" + ean + " pEan=" + getPEan() + " " + getProductTitle();
        }
    }

    /*
     * Display
     */
    private ProductDetailsView productView;
    /**
     * Forwards events from the view to the host activity; getProductHost returns null once the
     * fragment is detached, so every callback checks it.
     */
    private ProductDetailsView.ProductViewActionListener actionListener = new ProductDetailsView.ProductViewActionListener() {
        @Override
        public void onProgressChanged(int progres) {
            ProductDetailsHost host = getProductHost();
            if (host != null) {
                host.setProgress(progres);
            }
        }

        @Override
        public void onEanChanged(String annotationText) {
            ProductDetailsHost host = getProductHost();
            if (host != null) {
                // The menu is recomputed only when the text is non-empty and equals the host's
                // getEan2 value.
                if (!TextUtils.isEmpty(annotationText) && annotationText.equals(host.getEan2())) {
                    updateMenuState();
                }
            }
        }

        @Override
        public void onProductChanged(String productTitle, Product product, boolean isUpdate) {
        }

        @Override
        public void onParentEanChanged(String ean, String productPEan) {
        }
    };

    /*
     * Resources
     */
    private ProductLoadTask loadTask;
    /**
     * Holds the account state used for menus and entitlement checks. The fragment owns it: each
     * replacement releases the old result, and onDestroy releases the last one.
     */
    private ProductLoadTask.ProductLoadResult loadResult;

    /*
     * App states
     */
    private ProductDetailsMenuManager menuHelper = new ProductDetailsMenuManager();
    /**
     * Filled by updateMenuState and read by onPrepareOptionsMenu when the options menu is rebuilt.
     */
    private ProductMenuState menuState = new ProductMenuState();

    /*
     * Analytics
     */
    private static HashMap analyticsData = new HashMap();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * newInstance supplies the ean through the arguments.
     */
    public ProductDetailsFragment() {
    }

    /**
     * Bound to the main looper, so observer callbacks and the debounced reload run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so that removeCallbacks can cancel a reload that is already posted.
     */
    private final Runnable refreshRunnable = () -> {
        refreshIfAttached();
    };

    /**
     * Returns null when detached and throws ClassCastException when the activity does not
     * implement ProductDetailsHost; onAttach relies on that throw.
     */
    private ProductDetailsHost getProductHost() {
        return (ProductDetailsHost) getActivity();
    }

    /**
     * Cancels any running task first, so only one load result can arrive at a time.
     */
    private void startLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new ProductLoadTask(NookApplication.getMainContext(), null) {
            @Override
            protected void onPostExecute(ProductLoadResult result) {
                // Returns at once when the fragment is detached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // The previous result is kept here so it can be released only after the new one
                // has replaced it.
                ProductLoadResult oldResult = loadResult;
                ProductDetailsHost host = getProductHost();
                // A new result is kept only while the fragment is not being removed and has a
                // host; otherwise it is released at once.
                if (!isRemoving() && host != null) {
                    loadResult = result;
                    // Registers the observer after the first accepted load; later calls do nothing
                    // while one is already registered.
                    registerObserver();

                    refreshProductView();

                    String ean = ProductDetailsFragment.this.ean;
                    // The cloud context data is moved into the static analyticsData map, which all
                    // instances share, and then cleared so that later views do not copy it again.
                    if (!AnalyticsManager.getCloudContextData().isEmpty()) {
                        analyticsData.putAll(AnalyticsManager.getCloudContextData());
                        AnalyticsManager.getCloudContextData().clear();
                    }
                    AnalyticsManager.reportProductDetailViewed(analyticsData);
                    AnalyticsManager.getInstance().pdpData.setStartTime();
                    // The product may still be null when onProductLoaded has not run or the entry
                    // was collected; the PDP fields then keep their earlier values.
                    if (productHolder != null) {
                        Product product = productHolder.getProduct();
                        if(product != null) {
                            AnalyticsManager.PDPData pdpData = AnalyticsManager.getInstance().pdpData;
                            pdpData.productType = product.getProductType();
                            pdpData.mEan = ean;
                            pdpData.mSampleEan = product.getSampleEan();
                            pdpData.mProductTitle = product.getTitle();
                            pdpData.mProductAuthor = product.getAuthor();
                            pdpData.mProductNarrator = product.getMainNarrator();
                            pdpData.mProductPublisher = product.getPublisher();
                            // Set only when the discount is positive; this code never sets it
                            // back.
                            if(product.getDiscountPercentage() > 0.0F){
                                pdpData.mStrikeThroughPrice = "Yes";
                            }
                            CrashTracker.leaveBreadcrumb("Product Detail Viewed: " + ean);
                        }
                    }
                    menuHelper.loadShareUrl(activity, ean);
                    updateMenuState();
                } else {
                    // A result that was not kept is released here.
                    result.release();
                }

                // The older result is released in both branches.
                if (oldResult != null) {
                    oldResult.release();
                }
            }
        };
        loadTask.execute();
    }

    /**
     * Returns false when detached; otherwise it returns the wishlist setting of the
     * LcdProductDetailsActivity.
     */
    private boolean isLcdFlagSet() {
        boolean isLcdFlag = false;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return isLcdFlag;
        }
        return ((LcdProductDetailsActivity) activity).isWishlistEnabled();
    }

    /**
     * Run by the debounced observer; no reload starts while the fragment is being removed.
     */
    private void refreshIfAttached() {
        if (!isRemoving()) {
            loadProductData();
        }
    }

    /*
     * Entitlement changed
     */
    private void onEntitlementChanged(boolean isChanged, Object oldResult) {
        // Callback passed to RemoveProductTask; oldResult is ignored, and the view is redrawn only
        // when the entitlement changed.
        if (isChanged) {
            refreshProductView();
        }
    }

    @Override
    public boolean canShowActions() {
        boolean isEobDetailsRequest = false;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return isEobDetailsRequest;
        }
        return ((LcdProductDetailsActivity) activity).isEobDetailsRequest();
    }

    /*
     * Fragment lifecycle callback methods
     */

    public static ProductDetailsFragment newInstance(String ean) {
        // The ean is stored under "book_ean", the key onCreateView reads, so it survives when the
        // framework recreates the fragment.
        Bundle args = new Bundle();
        args.putString("book_ean", ean);
        ProductDetailsFragment fragment = new ProductDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads on profile changes. Unlike startLoad, it does not check for an activity, does not
     * register an observer and does not record analytics. It always keeps the new result, and it
     * redraws only while the observer is still registered.
     */
    private void loadProductData() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new ProductLoadTask(NookApplication.getMainContext(), null) {
            @Override
            protected void onPostExecute(ProductLoadResult updateResult) {
                // This local shadows the field and holds the previous result so it can be
                // released.
                ProductLoadResult loadResult = ProductDetailsFragment.this.loadResult;
                ProductDetailsFragment.this.loadResult = updateResult;
                if (!isRemoving() && observer != null) {
                    refreshProductView();
                    updateMenuState();
                }

                if (loadResult != null) {
                    loadResult.release();
                }
            }
        };
        loadTask.execute();
    }

    public void releaseObserver() {
        unregisterObserver();
    }

    /**
     * Does nothing when detached. The observer is created and registered at most once until
     * unregistered, and the true flag makes it watch descendant URIs as well.
     */
    private void registerObserver() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        if (observer == null && !isRemoving()) {
            observer = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    // Debounces changes: each one cancels the pending reload and schedules a new
                    // one after 1000 ms. For example, three changes within 500 ms lead to one
                    // reload, one second after the last change.
                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, 1000);
                }
            };

            context.getContentResolver().registerContentObserver(
                    ProfileContract.CONTENT_URI, true, observer);
        }
    }

    /**
     * Does nothing when detached, so the observer stays registered and the field stays set.
     */
    private void unregisterObserver() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    public void setTitleInfoFirst(boolean value) {
        titleInfoFirst = value;
    }

    /**
     * Recomputes the menu state from the loaded product and account
     */
    private void updateMenuState() {
        // Returns when detached, without invalidating the menu.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Without a product, menuState is not reset and keeps its earlier values, but the menu is
        // still invalidated below.
        if (productHolder != null && productHolder.getProduct() != null) {
            menuState.reset();

            Product product = productHolder.getProduct();
            // The product is purchasable only when it is a season, not owned and not socially
            // restricted for the current account state, and NookApplication reports feature 11.
            if (product.getIsSeason()
                    && !product.isOwned()
                    && !CommonLaunchUtils.isSocialRestrictedForProduct(
                    getActivity(),
                    (loadResult != null) ? loadResult.accountState : null,
                    product)
                    && NookApplication.hasFeature(11)) {
                menuState.purchasable = true;
            }

            // Reads accountState without a null check; an account id of 0L leaves accountName and
            // ownedByAccount at their reset values.
            if (loadResult != null && loadResult.accountState.getAccountId() != 0L) {
                menuState.accountName = loadResult.accountState.getName();
                if (product.isOwned() || product.isSideloaded()) {
                    menuState.ownedByAccount = true;
                }
            }
        }

        // Invalidating the menu makes the framework call onPrepareOptionsMenu, which applies
        // menuState.
        activity.invalidateOptionsMenu();
    }

    public void pauseProductView() {
        if (productView != null) {
            productView.pause();
        }
    }

    public void resumeProductView() {
        if (productView != null) {
            productView.resume();
        }
    }

    public void showTitleInfo() {
        if (productView != null) {
            productView.showTitleInfo(true, 5000);
        }
    }

    /** The tab of this fragment was shown for the first time: its title comes into sight. */
    public void onFirstShown() {
        showTitleInfo();
    }

    /** The window changed size or left multi-window mode: the page is laid out anew. */
    public void onWindowLayoutChanged() {
        // Lays the view out again using the current configuration from the resources.
        if (productView != null) {
            productView.onConfigurationChanged(getResources().getConfiguration());
        }
    }

    public void clearProductView() {
        if (productView != null) {
            productView.clear();
        }
    }

    /**
     * Does nothing when detached; otherwise it passes the current loadResult, which may be null,
     * and the activity's cloud service to the view.
     */
    public void refreshProductView() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (productView != null) {
            productView.refresh(((ShopCloudRequestActivity) activity).getCloudService(), loadResult, true);
        }
    }

    /**
     * Ignores a null product and skips the check when there is no account state. When the account
     * is not entitled to the product's file, the open player or reader is closed. Any exception
     * thrown during the check is logged and not rethrown.
     */
    public void checkEntitlements(Product product) {
        if (product == null) {
            return;
        }

        ProfileHelper.AccountState accountState = (loadResult == null) ? null : loadResult.accountState;
        try {
            if ((accountState != null) && !EntitlementChecker.isEntitled(getActivity().getContentResolver(),
                    accountState.getAccountId(), product.getFilePath())) {
                FragmentActivity activity = getActivity();
                // For audiobooks, the ean is removed from the download queue and the activity,
                // cast to LcdProductDetailsActivity, closes its player.
                if (product.isAudiobook()) {
                    media.DownloadQueue.removeFromQueue(product.getEan());
                    ((LcdProductDetailsActivity) activity).finishAudiobookPlayer();
                } else if (activity instanceof LcdProductDetailsActivity) {
                    ((LcdProductDetailsActivity) activity).finishReader();
                } else {
                    // Other hosts get an intent with the finish-reader action, started through
                    // ActivityHelper.
                    ActivityHelper.startActivitySafely(activity, new Intent("com.bn.intent.action.FINISH_READER"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while checking entitlements - ", e);
        }

    }

    @Override
    public ProductActionListener getProductData() {
        // Returns null when detached; otherwise it returns the LcdProductDetailsActivity's action
        // handler.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return ((LcdProductDetailsActivity) activity).getActionHandler();
    }

    @Override
    public void openShopSection(String section) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Marks "PD" as the origin in the PDP analytics data before opening the shop section.
        AnalyticsManager.getInstance().pdpData.mShopSection = "PD";
        LaunchUtils.showShopDetails(activity, section);
    }

    @Override
    public CloudRequestService getCloudRequest() {
        // Returns null when detached; otherwise it returns the activity's cloud service.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return (((LcdProductDetailsActivity) activity).getCloudService());
    }

    @Override
    public void onBuyAction(Product product) {
        // Closes the reader, and for audiobooks also dequeues the download and closes the player.
        // It then redraws and runs a RemoveProductTask, whose onEntitlementChanged callback
        // redraws again if the entitlement changed.
        FragmentActivity activity = getActivity();
        if (activity instanceof LcdProductDetailsActivity) {
            ((LcdProductDetailsActivity) activity).finishReader();
        }
        if (product.isAudiobook()) {
            media.DownloadQueue.removeFromQueue(product.getEan());
            ((LcdProductDetailsActivity) activity).finishAudiobookPlayer();
        }
        refreshProductView();
        (new RemoveProductTask(product, this::onEntitlementChanged)).execute();
    }

    /** Moving the product to the cloud was confirmed: it leaves the device as onBuyAction does. */
    @Override
    public void onRemoveConfirmed(Product product) {
        onBuyAction(product);
    }

    /**
     * fragment implementation
     **/
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Log.x(TAG, "onAttach");

        // Performs the host cast early, so a host of the wrong type fails at attach time with a
        // clearer message.
        try {
            getProductHost();
        } catch (ClassCastException ce) {
            throw new ClassCastException(getActivity() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks the fragment as having an options menu, so the framework calls onCreateOptionsMenu
        // and onPrepareOptionsMenu for it.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Log.x(TAG, "onCreateOptionsMenu");
        // Delegate the menu inflating to the MenuHelper
        menuHelper.setupMenu(getActivity(), menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when detached or when the fragment has no arguments.
        Log.x(TAG, "onCreateView");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (getArguments() == null) {
            return null;
        }

        ean = getArguments().getString("book_ean", null);
        // The load starts before productHolder exists; the load callback tolerates a null product
        // there.
        startLoad();

        getProductHost();
        // Starts without a product; onProductLoaded fills it in later.
        productHolder = new ProductRef(ean);

        FrameLayout layout = new FrameLayout(activity);

        layout.setBackgroundResource(R.color.product_details_background);

        // Passes whatever loadResult holds right now; once the task above finishes, the result
        // reaches the view through refreshProductView.
        productView = new ProductDetailsView(activity, ean, loadResult, this);
        productView.setNeedToShowTitleInfoFirst(titleInfoFirst);
        productView.setOnProductLoadedListener(this);
        productView.setOnActionListener(actionListener);
        layout.addView(productView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The cloud load is requested only when a cloud service exists and the ean is non-empty.
        if ((((ShopCloudRequestActivity) activity).getCloudService() != null) && (!TextUtils.isEmpty(ean))) {
            productView.loadWithCloud(((ShopCloudRequestActivity) activity).getCloudService(),
                    loadResult, false, true);
        }

        // Each of these actions makes InstoreStateReceiver redraw the view unless the fragment is
        // paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvoro.lib.shop.action.instore.connected");
        filter.addAction("com.lorvoro.lib.shop.action.instore.disconnected");
        filter.addAction("com.bn.nook.locker.ean.cache.refreshed");

        ActivityHelper.registerReceiver(activity, receiver, filter);
        return layout;
    }

    @Override
    public void onDestroy() {
        // Teardown runs in this order: receiver, then the view, whose listeners are cleared so no
        // callbacks arrive later, then the task, the pending reload and the menu tasks. After that
        // productHolder is set to null, which makes onProductLoaded return, the observer is
        // unregistered and the last result is released.
        Log.x(TAG, "onDestroy");

        ActivityHelper.unregisterReceiver(getActivity(), receiver);

        if (productView != null) {
            productView.destroy();
            productView.setOnProductLoadedListener(null);
            productView.setOnActionListener(null);
            productView = null;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        handler.removeCallbacks(refreshRunnable);

        menuHelper.cancelTasks();

        receiver = null;
        productHolder = null;
        unregisterObserver();

        if (loadResult != null) {
            loadResult.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaches the view but keeps the reference; onDestroy destroys the view later.
        if (productView != null) {
            productView.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Reads productHolder without a null check and returns false when no product is loaded.
        FragmentActivity activity = getActivity();
        // activity may have been destroyed, bail
        if (activity == null) {
            return false;
        }

        getProductHost();
        String localEan = ean;
        Product product = productHolder.getProduct();
        if (product == null) {
            Log.e(TAG, "Product shouldn't be null");
            return false;
        }

        int id = menuItem.getItemId();
        // Profile items open the profile menu anchored on the action_profile view, and handling
        // continues to menuHelper below.
        if ((id == R.id.submenu_action_profile || id == R.id.action_profile) && localEan != null) {
            if (productView != null) {
                productView.showProfileMenu(activity.findViewById(R.id.action_profile));
            }
        }

        ParcelableProduct parcelableProduct = ParcelableProduct.copyOf(product);

        // The menu helper is consulted only once a load result exists, and a true return triggers
        // a redraw; super is called in every case.
        if (loadResult != null) {
            if (menuHelper.onMenuItemClick(menuItem, activity, localEan,
                    parcelableProduct, loadResult.accountState.getAccountId(), this)) {
                refreshProductView();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Cancels the load and sets a flag so that onStop reports the product view.
        paused = true;
        if (productView != null) {
            productView.onHostPause();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onPause();
        AnalyticsManager.getInstance().pdpData.mNeedToSendDataFromPause = true;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        Product product = null;
        if (productHolder != null) {
            product = productHolder.getProduct();
        }
        // The loaded state passed to the helper is false while no load result exists.
        menuHelper.updateMenu(menu, getActivity(), menuState,
                loadResult != null ? loadResult.isLoaded() : false,
                product,
                isLcdFlagSet());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        Log.x(TAG, "onResume");

        if (productView != null) {
            productView.onHostResume();
        }

        // Restarts the load only when nothing is loaded or loading. For example, pausing before
        // the first load finished nulls loadTask while loadResult is still null, so resuming
        // starts the load again.
        if (loadTask == null && loadResult == null && productView != null) {
            startLoad();
        }

        super.onResume();
        paused = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reports at most once per pause, because the flag is cleared before the report.
        if (AnalyticsManager.getInstance().pdpData.mNeedToSendDataFromPause) {
            AnalyticsManager.getInstance().pdpData.mNeedToSendDataFromPause = false;
            AnalyticsManager.reportProductDetailViewed(analyticsData);
        }
    }

    /**
     * ProductDataLoadedListener
     */
    @Override
    public void onProductLoaded(final String ean, final ProductDataEntry productDataEntry, boolean skipAnalytics) {
        // Called by the view with the loaded entry. It returns when detached, when there is no
        // host or when productHolder is null after onDestroy. The host gets the entry first, and
        // then it is stored weakly.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ProductDetailsHost host = getProductHost();
        if (host == null) {
            return;
        }

        // Skip the update if the Fragment has been destroyed
        if (null == productHolder) {
            return;
        }

        host.applyProductData(productDataEntry);
        productHolder.setProductSource(productDataEntry);

        // With an empty ean nothing more happens; the title line assumes the entry has a product.
        if (!TextUtils.isEmpty(ean)) {
            activity.setTitle(productDataEntry.product.getTitle());
            updateMenuState();

            Product product = productHolder.getProduct();
            if (skipAnalytics || product == null) {
                return;
            }

            AnalyticsManager.PDPData pdpData = AnalyticsManager.getInstance().pdpData;
            // Analytics are reset only when the ean differs from the last one recorded. For
            // example, moving from product A to product B reports A's data first and then starts
            // B's session.
            if(!ean.equals(pdpData.mEan)) {
                pdpData.mNeedToSendDataFromPause = false;
                AnalyticsManager.reportProductDetailViewed(analyticsData);
                pdpData.setStartTime();
                pdpData.productType = product.getProductType();
                pdpData.mEan = ean;
                pdpData.mSampleEan = product.getSampleEan();
                pdpData.mProductTitle = product.getTitle();
                pdpData.mProductAuthor = product.getAuthor();
                pdpData.mProductNarrator = product.getMainNarrator();
                pdpData.mProductPublisher = product.getPublisher();
                // A sample takes precedence over ownership when the state is recorded.
                if(product.isSample()) {
                    pdpData.mPDPState = "Sample";
                } else if(product.isOwned()) {
                    pdpData.mPDPState = "Owned";
                } else {
                    pdpData.mPDPState = "Not Owned";
                }
                if(product.getDiscountPercentage() > 0.0F){
                    pdpData.mStrikeThroughPrice = "Yes";
                }
                CrashTracker.leaveBreadcrumb("Product Detail Viewed: " + ean);
            }
            // Sideloaded products are not added to browse history, which is keyed by the parent
            // ean.
            if (!product.isSideloaded()) {
                ShopProviderHelper.addBrowseHistoryItemsInBkgd(activity.getContentResolver(), Collections.singleton(productHolder.getPEan()));
            }
            // Only products that are neither sideloaded nor samples are requeried.
            if (!product.isSideloaded() && !product.isSample()) {
                product.requery();
            }
        }
    }

    /**
     * Redraws the view for the connected, disconnected and cache-refreshed actions, but only while
     * the fragment is not paused.
     */
    private class InstoreStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.lorvoro.lib.shop.action.instore.connected".equals(action)
                    || "com.lorvoro.lib.shop.action.instore.disconnected".equals(action)
                    || "com.bn.nook.locker.ean.cache.refreshed".equals(action))
                    && !paused) {
                refreshProductView();
            }
        }
    }

    /**
     * The activity contract: applyProductData receives each loaded entry, getEan2 is compared in
     * onEanChanged, and setProgress receives the view's progress.
     */
    public interface ProductDetailsHost {
        void applyProductData(ProductDataEntry dataEntry);

        String getEan2();

        void setProgress(int progress);
    }
}

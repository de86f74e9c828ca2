/*
 * Shows one product's details page inside a pager by wrapping a ProductDetailsView in a frame and
 * driving the options menu from the loaded product and the current profile. When the view is
 * created, profiles are loaded in the background. When that load finishes, the fragment installs
 * the profile holder, registers a profile content observer, refreshes the view, reports a
 * product-detail view to analytics, starts a sharing-URL fetch and recomputes the action bar. The
 * view reports each loaded product through onLoaded, which stores it in EanData and refreshes the
 * title, menu and analytics for the page's current EAN. updateActionBar writes menu state into
 * ActionBarStatus and invalidates the menu so onPrepareOptionsMenu can apply it, while profile
 * changes are debounced by one second before profiles reload.
 */
package com.lorvoro.lib.shop.productdetails;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.MoveFilesManager;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.AbstractGetProfilesDataTask;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ProductInfoUtils;
import com.bn.nook.widget.ProfileAssignmentPopup;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.model.product.MarkReadTask;
import com.lorvoro.lib.library.v4.ProductItemInterface;
import com.lorvoro.lib.shop.ShopCloudRequestActivity;
import com.lorvoro.lib.shop.common.util.AbstractGetProductTask;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.usage.UrbanAirship;
import com.lorvoro.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The host activity must implement OnPageSelectedListener, which onAttach checks. It is also cast
 * to ShopCloudRequestActivity throughout, and to LcdProductDetailsActivity for the product-handler
 * and request-handler callbacks.
 */
public class ProductDetailsPagerFragment extends Fragment implements ProductDetailsView.OnProductLoadedListener,
     ProductDetailsView.OnItemSelectListener
{
    private static final String TAG = ProductDetailsPagerFragment.class.getSimpleName();
    /**
     * getEan is asked again at each use rather than cached, so results can be checked against the
     * EAN the page holds at that moment.
     */
    private OnPageSelectedListener mCallback;
    private ProductDetailsView mProductDetailsView;
    /**
     * Created in onCreateView and cleared in onDestroy; callbacks null-check it so results
     * arriving after destruction are dropped.
     */
    private EanData mEanData;
    /**
     * Set in onPause and cleared in onResume; while it is set, broadcasts do not refresh the view.
     */
    private boolean mIsPaused = false;
    private FetchTinyUrlTask mFetchTinyUrlTask;
    /**
     * Written on a background thread by FetchTinyUrlTask and read when share is chosen; it stays
     * null until a fetch succeeds.
     */
    private String mSharingURL = null;

    /**
     * Filled by updateActionBar and applied by setProductMenu and onPrepareOptionsMenu; clear
     * resets it before each recompute.
     */
    private ActionBarStatus mActionBarStatus = new ActionBarStatus();
    /**
     * These menu items are looked up in onCreateOptionsMenu and stay null until the menu is first
     * created.
     */
    private MenuItem mShareMenuItem;
    private MenuItem mMarkReadMenuItem;
    private MenuItem mMarkUnreadMenuItem;
    private MenuItem mProfileMenuItem;
    private MenuItem mArchiveMenuItem;
    private MenuItem mUnarchiveMenuItem;
    private MenuItem mDeleteMenuItem;
    private MenuItem mAssignToShelvesMenuItem;
    private MenuItem mMoveToCloudMenuItem;
    private MenuItem mMoveToSDCardMenuItem;
    private MenuItem mMoveFromSDCardMenuItem;
    private MenuItem mDownloadToSdCard;
    private MenuItem mDownloadToInternalStorage;

    private Activity mActivity;
    /**
     * Bound to the main looper, so observer callbacks and the delayed profile refresh run on the
     * UI thread.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * Each replacement closes the previous holder, and onDestroy closes the last one.
     */
    private AbstractGetProfilesDataTask.Holder mProfileData;
    private AbstractGetProfilesDataTask mProfileDataTask;
    private ContentObserver mProfileObserver;
    private MarkReadTask mMarkReadTask;
    /**
     * Static, so analytics context merged by one instance stays available to later instances; this
     * class only adds to it and never clears it.
     */
    private static Map localyticsCloudData = new HashMap();

    /**
     * Posted by the profile observer after a one-second delay; it skips the reload if the fragment
     * is being removed.
     */
    private final Runnable mProfileRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isRemoving()) {
                refreshProfileData();
            }
        }
    };

    /**
     * getEan returns the EAN this page should show.
     */
    public interface OnPageSelectedListener {
        public String getEan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.x(TAG, "onCreateView");
        // The profile load starts first, so mProfileData may still be null when the view is built;
        // the view is updated again once the load finishes.
        getProfilesDataAndSetAdapter();
        final String ean = mCallback.getEan();
        // The product holder is filled in later by onLoaded.
        mEanData = new EanData(ean);
        final FrameLayout productView = new FrameLayout(mActivity);
        productView.setBackgroundResource(R.color.product_details_background);
        mProductDetailsView = new ProductDetailsView(mActivity, ean, mProfileData, this);
        mProductDetailsView.setOnProductLoadedListener(this);
        mProductDetailsView.setOnActionListener(mOnActionListener);
        productView.addView(mProductDetailsView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The view is only updated now if the activity already has a request handler and the EAN
        // is non-empty; otherwise it waits for the update that follows the profile load.
        if (((ShopCloudRequestActivity) mActivity).getCloudRequestHandler() != null &&
                !TextUtils.isEmpty(ean)) {
           mProductDetailsView.update(((ShopCloudRequestActivity) mActivity).getCloudRequestHandler(), mProfileData, false, true);
        }
        // The receiver is registered on the activity and only unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvoro.lib.shop.action.instore.connected");
        filter.addAction("com.lorvoro.lib.shop.action.instore.disconnected");
        filter.addAction("com.bn.nook.locker.ean.cache.refreshed");
        mActivity.registerReceiver(mReceiver, filter);
        return productView;
    }

    /**
     * Cancels any running profile task so only the newest result is applied. When the task
     * finishes while the fragment is attached and not being removed, the new holder replaces the
     * old one and the old one is closed. Otherwise the new holder is closed and the installed one
     * is kept.
     */
    private void getProfilesDataAndSetAdapter(){
        if(mProfileDataTask != null){
            mProfileDataTask.cancel(true);
            mProfileDataTask = null;
        }

        mProfileDataTask = new AbstractGetProfilesDataTask(NookApplication.getMainContext(), null){
            @Override
            protected void onPostExecute(Holder profileData) {
                // The previous holder is kept here so it can be closed only after the new one is
                // installed and the view updated.
                Holder oldProfileData = mProfileData;
                if(!isRemoving() && mCallback != null) {
                    mProfileData = profileData;
                    registerProfilesContentObserver();
                    updatePDPView();

                    String ean = mCallback.getEan();
                    // Pending cloud context moves from the analytics singleton into the static
                    // map, and the source is cleared so the same data is not merged twice.
                    if (!LocalyticsUtils.getInstance().cloudContextData.isEmpty()) {
                        localyticsCloudData.putAll(LocalyticsUtils.getInstance().cloudContextData);
                        LocalyticsUtils.getInstance().cloudContextData.clear();
                    }

                    // Reports a view with the accumulated context, then restarts the timer for the
                    // next view.
                    LocalyticsUtils.reportProductDetailViewed(localyticsCloudData);
                    LocalyticsUtils.getInstance().pdpData.setStartTime();
                    if (mEanData != null) {
                        // The product is null if onLoaded has not run yet; then only the timer
                        // restarts, and the product fields are left for onLoaded.
                        Product product = mEanData.getProduct();
                        if (product != null) {
                            LocalyticsUtils.PDPData currentLocalyticsPDP = LocalyticsUtils.getInstance().pdpData;
                            currentLocalyticsPDP.productType = product.getProductType();
                            currentLocalyticsPDP.mEan = ean;
                            currentLocalyticsPDP.mSampleEan = product.getSampleEan();
                            currentLocalyticsPDP.mProductTitle = product.getTitle();
                            currentLocalyticsPDP.mProductAuthor = product.getAuthor();
                            currentLocalyticsPDP.mProductPublisher = product.getPublisher();
                            CrashTracker.leaveBreadcrumb("Product Detail Viewed: "  + ean);
                        }
                    }
                    // A fetch still running from an earlier load is cancelled before a new one
                    // starts for the current EAN.
                    if(mFetchTinyUrlTask != null) {
                        mFetchTinyUrlTask.cancel(true);
                    }
                    mFetchTinyUrlTask = new FetchTinyUrlTask(ean, ((ShopCloudRequestActivity)mActivity).getCloudRequestHandler());
                    mFetchTinyUrlTask.execute();
               //set ActionBar
                    updateActionBar();


                }else{
                    // The fragment is going away or detached, so the new holder is never installed
                    // and is closed here. oldProfileData is nulled so the installed holder is left
                    // for onDestroy to close.
                    profileData.close();
                    oldProfileData = null;
                }

                if (oldProfileData != null) {
                    oldProfileData.close();
                }

            }

        };
        mProfileDataTask.execute();
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The activity is kept until onDestroy. A host that does not implement the listener fails
        // here with a ClassCastException naming the activity.
        super.onAttach(activity);

        mActivity = activity;

        Log.x(TAG, "onAttach");
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnPageSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    /**
     * Clears the fragment's child fragment manager through reflection.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Both reflection failures are only logged, so detach always completes.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            Log.d(TAG, "Error getting mChildFragmentManager field");
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Error setting mChildFragmentManager field");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Without this flag, the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The view object is kept until onDestroy, where its receiver and listeners are detached.
        mProductDetailsView.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        Log.x(TAG, "onDestroy");
        // Teardown order: unregister the receiver, detach the view, cancel all three tasks, drop
        // any pending debounced refresh, and unregister the observer while mActivity is still set.
        // The profile holder is closed next, and mCallback and mActivity are cleared last because
        // the earlier steps use mActivity.
        AndroidUtils.unregisterReceiver(mActivity, mReceiver);
        if (mProductDetailsView != null) {
            mProductDetailsView.unregisterReceiver();
            mProductDetailsView.setOnProductLoadedListener(null);
            mProductDetailsView.setOnActionListener(null);
            mProductDetailsView = null;
        }

        if (mFetchTinyUrlTask != null) {
            mFetchTinyUrlTask.cancel(true);
            mFetchTinyUrlTask = null;
        }

        if (mProfileDataTask != null) {
            mProfileDataTask.cancel(true);
            mProfileDataTask = null;
        }

        if (mMarkReadTask != null) {
            mMarkReadTask.cancel(true);
            mMarkReadTask = null;
        }

        mReceiver = null;
        mEanData = null;
        // Stops a queued mProfileRunnable from starting a profile load after destroy.
        mUIHandler.removeCallbacks(mProfileRunnable);
        unregisterProfilesContentObserver();

        if (null != mProfileData) {
            mProfileData.close();
        }

        super.onDestroy();
        mCallback = null;
        mActivity = null;
        NookApplication.watchMemoryLeaks(this);
    }

    /**
     * Applies share visibility. When product actions are shown, share moves into the overflow;
     * otherwise it always sits in the bar.
     */
    private void setProductMenu() {
        if (mShareMenuItem != null) {
            mShareMenuItem.setVisible(mActionBarStatus.shareVisible);
            mShareMenuItem.setShowAsAction(mActionBarStatus.productVisible ?
                    MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Initialize the contents of the activity's options menu. You only need to do this once,
     * though you can change the menu's contents any time you want afterward.
     *
     * @param menu Use {@link Menu#add} to populate the menu's visible options.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.x(TAG, "onCreateOptionsMenu");
        // Clearing first keeps repeated calls from duplicating items.
        menu.clear();
        inflater.inflate(R.menu.product_details_action_bar, menu);
        mShareMenuItem = menu.findItem(R.id.action_share);
        mMarkReadMenuItem = menu.findItem(R.id.action_mark_read);
        mMarkUnreadMenuItem = menu.findItem(R.id.action_mark_unread);
        mProfileMenuItem = menu.findItem(R.id.action_profile);
        mArchiveMenuItem = menu.findItem(R.id.action_archive);
        mUnarchiveMenuItem = menu.findItem(R.id.action_unarchive);
        mDeleteMenuItem = menu.findItem(R.id.action_delete);
        mAssignToShelvesMenuItem = menu.findItem(R.id.action_shelves);
        mMoveToCloudMenuItem = menu.findItem(R.id.action_move_to_cloud);
        mMoveToSDCardMenuItem = menu.findItem(R.id.action_move_to_sdcard);
        mMoveFromSDCardMenuItem = menu.findItem(R.id.action_move_from_sdcard);
        mDownloadToSdCard = menu.findItem(R.id.action_download_to_sdcard);
        mDownloadToInternalStorage = menu.findItem(R.id.action_download_to_internal_storage);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Wishlists and search are removed each time the menu is prepared, so this page never
        // shows them.
        menu.removeItem(R.id.action_wishlists);
        menu.removeItem(R.id.action_search);
        setProductMenu();
        // Without product actions, only share is configured. The other items keep their inflated
        // visibility, because below they are only ever turned on, with delete as the one
        // exception.
        if (!mActionBarStatus.productVisible) {
            super.onPrepareOptionsMenu(menu);
            return;
        }

        Product product = null;
        if (mEanData != null) {
            product = mEanData.getProduct();
        }
        if(product != null && !product.isClosed()) {
            mAssignToShelvesMenuItem.setVisible(true);

            // updateActionBar sets productVisible only when mProfileData is non-null, and this
            // line relies on that.
            if (mProfileData.hasMultipleProfiles()) {
                mProfileMenuItem.setVisible(true);
            }

            // Delete is shown only for archived products, which also get unarchive. Non-archived
            // products get archive only when archivable and no download is running or requested.
            mDeleteMenuItem.setVisible(product.isArchived());
            if(product.isArchived()){
                mUnarchiveMenuItem.setVisible(true);
            }
            else if(product.isArchivable()
                    && !product.isDownloading() 
                    && !product.isDownloadRequested()) {
                mArchiveMenuItem.setVisible(true);
            }
            if(!product.isSample()) {
                // A product marked read, or on its last page, gets only mark unread. For example,
                // page 200 of 200 shows mark unread alone. Otherwise mark read shows, plus mark
                // unread when partly read: page 50 of 200 shows both, and page 0 shows mark read
                // only. A page count of 0 never counts as finished.
                if (product.hasMarkAsRead()
                        || (product.getPageCount() != 0 && product.getPageNumber() == product.getPageCount())) {
                    mMarkUnreadMenuItem.setVisible(true);
                }
                else {
                    mMarkReadMenuItem.setVisible(true);
                    if (product.getPageNumber() < product.getPageCount() && product.getPageNumber() >= 1) {
                        mMarkUnreadMenuItem.setVisible(true);
                    }
                }
            }

            if(product.isUserDeletable() && !product.isUserGuide()) {
                if (mDeleteMenuItem != null) {
                    // Colours the whole delete title red.
                    SpannableString titleSpannable = new SpannableString(
                            mDeleteMenuItem.getTitle());
                    titleSpannable.setSpan(new ForegroundColorSpan(Color.RED),
                            0, titleSpannable.length(), 0);

                    mDeleteMenuItem.setTitle(titleSpannable);
                }
            }

            if(product.isUserAllowedToRemoveFileFromDevice(getActivity())){
                mMoveToCloudMenuItem.setVisible(true);
            }

            // Storage actions appear only when external storage exists and the product is not
            // sideloaded. A downloadable product gets internal storage when SD storage is enabled,
            // or else the SD card if eligible. A product already on the device can move off the SD
            // card, or onto it if eligible and openable.
            if(LaunchUtils.hasExternalStorage(getActivity()) && !product.isSideloaded()){
                if(product.isUserDownloadable(getActivity())) {
                    if(LaunchUtils.isSDStorageEnabled(getActivity())) {
                        mDownloadToInternalStorage.setVisible(true);
                    }else if(ProductInfoUtils.isSDCardEligible(getActivity(), product)) {
                        mDownloadToSdCard.setVisible(true);
                    }
                }else {
                    if(product.isFileInSDCard()){
                        mMoveFromSDCardMenuItem.setVisible(true);
                    }else if(ProductInfoUtils.isSDCardEligible(getActivity(), product)
                            && product.isUserOpenable(getActivity())){
                        mMoveToSDCardMenuItem.setVisible(true);
                    }
                }

            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // updatePdpView records whether the view is refreshed afterwards. Archive, unarchive, move
        // and download actions leave it true. Profile, shelves, delete, mark-read and unknown
        // items set it false.
        final String ean = mCallback.getEan();
        final Product product = mEanData.getProduct();
        boolean updatePdpView = true;
        if(R.id.action_profile == item.getItemId()){
            if(ean != null && mProductDetailsView != null) {
                mProductDetailsView.showProfileAssignPopup(mActivity.findViewById(R.id.action_profile));
            }

            updatePdpView = false;
        } else  if (R.id.action_share == item.getItemId()) {
            // Feature 38 selects the generic share path with the fetched URL, which may still be
            // null. Otherwise a link-share activity launches and the method returns true without
            // calling super.
            if (NookApplication.hasFeature(38)) {
                CommonLaunchUtils.doShare(mActivity, AnalyticsUtils.ShareActionType.PDP, ean, mSharingURL,
                        AnalyticsUtils.ShareScreenType.PRODUCT_DETAIL);
                updatePdpView = false;
            } else {
                CommonLaunchUtils.launchFacebookShareLinkActivity(getActivity(),
                        ean, product.getTitle(), product.getAuthor(),
                        product.getThumbImageUri(), "", AnalyticsUtils.ShareScreenType.PRODUCT_DETAIL);
                return true;
            }

        } else if(R.id.action_archive == item.getItemId()) {
            ((ShopCloudRequestActivity)mActivity).onArchived( product );
        } else if (R.id.action_unarchive == item.getItemId()) {
            ((ShopCloudRequestActivity)mActivity).onUnArchivedAndDownload( product, null );
        } else if(R.id.action_shelves == item.getItemId()){
            ((ShopCloudRequestActivity)mActivity).onAssignToShelves(mActivity, product.getLockerEan());
            updatePdpView = false;
        } else if(R.id.action_delete == item.getItemId()){
            ((ShopCloudRequestActivity)mActivity).showDeleteWarningDialog(mActivity, product);
            updatePdpView = false;
        } else if(R.id.action_move_to_cloud == item.getItemId()){
            // The reader is cleared before the file is removed from the device when the host is
            // LcdProductDetailsActivity.
            if(mActivity instanceof LcdProductDetailsActivity){
                ((LcdProductDetailsActivity)mActivity).clearReader();
            }

            Products.removeFromDevice(mActivity, product);
        }else if(R.id.action_move_to_sdcard == item.getItemId()){
            // The reader is relaunched before the move when the host is LcdProductDetailsActivity.
            if(mActivity instanceof LcdProductDetailsActivity){
                ((LcdProductDetailsActivity)mActivity).reLaunchReader();
            }
            MoveFilesManager.getInstance().move(mActivity, product, true);
        }else if(R.id.action_move_from_sdcard == item.getItemId()){
            if(mActivity instanceof LcdProductDetailsActivity){
                ((LcdProductDetailsActivity)mActivity).reLaunchReader();
            }
            MoveFilesManager.getInstance().move(mActivity, product, false);
        }else if(R.id.action_download_to_sdcard == item.getItemId()){
            ((ShopCloudRequestActivity)mActivity).onUnArchivedAndDownload(product, LaunchUtils.getExternalSDCardPath(mActivity));
        }else if(R.id.action_download_to_internal_storage == item.getItemId()){
            ((ShopCloudRequestActivity)mActivity).onUnArchivedAndDownload(product, NookApplication.getMainFilePath());
        }else if (item.getItemId() == R.id.action_mark_read) {
            // The read state is set for the current profile's id through setMarkRead, which
            // cancels any earlier request.
            setMarkRead(true, ean, mProfileData.currentProfile.getId());
            updatePdpView = false;
        }else if(item.getItemId() == R.id.action_mark_unread){
            setMarkRead(false, ean, mProfileData.currentProfile.getId());
            updatePdpView = false;
        }else {
            updatePdpView = false;
        }

        if (updatePdpView) {
            updatePDPView();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Set first, so broadcasts received from here on no longer refresh the view.
        mIsPaused = true;

        if (mProductDetailsView != null) {
            mProductDetailsView.onPause();
        }

        // Cancelling leaves mProfileDataTask null, so onResume can start a new load if no profiles
        // were loaded yet.
        if(mProfileDataTask != null){
            mProfileDataTask.cancel(true);
            mProfileDataTask = null;
        }

        super.onPause();
        // onStop reads this flag to report the view once; onLoaded clears it when the page
        // switches to another EAN.
        LocalyticsUtils.getInstance().pdpData.mNeedToSendDataFromPause = true;
    }

    @Override
    public void onResume()
    {
        Log.x(TAG, "onResume");
        super.onResume();
        mIsPaused = false;
        // Profiles reload only when none are loaded and none are in flight, for example after
        // onPause cancelled the first load.
        if (mProfileData == null && mProfileDataTask == null) {
            getProfilesDataAndSetAdapter();
        }
    }

    /**
     * Does nothing once onDestroy has nulled the view.
     */
    private void updatePDPView() {
        if (null != mProductDetailsView) {
            mProductDetailsView.update(((ShopCloudRequestActivity)mActivity).getCloudRequestHandler(), mProfileData, true);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The flag is cleared before reporting, so one pause yields at most one report.
        if (LocalyticsUtils.getInstance().pdpData.mNeedToSendDataFromPause) {
            LocalyticsUtils.getInstance().pdpData.mNeedToSendDataFromPause = false;
            LocalyticsUtils.reportProductDetailViewed(localyticsCloudData);
        }
    }

    /**
     * The holder is stored even for a stale EAN, but the title, action bar and analytics update
     * only when the EAN is non-empty and matches the page.
     */
    @Override
    public void onLoaded(String ean, AbstractGetProductTask.ProductHolder productHolder) {
        if (mEanData == null) {
            return;
        }

        mEanData.setProductHolder(productHolder);

        if (TextUtils.isEmpty(ean) || !ean.equals(mCallback.getEan())) {
            return;
        }

        mActivity.setTitle(productHolder.product.getTitle());
        updateActionBar();

        Product product = mEanData.getProduct();
        if (product != null) {
            LocalyticsUtils.PDPData currentLocalyticsPDP = LocalyticsUtils.getInstance()
                    .pdpData;
            // A new EAN reports the previous product's view, restarts the timer and records the
            // new product's fields. The same EAN skips all of this, so repeated loads do not
            // report twice.
            if (!ean.equals(currentLocalyticsPDP.mEan)) {
                currentLocalyticsPDP.mNeedToSendDataFromPause = false;
                LocalyticsUtils.reportProductDetailViewed(localyticsCloudData);
                currentLocalyticsPDP.setStartTime();
                currentLocalyticsPDP.productType = product.getProductType();
                currentLocalyticsPDP.mEan = ean;
                currentLocalyticsPDP.mSampleEan = product.getSampleEan();
                currentLocalyticsPDP.mProductTitle = product.getTitle();
                currentLocalyticsPDP.mProductAuthor = product.getAuthor();
                currentLocalyticsPDP.mProductPublisher = product.getPublisher();
                currentLocalyticsPDP.mPDPState = product.isSample() ? LocalyticsUtils.ProductDetailState.SAMPLE :
                        (product.isInLocker() ? LocalyticsUtils.ProductDetailState.OWNED :
                        LocalyticsUtils.ProductDetailState.NOT_OWNED);
                CrashTracker.leaveBreadcrumb("Product Detail Viewed: " + ean);
            }

            // Browse history uses the purchasable EAN cached in EanData and is skipped for
            // sideloaded products; reportPDP is sent only for non-sideloaded, non-sample, paid
            // products.
            if (!product.isSideloaded())
                ShopProviderHelper.addBrowseHistoryItemsInBkgd(
                        mActivity.getContentResolver(), Collections.singleton(mEanData.getPurchasableEan()));

            if (!product.isSideloaded() && !product.isSample() && !product.isFree()) {
                UrbanAirship.reportPDP(product.getProductType());
            }
        }
    }

    /**
     * Refreshes the view on in-store connect or disconnect and on locker EAN cache refresh, but
     * only while the fragment is not paused.
     */
    private class ProductStatusChange extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals("com.lorvoro.lib.shop.action.instore.connected")
                    || action.equals("com.lorvoro.lib.shop.action.instore.disconnected")
                    || action.equals("com.bn.nook.locker.ean.cache.refreshed")) {
                if(!mIsPaused) {
                    updatePDPView();
                }

            }
        }

    }

    /**
     * Fetches the sharing URL off the UI thread into mSharingURL, with no onPostExecute. It skips
     * the fetch if the callback is gone or the page's EAN has changed. Any exception is logged and
     * breadcrumbed, leaving the field unchanged.
     */
    public class FetchTinyUrlTask extends AsyncTask<Void, Void, Void>{
        private final String mEan;
        private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;
        public FetchTinyUrlTask(String ean, BnCloudRequestSvcManager bnCloudRequestSvcManager){
            mEan = ean;
            mBnCloudRequestSvcManager = bnCloudRequestSvcManager;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            try {
                if(mCallback != null && mEan.equals(mCallback.getEan())) {
                    mSharingURL = Products.getSharingUrl(mActivity,mEan,
                            mBnCloudRequestSvcManager);
                }
            } catch(Exception e) {
                String crashMessage = "Unable to fetch sharing url from " + mEan;
                Log.d(TAG, crashMessage + e);
                CrashTracker.leaveBreadcrumb(crashMessage);
            }

            return null;
        }
    }

    /**
     * Created with the fragment, registered in onCreateView, and unregistered and nulled in
     * onDestroy.
     */
    private ProductStatusChange mReceiver = new ProductStatusChange();

    /**
     * The product holder is held weakly, so getProduct returns null once the holder has been
     * collected. The purchasable EAN is cached as a String so it outlives the holder.
     */
    private class EanData {
        private WeakReference<AbstractGetProductTask.ProductHolder> mProductHolder = null;
        private String mCachedPurchaseableEan = null;
        private final String mEan;

        public EanData(String ean) {
            mEan = ean;
        }

        /**
         * A null holder still replaces the reference, but the previously cached purchasable EAN is
         * kept.
         */
        public EanData setProductHolder(AbstractGetProductTask.ProductHolder holder) {
            mProductHolder = new WeakReference<AbstractGetProductTask.ProductHolder>(holder);
            if (holder != null && holder.product != null) {
                mCachedPurchaseableEan = holder.product.getPurchaseableEan();
            }

            return this;
        }

        public String getTitle() {
            String title = "";

            Product product = getProduct();
            if (product != null) {
                title = product.getTitle();
            }

            return title;
        }

        public String getPurchasableEan() {
            return mCachedPurchaseableEan;
        }

        public Product getProduct() {
            Product product = null;

            if (mProductHolderNotNull()) {
                product = mProductHolder.get().product;
            }

            return product;
        }

        /**
         * True when the holder marks a locker product, or when the current profile is a child
         * without the "shop" permission. It is false once the holder is gone.
         */
        public boolean isLockerOnly() {
            return mProductHolderNotNull() &&
                    (mProductHolder.get().isLockerProduct
                            || (mProfileData != null && mProfileData.currentProfile.isChild() && !mProfileData.getCurrentProfilePermissions().isSet("shop")));
        }

        private boolean mProductHolderNotNull() {
            return mProductHolder != null && mProductHolder.get() != null;
        }

        @Override
        public String toString() {
            return "ean=" + mEan + " pEan=" + getPurchasableEan() + " " +
                    getTitle();
        }
    }

    /**
     * A single tap opens the tapped EAN in a new product details activity.
     */
    @Override
    public void onSingleTapSelected(String ean) {
        LaunchUtils.launchShopProductDetailsActivity(mActivity, ean);
    }

    /**
     * Both delegate to the host cast to LcdProductDetailsActivity.
     */
    @Override
    public ProductItemInterface getProductItemInterface() {
        return ((LcdProductDetailsActivity) mActivity).getProductHandler();
    }

    @Override
    public BnCloudRequestSvcManager getBnRequestHandler() {
        return ((LcdProductDetailsActivity) mActivity).getCloudRequestHandler();
    }

    /**
     * Only the profile-assignment refresh acts; the sample and purchase callbacks do nothing.
     */
    private ProductDetailsView.OnActionListener mOnActionListener = new ProductDetailsView.OnActionListener() {
        @Override
        public void onRefreshProfileAssignments(String ean) {
            // The action bar is recomputed only when the refresh is for the page's current EAN.
            if(mCallback != null && !TextUtils.isEmpty(ean) && ean.equals(mCallback.getEan())) {
                updateActionBar();
            }
        }

        @Override
        public void onGetSample(String ean, String sampleEan) {
        }

        @Override
        public void onPurchase(String ean, Product product, boolean force) {
        }
    };

    public void successfullyPostReview(){
        if(mProductDetailsView != null){
            mProductDetailsView.successfullyPostReview();
        }
    }

    /**
     * Share is visible when the content is supported, the product is not locker-only, not a
     * bundled app, catalog or app, and not socially restricted for the current profile. Product
     * actions need a non-child profile with a non-zero id and a product in the locker.
     * profileCount comes from the popup's entitlement count, or 1 without a popup. With no product
     * loaded, the status is left as it was.
     */
    private void updateActionBar(){
        if (mEanData != null && mEanData.getProduct() != null) {
            mActionBarStatus.clear();
            Product product = mEanData.getProduct();

            if (product.isContentSupported()) {
                Profile.ProfileInfo currentProfile = mProfileData != null ? mProfileData.currentProfile : null;
                if (!mEanData.isLockerOnly() && !product.isBundledApp()
                        && !product.isCatalog() && !product.isApp()
                        && !CommonLaunchUtils.isSocialRestricted(mActivity, currentProfile, product)) {
                    mActionBarStatus.shareVisible = true;
                }
            }

            if(mProfileData != null && mProfileData.currentProfile.getId() != 0 &&
                    !mProfileData.currentProfile.isChild()) {

                if(product.isInLocker()) {
                    mActionBarStatus.productVisible = true;
                }

                if (mProductDetailsView != null) {
                    final ProfileAssignmentPopup popup = mProductDetailsView.getProfileAssignmentPopup();
                    if (popup != null) {
                        mActionBarStatus.profileCount = popup.getEntitlementCount();
                    } else {
                        mActionBarStatus.profileCount = 1;
                    }
                }
            }

        }
          // The menu is always invalidated, so onPrepareOptionsMenu reapplies whatever status is
          // current.
          mActivity.invalidateOptionsMenu();
    }

    private void unregisterProfilesContentObserver() {
        if (mProfileObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mProfileObserver);
            mProfileObserver = null;
        }
    }

    /**
     * Registers only once, and never while the fragment is being removed. Observes
     * Profiles.CONTENT_URI including descendant URIs.
     */
    private void registerProfilesContentObserver() {
        if ((mProfileObserver == null) && (!isRemoving())) {
            mProfileObserver = new ContentObserver(mUIHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    // Changes are debounced: each change removes the pending runnable and reposts
                    // it 1000 ms later. Changes at 0, 300 and 800 ms give a single reload at 1800
                    // ms.
                    mUIHandler.removeCallbacks(mProfileRunnable);
                    mUIHandler.postDelayed(mProfileRunnable, 1000);
                }
            };

            mActivity.getContentResolver().registerContentObserver(Profiles.CONTENT_URI, true,
                    mProfileObserver);
        }
    }

    /**
     * Cancels the previous request so only the latest read state is written.
     */
    private void setMarkRead(boolean isRead, String ean, long profileId) {
        if (mMarkReadTask != null) {
            mMarkReadTask.cancel(true);
            mMarkReadTask = null;
        }
        mMarkReadTask = new MarkReadTask(mActivity, isRead, ean, profileId);
        mMarkReadTask.execute();
    }

    /**
     * Unlike the first load, the new holder is always installed and the old one closed. The view
     * and action bar refresh only if the fragment is not being removed and the observer is still
     * registered.
     */
    private void refreshProfileData() {
        if(mProfileDataTask != null){
            mProfileDataTask.cancel(true);
            mProfileDataTask = null;
        }

        mProfileDataTask = new AbstractGetProfilesDataTask(NookApplication.getMainContext(), null) {
            @Override
            protected void onPostExecute(Holder profileData) {
                Holder oldProfileData = mProfileData;
                mProfileData = profileData;
                if (!isRemoving() && mProfileObserver != null) {
                    updatePDPView();
                    updateActionBar();
                }

                if (oldProfileData != null) {
                    oldProfileData.close();
                }
            }
        };
        mProfileDataTask.execute();
    }

    /**
     * Stops reacting to profile changes. Only the first profile load finishing re-registers the
     * observer, and refreshProfileData skips UI updates while it is unregistered.
     */
    public void onActivityBackground() {
        unregisterProfilesContentObserver();
    }
}

/*
 * Base fragment for product-detail pages that inflates the product action-bar menu once and
 * forwards menu clicks to an EpdProductDetailsController supplied by the host activity. It
 * switches the root view between progress, main and error panels. Products are fetched either by
 * GetProductTask, which calls the onFetchProduct hook when it finishes, or by
 * StaticGetProductTask, which resolves a Promise instead. A Product opened for the contextual menu
 * is kept in mProduct and closed when it is replaced or when the fragment is destroyed. mReleased
 * follows attach and detach, so isReleased tells async callbacks whether the fragment is currently
 * detached.
 */
package com.lorvoro.lib.shop.productdetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.Promise;
import com.lorvoro.lib.shop.ShopCloudRequestActivity;
import com.lorvoro.lib.shop.common.util.AbstractGetProductTask;

public class EpdProductDetailsBaseFragment extends Fragment {
    public static final String TAG = EpdProductDetailsBaseFragment.class.getSimpleName();

    /**
     * These menu items are filled only when this fragment inflates the menu, and they stay null
     * otherwise.
     */
    protected MenuItem mShare;
    protected MenuItem mProfile;
    protected MenuItem mArchive;
    protected MenuItem mUnarchive;
    protected MenuItem mDelete;
    protected MenuItem mAssignToShelves;

    /**
     * This field is not assigned here, but it must be non-null by onResume, which dereferences it
     * directly. The other view helpers skip their work when it is null.
     */
    protected View mRootView;
    /**
     * The contextual-menu product belongs to this fragment, which closes it when it is replaced or
     * when the fragment is destroyed.
     */
    private Product mProduct;
    /**
     * This flag is true from onDetach until the next onAttach.
     */
    private boolean mReleased = false;

    /**
     * The controller is null when the host activity does not implement IEpdProductDetails, but the
     * menu callbacks require it to be non-null.
     */
    protected EpdProductDetailsController mController;
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mReleased = false;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mReleased = true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The product is closed only while still open, so a product already closed elsewhere is
        // not closed a second time.
        if(mProduct!=null && !mProduct.isClosed()){
            mProduct.close();
        }
        NookApplication.watchMemoryLeaks(this);
    }
    void jumpToPrevPage(){
    };
    void jumpToNextPage(){
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        FragmentActivity activity = getActivity();
        if(activity instanceof IEpdProductDetails)
            mController = ((IEpdProductDetails)activity).getEpdProductDetailsController();
        else
            mController = null;
    }
    @Override
    public void onResume(){
        super.onResume();

        // The error message is hidden only when it is not visible, so an error already on screen
        // survives a resume. An INVISIBLE message becomes GONE and stops taking up layout space.
        if(mRootView.findViewById(R.id.error_msg)!=null
                && mRootView.findViewById(R.id.error_msg).getVisibility() != View.VISIBLE){
            mRootView.findViewById(R.id.error_msg).setVisibility(View.GONE);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Make sure the menu is created only once
        if(isNeedToCreateOptionMenu(menu)){
            // When the share or profile item already exists, this block is skipped and the
            // MenuItem fields keep whatever values they held before.
            inflater.inflate(R.menu.product_details_action_bar, menu);
            mShare = menu.findItem(R.id.action_share);
            mProfile = menu.findItem(R.id.action_profile);
            mArchive = menu.findItem(R.id.action_archive);
            mUnarchive = menu.findItem(R.id.action_unarchive);
            mDelete = menu.findItem(R.id.action_delete);
            mAssignToShelves = menu.findItem(R.id.action_shelves);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Wishlist and search items are removed on every prepare, whichever component added them.
        menu.removeItem(R.id.action_wishlists);
        menu.removeItem(R.id.action_search);
        // The current item references, which may be null when this fragment did not inflate them,
        // are handed to the controller on every prepare.
        mController.setProductMenu(mShare, mProfile, mArchive, mUnarchive, mDelete, mAssignToShelves);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_profile) {
            final View view = mRootView;
            if (view != null) mController.showProfileAssignPopup(view);
        } else if (i == R.id.action_share) {
            // Share is consumed here only when feature 38 is absent. Otherwise it falls through to
            // super without any action.
            if (!NookApplication.hasFeature(38)) {
                mController.share();
                return true;
            }
        } else if (i == R.id.action_delete) {
            mController.showDeleteWarningDialog();
        } else if (i == R.id.action_shelves) {
            mController.onAssignToShelves();
        } else if (i == R.id.action_archive) {
            mController.onArchived();
        } else if (i == R.id.action_unarchive) {
            mController.onUnArchivedAndDownload();
        }
        // All branches except handled share reach this line, so their return value is whatever the
        // base implementation gives.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu counts as already built if either the share or the profile item is present.
     */
    private boolean isNeedToCreateOptionMenu(Menu menu) {
        return menu.findItem(R.id.action_share) == null
            && menu.findItem(R.id.action_profile) == null;
    }
    // Opens the Wi-Fi picker when offline, otherwise shows the cloud error message
    protected void goToCloudErrorScreen(){

        // When getActivity() is null, control reaches the error-text branch even if the device is
        // offline.
        if(getActivity() != null && !SystemUtils.isConnectedNoThrowable()){
            Intent wifiSettingsIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
            getActivity().startActivity(wifiSettingsIntent);
        }else{
            TextView errorMessage = null;
            if(mRootView!=null){
                // Progress and main panels are hidden first, so the error text is the only panel
                // left showing.
                prepareShowErrorView();
                errorMessage = (TextView) mRootView.findViewById(R.id.error_msg);
            }
            if(errorMessage!=null){
                errorMessage.setText(R.string.dialog_error_nook_cloud_network_msg);
                errorMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This no-op hook is called by GetProductTask after its onPostExecute, and subclasses override
     * it to consume the fetched holder.
     */
    protected void onFetchProduct(AbstractGetProductTask task, AbstractGetProductTask.ProductHolder holder){

    }

    /**
     * Because this class is an inner class, it calls back into this fragment instance when it
     * completes, whether or not the fragment is still attached.
     */
    private class GetProductTask extends AbstractGetProductTask{

        public GetProductTask(Context context, BnCloudRequestSvcManager handler, String ean,
                AbstractGetProductTask.ProductHolder holder) {
            super(context, handler, ean, holder);
        }

        @Override
        protected void onPostExecute(AbstractGetProductTask.ProductHolder result) {
            // The base post-processing of the holder finishes before the hook sees it.
            super.onPostExecute(result);
            onFetchProduct(this, result);
        }
    };

    protected void fetchProduct(Context context, BnCloudRequestSvcManager handler, String ean, final AbstractGetProductTask.ProductHolder result) {
        // The progress panel is shown before the task starts, and switching to the main or error
        // panel is left to the result handling.
        showProgressView();
        GetProductTask task = new GetProductTask(context, handler, ean, result);
        task.execute();
    }

    /**
     * The error text itself is untouched, so callers must make it visible. When mRootView is set,
     * both the progressing and main_view ids must exist in it.
     */
    protected void prepareShowErrorView() {
        if (mRootView != null) {
            View progressing = mRootView.findViewById(R.id.progressing);
            progressing.setVisibility(View.GONE);
            View mainView = mRootView.findViewById(R.id.main_view);
            mainView.setVisibility(View.GONE);
        }
    }

    /**
     * This helper requires the progressing, main_view and error_msg views to exist in mRootView.
     */
    protected void showMainView() {
        if (mRootView != null) {
            View progressing = mRootView.findViewById(R.id.progressing);
            progressing.setVisibility(View.GONE);
            View mainView = mRootView.findViewById(R.id.main_view);
            mainView.setVisibility(View.VISIBLE);
            View error = mRootView.findViewById(R.id.error_msg);
            error.setVisibility(View.GONE);
        }
    }

    /**
     * This is the inverse of showMainView: progress is shown while the main and error views are
     * hidden.
     */
    protected void showProgressView() {
        if (mRootView != null) {
            View progressing = mRootView.findViewById(R.id.progressing);
            progressing.setVisibility(View.VISIBLE);
            View mainView = mRootView.findViewById(R.id.main_view);
            mainView.setVisibility(View.GONE);
            View error = mRootView.findViewById(R.id.error_msg);
            error.setVisibility(View.GONE);
        }
    }

    protected String getEan() {
        Activity activity = getActivity();
        // The EAN comes only from a host implementing OnPageSelectedListener, and any other host
        // yields null.
        if (activity instanceof ProductDetailsPagerFragment.OnPageSelectedListener) {
            return ((ProductDetailsPagerFragment.OnPageSelectedListener)activity).getEan();
        } else {
            return null;
        }
    }

    protected String getTitle() {
        try {
            // Any exception along this chain, such as a null controller, holder or product,
            // results in null.
            return mController.getProductHolder().product.getTitle();
        } catch (Exception e) {
            return null;
        }
    }

    protected BnCloudRequestSvcManager getCloudRequestHandler() {
        Activity activity = getActivity();
        if (activity instanceof ShopCloudRequestActivity) {
            return ((ShopCloudRequestActivity)activity).getCloudRequestHandler();
        } else {
            return null;
        }
    }

    protected boolean isReleased() {
        // Every call is logged, including polling from async callbacks.
        Log.d(TAG, "isReleased = " + mReleased);
        return mReleased;
    }

    /**
     * Being static, this task holds no fragment reference and delivers its result only through the
     * Promise.
     */
    static class StaticGetProductTask extends AbstractGetProductTask {
        private Promise<AbstractGetProductTask.ProductHolder> mPromise;

        public static Promise<AbstractGetProductTask.ProductHolder> execute(Context context,
                BnCloudRequestSvcManager handler, String ean,
                AbstractGetProductTask.ProductHolder result) {
            Promise<AbstractGetProductTask.ProductHolder> p = new Promise<AbstractGetProductTask.ProductHolder>();
            // The task is started before the promise is returned, and the promise is resolved in
            // onPostExecute once super has run.
            new StaticGetProductTask(context, handler, ean, result, p).execute();
            return p;
        }

        StaticGetProductTask(Context context, BnCloudRequestSvcManager handler,
                String ean, AbstractGetProductTask.ProductHolder result,
                Promise<AbstractGetProductTask.ProductHolder> promise) {
            super(context, handler, ean, result);
            mPromise = promise;
        }

        @Override
        protected void onPostExecute(AbstractGetProductTask.ProductHolder result) {
            super.onPostExecute(result);
            mPromise.resolve(result);
        }
    };

    protected void showContextualMenu(String ean){
        // The previous product is closed before replacement, so at most one contextual-menu
        // product is open.
        if(mProduct!=null && !mProduct.isClosed()){
            mProduct.close();
        }
        // This is a blocking load on the calling thread. The next line casts the host to
        // ShopCloudRequestActivity and throws ClassCastException for any other activity.
        mProduct = Products.newPurchasableProductFromEanBlocking(getActivity(), ean, getCloudRequestHandler(), null);
        ((ShopCloudRequestActivity)getActivity()).getProductHandler().onShowContextMenu(mProduct);
    }

}

/*
 * Shows a product's customer reviews in a vertical layout, fetching them page by page through a
 * cloud review task and letting the user change the sort order from a spinner.
 * fetchCustomerReviews either starts a new GetCustomerReviewTask after emptying the container, or
 * asks the running task for its next page. When a cursor arrives, the adapter is created or given
 * the new cursor, and a background AsyncTask builds one view per new row into mTempReviewsMap.
 * Those views reach mReviewsContainer when the preload finishes, if addReviews was called or this
 * is a later page, or from addReviews itself if the preload had already finished. release cancels
 * whichever tasks exist, drops the adapter's cursor and sets a flag so that results arriving later
 * are closed instead of shown.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.widget.StringResourceArrayAdapter;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.cloud.AbstractGetCustomReviewsTask;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExpandedCustomerReviewsView extends LinearLayout {
    private static final String TAG = ExpandedCustomerReviewsView.class.getSimpleName();

    private Context mContext;
    private final LayoutInflater mInflater;
    private final Product mProduct;
    private final String mEan;
    private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;

    private LinearLayout mReviewsContainer;
    private Spinner mSortBySpinner;
    private TextView mCurrentSortType;
    private View mLoadingView;
    private View mErrorView;
    private View mLoadMoreView;

    private CustomerReviewsAdapter mCustomerReviewsAdapter;
    private GetCustomerReviewTask mGetCustomerReviewTask;
    /**
     * A value of -1 means the total is not known yet; addReviewsFromMap treats a negative total as
     * "more may exist" and shows the load-more view.
     */
    private int mTotalReviewCount = -1;

    /**
     * Written from the task callbacks and read by the load-more click handler, which ignores
     * clicks while this is InProgress.
     */
    private volatile ProductDetailsUtil.ReviewsLoadingState mStateRetrievingCustomerReviews = ProductDetailsUtil.ReviewsLoadingState.Initial;

    /**
     * Its ordinal is compared with spinner item ids and with column 1 of SORT_OPTIONS when the
     * spinner position is restored.
     */
    private GPBAppConstants.ReviewSortOrder mSortType = GPBAppConstants.ReviewSortOrder.MOST_HELPFUL;

    /**
     * Set by release; once true, onCursorObtained closes incoming cursors instead of binding them.
     */
    private boolean mReleased;

    private AsyncTask<Void, Void, Void> mAddPreloadReviewTask;

    /**
     * It is also the start position of the next preload, so each page builds views only for rows
     * past this count; a refresh resets it to 0.
     */
    private int mReviewsAdded; //number of reviews added while preloading

    /**
     * Keyed by adapter position; LinkedHashMap keeps insertion order, so the views are added to
     * the container in position order.
     */
    private Map<Integer, View> mTempReviewsMap = new LinkedHashMap<Integer, View>();

    /**
     * Once true, a finishing preload adds its own views; set by addReviews or by a preload that
     * starts past position 0.
     */
    boolean needAddViewDirectly = false;

    /**
     * Inflates the reviews layout into this view and looks up the container, spinner and header
     * text; no fetch starts until init is called.
     */
    public ExpandedCustomerReviewsView(Context context, Product product, BnCloudRequestSvcManager bncrSvcManager) {
        super(context);

        mContext = context;

        setOrientation(VERTICAL);
        mInflater = LayoutInflater.from(context);
        mProduct = product;
        mEan = product.getPurchaseableEan();
        mBnCloudRequestSvcManager = bncrSvcManager;
        mInflater.inflate(R.layout.product_details__customer_reviews, this, true);

        mReviewsContainer = ((LinearLayout) findViewById(R.id.reviews_container));
        mSortBySpinner = (Spinner) findViewById(R.id.sort_by);
        mCurrentSortType = (TextView) findViewById(R.id.current_sort_type);
    }

    /**
     * Starts a fetch only from the Initial or Error state, so calling init after a running or
     * successful fetch only rebuilds the sort spinner; both fetches use MOST_HELPFUL with refresh
     * set.
     */
    public void init() {
        if (mStateRetrievingCustomerReviews == ProductDetailsUtil.ReviewsLoadingState.Initial) {
            mReviewsContainer.addView(getLoadingView());
            fetchCustomerReviews(true, GPBAppConstants.ReviewSortOrder.MOST_HELPFUL);
        } else if (mStateRetrievingCustomerReviews == ProductDetailsUtil.ReviewsLoadingState.Error) {
            // reset the state and retry the fetch
            mStateRetrievingCustomerReviews = ProductDetailsUtil.ReviewsLoadingState.Success;
            fetchCustomerReviews(true, GPBAppConstants.ReviewSortOrder.MOST_HELPFUL);
        }

        setupRefineDropDown();
    }

    /**
     * Binds SORT_OPTIONS to the spinner and selects the row that matches mSortType; the listener
     * refetches only when the chosen id differs from mSortType.
     */
    private void setupRefineDropDown() {
        StringResourceArrayAdapter sortAdapter =
                new StringResourceArrayAdapter(mContext, R.layout.refine_menu_list_item, ProductDetailsUtil.SORT_OPTIONS);
        mSortBySpinner.setAdapter(sortAdapter);
        mSortBySpinner.setOnItemSelectedListener(mSortByOnSelectedListener);
        setCurrentRefinePosition(mSortType.ordinal(), ProductDetailsUtil.SORT_OPTIONS, mSortBySpinner);
        mSortBySpinner.setVisibility(VISIBLE);
    }

    /**
     * Selects the index whose second column equals value, e.g. value 2 selects the row {label, 2};
     * if several rows match the last one wins, and if none matches the selection is left as it
     * was.
     */
    private void setCurrentRefinePosition(int value, int[][] resourceArray, Spinner spinnerView) {
        for (int idx = 0; idx < resourceArray.length; idx++) {
            if (resourceArray[idx][1] == value) {
                spinnerView.setSelection(idx);
            }
        }
    }

    /**
     * A refresh, or having no task, adapter or cursor yet, starts over with a new task for the
     * given sort; otherwise the existing task is asked for its next page.
     */
    public void fetchCustomerReviews(boolean refresh, GPBAppConstants.ReviewSortOrder sortType) {
        // Pass "true" for refresh if we want to fetch the latest.
        // If not, we'll fetch the next page.
        if (refresh || mGetCustomerReviewTask == null || mCustomerReviewsAdapter == null || mCustomerReviewsAdapter.getCursor() == null) {
            if (mGetCustomerReviewTask != null) {
                mGetCustomerReviewTask.cancel(true);
            }
            mSortType = sortType;
            // Resetting to 0 makes the next preload build views from position 0 of the new cursor.
            mReviewsAdded = 0;
            // Removes reviews together with the loading, error and load-more views;
            // onPreCloudFetch adds the loading view back.
            mReviewsContainer.removeAllViews();
            mGetCustomerReviewTask = new GetCustomerReviewTask(getContext().getContentResolver(),
                    mBnCloudRequestSvcManager, mEan, sortType);
            mGetCustomerReviewTask.execute();
        } else {
            mGetCustomerReviewTask.fetchMoreResults();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Stops the preload, detaches the cursor, cancels the fetch and drops buffered views before
     * setting mReleased, so that a cursor delivered afterwards is closed in onCursorObtained.
     */
    public void release() {
        if (mAddPreloadReviewTask != null) {
            mAddPreloadReviewTask.cancel(true);
        }
        if (mCustomerReviewsAdapter != null) {
            mCustomerReviewsAdapter.changeCursor(null);
        }
        if (mGetCustomerReviewTask != null) {
            mGetCustomerReviewTask.cancel(true);
        }
        if(mTempReviewsMap!= null){
            mTempReviewsMap.clear();
        }
        mReleased = true;
    }

    /**
     * The spinner item id is used as a ReviewSortOrder ordinal, e.g. id 1 maps to values()[1];
     * choosing the sort already in mSortType causes no refetch.
     */
    private final AdapterView.OnItemSelectedListener mSortByOnSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mSortType.ordinal() != (int) id) {
                mSortType = GPBAppConstants.ReviewSortOrder.values()[(int) id];
                fetchCustomerReviews(true, mSortType);
                mCurrentSortType.setText(ProductDetailsUtil.SORT_OPTIONS[position][0]);
                setCurrentSortHeader();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Connects the callbacks of AbstractGetCustomReviewsTask to this view, updating the loading
     * state and the container's loading, error and load-more views as each page is requested and
     * delivered.
     */
    private class GetCustomerReviewTask extends AbstractGetCustomReviewsTask {
        public GetCustomerReviewTask(ContentResolver contentResolver, BnCloudRequestSvcManager bncrSvcManager,
                                     String ean, GPBAppConstants.ReviewSortOrder reviewSortOrder) {
            super(contentResolver, bncrSvcManager, ean, reviewSortOrder);
        }

        @Override
        protected void onCursorObtained(Cursor cursor) {
            mTotalReviewCount = getTotalReviewCount();

            // State becomes Success even when the result is then discarded because the task was
            // cancelled or the view released.
            mStateRetrievingCustomerReviews = ProductDetailsUtil.ReviewsLoadingState.Success;

            // A cancelled task or a released view must not bind the cursor, so the cursor is
            // closed here instead.
            if (!isCancelled() && !mReleased) {
                if (mCustomerReviewsAdapter == null) {
                    mCustomerReviewsAdapter = new CustomerReviewsAdapter(getContext(), mInflater, cursor, mBnCloudRequestSvcManager);
                } else {
                    mCustomerReviewsAdapter.changeCursor(cursor);
                }
                setCurrentSortHeader();
                // Builds views in the background for rows from mReviewsAdded onward.
                addPreloadReviewsTask();
                // The message is shown only when the adapter holds no rows; otherwise the empty
                // text is hidden.
                showResultsOrErrorText(R.string.pd_be_the_first_to_review);
            } else {
                if (cursor != null)
                    cursor.close();
            }
        }

        @Override
        protected void onPreCloudFetch() {
            // Marking InProgress makes the load-more button ignore clicks, and the load-more view
            // is replaced by the loading view at the bottom.
            mStateRetrievingCustomerReviews = ProductDetailsUtil.ReviewsLoadingState.InProgress;
            mReviewsContainer.removeView(mLoadMoreView);
            addLoadingView();
        }

        @Override
        protected void onError(CloudRequestError cre) {
            // The Error state lets a later init call retry the fetch.
            mStateRetrievingCustomerReviews = ProductDetailsUtil.ReviewsLoadingState.Error;

            mReviewsContainer.removeView(getLoadingView());

            // Detaching the view first keeps addView from failing on a child that already has a
            // parent.
            if (getErrorView().getParent() != null) {
                mReviewsContainer.removeView(getErrorView());
            }

            mReviewsContainer.addView(getErrorView());
            // With no rows bound, this removes the error view again and shows the error string in
            // the empty-text view instead; with rows shown, the error view stays at the bottom.
            showResultsOrErrorText(R.string.loading_error);
        }

        @Override
        protected void onPreExecute() {
            // Dropping the old cursor clears the adapter's rows, so counts read 0 until
            // onCursorObtained runs.
            mStateRetrievingCustomerReviews = ProductDetailsUtil.ReviewsLoadingState.InProgress;

            if (mCustomerReviewsAdapter != null) {
                mCustomerReviewsAdapter.changeCursor(null);
            }
        }
    }

    /**
     * With rows, formats showing_reviews_with_count using the adapter's row count and the total,
     * e.g. 20 and 57; otherwise uses the plain showing_reviews string.
     */
    private void setCurrentSortHeader() {

        if (hasReviews()) {
            mCurrentSortType.setText(getResources().getString(
                    R.string.showing_reviews_with_count,
                    getCustomerReviewCount(), getTotalReviewCount()));
        } else {
            mCurrentSortType.setText(getResources().getString(R.string.showing_reviews));
        }
    }

    /**
     * Zero rows also sets mTotalReviewCount to 0 and clears the loading and error views, so only
     * the message in pd_reviews_empty_txt remains.
     */
    private void showResultsOrErrorText(int errorTextId) {

        if (mCustomerReviewsAdapter != null && mCustomerReviewsAdapter.getCount() > 0) {
            findViewById(R.id.pd_reviews_empty_txt).setVisibility(View.GONE);
        } else {
            mTotalReviewCount = 0;
            mReviewsContainer.removeView(getLoadingView());
            mReviewsContainer.removeView(getErrorView());

            TextView errText = (TextView) findViewById(R.id.pd_reviews_empty_txt);
            errText.setVisibility(android.view.View.VISIBLE);
            errText.setText(errorTextId);
        }
    }

    public boolean hasReviews() {
        return (mCustomerReviewsAdapter != null && mCustomerReviewsAdapter.getCount() > 0);
    }

    public int getTotalReviewCount() {
        return mTotalReviewCount;
    }

    public int getCustomerReviewCount() {
        return (mCustomerReviewsAdapter != null) ? mCustomerReviewsAdapter.getCount() : 0;
    }

    public void addReviews() {
        // The map is filled only by the preload task, so a non-empty map means the task exists.
        // Views are added here only after that task finished. From now on, preloads (including one
        // still running) append their views themselves.
        needAddViewDirectly = true;
        if (mTempReviewsMap.size() != 0 &&
                mAddPreloadReviewTask.getStatus() == AsyncTask.Status.FINISHED) {
            addReviewsFromMap();
        }
    }

    /**
     * Moves the buffered views into the container in position order, then appends the load-more
     * view when the adapter holds fewer rows than the total or the total is unknown; e.g. 20 of 57
     * shows it, 57 of 57 does not.
     */
    private void addReviewsFromMap() {

        mReviewsContainer.removeView(getLoadingView());

        for (Integer i : mTempReviewsMap.keySet()) {
            mReviewsContainer.addView(mTempReviewsMap.get(i));
        }
        mTempReviewsMap.clear();

        if (mCustomerReviewsAdapter.getCount() < mTotalReviewCount || mTotalReviewCount < 0) {
            View loadMore = getLoadMoreView();
            if (loadMore.getParent() != null) { //if loadMoreView already there, remove it
                mReviewsContainer.removeView(loadMore);
            }
            mReviewsContainer.addView(loadMore);
        }
    }

    /**
     * Only one preload runs at a time: any previous one is cancelled before a new one starts from
     * mReviewsAdded.
     */
    private void addPreloadReviewsTask() {
        if (mAddPreloadReviewTask != null) {
            mAddPreloadReviewTask.cancel(true);
        }

        mAddPreloadReviewTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // E.g. after a first page of 20 rows and a second cursor with 40, start is 20 and
                // count is 40, so only rows 20 to 39 get views.
                int start = mReviewsAdded;
                int count = mCustomerReviewsAdapter.getCount();

                /*
                 * When preloading continues from a later page, the
                 * created views are added as soon as the task finishes.
                 */
                if (!needAddViewDirectly) {
                    needAddViewDirectly = start != 0 ? true : false;
                }

                for (int i = start; i < count; i++) {
                    // Stop once the task has been cancelled
                    if (isCancelled()) {
                        break;
                    }
                    // A failure while building a row view cancels the task, so the loop stops at
                    // the next check and onPostExecute does not run; views built so far stay in
                    // the map.
                    try {
                        View view = obtainView(mCustomerReviewsAdapter, i);
                        mTempReviewsMap.put(Integer.valueOf(i), view);
                        mReviewsAdded++;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception when create CustomerReviews " + e.getMessage());
                        e.printStackTrace();
                        cancel(true);
                    }
                }
                
                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                // Without the flag the views wait in the map until addReviews is called.
                if (needAddViewDirectly) {
                    addReviewsFromMap();
                }
            }
        };
        mAddPreloadReviewTask.execute();
    }

    /**
     * Asks the adapter for a fresh view, with no recycled view, for mReviewsContainer, and makes
     * sure its layout params are LinearLayout params by generating defaults or converting other
     * params.
     */
    private View obtainView(BaseAdapter adapter, int position) {

        // Obtain a new view for the position from the adapter.
        View child = adapter.getView(position, null, mReviewsContainer);
        ViewGroup.LayoutParams vlp = child.getLayoutParams();
        LinearLayout.LayoutParams lp;
        if (vlp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(vlp)) {
            lp = generateLayoutParams(vlp);
        } else {
            lp = (LinearLayout.LayoutParams) vlp;
        }

        child.setLayoutParams(lp);
        return child;
    }

    /**
     * Moves the loading view to the bottom of the container, detaching it first if it is already
     * attached.
     */
    private void addLoadingView() {
        View loading = getLoadingView();
        if (loading.getParent() != null) {
            mReviewsContainer.removeView(loading);
        }
        mReviewsContainer.addView(loading);
    }

    /**
     * Inflated once and reused; on later calls its visibility is set to INVISIBLE and then VISIBLE
     * before it is returned.
     */
    protected View getLoadingView() {

        if (mLoadingView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            mLoadingView = inflater.inflate(R.layout.list_loading, mReviewsContainer, false);
        } else {
            mLoadingView.setVisibility(INVISIBLE);
            mLoadingView.setVisibility(VISIBLE);
        }

        return mLoadingView;
    }

    /**
     * Inflated once without attaching, so callers decide where it is added.
     */
    protected View getErrorView() {

        if (mErrorView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            mErrorView = inflater.inflate(R.layout.list_error_loading, mReviewsContainer, false);
        }

        return mErrorView;
    }

    /**
     * Created once with its click handler; each call re-enables the button, which a click disables
     * while the next page loads.
     */
    protected View getLoadMoreView() {

        if (mLoadMoreView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            mLoadMoreView = inflater.inflate(R.layout.list_load_more, mReviewsContainer, false);
            final Button loadMoreButton = (Button) mLoadMoreView.findViewById(R.id.load_more);
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clicks during InProgress are ignored, so only one page request is made at a
                    // time.
                    if (mStateRetrievingCustomerReviews != ProductDetailsUtil.ReviewsLoadingState.InProgress) {
                        fetchCustomerReviews(false, mSortType);
                        loadMoreButton.setEnabled(false);
                        LocalyticsUtils.getInstance().pdpData.mCustomerReviewsExpanded = true;
                    }
                }
            });
        }

        mLoadMoreView.findViewById(R.id.load_more).setEnabled(true);
        
        return mLoadMoreView;
    }
}

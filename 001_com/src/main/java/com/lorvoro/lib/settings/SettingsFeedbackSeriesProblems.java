/*
 * Lets the user pick library items whose series grouping is wrong, rewrites their series IDs in
 * the product store, and returns a text report to the caller. The intent's "group" flag picks the
 * mode. Grouping moves items onto the most common nonzero series among the picks. Ungrouping sets
 * the series ID to 0 for items picked from stack rows. On save, a background task builds the
 * report and splits the picks by product type, and customizeStacks runs editStack once per type.
 * One series-correction analytics event is sent per reported item, all sharing one attribute map.
 * The UI thread then sets the result and finishes.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.view.BulkManageContentActivity;
import com.lorvoro.lib.library.view.ItemsAdapter;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.LocalyticsUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SettingsFeedbackSeriesProblems extends BulkManageContentActivity {
    private static final String TAG = SettingsFeedbackCategoryProblems.class.getSimpleName();
    private Profile.ProfileInfo mCurrentProfile;
    /**
     * Read once from the "group" intent extra. False means ungroup. It controls the query, the
     * series edits and the Action attribute.
     */
    private boolean isGroup = false;
    /**
     * One map is reused for every event. Action is set once in onCreate, the Suggested keys by the
     * last editStack call, and the product keys for each event.
     */
    private Map<String, String> mSeriesCorrectionEventAttributes;
    /**
     * Reset to 0 at the start of each editStack call. After customizeStacks it holds the value
     * from whichever type group was processed last.
     */
    private int maxSeriesId=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isGroup = this.getIntent().getBooleanExtra("group", false);
        mSeriesCorrectionEventAttributes = new HashMap<String, String>();
        mSeriesCorrectionEventAttributes.put("Action", (isGroup) ? "SERIES_GROUP" : "SERIES_UNGROUP");
    }

    @Override
    public Profile.ProfileInfo onCreateBlocking() {
        mCurrentProfile = Profile.getCurrentProfileInfo(getContentResolver());
        return mCurrentProfile;
    }

    @Override
    protected void onCreateFg() {
    }

    @Override
    protected void onSave() {
        showSaving();

        final Collection<Product> deletes = mItemsAdapter.getDeletes();

        final Collection<Product> adds = mItemsAdapter.getAdds();

        final StringBuilder bookData = new StringBuilder();

        Log.d(TAG, "onSave: deletes=" + deletes.size() + " adds=" + adds.size());

        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
                // Groups the picks by the string from getProductType, so books, comics and other
                // types get their series fixed separately.
                final HashMap<String, ArrayList<Product>> productsMediaTypeMap = new HashMap<String, ArrayList<Product>>();
                // -1 means unset. It takes the series ID of the first product whose ID is not
                // negative. For picks in series 7 then 9, analytics gets 7.
                int seriesId = -1;
                for (Product product : adds) {
                    bookData.append("\n\n");
                    bookData.append(product.getTitle());
                    bookData.append("\n");
                    bookData.append(String.format(getString(R.string.by_author_), product.getAuthor()));
                    bookData.append("\n");
                    bookData.append(String.format(getString(R.string.feedback_category_problems_data_series),
                            (product.getSeriesTitle() != null)? product.getSeriesTitle() : ""));
                    bookData.append("\n");
                    bookData.append(String.format(getString(R.string.feedback_category_problems_data_ean),
                            product.getEan()));
                    bookData.append("\n");
                    bookData.append(String.format(getString(R.string.feedback_category_problems_data_sid),
                            product.getSeriesId(), product.getSeriesNumber()));


                    String type = getProductType(product);
                    // The list is changed in place. The put just stores the same list again.
                    if(productsMediaTypeMap.containsKey(type)) {
                        ArrayList<Product> mediaTypeFilteredProducts = productsMediaTypeMap.get(type);
                        mediaTypeFilteredProducts.add(product);
                        productsMediaTypeMap.put(type, mediaTypeFilteredProducts);
                    }
                    else {
                        ArrayList<Product> mediaTypeFilteredProducts = new ArrayList<Product>();
                        mediaTypeFilteredProducts.add(product);
                        productsMediaTypeMap.put(type, mediaTypeFilteredProducts);
                    }


                    if(seriesId < 0)
                        seriesId = product.getSeriesId();
                }

                if(seriesId >= 0)
                    LocalyticsUtils.getInstance().sendFeedBackData.mSeriesId = seriesId;

                // Updates the database and sets the Suggested Series attributes before any event
                // is sent.
                customizeStacks(productsMediaTypeMap);

                // Products already in the largest series are not reported
                for (Product product : adds) {
                    // Items already in maxSeriesId are skipped, because their series did not
                    // change. When maxSeriesId is 0 (ungroup mode, or no nonzero series found),
                    // every pick is reported.
                    if(product.getSeriesId() != maxSeriesId || maxSeriesId == 0) {
                        populateSeriesCorrectionAttributesMap(product);
                        LocalyticsUtils.reportSeriesCorrectionEvent(mSeriesCorrectionEventAttributes);
                    }
                }

                // Every deselected item is reported too.
                for (Product product : deletes) {
                    populateSeriesCorrectionAttributesMap(product);
                    LocalyticsUtils.reportSeriesCorrectionEvent(mSeriesCorrectionEventAttributes);
                }

                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = SettingsFeedbackSeriesProblems.this.getIntent();
                        intent.putExtra("BookData", bookData.toString());
                        SettingsFeedbackSeriesProblems.this.setResult(Activity.RESULT_OK, intent);

                        SettingsFeedbackSeriesProblems.this.finish();
                    }
                });
            }
        });


    }

    /**
     * Overwrites the product keys in the shared map before each event. Sales rank is always sent
     * as "0".
     */
    private void populateSeriesCorrectionAttributesMap(final Product product) {
        mSeriesCorrectionEventAttributes.put("Product Author", product.getAuthor());
        mSeriesCorrectionEventAttributes.put("Product EAN", product.getEan());
        mSeriesCorrectionEventAttributes.put("Product Publisher", product.getPublisher());
        mSeriesCorrectionEventAttributes.put("Product Title", product.getTitle());
        mSeriesCorrectionEventAttributes.put("Product Type", getProductType(product));
        mSeriesCorrectionEventAttributes.put("Product Sales Rank", "0");
        mSeriesCorrectionEventAttributes.put("Current Series ID", String.valueOf(product.getSeriesId()));
        mSeriesCorrectionEventAttributes.put("Current Series Title", product.getSeriesTitle());
        mSeriesCorrectionEventAttributes.put("Current Series Number", String.valueOf(product.getSeriesNumber()));
    }

    /**
     * Type 1 with format code KA, RV, RW, RY or RZ maps to "COMIC". Any other product gets the
     * name of its ProductView2.ProductType.
     */
    private String getProductType(Product product) {
        int type = product.getProductType();
        String formatCode = product.getFormatCode();

        String productType = "";
        // Books with these format codes are reported as comics
        if(type == 1
                && (formatCode.equals("KA")
                || formatCode.equals("RV")
                || formatCode.equals("RW")
                || formatCode.equals("RY")
                || formatCode.equals("RZ")))
                productType = "COMIC";
        else
                productType = ProductView2.ProductType.from(type).toString();

        return productType;
    }

    /**
     * Runs editStack once per type group. The order follows HashMap iteration, which decides which
     * group sets maxSeriesId and the Suggested attributes last.
     */
    private void customizeStacks(HashMap<String, ArrayList<Product>> products) {
        for (String productType : products.keySet()) {
            ArrayList<Product> mediaTypeFilteredProducts = products.get(productType);
            editStack(mediaTypeFilteredProducts);
        }
    }

    /**
     * Counts each series ID's EANs in one pass, skipping items titled ePeriodical or NOOKapps. In
     * group mode it tracks the nonzero series with the most items. A tie stays with the series
     * that reached the count first, because the test is strictly less-than. Example: series 5, 5,
     * 8 give counts 1, 2, 1, so series 5 and its title win.
     */
    private void editStack(ArrayList<Product> products) {
        String suggestedSeriesTitle = "NA";
        int suggestedSeriesID = 0;
        int maxCount = 0;
        maxSeriesId = 0;


        HashMap <Integer, ArrayList<String>> seriesIdWithEan = new HashMap<Integer, ArrayList<String>>();
        for(Product product : products)
        {
            int seriesId = product.getSeriesId();
            String seriesTitle = product.getSeriesTitle();
            if("ePeriodical".equals(seriesTitle)|| "NOOKapps".equals(seriesTitle))
                continue;

            int count = 0;
            ArrayList<String> eans = null;
            if(seriesIdWithEan.containsKey(seriesId)) {
                eans = seriesIdWithEan.get(seriesId);
                // The count is the number of EANs already recorded for this series plus the one
                // about to be added.
                count = eans.size() + 1;
            }
            else {
                eans = new ArrayList<String>();
                count = 1;
            }
            eans.add(product.getEan());
            seriesIdWithEan.put(seriesId, eans);
            if(isGroup && seriesId != 0)
            {
                if(maxCount < count)
                {
                    maxCount = count;
                    maxSeriesId = seriesId;
                    suggestedSeriesTitle = seriesTitle;
                }
            }
        }

        if(isGroup) {
            // Rewrites only when the picks span two or more series IDs. If everything is already
            // in one series, no rows are updated.
            if(seriesIdWithEan.size() > 1 && maxSeriesId > 0) {//if there are least two entries with different series ID and max series ID > 0
                editSeriesId(seriesIdWithEan, maxSeriesId);
                suggestedSeriesID = maxSeriesId;
            }
            // If no pick has a nonzero series, nothing is written and the suggestion is UNKNOWN
            // with ID 0.
            if(maxSeriesId == 0) {//If maxSeriesId is 0 then we need to provide title as Unknown
                suggestedSeriesTitle = "UNKNOWN";
                suggestedSeriesID = 0;
            }
        }
        else
        {
            // Ungroup sends every EAN not already in series 0 to series 0, and the suggestion
            // becomes NONE.
            editSeriesId(seriesIdWithEan, 0);
            suggestedSeriesTitle = "NONE";
            suggestedSeriesID = 0;
        }
        mSeriesCorrectionEventAttributes.put("Suggested Series Title", suggestedSeriesTitle);
        mSeriesCorrectionEventAttributes.put("Suggested Series ID", String.valueOf(suggestedSeriesID));
    }

    private void editSeriesId(HashMap <Integer, ArrayList<String>> eans, int finalSeriesId)
    {
        Iterator<Map.Entry<Integer, ArrayList<String>>> it = eans.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ArrayList<String>> pair = it.next();
            // The Integer key is unboxed, so this compares values. EANs already in the target
            // series are not updated.
            if(pair.getKey() != finalSeriesId)
                for(String ean : pair.getValue())
                    editSeriesId(ean, finalSeriesId);
        }
    }

    private void editSeriesId(String ean, int finalSeriesId)
    {
        final ContentResolver cr = this.getContentResolver();
        ContentValues values = new ContentValues();
        // Sets the seriesId column on every product row matching this EAN in the sync-in products
        // URI.
        values.put("seriesId", finalSeriesId);

        Uri uri = PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_SYNC_IN;
        try {
            //update to database
            int  numRows = cr.update(uri, values, "ean=?", new String[]{ean});
            Log.d(TAG , "Rows updated" + numRows);
        } catch (Exception e){
            // A failed update is printed, and the caller goes on to the next EAN.
            e.printStackTrace();
        }
    }
    @Override
    protected CharSequence getActivityTitle() {
        return getString(R.string.nook_app_feedback_series_problems);
    }

    @Override
    protected ItemsAdapter createItemsByCategoryAdapter(ItemsAdapter.OnChangedCountListener listener, Profile.ProfileInfo currentProfileInfo, LibraryItemCursor c, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType )
    {
        SeriesProblemsAdapter newAdapter = new SeriesProblemsAdapter(SettingsFeedbackSeriesProblems.this, c, mediaType, sortType, listener);
        return newAdapter;
    }
    @Override
    public LibraryItemCursor query(LibraryDao dao, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        // Group mode lists items with stacks. Ungroup mode adds the STACKS_ONLY filter, so only
        // stack rows can be picked.
        return (isGroup) ? dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITH_STACKS)
                : dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITH_STACKS, LibraryDao.DaoExtraFilter.STACKS_ONLY);
    }

    @Override
    public boolean hasMarkAllCheckBox() {
        // No mark-all checkbox. Items must be picked one by one.
        return false;
    }

    @Override
    public LibraryConstants.MediaType[] getMediaTypes() {
        // Only books, comics and archived items are offered for series fixes.
        return new LibraryConstants.MediaType[]{
                LibraryConstants.MediaType.BOOKS,  LibraryConstants.MediaType.COMICS, LibraryConstants.MediaType.ARCHIVED
        };
    }

}

/*
 * Lets the user pick books, comics or kids titles (or whole stacks), then either moves them to one
 * shared series id or clears their series id, depending on the isGroup flag given to the
 * constructor. getProductInfo turns each row into an ItemInfo snapshot or, for a stack, a
 * StackQueryInfo that is queried again at edit time. executeEditInBackground expands these into
 * ItemInfo objects, buckets them by product type and calls editStack once per bucket. editStack
 * rewrites seriesId through the content resolver and reports a series-correction event for each
 * affected product. The newline-joined descriptions of all processed items come back as the
 * "BookData" extra of getResultIntent, which is set only once executeEditInBackground has run.
 */
package com.lorvoro.lib.library.manage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseIntArray;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.ProductInfoUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants$MediaType;
import com.lorvoro.lib.library.LibraryConstants$SortType;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.LocalyticsUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore$Docs$Products;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SelectFeedbackSeriesInterface implements ManageContentInterface {
    private final LibraryConstants$MediaType[] desiredMediaType = new LibraryConstants$MediaType[] {
            LibraryConstants$MediaType.BOOKS,
            LibraryConstants$MediaType.COMICS,
            LibraryConstants$MediaType.KIDS
    };

    private final LibraryConstants$SortType[] desiredSortType = new LibraryConstants$SortType[] {
            LibraryConstants$SortType.MOST_RECENT,
            LibraryConstants$SortType.TITLE,
            LibraryConstants$SortType.AUTHOR
    };

    /**
     * Null until executeEditInBackground calls setResultIntent; each run replaces it with a new
     * Intent.
     */
    private Intent resultIntent;
    /**
     * True groups the selection under one series id and reports SERIES_GROUP; false clears series
     * ids and reports SERIES_UNGROUP. The flag also changes the query filters and whether
     * editStack counts series at all.
     */
    private final boolean isGroup;

    /**
     * One map shared by all reports: createAttributesMapAndReport overwrites the same twelve keys
     * before each send, so every event carries the full set of values for the latest product.
     */
    private Map<String, String> mSeriesCorrectionEventAttributes = new HashMap<String, String>();

    public SelectFeedbackSeriesInterface(boolean isGroup) {
        this.isGroup = isGroup;
    }

    @Override
    public boolean supportSelectAll() {
        return false;
    }

    @Override
    public boolean isContentInitSelected(Product product) {
        return false;
    }

    @Override
    public boolean supportMultiSelect() {
        return true;
    }

    @Override
    public boolean supportShowSampleFilter() {
        return false;
    }

    @Override
    public boolean supportShowDownloadItemOnlyFilter() {
        return false;
    }

    @Override
    public boolean supportShowInShelfFilter() {
        return false;
    }

    @Override
    public LibraryBaseViewModel.TitlesType getInitialType() {
        return LibraryBaseViewModel.TitlesType.ALL;
    }

    @Override
    public LibraryConstants$SortType getDefaultSortType() {
        return null;
    }

    @Override
    public LibraryConstants$MediaType[] getDesiredMediaType() {
        return desiredMediaType;
    }

    @Override
    public LibraryConstants$SortType[] getDesiredSortType() {
        return desiredSortType;
    }

    @Override
    public String getActionString(int selectedCount) {
        return NookApplication.getContext().getString(R.string.button_ok);
    }

    @Override
    public boolean isShowingProductTitle() {
        return false;
    }

    @Override
    public String getExtraInfo(HashMap<String, Object> productActionInfo) {
        return null;
    }

    @Override
    public boolean isProfileBased() {
        return true;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public Object getProductInfo(Product product, LibraryConstants$MediaType queryMediaType, LibraryConstants$SortType querySortType) {
        // Stacks are not expanded here; their query parameters and main author are kept so
        // categoryItemInfoFromStack can fetch the stack's members at edit time. Plain items become
        // an ItemInfo snapshot right away.
        if(product.isStack()) {
            return new StackQueryInfo(queryMediaType, querySortType, product.getStackSelector(),
                    product.getMainAuthorFirstName(), product.getMainAuthorLastName());
        }
        else {
            return createProductItemInfo(product);
        }
    }

    @Override
    public int getMinLimitCount() {
        return -1;
    }

    @Override
    public int getMaxLimitCount() {
        return -1;
    }

    @Override
    public void showLimitMessage(boolean selected) {
    }

    @Override
    public void getConfirmDialog(Context context, Product product, DialogInterface.OnClickListener listener) {
        // no confirm dialog
    }

    @Override
    public boolean hasConfirmDialog() {
        //no confirm dialog. return false
        return false;
    }

    @Override
    public int getUnQueriedSelectedCount(int selectedCount) {
        return 0;
    }

    @Override
    public Cursor queryContentInBackground(LibraryDao dao, Profile.ProfileInfo profile, LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType) {
        // Both modes include stack rows and exclude deleted items; ungrouping adds STACKS_ONLY, so
        // the rows it offers are narrowed by that filter.
        if(isGroup) {
            return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITH_STACKS,
                    new LibraryDao.ExtraFilter[] {LibraryDao.DaoExtraFilter.NOT_DELETED});
        }
        else {
            return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(), LibraryDao.DaoQueryType.WITH_STACKS,
                    new LibraryDao.ExtraFilter[] {LibraryDao.DaoExtraFilter.STACKS_ONLY,
                    LibraryDao.DaoExtraFilter.NOT_DELETED});
        }
    }

    @Override
    public int executeEditInBackground(Context context, LibraryDao dao, Profile.ProfileInfo profile,
                                       HashMap<String, Object> extraInfo, HashMap<String, Object> productInfo,
                                        Set<String> eansToSelect, Set<String> eansToRemove) {
        StringBuilder descriptionBuilder = new StringBuilder();
        HashMap<String, ArrayList<ItemInfo>> goodFMTProducts = new HashMap<String, ArrayList<ItemInfo>>();

        // Stays -1 if no item yields a non-negative series id, in which case the analytics series
        // id is left untouched.
        int foundSeriesId = -1;

        // Each selected EAN is looked up in productInfo, which holds what getProductInfo returned
        // for it; an EAN with no entry, or with another object type, is skipped and adds nothing
        // to the description or the buckets.
        for(String ean : eansToSelect) {
            int seriesId = -1;

            Object productObj = productInfo.get(ean);
            if(productObj instanceof ItemInfo) {
                seriesId = categoryItemInfo((ItemInfo)productObj, descriptionBuilder, goodFMTProducts);
            }
            else if (productObj instanceof StackQueryInfo) {
                StackQueryInfo stackQueryInfo = (StackQueryInfo)productObj;
                seriesId = categoryItemInfoFromStack(stackQueryInfo, dao, descriptionBuilder, goodFMTProducts);
            }

            // keep the first valid seriesId
            if(foundSeriesId < 0 && seriesId >= 0) {
                foundSeriesId = seriesId;
            }
        }

        //Report Feedback Series ID to LocalyticsUtils
        if(foundSeriesId >= 0) {
            LocalyticsUtils.getInstance().sendFeedBackData.mSeriesId = foundSeriesId;
        }

        // Series ids are rewritten per product-type bucket, so a comic and a book in the same
        // selection are never moved into the same series.
        customizeStacks(goodFMTProducts);

        // Each description ends with a newline, e.g. two items give "descA\ndescB\n". The method
        // returns 0 whatever happened above.
        setResultIntent(descriptionBuilder.toString());
        return 0;
    }

    @Override
    public Intent getResultIntent() {
        return resultIntent;
    }

    @Override
    public void done() {
        // no-op
    }

    @Override
    public boolean isContentSuggested(Product product) {
        return false;
    }

    private void setResultIntent(String result) {
        resultIntent = new Intent();
        resultIntent.putExtra("BookData", result);
    }

    /**
     * Product type 1 with one of these five format codes is labelled COMIC; every other product
     * takes the name of its ProductView2.ProductType. The label is both the bucket key in
     * goodFMTProducts and the reported Product Type.
     */
    private String getProductType(Product product) {
        int productType = product.getProductType();
        String formatCode = product.getFormatCode();
        if(productType == 1 && (
                "KA".equals(formatCode) || "RV".equals(formatCode) || "RW".equals(formatCode) || "RY".equals(formatCode) || "RZ".equals(formatCode))){
            return "COMIC";
        }

         return ProductView2.ProductType.from(productType).toString();
    }

    private int categoryItemInfoFromStack(StackQueryInfo stackQueryInfo, LibraryDao dao, StringBuilder descriptionBuilder,
                                          HashMap<String, ArrayList<ItemInfo>> goodFMTProducts) {
        int foundSeriesId = -1;
        LibraryItemCursor subItemCursor = null;
        try {
            // Re-runs the sub-stack query the stack row stands for, using the stored media type,
            // selector, sort and author names, and categorizes each member as if it had been
            // selected on its own.
            subItemCursor = dao.querySubStackItemSet(stackQueryInfo.mediaType.getDaoMediaType(),
                    stackQueryInfo.stackSelector,
                    stackQueryInfo.sortType.getDaoSortType(),
                    stackQueryInfo.authorFirstName,
                    stackQueryInfo.authorLastName);


            for (int i=0; i < subItemCursor.getCount(); i++) {
                // Members are read by position, so each Product is built from the cursor row at
                // index i.
                Product subItem = Products.newParcelableLockerProductFromCursorAtPosition(subItemCursor, i);
                int seriesId = categoryItemInfo(createProductItemInfo(subItem), descriptionBuilder, goodFMTProducts);

                // keep the seriesId of the first sub item
                if(foundSeriesId < 0) {
                    // Assigns while the stored value is still negative, so a member with a
                    // negative id is replaced by a later one; the result is the first non-negative
                    // id, or the last id if none is non-negative.
                    foundSeriesId = seriesId;
                }
            }
        } catch (Exception e) {
            // ignored; the series id found so far is returned
        } finally {
            // The cursor is closed whether the loop finishes or an exception ends it early.
            if(subItemCursor != null) {
                subItemCursor.close();
            }
        }

        return foundSeriesId;
    }

    private ItemInfo createProductItemInfo(Product product) {
        return new ItemInfo(ProductInfoUtils.getBookDataAsString(NookApplication.getContext(), product, null),
                            product.getAuthor(), product.getEan(), product.getPublisher(),
                            product.getTitle(), getProductType(product), product.getSeriesId(),
                            product.getSeriesTitle(), product.getSeriesNumber());
    }

    /**
     * Adds the item's description to the result text, appends the item to the list for its product
     * type (creating that list on first use) and returns its series id so the caller can track the
     * first valid one.
     */
    private int categoryItemInfo(ItemInfo itemInfo, StringBuilder descriptionBuilder, HashMap<String, ArrayList<ItemInfo>> goodFMTProducts) {
        descriptionBuilder.append(itemInfo.description);
        descriptionBuilder.append("\n");

        String goodFMT = itemInfo.productType;
        if(goodFMTProducts.containsKey(goodFMT)) {
            ArrayList<ItemInfo> items = goodFMTProducts.get(goodFMT);
            items.add(itemInfo);
            goodFMTProducts.put(goodFMT, items);
        }
        else {
            ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
            items.add(itemInfo);
            goodFMTProducts.put(goodFMT, items);
        }

        return itemInfo.seriesId;
    }

    private void customizeStacks(HashMap<String, ArrayList<ItemInfo>> goodFmtProductsSeriesTitlesInfo) {
        Collection<ArrayList<ItemInfo>> productsToCheck = goodFmtProductsSeriesTitlesInfo.values();
        for(ArrayList<ItemInfo> products : productsToCheck) {
            editStack(products);
        }
    }

    /**
     * Chooses one target series for a product-type bucket and writes it. In group mode it counts
     * items per series id and pins the non-zero id with the highest count; in ungroup mode it
     * writes 0 to every collected item. Example: ids 7, 7, 3, 0 give counts 7→2, 3→1, 0→1, so 7
     * wins and all four EANs are set to 7.
     */
    private void editStack(ArrayList<ItemInfo> products) {
        final String DEFAULT_UNGROUPED_TITLE = "NONE";
        final String DEFAULT_UNKNOWN_TITLE = "UNKNOWN";
        final String PERIODICAL_TITLE = "ePeriodical";
        final String APPS_TITLE = "NOOKapps";

        final int UNDEFINED_SERIES_ID = 0;
        final String NON_SERIES_TITLE = "NA";

        ArrayList<String> newDisplaySeries = new ArrayList<String>();
        SparseIntArray seriesData = new SparseIntArray();

        int pinSeriesId = UNDEFINED_SERIES_ID;
        String pinSeriesTitle = NON_SERIES_TITLE;
        int winnerCount = 0;

        for(ItemInfo productInfo : products) {
            // In ungroup mode every id is treated as 0, and seriesData is never filled, so no pin
            // is chosen.
            int seriesId = isGroup ? productInfo.seriesId : UNDEFINED_SERIES_ID;
            String seriesTitle = productInfo.seriesTitle;
            if(PERIODICAL_TITLE.equals(seriesTitle) || APPS_TITLE.equals(seriesTitle)) {
                continue;     //ignore selections for periodicals and apps
            }

            // Only items that pass the periodical/app check are collected for the database update;
            // the report loop below still visits every item in the bucket.
            newDisplaySeries.add(productInfo.ean);
            if(isGroup) {
                // SparseIntArray.get returns 0 for an unseen key, so the first item of a series
                // stores a count of 1.
                int count = seriesData.get(seriesId) + 1;
                seriesData.put(seriesId, count);
                // With a strict comparison, on a tie the series that reached the count first keeps
                // the pin, along with the title of the item that set it. Id 0 is counted but can
                // never win.
                if(seriesId != UNDEFINED_SERIES_ID && winnerCount < count) {
                    pinSeriesTitle = seriesTitle;
                    pinSeriesId = seriesId;
                    winnerCount = count;
                }
            }
        }

        if(isGroup) {
            final int totalSeries = seriesData.size();
            // No update when only one distinct id was counted (the items already agree), or when
            // no positive id won, e.g. every item had id 0.
            if(totalSeries > 1 && pinSeriesId > 0) {  //update series id as needed, except for undefined series
                editSeriesId(newDisplaySeries, pinSeriesId);
            }
            if(pinSeriesId == UNDEFINED_SERIES_ID) {
                // Reached when every counted item had id 0, so the reports suggest series 0 with
                // this placeholder title.
                pinSeriesTitle = DEFAULT_UNKNOWN_TITLE;
            }
        }
        else {    //ungroup
            // Clears the series of every collected item; the reports then suggest id 0 with the
            // title NONE.
            editSeriesId(newDisplaySeries, UNDEFINED_SERIES_ID);
            pinSeriesId = UNDEFINED_SERIES_ID;
            pinSeriesTitle = DEFAULT_UNGROUPED_TITLE;
        }

        // Reports are sent even when no database update was made for this bucket.
        for(ItemInfo productInfo : products) {
            createAttributesMapAndReport(productInfo, pinSeriesId, pinSeriesTitle);
        }
    }

    /**
     * Writes newSeriesId to the seriesId column of each product row whose ean is in the list,
     * through the sync-in products URI. FormatUtils escapes the EANs into a comma-separated SQL
     * list. An update failure is printed and swallowed, so editStack still goes on to send its
     * reports.
     */
    private void editSeriesId(ArrayList<String> selectedProductsId, int newSeriesId) {
        final ContentResolver resolver = NookApplication.getContext().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("seriesId", Integer.valueOf(newSeriesId));

        // build the ean query
        final String whereClause = new StringBuilder()
                .append("ean")
                .append(" IN (")
                .append(FormatUtils.toSqlEscapeCommaSeparatedString(selectedProductsId))
                .append(')')
                .toString();

        final Uri updateEanUri = PeldaVexStore$Docs$Products.EXTERNAL_CONTENT_URI_SYNC_IN;

        try {
            resolver.update(updateEanUri, cv, whereClause, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void createAttributesMapAndReport(ItemInfo changedProduct, int pinSeriesId, String pinSeriesTitle) {
        // Products already in the pinned series are not reported unless the pin is 0; in ungroup
        // mode the pin is always 0, so every product is reported.
        if(changedProduct.seriesId == pinSeriesId && pinSeriesId != 0) {
            return;
        }

        // Action
        mSeriesCorrectionEventAttributes.put("Action", isGroup ? "SERIES_GROUP" : "SERIES_UNGROUP");

        // Suggested Series Title
        mSeriesCorrectionEventAttributes.put("Suggested Series Title", pinSeriesTitle);

        // Suggested Series ID
        mSeriesCorrectionEventAttributes.put("Suggested Series ID", String.valueOf(pinSeriesId));

        // Product Author
        mSeriesCorrectionEventAttributes.put("Product Author", changedProduct.author);

        // Product EAN
        mSeriesCorrectionEventAttributes.put("Product EAN", changedProduct.ean);

        // Product Publisher
        mSeriesCorrectionEventAttributes.put("Product Publisher", changedProduct.publisher);

        // Product Title
        mSeriesCorrectionEventAttributes.put("Product Title", changedProduct.title);

        // Product Type
        mSeriesCorrectionEventAttributes.put("Product Type", changedProduct.productType);

        // Product Sales Ranking
        mSeriesCorrectionEventAttributes.put("Product Sales Rank", "0");

        // Current Series ID
        mSeriesCorrectionEventAttributes.put("Current Series ID", String.valueOf(changedProduct.seriesId));

        // Current Series Title
        mSeriesCorrectionEventAttributes.put("Current Series Title", changedProduct.seriesTitle);

        // Current Series Number
        mSeriesCorrectionEventAttributes.put("Current Series Number", String.valueOf(changedProduct.seriesNumber));

        // The shared map itself is passed, holding the values just written for this product.
        LocalyticsUtils.reportSeriesCorrectionEvent(mSeriesCorrectionEventAttributes);
    }

    /**
     * Deferred query for a stack row, stored by getProductInfo and run later by
     * categoryItemInfoFromStack.
     */
    class StackQueryInfo {
        public final LibraryConstants$MediaType mediaType;
        public final LibraryConstants$SortType sortType;
        public final String stackSelector;
        public final String authorFirstName;
        public final String authorLastName;

        public StackQueryInfo(LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType, String selector, String firstName, String lastName) {
            this.mediaType = mediaType;
            this.sortType = sortType;
            this.stackSelector = selector;
            this.authorFirstName = firstName;
            this.authorLastName = lastName;
        }
    }

    /**
     * Immutable snapshot of the product fields needed for bucketing, the result description and
     * the series-correction report.
     */
    class ItemInfo {
        public final String description;
        public final String author;
        public final String ean;
        public final String publisher;
        public final String title;
        public final String productType;
        public final int seriesId;
        public final String seriesTitle;
        public final int seriesNumber;

        public ItemInfo(String desc, String author, String ean, String publisher, String title,
                 String pType, int seriesId, String seriesTitle, int seriesNumber) {

            description = desc;
            this.author = author;
            this.ean = ean;
            this.publisher = publisher;
            this.title = title;
            productType = pType;
            this.seriesId = seriesId;
            this.seriesTitle = seriesTitle;
            this.seriesNumber = seriesNumber;
        }
    }

}

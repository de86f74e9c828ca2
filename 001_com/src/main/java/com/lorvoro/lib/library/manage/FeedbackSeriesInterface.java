/*
 * Turns a user's checked library items into series feedback. The library list is filled through
 * queryCursor and createItemTag, which attaches a StackQuery to each stack row. applyFeedback
 * later expands each checked stack through processStack, or loads a single product, into
 * ProductRecord entries grouped by product category, and collects their sort names along the way.
 * assignSeries then handles each group: it either rewrites every item to the most common nonzero
 * series id (grouping mode) or clears the series id to 0 (ungrouping mode), and it reports records
 * whose series changes or is unknown to analytics. The sort names end up in the intent returned by
 * getResultIntent.
 */
package com.lorvoro.lib.library.manage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import data.LibraryDataSource;
import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.util.SortNameHelper;
import com.bn.nook.util.VersionComparer;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.WrappedCursorHolder;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.AnalyticsManager;
import com.peldavex.entity.ProductDTOKey;

import provider.BookProvider;

import com.lorvoro.app.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Selection mode used for series feedback. Items cannot be selected one by one here, since
 * isSelectable and isKeyChecked return false, and the list offers books, comics and kids sections
 * with three sort orders.
 */
public class FeedbackSeriesInterface implements ContentSelectInterface {
    private final LibrarySection[] mediaTypes;
    private final LibrarySortType[] sortTypes;
    /**
     * Set at construction. True groups the checked items under one series id, and false strips
     * their series ids. The flag changes the query, the series assignment and the analytics
     * action.
     */
    private final boolean groupSeries;
    /**
     * Reused for every reported record, and each report overwrites the same twelve keys before
     * sending.
     */
    private final Map analyticsParams = new HashMap();
    /**
     * Null until applyFeedback runs. getResultIntent returns it as is.
     */
    private Intent resultIntent;

    public FeedbackSeriesInterface(boolean groupSeriesFlag) {
        groupSeries = groupSeriesFlag;
        mediaTypes = new LibrarySection[]{LibrarySection.BOOKS, LibrarySection.COMICS, LibrarySection.KIDS};
        sortTypes = new LibrarySortType[]{LibrarySortType.MOST_RECENT, LibrarySortType.TITLE, LibrarySortType.AUTHOR};
    }

    @Override
    public LibrarySection[] getMediaTypes() {
        return mediaTypes;
    }

    @Override
    public LibrarySortType[] getSortTypes() {
        return sortTypes;
    }

    @Nullable
    @Override
    public LibrarySortType getDefaultSortType() {
        return null;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public boolean isHeaderEnabled() {
        return false;
    }

    @Nullable
    @Override
    public Cursor queryCursor(@NonNull LibraryDao dao, @NonNull ProfileHelper.AccountState accountState, @NonNull LibrarySection mediaType, @NonNull LibrarySortType sortType) {
        // Author names are requested so that createItemTag can copy them into each StackQuery.
        String[] columns = {"mainAuthorFirstName", "mainAuthorLastName"};
        // Grouping mode lists every non-deleted item, with series collapsed into stacks.
        // Ungrouping mode below adds STACKS_ONLY, so only stack rows are listed.
        if (groupSeries) {
            return dao.queryLibrary(mediaType.getDaoMediaType(),
                    sortType.getDaoSortType(),
                    LibraryDao.StackMode.WITH_STACKS,
                    LibraryDao.ItemFilter.NOT_DELETED,
                    LibraryDao.ItemFilter.DTO_KEY_ONLY,
                    new LibraryDao.QueryFilter(null, columns));
        }
        // Query stacks only to create list.
        return dao.queryLibrary(mediaType.getDaoMediaType(),
                sortType.getDaoSortType(),
                LibraryDao.StackMode.WITH_STACKS,
                LibraryDao.ItemFilter.STACKS_ONLY,
                LibraryDao.ItemFilter.NOT_DELETED,
                LibraryDao.ItemFilter.DTO_KEY_ONLY,
                new LibraryDao.QueryFilter(null, columns));
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    @Nullable
    @Override
    public Object createItemTag(@NonNull Cursor cursor, @NonNull LibrarySection mediaType, @NonNull LibrarySortType sortType) {
        // Both stack columns are optional, and a missing column leaves its value at 0. isStack
        // then decides from the pair whether this row is a stack.
        int count = 0;
        int columnIndex = cursor.getColumnIndex("stackItemCount");
        if (columnIndex >= 0) {
            count = cursor.getInt(columnIndex);
        }
        int stackType = 0;
        columnIndex = cursor.getColumnIndex("stackType");
        if (columnIndex >= 0) {
            stackType = cursor.getInt(columnIndex);
        }
        // Only stack rows get a tag. The StackQuery holds everything processStack needs to query
        // the stack's members again, and a product_type of 2 or 3 sets multiPart.
        if (ProductDTOKey.Companion.isStack(stackType, count)) {
            int productType = cursor.getInt(cursor.getColumnIndex("product_type"));
            String stackSelector = cursor.getString(cursor.getColumnIndex("stackSelector"));
            String authorFirstName = cursor.getString(cursor.getColumnIndex("mainAuthorFirstName"));
            String authorLastName = cursor.getString(cursor.getColumnIndex("mainAuthorLastName"));
            return new StackQuery(mediaType, sortType, stackType, stackSelector, productType == 2 || productType == 3, authorFirstName, authorLastName);
        }
        return null;
    }

    /**
     * Appends the record's sort name plus a newline to products. It then files the record under
     * its category in groups, creating the list on first use, and returns its series id. Records
     * are not merged, so adding the same product twice lists it twice.
     */
    private int addRecord(ProductRecord record, StringBuilder products, HashMap<String, ArrayList<ProductRecord>> groups) {
        // Update products
        products.append(record.sortName).append("\n");
        // Assign group
        String productType = record.productType;
        if (groups.containsKey(productType)) {
            ArrayList<ProductRecord> categoryGroup = groups.get(productType);
            categoryGroup.add(record);
            groups.put(productType, categoryGroup);
        } else {
            ArrayList<ProductRecord> newGroup = new ArrayList<>();
            newGroup.add(record);
            groups.put(productType, newGroup);
        }
        return record.seriesId;
    }

    /**
     * Runs the stored stack query again and adds a record for each product in the stack. It
     * returns the series id of the first product, or -1 if the stack is empty or the query fails
     * before any product is read. A failure partway keeps the records already added.
     */
    private int processStack(StackQuery stackQuery, LibraryDao dao, StringBuilder products, HashMap<String, ArrayList<ProductRecord>> groups) {
        int seriesId = -1;
        WrappedCursorHolder wrappedCursorHolder = null;
        try {
            // Query stack from DAO
            wrappedCursorHolder = dao.queryItems(stackQuery.mediaType.getDaoMediaType(), stackQuery.stackType, stackQuery.stackSelector, stackQuery.sortType.getDaoSortType(), stackQuery.multiPart, stackQuery.authorFirstName, stackQuery.authorLastName);
            // Process stack
            for (int ii = 0; ii < wrappedCursorHolder.getCount(); ++ii) {
                Product product = ProductHelper.getProductAtIndex(wrappedCursorHolder, ii);
                // Record the product and remember the first series id
                int newSeriesId = addRecord(toProductRecord(product), products, groups);
                // A negative id from an earlier product does not block a later product's id from
                // replacing it.
                if (seriesId < 0) {
                    seriesId = newSeriesId;
                }
            }
        } catch (Exception ignore) {
            // Keep the result gathered so far.
        } finally {
            // Closed whether or not the loop finished.
            if (wrappedCursorHolder != null) {
                wrappedCursorHolder.close();
            }
        }
        return seriesId;
    }

    /**
     * Sends one analytics event for a record when the chosen series differs from the record's
     * current one, or when the chosen id is 0. In ungrouping mode the chosen id is always 0, so
     * every record is reported. Sales rank is always sent as "0".
     */
    private void reportCorrection(ProductRecord record, int slaveSeriesId, String SlaveSeriesTitle) {
        // Report changed or unknown series only
        if ((record.seriesId != slaveSeriesId) || (slaveSeriesId == 0)) {
            analyticsParams.put("Action", groupSeries ? "SERIES_GROUP" : "SERIES_UNGROUP");
            analyticsParams.put("Suggested Series Title", SlaveSeriesTitle);
            analyticsParams.put("Suggested Series ID", String.valueOf(slaveSeriesId));
            analyticsParams.put("Product Author", record.author);
            analyticsParams.put("Product EAN", record.ean);
            analyticsParams.put("Product Publisher", record.publisher);
            analyticsParams.put("Product Title", record.title);
            analyticsParams.put("Product Type", record.productType);
            analyticsParams.put("Product Sales Rank", "0");
            analyticsParams.put("Current Series ID", String.valueOf(record.seriesId));
            analyticsParams.put("Current Series Title", record.seriesTitle);
            analyticsParams.put("Current Series Number", String.valueOf(record.seriesNumber));
            AnalyticsManager.reportSeriesCorrectionEvent(analyticsParams);
        }
    }

    /**
     * Copies the fields that assignSeries and reportCorrection need. The category string from
     * getProductCategory becomes the grouping key.
     */
    private ProductRecord toProductRecord(@NonNull Product product) {
        return new ProductRecord(SortNameHelper.getSortName(NookApplication.getContext(), product, null),
                product.getAuthor(),
                product.getEan(),
                product.getPublisher(),
                product.getTitle(),
                getProductCategory(product),
                product.getSeriesId(),
                product.getSeriesTitle(),
                product.getSeriesNumber());
    }

    /**
     * Each category list is handled on its own, so records of different categories are never
     * compared with each other.
     */
    private void processGroups(HashMap<String, ArrayList<ProductRecord>> groups) {
        for (ArrayList<ProductRecord> group : groups.values()) {
            assignSeries(group);
        }
    }

    /**
     * Sets seriesId on every book row whose ean is in eanItems, using one ContentResolver update
     * with the eans joined into an IN list. Failures are printed and otherwise ignored, and the
     * caller still reports the records afterwards.
     */
    private void updateSeriesId(ArrayList<String> eanItems, int seriesId) {
        Context context = NookApplication.getContext();
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("seriesId", seriesId);
        String whereClause = "ean IN (" + VersionComparer.join(eanItems) + ")";
        try {
            resolver.update(BookProvider.CONTENT_URI, values, whereClause, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Picks one series id for a group and writes it. For example, in grouping mode with series ids
     * 12, 12, 7, 0, the counts become 12→2, 7→1 and 0→1, so the best id is 12 with count 2. Three
     * distinct keys exist, so all four eans are set to 12, and the records holding 7 and 0 are
     * reported. On a tie, the id that reached the count first wins because the comparison is
     * strict: ids 5, 9 give 5.
     */
    private void assignSeries(ArrayList<ProductRecord> group) {
        int bestSeriesId = 0;
        int bestCount = 0;
        ArrayList<String> eanItems = new ArrayList<>();
        SparseIntArray byKey = new SparseIntArray();
        int seriesId = 0;
        // Replaced by the winning series' title, or by UNKNOWN when no nonzero id wins, or by NONE
        // in ungrouping mode.
        String bestSeriesTitle = "NA";
        for (ProductRecord productRecord : group) {
            int newSeriesId = 0;
            // In ungrouping mode every record counts as series 0.
            if (groupSeries) {
                newSeriesId = productRecord.seriesId;
            }
            // Records with either of these series titles are left out of the update and the
            // counts. They are still reported in the loop at the end.
            if (("ePeriodical".equals(productRecord.seriesTitle)) || ("NOOKapps".equals(productRecord.seriesTitle))) {
                continue;
            }
            eanItems.add(productRecord.ean);
            if (groupSeries) {
                // SparseIntArray.get returns 0 for a missing key, so the first time an id is seen
                // its count is 1.
                int count = byKey.get(newSeriesId) + 1;
                byKey.put(newSeriesId, count);
                // Id 0 is counted but can never become the best id.
                if ((newSeriesId != 0) && (bestCount < count)) {
                    bestSeriesTitle = productRecord.seriesTitle;
                    bestSeriesId = newSeriesId;
                    bestCount = count;
                }
            }
        }
        if (groupSeries) {
            // Writes only when the group holds more than one distinct id and a nonzero winner
            // exists, so a group already on a single series is not rewritten. Id 0 counts as
            // distinct here: ids 12, 0 are both set to 12.
            if ((byKey.size() > 1) && (bestSeriesId > 0)) {
                updateSeriesId(eanItems, bestSeriesId);
            }
            if (bestSeriesId == 0) {
                bestSeriesTitle = "UNKNOWN";
            }
            seriesId = bestSeriesId;
        } else {
            // Ungrouping clears the series id of every item that was not skipped above.
            updateSeriesId(eanItems, 0);
            bestSeriesTitle = "NONE";
        }
        // Every record in the group is passed here, including the ones skipped above.
        for (ProductRecord productRecord : group) {
            reportCorrection(productRecord, seriesId, bestSeriesTitle);
        }
    }

    /**
     * Returns COMIC for product type 1 with one of the five listed category codes. Any other
     * product is named by its ProductView2 layout type.
     */
    private String getProductCategory(Product product) {
        final int productType = product.getProductType();
        final String categoryCode = product.getCategoryCode();
        if (productType == 1) {
            if (("KA".equals(categoryCode)) || ("RV".equals(categoryCode)) || ("RW".equals(categoryCode)) || ("RY".equals(categoryCode)) || ("RZ".equals(categoryCode))) {
                return "COMIC";
            }
        }
        return ProductView2.ProductLayoutType.from(productType).toString();
    }

    /**
     * Replaces any earlier intent. The newline-separated sort names are stored under the BookData
     * extra.
     */
    private void setResultData(String productData) {
        resultIntent = new Intent();
        resultIntent.putExtra("BookData", productData);
    }

    @Override
    public String sumTagSizes(Map<String, ProductDTOKey> map) {
        // This mode sums nothing and returns null.
        return null;
    }

    @Override
    public int applyFeedback(@NonNull Context context,
                             @NonNull LibraryDao libraryDao,
                             @NonNull ProfileHelper.AccountState accountState,
                             @NonNull final Map<String, ProductDTOKey> productsByEan,
                             @NonNull final Map<String, ProductDTOKey> productsById,
                             @NonNull final Set<String> checked,
                             @NonNull final Set<String> selectedIds) {
        // Gather data for checked items
        int handle = -1;
        // handle holds the series id from the latest processed item. firstSeriesId ends as the
        // first nonnegative handle in the iteration order of checked, or -1 if there is none.
        int firstSeriesId = -1;
        StringBuilder productsCsv = new StringBuilder();
        HashMap<String, ArrayList<ProductRecord>> groups = new HashMap<>();

        // Group series
        for (String id : checked) {
            // Ids that are missing from productsById are skipped.
            ProductDTOKey DtoKey = productsById.get(id);
            if (DtoKey != null) {
                if (DtoKey.isStack()) {
                    Object tag = DtoKey.getTag();
                    // A stack without a StackQuery tag adds nothing, and handle keeps its previous
                    // value.
                    if (tag instanceof StackQuery) {
                        handle = processStack((StackQuery) tag, libraryDao, productsCsv, groups);
                    }
                } else {
                    Product product = ProductHelper.getProduct(context, DtoKey.getEan());
                    if (product != null) {
                        handle = addRecord(toProductRecord(product), productsCsv, groups);
                    }
                }
                if (firstSeriesId < 0) firstSeriesId = handle;
            }
        }

        // Store the series id for feedback
        if (firstSeriesId >= 0) {
            // Left unchanged when no nonnegative series id was found.
            AnalyticsManager.getSendFeedbackData().mSeriesId = firstSeriesId;
        }
        // Series ids are written before the result intent is built. The return value is always 0.
        processGroups(groups);
        setResultData(productsCsv.toString());
        return 0;
    }

    @Override
    public boolean isSelectable(@NonNull ProductDTOKey seriesKey) {
        return false;
    }

    @Override
    public void onSelectionChanged(boolean b, int i) {

    }

    @Override
    public boolean isSelectAllEnabled() {
        return false;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public int getDefaultCount(int i) {
        return 0;
    }

    @Nullable
    @Override
    public Intent getResultIntent() {
        return resultIntent;
    }

    @Override
    public int getDefaultSelectionId() {
        return -1;
    }

    @Nullable
    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }

    @Override
    public LibraryDataSource.TitlesType getTitlesType() {
        return LibraryDataSource.TitlesType.ALL;
    }

    @Override
    public boolean isKeyChecked(@NonNull ProductDTOKey productDTOKey) {
        return false;
    }

    @Override
    public String getButtonText(int i) {
        return NookApplication.getContext().getString(R.string.button_ok);
    }

    @Override
    public void showConfirmDialog(Context context, Product product, DialogInterface.OnClickListener onClickListener) {
        return;
    }

    /**
     * Fixed values taken from one stack row, enough for dao.queryItems to fetch that stack's
     * members again in processStack.
     */
    static class StackQuery {
        public final LibrarySection mediaType;
        public final LibrarySortType sortType;
        public final int stackType;
        public final String stackSelector;
        public final boolean multiPart;
        public final String authorFirstName;
        public final String authorLastName;

        public StackQuery(LibrarySection mediaType,
                   LibrarySortType sortType,
                   int stackType,
                   String stackSelector,
                   boolean multiPart,
                   String authorFirstName,
                   String authorLastName) {
            this.mediaType = mediaType;
            this.sortType = sortType;
            this.stackType = stackType;
            this.stackSelector = stackSelector;
            this.multiPart = multiPart;
            this.authorFirstName = authorFirstName;
            this.authorLastName = authorLastName;
        }
    }

    /**
     * Values copied once from a Product. productType holds the category string from
     * getProductCategory, not the numeric product type.
     */
    static class ProductRecord {
        public final String sortName;
        public final String author;
        public final String ean;
        public final String publisher;
        public final String title;
        public final String productType;
        public final String seriesTitle;
        public final int seriesId;
        public final int seriesNumber;

        public ProductRecord(@Nullable String sortName,
                      @Nullable String author,
                      @Nullable String ean,
                      @Nullable String publisher,
                      @Nullable String title,
                      @Nullable String productType,
                      int seriesId,
                      @Nullable String seriesTitle,
                      int seriesNumber) {
            this.sortName = sortName;
            this.author = author;
            this.ean = ean;
            this.publisher = publisher;
            this.title = title;
            this.productType = productType;
            this.seriesId = seriesId;
            this.seriesTitle = seriesTitle;
            this.seriesNumber = seriesNumber;
        }
    }
}

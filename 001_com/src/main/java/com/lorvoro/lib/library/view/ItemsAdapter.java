/*
 * Adapts a library cursor into ProductView2 rows that carry a checkbox, or a tri-state box for
 * stacks, and records each item's original and current checked state. The record lives in a static
 * map keyed by library item id, so every instance shares it, and createCheckedStatus must run
 * before any adapter is built. The constructor walks the cursor once to seed running totals. Later
 * clicks, bulk toggles and stack toggles all go through setItemChecked, which keeps those totals
 * current and notifies the listeners. getAdds, getDeletes and the count methods then compare the
 * initial state with the current one.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.widget.TriBox;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ItemsAdapter extends CursorAdapter {

    private static final String TAG = "Lib_" + ItemsAdapter.class.getSimpleName();

    public interface OnChangedCountListener {
        public void onChangedCount(int changedCount);
    }

    /**
     * Holds one item's checked state as a pair: the state it started with and the state it has
     * now; the product is kept as a ParcelableProduct so getAdds and getDeletes can return it.
     */
    private static class ThenAndNow {
        public ParcelableProduct product;
        public boolean then;
        public boolean now;

        public ThenAndNow(Product product, boolean then, boolean now) {
            this.product = ParcelableProduct.copyOf(product);
            this.then = then;
            this.now = now;
            return;
        }
    }

    private boolean mIsSingleSelectMode = false;
    /**
     * Net number of items whose current state differs from their initial state; it goes down when
     * an item returns to where it started.
     */
    private int mChangedCount = 0;
    /**
     * Running number of checked leaf items, and next to it the leaf total; stacks count as their
     * members, not as one row.
     */
    private int mCheckedCount = 0;
    protected boolean mQuickReadStackChecked = false;
    protected long mQuickReadDirSize = 0;

    private int mCount = 0;
    /**
     * Maximum number of checked items; -1 means there is no limit.
     */
    private int mCountLimit = -1;

    private LibraryConstants.MediaType mMediaType;

    private OnChangedCountListener mOnChangedCountListener;

    private ItemClickListener mItemClickListener;

    private StackClickListener mStackClickListener;

    private MarlAllCheckboxClickListener mMarkAllCLickListener;

    private final LibraryItemCursor mCursor;

    protected final Activity mContext;

    private final BadgeInfo.Builder mBadgeInfoBuilder;

    private LibraryConstants.SortType mSortType;

    public static interface MarlAllCheckboxClickListener {
        void onChangedCount(int totalCheckedItemCount, int totalItemCount);
    }

    public interface ItemClickListener {
        void onItemClickListener(View v, CursorBackedProduct product);
    }

    public interface StackClickListener {
        void onStackClicked(CursorBackedProduct product);
    }

    public void setManageParentCheckBoxListener(MarlAllCheckboxClickListener listener) {
        mMarkAllCLickListener = listener;
        return;
    }

    /**
     * Shared by all adapters and not reset by the constructor, so selections survive a new adapter
     * until clear() is called.
     */
    protected static Map<String, ThenAndNow> mCheckedStatus;

    public static void createCheckedStatus() {
        mCheckedStatus = new HashMap<String, ThenAndNow>();
    }

    public ItemsAdapter(Activity Context,
            LibraryItemCursor Cursor,
            LibraryConstants.MediaType mediaType,
            LibraryConstants.SortType sortType,
            OnChangedCountListener changedCountListener) {
        super(Context, Cursor, false);

        mContext = Context;
        mCursor = Cursor;
        mMediaType = mediaType;
        mSortType = sortType;
        mBadgeInfoBuilder = new BadgeInfo.Builder()
                .showPurchaseDownloadInstallButton(true)
                .showDownloadProgress()
                .showStandardBadgeInfo()
                .showStackIfPresent()
                .showTitleAuthorIfImageIsUnavailable();
        Log.d(TAG, "Constructor, item count:"
                + ((mCursor != null) ? mCursor.getCount() : 0));

        mOnChangedCountListener = changedCountListener;

        // Needs mCheckedStatus to exist already, since the cursor walk reads and fills it through
        // isProductChecked.
        populateCheckedStatus();

        return;
    }

    public ItemsAdapter(Activity Context,
            LibraryItemCursor Cursor,
            LibraryConstants.MediaType mediaType,
            LibraryConstants.SortType sortType,
            OnChangedCountListener changedCountListener,
            int countLimit) {
        this(Context, Cursor, mediaType, sortType, changedCountListener);
        // Set after the delegated constructor has run, so the initial count walk never applies the
        // limit.
        mCountLimit = countLimit;
    }

    private void populateCheckedStatus() {
        int[] count = getCheckedCount(mCursor);
        mCheckedCount = count[0];
        mCount = count[1];
    }

    /**
     * Creates the initial ThenAndNow object
     *
     * @param product
     * @return A new ThenAndNow object created from parameters.
     * <p/>
     * 'Now' and 'Then' are initially the same value.
     */
    private ThenAndNow createThenAndNow(CursorBackedProduct product) {
        boolean enabled = isInitiallyEnabled(product);
        ThenAndNow thenAndNow = new ThenAndNow(product, enabled, enabled);
        return thenAndNow;
    }

    public String getUniqueId(Product product) {
        return product.getLibraryItemId();
    }

    /**
     * Items checked now that were not checked at first.
     */
    public List<Product> getAdds() {
        List<Product> out = new ArrayList<Product>();
        for (ThenAndNow history : mCheckedStatus.values()) {
            if (history.now && !history.then) {
                out.add(history.product);
            }
        }
        return out;
    }

    /**
     * Items checked at first that are no longer checked.
     */
    public List<Product> getDeletes() {
        List<Product> out = new ArrayList<Product>();
        for (ThenAndNow history : mCheckedStatus.values()) {
            if (!history.now && history.then) {
                out.add(history.product);
            }
        }
        return out;
    }

    public int getCheckedCount() {
        int count = 0;
        for (ThenAndNow history : mCheckedStatus.values()) {
            if (history.now) {
                count++;
            }
        }
        // In quick-read mode the whole stack is one flag outside the map, so it adds one to the
        // count when set.
        if (mQuickReadStackChecked) count++;
        return count;
    }

    public final int getTotalChangedCount() {
        int out = 0;
        for (ItemsAdapter.ThenAndNow history : mCheckedStatus.values()) {
            // True exactly when now differs from then, so the result should match mChangedCount
            // when every change went through setItemChecked.
            if ((history.now && !history.then) || (!history.now && history.then)) {
                out++;
            }
        }
        return out;
    }

    /**
     * A zero delta, such as re-checking an item that is already checked, sends no callbacks.
     */
    private void updateChangedCount(int delta) {
        if (delta != 0) {
            mChangedCount += delta;
            if (mOnChangedCountListener != null) {
                mOnChangedCountListener.onChangedCount(mChangedCount);
            }
            if (mMarkAllCLickListener != null) {
                mMarkAllCLickListener.onChangedCount(mCheckedCount, mCount);
            }
        }
    }

    private void setItemChecked(ProductView2 pv, CursorBackedProduct product, boolean checked, CursorAdapter adapter) {
        // Refuses a check once the limit is reached: with a limit of 3 and 3 checked, the view is
        // reset to unchecked and showError runs. Unchecking is never blocked.
        if (checked && mCountLimit > -1 && mCheckedCount >= mCountLimit) {
            if (pv != null) pv.setChecked(false);
            showError();
            return;
        }

        // A stack is applied member by member through recursion, so the limit can stop partway and
        // leave the stack partly checked.
        if (product.isStack()) {
            Cursor itemCursor = product.getStackItemCursor();
            if (itemCursor.moveToFirst()) {
                do {
                    CursorBackedProduct stackedProduct = (CursorBackedProduct) Products.newLockerProductFromCursor(itemCursor);

                    setItemChecked(pv, stackedProduct, checked, adapter);
                } while (itemCursor.moveToNext());
            }
            // Runs after the loop so the stack row shows the combined state and not the last
            // member's state.
            if (pv != null) pv.setTriBoxState(getStackTriBoxState(product));
        } else {
            ThenAndNow history = mCheckedStatus.get(getUniqueId(product));
            if (history.now != checked) {
                int changedDelta = 0;
                // Returns to the initial state: for an item with then=false that is checked and
                // later unchecked, the delta is +1 and then -1, leaving the changed count where it
                // began.
                if (history.then == checked) {
                    changedDelta--;
                } else {
                    changedDelta++;
                }
                history.now = checked;
                if (checked) {
                    mCheckedCount++;
                } else {
                    mCheckedCount--;
                }
                updateChangedCount(changedDelta);
                // With no view, as in a bulk toggle, the visible rows are refreshed by redrawing
                // this adapter and any extra adapter passed in, once for each item that changed.
                if (pv == null) {
                    if (adapter != null) adapter.notifyDataSetChanged();
                    notifyDataSetChanged();
                } else {
                    if (!mIsSingleSelectMode)
                        pv.setChecked(isProductChecked(product));
                }
            }
        }
        return;
    }

    /**
     * Hook that subclasses can override to report that the count limit was reached.
     */
    protected void showError() {}

    public void setAllChildrenChecked(boolean checked) {
        Cursor cursor = getCursor();
        // Quick reads are handled as one stack flag rather than per item, so only ±1 is added to
        // the changed count.
        if (mMediaType == LibraryConstants.MediaType.QUICKREADS) {
            int delta = 0;
            if (mQuickReadStackChecked != checked) {
                delta = checked ? 1 : -1;
            }

            mQuickReadStackChecked = checked;
            updateChangedCount(delta);
            notifyDataSetChanged();
        } else {
            if (cursor.moveToFirst()) {
                do {
                    int cursorPosition = cursor.getPosition();
                    CursorBackedProduct product = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);
                    setItemChecked(null, product, checked, null);
                    // Moves back to this row so moveToNext carries on from here, even if something
                    // during the check moved the shared cursor.
                    cursor.moveToPosition(cursorPosition);
                } while (cursor.moveToNext());
            }
        }
        return;
    }

    /**
     * Returns {checked, total} over leaf items. For a checked single book and a 3-item stack with
     * 1 member checked, the result is {2, 4}. If an IllegalStateException is thrown, the counts
     * gathered up to that point are returned.
     */
    private int[] getCheckedCount(LibraryItemCursor cursor) {
        int[] count = { 0, 0 };
        try {
            if (cursor.moveToFirst()) {
                do {
                    CursorBackedProduct product = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);
                    if (product.isStack()) {
                        Cursor itemCursor = product.getStackItemCursor();
                        if (itemCursor.moveToFirst()) {
                            do {
                                CursorBackedProduct stackedProduct = (CursorBackedProduct) Products.newLockerProductFromCursor(itemCursor);
                                if (isProductChecked(stackedProduct)) {
                                    count[0]++;
                                }
                            } while (itemCursor.moveToNext());
                        }
                        // The total uses the stack's reported count, while the checked figure
                        // comes from walking the stack's own cursor.
                        count[1] += product.getStackCount();
                    } else {
                        if (isProductChecked(product)) {
                            count[0]++;
                        }
                        count[1]++;
                    }
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {}
        return count;
    }

    /**
     * Return a current checked state of the product.
     *
     * @param product
     * @return true if product is checked; false otherwise.
     * <p/>
     * Depending on 'Now' of 'ThenAndNow'
     */
    public final boolean isProductChecked(CursorBackedProduct product) {
        // A stack counts as checked only when every member is checked; a partly checked stack
        // gives false.
        boolean out;
        if (product.isStack()) {
            TriBox.State state = getStackTriBoxState(product);
            out = (state == TriBox.State.CHECKED) ? true : false;
        } else {
            String key = getUniqueId(product);
            ThenAndNow entry = mCheckedStatus.get(key);
            // The first lookup creates the entry with then and now both set to isInitiallyEnabled,
            // so the first read also fixes the baseline.
            if (entry == null) {
                entry = createThenAndNow(product);
                mCheckedStatus.put(key, entry);
            }
            out = entry.now;
        }
        return out;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * @param position
     *        The position of the item within the adapter's data set
     *        whose view we want.
     * @param convertView
     *        The old view to reuse, if possible. Note: You should check
     *        that this view is non-null and of an appropriate type before using.
     *        If it is not possible to convert this view to display the correct
     *        data, this method can create a new view.
     * @param parent
     *        The parent that this view will eventually be attached to
     * @return a view corresponding to the data at the specified position
     * @see android.widget.CursorAdapter#getView(int, android.view.View, android.view.ViewGroup)
     *
     *      Provides a view for an AdapterView
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Every returned row is made visible, even if the view being reused had been hidden.
        v.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ProductView2 pv = getProductView(context, parent);
        // In single-select mode the checkbox stays off, and bindView also skips setting its state.
        if (!mIsSingleSelectMode) pv.enableCheckbox(true);

        return pv;
    }

    @Override
    public void notifyDataSetChanged() {
        if (D.D) {
            Log.d(TAG, "notifyDataSetChanged cursor = "+
                  getCursor().hashCode() + " adapter = " + hashCode());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void bindView(View v, Context context, final Cursor cursor) {
        final ProductView2 pv = (ProductView2) v;

        final int cursorPosition = cursor.getPosition();

        // The cached product feeds the badge, and a cursor-backed product at the same row is used
        // for the check state.
        final Product product = Products.newCachedLockerProductFromCursorAtPosition(cursor, cursorPosition);
        final CursorBackedProduct cbProduct = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);
        BadgeInfo badgeInfo = mBadgeInfoBuilder.create(product, true);

        pv.bind(badgeInfo);
        if (product.isStack()) {
            pv.setTriBoxState(getStackTriBoxState(cbProduct));
        } else if(!mIsSingleSelectMode) {
            pv.setChecked(isProductChecked(cbProduct));
        }

        pv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The shared cursor will have moved by the time of the click, so it is put back on
                // the row captured at bind time before the product is read.
                cursor.moveToPosition(cursorPosition);
                CursorBackedProduct cbProduct = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);
                // The view's current checked state is taken as the state to apply.
                final boolean isChecked = pv.isChecked();

                if (cbProduct.isStack()) {
                    // When a stack listener is set, a stack click is passed to it and no member is
                    // toggled.
                    if (mStackClickListener != null) {
                        mStackClickListener.onStackClicked(cbProduct);
                    } else {
                        setItemChecked(pv, cbProduct, isChecked, null);
                    }
                } else {
                    setItemChecked(pv, cbProduct, isChecked, null);
                    if (mItemClickListener != null)
                        mItemClickListener.onItemClickListener(view, cbProduct);
                }
            }

        });
    }

    /**
     * Decides an item's baseline ("then") state the first time it is looked up.
     */
    public abstract boolean isInitiallyEnabled(CursorBackedProduct product);

    public final void clear() {
        changeCursor(null);
        mOnChangedCountListener = null;
        mQuickReadStackChecked = false;
        mQuickReadDirSize = 0;
        // Clears the shared map, which wipes the selections of every adapter instance and not only
        // this one.
        mCheckedStatus.clear();
    }

    @Override
    public void changeCursor(Cursor cursor) {

        super.changeCursor(cursor);
        // The locker product cache is released after each cursor swap, including the swap to null
        // in clear().
        Products.releaseLockerProductCache();
    }

    public TriBox.State getStackTriBoxState(CursorBackedProduct cbProduct) {
        int stackCount = cbProduct.getStackCount();
        // Counts down from the stack size for each checked member: 0 left gives CHECKED, none
        // removed gives UNCHECKED, anything else gives MIDDLE. For a 3-item stack with 2 checked,
        // 1 is left, so the result is MIDDLE.
        int host = stackCount;
        Cursor itemCursor = cbProduct.getStackItemCursor();
        if (itemCursor.moveToFirst()) {
            do {
                CursorBackedProduct stackProduct = (CursorBackedProduct) Products.newLockerProductFromCursor(itemCursor);
                if (isProductChecked(stackProduct)) host--;
            } while (itemCursor.moveToNext());
        }
        return (host == 0) ? TriBox.State.CHECKED
                : ((host == stackCount) ? TriBox.State.UNCHECKED : TriBox.State.MIDDLE);
    }

    /**
     * Sends the current totals to the mark-all listener without any change; useful after the
     * listener is attached.
     */
    public void updateMarkAllCheckBoxState() {
        if (mMarkAllCLickListener != null) {
            mMarkAllCLickListener.onChangedCount(mCheckedCount, mCount);
        }
    }

    /**
     * View hints for newView; null and -1 mean unset, and they only apply when a positive custom
     * size has been given.
     */
    ProductView2.ProductMix mPv2HintMixType;
    int mPv2HintLayoutType = -1;
    ProductView2.CoverSizeMode mPv2HintSize;
    int mPv2HintCustomSize = -1;

    public LibraryConstants.MediaType getMediaType() {
        return mMediaType;
    }

    public void setProductViewHint(ProductView2.ProductMix productMix, int layoutType,
            ProductView2.CoverSizeMode size, int customSize) {
        mPv2HintMixType = productMix;
        mPv2HintLayoutType = layoutType;
        mPv2HintSize = size;
        mPv2HintCustomSize = customSize;
    }

    private ProductView2 getProductView(Context context, ViewGroup parent) {
        ProductView2 pv;
        // Without a positive custom size the other hints are ignored and a plain MIXED view is
        // built; with one, each hint that is still unset falls back to the media type's mix or to
        // layout 14 with its default size.
        if (mPv2HintCustomSize > 0) {
            pv = new ProductView2(context, parent,
                    (mPv2HintMixType != null) ?
                            mPv2HintMixType : mMediaType.getProductMix(),
                    (mPv2HintLayoutType > 0) ?
                            mPv2HintLayoutType
                            : 14
                    ,
                    (mPv2HintSize != null) ?
                            mPv2HintSize
                            : ProductView2.getDefaultSize(14)
                    ,
                    mPv2HintCustomSize);
        } else {
            pv = new ProductView2(context, parent,
                    ProductView2.ProductMix.MIXED,
                    14);
        }
        return pv;
    }
}

/*
 * Feeds an expandable list in which each group is a category from CategoriesQueryHelper and each
 * child is a product drawn by a ProductView2. initBlocking must run before the list is drawn. It
 * closes any earlier cursors, queries one child cursor per category on the calling thread and
 * sizes the expanded-state array, so group i reads list entry i. getChildView moves that group's
 * cursor to the child row and builds a new view only when the recycled one was tagged with another
 * media type. Every product view routes its touches through one shared gesture detector, which
 * reports gestures on the last touched view to the TouchHandler.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.controller.TouchHandler;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriesInGridAdapter extends BaseExpandableListAdapter {

    private static final String TAG = CategoriesInGridAdapter.class.getSimpleName();

    final Activity context;
    private LayoutInflater mInflater;
    private CategoriesQueryHelper mCategoryQueryHelper;
    /**
     * Index i holds the cursor for group i. initBlocking closes the old entries and appends new
     * ones in category order.
     */
    private final List<Pair<Cursor, LibraryConstants.MediaType>> mMediaCursorAndTypeList; // List of <Category Cursor, Category Media Type>
    /**
     * Each product view's touch listener sets this just before passing the event to mDetector.
     * Because one detector serves every child, the gesture callbacks rely on it to know which view
     * was touched.
     */
    private View mLastTouchedView;
    private GestureDetectorCompat mDetector;
    private final BadgeInfo.Builder mBadgeInfoBuilder;
    /**
     * Width handed to every ProductView2 created in newChildView.
     */
    private int itemWidthIn2Column = 0;
    private int itemWidthIn3Column = 0;
    private boolean showMyFiles;
    private boolean allowShopAccess;
    /**
     * Stored as the inverse of showKids; the query helper receives showKids itself.
     */
    private boolean isKidsProfile;

    TouchHandler mTouchCallback;
    /**
     * Holds one flag per category. initBlocking allocates it, the expand and collapse callbacks
     * update it, and bindGroupView reads it, so it must exist before any group is bound.
     */
    protected boolean[] mExpandedGroups;
    ContentManager contentManager;

    public CategoriesInGridAdapter(Activity context, ContentManager contentManager, int itemWidthIn2Column, int itemWidthIn3Column, boolean showKids, boolean showMyFiles, boolean allowShopAccess) {
        this.context = context;
        this.contentManager = contentManager;
        this.allowShopAccess = allowShopAccess;
        this.isKidsProfile = !showKids;
        this.showMyFiles = showMyFiles;
        mBadgeInfoBuilder = new BadgeInfo.Builder()
                .showLendingInfo()
                .showDownloadProgress()
                .showStandardBadgeInfo()
                .showTitleAuthorIfImageIsUnavailable();
        mInflater = context.getLayoutInflater();
        // The helper decides which categories exist and in what order; group positions throughout
        // the adapter are its category indices.
        mCategoryQueryHelper = new CategoriesQueryHelper(context, showKids, showMyFiles);
        this.itemWidthIn2Column = itemWidthIn2Column;
        this.itemWidthIn3Column = itemWidthIn3Column;
        mDetector = new GestureDetectorCompat(context, new ProductViewGestureDetector());
        // Collections.synchronizedList makes each single call such as add, get or clear atomic.
        mMediaCursorAndTypeList = Collections.synchronizedList(new ArrayList<Pair<Cursor, LibraryConstants.MediaType>>());
    }

    /**
     * The callback may stay null; every gesture callback checks for null before calling it.
     */
    public void setProductViewTouchCallback( TouchHandler callback ) {
        mTouchCallback = callback;
    }

    protected View newGroupView(int groupPosition, ExpandableListView parent) {
        View view = mInflater.inflate(R.layout.cv_frag_grid_group, null, false);
        return view;
    }

    /**
     * Query all the categories upfront
     * This will block UI
     */
    public void initBlocking(long profileId, int profileType) {
        // Closes the cursors from any earlier call before new ones are added, so calling this
        // again does not leave old cursors open.
        clear();
        LibraryDao dao = new LibraryDao(context, false);

        // With three categories, the list gets entries 0, 1 and 2, each pairing that category's
        // cursor with its media type, which lines up with group positions 0 to 2.
        for (int i = 0; i < mCategoryQueryHelper.getCategoryCount(); i++) {
            LibraryConstants.MediaType mediaType = mCategoryQueryHelper.getCategoryMediaType(i);
            Cursor childCursor = mCategoryQueryHelper.queryChildren(dao, mediaType);

            mMediaCursorAndTypeList.add(Pair.create(childCursor, mediaType));
        }

        // A fresh array starts every group as collapsed, including after a reload.
        mExpandedGroups = new boolean[mCategoryQueryHelper.getCategoryCount()];
    }

    /**
     * Closes the category cursors and empties the list; initBlocking must run again before the
     * adapter is drawn.
     */
    public void clear() {
        // Entries whose cursor is null are skipped.
        for (Pair<Cursor, LibraryConstants.MediaType> cursorAndType : mMediaCursorAndTypeList) {
            if (cursorAndType.first != null) {
                cursorAndType.first.close();
            }
        }
        mMediaCursorAndTypeList.clear();
    }

    protected void bindGroupView(View view, int groupPosition, Pair<Cursor, LibraryConstants.MediaType> children, ViewGroup parent) {
        // The title and the Category object used as the text view's tag both come from the
        // helper's category at this position.
        CategoriesCursor.Category category = mCategoryQueryHelper.getCategoryInfo(groupPosition);

        ImageView toggleCategory = (ImageView) view.findViewById(R.id.toggle_category);
        // The icon follows the stored flag rather than the isExpanded argument of getGroupView.
        toggleCategory.setSelected(mExpandedGroups[groupPosition]);

        TextView txtCategory = (TextView) view.findViewById(R.id.txt_category);
        txtCategory.setTag(category);
        txtCategory.setText(category.title);

    }

    /**
     * Both callbacks index mExpandedGroups directly, so they assume initBlocking has sized it for
     * the current category count.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        mExpandedGroups[groupPosition] = false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        mExpandedGroups[groupPosition] = true;
    }

    protected View newChildView(Context context, int groupPosition, Cursor cursor, ViewGroup parent) {
        // A null media type falls back to MIXED. The view is tagged with the media type so that
        // getChildView can test whether a recycled view fits and bindChildView can check for
        // LEND_ME.
        LibraryConstants.MediaType unifiedMediaType = mCategoryQueryHelper.getCategoryMediaType(groupPosition);
        ProductView2.ProductMix mix = ProductView2.ProductMix.MIXED;
        if ( unifiedMediaType != null ) mix = unifiedMediaType.getProductMix();
        ProductView2 pv = new ProductView2(context, parent, mix, 1, ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, itemWidthIn2Column);
        pv.setTag( unifiedMediaType );
        return pv;

    }

    protected void bindChildView(View view, Context context, Cursor cursor, CursorAdapter adapter) {
        ProductView2 productView = (ProductView2) view;
        // Reads the cursor's current row, which getChildView has already moved to the child
        // position.
        Product product = Products.newCachedLockerProductFromCursorAtPosition(cursor, cursor.getPosition());

        int stackCount = 0;
        boolean isStack = product.isStack();
        if (isStack) {
            stackCount = product.getStackCount();
        }

        // An empty stack is a stack whose count is 0. A stack of 3 gets lending, download,
        // standard badge and title info, while a stack of 0 gets only the stack indicator.
        boolean isEmptyStack = (isStack && stackCount == 0) ? true : false;

        BadgeInfo.Builder builder = new BadgeInfo.Builder();
        builder.showStackIfPresent();
        if (!isEmptyStack) {
            builder.showLendingInfo()
                    .showDownloadProgress()
                    .showStandardBadgeInfo()
                    .showTitleAuthorIfImageIsUnavailable();
            LibraryConstants.MediaType unifiedMediaType = (LibraryConstants.MediaType)productView.getTag();
            // Every media type except LEND_ME also gets the purchase, download or install button.
            if ( unifiedMediaType != LibraryConstants.MediaType.LEND_ME ) builder.showPurchaseDownloadInstallButton(true);
        }

        BadgeInfo info = builder.create(product);
        productView.bind(info);

        // Set content description
        int descriptionResource = R.string.item_description;
        // The item_description format is filled with the title first and then the author.
        String desc = String.format(context.getString(descriptionResource), product.getTitle(), product.getAuthor());

        String accessible = "";
        // A stack is described as desc followed by its stack count message. Any other item is
        // described as its downloaded or not-downloaded state, then desc, a comma and the ribbon
        // text.
        if (product.isStack()) {
            int stackCountResource = R.string.stack_count;
            String stackCountMsg = String.format(context.getString(stackCountResource), product.getStackCount());
            view.setContentDescription(desc + stackCountMsg);
        } else {
            int stateResource = product.isUserOpenable(context) ? R.string.downloaded : R.string.not_downloaded;
            String state = context.getString(stateResource);

            BadgeInfo.Tag ribbonTag = info.getRibbonTagToShow();
            // LENDABLE uses a localized string, any other ribbon tag is spoken as its enum name,
            // and NONE leaves the text empty, so the description ends in ", ".
            if (ribbonTag != BadgeInfo.Tag.NONE) {
                if (ribbonTag == BadgeInfo.Tag.LENDABLE) {
                    accessible = context.getString(R.string.accessible_lend_me);
                } else {
                    accessible = ribbonTag.name();
                }
            }
            view.setContentDescription(state + desc + ", " + accessible);
        }

        // A new listener is installed on each bind. It records the view and returns the shared
        // detector's result, which decides whether the touch is consumed.
        productView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mLastTouchedView = v;
                return mDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    public int getGroupCount() {
        // The count comes from the helper rather than from the cursor list; initBlocking adds one
        // entry per category so that the two match.
        return mCategoryQueryHelper.getCategoryCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null entry or a null cursor counts as zero children.
        int count = 0;
        Pair<Cursor, LibraryConstants.MediaType> queriedChildren = mMediaCursorAndTypeList.get(groupPosition);
        if (queriedChildren != null && queriedChildren.first != null) {
            count = queriedChildren.first.getCount();
        }

        return count;
    }

    /**
     * No group or child objects are exposed; the views read their data straight from the helper
     * and the cursors.
     */
    @Override
    public Object getGroup(int groupPosition) {

        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return null;
    }

    /**
     * IDs are plain positions and hasStableIds returns false, so the list does not treat them as
     * stable across data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newGroupView(groupPosition, (ExpandableListView)parent);
        }
        // A recycled group view is rebound in full with this position's category and expanded
        // state.
        bindGroupView(convertView, groupPosition, mMediaCursorAndTypeList.get(groupPosition), parent);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Pair<Cursor, LibraryConstants.MediaType> children = mMediaCursorAndTypeList.get(groupPosition);
        Cursor cursor = children.first;
        // All children of a group share one cursor, so it is moved again for every child and must
        // be read before the next child is requested.
        cursor.moveToPosition(childPosition);

        LibraryConstants.MediaType unifiedMediaType = mCategoryQueryHelper.getCategoryMediaType(groupPosition);

        // Compares the recycled view's tag with this group's media type by reference, so a view
        // built for a different category type is replaced instead of reused.
        if (convertView == null || unifiedMediaType != convertView.getTag()) {
            convertView = newChildView(context, groupPosition, cursor, parent);
        }
        // Passes null as the adapter argument; bindChildView never reads that parameter.
        bindChildView(convertView, context, cursor, null);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; product taps reach the handler through the gesture detector
        // instead.
        return false;
    }

    /**
     * The single listener behind mDetector; every callback reports against mLastTouchedView.
     */
    class ProductViewGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // GestureDetector confirms a single tap only after the double-tap timeout passes, so a
            // double tap yields one DOUBLE_TAP rather than two SINGLE_TAP reports.
            if( mTouchCallback != null ) {
                mTouchCallback.onTouchProductView( mLastTouchedView, TouchHandler.GestureType.SINGLE_TAP );
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if( mTouchCallback != null ) {
                mTouchCallback.onTouchProductView( mLastTouchedView, TouchHandler.GestureType.DOUBLE_TAP );
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses are reported with no return value, unlike the tap callbacks.
            if( mTouchCallback != null ) {
                mTouchCallback.onTouchProductView( mLastTouchedView, TouchHandler.GestureType.LONG_PRESS );
            }
        }

    }
}

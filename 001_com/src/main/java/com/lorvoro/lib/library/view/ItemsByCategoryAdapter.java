/*
 * Shows library items in an expandable list grouped by media type, with a check box per item and a
 * tri-state box per group. For each item it records whether the item was checked at the start
 * (then) and whether it is checked now (now). initBlocking gets one cursor per media type from the
 * subclass, keeps the non-empty ones as groups and fills the per-item state, so it has to run
 * before the list is shown or any checked result is read. Clicks flow through setItemChecked or
 * setAllChildrenChecked, which update that state and a running changed count reported to the
 * listener; callers then read getAdds, getDeletes or getChecked, and clear() closes every cursor.
 * Stacks are expanded into their items for all counting and checking, and QuickReads is a single
 * on/off group with no cursor.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.widget.TriBox;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.CategoryState;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.view.CategoriesCursor.Category;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.DaoMediaType;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.BadgeInfo.Builder;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.productview.ProductView2.ProductMix;
import com.lorvoro.web.QRDownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ItemsByCategoryAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "Lib_" + ItemsByCategoryAdapter.class.getSimpleName();
    /**
     * Told the new changed count each time it moves, that is, whenever a check change gives a
     * nonzero delta.
     */
    public interface OnChangedCountListener {
        void onChangedCount(int newCount);
    }
    
    /**
     * Called from a stack row's manage click, with the stack product re-read at that row.
     */
    public interface StackClickListener {
    	void onStackClicked(final CursorBackedProduct product);
    }
    
    /**
     * Called after a row click has been applied to the checked state, with the clicked view and
     * the row's product.
     */
    public interface ItemClickListener {
    	void onItemClickListener(final View view, final CursorBackedProduct product);
    }
    
	protected final Activity context;
	/**
	 * Holds one category per group; group positions index both it and mMediaCursorAndTypeList.
	 */
	protected final CategoriesCursor mCategoriesCursor;
	
	private boolean mIsSingleSelectMode = false;
    private OnChangedCountListener mOnChangedCountListener;
    private StackClickListener mStackClickListener;
    private ItemClickListener mItemClickListener;
    /**
     * Number of items whose current checked state differs from their initial one, with the
     * QuickReads flag counting as one item; it changes only through updateChangedCount.
     */
    private int mChangedCount = 0;
    
    private final BadgeInfo.Builder mBadgeInfoBuilder;
    
    /**
     * Per-item checked state: then is the state from isInitiallyEnabled when the entry was made,
     * and now is the current one. An item is an add when now is true and then is false, and a
     * delete the other way round.
     */
    private static class ThenAndNow {
        public ParcelableProduct product;
        public boolean then;
        public boolean now;

        public ThenAndNow(Product p, boolean then, boolean now) {
            // The stored ParcelableProduct is what getAdds, getDeletes and getChecked return.
            this.product = ParcelableProduct.copyOf(p);
            this.then = then;
            this.now = now;
        }
    }
    
    /**
     * Set at the end of initBlocking; later calls return without querying again, also after
     * clear().
     */
    private boolean mInitialized = false;
    /**
     * One entry per shown group, in group order; the QuickReads entry has a null cursor. It is
     * filled only in initBlocking and emptied in clear().
     */
    private final List<Pair<Cursor, MediaType>> mMediaCursorAndTypeList;
    /**
     * Cursors returned by queryChildren that got no group; they are kept only so clear() can close
     * them.
     */
    private final List<Cursor> mUnusedCursors = new ArrayList<Cursor>();
    /**
     * Keyed by getUniqueId, so stack items get their own entries. Entries are created by
     * populateCheckedStatus or lazily by isProductChecked, and setItemChecked reads them without a
     * null check.
     */
    protected Map<String, ThenAndNow> mCheckedStatus;
    /**
     * Gives each item's initial checked state; it is asked once, when the item's entry is made.
     */
    public abstract boolean isInitiallyEnabled(final CursorBackedProduct product);

    /**
     * The base version throws, so a subclass whose cursors can hold stacks must override it;
     * isProductChecked and bindChildView call it for every stack row.
     */
    public TriBox.State getStackTriBoxState(final CursorBackedProduct product) {
    	throw new UnsupportedOperationException();
    }

    /**
     * One flag per kept group, all false at start. The list's expand and collapse callbacks switch
     * them, and bindGroupView reads them to select the toggle icon.
     */
    protected boolean[] mExpandedGroups;
    private final LayoutInflater mInflater;
    /**
     * Media types to show, in the order their groups are added.
     */
    protected abstract MediaType[] getMediaTypes();
    /**
     * Must return one cursor per media type, in the same order and including a slot for
     * QUICKREADS, since initBlocking pairs them by index.
     */
    protected abstract List<LibraryItemCursor> queryChildren(LibraryDao dao,
            DaoMediaType[] mediaTypes);

    public ItemsByCategoryAdapter(Activity context, OnChangedCountListener onChangedCountListener) {
    	this(context, onChangedCountListener, false);
    }
    
    /**
     * Only sets up fields; no query runs until initBlocking. The badge builder is shared by all
     * child rows.
     */
    public ItemsByCategoryAdapter(Activity context, OnChangedCountListener onChangedCountListener, final boolean isSingleSelectMode) {
        super();
        this.context = context;
        this.mOnChangedCountListener = onChangedCountListener;
        this.mIsSingleSelectMode = isSingleSelectMode;

        mCategoriesCursor = new CategoriesCursor(context);
        
        mInflater = LayoutInflater.from(context);
        mBadgeInfoBuilder = new Builder().showPurchaseDownloadInstallButton(true).showDownloadProgress()
                .showStandardBadgeInfo().showStackIfPresent().showTitleAuthorIfImageIsUnavailable();
        // Wrapped with Collections.synchronizedList, so single calls on it such as get and add are
        // serialized.
        mMediaCursorAndTypeList = Collections.synchronizedList(new ArrayList<Pair<Cursor, MediaType>>());
    }
    
    public void setManageItemStackClickListener(final StackClickListener listener) {
		mStackClickListener = listener;
	}
    
    public void setManageItemClickListener(ItemClickListener listener) {
		mItemClickListener = listener;
	}
    
    /**
     * Maps each media type to its DAO type and keeps the order, so index i in both arrays is the
     * same type.
     */
    private static DaoMediaType[] extractDaoMediaTypes(MediaType[] mediaTypes) {
        DaoMediaType[] daoMediaTypes = new DaoMediaType[mediaTypes.length];
        int i = 0;
        for (MediaType mediaType : mediaTypes) {
            daoMediaTypes[i++] = mediaType.getDaoMediaType();
        }
        return daoMediaTypes;
    }

    /**
     * Runs the queries on the calling thread and does nothing once initialized. A profile id of 0
     * leaves the DAO without a current profile; any other id scopes it to that profile, together
     * with the side-loaded permission flag.
     */
    public void initBlocking(long currentProfileId, int currentProfileType) {
        if (!mInitialized) {
            boolean parentControl = ProfileUtils.hasSideloadedPermission(context, currentProfileId,
                    currentProfileType);
            LibraryDao dao = new LibraryDao(context, false);
            if (currentProfileId != 0) {
                dao.setCurrentProfile(currentProfileId, currentProfileType, parentControl);
            }
            
            // Sum of the rows in the kept cursors, used as the map's initial capacity.
            int addedSize = 0;
            
            MediaType[] mediaTypes = getMediaTypes();
            
            DaoMediaType[] daoMediaTypes = extractDaoMediaTypes(mediaTypes);

            if (LibraryConstants.D_2) {
                Log.d(TAG, "Querying: " + Arrays.toString(mediaTypes));
            }

            List<LibraryItemCursor> children = queryChildren(dao, daoMediaTypes);
            // Only the DAO is released here. The cursors it returned are kept by this adapter and
            // closed in clear(), also those that get no group: they may share their rows' cursor
            // with the others.
            dao.release();

            // Index into children. It moves forward once per media type, QuickReads included, so
            // children must line up with mediaTypes.
            int childCount = 0;
            for (MediaType mediaType : mediaTypes) {
            	// QuickReads has no cursor of its own.
                if (mediaType == MediaType.QUICKREADS) {
                	// The QuickReads group appears only when the article count is above zero and
                	// the current profile is not a child profile; its pair gets a null cursor.
                	if(0 < QRDownloadManager.getArticleCount(context) && !Profile.isCurrentProfileChild(context)) {
		            	if (mCategoriesCursor.addCategory(mediaType)) {
	                    	mMediaCursorAndTypeList.add(Pair.<Cursor, MediaType>create(null, mediaType));
	                    }
                	}
                    // The QuickReads slot in children is still consumed and kept for closing.
                    mUnusedCursors.add(children.get(childCount));
                    childCount++;
                    continue;
                }
            	
                    LibraryItemCursor child = children.get(childCount++);
                // Empty cursors get no group: for example, a cursor with 0 rows goes to
                // mUnusedCursors and its type never shows.
                if (child.getCount() > 0 && mCategoriesCursor.addCategory(mediaType)) {
                    mMediaCursorAndTypeList.add(Pair.create((Cursor) child, mediaType));
                    addedSize += child.getCount();
                } else {
                    mUnusedCursors.add(child);
                }
            }
            // Sized after the loop, so it matches the number of kept groups.
            mExpandedGroups = new boolean[mMediaCursorAndTypeList.size()];
            // Load factor 1.0 with capacity addedSize means no rehash until there are more than
            // addedSize entries. Stack items add entries beyond the top-level rows, so the map may
            // still grow.
            mCheckedStatus = new HashMap<String, ThenAndNow>(addedSize, 1.0f);
            
            // Must follow the map's creation, since counting creates entries.
            populateCheckedStatus();
            
            mInitialized = true;
        }
    }
    
    // Loops over all cursors up front so that every item gets its checkedStatus entry; otherwise
    // entries are created lazily per item.
    private void populateCheckedStatus() {
    	// Iterates a copy of the list. getCheckedCount is called for its side effect of creating
    	// entries, and its counts are dropped.
    	for (Pair<Cursor, MediaType> category : new ArrayList<Pair<Cursor, MediaType>>(mMediaCursorAndTypeList)) {
    		getCheckedCount(category);
    	}
    }
    
    private ThenAndNow createThenAndNow(final CursorBackedProduct product) {
    	boolean inList = isInitiallyEnabled(product);
        // then and now start equal, so a new entry is not a change.
        return new ThenAndNow(product, inList, inList);
    }
    
    /**
     * Returns the unique id used to track this record, which is the library item id.
     */
    public String getUniqueId(Product product){
    	return product.getLibraryItemId();
    }

    /**
     * Items checked now but not at the start: then=false, now=true is returned, while then=true,
     * now=true is not. Order follows the HashMap, and the QuickReads flag never appears in these
     * lists.
     */
    public List<Product> getAdds() {
        List<Product> result = new ArrayList<Product>();
        for (ThenAndNow pair : mCheckedStatus.values()) {
            if (pair.now && !pair.then) {
                result.add(pair.product);
            }
        }
        return result;
    }

    /**
     * Items checked at the start and unchecked now.
     */
    public List<Product> getDeletes() {
        List<Product> result = new ArrayList<Product>();
        for (ThenAndNow pair : mCheckedStatus.values()) {
            if (!pair.now && pair.then) {
                result.add(pair.product);
            }
        }
        return result;
    }

    /**
     * All items checked now, whatever their initial state.
     */
    public List<Product> getChecked() {
        final List<Product> result = new ArrayList<Product>();
        for (ThenAndNow pair : mCheckedStatus.values()) {
            if (pair.now) {
                result.add(pair.product);
            }
        }
        return result;
    }
    
    /**
     * Counts every entry with now set, plus one for a checked QuickReads group whatever its
     * article count; for example, 4 checked items with QuickReads checked give 5.
     */
    public int getCheckedCount() {
        int checkedCount = 0;
        for (ThenAndNow pair : mCheckedStatus.values()) {
            if (pair.now) {
                checkedCount++;
            }
        }
        if (mQuickReadStackChecked) {
            checkedCount++;
        }
        return checkedCount;
    }
    
    /**
     * mQuickReadDirSize is refreshed only when the QuickReads group header is bound, so this is
     * the size from the last bind, or 0 while unchecked.
     */
    public long getQRComputedFileSize() {
    	return mQuickReadStackChecked ? mQuickReadDirSize : 0;
    }
    
    public boolean isQuickReadChecked() {
    	return mQuickReadStackChecked;
    }

    public final int getChangedCount() {
        return mChangedCount;
    }
    
    /**
     * A zero delta neither changes the count nor calls the listener.
     */
    private void updateChangedCount(int delta) {
    	if (0 != delta) {
    		mChangedCount += delta;
    		if (null != mOnChangedCountListener) {
                mOnChangedCountListener.onChangedCount(mChangedCount);
            }
    	}
    }

    /**
     * A stack is not tracked itself. Each of its items is read from the stack cursor and set in
     * turn, so one stack click can change the count by several.
     */
    private void setItemChecked(CursorBackedProduct product, boolean isChecked, CursorAdapter adapter) {
        if (product.isStack()) {
        	Cursor stackCursor = product.getStackItemCursor();
        	if (stackCursor.moveToFirst()) {
        		do {
        			product = (CursorBackedProduct)Products.newLockerProductFromCursor(stackCursor);
        			setItemChecked(product, isChecked, adapter);
        		} while (stackCursor.moveToNext());
        	}
        } else {
        	// Needs an entry made earlier by populateCheckedStatus or isProductChecked.
        	ThenAndNow pair = mCheckedStatus.get(getUniqueId(product));
        	// Manage selection changes
            if (pair.now != isChecked) {
                int countDelta = 0;
                // Going back to the initial state undoes a change, and anything else is a new one.
                // For example, with then=false and now=false, checking gives +1 and unchecking
                // again gives -1; calling with the current state does nothing.
                if (pair.then == isChecked) {
                    countDelta--;
                } else {
                    countDelta++;
                }
                pair.now = isChecked;
                updateChangedCount(countDelta);
                // The stack list's adapter, when given, is refreshed as well as this one, so both
                // show the new box.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets every item in a group, as the group tri-box does. QuickReads has no items, so only its
     * flag changes, with a delta of plus or minus one.
     */
    private void setAllChildrenChecked(final int groupPosition, final boolean isChecked) {
    	final Pair<Cursor, MediaType> category = mMediaCursorAndTypeList.get(groupPosition);
    	if (null == category) return;
    	if (category.second == MediaType.QUICKREADS) {
    		int countDelta = 0;
            if (mQuickReadStackChecked != isChecked) {
            	countDelta = isChecked ? 1 : -1;
            }
            mQuickReadStackChecked = isChecked;
            updateChangedCount(countDelta);
            notifyDataSetChanged();
    	} else {
    		Cursor curs = category.first;
        	if (null == curs) return;
        	// Each row goes through setItemChecked with no wrapping adapter, so stacks are
        	// expanded and only rows whose state differs are counted.
        	if (curs.moveToFirst()) {
        		CursorBackedProduct product;
        		do {
        			product = (CursorBackedProduct)Products.newLockerProductFromCursor(curs);
        			setItemChecked(product, isChecked, null);
        		} while (curs.moveToNext());
        	}
    	}
    }

    /**
     * Returns a 2-element array containing the number of checked items (idx 0) and total items (idx 1)
     */
    private int[] getCheckedCount(final Pair<Cursor, MediaType> category) {
        int[] result = { 0, 0 };
        
        try {
        	if ((null != category) && (null != category.first)) {
        		CursorBackedProduct product;
        		if (category.first.moveToFirst()) {
	    			do {
	    				product = (CursorBackedProduct)Products.newLockerProductFromCursor(category.first);
	    				// Stacks count as their items, not as one: 2 plain rows with 1 checked
	    				// plus a stack of 3 with 2 checked give {3, 5}. Counting goes through
	    				// isProductChecked, which creates missing entries, and leaves the cursor
	    				// past its last row.
	    				if (product.isStack()) {
	    					Cursor stackCursor = product.getStackItemCursor();
	    					if (stackCursor.moveToFirst()) {
	    						do {
	    							product = (CursorBackedProduct)Products.newLockerProductFromCursor(stackCursor);
	    							if (isProductChecked(product)) {
	    		    	                result[0]++;
	    		    	            }
	    		    	            result[1]++;
	    						} while (stackCursor.moveToNext());
	    					}
	    				} else {
	    					if (isProductChecked(product)) {
	    		                result[0]++;
	    		            }
	    		            result[1]++;
	    		        }
	    			} while (category.first.moveToNext());
	    		}
	    		Log.d(TAG, "checking cursor (" + result[0] + "/"+ result[1] + ") " + String.valueOf(category.first));
        	}
        } catch (IllegalStateException e) {
        	// Cursor is no longer usable, return what was counted so far
        }
        
        return result;
    }
    
    // Returns whether the item is counted as checked; stacks are checked only when all their
    // items are.
    public final boolean isProductChecked(final CursorBackedProduct product) {
        boolean checked = false;
        if (product.isStack()) {
        	TriBox.State state = getStackTriBoxState(product);
        	checked = (TriBox.State.CHECKED == state);
        } else {
        	String uid = getUniqueId(product);
            ThenAndNow pair = mCheckedStatus.get(uid);
            // Items not seen before get an entry here, with their initial state as both then and
            // now.
            if (null == pair) {
            	pair = createThenAndNow(product);
            	mCheckedStatus.put(uid, pair);
            }
            checked = pair.now;
        }
        return checked;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Indexed by group position; this is valid only after initBlocking has sized the array.
        mExpandedGroups[groupPosition] = false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        mExpandedGroups[groupPosition] = true;
    }

    protected View newGroupView(int groupPosition, ExpandableListView list) {
        View groupView = mInflater.inflate(R.layout.elst_group, null, false);
        return groupView;
    }

    /**
     * Binds a group view, either one returned by newGroupView(...) or an existing convertView.
     * 
     * @param view a view, either one returned by newGroupView(...) or a convertView returned by
     *             getGroupView(...)
     * @param category the group index
     * @param groupCursor the group's cursor and media type
     * @param parent
     */
    protected void bindGroupView(View view, int category, Pair<Cursor, MediaType> groupCursor,
             ViewGroup parent) {
        // Categories and mMediaCursorAndTypeList share group positions, so category indexes both.
        Category rowCategory = mCategoriesCursor.getCategory(category);
        if (LibraryConstants.D_2) {
            Log.d(TAG, "Binding group view for " + rowCategory.mediaType + " at index " + category);
        }

        int[] checkedCounts = { 0, 0 };
        if (groupCursor != null) {
            if (LibraryConstants.D_2) {
                Log.d(TAG, "Updating group view for " + groupCursor.second + " at index "
                        + category);
            }
            checkedCounts = getCheckedCount(groupCursor);
        }
        
        ImageView expandCollapseIcon = (ImageView) view.findViewById(R.id.toggle_category);
        
        // QuickReads counts articles: the header shows all of them checked or none, following the
        // single flag, and has no expand icon since the group has no children. Its directory size
        // is re-read here for getQRComputedFileSize.
        if (rowCategory.mediaType == MediaType.QUICKREADS) {
        	mQuickReadDirSize = QRDownloadManager.getDirSize(context);
        	int totalSize = QRDownloadManager.getArticleCount(context);
        	checkedCounts[0] = (mQuickReadStackChecked ? totalSize : 0);
        	checkedCounts[1] = totalSize;
        	expandCollapseIcon.setVisibility(View.INVISIBLE);
        } else {
        	expandCollapseIcon.setSelected(mExpandedGroups[category]);
        }
        
        final TriBox triBox = (TriBox) view.findViewById(R.id.tribox);
        // In single-select mode the group box is hidden but is still given a state below.
        if (this.mIsSingleSelectMode) {
        	triBox.setVisibility(View.GONE);
        }
        
        TextView txtCategory = (TextView) view.findViewById(R.id.txt_category);
        txtCategory.setTag(rowCategory);
        
        // A group with no items shows the bare title and a disabled box.
        if (checkedCounts[1] > 0) {
            txtCategory.setText(getCategoryTitle(rowCategory, groupCursor, checkedCounts), TextView.BufferType.SPANNABLE);
            
            triBox.setEnabled(true);
            
            // All checked gives CHECKED, none gives UNCHECKED, and anything else gives MIDDLE; for
            // example, {3, 5} shows MIDDLE.
            if (checkedCounts[0] == checkedCounts[1]) {
                triBox.setState(TriBox.State.CHECKED);
            } else if (checkedCounts[0] == 0) {
                triBox.setState(TriBox.State.UNCHECKED);
            } else {
                triBox.setState(TriBox.State.MIDDLE);
            }
            
            // The click reads the box's checked state at that moment and applies it to the whole
            // group by position.
            triBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAllChildrenChecked(category, triBox.isChecked());
                }
            });
        } else {
            txtCategory.setText(rowCategory.title);
            triBox.setEnabled(false);
        }
    }

    /**
     * Overridable text shown after the title. Single-select shows only the total; otherwise it
     * shows checked of total, formatted from the two counts, for example 3 and 5.
     */
    protected CharSequence getCategoryTitleStats(final Category category,
            Pair<Cursor, MediaType> groupCursor, int[] checkedCounts) {
        // single selection mode only shows total count
        if (mIsSingleSelectMode) {
            return context.getString(R.string.number_with_brakets, checkedCounts[1]);
        } else {
            return context.getString(R.string.number_of_number, checkedCounts[0], checkedCounts[1]);
        }
    }

    private CharSequence getCategoryTitle(final Category category,
            Pair<Cursor, MediaType> groupCursor, int[] checkedCounts) {
        CharSequence statsHtml = getCategoryTitleStats(category, groupCursor, checkedCounts);
        // The joined string is parsed with Html.fromHtml, so markup or entities in the title or
        // stats strings are rendered rather than shown literally.
        CharSequence html = category.title + " " + statsHtml;
        return Html.fromHtml(html.toString());
    }

    /**
     * Stores the user's expand or collapse choice on the category itself.
     */
    public final void saveUserCategoryState(int category, boolean expanded) {
        Category rowCategory = mCategoriesCursor.getCategory(category);
        if (expanded) {
            rowCategory.setState(CategoryState.USER_EXPANDED);
        } else {
            rowCategory.setState(CategoryState.USER_COLLAPSED);
        }
        if (LibraryConstants.D_2) {
            Log.d(TAG, "Saved state for " + rowCategory.mediaType + ": " + rowCategory.getState());
        }
    }
    

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public final int getGroupCount() {
        return mCategoriesCursor.getCount();
        
    } 

    /**
     * One view type per group, so a recycled group view comes back only for the same position.
     */
    @Override
    public int getGroupTypeCount() {
        return getGroupCount();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        // QuickReads has a null cursor and therefore no children.
        Pair<Cursor, MediaType> children = mMediaCursorAndTypeList.get(groupPosition);
        
        if(children != null && children.first != null) {
        	count = children.first.getCount();
        }
        
        return count;
    }

    /**
     * Groups and children are read through the cursors in the view methods, not through these
     * objects.
     */
    @Override
    public Object getGroup(int groupPosition) {
        if (LibraryConstants.D_2) {
            Log.d(TAG, "getGroup() index=" + groupPosition);
        }
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (LibraryConstants.D_2) {
            Log.d(TAG, "getChild() groupIndex=" + groupPosition + " childIndex=" + childPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) { return groupPosition; }

    @Override
    public long getChildId(int groupPosition, int childPosition) { return childPosition; }

    /**
     * Ids are bare positions, and the adapter reports them as unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (LibraryConstants.D_2) {
            Log.d(TAG, "getGroupView at index " + groupPosition);
            
        }
        
        if (convertView != null) {
            if (LibraryConstants.D_2) {
                Log.d(TAG, "Existing group view at index " + groupPosition + " tagged with "
                        + ((TextView) convertView.findViewById(R.id.txt_category)).getTag());
            }
        } else {
            convertView = newGroupView(groupPosition, (ExpandableListView)parent);
        }

        bindGroupView(convertView, groupPosition, mMediaCursorAndTypeList.get(groupPosition), parent);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (LibraryConstants.D_2) {
            Log.d(TAG, "getChildView() groupIndex=" + groupPosition + " childIndex=" + childPosition);
        }
        
        // Moves the group's shared cursor to the row; bindChildView records that position for
        // later clicks.
        Pair<Cursor, MediaType> groupCursor = mMediaCursorAndTypeList.get(groupPosition);
        Cursor cursor = groupCursor.first;
        cursor.moveToPosition(childPosition);
        
        if (convertView == null) {
            convertView = newChildView(context, cursor, parent);
        }
        
        bindChildView(convertView, context, cursor, null);
        
        return convertView;
    }

    protected View newChildView(Context context, Cursor cursor, ViewGroup parent) {
    	ProductView2 pv = new ProductView2(context, parent, ProductMix.MIXED, 6); 
    	// Rows get a check box only in multi-select mode.
    	if (!mIsSingleSelectMode) {
    		pv.enableCheckbox(true);
        }
        return pv;
    }

    /**
     * newChildView(...) must be called first, except that an existing convertView to bindChildView()
     * If adapter is not a wrapping CursorAdapter(for stacks), pass null instead since no need to
     * notifyDataSetChanged outside of categories scope.
     * 
     * @param view a view, either one returned by newChildView(...) or a convertView returned by
     *             getChildView(...)
     * @param context
     * @param cursor
     * @param adapter CursorAdapter (in Stack item case this will be wrapping adapter for that stack
     */
    protected void bindChildView(View view, final Context context, final Cursor cursor,
            final CursorAdapter adapter) {
        final ProductView2 pv = (ProductView2)view;
        // pos is kept because the cursor is shared by all rows and will have moved by the time a
        // listener runs.
        final int pos = cursor.getPosition();
        // p comes from the cached lookup and drives the badge; product comes from
        // newLockerProductFromCursor and is used for the check state and the stack box.
        Product p = Products.newCachedLockerProductFromCursorAtPosition(cursor, pos);
        final CursorBackedProduct product = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);
        BadgeInfo badgeInfo = mBadgeInfoBuilder.create(p, true);
        pv.bind(badgeInfo);
        
        if (p.isStack()) {
        	pv.setTriBoxState(getStackTriBoxState(product));
        	// The stack click re-reads the stack at pos before calling the stack listener.
        	pv.setManageStackItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	cursor.moveToPosition(pos);
                	CursorBackedProduct p = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);
                	mStackClickListener.onStackClicked(p);
                }
            });
        	
        } else if (!mIsSingleSelectMode) {
            pv.setChecked(isProductChecked(product));
        }
        // Every row, stacks included, applies the view's checked state on click, and a stack
        // product then sets all its items. The item listener is told afterwards.
        pv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	cursor.moveToPosition(pos);
            	CursorBackedProduct product = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);
            	final boolean isChecked = pv.isChecked();
                setItemChecked(product, isChecked, adapter);
                if(null != mItemClickListener) {
                	mItemClickListener.onItemClickListener(v, product);
                }
            }
        });
        
    }

    /**
     * Closes the cursors that this adapter returned to the clients -- adapter is
     * not usable after calling
     */
    public final void clear() {
    	// The listener is dropped and the QuickReads state reset. Checked entries and mInitialized
    	// stay as they are, so initBlocking does not run again.
    	mOnChangedCountListener = null;
    	// Clear all states.
    	mQuickReadStackChecked = false;
    	mQuickReadDirSize = 0;
    	for (Pair<Cursor, MediaType> cursorAndType : mMediaCursorAndTypeList) {
        	if (cursorAndType.first != null) {
        		Log.d(TAG, "closing cursor " + String.valueOf(cursorAndType.first));
        		cursorAndType.first.close();
        	}
        }
        
        mMediaCursorAndTypeList.clear();
        for (Cursor cursor : mUnusedCursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
        mUnusedCursors.clear();
    }
    
    /**
     * A single checked flag stands for the whole QuickReads group, alongside its directory size as
     * read at the last bind of that header.
     */
    protected boolean mQuickReadStackChecked = false;
    protected long mQuickReadDirSize = 0;
    
    /**
     * Builds a list adapter for a stack's items on the stack cursor, with no automatic requery.
     * Rows reuse newChildView and bindChildView, and the adapter passes itself so that a check
     * refreshes the stack list as well as the groups.
     */
    public final ListAdapter getListAdapterForStack(CursorBackedProduct stack) {
        CursorAdapter adapter = new CursorAdapter(this.context, stack.getStackItemCursor(), false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return newChildView(context, cursor, parent);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                bindChildView(view, context, cursor, this);
            }
            
            @Override
            public void changeCursor(Cursor cursor) {
                // After the swap, releases the Products locker cache that bindChildView reads
                // through newCachedLockerProductFromCursorAtPosition.
                super.changeCursor(cursor);
                Products.releaseLockerProductCache();
            }
            
        };
        return adapter;
    }

}

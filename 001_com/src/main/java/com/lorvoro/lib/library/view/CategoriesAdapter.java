/*
 * Builds the list of library category rows, each with a tappable title that opens the whole
 * category, an expand/collapse toggle, and a horizontal strip of that category's items. getView
 * creates a row once per position through newCategoryView. newCategoryView queries the category's
 * children on a background task and binds the resulting cursor on the UI thread through
 * bindCategoryView and bindChildView. Row views and child adapters are kept in maps keyed by media
 * type, so refreshChildCategoryAdapters and updateChildCategoryAdapter can re-query and rebind an
 * existing row. clearChildCategoryAdapters cancels pending tasks and detaches cursors, and
 * expansion state lives on each Category and is resolved again on every bind.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.AccessibilityUtils;
import com.bn.nook.widget.HorizontalListView2;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryApplication.BgUiTask;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.widget.LibraryItemCursorAdapter;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CategoriesAdapter extends BaseAdapter {
    private static final String TAG = "Lib_" + CategoriesAdapter.class.getSimpleName();
    private CategoriesQueryHelper categoriesQueryHelper;
    /**
     * Child strip adapter per media type, written by bindChildView and wrapped as a synchronized
     * map. When a category comes back empty, the type is stored with whatever adapter the strip
     * held, possibly null, so its key still drives refreshChildCategoryAdapters.
     */
    private Map<LibraryConstants.MediaType, BaseAdapter> categoryAdapters;
    /**
     * Row view per media type, filled by newCategoryView; updateChildCategoryAdapter looks rows up
     * here, and a type with no row yet yields null, which bindCategoryView skips.
     */
    private Map<LibraryConstants.MediaType, View> categoryViews;

    Activity context;
    LayoutInflater inflater;
    ContentManager contentManager;

    /**
     * Position of the most recent getView call past index 0; a row slides in only when its
     * position is above this one.
     */
    private int lastPosition = -1;

    private boolean allowShopAccess = false;
    private boolean isKidsProfile = false;

    public CategoriesAdapter(Activity context, ContentManager contentManager,
                             boolean includeKidsCat, boolean includeMyShelvesCat, boolean allowShopAccess) {
        this.context = context;
        this.contentManager = contentManager;
        this.allowShopAccess = allowShopAccess;
        // Kids profile is taken to mean the kids category is not included; the flag only feeds
        // EmptyCategoryView.setParams.
        this.isKidsProfile = !includeKidsCat;
        categoriesQueryHelper = new CategoriesQueryHelper(context, includeKidsCat, includeMyShelvesCat);
        inflater = LayoutInflater.from(context);
        categoryAdapters = Collections.synchronizedMap(new HashMap());
        categoryViews = new HashMap<LibraryConstants.MediaType, View>();
    }

    /**
     * Inflates a row for one category index, wires the title and toggle, starts it collapsed, then
     * queues the child query, whose result arrives later in bindCategoryView. The toggle listener
     * captures groupIndex, which holds because getItemViewType gives every position its own view
     * type, so a row is only recycled for the index it was built for.
     */
    private View newCategoryView(final int groupIndex) {

        final CategoriesCursor.Category category = categoriesQueryHelper.getCategoryInfo(groupIndex);
        if (LibraryConstants.D_2) Log.d(TAG, "Creating new group view for " + category.mediaType + " at index " + groupIndex);

        final View view = inflater.inflate(R.layout.item_category, null, false);
        // bindCategoryView reads this tag to find the media type and the stored state.
        view.setTag(category);

        final TextView txtCategory = (TextView) view.findViewById(R.id.txt_category);
        txtCategory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CategoriesCursor.Category category = (CategoriesCursor.Category) v.getTag();
                LibraryConstants.MediaType mediaType = category.mediaType;
                if (LibraryConstants.D_2)
                    Log.d(TAG, "Clicked Category " + mediaType);
                contentManager.onSeeAll(mediaType);
            }

        });

        txtCategory.setText(category.title);
        txtCategory.setTag(category);

        final View childView = view.findViewById(R.id.category_child);

        final ImageView toggle = (ImageView) view.findViewById(R.id.toggle_category);
        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CategoriesCursor.Category category = (CategoriesCursor.Category) v.getTag();
                LibraryConstants.MediaType mediaType = category.mediaType;
                if (LibraryConstants.D_2)
                    Log.d(TAG, "Toggled Category " + mediaType);

                LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.TOGGLE,
                                                      "NA",
                                                      mediaType.toString());

                // Current expansion is read from the child area's visibility, not the stored
                // state, so the toggle always flips what the user sees; the new state is persisted
                // before it is applied.
                boolean expanded = childView.getVisibility() == View.VISIBLE;
                saveUserCategoryState(groupIndex, !expanded);

                expanded = !expanded;
                applyCategoryState(childView, toggle, expanded);
            }

        });

        toggle.setTag(category);

        // hide the expand/collapse toggle if using accessibility
        if (AccessibilityUtils.isAccessibilityOn(context)) {
            toggle.setVisibility(View.GONE);
        }

        // Row stays collapsed until the background query binds; that bind then applies the stored
        // or automatic state.
        initCategoryView(childView, toggle, groupIndex);

        // Query runs off the UI thread with a LibraryDao; the cursor is then bound on the UI
        // thread to this same row view.
        BgUiTask<LibraryConstants.MediaType, Cursor> task = new BgUiTask<LibraryConstants.MediaType, Cursor>(category.mediaType) {

            @Override
            protected Cursor runInBg(LibraryConstants.MediaType param, LibraryDao dao) {
                return categoriesQueryHelper.queryChildren(dao, param);
            }

            @Override
            protected void runOnUi(LibraryConstants.MediaType param, Cursor result) {
                bindCategoryView(view, result);
            }

        };
        // Registering under this adapter lets clearChildCategoryAdapters cancel the task with
        // cancelTasks(this).
        LibraryApplication.execute(task, this);

        categoryViews.put(category.mediaType, view);
        return view;
    }

    /**
     * Refreshes a row's header count, toggle visibility, child strip and expansion from a fresh
     * cursor, for the first load and for later refreshes alike. A null parent means no row exists
     * yet for that media type.
     */
    private void bindCategoryView(View parent, Cursor cursor) {
        if (parent == null) {
            if (LibraryConstants.D_2)
                Log.d(TAG, "Category view not created yet so skipping binding.");
            return;
        }

        CategoriesCursor.Category category = (CategoriesCursor.Category) parent.getTag();
        LibraryConstants.MediaType mediaType = category.mediaType;
        if (LibraryConstants.D_2)
            Log.d(TAG, "Updating category group view for " + mediaType);
        // Header count comes from the cursor's own query count (or a FilesCursor's actual count),
        // not getCount. It is read before bindChildView, which closes the cursor when it holds no
        // rows; a null cursor shows (0).
        int count = 0;
        if (cursor != null) {

            if (cursor instanceof LibraryItemCursor) {
                count = ((LibraryItemCursor) cursor).getQueryCount();
            } else {
                count = ((FilesCursor) cursor).getActualCount();
            }
        }

        final TextView txtCategory = (TextView) parent.findViewById(R.id.txt_category);

        // Black is used when the count color resource is missing.
        int categoryHeaderItemCountColor = Color.BLACK;
        try {
            categoryHeaderItemCountColor = context.getResources().getColor(R.color.category_header_item_count);
        } catch (Resources.NotFoundException exception) { }

        // Title followed by the count in the header color, e.g. a category with 12 items renders
        // as its title then (12).
        String itemCountHtmlText = ((CategoriesCursor.Category) txtCategory.getTag()).title
                + " <font color='" + categoryHeaderItemCountColor + "'>" + "(" + count + ")" + "</font>";
        txtCategory.setText(Html.fromHtml(itemCountHtmlText), TextView.BufferType.SPANNABLE);

        final View childView = parent.findViewById(R.id.category_child);
        final ImageView toggle = (ImageView) parent.findViewById(R.id.toggle_category);

        // re-check this every time we bind to cover use-case where accessibility
        // is enabled after the relevant view has been created.
        final boolean isAccessibilityEnabled = AccessibilityUtils.isAccessibilityOn(context);

        if (toggle != null) {
            if (isAccessibilityEnabled) {
                // if this is a repeat binding via refresh, we may have already
                // created and hidden this button, however if accessibility was
                // just turned on then we need to hide the button.
                toggle.setVisibility(View.GONE);
            } else {
                toggle.setVisibility(View.VISIBLE);
            }
        }

        bindChildView(childView, mediaType, cursor);

        // USER_COLLAPSED or accessibility on gives collapsed; USER_EXPANDED gives expanded; any
        // other state expands and is recorded as AUTO_EXPANDED, which setState also writes to
        // preferences.
        boolean expanded = false;

        LibraryConstants.CategoryState state = category.getState();
        if (state == LibraryConstants.CategoryState.USER_COLLAPSED || isAccessibilityEnabled) {
            expanded = false;
        } else if (state == LibraryConstants.CategoryState.USER_EXPANDED) {
            expanded = true;
        } else {
            expanded = true;
            category.setState(LibraryConstants.CategoryState.AUTO_EXPANDED);
        }

        if (LibraryConstants.D_2)
            Log.d(TAG, (expanded ? "Expanding " : "Collapsing ") + category.mediaType);

        applyCategoryState(childView, toggle, expanded);
    }

    /**
     * Changes the child area's visibility and the toggle's selected flag only when they differ
     * from the wanted state; the selected flag mirrors expansion.
     */
    private void applyCategoryState(View childView, ImageView toggle, boolean expanded) {
        boolean isExpanded = childView.getVisibility() == View.VISIBLE;
        if (isExpanded != expanded) {
            childView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }

        if (toggle.isSelected() != expanded) {
            toggle.setSelected(expanded);
        }
    }

    /**
     * Stores an explicit user choice for the category at groupIndex; Category.setState also
     * persists it, so bindCategoryView honours it on later binds.
     */
    public void saveUserCategoryState(int groupIndex, boolean expanded) {
        CategoriesCursor.Category category = categoriesQueryHelper.getCategoryInfo(groupIndex);
        category.setState(expanded ? LibraryConstants.CategoryState.USER_EXPANDED : LibraryConstants.CategoryState.USER_COLLAPSED);
        if (LibraryConstants.D_2)
            Log.d(TAG, "Saved state for " + category.mediaType + ": " + category.getState());
    }

    /**
     * Called with the row's child area as parent; attaches the content manager's touch handler to
     * the horizontal strip and forces the collapsed look.
     */
    private void initCategoryView(View parent, ImageView toggle, int groupPosition) {
        HorizontalListView2 categoryChildren = (HorizontalListView2) parent
                .findViewById(R.id.item_category_children);
        categoryChildren.setOnTouchListener(contentManager.getTouchHandler());

        applyCategoryState(parent, toggle, false);

    }

    /**
     * Shows either the item strip or the empty-category view in the child area, reusing the
     * strip's current adapter when it can. The finally block closes an empty cursor, since no
     * adapter takes it; a non-empty cursor goes to the adapter it is handed to.
     */
    private void bindChildView(View parent, LibraryConstants.MediaType mediaType, Cursor cursor) {
        HorizontalListView2 categoryChildren = (HorizontalListView2) parent
                .findViewById(R.id.item_category_children);

        EmptyCategoryView emptyCategoryView = (EmptyCategoryView) parent.findViewById(
                R.id.empty_category_view);

        if (LibraryConstants.D_2)
            Log.d(TAG, "Updating children view for " + mediaType);

        LibraryConstants.LocationType currentLocationType = contentManager.getLocationType();

        BaseAdapter adapter = (BaseAdapter) categoryChildren.getAdapter();
        int count = cursor == null ? 0 : cursor.getCount();
        // Reuse needs an existing adapter plus one of two cases: an empty cursor with an adapter
        // that is not a CursorAdapter, or rows arriving while the empty view is hidden, in which
        // case a CursorAdapter just swaps to the new cursor. Rows arriving while the empty view
        // shows, an empty cursor for a CursorAdapter, or no adapter all fall through to a rebuild.
        try {
            // Reuse the existing adapter where possible.
            if (adapter != null && (count <= 0 || emptyCategoryView.getVisibility() != View.VISIBLE)
                    && (count != 0 || !(adapter instanceof CursorAdapter))) {
                if (adapter instanceof CursorAdapter) {
                    ((CursorAdapter)adapter).changeCursor(cursor);
                }
                return;
            }

            // Detaching the old cursor lets CursorAdapter.changeCursor close it; for an empty
            // result this same adapter, now cursorless, is set back on the strip.
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter)adapter).changeCursor(null);
            }

            if (count == 0) {
                emptyCategoryView.setVisibility(View.VISIBLE);
                emptyCategoryView.setParams(mediaType, currentLocationType, isKidsProfile, allowShopAccess);
            } else {
                adapter = new LibraryItemCursorAdapter(context, (LibraryItemCursor) cursor,
                        mediaType, mediaType.getDefaultSortType(), LibraryConstants.ViewType.SHELVES);
                emptyCategoryView.setVisibility(View.GONE);
            }

            categoryChildren.setAdapter(adapter);
            // Recorded even when the adapter is null, so the media type is still refreshed later.
            categoryAdapters.put(mediaType, adapter);
        } finally {
            // If the cursor is empty, we won't be using it so close it.
            if (count == 0 && cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int getCount() {
        return categoriesQueryHelper.getCategoryCount();
    }

    /**
     * Every position is its own view type, so ListView hands back a recycled row only for the
     * position it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // At least one view type is reported, since the category count can be zero.
        return Math.max(getCount(), 1);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (LibraryConstants.D_2)
            Log.d(TAG, "getView at index " + position);
        if (null != convertView && LibraryConstants.D_2) {
            Object object = convertView.findViewById(R.id.txt_category).getTag();
            Log.d(TAG, "Existing category view at index " + position + " tagged with " + object);
        }
        View v;
        if (convertView != null) {
            v = convertView;
        } else {
            v = newCategoryView(position);
        }
        // Index 0 never animates or updates lastPosition. Example: calls for 1, 2, 3 each slide
        // in; scrolling back to 2 does not animate but sets lastPosition to 2, so 3 slides in
        // again.
        if (position != 0) {
            if (position > lastPosition) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.listview_slide_in);
                v.startAnimation(anim);
            }
            lastPosition = position;
        }
        return v;
    }

    /**
     * Cancels this adapter's pending child queries, then detaches the cursor from every
     * CursorAdapter in the map, letting changeCursor close it; row views and map entries are kept.
     */
    public void clearChildCategoryAdapters() {
        LibraryApplication.cancelTasks(this);
        for (BaseAdapter adapter : categoryAdapters.values()) {
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter)adapter).changeCursor(null);
            }
        }
    }

    /**
     * Re-queries each media type that has already passed through bindChildView, reusing the
     * existing rows.
     */
    public void refreshChildCategoryAdapters() {
        for (LibraryConstants.MediaType mediaType : categoryAdapters.keySet()) {
            if (LibraryConstants.D_2)
                Log.d(TAG, "Refreshing category " + mediaType);
            updateChildCategoryAdapter(mediaType);
        }
    }

    /**
     * Re-runs the child query for one media type and rebinds its stored row; if no row exists for
     * that type yet, the bind returns early.
     */
    public void updateChildCategoryAdapter(LibraryConstants.MediaType mediaType) {
        BgUiTask<LibraryConstants.MediaType, Cursor> task = new BgUiTask<LibraryConstants.MediaType, Cursor>(mediaType) {

            @Override
            protected Cursor runInBg(LibraryConstants.MediaType param, LibraryDao dao) {
                return categoriesQueryHelper.queryChildren(dao, param);
            }

            @Override
            protected void runOnUi(LibraryConstants.MediaType param, Cursor result) {
                bindCategoryView(categoryViews.get(param), result);
            }

        };
        LibraryApplication.execute(task, this);
    }

}

/*
 * Turns library settings into the values the library screens use: the product mix for a media
 * type, grid column and row counts read from integer resources, item and side-panel widths in
 * pixels, the tab layout, and the view type to show. It also opens the shop from a category and
 * broadcasts sync requests. Many answers depend on EpdUtils.isApplianceMode(), which gives two
 * tabs instead of three, always uses the classic grid and turns off alphabet scrolling. The
 * methods are stateless static helpers, so they can be called in any order.
 */
package com.lorvoro.lib.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.GridView;
import android.view.WindowManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.util.AndroidUtils;

public class LibraryUtils {

    private static final String TAG = LibraryUtils.class.getSimpleName();

    /**
     * Compares the type against four values and returns the matching single-type mix. Any other
     * type, MY_SHELVES and KIDS among them, and also null, falls through to MIXED.
     */
    public static ProductView2.ProductMix getProductTypeFromMediaType(LibraryConstants.MediaType mediaType) {
        if (mediaType == LibraryConstants.MediaType.BOOKS) {
            return ProductView2.ProductMix.BOOKS_ONLY;
        } else if (mediaType == LibraryConstants.MediaType.MAGAZINES) {
            ProductView2.ProductMix mix = ProductView2.ProductMix.MIXED;
            return ProductView2.ProductMix.MAGAZINES_ONLY;
        } else if (mediaType == LibraryConstants.MediaType.NEWSPAPERS) {
            return ProductView2.ProductMix.NEWSPAPERS_ONLY;
        } else if (mediaType == LibraryConstants.MediaType.MOVIES) {
            return ProductView2.ProductMix.MOVIES_ONLY;
        }
        return ProductView2.ProductMix.MIXED;
    }

    /**
     * Chooses an integer resource by view type. LIST and any other type not named here use the
     * linear resource, or its shelves variant when the media type is MY_SHELVES. A missing
     * resource is logged and gives 1 column.
     */
    public static int getGridViewColumnV4(Context context, LibraryConstants.ViewType viewType, LibraryConstants.MediaType mediaType) {
        int gridColumnNumId;
        try {
            if (viewType == LibraryConstants.ViewType.GRID) {
                gridColumnNumId = R.integer.grid_num_columns;
            } else if (viewType == LibraryConstants.ViewType.MOSAIC) {
                gridColumnNumId = R.integer.mosaic_num_columns;
            } else if (viewType == LibraryConstants.ViewType.LIST_WITHOUT_COVER) {
                gridColumnNumId = R.integer.linear_author_sort_num_columns;
            } else {
                if (mediaType == LibraryConstants.MediaType.MY_SHELVES) {
                    gridColumnNumId = R.integer.linear_shelves_num_columns;
                } else {
                    gridColumnNumId = R.integer.linear_num_columns;
                }
            }
            return context.getResources().getInteger(gridColumnNumId);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "Error! Can't get grid view columns.");
            return 1;
        }
    }

    /**
     * Unlike the column lookup, MOSAIC has no resource of its own here, so it takes the linear
     * branch with LIST. A missing resource gives 1 row.
     */
    public static int getGridViewRowV4(Context context, LibraryConstants.ViewType viewType, LibraryConstants.MediaType mediaType) {
        int gridRowNumId;
        try {
            if (viewType == LibraryConstants.ViewType.GRID) {
                gridRowNumId = R.integer.grid_num_rows;
            } else if (viewType == LibraryConstants.ViewType.LIST_WITHOUT_COVER) {
                gridRowNumId = R.integer.linear_author_sort_num_rows;
            } else {
                if (mediaType == LibraryConstants.MediaType.MY_SHELVES) {
                    gridRowNumId = R.integer.linear_shelves_num_rows;
                } else {
                    gridRowNumId = R.integer.linear_num_rows;
                }
            }
            return context.getResources().getInteger(gridRowNumId);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "Error! Can't get grid view rows.");
            return 1;
        }
    }

    /**
     * The orientation comes from the caller, not from the current configuration. grid_number must
     * be at least 1; with 0 the division throws ArithmeticException. For example, a 1200x1600
     * portrait screen with 20 px padding on each side, 3 columns and 10 px spacing gives 1200 -
     * (40 + 20) = 1140, then 1140 / 3 = 380 px. Integer division drops any remainder.
     */
    public static int calculateBestPv2Width(Context context, ViewGroup parent, int grid_number, int orientation, int horizontalSpacing) {

        // Use the shorter screen side for portrait and the longer one otherwise, split across the grid columns
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Point outPoint = new Point();
        wm.getDefaultDisplay().getSize(outPoint);

        int width;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = Math.min(outPoint.x, outPoint.y);
            width -= (parent.getPaddingLeft() + parent.getPaddingRight() + (grid_number - 1) * horizontalSpacing);
            width /= grid_number;
        } else {
            width = Math.max(outPoint.x, outPoint.y);
            width -= (parent.getPaddingLeft() + parent.getPaddingRight() + (grid_number - 1) * horizontalSpacing);
            width /= grid_number;
        }
        return width;
    }

    /**
     * The same, with the grid's own spacing between columns.
     */
    public static int calculateBestPv2Width(Context context, GridView gridView, int grid_number, int orientation) {
        return calculateBestPv2Width(context, gridView, grid_number, orientation, gridView.getHorizontalSpacing());
    }

    /**
     * Width left beside the primary library fragment, using the current orientation from the
     * application context. For example, in landscape on 1600x1200 with a 600 px primary fragment,
     * the result is 1600 - 600 = 1000 px.
     */
    public static int getSideFragmentWidth() {
        final Context context = NookApplication.getContext();
        final int currentOrientation = context.getResources().getConfiguration().orientation;
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Point outPoint = new Point();
        wm.getDefaultDisplay().getSize(outPoint);

        int width;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            width = Math.min(outPoint.x, outPoint.y);
        } else {
            width = Math.max(outPoint.x, outPoint.y);
        }
        width -= context.getResources().getDimensionPixelSize(R.dimen.library_primary_fragment_width);
        return width;
    }

    /**
     * Opens the shop from a library category: the results for searchText when isSearch, else the
     * category's page of the shop, the children's page for a kids profile. Without shop access
     * nothing opens.
     */
    public static void launchShopFromLibraryCategory(Context context, boolean allowShopAccess, boolean isSearch,
            String searchText, LibraryConstants.MediaType mediaType, boolean isKidsProfile) {
        if (!allowShopAccess) {
            return;
        }
        // A null or empty search text falls back to the category page, even when isSearch is true.
        if (isSearch && !TextUtils.isEmpty(searchText)) {
            Intent intent = new Intent("com.lorvoro.lib.shop.action.show.results");
            intent.putExtra("user_query", searchText);
            // NEW_TASK lets the activity start from a context that is not an Activity, such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // On a kids profile the KIDS shop parameter replaces the one from mediaType.
            CommonLaunchUtils.openShop(context, isKidsProfile
                    ? LibraryConstants.MediaType.KIDS.getShopGotoParamOrNull() : mediaType.getShopGotoParamOrNull());
        }
    }

    /**
     * Sync the app starts itself, limited to the library category and not marked as
     * user-initiated.
     */
    public static void onAppInitiatedSync() {
        Log.d(TAG, "onAppInitiatedSync: sending ACTION_BN_DO_SYNC");
        Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
        intent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_LIBRARY);
        AndroidUtils.sendBroadcastForO(NookApplication.getContext(), intent);
    }

    /**
     * Marks the sync as user-initiated and then asks for a rescan of sideloaded content. Any
     * exception is logged and swallowed, so a caller never sees a failure.
     */
    public static void onUserInitiatedSync() {
        try {
            Log.d(TAG, "onUserInitiatedSync: sending ACTION_BN_DO_SYNC");
            Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
            intent.putExtra("com.bn.intent.extra.do.sync.user.initiated", true);
            AndroidUtils.sendBroadcastForO(NookApplication.getContext(), intent);
            AndroidUtils.sendBroadcastForO(NookApplication.getContext(), new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
        } catch (Exception e) {
            Log.d(TAG, "Failed to launch Sync", e);
        }
    }

    /**
     * Two tabs in appliance mode, three otherwise. The default tab below and the position mapping
     * after it must agree with these counts.
     */
    public static int getLibraryTabCount() {
        return EpdUtils.isApplianceMode()? 2 : 3;
    }

    public static int getLibraryTabDefaultPosition() {
        return EpdUtils.isApplianceMode() ? 0 : 1;
    }

    /**
     * In appliance mode, position 1 is SHELVES. Otherwise 0 is RECENT and 2 is SHELVES. Every
     * other position, including ones out of range, gives ALL.
     */
    public static LibraryBaseViewModel.TitlesType getTitlesTypeByPosition(int position) {
        if (EpdUtils.isApplianceMode()) {
            if (position == 1) {
                return LibraryBaseViewModel.TitlesType.SHELVES;
            } else {
                return LibraryBaseViewModel.TitlesType.ALL;
            }
        } else {
            if (position == 0) {
                return LibraryBaseViewModel.TitlesType.RECENT;
            } else if (position == 2) {
                return LibraryBaseViewModel.TitlesType.SHELVES;
            } else {
                return LibraryBaseViewModel.TitlesType.ALL;
            }
        }
    }

    /**
     * List types stay lists. The coverless author list is chosen only for the plain AUTHOR sort
     * (not AUTHOR_A_Z or AUTHOR_Z_A), on the ALL titles tab, with author stacks enabled. Every
     * other type, LARGE_GRID included, becomes GRID or MOSAIC, so this method never returns
     * LARGE_GRID.
     */
    public static LibraryConstants.ViewType mapViewType(LibraryConstants.ViewType viewType, LibraryConstants.SortType sortType, LibraryBaseViewModel.TitlesType titlesType) {
        if (LibraryUtils.isListViewType(viewType)) {
            if (LibraryConstants.SortType.AUTHOR.equals(sortType) &&
                    LibraryBaseViewModel.TitlesType.ALL.equals(titlesType) &&
                    SystemUtils.isAuthorStackEnabled(NookApplication.getContext())) {
                return LibraryConstants.ViewType.LIST_WITHOUT_COVER;
            }
            return LibraryConstants.ViewType.LIST;
        }
        if (SystemUtils.isLibraryClassicGridEnabled(NookApplication.getContext()) || EpdUtils.isApplianceMode()) {
            return LibraryConstants.ViewType.GRID;
        }
        return LibraryConstants.ViewType.MOSAIC;
    }

    /**
     * The view types that the library shows in a grid rather than a list.
     */
    public static boolean isGridView(LibraryConstants.ViewType viewType) {
        return viewType == LibraryConstants.ViewType.GRID || viewType == LibraryConstants.ViewType.LARGE_GRID
                || viewType == LibraryConstants.ViewType.MOSAIC;
    }

    public static boolean isListViewType(LibraryConstants.ViewType viewType) {
        return viewType == LibraryConstants.ViewType.LIST || viewType == LibraryConstants.ViewType.LIST_WITHOUT_COVER;
    }

    /**
     * True only outside appliance mode, for list views sorted by any title or author variant.
     */
    public static boolean supportAlphabetScroll(LibraryConstants.ViewType viewType, LibraryConstants.SortType sortType) {
        return !EpdUtils.isApplianceMode() && LibraryUtils.isListViewType(viewType) && LibraryUtils.isAlphabetSortType(sortType);
    }

    public static boolean isSortByTitle(LibraryConstants.SortType sortType) {
        return sortType == LibraryConstants.SortType.TITLE || sortType == LibraryConstants.SortType.TITLE_A_Z || sortType == LibraryConstants.SortType.TITLE_Z_A;
    }

    public static boolean isSortByAuthor(LibraryConstants.SortType sortType) {
        return sortType == LibraryConstants.SortType.AUTHOR || sortType == LibraryConstants.SortType.AUTHOR_A_Z || sortType == LibraryConstants.SortType.AUTHOR_Z_A;
    }

    private static boolean isAlphabetSortType(LibraryConstants.SortType sortType) {
        return isSortByTitle(sortType) || isSortByAuthor(sortType);
    }
}

/*
 * Static helpers for the library screens: grid and list column and row counts, window sizes, the
 * width left beside the side panel, mappings from sections and tab positions to filters, the
 * layout to show for a view and sort, and sync requests. getScreenWidth and getScreenHeight return
 * null outside multi-window, and getGridColumns and getAvailableWidth then fall back to resources
 * or the full display size. The layout and filter choices also depend on whether the device is an
 * EPD device and on app settings.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.util.SyncUtils;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.productview.ProductView2.ProductMix;

import app.sync2.SyncDataStore;
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType;

import com.lorvoro.app.lib.R;

public abstract class LibraryUtils {
 
    /**
     * Uses the parent's size once it is laid out (non-zero), else the display size; portrait uses
     * the width, other orientations the larger side. Padding and the gaps between columns are
     * subtracted before an integer divide: width 1080, padding 20+20, spacing 10, 3 columns gives
     * (1040 - 20) / 3 = 340.
     */
    public static int calculateItemWidth(Context context, ViewGroup parentView, int numColumns, int orientation, int horizontalSpacing) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point displaySize = new Point();
        wm.getDefaultDisplay().getSize(displaySize);
        int actualWidth = (parentView.getWidth() > 0) ? parentView.getWidth() : displaySize.x;
        int actualHeight = (parentView.getHeight() > 0) ? parentView.getHeight() : displaySize.y;
        int itemWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? ((actualWidth - parentView.getPaddingLeft() - parentView.getPaddingRight()) - (horizontalSpacing * (numColumns - 1))) / numColumns : ((Math.max(actualWidth, actualHeight) - parentView.getPaddingLeft() - parentView.getPaddingRight()) -(horizontalSpacing * (numColumns - 1))) / numColumns;
        return itemWidth;
    }
    /**
     * In multi-window the grid column count comes from the window width in dp, e.g. 500dp gives 3;
     * otherwise every scheme reads an integer resource, and a missing resource falls back to 1.
     */
    public static int getGridColumns(Context context, LibraryViewType scheme, LibrarySection libsection, boolean filteredByShelf) {
        try {
            int id;
            Integer sw;
            if (scheme == LibraryViewType.GRID) {
                sw = LibraryUtils.getScreenWidth(context, true);
                if (sw != null) {
                    if (sw.intValue() < 360) {
                        return 2;
                    } else if (sw.intValue() < 600) {
                        return 3;
                    } else if (sw.intValue() < 900) {
                        return 4;
                    } else {
                        return 5;
                    }
                } else if (libsection == LibrarySection.MY_SHELVES) {
                    id = R.integer.grid_num_columns_shelves;
                } else {
                    id = R.integer.grid_num_columns;
                }
            } else if (scheme == LibraryViewType.MOSAIC) {
                id = R.integer.mosaic_num_columns;
            } else if (scheme == LibraryViewType.LIST_WITHOUT_COVER) {
                id = R.integer.linear_author_sort_num_columns;
            } else if (libsection != LibrarySection.MY_SHELVES || filteredByShelf) {
                id = R.integer.linear_num_columns;
            } else {
                id = R.integer.linear_shelves_num_columns;
            }
            return context.getResources().getInteger(id);
        } catch (Resources.NotFoundException e) {
            Log.w("LibraryUtils", "Error! Can't get grid view columns.");
            return 1;
        }
    }

    /**
     * Picks a row-count resource like getGridColumns, but without the width-based grid rule, and
     * falls back to 1 if the resource is missing.
     */
    public static int getGridRows(Context context, LibraryViewType scheme, LibrarySection libsection, boolean filteredByShelf) {
        try {
            int id;
            if (scheme == LibraryViewType.GRID) {
                id = R.integer.grid_num_rows;
            } else if (scheme == LibraryViewType.LIST_WITHOUT_COVER) {
                id = R.integer.linear_author_sort_num_rows;
            } else if (libsection != LibrarySection.MY_SHELVES || filteredByShelf) {
                id = R.integer.linear_num_rows;
            } else {
                id = R.integer.linear_shelves_num_rows;
            }
            return context.getResources().getInteger(id);
        } catch (Resources.NotFoundException e) {
            Log.w("LibraryUtils", "Error! Can't get grid view rows.");
            return 1;
        }
    }

    public static int getDeviceColumnCount() {
        return EpdUtils.isEpdDevice() ? 2 : 3;
    }

    /**
     * This is the tab position that getShelfFilter maps to ALL on both device kinds: 0 on EPD
     * devices and 1 otherwise.
     */
    public static int getDeviceRowIndex() {
        return !EpdUtils.isEpdDevice() ? 1 : 0;
    }

    /**
     * Returns a size only in multi-window. A scaled window reads the display metrics, the
     * activity's own window uses its rect, and Android multi-window uses the resource metrics. The
     * dp values are truncated, so 1080px at density 2.75 gives 392.
     */
    public static Integer getScreenHeight(Context context, boolean dp) {
        BaseAppCompatActivity baseAppCompatActivity = context instanceof BaseAppCompatActivity ?
                (BaseAppCompatActivity) context : null;
        if (baseAppCompatActivity != null && baseAppCompatActivity.isMultiWindow()) {
            if (baseAppCompatActivity.isScaleWindow()) {
                DisplayMetrics size = new DisplayMetrics();
                baseAppCompatActivity.getWindowManager().getDefaultDisplay().getMetrics(size);
                return dp ? (int) (size.heightPixels / size.density) : size.heightPixels;
            }
            return dp ? (int) (baseAppCompatActivity.getRectInfo().height() / context.getResources().
                    getDisplayMetrics().density) : baseAppCompatActivity.getRectInfo().height();
        } else if (DeviceUtils.isInAndroidMultiWindow(context)) {
            DisplayMetrics size = context.getResources().getDisplayMetrics();
            return dp ? (int) (size.heightPixels / size.density) : size.heightPixels;
        } else {
            return null;
        }
    }

    /**
     * Follows the same three cases as getScreenHeight, using widths.
     */
    public static Integer getScreenWidth(Context context, boolean dp) {
        BaseAppCompatActivity baseAppCompatActivity = context instanceof BaseAppCompatActivity ?
                (BaseAppCompatActivity) context : null;
        if (baseAppCompatActivity != null && baseAppCompatActivity.isMultiWindow()) {
            if (baseAppCompatActivity.isScaleWindow()) {
                DisplayMetrics size = new DisplayMetrics();
                baseAppCompatActivity.getWindowManager().getDefaultDisplay().getMetrics(size);
                return dp ? (int) (size.widthPixels / size.density) : size.widthPixels;
            }
            return dp ? (int) (baseAppCompatActivity.getRectInfo().width() / context.getResources().
                    getDisplayMetrics().density) : baseAppCompatActivity.getRectInfo().width();
        } else if (DeviceUtils.isInAndroidMultiWindow(context)) {
            DisplayMetrics size = context.getResources().getDisplayMetrics();
            return dp ? (int) (size.widthPixels / size.density) : size.widthPixels;
        } else {
            return null;
        }
    }

    /**
     * Sections without their own product mix, such as shelves, stay MIXED.
     */
    public static ProductMix toProductViewType(LibrarySection section) {
        ProductMix productViewType = ProductMix.MIXED;
        if (section == LibrarySection.BOOKS) {
            productViewType = ProductMix.BOOKS_ONLY;
        } else if (section == LibrarySection.AUDIOBOOKS) {
            productViewType = ProductMix.AUDIOBOOKS_ONLY;
        } else if (section == LibrarySection.MAGAZINES) {
            productViewType = ProductMix.MAGAZINES_ONLY;
        } else if (section == LibrarySection.NEWSPAPERS) {
            productViewType = ProductMix.NEWSPAPERS_ONLY;
        }
        return productViewType;
    }

    /**
     * With no multi-window width, the display side chosen by orientation is used. A window
     * narrower than 1.3 times the side panel gets half its width, e.g. panel 400 and window 500
     * (below 520) gives 250; otherwise the panel is subtracted, e.g. 1200 - 400 = 800.
     */
    public static int getAvailableWidth(Context context) {
        Integer width = getScreenWidth(context, false);
        int sidePanelWidth = context.getResources().getDimensionPixelSize(R.dimen.library_primary_fragment_width);
        if (width == null) {
            int orientation = context.getResources().getConfiguration().orientation;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = Integer.valueOf(Math.min(size.x, size.y));
            } else {
                width = Integer.valueOf(Math.max(size.x, size.y));
            }
        } else if (((double) width.intValue()) < ((double) sidePanelWidth) * 1.3d) {
            return width.intValue() / 2;
        }
        return width.intValue() - sidePanelWidth;
    }

    public static TitlesType getShelfFilter(int position) {
        TitlesType filterType;
        // EPD devices have no RECENT tab: position 1 is shelves and every other position is ALL,
        // whereas other devices use 0 for recent and 2 for shelves.
        if (EpdUtils.isEpdDevice()) {
            if (position == 1) {
                filterType = TitlesType.SHELVES;
            } else {
                filterType = TitlesType.ALL;
            }
        } else if (position == 0) {
            filterType = TitlesType.RECENT;
        } else if (position == 2) {
            filterType = TitlesType.SHELVES;
        } else {
            filterType = TitlesType.ALL;
        }
        return filterType;
    }

    /**
     * True exactly when isTitleSort or isAuthorSort is true.
     */
    private static boolean isAlphabeticalSort(LibrarySortType sortType) {
        if (sortType == LibrarySortType.TITLE || sortType == LibrarySortType.AUTHOR ||
                sortType == LibrarySortType.TITLE_A_Z || sortType == LibrarySortType.TITLE_Z_A ||
                sortType == LibrarySortType.AUTHOR_A_Z || sortType == LibrarySortType.AUTHOR_Z_A) {
            return true;
        }
        return false;
    }

    public static boolean isGridOrList(LibraryViewType viewType) {
        return viewType == LibraryViewType.LIST ||
                viewType == LibraryViewType.LIST_WITHOUT_COVER ||
                viewType == LibraryViewType.GRID;
    }

    public static boolean isListLayout(LibraryViewType viewType) {
        return viewType == LibraryViewType.LIST || viewType == LibraryViewType.LIST_WITHOUT_COVER;
    }

    public static boolean isAuthorSort(LibrarySortType sortType) {
        return sortType == LibrarySortType.AUTHOR ||
                sortType == LibrarySortType.AUTHOR_A_Z ||
                sortType == LibrarySortType.AUTHOR_Z_A;
    }

    public static boolean isTitleSort(LibrarySortType sortType) {
        return sortType == LibrarySortType.TITLE ||
                sortType == LibrarySortType.TITLE_A_Z ||
                sortType == LibrarySortType.TITLE_Z_A;
    }

    /**
     * List views drop covers only for the plain AUTHOR sort (not the A-Z or Z-A variants) on the
     * ALL filter with author stacks enabled. A null sort or filter is handled because equals is
     * called on the constant, and such input yields LIST. Other views become GRID on EPD devices
     * or with classic grid enabled, and MOSAIC otherwise.
     */
    public static LibraryViewType resolveLayout(LibraryViewType viewType, LibrarySortType sortType,
                                                TitlesType shelfType) {
        if (isListLayout(viewType)) {
            if (LibrarySortType.AUTHOR.equals(sortType) && TitlesType.ALL.equals(shelfType) &&
                    AppSettingsUtils.isAuthorStacksPrefEnabled(NookApplication.getContext())) {
                return LibraryViewType.LIST_WITHOUT_COVER;
            } else {
                return LibraryViewType.LIST;
            }
        } else {
            if (AppSettingsUtils.isClassicGridEnabled(NookApplication.getContext()) ||
                    EpdUtils.isEpdDevice()) {
                return LibraryViewType.GRID;
            } else {
                return LibraryViewType.MOSAIC;
            }
        }
    }

    public static void onAppInitiatedSync() {
        // The app-initiated sync is skipped until the initial sync has finished, rather than being
        // queued.
        if (!SyncUtils.isInitialSyncPending(NookApplication.getContext())) {
            Log.d("LibraryUtils", "onAppInitiatedSync: sending ACTION_BN_DO_SYNC");
            CloudHandler.sendSyncRequest(NookApplication.getContext(),SyncDataStore.libraryObjectCategory);
        } else {
            Log.d("LibraryUtils", "onAppInitiatedSync: initial sync is not completed yet.");
        }
    }

    /**
     * Requests a user-initiated sync and then triggers a scan for sideloaded content.
     *
     * @param hasActivePopup true if a sync is already running, in which case no new
     *            sync request is sent.
     */
    public static void onUserInitiatedSync(final Context context, final boolean hasActivePopup) {
        // The sideload scan starts whether or not a sync was sent or the network is up; any
        // exception is logged and swallowed, so callers get no failure signal.
        try {
            Log.d("LibraryUtils", "onUserInitiatedSync: sending ACTION_BN_DO_SYNC  isSyncRunning : "
                            + hasActivePopup);
            if (AppSettingsUtils.isNetworkConnected()) {
                if (!hasActivePopup) {
                    // The request carries whether the initial sync is still pending.
                    CloudHandler.sendUserSyncRequest(context,SyncUtils.isInitialSyncPending(context));
                } else {
                    Log.d("LibraryUtils", "Sync is already running. Skip it");
                }
            } else {
                // don't do sync as there is no network connection. show
                // an error dialog.
                AppSettingsUtils.showConnectErrorDialog(context);
            }
            // perform file scanning
            ActivityHelper.startActivity(NookApplication.getContext(), new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
        } catch (Exception e) {
            Log.d("LibraryUtils", "Failed to launch Sync", e);
        }
    }

    public static boolean isAlphaSortedList(LibraryViewType scheme, LibrarySortType sortType) {
        return isGridOrList(scheme) && isAlphabeticalSort(sortType);
    }

}

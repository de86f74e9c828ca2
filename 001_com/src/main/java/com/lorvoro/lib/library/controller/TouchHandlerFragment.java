/*
 * Turns touches on library lists and grids into actions on the item under the finger. onTouch
 * records the touched AdapterView and passes each event to a gesture detector. Each gesture
 * callback first works out which item is at the touch point and stores it as an ItemKey.
 * handleItemGesture then sends placeholder shelves, shelves and stacks straight to the
 * ContentManager. Products and files go through a background task that loads the Product from the
 * DAO and then acts on the UI thread. Long presses build a context menu whose choices run archive,
 * unarchive and download, delete, remove, share, profile and shelf operations, most of them as
 * background tasks that read the lastTouched fields.
 */
package com.lorvoro.lib.library.controller;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.MoveFilesManager;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.AppsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ProductInfoUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.views.NookGestureDetector;
import com.bn.nook.widget.ContextualMenuDialog;
import com.bn.nook.widget.ContextualMenuDialog.MenuItem;
import com.bn.nook.widget.HorizontalListView2;
import com.bn.nook.widget.ProfileAssignmentPopup;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.ContentManagementActivity;
import com.lorvoro.lib.library.DownloadFailureAttendant;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryApplication.BgUiTask;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.LibraryPreferences;
import com.lorvoro.lib.library.ShortcutActivity;
import com.lorvoro.lib.library.model.DummyShelfKey;
import com.lorvoro.lib.library.model.FileKey;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.lib.library.model.ProductKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.lib.library.model.StackKey;
import com.lorvoro.lib.library.view.FilesAdapter;
import com.lorvoro.lib.library.widget.LibraryItemCursorAdapter;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils.LibraryModifiedAction;
import com.lorvoro.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no views of its own; the host activity must implement ContentManager, because onAttach
 * casts it without checking and that cast throws ClassCastException for any other activity.
 */
public class TouchHandlerFragment extends NonUiFragment implements TouchHandler {
    private static final String TAG = "Lib_"
            + TouchHandlerFragment.class.getSimpleName();
    /**
     * Context menu for shelves, built once in the constructor and reused for every shelf long
     * press. Its three entries are manage content, rename and remove, and the click handler in
     * onShowContextMenu matches them by these same string ids.
     */
    private final ArrayList<ContextualMenuDialog.MenuItem> mShelfContextMenuItems = new ArrayList<>();
    private ContentManager contentManager;
    private Communicator communicator;
    private NookGestureDetector gestureDetector;
    /**
     * Child view of the touched list at the resolved position. It is used for the press-release
     * animation, as the source of the scale-up launch animation in onOpen and as the anchor for
     * the profile popup; each gesture clears it before resolving the item again.
     */
    private View lastTouchedProductView;
    /**
     * Set on every onTouch by casting the view, so the touch listener may only be attached to
     * AdapterView subclasses; handleMediaContentGesture reads it to map coordinates to an adapter
     * position.
     */
    private AdapterView lastTouchedView;
    /**
     * Item resolved by the latest gesture; null after a touch that hits no item. Context menu
     * actions also overwrite it with the key the menu was opened for.
     */
    private ItemKey lastTouchedItemKey;
    private LibraryPreferences prefs;
    private PurchaseDownloadInstallManager pdiManager;
    /**
     * One task object reused for every product or file gesture: handleItemGesture replaces its
     * input and queues it, and handleMediaContentGesture calls cancel on it before resolving each
     * new gesture.
     */
    private LibraryProductGestureHandler libraryProductGestureHandler;
    private Activity mActivity;

    /**
     * Kept as a field so onDetach can dismiss a popup that is still showing.
     */
    private ProfileAssignmentPopup profilesPopup;

    /**
     * Fills the shelf menu at construction time, so the list is ready before any long press
     * arrives.
     */
    public TouchHandlerFragment() {
        mShelfContextMenuItems
                .add(new ContextualMenuDialog.MenuItem(R.string.my_shelves_manage_content));
        mShelfContextMenuItems.add(new ContextualMenuDialog.MenuItem(
                R.string.my_shelves_rename_shelf));
        mShelfContextMenuItems.add(new ContextualMenuDialog.MenuItem(
                R.string.my_shelves_remove_shelf));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detector is built here, not in onTouch, so it exists before the first touch event;
        // it is created with the fragment's context field.
        setupGestureListener();
        prefs = LibraryApplication.getPreferences();
        pdiManager = PurchaseDownloadInstallManager.getInstance();

        // Created once per fragment instance and released by onDestroy through its close method.
        libraryProductGestureHandler = new LibraryProductGestureHandler();
    }

    private enum GestureType {
        SINGLE_TAP, DOUBLE_TAP, LONG_PRESS
    }

    /**
     * Carries the results of the DAO and profile queries from the background step to the UI step
     * of LibraryProductGestureHandler.
     */
    private static class GestureContext {
        final ItemKey itemKey;
        final Product product;
        final int profileCount;
        final boolean hasShelves;

        // Whatever is needed for UI
        GestureContext(ItemKey itemKey, Product product,
                       int profileCount, boolean hasShelves) {
            this.itemKey = itemKey;
            this.product = product;
            this.profileCount = profileCount;
            this.hasShelves = hasShelves;
        }
    }

    /**
     * Does the product part of a gesture in two phases: runInBg loads the Product and counts
     * profiles and shelves with DAO access, then runOnUi decides what to open, show or offer.
     * mProduct keeps the last product loaded so close() can release it when the fragment is
     * destroyed.
     */
    private class LibraryProductGestureHandler extends
            LibraryApplication.BgUiTask<GestureInput, GestureContext> {

        Product mProduct;

        @Override
        protected GestureContext runInBg(GestureInput input, LibraryDao dao) {
            ItemKey itemKey = input.itemKey;
            GestureType gestureType = input.gestureType;

            // Background: Get the product from the dao
            Product product = getProductAndPopulateKeyFields(itemKey, dao);
            mProduct = product;

            // Replace the item key by one that is populated
            if (product != null) {
                itemKey = new ProductKey(product);
            }

            // A blocking call, which is why it runs here in the background; runOnUi offers profile
            // assignment only when this count is above 1.
            int profileCount = Profile.getProfileCountBlocking(context);
            Log.d(TAG, "Profile count = " + profileCount);
            boolean hasShelves = false;
            // Shelves are counted only for long presses, because only the context menu uses
            // hasShelves. moveToFirst returns false on an empty cursor, so hasShelves is true only
            // when at least one shelf header row exists.
            if (input.gestureType == GestureType.LONG_PRESS) {
                Cursor cursor = null;
                try {
                    cursor = dao.queryShelfHeaders(LibraryConstants.SortType.SHELF_NAME
                            .getDaoSortType());

                    if (cursor == null) {
                        hasShelves = false;
                    }
                    else {
                        hasShelves = cursor.moveToFirst();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return new GestureContext(itemKey, product, profileCount, hasShelves);

        }

        @Override
        protected void runOnUi(GestureInput input, GestureContext gestureContext) {
            contentManager.getContentContainer().getMediaType();

            GestureType gestureType = input.gestureType;
            ItemKey itemKey = gestureContext.itemKey;
            Product product = gestureContext.product;
            int profileCount = gestureContext.profileCount;
            boolean hasShelves = gestureContext.hasShelves;
            // The finally below closes the product once the UI decision is made. Later menu clicks
            // load a fresh product through their own task instead of reusing this one.
            try {
                if (product == null) {
                    // Either file item or shelf or something else was tapped
                    // on.

                    if (gestureType == GestureType.LONG_PRESS) {
                        // Only file keys get a menu when no library row was found; a long press on
                        // any other key without a product does nothing.
                        if (itemKey instanceof FileKey) {
                            FileKey fileKey = (FileKey) itemKey;
                            List<MenuItem> menuItems = getContextMenuItems(fileKey);
                            if (menuItems.size() > 0) {
                                onShowContextMenu(menuItems, itemKey);
                            }
                        }
                        return;
                    }

                    // Double tap or single tap on something which is not a
                    // product. We'll try to open these as a last resort.
                    if (itemKey instanceof FileKey) {
                        FileKey fileKey = (FileKey) itemKey;
                        String filePath = fileKey.getFilePath();
                        // Files that the reader recognises by path are opened through the String
                        // overload of onOpen, which builds a temporary sideloaded Product for
                        // them.
                        if (ReaderUtils.isReadableMimeType(null, filePath, true)) {
                            Log.d(TAG, "Opening item not found in LibraryItems table with mime-type: "
                                    + ReaderUtils.getMimeType(filePath));
                            onOpen(filePath);
                            return;
                        }
                    }

                    // The item is not opened, notify the user
                    communicator.showUnsupportedContentDialog(itemKey.getTitle(),
                            R.string.error_format_unsupported_or_corrupt_message);
                    return;
                }
                // A locker item without an EAN cannot be opened or shown, so any gesture on it
                // only produces an error toast.
                if (product.isInLocker() && product.getEan() == null) {
                    communicator.showToast(R.string.error_item_details, Toast.LENGTH_LONG);
                    return;
                }

                switch (gestureType) {
                    case LONG_PRESS: {
                        List<MenuItem> menuItems = getContextMenuItems(product, profileCount,
                                hasShelves);
                        if (menuItems.size() > 0) {
                            onShowContextMenu(menuItems, itemKey);
                        }
                        break;
                    }
                    case SINGLE_TAP: {
                        // Unsupported content is never opened; a single tap shows its details
                        // instead.
                        if (!product.isContentSupported()) {
                            onShowDetails(product, false);
                            break;
                        }
                        // Locker videos open details on a single tap rather than playing. The
                        // exception is UV videos on devices where isUVSupported is false, which
                        // only get a toast.
                        if (product.isVideo() && product.isInLocker()) {
                            if (product.getIsUV() && !product.isUVSupported()) {
                                Toast.makeText(context, R.string.uv_video_unsupported,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                            onShowDetails(product, false);
                        }
                        else if (product.isDownloading() || product.isExtracting()
                                || !product.isUserOpenable(context)) {
                            // The checks run in this order: a paused download is resumed, a
                            // running download is left alone, a downloadable item is unarchived
                            // and downloaded, and anything else shows details.
                            if (product.isDownloading() && product.isDownloadPaused()) {
                                // Resumes through a helper that is given the EAN and the file
                                // size, so the network check can take the download size into
                                // account.
                                Products.resumeDownloadWithCellNetworkCheck(context,
                                        product.getEan(),
                                        product.getFileSize());
                            }
                            else if (product.isDownloading() && !product.isDownloadPaused()) {
                                // Do nothing
                            }
                            else if (product.isUserDownloadable(context)) {
                                onUnarchiveAndDownload(product, null);
                            }
                            else {
                                onShowDetails(product, false);
                            }
                        }
                        else {
                            // Archived apps are only unarchived on tap (triggerDownload false) and
                            // are not launched.
                            if (product.isApp() && product.isArchived()) {
                                onUnarchive(product, null, false);
                                break;
                            }
                            // Reached only when the product is supported, not downloading, not
                            // extracting and openable by the user.
                            onOpen(product);
                        }
                        break;
                    }
                    case DOUBLE_TAP: {
                        // Applies the same unsupported-UV check as a single tap, then shows
                        // details for every other product.
                        if (isUnsupportedUVVideo(product)) {
                            Toast.makeText(context, R.string.uv_video_unsupported,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        onShowDetails(product, false);
                        break;
                    }
                }
            } finally {
                if (product != null) {
                    product.close();
                }
            }
        }

        /**
         * Releases the product from the most recent background run; onDestroy calls it.
         */
        public void close() {
            if (mProduct != null) {
                mProduct.close();
            }
        }
    }

    /**
     * Input for the reusable gesture task: the key resolved at touch time and the kind of gesture.
     */
    private static class GestureInput {
        final ItemKey itemKey;
        final GestureType gestureType;

        // Whatever is needed for DAO
        GestureInput(ItemKey itemKey, GestureType gestureType) {
            this.itemKey = itemKey;
            this.gestureType = gestureType;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ContentManager; the same activity is kept in mActivity for
        // starting activities and getting the main looper.
        contentManager = (ContentManager) activity;
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        // Dismisses a profile popup that is still open so it does not outlive the activity's
        // window.
        if (profilesPopup != null && profilesPopup.isShowing()) {
            profilesPopup.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The communicator is fetched only once the activity is created. Until then it is null,
        // and every toast or dialog path in this class relies on it.
        communicator = contentManager.getCommunicator();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // By design, onTouch is assured to be involved in a touch before
        // anyone else (such as onClick or onLongClick) handles the
        // gesture. That is, onTouch() will be called with MotionEvent
        // before those 'on' click functions are called.
        lastTouchedView = (AdapterView) view;
        // Masking with ACTION_MASK removes the pointer-index bits, so the up and cancel tests also
        // match events that carry a pointer index.
        int action = event.getAction();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            // Plays the release animation on the product view resolved by the most recent gesture
            // callback when the finger lifts or the gesture is cancelled.
            if (lastTouchedProductView != null) {
                ((ProductView2) lastTouchedProductView).startReleaseAnimation();
            }
        }
        // The detector's return value becomes onTouch's result, which tells the view whether the
        // event was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Every callback first calls handleMediaContentGesture, which recomputes the touched item from
     * the event coordinates and reports whether an item was hit. The log lines and actions that
     * follow depend on lastTouchedItemKey being non-null.
     */
    private void setupGestureListener() {
        SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Resolving on down sets lastTouchedProductView early, so the release animation in
                // onTouch has a target; no action runs here.
                if (handleMediaContentGesture(e)) {
                    Log.d(TAG, "onDown item type = "
                            + lastTouchedItemKey.getClass().getSimpleName()
                            + " title = " + lastTouchedItemKey.getTitle());
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (handleMediaContentGesture(event)) {
                    Log.d(TAG, "onSingleTapConfirmed item type = "
                            + lastTouchedItemKey.getClass().getSimpleName()
                            + " title = " + lastTouchedItemKey.getTitle());
                    handleItemGesture(lastTouchedItemKey, GestureType.SINGLE_TAP);
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (handleMediaContentGesture(event)) {
                    Log.d(TAG, "onDoubleTap item type = "
                            + lastTouchedItemKey.getClass().getSimpleName()
                            + " title = " + lastTouchedItemKey.getTitle());
                    handleItemGesture(lastTouchedItemKey, GestureType.DOUBLE_TAP);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (handleMediaContentGesture(event)) {
                    Log.d(TAG, "onLongPress item type = "
                            + lastTouchedItemKey.getClass().getSimpleName()
                            + " title = " + lastTouchedItemKey.getTitle());
                    // Starts the release animation before the menu is prepared, because the finger
                    // is usually still down at this point.
                    if (lastTouchedProductView != null) {
                        ((ProductView2) lastTouchedProductView).startReleaseAnimation();
                    }
                    handleItemGesture(lastTouchedItemKey, GestureType.LONG_PRESS);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (handleMediaContentGesture(event)) {
                    Log.d(TAG, "onSingleTapUp item type = "
                            + lastTouchedItemKey.getClass().getSimpleName()
                            + " title = " + lastTouchedItemKey.getTitle());
                    if (lastTouchedProductView != null) {
                        ((ProductView2) lastTouchedProductView).startReleaseAnimation();
                    }
                }
                return false;
            }

        };

        gestureDetector = new NookGestureDetector(context, gestureListener);
        // Double-tap detection is switched on and the same listener is registered for it, so
        // onDoubleTap and onSingleTapConfirmed reach this listener.
        gestureDetector.setDoubleTapEnabled(true);
        gestureDetector.setOnDoubleTapListener(gestureListener);
    }

    private void handleItemGesture(ItemKey itemKey, GestureType gestureType) {
        // The placeholder shelf is tested first, so a key that passes more than one of these
        // instanceof tests always takes the placeholder path.
        boolean isStack = itemKey instanceof StackKey;
        boolean isShelf = itemKey instanceof ShelfKey;
        boolean isDummyshelf = itemKey instanceof DummyShelfKey;

        if (isDummyshelf) {
            // Only a single tap on the placeholder shelf creates a shelf; double taps and long
            // presses on it do nothing.
            if (gestureType == GestureType.SINGLE_TAP) {
                createNewShelf();
            }
        }
        else if (isStack) {
            // Any tap opens the stack's items; long presses on stacks are ignored.
            if (gestureType != GestureType.LONG_PRESS) {
                contentManager.onSelect(LibraryConstants.MediaType.STACK_ITEM_SET, itemKey);
            }
        }
        else if (isShelf) {
            // Shelves get the fixed shelf menu on long press, and any tap opens the shelf's
            // content.
            if (gestureType == GestureType.LONG_PRESS) {
                onShowContextMenu(mShelfContextMenuItems, itemKey);
            }
            else {
                contentManager.onSelect(LibraryConstants.MediaType.SHELF_ITEM_SET, itemKey);
            }
        }
        else {
            // Products and files need DAO access, so they go through the reusable background task
            // with the new input set before it is queued.
            libraryProductGestureHandler
                    .setInput(new GestureInput(itemKey, gestureType));
            LibraryApplication.executeFirst(libraryProductGestureHandler, this);
        }
    }

    /**
     * Looks up the library row for a key and hands the caller ownership of the returned product,
     * which the caller must close. ProductKey rows are found by id and FileKey rows by file path.
     * When the key has a title, the first row whose title matches exactly is chosen; otherwise row
     * 0 is taken. For example, if an id returns three rows and row 2 matches the title, the
     * products for rows 0 and 1 are closed and row 2's is returned. The cursor is always closed.
     */
    private Product getProductAndPopulateKeyFields(ItemKey itemKey, LibraryDao dao) {
        Product product = null;
        if (itemKey != null) {
            LibraryItemCursor cursor = null;
            String title = null;
            if (itemKey instanceof ProductKey) {
                ProductKey productKey = (ProductKey) itemKey;
                String id = productKey.getId();
                title = productKey.getTitle();

                cursor = dao.queryLibraryItem(id);
                Log.d(TAG, "Id = " + id + " Title = " + title + " Cursor = " + cursor);
            }
            else if (itemKey instanceof FileKey) {
                FileKey fileKey = (FileKey) itemKey;
                String fullFilePath = fileKey.getFilePath();
                // The path lookup runs only for an existing regular file, so a missing or deleted
                // file, or a directory, yields null.
                if (new File(fullFilePath).isFile()) {
                    cursor = dao.queryLibraryItemByFilePath(fullFilePath);
                    Log.d(TAG, "File = " + fullFilePath + " Cursor = " + cursor);
                }
            }
            int rows = 0;
            try {
                if (cursor != null) {
                    rows = cursor.getCount();
                }
                Log.d(TAG, "Cursor = " + cursor + " Rows = " + rows);
                if (rows > 0) {
                    // FileKeys never set title here, so a path lookup always takes the first row.
                    if (TextUtils.isEmpty(title)) {
                        product = Products.newParcelableLockerProductFromCursorAtPosition(cursor, 0);
                        Log.d(TAG, "Item details: " + product);
                        return product;
                    }
                    else {
                        for (int i = 0; i < rows; ++i) {
                            product = Products.newParcelableLockerProductFromCursorAtPosition(cursor,
                                    i);
                            Log.d(TAG, "Product Title: " + product.getTitle());
                            Log.d(TAG, "Item details: " + product);
                            if (title.equals(product.getTitle())) {
                                return product;
                            }
                            // Rows with other titles are closed right away, so only the returned
                            // product stays open.
                            product.close();
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached when the key is null, there is no cursor, there are no rows, or no title
        // matches.
        return null;
    }

    private boolean handleMediaContentGesture(MotionEvent event) {
        // Cancels the task queued by an earlier gesture before this gesture overwrites the shared
        // fields that the task reads.
        libraryProductGestureHandler.cancel();

        boolean handled = false;

        final AdapterView view = lastTouchedView;

        if (view == null) {
            Log.d(TAG, "Unexpected gesture, lastTouchedView is null!!!!!!!");
        }
        else {
            int x = (int) event.getX();
            int y = (int) event.getY();

            Log.d(TAG, "handleMediaContentGesture at x = " + x + " y = " + y + " View = "
                    + view.getClass().getSimpleName());
            // Both fields are cleared first, so a touch on empty space leaves them null and the
            // method returns false.
            lastTouchedItemKey = null;
            lastTouchedProductView = null;
            // Stays -1 for view types not handled below. pointToPosition also returns -1 when the
            // point is over no item.
            int position = -1;
            if (view instanceof AbsSpinner) {
                AbsSpinner spinner = (AbsSpinner) view;
                position = spinner.pointToPosition(x, y);
            }
            else if (view instanceof AbsListView) {
                AbsListView list = (AbsListView) view;
                position = list.pointToPosition(x, y);
            }
            else if (view instanceof HorizontalListView2) {
                HorizontalListView2 list = (HorizontalListView2) view;
                position = list.pointToPosition(x, y);
            }

            if (position > -1) {
                MediaType mediaType = contentManager
                        .getContentContainer().getMediaType();
                final ItemKey itemKey = contentManager
                        .getContentContainer().getItemKey();

                // Inside a stack, the parent media type is taken from the stack's own key, so a
                // nested stack key records the screen it came from rather than the stack view.
                MediaType parentMediaType = mediaType;
                if (itemKey != null && itemKey instanceof StackKey) {
                    StackKey stackKey = (StackKey) itemKey;
                    parentMediaType = stackKey
                            .getMediaType();
                }

                // The sort order is the user's preference for the current media type, looked up in
                // single- or multi-category mode; the new StackKey uses it to order its items.
                SortType sortType = prefs.getSortType(
                        mediaType, SystemUtils.isLibraryMultiCategoriesMode(context));

                Adapter adapter = view.getAdapter();

                // Cursor-backed lists are turned into a Product at the touched row, and the row
                // decides whether the key is a placeholder shelf, a shelf, a stack or a single
                // product.
                if (adapter instanceof LibraryItemCursorAdapter) {
                    LibraryItemCursor cursor = (LibraryItemCursor) ((LibraryItemCursorAdapter) adapter)
                            .getCursor();
                    if (cursor != null) {
                        Product product = Products
                                .newCachedLockerProductFromCursorAtPosition(
                                        cursor, position);
                        if (product.isStack()) {
                            if (product
                                    .isDummyShelfStack()) {
                                lastTouchedItemKey = new DummyShelfKey();
                            }
                            else if (product
                                    .isShelfStack()) {
                                lastTouchedItemKey = new ShelfKey(
                                        product.getShelfId(),
                                        product.getShelfName());
                            }
                            else {
                                // On the ALL screen a stack gets the media type that matches its
                                // product type: 4 gives APPS, 5 and 6 give VIDEOS, and any other
                                // type stays ALL. For example, a type 5 stack touched on the ALL
                                // screen becomes StackKey(activity, product, sortType, VIDEOS,
                                // parentMediaType).
                                if (mediaType == MediaType.ALL) {
                                    int productType = product.getProductType();
                                    switch (productType) {
                                    case 4:
                                        lastTouchedItemKey = new StackKey(mActivity, product, sortType,
                                        MediaType.APPS,
                                                parentMediaType);
                                        break;
                                    case 5:
                                    case 6:
                                        lastTouchedItemKey = new StackKey(mActivity, product, sortType,
                                        MediaType.VIDEOS,
                                                parentMediaType);
                                        break;
                                    default:
                                        lastTouchedItemKey = new StackKey(mActivity, product, sortType,
                                                mediaType, parentMediaType);
                                        break;
                                    }
                                }
                                else {
                                    lastTouchedItemKey = new StackKey(mActivity, product, sortType, mediaType,
                                            parentMediaType);
                                }
                            }
                        }
                        else {
                            lastTouchedItemKey = new ProductKey(
                                    product);
                        }

                        // getChildAt indexes only the visible children, so the adapter position is
                        // shifted by the first visible position. For example, position 12 with the
                        // first visible at 10 gives child 2.
                        int viewPos = position - view.getFirstVisiblePosition();
                        lastTouchedProductView = view.getChildAt(viewPos);
                    }
                    else {
                        Log.d(TAG, "Cursor is null at position " + position);
                    }
                }
                else if (adapter instanceof FilesAdapter) {
                    String fullFilePath = ((FilesAdapter) adapter).getFilePath(position);
                    if (fullFilePath != null) {
                        lastTouchedItemKey = new FileKey(fullFilePath, position);
                    }
                }
            }

            // Determine if something was touched, handle the gesture if so
            if (lastTouchedItemKey != null) {
                Log.d(TAG,
                        "handleMediaContentGesture item set type = "
                                + lastTouchedItemKey.getClass().getSimpleName()
                                + " title = " + lastTouchedItemKey.getTitle());
                handled = true;
            }
        }
        return handled;
    }

    private void onArchive(final Product cursorProduct) {
        // The task works on ParcelableProduct.copyOf of the caller's product. The menu click
        // handler closes its product in a finally block right after this method returns.
        LibraryApplication.BgUiTask<Product, Boolean> task = new LibraryApplication.BgUiTask<Product, Boolean>(
                ParcelableProduct.copyOf(cursorProduct)) {

            @Override
            protected Boolean runInBg(Product product, LibraryDao dao) {
                String ean = product.getEan();
                Log.d(TAG, "Archiving " + ean);

                // Writing analytics
                LocalyticsUtils.getInstance();
                LocalyticsUtils.reportLibraryModified(
                        LibraryModifiedAction.ARCHIVE, ean, "NA", "NA", 0,
                        1, "NA");

                // Flips the archived flag for the EAN in the background; the result decides what
                // the UI step does.
                boolean archived = Products.updateArchived(context, ean, true);
                return archived;
            }

            @Override
            protected void runOnUi(Product product, Boolean archived) {
                String ean = product.getEan();
                // After a successful archive, apps are uninstalled through an intent without
                // keeping their data, and other items have their local file deleted. The view is
                // then refreshed and a sync started.
                if (archived) {
                    String filePath = product.getLocalFilePath();
                    if (product.isApp()) {
                        String appPackage = product.getAppPackageName();
                        Log.d(TAG, "Triggering uninstall for " + appPackage
                                + " Keeping data: false");
                        AppsUtils.sendUninstallIntent(
                                context.getApplicationContext(), appPackage,
                                false);
                    }
                    else {
                        boolean deleted = IOUtils
                                .deleteFile(filePath);
                        Log.d(TAG, "Deleting file " + filePath + ", success="
                                + deleted);
                    }

                    contentManager.getContentContainer().refreshView(true);
                    contentManager.onAppInitiatedSync();
                }
                else {
                    Log.d(TAG, "Failed to archive " + ean);
                    communicator.showToast("Failed to archive", Toast.LENGTH_LONG);
                }
            }
        };
        LibraryApplication.executeFirst(task);
    }

    private void onRemoveFromDevice(final Product product) {
        // Like onArchive, this hands a ParcelableProduct copy to the background task instead of
        // the caller's product.
        LibraryApplication.BgUiTask<Product, Boolean> task = new LibraryApplication.BgUiTask<Product, Boolean>(
                ParcelableProduct.copyOf(product)) {

            @Override
            protected Boolean runInBg(Product pProduct, LibraryDao dao) {
                Log.d(TAG, "Removing from device " + pProduct);

                // The DELETE_PRODUCT broadcast and the analytics report below are sent whatever
                // result this returns.
                boolean result = Products.removeFromDevice(context, pProduct);

                // broadcast PRODUCT_DELETED
                Intent intent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT");
                intent.putExtra("com.lorvoro.lib.library.action.delete.product.ean",
                        pProduct.getEan());
                context.sendBroadcast(intent);

                // Writing analytics
                LocalyticsUtils.getInstance();
                LocalyticsUtils.reportLibraryModified(
                        LibraryModifiedAction.CLOUD, pProduct.getEan(), "NA",
                        "NA", 0, 1, "NA");

                return result;
            }

            @Override
            protected void runOnUi(Product pProduct, Boolean succeeded) {
                // Only a successful removal refreshes the list; a failure shows a toast and leaves
                // the view as it was.
                if (succeeded.booleanValue()) {
                    communicator.showToast(R.string.remove_from_device_success,
                            Toast.LENGTH_LONG);
                    Log.d(TAG, "Successfully removed " + pProduct);
                    contentManager.getContentContainer().refreshView(true);
                }
                else {
                    communicator.showToast(
                            R.string.remove_from_device_failure,
                            Toast.LENGTH_LONG);
                    Log.d(TAG, "Could not remove " + pProduct);
                }
            }

        };
        LibraryApplication.executeFirst(task);
    }

    /**
     * Deletes a product or file in the background and reports the result on the UI thread. Keys
     * other than ProductKey and FileKey leave deleted false, which shows the failure toast.
     */
    private void onDelete(final ItemKey itemKey) {
        BgUiTask<ItemKey, Boolean> task = new BgUiTask<ItemKey, Boolean>(itemKey) {

            @Override
            protected Boolean runInBg(ItemKey itemKey, LibraryDao dao) {
                Log.d(TAG, "Delete triggered for " + itemKey.getTitle());
                boolean deleted;
                Product product = null;
                try {
                    deleted = false;
                    if (itemKey instanceof ProductKey || itemKey instanceof FileKey) {
                        String fullFilePath = null;
                        product = getProductAndPopulateKeyFields(itemKey, dao);

                        String title = itemKey.getTitle();

                        // Deletes only when the loaded row matches the key's title, or when the
                        // key has no title.
                        if (product != null
                                && (TextUtils.isEmpty(title) || title.equals(product.getTitle()))) {
                            // Sideloaded items are deleted first for the loaded row. Then every
                            // DOCS row with the same EAN, queried without grouping, is deleted too
                            // when its title matches. fullFilePath records the copy path of the
                            // last item deleted.
                            if (product.isSideloaded()) {
                                Log.d(TAG, "Obtained product for the sideloaded item. Now deleting...");
                                fullFilePath = Product.getSideloadedCopyPath(product.getLocalFilePathRaw());
                                deleted = Products.deleteSideloadItem(context, product);

                                ProductKey productKey = (ProductKey) itemKey;
                                String id = productKey.getId();
                                String ean = productKey.getEan();

                                LibraryItemCursor cursor = dao.query(LibraryDao.DaoMediaType.DOCS, null,
                                        new LibraryDao.ExtraFilter[]{LibraryDao.buildSelectionExtra("ean", ean),
                                                LibraryDao.DaoExtraFilter.NO_GROUP_BY});

                                Log.d(TAG, "Id = " + id + " Title = " + title + " Cursor = " + cursor);
                                int rows = 0;
                                try {
                                    if (cursor != null) {
                                        rows = cursor.getCount();
                                    }
                                    Log.d(TAG, "Cursor = " + cursor + " Rows = " + rows);
                                    if (rows > 0) {
                                        for (int i = 0; i < rows; ++i) {
                                            // Each new row replaces product, so the previous one
                                            // is closed at once. The last row's product stays open
                                            // until the outer finally.
                                            Product previous = product;
                                            product = Products.newParcelableLockerProductFromCursorAtPosition(
                                                    cursor, i);
                                            previous.close();
                                            Log.d(TAG, "Product Title: " + product.getTitle());
                                            Log.d(TAG, "Item details: " + product);
                                            if (TextUtils.isEmpty(title)
                                                    || title.equals(product.getTitle())) {
                                                fullFilePath = Product.getSideloadedCopyPath(product.getLocalFilePathRaw());
                                                deleted = Products.deleteSideloadItem(context, product);
                                            }
                                        }
                                    }
                                }
                                finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                            else {
                                // Locker items are deleted from the account by EAN; no local file
                                // path is recorded for them.
                                deleted = Products.deleteLockerItem(context, product.getEan());
                            }
                        }

                        // For every loaded product, even when the title check skipped deletion, a
                        // shortcut is created and the deletion broadcast and analytics report are
                        // sent.
                        if (product != null) {
                            ShortcutActivity.createShortcut(context, product);

                            // broadcast PRODUCT_DELETED
                            Intent intent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT");
                            intent.putExtra("com.lorvoro.lib.library.action.delete.product.ean",
                                    product.getEan());
                            context.sendBroadcast(intent);

                            // Writing analytics
                            LocalyticsUtils.getInstance();
                            LocalyticsUtils.reportLibraryModified(LibraryModifiedAction.DISOWN,
                                    product.getEan(), "NA", "NA", 0, 1, "NA");

                            Log.d(TAG, "Deleting product " + product + ", file gone=" + deleted);

                            // Shelf entries are removed only when the item was actually deleted,
                            // so a failed delete keeps its shelf memberships.
                            if (deleted) {
                                // Since we deleted the underlying file, get
                                // rid of the shelf entries pointing to it too
                                dao.deleteProductFromShelves(product.getEan());
                            }
                        }
                        else if (itemKey instanceof FileKey) {
                            FileKey fileKey = (FileKey) itemKey;
                            fullFilePath = fileKey.getFilePath();
                            deleted = IOUtils.deleteFile(fullFilePath);
                            Log.d(TAG, "Deleting local file " + fullFilePath + ", success="
                                    + deleted);
                        }

                        // The media index is told about the removed path. Deferred samples get a
                        // sample-deleted broadcast with the path and cover URI; other files get a
                        // forced sideload rescan plus a standard scan request for the file's URI.
                        if (!TextUtils.isEmpty(fullFilePath)) {
                            // notify media scanner to remove the deleted content from media db
                            Intent scanIntent;

                            if (product != null && product.isDeferredSample()) {
                                scanIntent = new Intent("com.bn.nook.intent.SAMPLE_DELETED");
                                scanIntent.putExtra("com.bn.nook.intent.FILE_PATH", fullFilePath);
                                scanIntent.putExtra("com.bn.nook.intent.SAMPLE_COVER_PATH",
                                        product.getThumbImageUri());
                                Log.d(TAG, "onDelete: Send broadcast " + scanIntent.getAction()
                                        + ", path = " + fullFilePath);
                            }
                            else {
                                Intent forceScanIntent;
                                forceScanIntent = new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT");
                                context.sendBroadcast(forceScanIntent);

                                Uri uri = Uri.fromFile(new File(fullFilePath));
                                scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                Log.d(TAG, "onDelete: Send broadcast " + scanIntent.getAction()
                                        + ", uri = " + uri);
                            }

                            context.sendBroadcast(scanIntent);
                        }
                    }
                }
                finally {
                    if (product != null) {
                        // Closes whichever product is still open, whether deletion succeeded,
                        // failed or threw.
                        product.close();
                    }
                }
                return deleted;
            }

            @Override
            protected void runOnUi(ItemKey itemKey, Boolean succeeded) {
                // The result reaches the user as a toast; only success refreshes the list.
                if (succeeded.booleanValue()) {
                    communicator.showToast(
                            R.string.delete_from_account_success, Toast.LENGTH_LONG);
                    Log.d(TAG, "Successfully deleted " + itemKey.getTitle());
                    contentManager.getContentContainer().refreshView(true);
                }
                else {
                    communicator.showToast(
                            R.string.delete_from_account_failure,
                            Toast.LENGTH_LONG);
                    Log.d(TAG, "Could not delete " + itemKey.getTitle());
                }
            }
        };
        LibraryApplication.executeFirst(task);
    }

    /**
     * Always asks for a download after unarchiving; downloadPath may be null, and onUnarchive then
     * picks a default destination.
     */
    private void onUnarchiveAndDownload(Product cursorProduct, String downloadPath) {
        onUnarchive(cursorProduct, downloadPath, true);
    }

    /**
     * Unarchives a product and optionally downloads it. It first checks connectivity and cellular
     * policy on the calling thread, then unarchives in an AsyncTask and picks the download
     * destination and space check in onPostExecute.
     */
    private void onUnarchive(final Product cursorProduct, final String downloadPath,
                             final boolean triggerDownload) {
        boolean connected = false;
        try {
            connected = SystemUtils.isConnectedHandleReconnect(context);
        } catch (Exception e) {
            // An exception while checking leaves connected false, so the finally below treats it
            // as offline and returns.
            Log.d(TAG, "Failed to determine connectivity.", e);
        } finally {
            if (!connected) {
                communicator.showToast(R.string.error_conn_message, Toast.LENGTH_LONG);
                return;
            }

            // When cellular use is not allowed right now, a dialog is shown instead of starting
            // any work.
            if (SystemUtils.isNotAllowCellularNow(context)) {
                SystemUtils.launchNotAllowCellularDialog(context);
                return;
            }
        }

        // The async task keeps its own ParcelableProduct copy, since the caller closes its product
        // right after this method returns.
        final ParcelableProduct product = ParcelableProduct.copyOf(cursorProduct);
        String ean = product.getEan();

        PdiState pdiState = pdiManager.getState(ean);
        // Skips when a download is already requested, running or installing, so repeated taps do
        // not queue a second download.
        if (pdiState == PdiState.DOWNLOADING || pdiState == PdiState.DOWNLOAD_REQUESTED
                || pdiState == PdiState.APP_INSTALLING) {
            // Download either requested or already in progress. Return.
            return;
        }

        // doInBackground returns a result code: 0 means the item was not archived (download only),
        // -1 means unarchiving failed, 1 means unarchived and a download is wanted, and 2 means
        // unarchived only.
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer result = 0;
                if (!product.isArchived()) {
                    return result;
                }

                Log.d(TAG, "Unarchiving " + ean);
                boolean unarchived = Products.updateArchived(context, ean, false);

                if (!unarchived) {
                    Log.d(TAG, "Failed to unarchive " + ean);
                    return -1;
                }

                Log.d(TAG, "Successfully unarchived " + ean);

                // Writing analytics
                LocalyticsUtils.getInstance();
                LocalyticsUtils.reportLibraryModified(
                        LibraryModifiedAction.UNARCHIVE, ean, "NA", "NA", 1,
                        0, "NA");

                // Starts a sync from the background thread once the archived flag is cleared.
                contentManager.onAppInitiatedSync();

                return triggerDownload ? 1 : 2;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The destination is downloadPath when given. Otherwise it is the SD card path
                // when an SD card is enabled and present, or else the data directory.
                boolean hasSDCard = LaunchUtils.isSdCardEnabled(context)
                        && LaunchUtils.hasSdCardPath(context);

                String nookFilePath = LaunchUtils.getSdCardPath(context);
                String destinationPath = downloadPath;

                if (TextUtils.isEmpty(downloadPath)) {
                    destinationPath = hasSDCard ? nookFilePath : Environment
                            .getDataDirectory().getPath();
                }

                boolean isItemDownloadToSDCard = destinationPath.equals(nookFilePath);
                long availableSpace = DeviceUtils.getAvailableSpace(destinationPath);
                // A negative free-space value is treated as zero, so the space check below asks
                // the user to free space rather than going ahead with the download.
                if (availableSpace < 0) {
                    Log.d(TAG, "It shouldn't return negative value: " + availableSpace);
                    availableSpace = 0;
                }

                switch (result.intValue()) {
                case -1: {
                    communicator.showToast("Failed to unarchive", Toast.LENGTH_LONG);
                    break;
                }
                // Code 1 refreshes the list and then falls through into case 0 to run the same
                // space check before downloading.
                case 1: {
                    contentManager.getContentContainer().refreshView(true);
                    // Unarchived and needs a download: fall through to make
                    // sure there's enough space.
                }
                case 0: {
                    // The space needed is the file size plus a 10 MiB margin (10,485,760 bytes).
                    // For example, a 50,000,000-byte file needs 60,485,760 bytes; with 40,000,000
                    // free, the dialog reports a shortfall of 20,485,760.
                    long fileSize = 0;
                    try {
                        // Add extra 10Mb because make sure it's downloadable
                        fileSize = product.getFileSize() + 10L * 1024 * 1024;
                    } catch (NullPointerException e) {
                        // pass
                    }
                    if ((fileSize > availableSpace) && (availableSpace >= 0)) {
                        // The failure dialog gets the product plus an empty list of products, the
                        // shortfall and the storage flags computed above.
                        ArrayList<ParcelableProduct> unarchivedProducts = new ArrayList<ParcelableProduct>() {
                        };
                        long needFreeSpace = fileSize - availableSpace;
                        DownloadFailureAttendant.showDownloadFailureDialog(product,
                                unarchivedProducts, needFreeSpace, hasSDCard,
                                isItemDownloadToSDCard, context);
                    }
                    else {
                        // Passes the original downloadPath, which may be null, on to the download
                        // request.
                        Products.triggerDownloadWithUserConfirm(context, ean, product,
                                downloadPath);
                    }
                    break;
                }
                case 2: {
                    // Only unarchived, the disk space doesn't matter
                    contentManager.getContentContainer().refreshView(true);
                    break;
                }
                }
            }
        };
        asyncTask.execute();
    }

    private void onOpen(String filePath) {
        Log.d(TAG, "onOpen: "+filePath);
        // Builds a temporary sideloaded Product for a file that has no library row. Its title
        // comes from the file name, its size from the file length, and it has no EAN, so onOpen
        // treats it as outside the locker.
        Product product = new ParcelableProduct.ProductBuilder()
                .setEan(null)
                .setLocalFilePathRaw(filePath)
                .setLauncherType(null)
                .setCoverImageUri(null)
                .setThumbImageUri(null)
                .setProductType(0)
                .setFormatCode("RU")
                .setAuthor(null)
                .setTitle(IOUtils.getFileName(filePath))
                .setFileSize((int) new File(filePath).length())
                .setPublicationDate(0L)
                .setSideloaded(true)
                .setSample(false)
                .setLockerStatus(0)
                .setDateLastAccessed(System.currentTimeMillis())
                .build();
        onOpen(product);
    }

    private void onOpen(Product product) {
        int productType = product.getProductType();

        String ean = product.isInLocker() ? product.getEan() : null;

        Bundle extras = null;
        // On API 16 and later the launch animates by scaling up from the touched view's bounds;
        // ActivityOptions.makeScaleUpAnimation needs that API level.
        if (lastTouchedProductView != null && Build.VERSION.SDK_INT >= 16) {
            ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(
                    lastTouchedProductView, 0, 0, lastTouchedProductView.getMeasuredWidth(),
                    lastTouchedProductView.getMeasuredHeight());
            extras = opts.toBundle();
        }

        // Product type 4 is an app
        if (productType == 4) {
            String appPackage = product.getAppPackageName();
            String appTitle = product.getTitle();

            Log.d(TAG, "Launching " + appTitle + ", Package: " + appPackage);
            try {
                boolean launched = LaunchUtils.launchProductFromItemWithBundle(context, product, extras);
                if (!launched) {
                    communicator.showAlertDialog(R.string.error_title_app_launch,
                            R.string.error_msg_app_launch, appTitle);
                }
            } catch (ActivityNotFoundException e) {
                communicator.showAlertDialog(R.string.error_title_app_launch,
                        R.string.error_msg_app_launch_disabled, appTitle);
            }
        }
        else {
            try {
                String fullFilePath = product.getLocalFilePath();

                // Non-app items open in the reader only when their local file exists; otherwise a
                // not-downloaded toast is shown.
                if (IOUtils.doesFileExist(fullFilePath)) {
                    Log.d(TAG, "Calling ReaderUtils for " + fullFilePath);
                    // A bundle is created when there is no animation bundle, so the
                    // launch_from_library flag is set on every reader launch.
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    extras.putBoolean("launch_from_library", true);
                    ReaderUtils.launchReaderWithBundle(context, product, extras);
                }
                else {
                    communicator.showToast("File not downloaded", Toast.LENGTH_LONG);
                    Log.d(TAG, "File missing for " + product.getEan());
                }
            } catch (Exception e) {
                communicator.showToast(R.string.error_format_unsupported_message,
                        Toast.LENGTH_LONG);
                Log.d(TAG, "onOpen()", e);
            }
        }
    }

    private static boolean isUnsupportedUVVideo(Product product) {
        // True only for a UV video in the locker on a device where isUVSupported is false; the tap
        // handlers and the view-details menu entry use it.
        return (product.isVideo() && product.isInLocker()
                && product.getIsUV() && !product.isUVSupported());
    }

    /**
     * Deferred samples and sideloaded items show details by EAN alone. Locker items that are not
     * bundled also pass their id as the content URI, and use the product EAN instead of the item
     * EAN when fullVersion is set, which the full-version menu entry does. All other products are
     * only logged.
     */
    private void onShowDetails(Product product, boolean fullVersion) {
        String ean = null;
        String digitalId = null;
        if (product.isDeferredSample() || product.isSideloaded()) {
            ean = product.getEan();
            onShowDetails(digitalId, ean);
        }
        else if (product.isInLocker() && !product.isBundled()) {
            if (product.isInLocker()) {
                ean = fullVersion ? product.getProductEan() : product.getEan();
            }
            onShowDetails(product.getId(), ean);
        } else {
            Log.d(TAG, "Ignoring Show Details request for sideloaded/bundled item.");
        }
    }

    private void onShowDetails(String digitalId, String ean) {
        // A null digital id gives a null content URI, so the details screen is looked up by EAN
        // only.
        Uri contentUri = digitalId != null ? Uri.parse(digitalId) : null;
        LaunchUtils.showProductDetails(context, ean, contentUri);
    }

    private void onAssignToProfile(Product product) {
        Log.d(TAG, "Assigning to profile ean=" + product.getEan()
                + " title=" + product.getTitle());
        // A new popup is created for each request and kept in profilesPopup so onDetach can
        // dismiss it.
        profilesPopup = new ProfileAssignmentPopup(context);
        profilesPopup.setOnSavedListener(new ProfileAssignmentPopup.OnSavedListener() {
            @Override
            public void onSaved(String ean, int entitlements, boolean pEntitlementsChanged) {
                // Only changed entitlements refresh the list and confirm with a toast; in both
                // cases the popup is released after saving.
                if (pEntitlementsChanged) {
                    Log.d(TAG, "Profile assignments changed. # of entitlements="
                            + entitlements);
                    contentManager.getContentContainer().refreshView(true);
                    communicator.showToast(R.string.assign_to_profile_success, Toast.LENGTH_LONG);
                }
                else {
                    Log.d(TAG, "Profile assignments unchanged.");
                }
                profilesPopup.release();
            }
        });
        profilesPopup.prepare(product);
        // The popup is anchored to the touched product view when one was resolved, or else to the
        // whole list view.
        View view = lastTouchedProductView != null ? lastTouchedProductView : lastTouchedView;

        // Showing can fail, for example when the window is gone, so the error is caught and turned
        // into a retry toast.
        try {
            profilesPopup.show(view);
        } catch (Exception e) {
            Log.d(TAG, "Failed to show Profile Assignment popup",e);
            communicator.showToast(R.string.generic_error_retry,Toast.LENGTH_SHORT);
        }
    }

    private List<ContextualMenuDialog.MenuItem> getContextMenuItems(FileKey fileKey) {
        List<MenuItem> menuItems = new ArrayList<>();
        String filePath = fileKey.getFilePath();
        // Child profiles get no entries, and the caller shows no menu for an empty list.
        if (!ProfileUtils.isChild(contentManager.getProfileType())) {
            menuItems.add(new MenuItem(R.string.delete));
        }
        return menuItems;
    }

    /**
     * Builds the long-press menu for a product. Entries appear in the order they are added, and
     * every menu choice must match an id handled in onShowContextMenu. Essentials books get an
     * empty list. Unsupported content only gets the metadata entry, and only when the hidden debug
     * mode is on.
     */
    private List<ContextualMenuDialog.MenuItem> getContextMenuItems(Product product,
                                                                    int profileCount, boolean hasShelves) {
        List<ContextualMenuDialog.MenuItem> menuItems = new ArrayList<>();

        if (product != null) {
            boolean isSideloaded = product.isSideloaded();
            boolean inLocker = product.isInLocker();
            boolean isArchived = inLocker && product.isArchived();
            boolean isDeferred = product.isDeferredSample();
            boolean isChild = ProfileUtils.isChild(contentManager.getProfileType());
            boolean isEasterEgg = contentManager.getInputHandler().easterEggEnabled();

            if (!product.isEssentialsBook()) {
                if (product.isContentSupported()) {
                    // View details is offered for sideloaded items, deferred samples, and locker
                    // items that are neither bundled nor unsupported UV videos, matching what
                    // onShowDetails accepts.
                    if (isSideloaded
                            || isDeferred
                            || (inLocker && !product.isBundled() && !isUnsupportedUVVideo(product))) {
                        menuItems.add(new ContextualMenuDialog.MenuItem(R.string.menu_view_details));
                    }

                    // Non-deferred samples offer the full version, which shows details using the
                    // product EAN.
                    if (product.isSample() && !isDeferred) {
                        menuItems.add(new ContextualMenuDialog.MenuItem(
                                R.string.full_version_available));
                    }

                    if (!product.isCatalog()
                            && !product.isApp()
                            && !CommonLaunchUtils.isSocialRestrictedForProduct(context, null, product)
                            && NookApplication.hasFeature(15)) {
                        menuItems.add(new ContextualMenuDialog.MenuItem(R.string.share));
                    }

                    // Adding to a shelf needs at least one shelf, as counted in the background for
                    // long presses, and is not offered for archived items or deferred samples.
                    boolean canAddItemToShelf = !isArchived && !isDeferred && hasShelves;
                    if (canAddItemToShelf) {
                        menuItems
                                .add(new ContextualMenuDialog.MenuItem(R.string.my_shelves_add_to_shelf));
                    }

                    // Remove from shelf is offered only while a shelf is open; the click handler
                    // relies on this when it casts the container key to ShelfKey.
                    ItemKey itemKey = contentManager.getContentContainer().getItemKey();
                    if (itemKey instanceof ShelfKey) {
                        menuItems.add(new ContextualMenuDialog.MenuItem(
                                R.string.my_shelves_remove_from_shelf));
                    }

                    // Profile assignment is offered only to non-child profiles when more than one
                    // profile exists.
                    if (product.supportsProfileAssigning() && !isChild && profileCount > 1) {
                        menuItems.add(new ContextualMenuDialog.MenuItem(
                                R.string.menu_assign_to_profile));
                    }

                    boolean isDemo = PlatformIface.isDemoMode(context);
                    if (!isChild) {
                        // Archive and unarchive never both appear: an archivable item that is not
                        // downloading gets archive, otherwise an archived locker item gets
                        // unarchive.
                        if (product.isArchivable() && !product.isDownloading()
                                && !product.isDownloadRequested()) {
                            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.archive));
                        }else if (isArchived) {
                            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.unarchive));
                        }
                    }

                    // This block only logs whether the item opens with a specific reader; it adds
                    // no menu entry.
                    if (product.isUserOpenable(context)
                            && !product.isApp()
                            && !(product.isVideo() && product.isInLocker())) {
                        String launcherType = product.getLauncherType();
                        String path = product.getLocalFilePath();
                        boolean onlySpecificReader = ReaderUtils
                                .isReadableMimeType(launcherType,
                                        path, inLocker);
                        Log.d(TAG, "Can open with a specific reader only: "
                                + onlySpecificReader);
                    }

                    // Remove from device is not offered for apps, nor for a child profile on a
                    // device where profiles can be switched.
                    if (product.isUserAllowedToRemoveFileFromDevice(context) && !product.isApp()
                            && (!isChild || !SystemUtils.isProfileSwitchable(context))) {
                        menuItems.add(new ContextualMenuDialog.MenuItem(
                                R.string.remove_from_device));
                    }

                    // Locker items are labelled delete from account and other items plain delete;
                    // both ids lead to the same confirmation dialog.
                    if (!isChild && !isDemo && product.isUserDeletable()
                            && !product.isUserGuide()) {
                        menuItems.add(new ContextualMenuDialog.MenuItem(inLocker ? R.string.menu_delete_from_account
                                : R.string.delete));
                    }

                    if (product.isApp() && product.isUserAllowedToUninstallApp(context)) {
                        menuItems.add(new ContextualMenuDialog.MenuItem(R.string.uninstall));
                    }

                    // SD card options appear only when an SD card path exists and the item is not
                    // sideloaded. A downloadable item can go to internal storage, and to the SD
                    // card if eligible. An item already on the card can move off it. Any other
                    // eligible, openable item can move onto it.
                    if (LaunchUtils.hasSdCardPath(context) && !product.isSideloaded()) {
                        if (product.isUserDownloadable(context)) {
                            menuItems.add(new MenuItem(R.string.download_to_internal_storage));
                            if (ProductInfoUtils.isSDCardEligible(context, product)) {
                                menuItems.add(new MenuItem(R.string.download_to_sd_card));
                            }
                        }
                        else if (product.isFileInSDCard()) {
                            menuItems.add(new MenuItem(R.string.move_from_sd_card));
                        }
                        else {
                            if (ProductInfoUtils.isSDCardEligible(context, product)
                                    && product.isUserOpenable(context)) {
                                menuItems.add(new MenuItem(R.string.move_to_sd_card));
                            }
                        }
                    }
                }

                // Shown whenever the input handler's hidden debug mode is on, even for content
                // that is otherwise unsupported.
                if (isEasterEgg) {
                    menuItems.add(new MenuItem(R.string.show_metadata));
                }
            }
        }
        return menuItems;
    }

    private void onShowMetadata(Product product) {
        // Shows the product's toString in an alert, or the text null when there is no product.
        communicator.showAlertDialog("Item Metadata:",
                product != null ? product.toString() : "null");
    }

    private void onClearDefaults(String filePath, String launcherType) {
        // Clears the default launcher for the file and launcher type, and only logs whether that
        // worked.
        boolean success = LaunchUtils.clearDefaultLauncher(context, filePath, launcherType);
        Log.d(TAG, "File: " + filePath
                + " Cleared defaults: " + success);
    }

    /**
     * Shows a menu whose clicks reload the product from the key in the background, because the
     * product used to build the menu was closed after the long press. The action then runs on the
     * UI thread, unless the fragment has been detached in the meantime.
     */
    private void onShowContextMenu(List<ContextualMenuDialog.MenuItem> items, final ItemKey itemKey) {
        final ContextualMenuDialog contextMenu = new ContextualMenuDialog(context, items,
                new ContextualMenuDialog.OnContextualMenuItemClick() {

                    @Override
                    public void onItemClick(final View view,final int   id) {
                        Log.d(TAG,"Selected context menu item "+view.getContentDescription());
                        BgUiTask<ItemKey, Product> task = new BgUiTask<ItemKey, Product>(itemKey) {
                            @Override
                            protected Product runInBg(ItemKey itemKey, LibraryDao dao) {
                                return getProductAndPopulateKeyFields(itemKey, dao);
                            }

                            @Override
                            protected void runOnUi(ItemKey itemKey, Product product) {
                                // Records the menu's key as the last touched item, so delete and
                                // remove-from-shelf act on the item the menu was opened for, even
                                // after later touches.
                                lastTouchedItemKey = itemKey;
                                if(getActivity() == null) {
                                    Log.d(TAG, "Detached from the activity. Skipping context menu action.");
                                    // Detached from the activity. skip it.
                                }else {
                                    if(product == null) {
                                        if (itemKey instanceof ShelfKey) {
                                            ShelfKey shelfKey = (ShelfKey) itemKey;
                                            // Without a product, shelf keys are matched against
                                            // the three shelf menu ids.
                                            if (id == R.string.my_shelves_remove_shelf){
                                                contentManager.getShelvesHandler()
                                                        .onRemoveShelf(shelfKey,
                                                                null);
                                            }
                                            else if (id == R.string.my_shelves_rename_shelf){
                                                contentManager.getShelvesHandler().onRenameShelf(shelfKey);
                                            }
                                            else if (id ==  R.string.my_shelves_manage_content){
                                                contentManager.onManageShelfContent(shelfKey, false);
                                            }
                                        } else if (itemKey instanceof FileKey) {
                                           // Delete and remove for a plain file both go through a
                                           // confirmation dialog; any other choice opens the file.
                                           if(id == R.string.delete || id == R.string.remove_from_device) {
                                               OnClickListener onDeleteOk = new OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       onDelete(itemKey);
                                                   }
                                               };
                                               communicator.showDeleteWarningDialog(true, false, onDeleteOk, null, null);
                                           } else {
                                               FileKey fileKey = (FileKey) itemKey;
                                               String filePath = fileKey.getFilePath();
                                               onOpen(filePath);
                                           }
                                        } else {
                                            // Reached when the library row for a product key can
                                            // no longer be found.
                                            communicator.showToast("Failed to obtain the item details", Toast.LENGTH_LONG);
                                        }
                                    } else {
                                        try {
                                            // This first chain handles share, download and
                                            // unarchive. The second chain below is tested
                                            // separately and has no ids in common with it, so at
                                            // most one action runs.
                                            if (id == R.string.share) {
                                                String ean = product.isSample() ? product.getProductEan() : product.getEan();
                                                Log.d(TAG, "Sharing " + ean);
                                                // A feature flag picks between the two share paths;
                                                // the older path first checks the network and shows
                                                // a no-internet toast when offline.
                                                if (NookApplication.hasFeature(38)) {
                                                    CommonLaunchUtils.shareFacebook(context, ean);
                                                } else {
                                                    if (!SystemUtils.isConnected(context)) {
                                                        communicator.showToast(getResources()
                                                                        .getString(R.string.message_no_internet_connection),
                                                                Toast.LENGTH_LONG);
                                                    } else {
                                                        CommonLaunchUtils.shareFacebookDeprecated(getActivity(),
                                                                ean,
                                                                product.getTitle(),
                                                                product.getAuthor(),
                                                                product.getThumbImageUri(), "",
                                                                AnalyticsUtils.ShareScreenType.LIBRARY);
                                                    }
                                                }
                                            } else if (id == R.string.download) {
                                                // The download entry only reports a file that is
                                                // already on disk and starts nothing.
                                                if (IOUtils.doesFileExist(product.getLocalFilePath())) {
                                                    communicator.showToast("File already downloaded: " +
                                                            product.getLocalFilePath(), Toast.LENGTH_LONG);
                                                }
                                            } else if (id == R.string.unarchive) {
                                                // Apps are only unarchived here, other items are
                                                // also downloaded
                                                if (product.isApp()) {
                                                    onUnarchive(product, null, false);
                                                }
                                                else {
                                                    onUnarchiveAndDownload(product, null);
                                                }
                                            }

                                            if (id == R.string.read || id == R.string.open) {
                                                onOpen(product);
                                            } else if (id == R.string.archive) {
                                                onArchive(product);
                                            } else if (id == R.string.menu_view_details) {
                                                onShowDetails(product, false);
                                            } else if (id == R.string.full_version_available) {
                                                onShowDetails(product, true);
                                            } else if (id == R.string.my_shelves_add_to_shelf) {
                                                contentManager.getShelvesHandler()
                                                        .onAddToShelf(product.getEan());
                                            } else if (id == R.string.my_shelves_remove_from_shelf) {
                                                // The casts hold because this entry is offered only
                                                // while the container key is a ShelfKey and the
                                                // menu's key was set from a loaded product.
                                                contentManager.getShelvesHandler()
                                                        .onRemoveFromShelf((ShelfKey) contentManager
                                                                        .getContentContainer()
                                                                        .getItemKey(),
                                                                (ProductKey) getLastTouchedItemKey());
                                            } else if (id == R.string.menu_assign_to_profile) {
                                                onAssignToProfile(product);
                                            } else if (id == R.string.show_metadata) {
                                                onShowMetadata(product);

                                            } else if (id == R.string.uninstall || id == R.string.remove_from_device) {
                                                // Apps are uninstalled without keeping data and the
                                                // list refreshes at once. Any other product is
                                                // removed from the device in the background.
                                                if (product.isApp()) {
                                                    String appPackage = product.getAppPackageName();
                                                    Log.d(TAG, "Triggering uninstall for " + appPackage
                                                            + " Keeping data: " + false);
                                                    AppsUtils.sendUninstallIntent(context.getApplicationContext(),
                                                            appPackage,
                                                            false);

                                                    contentManager.getContentContainer().refreshView(true);
                                                } else {
                                                    onRemoveFromDevice(product);
                                                }
                                            } else if (id == R.string.delete || id == R.string.menu_delete_from_account) {
                                                // The delete dialog has two outcomes: confirming
                                                // deletes the last touched item, and keeping it in
                                                // the cloud only removes the local copy.
                                                OnClickListener onDeleteOk = new OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int pWhich) {
                                                        onDelete(lastTouchedItemKey);
                                                    }
                                                };
                                                OnClickListener onKeepInCloud = new OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int pWhich) {
                                                        onRemoveFromDevice(product);
                                                    }
                                                };
                                                String filePath = product.getLocalFilePath();
                                                // The local file can be deleted only if it exists
                                                // and the item is not a rental whose expiration time
                                                // is already past.
                                                boolean canDeleteFile = IOUtils.doesFileExist(filePath)
                                                        && !(product.isRental() && product
                                                        .getRentalExpirationDate() < System
                                                        .currentTimeMillis());
                                                communicator.showDeleteWarningDialog(
                                                        product.isSideloaded(), canDeleteFile,
                                                        onDeleteOk, onKeepInCloud,
                                                        product.getTitle());
                                            } else if (id == R.string.clear_defaults) {
                                                String filePath = product.getLocalFilePath();
                                                String launcherType = product.getLauncherType();
                                                onClearDefaults(filePath, launcherType);
                                            } else if (id == R.string.download_to_internal_storage) {
                                                // Both download entries unarchive and download to an
                                                // explicit path: the main storage path or the SD
                                                // card path.
                                                onUnarchiveAndDownload(product, NookApplication.getMainFilePath());
                                            } else if (id == R.string.download_to_sd_card) {
                                                onUnarchiveAndDownload(product, LaunchUtils.getSdCardPath(context));
                                            } else if (id == R.string.move_from_sd_card) {
                                                // Starts the move off the SD card and refreshes the
                                                // view at once, without waiting for a result.
                                                MoveFilesManager.move(context, product, false);
                                                contentManager.getContentContainer().refreshView(true);
                                            } else if (id == R.string.move_to_sd_card) {
                                                MoveFilesManager.move(context, product, true);
                                                contentManager.getContentContainer().refreshView(true);
                                            }
                                        } finally {
                                            // Closes the reloaded product after the chosen action
                                            // is dispatched.
                                            if (product != null) {
                                                product.close();
                                            }
                                        }
                                    }
                                }
                            }
                        };
                        LibraryApplication.executeFirst(task);
                    }
                });
        // The menu is shown 150 ms later on the main looper. isFinishing is checked again inside
        // the runnable because the activity may start finishing during the delay.
        if(!context.isFinishing()) {
            // Show the menu shortly after, if the activity is still alive
            Handler handler = new Handler(mActivity.getMainLooper());
            contextMenu.setTitle(R.string.select_action);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!context.isFinishing()) {
                        contextMenu.show();
                    }
                }
            }, 150);
        }
    }

    @Override
    public ItemKey getLastTouchedItemKey() {
        // Returns null after a gesture that hit no item.
        return lastTouchedItemKey;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the product held from the last gesture task.
        libraryProductGestureHandler.close();
    }

    private void createNewShelf() {
        // Under a feature flag, shelf creation opens ContentManagementActivity in create-shelf
        // mode in a cleared new task. Otherwise the shelves handler creates the shelf in place.
        if (NookApplication.hasFeature(33)) {
            Intent intent = new Intent();
            intent.putExtra(ContentManagementActivity.MANAGE_ARG, LibraryConstants.RUNNING_MODE.CREATE_SHELF);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(mActivity, ContentManagementActivity.class);
            mActivity.startActivity(intent);
        }
        else {
            contentManager.getShelvesHandler().onCreateNewShelf(null);
        }
    }
}

/*
 * Runs the user actions on library items: opening, showing details, building the long-press
 * context menu and carrying out the item the user picks. The host screen supplies the activity,
 * view anchor, flags and reload hook through LibraryProductInterface. onShowContextMenu stores the
 * chosen product in mProduct, builds the item list and shows a ContextualMenuDialog whose click
 * handler sends each string id to one of the on… action methods. Most actions show a confirmation
 * dialog and then start an async task, passing this handler so the task reports back through
 * onActionComplete, which reloads the list. The wishlist entry is fetched in the background and
 * appended to the already shown menu, so the list and the dialog field are shared with the inner
 * WishListStatus task.
 */
package com.lorvoro.lib.library.v4;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequestSvcManager;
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
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ProductInfoUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.ContextualMenuDialog;
import com.bn.nook.widget.ContextualMenuDialog.MenuItem;
import com.bn.nook.widget.ProfileAssignmentPopup;
import app.model.ProfileHelper;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.library.alltitles.MarkAsReadTask;
import com.lorvoro.lib.library.widget.NookSnackBar;
import com.lorvoro.lib.nookcore.adapter.LastReadingPointStorageImpl;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.shop.ShopCloudRequestActivity;
import com.lorvoro.lib.shop.common.cloud.WishListHelper.AbstractFetchWishlistStatusTask;
import com.lorvoro.lib.shop.common.cloud.WishListHelper.AbstractToggleWishListTask;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.IOUtils;
import com.lorvoro.view.NookDialog;
import com.lorvoro.viewutils.HideKeyboardHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnProductActionCompleteListener so it can pass itself to the archive, remove, delete
 * and unarchive tasks as their completion callback.
 */
public class LibraryProductHandler implements ProductItemInterface, OnProductActionCompleteListener {

    private static final String TAG = "LibraryProductHandler";

    /**
     * Inner (non-static) class so the finished request can reach the host activity through
     * mLibraryProductInterface. It toasts the added or removed message depending on isAdded(),
     * which reflects the add flag given to the constructor of the base task.
     */
    public class ToggleWishlist extends AbstractToggleWishListTask {

        public ToggleWishlist(Context context, BnCloudRequestSvcManager cloudRequestService,
                              String ean,
                              boolean add) {
            super(context, cloudRequestService, ean, add);
        }

        @Override
        protected void onPostCloudRequest() {

            Toast.makeText(mLibraryProductInterface.getActivity(),
                            isAdded()
                            ? R.string.wishlist_added_toast
                            : R.string.wishlist_removed_toast,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
    /**
     * Looks up whether an ean is on the wishlist after the menu has already been built. It then
     * appends the matching add or remove entry to the very list object the dialog displays.
     */
    public class WishListStatus extends AbstractFetchWishlistStatusTask {

        /**
         * Same list instance that getContextMenuItems returns and hands to ContextualMenuDialog,
         * so adding to it changes the visible menu.
         */
        private List<MenuItem> mMenuItemList;

        public WishListStatus(Context context, String ean, List<MenuItem> menuItemList) {
            super(context, ean);
            mMenuItemList = menuItemList;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // true means the title is already on the wishlist, so the offered action is removal;
            // otherwise it is adding.
            if (result) {
                mMenuItemList.add(new MenuItem(R.string.wishlist_remove));
                // The result can arrive before onShowContextMenu has assigned a dialog, so the
                // notify call is skipped when the field is still null.
                if (mContextualMenuDialog != null)
                    mContextualMenuDialog.notifyMenuItemAdded();
            }
            else {
                mMenuItemList.add(new MenuItem(R.string.wishlist_add));
                if (mContextualMenuDialog != null)
                    mContextualMenuDialog.notifyMenuItemAdded();
            }

            // Base-class post-processing runs only after the menu entry has been appended and the
            // dialog notified.
            super.onPostExecute(result);
        }
    }

    private final PurchaseDownloadInstallManager mPdiManager;
    /**
     * Banner shown after unarchiving from the archived view; kept so dismissSnackBar can remove it
     * before details or profile screens open.
     */
    private NookSnackBar mSnackbar;
    private final LibraryDao mLibraryDao;
    /**
     * Holds the most recently started mark-read task; each call of setMarkRead replaces it.
     */
    private MarkAsReadTask mMarkReadTask;
    /**
     * Product the open context menu acts on. The click handler reads this field when an item is
     * tapped, so it must stay set until the next menu replaces it.
     */
    private Product mProduct;
    /**
     * Taken once from the host in the constructor; it can be null, which onShowContextMenu checks
     * before counting long presses.
     */
    private SharedPreferences mPref;

    /**
     * Callbacks the host screen provides: its activity and anchor view, which view mode is active,
     * the current profile, and hooks to reload the list or open a shelf stack.
     */
    public interface LibraryProductInterface {
        Activity getActivity();

        View getViewAnchor();

        boolean isEasterEggEnabled();

        boolean hasShelves();

        boolean isInShelfStackView();

        boolean isArchivedView();

        SharedPreferences getSharedPreference();

        boolean isInWishListView();

        int getProfileCount();

        void reloadProducts();

        void selectStack(Product product);

        Profile.ProfileInfo getProfileInfo();
    }

    private final LibraryProductInterface mLibraryProductInterface;
    /**
     * Last context menu shown. WishListStatus reads it to refresh the menu when its asynchronous
     * result arrives.
     */
    private ContextualMenuDialog mContextualMenuDialog;

    /**
     * The host's shared preferences are read here once. getSharedPreference therefore has to be
     * usable by the time the handler is built, and a later change of the host's preferences object
     * is not seen.
     */
    public LibraryProductHandler(Activity activity,
                                 LibraryDao libraryDao,
                                 PurchaseDownloadInstallManager pdiManager,
                                 LibraryProductInterface libraryProductInterface) {
        mLibraryDao = libraryDao;
        mPdiManager = pdiManager;
        mLibraryProductInterface = libraryProductInterface;
        mPref = mLibraryProductInterface.getSharedPreference();

    }


    /**
     * Opening a shelf stack is left entirely to the host.
     */
    @Override
    public void onSelectStack(Product product) {
        mLibraryProductInterface.selectStack(product);
    }

    @Override
    public void onOpen(Product product) {
        // Product type 4 is an app
        if (product.getProductType() == 4) {
            // Launch path for app products: LaunchUtils.launchApp returning false and a missing
            // activity lead to different error messages.
            final String packageName = product.getAppPackageName();
            final String appTitle = product.getTitle();
            Log.d(TAG, "Launching " + appTitle + ", Package: " + packageName);

            try {

                // launchApp reports failure by returning false, which produces the generic launch
                // error. A disabled app surfaces as ActivityNotFoundException and gets the
                // "disabled" message.
                boolean launched = LaunchUtils.launchApp(mLibraryProductInterface.getActivity(), product.getEan(), packageName, true, null);
                if (!launched) {
                    showAlertDialog(mLibraryProductInterface.getActivity().getString(R.string.error_title_app_launch),
                            mLibraryProductInterface.getActivity().
                                    getString(R.string.error_msg_app_launch, appTitle));
                }
            } catch (ActivityNotFoundException anf) {
                showAlertDialog(mLibraryProductInterface.getActivity().getString(R.string.error_title_app_launch),
                        mLibraryProductInterface.getActivity().
                                getString(R.string.error_msg_app_launch_disabled, appTitle));
            }
        }
        else {
            try {
                final String localFile = product.getLocalFilePath();
                // Non-app items are opened only when their local file exists. A cloud-only item
                // shows the "not downloaded" toast instead of launching the reader.
                final boolean doesFileExist = IOUtils.doesFileExist(localFile);
                if (doesFileExist) {
                    Log.d(TAG, "Calling ReaderUtils for " + localFile);
                    Bundle extras = new Bundle();
                    extras.putBoolean("launch_from_library", true);
                    // Sideloaded items are passed to the reader as the whole product. Store items
                    // are launched asynchronously by ean and file path. Both carry the
                    // launch_from_library flag in the extras.
                    if (product.isSideloaded()) {
                        ReaderUtils.launchReaderWithBundle(mLibraryProductInterface.getActivity(), product, extras);
                    } else {
                        ReaderUtils.launchReaderAsync(mLibraryProductInterface.getActivity(), product.getEan(),
                                localFile, extras);
                    }
                } else {
                    showWarningToast(R.string.feedback_item_not_downloaded);
                    Log.d(TAG, "File missing for " + product.getEan());
                }
            } catch (Exception msg) {
                showWarningToast(R.string.error_format_unsupported_message);
                Log.d(TAG, "onOpen()", msg);
            }
        }
    }

    /**
     * Picks the details screen from the product's origin: bundled items get none, sideloaded items
     * get the local details screen by ean, non-locker items get the shop page, and locker items
     * get local details by ean and content uri.
     */
    @Override
    public void onShowDetails(Product product) {
        dismissSnackBar();

        if (product.isBundled()) {
            // Bundled items do not support details screen
            Log.d(TAG, "Ignoring Show Details request for sideloaded/bundled item.");
        } else if (product.isSideloaded()) {
            LaunchUtils.showProductDetails(mLibraryProductInterface.getActivity(), product.getEan(), null);
        } else if (!product.isInLocker()) {
            LaunchUtils.showShopDetails(mLibraryProductInterface.getActivity(),
                    product.getEan());
        } else {
            // Inside this branch isInLocker() is already true, so ean is always the product's ean
            // here.
            String ean = product.isInLocker() ? product.getEan() : null;
            Uri productUri = null;
            // The product id, when present, is used as the content uri of the details screen.
            if (product.getId() != null) {
                productUri = Uri.parse(product.getId());
            }

            try {
                // Items on a shelf drop the uri so the details screen is resolved by ean alone. If
                // the shelf lookup throws, the uri parsed above is kept.
                if (product.isInShelf() || product.getShelfId() != null) {
                    productUri = null;
                }
            } catch (Exception e) {
                // Do Nothing
            }
            LaunchUtils.showProductDetails(mLibraryProductInterface.getActivity(),
                    ean, productUri);
        }
    }

    @Override
    public void onShowContextMenu(Product product) {
        if (mPref != null) {
            // Counts long presses in preferences. commit() writes synchronously, so the new count
            // is stored before the menu appears.
            int count = mPref.getInt("pref_long_press_count", 0);
            count ++;
            mPref.edit().putInt("pref_long_press_count", count).commit();
        }

        // The previously held product is closed before being replaced, so the handler owns every
        // product passed in here until the next menu opens.
        if (mProduct != null && !mProduct.isClosed()) {
            mProduct.close();
            mProduct = null;    
        }
        
        mProduct = product;
                
        // On shop-capable activities a locker item is reloaded from its ean, using the sample ean
        // for samples, with a blocking call. When the fresh product is valid it is copied into a
        // ParcelableProduct and the loaded instance is closed right away. Otherwise the passed
        // product stays in use.
        if (mLibraryProductInterface.getActivity() instanceof ShopCloudRequestActivity
                && mProduct.isInLocker())  {
            Product newProduct =
                    Products.newLockerProductFromEanBlocking(
                            mLibraryProductInterface.getActivity(),
                            mProduct.isSample() ? mProduct.getSampleEan() : mProduct.getProductEan());
            if (newProduct != null && newProduct.isValid()) {
                mProduct = ParcelableProduct.copyOf(newProduct);
                newProduct.close();
            }
        }

        // The returned list may still grow after the dialog is shown, because getContextMenuItems
        // can start a WishListStatus task that appends to it.
        List<MenuItem> menuItems = getContextMenuItems(mProduct);

        // Dispatches on the string resource id of the tapped entry and always acts on mProduct as
        // it is at tap time.
        mContextualMenuDialog =
                new ContextualMenuDialog(mLibraryProductInterface.getActivity(), menuItems,
                        (dialog, menuItemId) -> {
                            if (menuItemId == R.string.menu_view_details
                                    || menuItemId == R.string.full_version_available) {
                                dismissSnackBar();
                                onShowDetails(mProduct);
                            } else if (menuItemId == R.string.share) {
                                onShare(mProduct);
                            } else if (menuItemId == R.string.menu_assign_to_profile) {
                                dismissSnackBar();
                                onAssignToProfile(mProduct);
                            } else if (menuItemId == R.string.archive) {
                                onArchive(mProduct);
                            } else if (menuItemId == R.string.unarchive) {
                                // Unarchiving from the menu asks for confirmation first
                                // (promptUser true), and passes forceInstall as false only for
                                // apps.
                                onUnarchiveAndDownload(mProduct, null,
                                        !mProduct.isApp(), true);
                            } else if (menuItemId == R.string.remove_from_device
                                    || menuItemId == R.string.uninstall) {
                                onRemoveFromDevice(mProduct);
                            } else if (menuItemId == R.string.delete_from_account
                                    || menuItemId == R.string.delete) {
                                onDelete(mProduct);
                            } else if (menuItemId == R.string.download_to_internal_storage) {
                                // Download entries force installation and send the file to the
                                // main internal path or to the SD card path.
                                onUnarchiveAndDownload(mProduct,
                                        NookApplication.getMainFilePath(), true);
                            } else if (menuItemId == R.string.download_to_sd_card) {
                                onUnarchiveAndDownload(mProduct,
                                        LaunchUtils.getSdCardPath(mLibraryProductInterface.getActivity()),
                                        true);
                            } else if (menuItemId == R.string.move_from_sd_card) {
                                onMoveToSDCard(mProduct, false);
                            } else if (menuItemId == R.string.move_to_sd_card) {
                                onMoveToSDCard(mProduct, true);
                            } else if (menuItemId == R.string.show_metadata) {
                                onShowMetadata(mProduct);
                            } else if (menuItemId == R.string.assign_to_shelf) {
                                onAddToShelf(mProduct);
                            } else if (menuItemId == R.string.my_shelves_manage_content) {
                                onManageShelf(mProduct);
                            } else if (menuItemId == R.string.my_shelves_rename_shelf) {
                                onRenameShelf(mProduct);
                            } else if (menuItemId == R.string.my_shelves_remove_shelf) {
                                onRemoveShelf(mProduct);
                            } else if (menuItemId == R.string.mark_as_read) {
                                onMarkAsRead(mProduct);
                            } else if (menuItemId == R.string.mark_as_unread) {
                                onMarkAsUnRead(mProduct);
                            } else if (menuItemId == R.string.get_free_samples) {
                                onGetFreeSamples(mProduct);
                            } else if (menuItemId == R.string.wishlist_add) {
                                onAddToWishlist(mProduct);
                            } else if (menuItemId == R.string.wishlist_remove) {
                                onRemoveWishlist(mProduct);
                            } else if (menuItemId == R.string.get_free_book ||
                                    menuItemId == R.string.buy_book) {
                                // Buy and get-free both go to the purchase flow with the product
                                // in the launch bundle.
                                CommonLaunchUtils.launchPurchaseWithBundle(mLibraryProductInterface.getActivity(),
                                        mProduct.getEan(), mProduct, null);
                            }
                        });

        mContextualMenuDialog.show();

    }

    /**
     * With feature 38 enabled, sharing uses the new share helper with the product's own ean.
     * Otherwise samples share the full product's ean, and sharing needs a network connection or
     * shows a warning toast.
     */
    public void onShare(Product product) {
        final String ean;

        if (NookApplication.hasFeature(38)) {
            ean = product.getEan();
            CommonLaunchUtils.shareFacebook(mLibraryProductInterface.getActivity(), ean);
        }
        else {
            ean = product.isSample() ? product.getProductEan() : product.getEan();
            if (!SystemUtils.isConnected()) {
                showWarningToast(R.string.message_no_internet_connection);
            } else {
                CommonLaunchUtils.shareFacebookDeprecated(mLibraryProductInterface.getActivity(), ean,
                        product.getTitle(), product.getAuthor(),
                        product.getThumbImageUri(), "", AnalyticsUtils.ShareScreenType.LIBRARY);
            }
        }

        Log.d(TAG, "onShare " + ean);
    }

    /**
     * The popup loads asynchronously: prepare starts loading, the loaded listener then shows it at
     * the host's anchor, and the saved listener toasts on a change and releases it. Both listeners
     * are set before prepare so neither callback can be missed.
     */
    public void onAssignToProfile(Product product) {
        Log.d(TAG, "onAssignToProfile ean=" + product.getEan()
                + " title=" + product.getTitle());

        final ProfileAssignmentPopup popup = new ProfileAssignmentPopup(mLibraryProductInterface.getActivity());

        popup.setOnSavedListener((title, profilesSize, isChanged) -> {

            Log.d(TAG, "onAssignToProfile " + title + " changed: " + isChanged
                    + ", # of entitlements = " + profilesSize);
            if (isChanged) {
                showWarningToast(R.string.assign_to_profile_success);
            }

            popup.release();
        });

        popup.setOnLoadedListener((title, profilesSize) -> {

            try {
                // Showing can fail, for example when the anchor is no longer attached. The error
                // is logged and a retry toast is shown instead of crashing.
                popup.show(mLibraryProductInterface.getViewAnchor());
            } catch (Exception e) {
                Log.d(TAG, "Failed to show Profile Assignment popup", e);
                showWarningToast(R.string.generic_error_retry);
            }
        });

        popup.prepare(product);
    }

    /**
     * Archiving needs confirmation; only the positive button starts ArchiveProductAsyncTask, which
     * reports back through onActionComplete.
     */
    public void onArchive(Product product) {

        NookDialog.Builder builder = new NookDialog.Builder(mLibraryProductInterface.getActivity());
        builder.setTitle(R.string.archive_item_title);
        builder.setMessage(R.string.archive_item_warning_message);
        builder.setPositiveButton(R.string.archive, (di, which) -> {
            new ArchiveProductAsyncTask(product, this).execute();
        });
        builder.setNegativeButton(R.string.cancel_label, (di, which) -> di.dismiss());
        builder.create().show();
    }

    /**
     * Overload without a confirmation prompt.
     */
    @Override
    public void onUnarchiveAndDownload(Product product, String destFilePath, boolean forceInstall) {
        onUnarchiveAndDownload(product, destFilePath, forceInstall, false);
    }

    /**
     * Does nothing beyond the warning or cellular dialog shown by isNetworkAvaliableAndReconnect
     * when there is no usable connection. With promptUser set, the unarchive runs only after the
     * user confirms.
     */
    @Override
    public void onUnarchiveAndDownload(Product product, String destFilePath, boolean forceInstall,
                                       boolean promptUser) {
        if (isNetworkAvaliableAndReconnect()) {
            if (promptUser) {
                NookDialog.Builder builder =
                        new NookDialog.Builder(mLibraryProductInterface.getActivity());
                builder.setTitle(R.string.unarchive_item_title);
                builder.setMessage(R.string.unarchive_item_warning_message);
                builder.setPositiveButton(R.string.unarchive, (di, which) ->
                        onUnarchiveAndDownloadImpl(product, destFilePath, forceInstall));
                builder.setNegativeButton(R.string.cancel_label, (di, which) -> di.dismiss());
                builder.create().show();
            } else {
                onUnarchiveAndDownloadImpl(product, destFilePath, forceInstall);
            }
        }
    }

    /**
     * Resuming is also gated by the connectivity check. The file size is passed so the
     * cellular-network check can judge the download.
     */
    @Override
    public void onResumeDownload(Product product) {
        if (isNetworkAvaliableAndReconnect()) {
            Products.resumeDownloadWithCellNetworkCheck(mLibraryProductInterface.getActivity(),
                    product.getEan(), product.getFileSize());
        }
    }

    public void onRemoveFromDevice(Product product) {
        new RemoveProductAsyncTask(product, this).execute();
    }

    /**
     * Builds a confirmation whose text and buttons depend on whether the item is sideloaded and
     * whether a usable local copy exists.
     */
    public void onDelete(final Product product) {
        if (mLibraryProductInterface.getActivity().isFinishing()) {
            // The activity might have finished; a dialog cannot be shown then
            return;
        }

        final boolean exists = IOUtils.doesFileExist(product.getLocalFilePath());
        // Non-rentals always count as not expired. A rental counts only while its expiration time
        // in milliseconds is not before now: one that expired a second ago fails, so its file no
        // longer counts as downloaded.
        final boolean notExpired = (!product.isRental() ||
                (product.isRental() && product.getRentalExpirationDate() >=
                        System.currentTimeMillis()));
        final boolean downloaded = exists && notExpired;
        final boolean sideloaded = product.isSideloaded();
        final String titleString = product.getTitle();
        String message;

        // With a title, the message is the formatted confirmation line, a blank line and the
        // warning. Without a title, it is the warning alone.
        if (titleString != null) {
            String first = mLibraryProductInterface.getActivity().getString(R.string.delete_confirm_message);
            String formattedString = String.format(first, titleString);
            StringBuilder stringBuilder = new StringBuilder(formattedString);
            stringBuilder.append("\n\n");
            if (sideloaded) {
                stringBuilder.append(mLibraryProductInterface.getActivity().getString(R.string.delete_sideload_item_warning_txt));
            } else {
                if (downloaded) {
                    stringBuilder.append(mLibraryProductInterface.getActivity().getString(R.string.delete_locker_item_warning_txt));
                } else {
                    stringBuilder.append(mLibraryProductInterface.getActivity().getString(R.string.delete_cloud_item_warning_txt));
                }
            }
            message = stringBuilder.toString();
        }
        else {
            if (sideloaded) {
                message = mLibraryProductInterface.getActivity().getString(R.string.delete_sideload_item_warning_txt);
            } else {
                if (downloaded) {
                    message = mLibraryProductInterface.getActivity().getString(R.string.delete_locker_item_warning_txt);
                }
                else {
                    message = mLibraryProductInterface.getActivity().getString(R.string.delete_cloud_item_warning_txt);
                }
            }
        }

        NookDialog.Builder builder = new NookDialog.Builder(mLibraryProductInterface.getActivity());
        builder.setTitle(R.string.delete_item_warning_title);
        builder.setMessage(message);

        // Sideloaded or non-downloaded items offer one destructive button plus cancel. Downloaded
        // locker items instead offer keep-in-cloud (remove from device) or delete from account,
        // with no cancel button.
        if (sideloaded || !downloaded) {

            builder.setPositiveButton(
                    sideloaded ? R.string.action_delete : R.string.delete_from_account,
                    (di, which) -> onDeleteImpl(product));
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            // Item in locker. Provide the option to delete from device
            // but not cloud, or delete from both cloud and device.
            builder.setNeutralButton(R.string.delete_locker_item_action_keep_in_cloud,
                    (di, which) -> onRemoveFromDevice(product));
            builder.setPositiveButton(R.string.delete_from_account,
                    (di, which) -> onDeleteImpl(product));
        }

        NookDialog alertDialog = builder.create();
        // Restyles the buttons for a permanent delete; this has to happen after create() and
        // before show().
        alertDialog.updateButtonsColorForPermanentlyDelete();
        alertDialog.show();
    }

    /**
     * Moves the item's file between internal storage and the SD card through the shared
     * MoveFilesManager, asks the host to reload, then reports the move to analytics as EXTERNAL
     * (to the SD card) or INTERNAL.
     */
    public void onMoveToSDCard(Product product, boolean moveToSDCard) {
        MoveFilesManager.getInstance().move(mLibraryProductInterface.getActivity(), product,
                moveToSDCard);
        mLibraryProductInterface.reloadProducts();

        // Log data
        LocalyticsUtils.getInstance().libraryModifiedData.isSample = product.isSample() ? "Yes" : "No";
        LocalyticsUtils.reportLibraryModified(
                moveToSDCard ? LocalyticsUtils.LibraryModifiedAction.EXTERNAL
                        : LocalyticsUtils.LibraryModifiedAction.INTERNAL,
                product.getEan(),
                "NA", "NA", 1, 0, "NA");
    }

    /**
     * Debug view: the product's metadata string followed by the stored current reading page for
     * its ean, shown in a plain alert.
     */
    public void onShowMetadata(Product product) {
        String metadata = product.getMetaData()
                + ", " + "CurrentPage="
                + LastReadingPointStorageImpl.getCurrentReadingPageNumber(
                mLibraryProductInterface.getActivity(), product.getEan());

        showAlertDialog("Item Metadata:", metadata);
    }

    public void onAddToShelf(Product product) {
        LaunchUtils.assignToShelf(mLibraryProductInterface.getActivity(),
                product.getEan());
    }

    public void onManageShelf(Product product) {
        LaunchUtils.manageShelf(mLibraryProductInterface.getActivity(),
                product.getShelfId(), product.getShelfName());
    }

    /**
     * Shelf actions read the shelf id and name from the product that represents the stack.
     */
    public void onRenameShelf(Product product) {
        showRenameShelfDialog(product.getShelfId());
    }

    /**
     * Removal needs confirmation. The shelf is removed asynchronously, and when the user is inside
     * that shelf's stack view the activity goes back right away.
     */
    public void onRemoveShelf(Product product) {
        if (mLibraryProductInterface.getActivity().isFinishing()) {
            // The activity might have finished; a dialog cannot be shown then
            return;
        }

        NookDialog.Builder builder = new NookDialog.Builder(mLibraryProductInterface.getActivity());
        builder.setTitle(R.string.my_shelves_remove_shelf);
        builder.setMessage(mLibraryProductInterface.getActivity().
                getString(R.string.manage_shelf_confirm_remove, product.getShelfName()));
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.manage_shelf_action_remove, (di, which) -> {
            removeShelf(product.getShelfId(), product.getShelfName());

            if (mLibraryProductInterface.isInShelfStackView()) {
                mLibraryProductInterface.getActivity().onBackPressed();
            }
        });
        builder.show();
    }

    public void onCreateNewShelf() {
        showNewShelfDialog();
    }

    /**
     * Mark read and unread are recorded against the current profile's id. Completion reloads the
     * list through setMarkRead.
     */
    public void onMarkAsRead(Product product) {
        setMarkRead(true, product.getEan(), mLibraryProductInterface.getProfileInfo().getId());
    }

    public void onMarkAsUnRead(Product product) {
        setMarkRead(false, product.getEan(), mLibraryProductInterface.getProfileInfo().getId());
    }

    /**
     * Both wishlist actions cast the host activity to ShopCloudRequestActivity to reach its cloud
     * request handler, so they require the host to be one.
     */
    public void onAddToWishlist(Product product) {
        new ToggleWishlist(mLibraryProductInterface.getActivity(),
                ((ShopCloudRequestActivity)mLibraryProductInterface.getActivity()).getCloudRequestHandler(),
                product.getEan(),
                true).
        execute();
    }

    public void onRemoveWishlist(Product product) {
        new ToggleWishlist(mLibraryProductInterface.getActivity(),
                ((ShopCloudRequestActivity)mLibraryProductInterface.getActivity()).getCloudRequestHandler(),
                product.getEan(),
                false).
                execute();
    }

    /**
     * Samples require a connection, with reconnect handling, and cellular use being allowed.
     * Before launching the purchase flow for the sample ean, analytics purchase data is filled
     * with a zero price and the sample flag is set.
     */
    public void onGetFreeSamples(Product product) {
        final Activity activity = mLibraryProductInterface.getActivity();
        if (SystemUtils.isConnectedHandleReconnect(activity)) {
            if (SystemUtils.isNotAllowCellularNow(activity)) {
                SystemUtils.launchNotAllowCellularDialog(activity);
            } else {
                LocalyticsUtils.PurchaseData purchaseData = LocalyticsUtils.getInstance().purchaseData;
                purchaseData.values.put("Sample EAN", product.getSampleEan());
                purchaseData.setData(product.getSampleEan(), product.getAuthor(),
                        product.getPublisher(),
                        product.getTitle(),
                        "$0.0", 0,
                        product.getProductType(),
                        product.getCurrencyCode());
                LocalyticsUtils.getInstance().pdpData.mSampleSelected = true;
                CommonLaunchUtils.launchPurchase(activity, product.getSampleEan(), product);
            }
        }
    }

    /**
     * Completion callback for the product tasks; the list is reloaded only when the task asks for
     * it.
     */
    @Override
    public void onActionComplete(boolean refresh) {
        if (refresh) {
            mLibraryProductInterface.reloadProducts();
        }
    }

    /**
     * Returns false in three cases: the connectivity check throws, there is no connection (both
     * show the connection toast), or cellular use is not allowed now (shows the cellular dialog).
     * Otherwise it returns true.
     */
    private boolean isNetworkAvaliableAndReconnect() {
        boolean isConnected;
        try {
            isConnected = SystemUtils.isConnectedHandleReconnect(mLibraryProductInterface.getActivity());
        } catch (Exception e) {
            Log.d(TAG, "Failed to determine connectivity.", e);
            showWarningToast(R.string.error_conn_message);
            return false;
        }
        if (!isConnected) {
            showWarningToast(R.string.error_conn_message);
            return false;
        } else {
            if (SystemUtils.isNotAllowCellularNow(mLibraryProductInterface.getActivity())) {
                SystemUtils.launchNotAllowCellularDialog(mLibraryProductInterface.getActivity());
                return false;
            }
        }
        return true;
    }

    /**
     * Cancelable alert with a single OK button that just closes it.
     */
    private void showAlertDialog(String title, String message) {
        NookDialog.Builder builder =
                new NookDialog.Builder(mLibraryProductInterface.getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Builds the context menu for a product: a fixed set of entries for shelf stacks, store
     * entries for items not owned, and ownership, storage and archive entries for locker or
     * sideloaded items. The debug metadata entry is appended last.
     */
    private List<MenuItem> getContextMenuItems(Product product) {
        List<MenuItem> menuItems = new ArrayList<>();

        // Null, invalid and Essentials items get an empty menu.
        if (product == null
                || !product.isValid()
                || product.isEssentialsBook()) {
            return menuItems;
        }

        // Shelf stacks only offer managing, renaming and removing the shelf.
        if (product.isShelfStack()) {
            menuItems.add(new MenuItem(R.string.my_shelves_manage_content));
            menuItems.add(new MenuItem(R.string.my_shelves_rename_shelf));
            menuItems.add(new MenuItem(R.string.my_shelves_remove_shelf));

            return menuItems;
        }

        final boolean isSideloaded = product.isSideloaded();
        final boolean isInLocker = product.isInLocker();
        final boolean isSampleDeferred = product.isDeferredSample();
        // The archived state counts only for locker items.
        final boolean isArchived = isInLocker && product.isArchived();
        final Profile.ProfileInfo profileInfo = mLibraryProductInterface.getProfileInfo();
        // With no profile info the user is treated as not a child.
        final boolean isChildProfile = (profileInfo != null && ProfileUtils.isChild(
                profileInfo.type)) ;
        final boolean isDemoModeEnabled = PlatformIface.isDemoMode(mLibraryProductInterface.getActivity());
        boolean isInWishListView = mLibraryProductInterface.isInWishListView();

        if (!product.isBundled()) {
            // Bundled items do not support details screen
            menuItems.add(new MenuItem(R.string.menu_view_details));
        }


        // Sharing needs a non-catalog, non-app item, no social restriction for the current
        // profile, and feature 15 enabled.
        if (!product.isCatalog() && !product.isApp() &&
                !CommonLaunchUtils.isSocialRestrictedForProduct(mLibraryProductInterface.getActivity(),
                        ProfileHelper.getCurrentProfile(mLibraryProductInterface.getActivity().getContentResolver()), product)) {
            if (NookApplication.hasFeature(15)) {
                menuItems.add(new MenuItem(R.string.share));
            }
        }

        // Not-owned items: free titles offer get-free; paid non-periodicals offer buy and free
        // samples; paid periodicals get neither. The wishlist add or remove entry is appended
        // later by WishListStatus.
        if (!product.isInLocker() && !product.isSideloaded()) {
            if (product.isFree()) {
                menuItems.add(new MenuItem(R.string.get_free_book));
            } else if (!product.isPeriodical()) {
                menuItems.add(new MenuItem(R.string.buy_book));
                menuItems.add(new MenuItem(R.string.get_free_samples));
            }

            new WishListStatus(mLibraryProductInterface.getActivity(),
                    product.getEan(), menuItems)
                    .execute();
        } else {
            // Samples shown in the wishlist view skip the normal entries and fall to the else
            // branch.
            if (!product.isSample() || !isInWishListView) {

                // Samples whose full version is not deferred can jump to the full version's
                // details.
                if (product.isSample() && !isSampleDeferred) {
                    menuItems.add(new MenuItem(R.string.full_version_available));
                }

                if (!product.isSample()) {
                    // An item counts as read when it is marked or its page number equals a
                    // non-zero page count. For example, page 300 of 300 offers only mark-unread.
                    // With a page count of 0, only the mark flag is consulted.
                    if (product.hasMarkAsRead()
                            || (product.getPageCount() != 0 &&
                            product.getPageNumber() == product.getPageCount())) {
                        menuItems.add(new MenuItem(R.string.mark_as_unread));
                    } else {
                        menuItems.add(new MenuItem(R.string.mark_as_read));

                        // Partly read items offer both entries. Page 50 of 300 gets mark-read and
                        // mark-unread; page 1 of 300 gets only mark-read.
                        if (product.getPageNumber() < product.getPageCount() &&
                                product.getPageNumber() > 1) {
                            menuItems.add(new MenuItem(R.string.mark_as_unread));
                        }
                    }
                }

                if (mLibraryProductInterface.hasShelves()) {
                    menuItems.add(new MenuItem(R.string.assign_to_shelf));
                }

                // Profile assignment needs a product that supports it or is sideloaded, a
                // non-child profile, and more than one profile.
                if ((product.supportsProfileAssigning() || isSideloaded)
                        && !isChildProfile
                        && mLibraryProductInterface.getProfileCount() > 1) {
                    // Assign to Profile
                    menuItems.add(new MenuItem(R.string.menu_assign_to_profile));
                }

                // Removal from the device is never offered for apps. Child profiles get it only
                // when profiles cannot be switched.
                if (product.isUserAllowedToRemoveFileFromDevice(
                        mLibraryProductInterface.getActivity())
                        &&
                        !product.isApp() &&
                        (!isChildProfile
                                || !SystemUtils.isProfileSwitchable(
                                mLibraryProductInterface.getActivity()))) {
                    menuItems.add(new MenuItem(R.string.remove_from_device));
                }

                // Storage entries need an SD card path and a non-sideloaded item. A downloadable
                // item is offered the location the SD storage setting does not select, and only if
                // it is SD-eligible. Otherwise a file on the SD card can move back, and an
                // eligible openable file can move to the card.
                if (LaunchUtils.hasSdCardPath(mLibraryProductInterface.getActivity())
                        && !isSideloaded) {
                    if (product.isUserDownloadable(mLibraryProductInterface.getActivity())) {
                        boolean isSdStorageEnabled =
                                LaunchUtils.isSdCardEnabled(
                                        mLibraryProductInterface.getActivity());
                        boolean isSDEligible =
                                ProductInfoUtils.isSDCardEligible(
                                        mLibraryProductInterface.getActivity(), product);
                        if (isSdStorageEnabled && isSDEligible) {
                            menuItems.add(new MenuItem(R.string.download_to_internal_storage));
                        }
                        if (!isSdStorageEnabled && isSDEligible) {
                            menuItems.add(new MenuItem(R.string.download_to_sd_card));
                        }
                    } else if (product.isFileInSDCard()) {
                        menuItems.add(new MenuItem(R.string.move_from_sd_card));
                    } else if (ProductInfoUtils.isSDCardEligible(
                            mLibraryProductInterface.getActivity(), product)
                            && product.isUserOpenable(mLibraryProductInterface.getActivity())) {
                        menuItems.add(new MenuItem(R.string.move_to_sd_card));
                    }
                }

                // Child profiles never get archive, unarchive or delete. Archive also waits until
                // no download or install is running.
                if (!isChildProfile) {
                    if (isArchived) {
                        menuItems.add(new MenuItem(R.string.unarchive));
                    } else if (product.isArchivable() && !product.isDownloadOrInstallProcessing()) {
                        menuItems.add(new MenuItem(R.string.archive));
                    }

                    // Delete needs a deletable item that is not the user guide, with demo mode
                    // off. It applies to archived items (checked on the product itself, not the
                    // locker-only flag) and sideloaded ones. The label depends on whether the item
                    // is in the locker.
                    if (!isDemoModeEnabled && product.isUserDeletable() && !product.isUserGuide() &&
                            (product.isArchived() || product.isSideloaded())) {
                        menuItems.add(new MenuItem(isInLocker ? R.string.delete_from_account : R.string.delete));
                    }
                }

                if (product.isApp()) {
                    if (product.isUserAllowedToUninstallApp(
                            mLibraryProductInterface.getActivity())) {
                        menuItems.add(new MenuItem(R.string.uninstall));
                    }
                }
            } else {
                // Samples in the wishlist view only offer removal from the wishlist
                menuItems.add(new MenuItem(R.string.wishlist_remove));
                return menuItems;
            }
        }

        // Appended after every branch except the early returns, so it comes before any wishlist
        // entry added asynchronously.
        if (mLibraryProductInterface.isEasterEggEnabled()) {
            menuItems.add(new MenuItem(R.string.show_metadata));
        }
        return menuItems;
    }

    /**
     * Deletion goes through the DAO-backed task. Its completion reaches onActionComplete.
     */
    private void onDeleteImpl(Product product) {
        new DeleteProductAsyncTask(mLibraryDao, product, this).execute();
    }

    /**
     * The third parameter receives the caller's forceInstall value and is forwarded to the task as
     * its user-action flag.
     */
    private void onUnarchiveAndDownloadImpl(Product product, String destFilePath,
                                            boolean isUserAction) {
        final String ean = product.getEan();

        // In the archived view, a banner is shown above the anchor's parent. Its action switches
        // the LibraryActivity host to all titles, clears archived stacks, leaves the archived view
        // and scrolls to this product. That requires the host activity to be a LibraryActivity.
        if (mLibraryProductInterface.isArchivedView()) {
            mSnackbar = NookSnackBar.make((ViewGroup) mLibraryProductInterface.getViewAnchor().getParent(),
                    BaseTransientBottomBar.LENGTH_INDEFINITE, NookSnackBar.Type.UNARCHIVED_BANNER);
            mSnackbar.setText(getSnackText(product));
            mSnackbar.setAction(v -> {
                ((LibraryActivity) mLibraryProductInterface.getActivity()).setAllTypeMediaType(LibraryBaseViewModel.TitlesType.ALL);
                ((LibraryActivity) mLibraryProductInterface.getActivity()).removeAllArchivedStackProducts();
                ((LibraryActivity) mLibraryProductInterface.getActivity()).setArchivedView(false);
                ((LibraryActivity) mLibraryProductInterface.getActivity()).getAllTitleFragment().setScrollToProduct(product);
            });
            // Stretches the banner to full width. The length passed to make() is then replaced by
            // a 5000 ms duration.
            mSnackbar.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mSnackbar.setDuration(5000);
            mSnackbar.show();
        }

        // The unarchive task starts only when no download is running, paused or requested and no
        // app install is in progress for this ean.
        PdiState state = mPdiManager.getState(ean);

        // Unarchive is disabled while downloading or installing
        if (state != PdiState.DOWNLOADING && state != PdiState.DOWNLOAD_PAUSE
                && state != PdiState.DOWNLOAD_REQUESTED && state != PdiState.APP_INSTALLING) {
            new UnarchiveAndDownloadProductAsyncTask(mLibraryProductInterface.getActivity(),
                    product, destFilePath, isUserAction, this)
                    .execute();
        }
    }

    /**
     * Truncates long titles before inserting them into the HTML confirmation string. With a limit
     * of 20 and a 30-character title, the first 20 characters are kept and the HTML ellipsis
     * entity is appended, which Html.fromHtml renders.
     */
    private Spanned getSnackText(Product product) {
        String titleText = product.getTitle();

        final int maxChars =
                mLibraryProductInterface.getActivity().getResources().
                        getInteger(R.integer.unarchived_banner_max_char_count);

        if (titleText.length() > maxChars) {
            titleText = titleText.substring(0, maxChars) + "&#8230";
        }
        return Html.fromHtml(mLibraryProductInterface.getActivity().getString(
                R.string.library_unarchived_confirmation,
                titleText));
    }

    /**
     * Rename and create share one name-entry dialog. They differ in title, button text and what
     * happens with the accepted name.
     */
    private void showRenameShelfDialog(final String shelfId) {
        showShelfNameEditDialog(R.string.my_shelves_rename_shelf,
                R.string.manage_shelf_action_rename,
                R.string.manage_shelf_missing_name,
                newName -> renameShelf(shelfId, newName));
    }

    private void showNewShelfDialog() {
        showShelfNameEditDialog(R.string.my_shelves_create_new_shelf,
                R.string.btn_continue,
                R.string.manage_shelf_missing_name,
                this::createNewShelf);
    }

    /**
     * Receives the trimmed, non-empty name typed into the shelf dialog.
     */
    private interface OnEditDialogInterface {
        void onStringComplete(String text);
    }

    /**
     * Returns without showing anything when the host activity is gone or finishing. The keyboard
     * is shown once the dialog appears and hidden on cancel, dismiss and the cancel button.
     */
    private void showShelfNameEditDialog(int titleId, int buttonId, int errorTextId,
                                         final OnEditDialogInterface listener) {
        if (mLibraryProductInterface.getActivity() == null ||
                mLibraryProductInterface.getActivity().isFinishing()) {
            return;
        }

        final View dialogView = LayoutInflater.from(mLibraryProductInterface.getActivity())
                .inflate(R.layout.cv_dialog_shelf_name, null);

        NookDialog.Builder builder = new NookDialog.Builder(mLibraryProductInterface.getActivity(),
                R.style.Theme_Nook_V5_Dialog_WithMinSize);
        builder.setTitle(titleId);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.button_cancel,
                (dialog, whichButton) -> hideKeyboard());

        builder.setPositiveButton(buttonId, (di, which) -> {
            Dialog dlg = (Dialog) di;
            // The input is trimmed, so whitespace-only names count as empty and show the given
            // error toast instead of reaching the listener.
            String fileName = ((EditText) dlg.findViewById(R.id.shelf_name_input)).getText().toString().trim();

            if (!TextUtils.isEmpty(fileName)) {
                listener.onStringComplete(fileName.trim());
            } else {
                showWarningToast(errorTextId);
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> hideKeyboard());
        builder.setOnDismissListener(dialog -> hideKeyboard());
        Dialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 ->
                showKeyboard(dialog1));

        dialog.show();
    }

    /**
     * The list reloads only when the removal succeeded.
     */
    private void removeShelf(String id,
                             final String name) {
        OnProductActionCompleteListener callback = success -> {
            if (success) {
                mLibraryProductInterface.reloadProducts();
            }
        };

        new RemoveShelfAsyncTask(mLibraryDao, id, name, callback).execute();
    }

    /**
     * A false result means the name is already taken, shown as an alert naming the rejected name;
     * success needs no further action here.
     */
    private void renameShelf(final String shelfId, final String newName) {
        OnProductActionCompleteListener callback = success -> {
            hideKeyboard();
            if (!success) {
                showAlertDialog(
                        mLibraryProductInterface.getActivity().getString(R.string.shelf_name_exists_title),
                        mLibraryProductInterface.getActivity().getString(R.string.shelf_name_exists_msg, newName));
            }
        };

        new RenameShelfAsyncTask(mLibraryDao, shelfId, newName, callback).execute();
    }

    /**
     * The task result means that the name already exists. In that case a warning toast is shown;
     * otherwise shelf management opens with a null id and the new name, so the shelf is set up
     * there.
     */
    private void createNewShelf(String name) {
        OnProductActionCompleteListener callback = nameExists -> {
            hideKeyboard();

            if (nameExists) {
                showWarningToast(R.string.manage_shelf_missing_name);
            } else {
                LaunchUtils.manageShelf(mLibraryProductInterface.getActivity(),
                        null, name);
            }
        };

        new HasShelfNameAsyncTask(mLibraryDao, name, callback).execute();
    }

    /**
     * Skipped when the activity is gone or finishing. A helper that cannot be built is logged
     * rather than thrown.
     */
    private void hideKeyboard() {
        if (mLibraryProductInterface.getActivity() == null ||
                mLibraryProductInterface.getActivity().isFinishing()) {
            return;
        }
        HideKeyboardHelper helper;
        try {
            helper = new HideKeyboardHelper(mLibraryProductInterface.getActivity());
            helper.hideKeyboard();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error!! Can't create HideKeyboardHelper");
            e.printStackTrace();
        }
    }

    /**
     * Called from the dialog's show listener, once the input view exists, to request the soft
     * keyboard for the shelf name field.
     */
    private void showKeyboard(DialogInterface dialog) {
        if (mLibraryProductInterface.getActivity() == null ||
                mLibraryProductInterface.getActivity().isFinishing()) {
            return;
        }
        EditText editText = ((Dialog) dialog).findViewById(R.id.shelf_name_input);
        InputMethodManager manager = (InputMethodManager) mLibraryProductInterface.getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
    private void showWarningToast(int aMessageResId) {
        Toast.makeText(mLibraryProductInterface.getActivity(), aMessageResId, Toast.LENGTH_LONG).show();
    }

    /**
     * The task calls the host's reloadProducts when it finishes, so the read state appears in the
     * list.
     */
    private void setMarkRead(boolean markRead, String ean, long cloudId) {
        mMarkReadTask = new MarkAsReadTask(markRead, ean, cloudId, mLibraryProductInterface::reloadProducts);
        mMarkReadTask.execute();
    }
    /**
     * Only the unarchive banner is stored here, so this only affects that banner.
     */
    protected void dismissSnackBar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }
}

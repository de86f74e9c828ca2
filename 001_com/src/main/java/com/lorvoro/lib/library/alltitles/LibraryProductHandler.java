/*
 * Drives the long-press context menu and the item actions for products shown in a library or shop
 * listing. onInfo records the chosen product, refreshes a locker item from store or locker data,
 * and builds menu entries from the product's state, the current profile and device features.
 * menuListener maps each chosen string resource back to an action method and then broadcasts a
 * refresh. Actions run directly, open a confirmation dialog first, or start async tasks whose
 * completion returns through onResult, which refreshes the hosting screen and reloads the library
 * through LibraryHost. The selectedProduct and contextMenu fields are shared by the menu builders,
 * the submenus and MenuItemsTask, so a menu must be opened through onInfo before its listener or
 * task runs.
 */
package com.lorvoro.lib.library.alltitles;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;


import media.DownloadQueue;
import media.MediaType;

import com.bn.nook.cloud.CloudHandler;
import com.bn.cloud.CloudRequestService;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.DeviceUtils2;
import com.bn.nook.util.ServerSettings;
import com.bn.nook.util.ProductInfoUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.ProfileStats;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.RefreshUtils;
import com.bn.nook.util.UiPreferences;
import com.bn.nook.util.WallpaperHelper;
import com.bn.nook.widget.ContextualMenuDialog;
import com.bn.nook.widget.ContextualMenuDialog.MenuItem;
import com.bn.nook.widget.ProfileAssignmentPopup;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.lorvoro.app.profiles.ProfileV5Activity;
import com.lorvoro.app.profiles.ProfileV5SinglePaneActivity;
import com.lorvoro.app.util.ChapterLocator;
import com.lorvoro.app.util.ProductNavigation;
import com.lorvoro.bnaudiobooksdk.AudiobookSdkConfig;
import com.lorvoro.bnaudiobooksdk.PlayerLauncher;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.highlightsnotes.DBUtils;
import com.lorvoro.lib.library.AudiobookMoveProgressFragment;
import com.lorvoro.lib.library.widget.NookSnackBar;
import com.lorvoro.lib.library.v4.ArchiveProductAsyncTask;
import com.lorvoro.lib.library.v4.LibraryActivity;
import com.lorvoro.lib.library.v4.UnarchiveAndDownloadProductAsyncTask;

import com.lorvoro.lib.library.v4.RemoveShelfAsyncTask;
import com.lorvoro.lib.library.v4.RenameShelfAsyncTask;
import com.lorvoro.lib.shop.AudiobookStoreActivity;
import com.lorvoro.lib.shop.ShopCloudRequestActivity;
import com.lorvoro.lib.shop.V2.GlobalResultsActivity;
import com.lorvoro.lib.shop.V2.MixedResultsV2Activity;
import com.lorvoro.lib.shop.V2.ResultsV2Activity;
import com.lorvoro.lib.shop.productdetails.LcdProductDetailsEOBActivity;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.view.NookDialog;
import com.lorvoro.view.SafeToast;
import com.lorvoro.viewutils.HideKeyboardHelper;
import com.lorvoro.lib.shop.common.cloud.WishListHelper;

import com.bn.nook.platform.PlatformIface;

import com.lorvoro.lib.library.model.LibraryBaseViewModel;

import app.provider.DownloadState;

import app.protocol.CloudLicenseValidator;

import dorvalia.DorvaLia;

import com.bn.nook.util.FileUtils;
import playback.PlaybackHelper;

import app.model.EntitlementChecker;
import app.model.KidsMode;
import app.model.ProfileHelper;

import com.lorvoro.lib.nookcore.adapter.LastReadingPointStorageImpl;

import app.lrp.LastReadingPointManager;

import com.lorvoro.app.lib.R;

import sideload.DownloadManager;
import com.bn.nook.model.MoveFilesManager;
import sideload.MoveStatus;

import app.library.ProductActionListener;
import app.library.ProductListener;
import tasks.DeleteProductTask;
import app.library.RemoveProductTask;
import tasks.SyncListener;

import upsell.FullVersionChecker;


import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for handling product actions within a library view.
 */
public class LibraryProductHandler implements ProductActionListener, ProductListener, SyncListener,
        ProductNavigation.ProductNavigationListener {
    private static final String TAG = "LibraryProductHandler";
    
    /**
     * Supplies the activity, profile, preferences, cloud session and the refresh callbacks that
     * every action needs; it is set once in the constructor.
     */
    private final LibraryHost host;
    private final LibraryDao libraryDao;
    /**
     * Queried by EAN for the download state and progress that decide which storage, unarchive and
     * open paths are taken.
     */
    private final DownloadManager libraryStore;

    /**
     * Taken from the host at construction; onInfo only checks it for null before bumping the
     * long-press tutorial counter.
     */
    private SharedPreferences prefs;
    /**
     * The dialog currently on screen. The submenu methods dismiss it and replace it, and
     * MenuItemsTask notifies it when it appends entries after an async lookup.
     */
    private ContextualMenuDialog contextMenu;
    /**
     * The product every menu action applies to. onInfo closes the previous one when it is still
     * open before replacing it, and setProductState and MenuItemsTask also read it.
     */
    private Product selectedProduct;
    private MarkAsReadTask updateTask;
    /**
     * Only set when an unarchive runs under a child profile; dismissBanner tolerates null.
     */
    private NookSnackBar unarchiveBanner;
    private LastReadingPointManager helper;
    private Activity activity;
    
    public LibraryProductHandler(@NonNull Activity activity, @NonNull LibraryDao dao, @NonNull DownloadManager store, @NonNull LibraryHost host) {
        libraryDao = dao;
        libraryStore = store;
        this.host = host;
        prefs = host.getPreferences();
        this.activity = activity;
        helper = new LastReadingPointManager(activity);
    }

    /**
     * Routes each menu choice to its action by comparing the clicked string resource id. Every
     * branch falls through to the refresh broadcast at the end except the submenu and
     * assign-to-profile branches, which return early because they open another popup rather than
     * change the library.
     */
    private ContextualMenuDialog.OnContextualMenuItemClick menuListener = new ContextualMenuDialog.OnContextualMenuItemClick() {
        @Override
        public void onItemClick(View view, int menuItem) {
            if (menuItem == R.string.menu_view_details) {
                dismissBanner();
                onShowDetails(selectedProduct);
            } else if (menuItem == R.string.full_version_available) {
                openExisting(selectedProduct);
            } else if (menuItem == R.string.menu_view_annotations) {
                showAllAnnotations(selectedProduct);
            } else if (menuItem == R.string.share) {
                shareItem(selectedProduct);
            } else if (menuItem == R.string.menu_assign_to_profile) {
                dismissBanner();
                showAssignToProfile(selectedProduct);
                return;
            } else if (menuItem == R.string.archive) {
                showArchiveDialog(selectedProduct);
            } else if (menuItem == R.string.action_unarchive_book) {
                // The unarchive is asked to start a download only for a downloaded, visible,
                // non-app item; an audiobook is excluded whenever streaming is allowed. For
                // example, an audiobook with streaming allowed gives false, so the item is
                // unarchived without a download.
                boolean isDownloadable = (!selectedProduct.isAudiobook() || !MediaType.isStreamingAllowed(activity)) &&
                        !selectedProduct.isApp() &&
                        selectedProduct.isDownloaded() &&
                        !selectedProduct.isHidden();

                onUnarchive(selectedProduct, null, isDownloadable, true);
            } else if (menuItem == R.string.action_remove_download || menuItem == R.string.uninstall) {
                removeDownload(selectedProduct);
            } else if (menuItem == R.string.delete_from_account || menuItem == R.string.delete) {
                showDeleteDialog(selectedProduct);
            } 
            else if (menuItem == R.string.download_to_internal_storage) {
                onDownload(selectedProduct, NookApplication.getMainFilePath(), true);
            } else if (menuItem == R.string.download_to_sd_card) {
                onDownload(selectedProduct, LaunchUtils.getSdCardPath(host.getActivity()), true);
            } else if (menuItem == R.string.move_from_sd_card) {
                moveStorage(selectedProduct, false);
            } else if (menuItem == R.string.move_to_sd_card) {
                moveStorage(selectedProduct, true);
            } else if (menuItem == R.string.show_metadata) {
                showMetadata(selectedProduct);
            } else if (menuItem == R.string.assign_to_shelf) {
                assignToShelf(selectedProduct);
            } else if (menuItem == R.string.my_shelves_manage_content) {
                manageShelfContent(selectedProduct);
            } else if (menuItem == R.string.my_shelves_rename_shelf) {
                renameShelf(selectedProduct);
            } else if (menuItem == R.string.my_shelves_remove_shelf) {
                confirmRemoveShelf(selectedProduct);
            } else if (menuItem == R.string.mark_as_read) {
                markAsRead(selectedProduct);
            } else if (menuItem == R.string.mark_as_unread) {
                markAsUnread(selectedProduct);
            } else if (menuItem == R.string.mark_as_finished) {
                markAsFinished(selectedProduct);
            } else if (menuItem == R.string.play) {
                playProduct(selectedProduct);
            } else if (menuItem == R.string.mark_as_still_listening) {
                markAsStillListening(selectedProduct);
            } else if (menuItem == R.string.get_free_samples) {
                getFreeSample(selectedProduct);
            } else if (menuItem == R.string.wishlist_add){
                addToWishlist(selectedProduct);
            } else if (menuItem == R.string.wishlist_remove){
                removeFromWishlist(selectedProduct);
            } else if (menuItem == R.string.get_free_book || menuItem == R.string.buy_book) {
                openProduct(selectedProduct);
            } else if (menuItem == R.string.btn_readinstore) {
                readInStore(selectedProduct);
            } else if (menuItem == R.string.download_book || menuItem == R.string.action_download_part ||
                    menuItem == R.string.btn_download) {
                // Bundled items take the preinstalled path, which checks connectivity itself;
                // other items go through onDownload, which also checks connectivity and then
                // unarchives with a download and no confirmation.
                if(selectedProduct.isBundled()){
                    onDownloadPreinstalled(selectedProduct);
                }else {
                    onDownload(selectedProduct, null, true);
                }
            } else if (menuItem == R.string.menu_validate_license) {
                CloudLicenseValidator.validate(host.getActivity(), selectedProduct);
            } else if (menuItem == R.string.menu_view_more) {
                showMoreMenu(selectedProduct);
                return;
            } else if (menuItem == R.string.menu_mark_as_more) {
                showStatusMenu(selectedProduct);
                return;
            } else if (menuItem == R.string.menu_assign_to_more) {
                showAssignMenu(selectedProduct);
                return;
            } else if (menuItem == R.string.set_as_wallpaper) {
                applyWallpaper(selectedProduct);
            }
            RefreshUtils.sendRefreshBroadcast(host.getActivity());
        }
    };

    /**
     * Callbacks from the screen that hosts the list. showItemError receives a small error code;
     * this class passes 0 when an app did not launch, 1 when no activity handled the launch, and 2
     * when the network is missing.
     */
    public interface LibraryHost {
        
        boolean isDebugMode();

        boolean isChildProfile();
        
        boolean isWishlistView();

        boolean isShelvesEnabled();

        SharedPreferences getPreferences();

        void showItemError(int errorCode, Product product);

        void onLibraryChanged();
       
        void reloadLibrary();

        void openItemPage(Product product);
        
        CloudRequestService getCloudSession();

        ProfileHelper.AccountState getUserProfile();

        View getContentView();
        
        FragmentActivity getActivity();
    }

    @Override
    public void onInfo(Product product) {
        // Items a kids profile may not see are ignored entirely, so no menu opens and no counter
        // changes.
        if (!KidsMode.isAllowed(host.getActivity(), host.getUserProfile(), product)) {
            return;
        }

        Log.d(TAG, "onShowContextMenu " + product);
        if (prefs != null) {
            int pressCount = UiPreferences.getTutorialInt("pref_long_press_count", 0);
            UiPreferences.setTutorialInt("pref_long_press_count", ++pressCount);
        }
        // The earlier selection is closed before being replaced so its resources are released; a
        // product that is already closed is left alone.
        if (selectedProduct != null && !selectedProduct.isClosed()) {
            selectedProduct.close();
            selectedProduct = null;
        }
        selectedProduct = product;
        
        // A locker item is re-fetched so the menu reflects store data. With full library support
        // and a store listing, the purchasable record is loaded through the cloud session; inside
        // a shop activity the locker record is loaded instead. Both lookups block the calling
        // thread. Samples are looked up by their sample EAN.
        if (selectedProduct.isInLocker()) {
            if (DeviceUtils2.isFullLibrarySupported() && product.isInStore()) {
                String lookupEan = product.isSample() ? product.getSampleEan() : product.getProductEan();
                product = Products.newPurchasableProductFromEanBlocking(host.getActivity(), lookupEan, host.getCloudSession(), null);
            } else if (host.getActivity() instanceof ShopCloudRequestActivity) {
                String lookupEan = product.isSample() ? product.getSampleEan() : product.getProductEan();
                product = Products.newLockerProductFromEanBlocking(host.getActivity(), lookupEan);
            }
            
            // The lookup result is copied into a parcelable product and then closed. When the
            // lookup returns null or an empty record, or neither branch ran, selectedProduct stays
            // as the product that was passed in.
            if (product != null && product.hasValues()) {
                selectedProduct = ParcelableProduct.copyOf(product);
                product.close();
            }
        }
        
        List<MenuItem> menuItems = buildMenuItems(selectedProduct);

        // An empty list means no action applies, so no dialog is shown.
        if (menuItems.size() == 0) {
            return;
        }

        // The same list instance is handed to the dialog, which lets MenuItemsTask append entries
        // to it later and notify the dialog.
        contextMenu = new ContextualMenuDialog(host.getActivity(), menuItems, menuListener);

        contextMenu.show();
    }
    
    /**
     * True only when the highlights query returns at least one row. Hidden or null products report
     * no annotations without querying, and try-with-resources closes the cursor.
     */
    public static boolean hasAnnotations(Context context, Product product) {
        if (product == null || product.isHidden()) {
            return false;
        }
        try (Cursor annotations = DBUtils.getAllHighlightsForEan(context, product.getEan())) {
            return annotations != null && annotations.getCount() > 0;
        }
    }
    
    /**
     * Returns true only when a network is available and cellular use is not restricted. Each
     * failure path gives the user feedback, a toast or the cellular dialog, before returning
     * false, and any exception or error from the network check is treated as no connection.
     */
    private boolean checkConnectivity() {
        boolean isConnected;
        try {
            isConnected = AppSettingsUtils.ensureNetworkOrPrompt(host.getActivity());
        } catch (Exception e) {
            Log.d(TAG, "Failed to determine connectivity.", e);
            showToast(R.string.error_conn_message);
            return false;
        } catch (Throwable t) {
            showToast(R.string.error_conn_message);
            return false;
        }

        if (!isConnected) {
            showToast(R.string.error_conn_message);
            return false;
        }

        if (AppSettingsUtils.isCellularRestricted(host.getActivity())) {
            AppSettingsUtils.showCellularOffDialog(host.getActivity());
            return false;
        }
        
        return true;
    }

    private void openExisting(Product product) {
        try {
            String ean;

             // Picks the EAN used for the store lookup: a subscribed magazine uses its issue EAN,
             // a sample uses the full product's EAN, and everything else uses its own EAN.
             if (product.isMagazine()) {
                if (product.isSubscription()) {
                    ean = product.getIssueEan();
                } else {
                    ean = product.getEan();
                }
             }
             else if (product.isSample()) {
                 ean = product.getProductEan();
             }
        else {
                ean = product.getEan();
            }
            // Blocking store lookup. When it yields a record with values the purchase screen opens
            // for that EAN; otherwise the local product is routed through openProduct. Exceptions
            // are only printed.
            Product full = Products.newPurchasableProductFromEanBlocking(host.getActivity(), ean, host.getCloudSession(), null);

            if (full != null && full.hasValues()) {
                 CommonLaunchUtils.launchPurchaseWithBundle(host.getActivity(), ean, full, null);
             }
            else {
                openProduct(product);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
   /**
    * Opens the purchase flow appropriate to the product. An audiobook with neither a retail EAN
    * nor a subscription EAN opens nothing.
    */
   private void openProduct(Product product) {
        if (product.isAudiobook()) {
            if (!TextUtils.isEmpty(product.getAudioRetailEan())) {
                //launch audio purchase page instead of subscription page
                CommonLaunchUtils.launchPurchaseWithBundle(host.getActivity(), product.getAudioRetailEan(), product, null);
            } else if (!TextUtils.isEmpty(product.getAudioSubscriptionEan())) {
                // Player availability and the playback status code, which is read once here,
                // choose between error, kids-restriction, subscription and confirmation screens;
                // only status 0 enters that chain, and any other status opens the purchase
                // confirmation.
                boolean isPackageAvailble = PlaybackHelper.isPlayerAvailable(activity);
                int requestCode = PlaybackHelper.getPlaybackInfo(activity).getStatusCode();
                String sessionToken = PlaybackHelper.getPlaybackInfo(activity).getSessionToken();

                if (requestCode == 0) {
                    if (isPackageAvailble) {
                        CommonLaunchUtils.showAudiobookPdpError(activity, product);
                    } else if (ProfileHelper.isKidsProfile(activity)) {
                        CommonLaunchUtils.showKidsSubscriptionDisabled(activity);
                    } else if (TextUtils.isEmpty(sessionToken)) {
                        CommonLaunchUtils.openAudiobookSubscription(activity, AudiobookStoreActivity.class.getSimpleName());
                    } else {
                        CommonLaunchUtils.launchAudiobookConfirmationCaller(activity, 4);
                    }
                } else {
                    CommonLaunchUtils.launchPurchaseConfirm(host.getActivity(), product.getEan(), product, null, true);
                }
            }
        } else {
            CommonLaunchUtils.launchPurchaseWithBundle(host.getActivity(), product.getEan(), product, null);
        }
    }

    private boolean isSpecialHardware() {
        return DeviceUtils.isHardwareM9() || DeviceUtils.isHardwareK9();
    }
    
    /**
     * Download is offered for non-archived, non-audiobook items that are downloadable or bundled;
     * audiobooks get their own part or whole-book entry in buildMenuItems.
     */
    private boolean canDownload(Product product) {
        return !product.isArchived() && !product.isAudiobook() &&
                ((product.isDownloadable(host.getActivity()) || product.isBundled()));
    }
    
    /**
     * Finished or read can be marked only while progress is under 100 and the item is not already
     * marked. At 100 percent this returns false.
     */
    private boolean canMarkAsFinished(Product product) {
        return (!product.isMarkAsRead() && product.getReadingProgress() < 100 && !product.isHidden());
    }

    /**
     * Unread can be marked when the item is marked read or has any progress. At 40 percent
     * unmarked both this and canMarkAsFinished are true, so buildMenuItems collapses them into the
     * mark-as submenu.
     */
    private boolean canMarkAsUnread(Product product) {
        return ((product.isMarkAsRead() || product.getReadingProgress() > 0) && !product.isHidden());
    }
    
    private boolean canShowDetails(Product product) {
        return !product.isBundled();
    }
    
    private boolean isShelvesEnabled() {
        return host.isShelvesEnabled();
    }
    
    /**
     * Only owned or sideloaded items can be assigned, and never from a kids profile.
     */
    private boolean canAssignToProfile(Product product, boolean isChildProfile) {
        return (product.isOwned() || product.isSideloaded()) && !isChildProfile;
    }
    
    /**
     * Builds the top-level menu by appending entries in the order the checks run, so the order
     * here is the order handed to the dialog. Several pairs of options collapse into one
     * highlighted submenu entry when both apply, and the matching build*MenuItems method rebuilds
     * that pair when the submenu opens.
     */
    private List<MenuItem> buildMenuItems(Product product) {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();

        // Null, empty and restricted products get no menu, unless the restricted product is
        // entitlement-exempt.
        if (product == null || !product.hasValues() || (product.isRestrictedProduct() && !product.isEntitlementExempt())) {
            return menuItems;
        }
        
        ProfileHelper.AccountState currentProfile = host.getUserProfile();
        boolean isProfileKids = currentProfile != null && KidsMode.isKidsProfile(currentProfile.profileType);
        // Without a profile, 0 is used as the profile id for the entitlement and feature-flag
        // lookups below.
        long profileId = currentProfile != null ? currentProfile.getProfileId() : 0L;
        boolean isLockerItem = product.isInLocker();
        boolean isArchived = isLockerItem && product.isArchived();
        boolean isDownloaded = false;
        // Kids profiles only get download options for locker items they are entitled to
        if (!isProfileKids || !product.isInLocker() || EntitlementChecker.hasEntitlement(
                activity.getContentResolver(), currentProfile.getProfileId(), product.getEan())) {
            if (canDownload(product)) {
                menuItems.add(new MenuItem(R.string.btn_download));
                // The flag isDownloaded is set only when the plain download entry is added, and it
                // later keeps the remove-download entry from appearing alongside it.
                isDownloaded = true;
            } else if ((product.isInLocker() || product.isSideloaded()) && product.isAudiobook() &&
                    product.isPartDownloadable(activity) &&
                    EntitlementChecker.hasEntitlement(activity.getContentResolver(), profileId, product.getEan()) &&
                    !product.isPartsComplete()) {
                // For a partly downloadable audiobook, the part-download entry appears only when
                // part auto-download is switched on, streaming is allowed and multi-part is not
                // disabled for the product; any other combination offers the whole book.
                boolean muachPreferenceOn = MediaType.getBoolean(activity, "auto_download_audiobooks_in_parts", false);
                boolean connected = MediaType.isStreamingAllowed(activity);
                boolean isMultiPartDisable = product.isMultiPartDisabled();

                if (muachPreferenceOn && connected && !isMultiPartDisable)  {
                    menuItems.add(new MenuItem(R.string.action_download_part));
                } else {
                    menuItems.add(new MenuItem(R.string.download_book));
                }
            }
        }

        Log.d(TAG, "Profile Id: " + product.getProfileId() + "isChildProfile: " + isProfileKids + " archived: " + isArchived);
        // The isArchived flag is already false for non-locker items, so unarchive is offered only
        // for archived locker items.
        if (isArchived) {
            if (!isProfileKids) {
                // unarchive is always possible for parent profiles
                menuItems.add(new MenuItem(R.string.action_unarchive_book));
            } else if (product.getProfileId() != 0L) {
                // child profiles only when the item has a profile id
                menuItems.add(new MenuItem(R.string.action_unarchive_book));
            }
        }

        // Remove download requires the item to be removable and not offered for download. Kids
        // profiles get it only when profile switching is not allowed, and apps, bundled items and
        // essentials books never get it.
        if (!isDownloaded && product.isUserAllowedToRemoveFileFromDevice(host.getActivity()) &&
                (!isProfileKids || !AppSettingsUtils.isProfileSwitchAllowed(host.getActivity())) &&
                !product.isApp() && !product.isBundled() && !product.isEssentialsBook()) {
            menuItems.add(new MenuItem(R.string.action_remove_download));
        }
        
        // A shelf stack gets only shelf management entries plus any download, unarchive or remove
        // entries added above, and skips everything that follows.
        if (product.isShelfStack()) {
            menuItems.add(new MenuItem(R.string.my_shelves_manage_content));
            menuItems.add(new MenuItem(R.string.my_shelves_rename_shelf));
            menuItems.add(new MenuItem(R.string.my_shelves_remove_shelf));
            return menuItems;
        }
        
        boolean isSideloaded = product.isSideloaded();
        boolean isFullVersion = product.isFullVersionPurchased();
        boolean isDemoMode = PlatformIface.isDemoMode(host.getActivity());
        boolean isWishlistView = host.isWishlistView();
        PlaybackHelper.isPlayerAvailable(host.getActivity());
        boolean canShowDetails = canShowDetails(product);
        boolean hasAnnotations = hasAnnotations(activity, product);

        // Details and annotations together collapse into the highlighted more entry that opens
        // showMoreMenu.
        if (canShowDetails && hasAnnotations) {
            menuItems.add(new MenuItem(R.string.menu_view_more).highlighted());
        } else if (canShowDetails) {
            menuItems.add(new MenuItem(R.string.menu_view_details));
        } else if (hasAnnotations) {
            menuItems.add(new MenuItem(R.string.menu_view_annotations));
        }
        
        // Sharing needs a non-app item, no social restriction for this profile and product, and
        // app feature 11.
        if (!product.isApp() && !CommonLaunchUtils.isSocialRestrictedForProduct(host.getActivity(), currentProfile, product) && NookApplication.hasFeature(11)) {
            menuItems.add(new MenuItem(R.string.share));
        }

        // Owned or sideloaded items get library actions; the else branch handles store-only items
        // with purchase actions.
        if (product.isInLocker() || product.isSideloaded()) {
            // The wishlist view returns early, so its items get none of the mark, assign, storage,
            // archive, delete, debug, license or wallpaper entries below.
            if (isWishlistView) {
                menuItems.add(new MenuItem(R.string.wishlist_remove));
                if (product.isSample() && DeviceUtils2.supportsReadInStore(product)) {
                    menuItems.add(new MenuItem(R.string.btn_readinstore));
                }
                return menuItems;
            } else if (product.isSample() && !isFullVersion && !DeviceUtils.purchaseDisabled() && FullVersionChecker.isAvailable(activity)) {
                menuItems.add(new MenuItem(R.string.full_version_available));
            }
            
            if (!product.isSample() && !isWishlistView) {
                boolean isAudiobook = product.isAudiobook();
                boolean canFinish = canMarkAsFinished(product);
                boolean canUnread = canMarkAsUnread(product);

                // Both mark options applicable collapse into the highlighted mark-as entry, whose
                // submenu holds both; otherwise the single applicable option is shown with
                // audiobook wording when needed.
                if (canFinish && canUnread) {
                    menuItems.add(new MenuItem(R.string.menu_mark_as_more).highlighted());
                } else if (canFinish) {
                    menuItems.add(new MenuItem(isAudiobook ? R.string.mark_as_finished : R.string.mark_as_read));
                } else if (canUnread) {
                    menuItems.add(new MenuItem(isAudiobook ? R.string.mark_as_still_listening : R.string.mark_as_unread));
                }
            }
            
            if (product.isInStore() && DeviceUtils2.supportsReadInStore(product)) {
                menuItems.add(new MenuItem(R.string.btn_readinstore));
            }
            
            if (!isWishlistView) {
                boolean hasShelves = isShelvesEnabled();
                boolean canAssign = canAssignToProfile(product, isProfileKids);
                
                // Profile assignment together with shelves collapse into the assign-to entry,
                // which opens showAssignMenu.
                if (canAssign && hasShelves) {
                    menuItems.add(new MenuItem(R.string.menu_assign_to_more).highlighted());
                } else if (canAssign) {
                    menuItems.add(new MenuItem(R.string.menu_assign_to_profile));
                } else if (hasShelves) {
                    menuItems.add(new MenuItem(R.string.assign_to_shelf));
                }
            }

            // Storage moves are not offered for sideloaded items.
            if (LaunchUtils.hasSdCardPath(host.getActivity()) && !isSideloaded) {
                // A downloadable item may be downloaded straight to the storage that is not
                // currently in use: internal when SD storage is enabled, the SD card when it is
                // not, and only when the item is eligible for SD.
                if (product.isDownloadable(host.getActivity())) {
                    boolean isSDStorageEnabled = LaunchUtils.isSdCardEnabled(host.getActivity());
                    boolean isSDStorageEligible = ProductInfoUtils.isSDCardEligible(host.getActivity(), product);
                    
                    if(product.isAudiobook()){
                        int downloadProgress = product.getDownloadProgress();
                        
                        if(isSDStorageEnabled && isSDStorageEligible && !product.isFileInSDCard()){
                                menuItems.add(new MenuItem(R.string.download_to_internal_storage));                           
                        }
                        
                        Log.d(TAG," Current DownloadProgress: " 
                                + downloadProgress + " isFileInSDCard: "+product.isFileInSDCard()
                                + " isSDStorageEnabled : "+isSDStorageEnabled
                                + " isSDStorageEligible : "+isSDStorageEligible);
                        // An audiobook is offered the SD download only when nothing is downloaded
                        // yet or the partial download already lives on the SD card. For example,
                        // progress 30 with files on internal storage gives no entry.
                        if (!isSDStorageEnabled && isSDStorageEligible && 
                                (downloadProgress == 0 || (downloadProgress > 0 && product.isFileInSDCard()))) {                          
                                menuItems.add(new MenuItem(R.string.download_to_sd_card));                       
                        }
                    } else {
                        if (isSDStorageEnabled && isSDStorageEligible) {
                            menuItems.add(new MenuItem(R.string.download_to_internal_storage));
                        }
                        if (!isSDStorageEnabled && isSDStorageEligible)  {
                            menuItems.add(new MenuItem(R.string.download_to_sd_card));
                        }
                    }
                } else if (!product.isAudiobook() || !AudiobookSdkConfig.getInstance().isSdkEnabled()) {
                    DownloadState state = libraryStore.getState(product.getEan());

                    if (product.isFileInSDCard()) {
                        if (state != DownloadState.DOWNLOAD_REQUESTED && state != DownloadState.DOWNLOADING) {
                            menuItems.add(new MenuItem(R.string.move_from_sd_card));
                        }
                    } else if (ProductInfoUtils.isSDCardEligible(host.getActivity(), product) && product.isAvailableOnDevice(host.getActivity())) {
                        if (state != DownloadState.DOWNLOAD_REQUESTED && state != DownloadState.DOWNLOADING) {
                            menuItems.add(new MenuItem(R.string.move_to_sd_card));
                        }
                    }
                }
            }

            // Archiving needs an archivable item that is not archived, not an essentials book, not
            // mid-download or install, and not under a kids profile.
            if (!isArchived && product.isArchivable() && !product.isEssentialsBook() && !product.isDownloadOrInstallProcessing() && !isProfileKids) {
                menuItems.add(new MenuItem(R.string.archive));
            }

            if (product.isApp() && product.isUserAllowedToUninstallApp(host.getActivity())) {
                menuItems.add(new MenuItem(R.string.uninstall));
            }

            // Samples get their wishlist entry from MenuItemsTask, which can also append delete
            // once the lookup completes; other items get delete synchronously here.
            if (product.isSample()) {
              String ean;
              ean = product.getProductEan();
              new MenuItemsTask(host.getActivity(), ean, menuItems).execute();
            } else if (!isProfileKids && !isDemoMode && product.isUserDeletable() && !product.isEntitlementExempt()) {
                menuItems.add(new MenuItem(isLockerItem ? R.string.delete_from_account : R.string.delete));
            }
        } else {
            // Store-only items: a free item gets only the free-book entry here; a paid
            // non-magazine may add sample and read-in-store entries.
            if (product.isFree()) {
              menuItems.add(new MenuItem(R.string.get_free_book));
            } else if (!product.isMagazine() ) {
                if (DeviceUtils2.hasFreeSample(product) && !product.isAudiobook()) {
                  menuItems.add(new MenuItem(R.string.get_free_samples));
                }
                if (DeviceUtils2.supportsReadInStore(product)) {
                    menuItems.add(new MenuItem(R.string.btn_readinstore));
                }
            }
            // The shop feature flag lets a kids profile see the buy entry; parent profiles see it
            // regardless.
            boolean isShopEnabled = ProfileHelper.getFeatureFlags(NookApplication.getContext(),
                profileId).isEnabled("shop");
            if (!isProfileKids || isShopEnabled) {
                if (!product.isSample() && !DeviceUtils.purchaseDisabled()) {
                    // Do not show Buy Button for Free Book
                    if (!product.isFree()) {
                        if (selectedProduct.isAudiobook()) {
                            // Paid audiobooks get a buy entry only for the A4 and A5 format codes;
                            // other paid items always get one when purchase is enabled and they
                            // are not samples.
                            if ("A4".equalsIgnoreCase(selectedProduct.getFormatCode()) || "A5".equalsIgnoreCase(selectedProduct.getFormatCode())) {
                                menuItems.add(new MenuItem(R.string.buy_book));
                            }
                        } else {
                            menuItems.add(new MenuItem(R.string.buy_book));
                        }
                    }
                }
            }
            
            String ean;
            ean = product.getEan();
            // Appends the wishlist add or remove entry asynchronously once the wishlist status is
            // known.
            new MenuItemsTask(host.getActivity(), ean, menuItems).execute();
        }
        
        if (host.isDebugMode()) {
            menuItems.add(new MenuItem(R.string.show_metadata));
        }
        
        // License validation is offered only for paid, non-sideloaded, non-sample items present on
        // the device, and only when validation is enabled globally.
        if (CloudLicenseValidator.getEnabled() &&

                !product.isFree() && !product.isSideloaded() && !product.isSample() && product.isAvailableOnDevice(host.getActivity())) {
            menuItems.add(new MenuItem(R.string.menu_validate_license));
        }
        
        // If device is M9 OR K9 only then we set Wallpaper
        if (isSpecialHardware()) {
            menuItems.add(new MenuItem(R.string.set_as_wallpaper));
        }
        
        return menuItems;
    }



    /**
     * Confirm handler for the remove-shelf dialog; the dialog and button arguments are unused.
     */
    private void onRemoveShelfConfirmed(Product product, DialogInterface dialog, int which) {
        runShelfTask(product.getShelfId(), product.getShelfName());
    }

    private void runShelfTask(String shelfId, String shelfName) {
        new RemoveShelfAsyncTask(libraryDao, shelfId, shelfName, this::onShelfTaskDone).execute();
    }

    /**
     * Only a successful removal reloads the library; a failure is silent.
     */
    private void onShelfTaskDone(boolean success) {
        if (success) {
            host.reloadLibrary();
        }
    }

    /**
     * Unarchives the product and optionally downloads it to localFilePath. Under a child profile a
     * full-width banner naming the title is shown first, whose action jumps to the item in the
     * library.
     */
    private void startUnarchive(Product product, String localFilePath, boolean startDownload) {
        String ean = product.getEan();
        boolean isChildProfile = host.isChildProfile();

        if (isChildProfile) {
            ViewGroup rootView = (ViewGroup) host.getContentView().getParent();
            unarchiveBanner = NookSnackBar.make
                    (rootView, BaseTransientBottomBar.LENGTH_INDEFINITE, NookSnackBar.Type.UNARCHIVED_BANNER);
            unarchiveBanner.setText(buildBannerText(product));
            unarchiveBanner.setAction(view -> openProductDelayed(product, view));
            unarchiveBanner.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The banner is created as indefinite and then given a 5000 millisecond duration
            // before being shown.
            unarchiveBanner.setDuration(5000);
            unarchiveBanner.show();
        }

        // The banner is already shown at this point, so it appears even when the unarchive is
        // skipped because the item is busy.
        DownloadState downloadState = libraryStore.getState(ean);

        if (downloadState == DownloadState.DOWNLOADING ||
                downloadState == DownloadState.DOWNLOAD_REQUESTED ||
                downloadState == DownloadState.APP_INSTALLING) {
            // Skip when the item is already downloading or installing
            return;
        }

        // The task result goes to onResult with a null task, so the generic refresh path runs.
        new UnarchiveAndDownloadProductAsyncTask(host.getActivity(), product, localFilePath, startDownload,
                unarchived -> onResult(unarchived, null)).execute();
    }

    private Spanned buildBannerText(Product product) {
        String plainTextTitle = product.getTitle();
        // Titles longer than the resource limit are cut to that many characters and an HTML
        // character reference is appended, which Html.fromHtml renders. With a limit of 20 and a
        // 25-character title, the first 20 characters are kept.
        int titleMaxLength = host.getActivity().getResources().getInteger(R.integer.unarchived_banner_max_char_count);
        // Examine the length of book title
        if (plainTextTitle.length() > titleMaxLength) {
            plainTextTitle = plainTextTitle.substring(0, titleMaxLength) + "&#8230";
        }

        return Html.fromHtml(host.getActivity().getString(R.string.library_unarchived_confirmation, plainTextTitle));
    }

    private void openProductDelayed(Product product, View view) {
        // Waits one second before navigating, giving the banner a moment after its action is
        // tapped.
        new Handler().postDelayed(() -> showInLibrary(product), 1000L);
    }

    /**
     * Switches the library to all titles, clears the archived stack and archived view, and asks
     * the all-titles fragment to scroll to the product. The host activity must be a
     * LibraryActivity, or the cast throws.
     */
    private void showInLibrary(Product product) {
        LibraryActivity activity = (LibraryActivity) host.getActivity();
        activity.setAllTypeMediaType(LibraryBaseViewModel.TitlesType.ALL);
        activity.removeAllArchivedStackProducts();
        activity.setArchivedView(false);
        activity.getAllTitleFragment().setScrollToProduct(product);
    }

    /**
     * Items for the more submenu. Details is checked first so it stays available even when a
     * locker item has no entitlement for the current profile, which returns before annotations are
     * considered.
     */
    private List<MenuItem> buildMoreMenuItems(Product product) {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();

        ProfileHelper.AccountState currentProfile = host.getUserProfile();
        long profileId = currentProfile != null ? currentProfile.getProfileId() : 0L;

        if (canShowDetails(product)) {
            menuItems.add(new MenuItem(R.string.menu_view_details));
        }

        if (product.isInLocker() && !EntitlementChecker.hasEntitlement(
                activity.getContentResolver(), profileId, product.getEan())) {
            return menuItems;
        }

        if (hasAnnotations(activity, product)) {
            menuItems.add(new MenuItem(R.string.menu_view_annotations));
        }

        return menuItems;
    }

    /**
     * Items for the assign-to submenu, limited to locker or sideloaded items; kids profiles get
     * only the shelf entry.
     */
    private List<MenuItem> buildAssignMenuItems(Product product) {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();

        ProfileHelper.AccountState currentProfile = host.getUserProfile();
        boolean isProfileKids = currentProfile != null && KidsMode.isKidsProfile(currentProfile.profileType);

        if (product.isInLocker() || product.isSideloaded()) {
            if (isShelvesEnabled()) {
                menuItems.add(new MenuItem(R.string.assign_to_shelf));
            }

            if (canAssignToProfile(product, isProfileKids)) {
                menuItems.add(new MenuItem(R.string.menu_assign_to_profile));
            }
        }

        return menuItems;
    }

    /**
     * Items for the mark-as submenu; samples and store-only items get none.
     */
    private List<MenuItem> buildStatusMenuItems(Product product) {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();

        if ((product.isInLocker() || product.isSideloaded()) && !product.isSample()) {
            boolean isAudiobook = product.isAudiobook();

            if (canMarkAsFinished(product)) {
                menuItems.add(new MenuItem(isAudiobook ? R.string.mark_as_finished : R.string.mark_as_read));
            }

            if (canMarkAsUnread(product)) {
                menuItems.add(new MenuItem(isAudiobook ? R.string.mark_as_still_listening : R.string.mark_as_unread));
            }
        }

        return menuItems;
    }

    /**
     * Opening a submenu dismisses the current menu first, so an empty submenu leaves nothing on
     * screen. The new dialog shares menuListener and replaces contextMenu.
     */
    private void showAssignMenu(Product product) {
        contextMenu.dismiss();
        List<MenuItem> menuItems = buildAssignMenuItems(product);

        if (menuItems.size() == 0) {
            return;
        }

        contextMenu = new ContextualMenuDialog(host.getActivity(), menuItems, menuListener);

        contextMenu.show();
    }

    private void showMoreMenu(Product product) {
        contextMenu.dismiss();
        List<MenuItem> menuItems = buildMoreMenuItems(product);

        if (menuItems.size() == 0) {
            return;
        }

        contextMenu = new ContextualMenuDialog(host.getActivity(), menuItems, menuListener);

        contextMenu.show();
    }

    private void showStatusMenu(Product product) {
        contextMenu.dismiss();
        List<MenuItem> menuItems = buildStatusMenuItems(product);

        if (menuItems.size() == 0) {
            return;
        }

        contextMenu = new ContextualMenuDialog(host.getActivity(), menuItems, menuListener);

        contextMenu.show();
    }

    private void applyWallpaper(Product product) {
        // Applying a wallpaper needs connectivity, so the helper is not called offline.
        if (!checkConnectivity()) {
            return; 
        }
        
        WallpaperHelper.setWallpaperFromProduct(host.getActivity(), product);
    }
    
    private void showAllAnnotations(Product product) {
        // Opens the reader's all-annotations screen through an implicit intent carrying the EAN
        // and local file path; an activity must handle this action or startActivity throws.
        Intent intent = new Intent("com.bn.nook.reader.action.showallannotations");
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ean", product.getEan());
        intent.putExtra("uri", product.getLocalFilePath());
        
        host.getActivity().startActivity(intent);
    }

    public void openShelfEditor() {
        LaunchUtils.manageShelf(host.getActivity(), null, "");
    }

    public void playProduct(Product product) {
        // Plays the fresh parcelable locker record for the EAN rather than the passed product.
        Products.playAudiobook(
            host.getActivity(), Products.newParcelableLockerProduct(host.getActivity(), product.getEan()));
    }
    
    @Override
    public void onRead(Product product) {
        // Launching here requires a network connection; without one the host shows error 2.
        if (AppSettingsUtils.isNetworkConnected(activity)) {
            LaunchUtils.launchProductWithOptions(activity, Products.newParcelableLockerProduct(activity, product.getEan()), null);
        } else {
            host.showItemError(2, product);
        }
    }
    
    public void onDownloadPreinstalled(Product product) {
        if (!checkConnectivity()) {
            return;
        }

        // Preinstalled audiobooks are unarchived with a download; other preinstalled items resume
        // their download with a cellular check sized by the file size.
        if (product.isAudiobook()) {
            startUnarchive(product, null, true);
        } else {
            Products.resumeDownloadWithCellNetworkCheck(host.getActivity(), product.getEan(), product.getFileSize());
        }
    }
    
    /**
     * Only a results activity reacting to a delete task is handled; other activities and tasks are
     * ignored.
     */
    @Override
    public void onSearchRefresh(Object task) {
        FragmentActivity activity = host.getActivity();
        
        if (!(activity instanceof ResultsV2Activity)) {
            return;
        }
        
        if (task instanceof DeleteProductTask) {
            ((ResultsV2Activity) activity).showDialogFragment();
        }
    }
    
    public void onDownload(Product product, String localFilePath, boolean startDownload) {
        onUnarchive(product, localFilePath, startDownload, false);
    }
    
    /**
     * Every unarchive or download first checks connectivity. With confirm set, a dialog whose
     * message depends on whether a download will start asks first, and it is skipped when the
     * activity is gone or finishing.
     */
    public void onUnarchive(Product product, String localFilePath, boolean startDownload, boolean confirm) {
        if (!checkConnectivity()) {
            return;
        }

        if (confirm) {
            Activity activity = host.getActivity();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            new NookDialog.Builder(host.getActivity())
                    .setTitleRes(R.string.unarchive_item_title)
                    .setMessageRes(startDownload ?
                            R.string.unarchive_item_warning_message : R.string.unarchive_item_no_download_warning_message)
                    .setPositiveButton(R.string.unarchive, (dialog, which) ->
                            onUnarchiveConfirmed(product, localFilePath, startDownload, dialog, which))
                    .setNegativeButton(R.string.cancel_label, (dialog, which) -> dismissQuietly(dialog, which))
                    .create()
                    .show();
        } else {
            startUnarchive(product, localFilePath, startDownload);
        }
    }

    private void onUnarchiveConfirmed(Product product, String localFilePath, boolean startDownload,
                                      DialogInterface dialog, int which) {
        startUnarchive(product, localFilePath, startDownload);
    }

    private static void dismissQuietly(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Routes to product details: sideloaded items and, on EPD devices, store-only items use the
     * library details screen; other store-only items use the shop details; bundled items are
     * ignored.
     */
    public void onShowDetails(Product product) {
        dismissBanner();

        if (product.isBundled()) {
            Log.d(TAG, "Ignoring Show Details request for sideloaded/bundled item.");
        } else {
            boolean isSideloaded = product.isSideloaded();
            Uri uri = null;

            if (isSideloaded) {
                LaunchUtils.showProductDetails(host.getActivity(), product.getEan(), null);
            } else if (!product.isInLocker()) {
                if (EpdUtils.isEpdDevice()) {
                    LaunchUtils.showProductDetails(host.getActivity(), product.getEan(), null);
                } else {
                    LaunchUtils.showShopDetails(host.getActivity(), product.getEan());
                }
            } else {
                // The content uri is kept only for items outside any shelf; for shelved items it
                // ends up null, so details open by EAN alone.
                String ean = product.isInLocker() ? product.getEan() : null;
                Uri contentUri = product.getId() != null ? Uri.parse(product.getId()) : null;

                try {
                    // The content uri is only passed for ungrouped items outside a shelf
                    if (!product.isInShelf() && product.getShelfId() == null) {
                        uri = contentUri;
                    }
                    contentUri = uri;
                } catch (Exception e) {
                }

                if (product.isInLocker()) {
                    LaunchUtils.showProductDetails(host.getActivity(), ean, contentUri);
                } else {
                    LaunchUtils.showProductDetails(host.getActivity(), ean, contentUri);
                }
            }
        }
    }
    
    /**
     * Asks the user to confirm; a confirmation arrives back in onRemoveConfirmed through the
     * navigation listener.
     */
    public void removeDownload(Product product) {
        ProductNavigation.confirmRemoveFromDevice(host.getActivity(), product, this);
    }

    @Override
    public void onRemoveConfirmed(Product product) {
        // The task reports to onResult as a RemoveProductTask, which the mixed-results screen
        // treats specially.
        new RemoveProductTask(product, this).execute();
    }
    
    private void showToast(int messageRes) {
        SafeToast.createFromResource(host.getActivity().getApplicationContext(), messageRes, Toast.LENGTH_LONG).show();
    }

    private void showInfoDialog(String title, String message) {
        new NookDialog.Builder(host.getActivity())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Opens a product by type: type 4 launches an app package, type 8 is treated as an audiobook,
     * and anything else opens the reader on the local file. The library-changed callback runs
     * before launching, and items a kids profile may not see are ignored.
     */
    @Override
    public void onOpen(Product product, String readAfterInstall, boolean docShownEarlier) {
        if (!KidsMode.isAllowed(host.getActivity(), host.getUserProfile(), product))
            return;

        host.onLibraryChanged();

        if (product.getProductType() == 4) {
            String packageName = product.getAppPackageName();
            Log.d(TAG, "Launching " + product.getTitle() + ", Package: " + packageName);

            try {
                // A false return gives error 0 and a missing activity gives error 1; both are
                // reported against the product.
                boolean launched = LaunchUtils.launchApp(host.getActivity(), product.getEan(), packageName, true, null);
                
                if (!launched) {
                    host.showItemError(0, product);
                } 
            } catch (ActivityNotFoundException ex) {
                host.showItemError(1, product);
            }
        } else if (product.getProductType() == 8) {

            DownloadState state = libraryStore.getState(product.getEan());
            int progress = libraryStore.getProgress(product.getEan());
            boolean partsPreferenceOn = MediaType.getBoolean(NookApplication.getContext(), "auto_download_audiobooks_in_parts", false);
            
            // Streams or downloads unless the book is downloading, fully downloaded, or has a
            // usable part. With progress 40, no download running and part auto-download off, the
            // last group is true, so it streams when streaming is allowed and otherwise starts a
            // download.
            if (state != DownloadState.DOWNLOAD_REQUESTED && state != DownloadState.DOWNLOADING && progress != 100
                    && product.getDownloadProgress() != 100
                    && (!product.isPartDownloaded() && state != DownloadState.DOWNLOAD_PART_COMPLETED
                    || !partsPreferenceOn
                    || !ChapterLocator.isChapterDownloaded(activity, ChapterLocator.findNextChapter(product, activity, null)))) {
                if (MediaType.isStreamingAllowed(activity)) {
                    onRead(product);
                    return;
                }
                onDownload(product, null, true);
                return;
            }

            // When the check above fails, play proceeds only if a local file path exists; a
            // missing path does nothing. Playback also needs a network connection, otherwise error
            // 2 is shown.
            if (!TextUtils.isEmpty(product.getLocalFilePath())) {
                if (AppSettingsUtils.isNetworkConnected(activity)) {
                    Products.playAudiobook(
                        host.getActivity(), Products.newParcelableLockerProduct(host.getActivity(), product.getEan()));
                    AnalyticsManager.getInstance().audioConsumedData.startAudiobookOpenTimer();
                    AnalyticsManager.getInstance().audioConsumedData.setPreviousScreen("LibraryProductHandler");
                } else {
                    host.showItemError(2, product);
                }
            }
        } else {
            try {
                String filepath = product.getLocalFilePath();

                // A missing file shows a not-downloaded toast; any exception while launching is
                // reported as an unsupported format.
                if (FileUtils.doesFileExist(filepath)) {
                    Log.d(TAG, "Calling ReaderUtils for " + filepath);
                    Bundle metadata = new Bundle();
                    metadata.putBoolean("launch_from_library", true);

                    // Sideloaded items go to the reader with the whole product; others launch
                    // asynchronously by EAN and file path.
                    if (product.isSideloaded()) {
                        ReaderUtils.launchReaderWithBundle(host.getActivity(), product, metadata);
                    } else {
                        ReaderUtils.launchReaderAsync(host.getActivity(), product.getEan(), filepath, metadata);
                    }
                } else {
                    showToast(R.string.feedback_item_not_downloaded);
                    Log.d(TAG, "File missing for " + product.getEan());
                }
            } catch (Exception e) {
                showToast(R.string.error_format_unsupported_message);
                Log.d(TAG, "onOpen()", e);
            }
        }
    }

    @Override
    public void onSelect(Product product) {
        host.openItemPage(product);
    }

    @Override
    public void onDelete(Product product) {
        showDeleteDialog(product);
    }

    @Override
    public void onDownload(Product product) {
        onDownload(product, null, true);
    }

    @Override
    public void onInstall(Product product, String readAfterInstall, boolean showUninstall, boolean fromLibrary) {
        onDownload(product, null, true);
    }

    @Override
    public void onSample(Product product) {
        getFreeSample(product);
    }

    
    /**
     * Completion callback for the async tasks and dialogs in this class; failures are ignored.
     * Each activity type gets its own refresh, and the refresh broadcast is always sent for a
     * success.
     */
    @Override
    public void onResult(boolean success, Object task) {
        if (!success) {
            return;
        }
        
        FragmentActivity activity = host.getActivity();
        
        // On the mixed-results screen a remove task does not reload the library, while a delete
        // task first shows its progress dialog with the task's result.
        if (activity instanceof MixedResultsV2Activity) {
            if (!(task instanceof RemoveProductTask)) {
                if (task instanceof DeleteProductTask) {
                    ((MixedResultsV2Activity) activity).showProgressDialog(((DeleteProductTask) task).getResult());
                }

                host.reloadLibrary();
            }
        } else {
            if (activity instanceof ResultsV2Activity) {
                if (task instanceof DeleteProductTask) {
                    ((ResultsV2Activity) activity).dismissDialogFragment(((DeleteProductTask) task).getResult());
                }
            } else if (activity instanceof GlobalResultsActivity) {
                ((GlobalResultsActivity) activity).refreshResults();
            } else if (activity instanceof LcdProductDetailsEOBActivity) {
                ((LcdProductDetailsEOBActivity) activity).scheduleProductRefresh();
            } else {
                Log.d(TAG, "************** WARNING: need to refresh " + activity + " **************");
            }

            host.reloadLibrary();
        }
        
        RefreshUtils.sendRefreshBroadcast(activity);
    }

    /**
     * Builds a delete confirmation suited to the item. Sideloaded files on the SD card only get an
     * informational OK. Downloaded locker items can either be kept in the cloud or deleted from
     * the account, and everything else gets a single delete button.
     */
    public void showDeleteDialog(Product product) {
        if (host.getActivity().isFinishing()) {
            return;
        }

        // Cloudable means the file is on the device and the item is not an expired rental; a
        // rental that expires before now makes it false.
        boolean isCloudable = FileUtils.doesFileExist(product.getLocalFilePath()) &&
                (!product.isRental() || product.getRentalExpirationDate() >= System.currentTimeMillis());
        boolean isSideloaded = product.isSideloaded();
        boolean isSideloaderOnSdCard = isSideloaded && isOnSdCard(host.getActivity(), product);
        String title = product.getTitle();
        // Without a title only the warning is shown; with title X the message is the formatted
        // confirmation for X, a blank line, then the sideload, locker or cloud warning.
        String messageExtra = isSideloaderOnSdCard ? host.getActivity().getString(R.string.delete_sdcard_sideload_item_message) :
                (title == null) ? (isSideloaded ? host.getActivity().getString(R.string.delete_sideload_item_warning_txt) :
                        isCloudable ? host.getActivity().getString(R.string.delete_locker_item_warning_txt) :
                                host.getActivity().getString(R.string.delete_cloud_item_warning_txt)) :
                        String.format(host.getActivity().getString(R.string.delete_confirm_message), title)
                                + "\n\n"
                                + (isSideloaded ? host.getActivity().getString(R.string.delete_sideload_item_warning_txt) :
                                        isCloudable ? host.getActivity().getString(R.string.delete_locker_item_warning_txt) :
                                                host.getActivity().getString(R.string.delete_cloud_item_warning_txt));
        NookDialog.Builder dialogBuilder = new NookDialog.Builder(host.getActivity()).setMessage(messageExtra);

        if (isSideloaderOnSdCard) {
            dialogBuilder.setPositiveButton(R.string.button_ok, null);
        } else {
            dialogBuilder.setTitleRes(R.string.delete_item_warning_title);

            if (!isSideloaded && isCloudable) {
                dialogBuilder
                    .setNeutralButton(R.string.delete_locker_item_action_keep_in_cloud,
                            (dialog, which) -> onKeepInCloudConfirmed(product, dialog, which))
                    .setPositiveButton(R.string.delete_from_account,
                            (dialog, which) -> onDeleteFromDeviceConfirmed(product, dialog, which))
                    .setNegativeButton(R.string.btn_cancel, null);
            } else {
                int btnId = isSideloaded ? R.string.action_delete : R.string.delete_from_account;

                dialogBuilder
                    .setPositiveButton(btnId,
                            (dialog, which) -> onDeleteConfirmed(product, dialog, which))
                    .setNegativeButton(R.string.btn_cancel, null);
            }
        }

        NookDialog dialog = dialogBuilder.create();
        // Delete choices must be answered explicitly, while the SD-card notice can be cancelled.
        if (!isSideloaderOnSdCard) {
            dialog.setNonCancellable();
        }
        dialog.show();
    }

    /**
     * Keep in cloud removes any queued audiobook download and then opens the remove-from-device
     * confirmation, so the file is deleted only after a second confirmation.
     */
    private void onKeepInCloudConfirmed(Product product, DialogInterface dialog, int which) {
        if (product.isAudiobook()) {
            DownloadQueue.removeFromQueue(product.getAudioBookId());
        }
        removeDownload(product);
    }

    private void onDeleteFromDeviceConfirmed(Product product, DialogInterface dialog, int which) {
        deleteProduct(product);
    }

    private void onDeleteConfirmed(Product product, DialogInterface dialog, int which) {
        deleteProduct(product);
    }
    
    /**
     * Archiving happens only after the positive button; confirmArchive does the work.
     */
    public void showArchiveDialog(final Product product) {
        new NookDialog.Builder(host.getActivity())
            .setTitleRes(R.string.archive_item_title)
            .setMessageRes(R.string.archive_item_warning_message)
            .setPositiveButton(R.string.archive, (dialog, which) -> confirmArchive(product, dialog, which))
            .setNegativeButton(R.string.cancel_label, (dialog, which) -> dismissDialog(dialog, which))
            .create()
            .show();
    }

    /**
     * Shows a text dialog for a shelf name and hands a non-blank, trimmed name to the callback.
     * The keyboard opens when the dialog shows and is hidden on cancel or dismiss; nothing is
     * shown for a missing, finishing or destroyed activity.
     */
    private void showShelfNameDialog(final int titleRes,
                                     final int actionRes,
                                     final int emptyMessageRes,
                                     final @NonNull ShelfNameCallback callback) {
        final Activity activity = host.getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final View dialogContent = LayoutInflater.from(activity).inflate(R.layout.cv_dialog_shelf_name, null);
        final NookDialog dialog = new NookDialog.Builder(host.getActivity(), R.style.Theme_Nook_V5_Dialog_WithMinSize)
                .setTitleRes(titleRes)
                .setView(dialogContent)
                .setNegativeButton(R.string.button_cancel,
                        (dialogInterface, which) -> cancelShelfDialog(dialogInterface, which))
                .setPositiveButton(actionRes,
                        (dialogInterface, which) -> onShelfNameEntered(callback, emptyMessageRes, dialogInterface, which))
                .setCancelable(true)
                .setOnCancelListener(dialogInterface -> hideKeyboard(dialogInterface))
                .setOnDismissListener(dialogInterface -> hideKeyboard(dialogInterface))
                .create();

        dialog.setOnShowListener(dialogInterface -> showKeyboard(dialogInterface));
        if (!activity.isFinishing() || !activity.isDestroyed()) {
            dialog.show();
        }
    }

    private void cancelShelfDialog(DialogInterface dialog, int which) {
        hideKeyboard(dialog);
    }

    private void onShelfNameEntered(ShelfNameCallback callback, int emptyMessageRes, DialogInterface dialog, int which) {
        Dialog shelfDialog = (Dialog) dialog;
        EditText editText = (EditText) shelfDialog.findViewById(R.id.shelf_name_input);
        String name = editText.getText().toString().trim();

        // The emptiness check runs on the trimmed text, so a name of only spaces is refused.
        if (!TextUtils.isEmpty(name)) {
            callback.onNameEntered(name.trim());
        } else {
            showToast(emptyMessageRes);
        }
    }

    /**
     * Hides the keyboard twice: immediately from the name field's window when a dialog is given,
     * and again through a helper posted 100 milliseconds later. A null dialog, as passed after a
     * rename, uses only the delayed path.
     */
    private void hideKeyboard(DialogInterface dialog) {
        if (host.getActivity() == null || host.getActivity().isFinishing()) {
            return;
        }

        try {
            Handler handler = new Handler();
            handler.postDelayed(() -> dismissKeyboardHelper(handler), 100L);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error!! Can't create HideKeyboardHelper");
            e.printStackTrace();
        }

        View currentFocus = null;

        if (dialog instanceof Dialog) {
            currentFocus = (EditText) ((Dialog) dialog).findViewById(R.id.shelf_name_input);
        }

        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) host.getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private void dismissKeyboardHelper(Handler handler) {
        new HideKeyboardHelper(host.getActivity()).hideKeyboard();
        // Clears the fresh handler created for this call, so no other pending work is affected.
        handler.removeCallbacksAndMessages(null);
    }

    private void showKeyboard(DialogInterface dialogInterface) {
        if (host.getActivity() == null || host.getActivity().isFinishing()) {
            return;
        }

        EditText editText = (EditText) ((Dialog) dialogInterface).findViewById(R.id.shelf_name_input);
        InputMethodManager imm = (InputMethodManager) host.getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private interface ShelfNameCallback {

        void onNameEntered(String shelfName);
    }

    /**
     * A playing audiobook has its overlay disabled and its queued download removed before the
     * archive task starts; the task result is reported to onResult.
     */
    private void confirmArchive(Product product, DialogInterface dialog, int which) {
        if (product.isAudiobook()){
            if (MediaType.isPlaying(product.getAudioBookId())){
                DorvaLia.Companion.setOverlayEnabledFor(host.getActivity(), false);
            }
            DownloadQueue.removeFromQueue(product.getAudioBookId());
        }
        new ArchiveProductAsyncTask(product, archived -> onResult(archived, null)).execute();
    }
    
    public void assignToShelf(final Product product) {
        LaunchUtils.assignToShelf(host.getActivity(), product.getEan());
    }
    
    public void showAssignToProfile(final Product product) {
        Log.d(TAG, "onAssignToProfile ean=" + product.getEan() + " title=" + product.getTitle());

        // The popup is displayed once its profiles are loaded. The saved callback dismisses it.
        ProfileAssignmentPopup dialog = new ProfileAssignmentPopup(host.getActivity());
        dialog.setOnSavedListener((profileId, lockerAssignCount, isUserActionPerformed) -> onProfileAssigned(dialog, profileId, lockerAssignCount, isUserActionPerformed));
        dialog.setOnLoadedListener((profileId, lockerAssignCount) -> showProfilePopup(dialog, profileId, lockerAssignCount));
        dialog.setProduct(product);
    }

    
    /**
     * Runs once the popup's profiles have loaded; a failure to show it becomes a retry toast.
     */
    private void showProfilePopup(ProfileAssignmentPopup dialog, String profileId, int lockerAssignCount) {
        try {
            dialog.show(host.getContentView());
        } catch (Exception e) {
            Log.d(TAG, "Failed to show Profile Assignment popup", e);
            showToast(R.string.generic_error_retry);
        }
    }

    private void onProfileAssigned(ProfileAssignmentPopup dialog, String profileId, int lockerAssignCount, boolean isUserActionPerformed) {
        Log.d(TAG, "onAssignToProfile " + profileId + " changed: " + isUserActionPerformed + ", # of entitlements = " + lockerAssignCount);

        // The library reloads, a success toast appears and a refresh is broadcast only when the
        // user changed an assignment; the popup is dismissed either way.
        if (isUserActionPerformed) {
            host.reloadLibrary();
            showToast(R.string.assign_to_profile_success);
            RefreshUtils.sendRefreshBroadcast(host.getActivity());
        }
        
        dialog.dismiss();
    }

    /**
     * Moves files between internal and SD storage. Audiobooks leave the download queue and move
     * with a progress dialog; other items use the file mover. The library reloads right after the
     * move starts, not when it finishes, and the move is reported to analytics.
     */
    public void moveStorage(Product product, boolean toExternal) {
        if (product.isAudiobook()) {
            DownloadQueue.removeFromQueue(product.getAudioBookId());
            AudiobookMoveProgressFragment dialog = AudiobookMoveProgressFragment.newInstance(product.getTitle(), toExternal);
            MoveStatus.getInstance().moveAudiobook(host.getActivity(), product, toExternal, dialog);
        } else {
            MoveFilesManager.move(host.getActivity(), product, toExternal);
        }

        host.reloadLibrary();

        AnalyticsManager.getLibraryModifiedData().isSample = product.isSample() ? "Yes" : "No";
        AnalyticsManager.reportLibraryModified(
                toExternal ? "EXTERNAL" : "INTERNAL",
                product.getEan(), "NA", "NA", 1, 0, "NA");
    }

    /**
     * Records purchase analytics for the sample at zero price and opens the purchase flow for the
     * sample EAN; a restricted cellular connection shows the cellular dialog instead.
     */
    public void getFreeSample(Product product) {
        if (!AppSettingsUtils.ensureNetworkOrPrompt(host.getActivity()))
            return;

        if (AppSettingsUtils.isCellularRestricted(host.getActivity())) {
            AppSettingsUtils.showCellularOffDialog(host.getActivity());
        } else {
            AnalyticsManager.PurchaseData purchaseData = AnalyticsManager.getInstance().purchaseData;
            purchaseData.values.put("Sample EAN", product.getSampleEan());
            purchaseData.setData(product.getSampleEan(), product.getAuthor(), product.getPublisher(), product.getTitle(),
                    "$0.0", 0.0f, product.getAudioCredits(), product.getProductType(), product.getCurrencyCode(), product.getNarrator());
            AnalyticsManager.getInstance().pdpData.mSampleSelected = true;

            CommonLaunchUtils.launchPurchase(NookApplication.getContext(), product.getSampleEan(), product);
        }
    }

    public void manageShelfContent(Product product) {
        if (product == null) {
            return;
        }

        LaunchUtils.manageShelf(host.getActivity(), product.getShelfId(), product.getShelfName());
    }
    
    /**
     * Opens the name dialog; the entered name goes to submitShelfRename for this shelf id.
     */
    public void renameShelf(Product product) {
        if (product == null) {
            return;
        }

        showRenameShelfDialog(product.getShelfId());
    }
    
    public void confirmRemoveShelf(Product product) {
        if (product == null) {
            return;
        }

        if (host.getActivity().isFinishing()) {
            return;
        }
        
        new NookDialog.Builder(host.getActivity())
            .setTitleRes(R.string.my_shelves_remove_shelf)
            .setMessage(host.getActivity().getString(R.string.manage_shelf_confirm_remove, product.getShelfName()))
            .setCancelable(true)
            .setNegativeButton(R.string.button_cancel, null)
            .setPositiveButton(R.string.manage_shelf_action_remove, (dialog, which) -> onRemoveShelfConfirmed(product, dialog, which))
            .show();
    }

    private void showRenameShelfDialog(final String shelfId) {
        showShelfNameDialog(R.string.my_shelves_rename_shelf, R.string.manage_shelf_action_rename,
                R.string.manage_shelf_missing_name, shelfName -> submitShelfRename(shelfId, shelfName));
    }

    private void submitShelfRename(String shelfId, String shelfName) {
        createShelf(shelfId, shelfName);
    }

    /**
     * Runs the rename task for the shelf; the result goes to onShelfCreated with the entered name.
     */
    private void createShelf(String shelfId, String shelfName) {
        new RenameShelfAsyncTask(libraryDao, shelfId, shelfName, success ->
            onShelfCreated(shelfName, success)).execute();
    }

    /**
     * On failure the name is reported as already existing; the keyboard is hidden in both cases.
     */
    private void onShelfCreated(String shelfName, boolean success) {
        hideKeyboard(null);

        if (success) {
            host.reloadLibrary();
        } else {
            showInfoDialog(host.getActivity().getString(R.string.shelf_name_exists_title),
                    host.getActivity().getString(R.string.shelf_name_exists_msg, shelfName));
        }
    }

    /**
     * Debug view: the product's raw values plus the current reading page from last-reading-point
     * storage.
     */
    public void showMetadata(Product product) {
        String extra = ", CurrentPage=" + LastReadingPointStorageImpl.getCurrentReadingPageNumber(host.getActivity(), product.getEan());
        showInfoDialog("Item Metadata:", product.describeValues() + extra);
    }

    public void readInStore(final Product product) {
        if (!DeviceUtils2.supportsReadInStore(product)) {
            SafeToast.createFromText(host.getActivity().getApplicationContext(), "Sorry, you are not in Acme store.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!AppSettingsUtils.ensureNetworkOrPrompt(host.getActivity())) {
            return;
        }
        
        // A cached read-in-store file opens the reader directly on a parcelable copy pointing at
        // that file. Otherwise the locker item is requested at most once per EAN and the
        // read-in-store terms are shown.
        String filePath = LockerEanCache.getReadInStorePath(product.getEan());
        Log.d(TAG,"Read in store file path: "+filePath);
        try {
            if (filePath != null && new File(filePath).exists()) {
                Log.d(TAG, "Launching ReaderInStore");
                ParcelableProduct pp = ParcelableProduct.copyOf(product);
                pp.setLocalFilePathRaw(filePath);
                ReaderUtils.launchReaderInStore(host.getActivity(), pp);
            } else {
                // Make sure we aren't already requesting the lockerItem
                if (!LockerEanCache.isRequested(product.getEan())) {
                    LockerEanCache.markRequested(product.getEan());
                    // The request timeout is 60 times the browsable minutes; 30 minutes gives
                    // 1800.
                    long timeOut = 60L * product.getBrowsableMinutes();
                    CloudHandler.requestLockerItem(host.getActivity(), product.getEan(), timeOut,  ServerSettings.getEnvironment(host.getActivity()));
                }
                Log.d(TAG, "File does not exist! Launching ReaderInStore TOC");
                LaunchUtils.showReadInStoreTerms(host.getActivity(), product);
            }
        } catch (Exception e) {
            Log.e(TAG, "onClick", e);
        }
    }

    /**
     * Starts the player at zero offsets for the current profile and reloads the library; the user
     * profile must be non-null.
     */
    private void resumeAudiobook(Product product) {
        PlayerLauncher.launchPlayer(host.getActivity(), product.getEan(), 0L, 0L, false, host.getUserProfile().getProfileId());
        host.reloadLibrary();
    }

    /**
     * Marks the item read for the current profile and re-enables the audiobook's queued download.
     * Like the other mark methods, it needs a non-null user profile.
     */
    public void markAsFinished(Product product) {
        setProductState(true, product.getEan(), host.getUserProfile().getProfileId());
        
        if (product.isAudiobook()) {
            DownloadQueue.setEnabled(product.getAudioBookId(), true);
        }
    }

    protected void dismissBanner() {
        if (unarchiveBanner != null) {
            unarchiveBanner.dismiss();
        }
    }

    /**
     * Marks the item unread. An audiobook with a queued download has that download disabled and
     * the player started a second later through resumeAudiobook; otherwise the player starts at
     * once.
     */
    public void markAsStillListening(Product product) {
        setProductState(false, product.getEan(), host.getUserProfile().getProfileId());
        
        if (product.isAudiobook()) {
            if (DownloadQueue.contains(product.getAudioBookId())) {
                DownloadQueue.setEnabled(product.getAudioBookId(), false);
                new Handler().postDelayed(() -> resumeAudiobook(product), 1000L);
            } else {
                PlayerLauncher.launchPlayer(host.getActivity(), product.getEan(), 0L, 0L, false, host.getUserProfile().getProfileId());
            }
        }
    }

    public void markAsRead(Product product) {
        setProductState(true, product.getEan(), host.getUserProfile().getProfileId());
    }

    public void markAsUnread(Product product) {
        setProductState(false, product.getEan(), host.getUserProfile().getProfileId());
    }

    public void addToWishlist(Product product) {
        new WishlistToastTask(host.getActivity(), host.getCloudSession(), product.getProductEan(), true).execute();
    }

    public void removeFromWishlist(Product product) {
        new WishlistToastTask(host.getActivity(), host.getCloudSession(), product.getProductEan(), false).execute();
    }

    public void shareItem(Product product) {
        CommonLaunchUtils.shareQuote(host.getActivity(), product, AnalyticsUtils.ShareScreenType.LIBRARY);
    }
    
    /**
     * A queued audiobook download is dropped before the delete task runs; the task reports back to
     * this handler as both listeners.
     */
    private void deleteProduct(final Product product) {
        if (product.isAudiobook()) {
            DownloadQueue.removeFromQueue(product.getAudioBookId());
        }
        new DeleteProductTask(libraryDao, product, this, this).execute();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Tells whether the product's file lives under the SD card root. The root is cut to its first
     * two path segments: "/storage/ABCD-1234/Android/data" becomes "/storage/ABCD-1234/". The
     * answer is always false with no SD path or with adaptive storage.
     */
    private boolean isOnSdCard(Context context, Product product) {
        if (!LaunchUtils.hasSdCardPath(context) ||
                LaunchUtils.isAdaptiveStorageSupport(context)) return false;
        String path = LaunchUtils.getSdCardPath(context);

        if (path == null) return false;
        int idx = 1;
        int count = 0;

        // Keep at most the first two path segments of the sd card root
        while (idx < path.length() && path.substring(idx).contains("/")) {
            if (count == 2) {
                break;
            } else {
                idx += path.substring(idx).indexOf("/") + 1;
                count++;
            }
        }

        path = path.substring(0, idx);
        return product.getFilePath().startsWith(path);
    }

    /**
     * Toggles a wishlist entry and gives feedback once the cloud request ends. The context is held
     * weakly so the task does not keep an activity alive; feedback is skipped when it is gone.
     */
    public static class WishlistToastTask extends WishListHelper.AbstractToggleWishListTask {

        private final WeakReference contextRef;
        
        public WishlistToastTask(Context context, CloudRequestService cloudSession, String ean, boolean isChecked) {
            super(context, cloudSession, ean, isChecked);
            this.contextRef = new WeakReference<>(context);
        }

        private static void dismissThanksDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
        
        @Override
        protected void onPostCloudRequest() {
            Context context = (Context) this.contextRef.get();
            
            if (context == null) {
                return;
            }
            
            // Profile screens refresh their current page so the wishlist change shows at once.
            if (context instanceof ProfileV5SinglePaneActivity) {
                ((ProfileV5SinglePaneActivity) context).refreshCurrentPage();
            } else if (context instanceof ProfileV5Activity) {
                ((ProfileV5Activity) context).refreshCurrentPage();
            }
            // Adding shows a dialog that must be acknowledged; removing shows a short toast.
            if (isAdded()) {
                final NookDialog thanksDialog = new NookDialog.Builder(context).
                        setPositiveButtonText("OK", (dialog, which) -> dismissThanksDialog(dialog, which)).
                        setTitleRes(R.string.wishlist).
                        setMessageRes(isAdded() ? R.string.wishlist_added_toast : R.string.wishlist_removed_toast).create();
                // Don't dismiss dialog upon touching outside dialog
                thanksDialog.setCanceledOnTouchOutside(false);
                thanksDialog.show();
            } else {
                Toast.makeText(context, R.string.wishlist_removed_toast, Toast.LENGTH_SHORT).show();
            }
        }

    }
    
    /**
     * Looks up whether the EAN is wishlisted and appends the matching entry to the shared menu
     * list, notifying the open dialog. contextMenu is checked for null because buildMenuItems
     * starts this task before onInfo assigns the dialog.
     */
    public class MenuItemsTask extends WishListHelper.AbstractFetchWishlistStatusTask {


        private List menuItems;

        public MenuItemsTask(Context context, String ean, List<MenuItem> menuItems) {
            super(context, ean);
            this.menuItems = menuItems;
        }

        @Override
        protected void onPostExecute(Boolean wishlistOn) { 
            
            if (wishlistOn) {
                menuItems.add(new MenuItem(R.string.wishlist_remove));
                if (contextMenu != null)
                    contextMenu.notifyMenuItemAdded();
            } else {
                menuItems.add(new MenuItem(R.string.wishlist_add));
                if (contextMenu != null)
                    contextMenu.notifyMenuItemAdded();

            }

            ProfileHelper.AccountState currentProfile = host.getUserProfile();
            boolean isChildProfile = (currentProfile != null && KidsMode.isKidsProfile(currentProfile.profileType));

            // Delete is added with its own refresh, and only for locker or sideloaded
            // items. For items built in the shop branch of buildMenuItems this check never passes.
            if (!isChildProfile && (selectedProduct.isInLocker() || selectedProduct.isSideloaded()) &&
                    !PlatformIface.isDemoMode(host.getActivity()) && selectedProduct.isUserDeletable() && !selectedProduct.isEntitlementExempt()) {
                menuItems.add(new MenuItem(selectedProduct.isInLocker() ?
                        R.string.delete_from_account : R.string.delete));
                if (contextMenu != null)
                    contextMenu.notifyMenuItemAdded();
            }
          super.onPostExecute(wishlistOn);
        }
        
    }

    /**
     * Runs the read-state update for the EAN and reloads the library when it finishes. The read or
     * unread statistic is recorded against selectedProduct, so this relies on that field being the
     * product being changed.
     */
    private void setProductState(boolean isRead, String ean, long profileId) {
        updateTask = new MarkAsReadTask(isRead, ean, profileId, host::reloadLibrary);
        updateTask.execute();

        if (!isRead) {
            ProfileStats.recordUnread(host.getActivity(), selectedProduct);
        } else {
            ProfileStats.recordRead(host.getActivity(), selectedProduct);
        }
    }

}

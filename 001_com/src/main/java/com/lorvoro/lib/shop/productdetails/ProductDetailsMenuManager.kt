/*
 * Builds and drives the action-bar menu of the product details screen. setupMenu inflates the menu
 * and caches its items in fields, updateMenu sets their visibility from the product's ownership,
 * download, storage and read state, and onMenuItemClick routes a tapped item to the matching
 * library, download, wishlist or share action. updateMenu only reaches items that setupMenu has
 * cached, so setupMenu must run first. Wishlist checks, annotation lookups, share-URL loading and
 * read-status changes run off the main thread. Their results come back through promises,
 * runOnUiThread or the MarkAsReadTask onDone callback, which reads the fields that
 * updateReadStatus stored.
 */
package com.lorvoro.lib.shop.productdetails

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import async.Promise

import com.bn.cloud.CloudRequestService
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.MoveFilesManager
import com.bn.nook.model.ShopProviderHelper
import com.bn.nook.model.product.ProductHelper
import com.bn.nook.model.product.Products
import com.bn.nook.model.profile.Profile
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.ConfigFlags
import com.bn.nook.util.CrashTracker
import com.bn.nook.util.DeviceUtils
import com.bn.nook.util.DispatcherFactory
import com.bn.nook.util.LaunchUtils
import com.bn.nook.util.ProductInfoUtils
import com.bn.nook.util.ProfileStats
import com.lorvoro.app.util.ProductNavigation
import com.lorvoro.lib.library.AudiobookMoveProgressFragment
import com.lorvoro.lib.highlightsnotes.DBUtils
import com.lorvoro.lib.library.alltitles.MarkAsReadTask
import com.lorvoro.lib.library.alltitles.ProductTaskExecutor
import com.lorvoro.lib.shop.ShopCloudRequestActivity
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.AnalyticsUtils

import media.DownloadQueue
import media.MediaType

import app.model.EntitlementChecker
import app.model.ProfileHelper
import app.provider.DownloadState
import app.library.ProductListener
import com.bn.nook.constants.ShopItems.Products as ProductContract

import display.DensityUtils

import java.lang.ref.WeakReference
import java.util.Collections

import kotlin.jvm.internal.Ref

import com.bn.nook.cloud.iface.CloudUtils

import sideload.DownloadManager
import sideload.MoveStatus

import com.lorvoro.app.lib.R.drawable as DrawableIds

import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.drawable as DrawableRes2
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.menu as LayoutRes3
import com.lorvoro.app.lib.R.string as StringRes2

import com.lorvoro.bnaudiobooksdk.AudiobookSdkConfig
import com.lorvoro.bnaudiobooksdk.PlayerLauncher
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.view.NookDialog

import upsell.FullVersionChecker

/**
 * Implements MarkReadCallback so the MarkAsReadTask started by updateReadStatus can call onDone
 * when it finishes.
 */
class ProductDetailsMenuManager : MarkAsReadTask.MarkReadCallback {
    /**
     * Handles to the running background tasks. A new request cancels the previous one, and
     * cancelTasks cancels and clears both.
     */
    private var shareTask: ShareUrlTask? = null
    private var loadTask: MarkAsReadTask? = null

    /**
     * Set only by setTitleFromResult when the share task's promise resolves; it stays null until a
     * URL has been fetched.
     */
    private var shareUrl: String? = null
    /**
     * parentActivity, markAsRead, product and productId are saved by updateReadStatus before its
     * task starts, because onDone and stopAudiobookAndFinish have no other way to reach them.
     */
    private var parentActivity: FragmentActivity? = null
    private var markAsRead = false
    private var product: Product? = null
    /**
     * Set to true in updateMenu when the page shows a buy button. updateMenu then reads it to keep
     * the full-version item hidden for samples.
     */
    private var hasBuyButton = false
    private var productId: String? = null

    /**
     * Every MenuItem field is filled by setupMenu from the inflated menu. Each stays null before
     * that, or when the menu has no such id, and then the ?. visibility writes do nothing.
     */
    private var downloadToSdcardItem: MenuItem? = null
    private var downloadToInternalItem: MenuItem? = null
    private var wishlistRemoveItem: MenuItem? = null
    private var wishlistAddItem: MenuItem? = null
    private var downloadBookItem: MenuItem? = null
    private var shareItem: MenuItem? = null
    private var fullVersionItem: MenuItem? = null
    private var viewAnnotationsItem: MenuItem? = null
    /**
     * Parent of the submenu that holds the mark read, unread, finished and listening sub-items.
     * The *TopItem fields are the same actions placed directly on the action bar.
     */
    private var markAsMoreItem: MenuItem? = null
    private var markReadItem: MenuItem? = null
    private var markUnreadItem: MenuItem? = null
    private var markFinishedItem: MenuItem? = null
    private var markListeningItem: MenuItem? = null
    private var markReadTopItem: MenuItem? = null
    private var markUnreadTopItem: MenuItem? = null
    private var markFinishedTopItem: MenuItem? = null
    private var markListeningTopItem: MenuItem? = null
    private var resumeDownloadItem: MenuItem? = null
    private var pauseDownloadItem: MenuItem? = null
    private var archiveItem: MenuItem? = null
    private var unarchiveItem: MenuItem? = null
    private var deleteItem: MenuItem? = null
    /**
     * Parent of the submenu holding profileSubItem and shelvesSubItem. profileItem and shelvesItem
     * are the top-level versions, and updateAssignMenu picks one form or the other.
     */
    private var assignToMoreItem: MenuItem? = null
    private var profileSubItem: MenuItem? = null
    private var shelvesSubItem: MenuItem? = null
    private var profileItem: MenuItem? = null
    private var shelvesItem: MenuItem? = null
    private var moveToCloudItem: MenuItem? = null
    private var moveToSdcardItem: MenuItem? = null
    private var moveFromSdcardItem: MenuItem? = null

    /**
     * Same as onMenuItemClickWithCallback with no ProductListener, so archive, unarchive, delete
     * and download calls get a null callback.
     */
    fun onMenuItemClick(
      item: MenuItem?, activity: FragmentActivity?, eanOrpid: String?,
      parcelableProduct: Product?, sku: Long, onSelectionMoveToCloud: ProductNavigation.ProductNavigationListener
    ): Boolean {
        return onMenuItemClickWithCallback(item, activity, eanOrpid, parcelableProduct, sku, onSelectionMoveToCloud, null)
    }

    /**
     * Dispatches on the item id. It returns true for actions fully handled here, and false for
     * archive, unarchive, shelves, delete, move-to-cloud, resume, pause and download-book, even
     * though those act too. A null item or an unknown id matches no branch and returns false.
     * Actions that need a ShopCloudRequestActivity quietly do nothing when the activity is some
     * other type.
     */
    fun onMenuItemClickWithCallback(
      item: MenuItem?, activity: FragmentActivity?, eanOrpid: String?,
      parcelableProduct: Product?, sku: Long, onSelectionMoveToCloud: ProductNavigation.ProductNavigationListener,
      callback: ProductListener?
    ): Boolean {
        when (item?.itemId) {
            // Opens the purchase flow for the full version, passing the product and its ean.
            IdRes2.action_full_version_available -> {
                CommonLaunchUtils.launchPurchaseWithBundle(activity, parcelableProduct?.getEan(), parcelableProduct, null)
                return true
            }

            IdRes2.action_view_annotations -> {
                showAnnotations(parcelableProduct, activity)
                return true
            }

            IdRes2.action_share -> {
                CommonLaunchUtils.shareQuote(activity, parcelableProduct, AnalyticsUtils.ShareScreenType.PRODUCT_DETAIL)
                return true
            }

            // The archive, unarchive and delete branches hand the product and optional callback to
            // the hosting ShopCloudRequestActivity.
            IdRes2.action_archive -> {
                (activity as? ShopCloudRequestActivity)?.archiveProduct(parcelableProduct, callback)
                return false
            }

            IdRes2.action_unarchive -> {
                (activity as? ShopCloudRequestActivity)?.downloadProduct(parcelableProduct, null, callback)
                return false
            }

            // Both the top-level and the submenu shelves entries go through requestOpenProduct.
            IdRes2.action_shelves, IdRes2.submenu_action_shelves -> {
                requestOpenProduct(activity, parcelableProduct)
                return false
            }

            IdRes2.action_delete -> {
                (activity as? ShopCloudRequestActivity)?.deleteProduct(parcelableProduct, callback)
                return false
            }

            IdRes2.action_move_to_cloud -> {
                ProductNavigation.confirmRemoveFromDevice(activity, parcelableProduct, onSelectionMoveToCloud)
                return false
            }

            IdRes2.action_move_to_sdcard -> {
                // Relaunches the product on LcdProductDetailsActivity hosts before moving. A valid
                // audiobook is also taken out of the DownloadQueue and its player is closed, so no
                // download or playback is using the files while they move to the SD card.
                val lcdProductDetailsActivity = activity as? LcdProductDetailsActivity
                lcdProductDetailsActivity?.relaunchProduct()

                if (parcelableProduct != null
                  && parcelableProduct.isValid() == true
                  && parcelableProduct.isAudiobook()) {
                    DownloadQueue.removeFromQueue(parcelableProduct.getAudioBookId())
                    (activity as? LcdProductDetailsActivity)?.finishAudiobookPlayer()
                }

                // Move to sdcard
                updateLibraryLocation(activity, parcelableProduct, true)
                return true
            }

            IdRes2.action_move_from_sdcard -> {
                // Mirror of the move-to-SD-card branch, with sdCard false, so the files move back
                // to internal storage.
                val lcdProductDetailsActivity = activity as? LcdProductDetailsActivity
                lcdProductDetailsActivity?.relaunchProduct()

                if (parcelableProduct != null
                  && parcelableProduct.isValid() == true
                  && parcelableProduct.isAudiobook()) {
                    DownloadQueue.removeFromQueue(parcelableProduct.getAudioBookId())
                    (activity as? LcdProductDetailsActivity)?.finishAudiobookPlayer()
                }

                // Move from sdcard
                updateLibraryLocation(activity, parcelableProduct, false)
                return true
            }

            // The two download-to branches differ only in the target path: the SD card path from
            // LaunchUtils, or the application's main file path.
            IdRes2.action_download_to_sdcard -> {
                (activity as? ShopCloudRequestActivity)?.downloadProduct(
                  parcelableProduct,
                  LaunchUtils.getSdCardPath(activity), callback
                )
                return true
            }

            IdRes2.action_download_to_internal_storage -> {
                (activity as? ShopCloudRequestActivity)?.downloadProduct(
                  parcelableProduct,
                  NookApplication.getMainFilePath(), callback
                )
                return true
            }

            // Mark read and mark finished (the audiobook wording) both pass true. Mark unread and
            // mark listening both pass false, so each pair sets the same status.
            IdRes2.submenu_action_mark_read, IdRes2.action_mark_read -> {
                updateReadStatus(true, eanOrpid, sku, activity, parcelableProduct)
                return true
            }

            IdRes2.submenu_action_mark_unread, IdRes2.action_mark_unread -> {
                updateReadStatus(false, eanOrpid, sku, activity, parcelableProduct)
                return true
            }

            IdRes2.submenu_action_mark_finished, IdRes2.action_mark_finished -> {
                updateReadStatus(true, eanOrpid, sku, activity, parcelableProduct)
                return true
            }

            IdRes2.submenu_action_mark_listening, IdRes2.action_mark_listening -> {
                updateReadStatus(false, eanOrpid, sku, activity, parcelableProduct)
                return true
            }

            // A valid audiobook is resumed by looking up a fresh locker product by its ean and
            // resubmitting it to ProductTaskExecutor; the !! throws if that lookup returns null.
            // Any other product is reopened with an empty listener, but only when
            // ensureNetworkOrPrompt reports a network.
            IdRes2.action_resume_downloading -> {
                if (parcelableProduct != null && parcelableProduct.isValid() == true && parcelableProduct.isAudiobook()) {
                    val parcelable = Products.newParcelableLockerProduct(activity, parcelableProduct.getEan())
                    val executor = ProductTaskExecutor.getInstance()
                    executor.submitWithContext(activity as Context, parcelable!!, null, true, null)
                } else if (ConfigFlags.ensureNetworkOrPrompt(activity)) {
                    ConfigFlags.openProductWithListener(
                      activity,
                      parcelableProduct?.getEan(),
                      parcelableProduct
                    ) { }
                }
                return false
            }

            // Valid audiobooks are paused through notifyDownloadState with their ean, audiobook id
            // and download id. Other valid products get a pause-download intent. A null or invalid
            // product is ignored.
            IdRes2.action_pause_downloading -> {
                if (parcelableProduct != null && parcelableProduct.isValid() == true) {
                    if (parcelableProduct.isAudiobook()) {
                        ProductHelper.notifyDownloadState(parcelableProduct.getEan(), parcelableProduct.getAudioBookId(), parcelableProduct.getDownloadId())
                    } else {
                        Products.sendPauseDownloadIntent(activity, parcelableProduct.getEan())
                    }
                }
                return false
            }

            IdRes2.action_wishlist_remove -> {
                // The wishlist change runs on its own thread, and the toast appears only once the
                // promise resolves. For a null or empty ean, sendWishlistRemove never posts a
                // result, so no toast is shown.
                removeFromWishlist(activity, parcelableProduct?.getProductEan())
                  .thenApply { showWishlistRemovedToast(activity, it) }

                return true
            }

            IdRes2.action_wishlist_add -> {
                // Same pattern as removal. The confirmation dialog shows only when sendWishlistAdd
                // posts a result, which it does not do for a missing ean.
                addToWishlist(activity, parcelableProduct?.getProductEan()).thenApply { showWishlistAddedDialog(activity, it) }

                return true
            }

            // Three download routes: audiobooks are resubmitted as a freshly looked-up locker
            // product; a product whose download is already requested is re-triggered through
            // Products.triggerDownload; anything else is submitted to ProductTaskExecutor as it
            // is.
            IdRes2.action_download_book -> {
                if (parcelableProduct == null) return false
                if (parcelableProduct.isAudiobook()) {
                    val parcelable = Products.newParcelableLockerProduct(activity, parcelableProduct.getEan())
                    val executor = ProductTaskExecutor.getInstance()
                    executor.submitWithContext(activity as Context, parcelable!!, null, true, null)
                } else if (parcelableProduct.isDownloadRequested()) {
                    Products.triggerDownload(activity as Context, parcelableProduct.getEan(), parcelableProduct)
                } else {
                    val executor = ProductTaskExecutor.getInstance()
                    executor.submitWithContext(activity as Context, parcelableProduct, null, true, null)
                }
                return false
            }
        }

        return false
    }

    /**
     * Recomputes visibility for the items cached by setupMenu. It first removes items duplicated
     * elsewhere, then returns early for a disabled action bar, a missing, hidden or invalid
     * product, a null context, a missing ean, or a read-only owned product not entitled to the
     * current profile. Most steps only turn items on, so the starting state comes from the
     * inflated menu. Later steps can override earlier ones; the pause check at the end, for
     * example, hides download.
     */
    fun updateMenu(
      menu: Menu?,
      context: Context?,
      actionBarStatus: ProductMenuState,
      showAssignMenu: Boolean,
      parcelableProduct: Product?, isCloudServiceAvailable: Boolean
    ) {
        val readOnly = actionBarStatus.readOnly

        // These two ids are removed every time, whatever the product is.
        menu?.removeItem(IdRes2.action_wishlists)
        menu?.removeItem(IdRes2.action_search)

        // Verify which buttons are present in PDP
        try {
            // Each button on the page carries a string resource id as its tag. A matching tag
            // removes the menu entry that would duplicate that button, and a buy button only
            // records hasBuyButton. Any exception is logged and ignored, so the rest of the menu
            // still updates.
            val views = ProductDetailsButtons.views
            if (views != null) {
                for (v in views) {
                    if (v.tag == StringRes2.btn_download) {
                        menu?.removeItem(IdRes2.action_download_book)
                    } else if (v.tag == StringRes2.btn_download_sample) {
                        menu?.removeItem(IdRes2.action_download_book)
                    } else if (v.tag == StringRes2.download_part) {
                        menu?.removeItem(IdRes2.action_download_book)
                    } else if (v.tag == StringRes2.btn_unarchive) {
                        menu?.removeItem(IdRes2.action_unarchive)
                    } else if (v.tag == StringRes2.remove_from_device) {
                        menu?.removeItem(IdRes2.action_move_to_cloud)
                    } else if (v.tag == StringRes2.btn_buy) {
                        hasBuyButton = true
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Exception while verifying which buttons are present in PDP")
        }

        // Share visibility is applied before the enabled check, so it holds even when the rest of
        // the update is skipped.
        shareItem?.isVisible = actionBarStatus.visible

        if (!actionBarStatus.enabled) {
            return
        }

        if (parcelableProduct == null || parcelableProduct.isHidden() == true
          || parcelableProduct.isValid() != true || context == null
        ) {
            return
        }

        // By Kotlin precedence, the elvis return binds only to getEan() in the else branch. So a
        // non-sample with a null ean ends the update, while a sample goes on with whatever
        // getSampleEan returns.
        val lookupEan = if (parcelableProduct!!.isSample()) parcelableProduct.getSampleEan() else parcelableProduct.getEan() ?: return
        val uniqueIdentifier = lookupEan

        // Purchased products in read-only mode are only handled when entitled to the current profile
        if (parcelableProduct.isOwned() && readOnly) {
            // Checks entitlement for the current profile's id against the sample or regular ean
            // chosen above.
            val resolver = context.contentResolver
            val isEnt = EntitlementChecker.isEntitled(
              resolver,
              ProfileHelper.getProfile(resolver).profileId, uniqueIdentifier
            )
            if (!isEnt) {
                return
            }
        }

        // Unarchive-side assignment needs the cloud service and a nonzero local id. Archive-side
        // assignment needs only write access. Together they pick the assign menu layout.
        val parcelableUnarchive = isCloudServiceAvailable && parcelableProduct.getLocalId() != 0L
        val parcelableArchive = !readOnly

        // A nonzero local id means the product is in the local library. The flag is wrapped in a
        // Ref.BooleanRef so the background annotation lookup and the wishlist callback can share
        // one object with this method.
        val productExistsOnLocalDevice = Ref.BooleanRef()
        productExistsOnLocalDevice.element = parcelableProduct.getLocalId() != 0L

        updateAssignMenu(parcelableUnarchive, parcelableArchive)

        Log.e(TAG, "Is Product Valid ${parcelableProduct.isValid()}")

        // Delete is offered for user-deletable products that exist locally, unless the screen is
        // read-only.
        if (!readOnly && parcelableProduct!!.isUserDeletable() && productExistsOnLocalDevice.element == true) {
            deleteItem?.isVisible = true
        }

        val lookupEan2 = if (parcelableProduct!!.isSample()) parcelableProduct.getSampleEan() else parcelableProduct.getEan()
        val path = parcelableProduct.getFilePath()

        if (!TextUtils.isEmpty(lookupEan2)) {
            // Starts a new thread on each update to sync and resolve the product, then decides
            // annotation visibility on the UI thread. With no usable ean, the annotations item is
            // hidden at once instead.
            Thread { resolveProductAndUpdate(context, lookupEan2, path, productExistsOnLocalDevice, this) }.start()
        } else {
            viewAnnotationsItem?.isVisible = false
        }

        // For local products, archived ones offer unarchive, plus delete for non-audiobooks when
        // editable. Archivable ones offer archive unless they are essentials, busy downloading or
        // installing, or read-only.
        if (productExistsOnLocalDevice.element == true) {
            if (parcelableProduct!!.isArchived()) {
                if (!readOnly && parcelableProduct!!.isValid() == true && !parcelableProduct!!.isAudiobook()) {
                    deleteItem?.isVisible = true
                }

                unarchiveItem?.isVisible = true
            } else if (parcelableProduct!!.isArchivable()) {
                archiveItem?.isVisible = !parcelableProduct.isEssentialsBook() && !parcelableProduct.isDownloadOrInstallProcessing() && !readOnly
            }
        }

        if (!parcelableProduct.isSample()) {
            if (parcelableProduct!!.isValid() == true) {
                val downloadState = DownloadManager.getInstance().getState(parcelableProduct.getEan())
                // For audiobooks, progress comes from DownloadManager and falls back to the
                // product's stored progress when that reads 0.
                if (parcelableProduct!!.isAudiobook()) {
                    val downloadProgress = DownloadManager.getInstance().getProgress(parcelableProduct.getEan())
                    var progress = downloadProgress
                    if (downloadProgress == 0) {
                        progress = parcelableProduct.getDownloadProgress()
                    }

                    if (!productExistsOnLocalDevice.element) {
                        resumeDownloadItem?.isVisible = false
                    } else if (downloadState == DownloadState.DOWNLOAD_PAUSE && progress < 100) {
                        // Example: with state DOWNLOAD_PAUSE and progress 40, resume shows. With
                        // state DOWNLOAD_PAUSE and progress 100, the else branch runs, and resume
                        // stays hidden because progress is not below 100.
                        resumeDownloadItem?.isVisible = true
                    } else {
                        // Resume shows for a download that is neither requested, running,
                        // part-completed nor succeeded, and that has partial progress strictly
                        // between 0 and 100.
                        val showResume = !parcelableProduct.isDownloadRequested() && (downloadState != DownloadState.DOWNLOAD_REQUESTED) && (downloadState != DownloadState.DOWNLOADING) && (downloadState != DownloadState.DOWNLOAD_PART_COMPLETED) && (downloadState != DownloadState.DOWNLOAD_SUCCEEDED)

                        resumeDownloadItem?.isVisible = showResume && progress > 0 && progress < 100
                    }
                } else {
                    val p = DownloadManager.getInstance().getProgress(parcelableProduct.getEan())
                    // Non-audiobooks show resume only when paused, local, and with progress from 0
                    // up to 99. For example, paused at 0 shows it, but paused at 100 does not.
                    resumeDownloadItem?.isVisible = downloadState == DownloadState.DOWNLOAD_PAUSE && p >= 0 && p < 100 && productExistsOnLocalDevice.element
                }

                if (productExistsOnLocalDevice.element) {
                    // Pause is offered only while the download is requested or running, and only
                    // for local products.
                    pauseDownloadItem?.isVisible = downloadState == DownloadState.DOWNLOAD_REQUESTED || downloadState == DownloadState.DOWNLOADING
                }
            }
        } else {
            // Samples offer the full version only when it is not yet bought, the checker reports
            // it available, the sample is local, and the page has no buy button of its own.
            if (!parcelableProduct.isFullVersionPurchased() && FullVersionChecker.isAvailable(context) && productExistsOnLocalDevice.element && !hasBuyButton) {
                fullVersionItem?.isVisible = true
            }

            // Check the current state of the wishlist to see which item needs to be displayed
            isInWishlist(context, parcelableProduct.getProductEan()).thenApply {
                // Runs when the background wishlist lookup posts its result. readOnly is passed on
                // as the modal-reader flag.
                updateAudiobookMenuItems(productExistsOnLocalDevice, readOnly, this, it)
            }
        }

        // Colours the whole delete title with a red foreground span, using solid_red on EPD
        // displays and the delete button colour elsewhere.
        if (parcelableProduct!!.isUserDeletable() && !parcelableProduct.isEntitlementExempt() && !readOnly) {
            val menuItem = deleteItem
            if (menuItem != null && context != null) {
                val deleteActionString = menuItem.getTitle()
                val actionDeleteTitle = SpannableString(deleteActionString)
                val color = ContextCompat.getColor(context, if (EpdUtils.isEpd()) ColorRes.solid_red else ColorRes.delete_button_color)
                actionDeleteTitle.setSpan(ForegroundColorSpan(color), 0, actionDeleteTitle.length, 0)
                menuItem.setTitle(actionDeleteTitle)
            }
        }

        if (parcelableProduct!!.isAudiobook()) {
            val id: Int
            // The audiobook download title depends on the auto_download_audiobooks_in_parts
            // preference. For example, true gives the download-part string.
            id = if (MediaType.getBoolean(context, "auto_download_audiobooks_in_parts", false)) {
                StringRes2.action_download_part
            } else {
                StringRes2.action_download_book
            }
            val downloadTitle = context.getString(id)
            downloadBookItem?.setTitle(
              buildIconTitle(
                ContextCompat.getDrawable(context, DrawableRes2.ic_download_book),
                downloadTitle
              )
            )
        }

        // Download visibility is only recomputed for local products. The move-to-cloud rule that
        // follows reads this result: a non-audiobook with download visible never gets
        // move-to-cloud. Its last clause is false only when the screen is read-only and removal is
        // blocked, so an editable screen never depends on isRemovalBlocked.
        if (productExistsOnLocalDevice.element) {
            downloadBookItem?.isVisible = canShowDownloadAction(context, parcelableProduct!!)
        }

        // move to cloud (removes download basically)
        moveToCloudItem?.isVisible = (!EpdUtils.isEpd()
          && (parcelableProduct!!.isSample() || parcelableProduct.isOwned())
          && !(!parcelableProduct.isAudiobook() && downloadBookItem?.isVisible == true)
          && productExistsOnLocalDevice.element
          && parcelableProduct!!.isDownloaded()
          && parcelableProduct!!.isDownloadRequested() == false
          && parcelableProduct!!.isBundled() == false
          && parcelableProduct!!.isEssentialsBook() == false && (readOnly && !ConfigFlags.isRemovalBlocked(context) || !readOnly))

        // Storage location options
        if (LaunchUtils.hasSdCardPath(context) && !parcelableProduct!!.isSideloaded() && productExistsOnLocalDevice.element) {
            // Storage options need an SD card path, a non-sideloaded product and a local entry. A
            // product not yet on the device is offered internal storage when the SD card is
            // enabled, or else the SD card when it is downloadable.
            if (!parcelableProduct!!.isAvailableOnDevice(context)) {
                if (LaunchUtils.isSdCardEnabled(context)) {
                    downloadToInternalItem?.isVisible = true
                } else if (parcelableProduct!!.isDownloadable(context)) {
                    downloadToSdcardItem?.isVisible = true
                }
            } else {
                // only shown if the product is NOT currently downloading/requested
                val downloadState = DownloadManager.getInstance().getState(parcelableProduct!!.getEan())
                // Products already on the device: audiobooks under the audiobook SDK get neither
                // move option. Files on the SD card get move-from, and SD-eligible downloadable
                // files get move-to. Both of these are withheld while a download is requested or
                // running.
                if (parcelableProduct!!.isAudiobook() && AudiobookSdkConfig.getInstance().isSdkEnabled()) {
                    moveFromSdcardItem?.isVisible = false
                    moveToSdcardItem?.isVisible = false
                } else if (parcelableProduct!!.isFileInSDCard()) {
                    if (!(downloadState == DownloadState.DOWNLOAD_REQUESTED || downloadState == DownloadState.DOWNLOADING)) {
                        moveFromSdcardItem?.isVisible = true
                        moveToSdcardItem?.isVisible = false
                    }
                } else if (parcelableProduct!!.isDownloadable(context)
                  && ProductInfoUtils.isSDCardEligible(context, parcelableProduct!!) && !(downloadState == DownloadState.DOWNLOAD_REQUESTED
                    || downloadState == DownloadState.DOWNLOADING)
                ) {
                    moveFromSdcardItem?.isVisible = false
                    moveToSdcardItem?.isVisible = (downloadState != DownloadState.DOWNLOAD_REQUESTED
                      && downloadState != DownloadState.DOWNLOADING)
                }
            }
        }

        // The first flag allows mark-read: not marked, progress below 100, not hidden, and a
        // nonzero local id. The second allows mark-unread: either marked, or progress above 0 and
        // not hidden. Example: unmarked at 50 with a local id sets both, so the submenu is used.
        // Unmarked at 0 gives only mark-read, and marked gives only mark-unread.
        if ((parcelableProduct!!.isOwned() || (parcelableProduct!!.isSideloaded() && productExistsOnLocalDevice.element)) && !parcelableProduct!!.isSample()) {
            updateMarkMenu(!parcelableProduct!!.isMarkAsRead() && parcelableProduct!!.getReadingProgress() < 100 && parcelableProduct!!.isHidden() == false && parcelableProduct!!.getLocalId() != 0L, parcelableProduct!!.isMarkAsRead() || parcelableProduct!!.getReadingProgress() > 0 && !parcelableProduct!!.isHidden(), parcelableProduct!!)
        }

        // Non-audiobook samples lose the download item when purchasing is disabled on the device.
        if (parcelableProduct!!.isSample() && DeviceUtils.purchaseDisabled() && !parcelableProduct!!.isAudiobook()) {
            downloadBookItem?.isVisible = false
        }

        // This step must stay last, so that a visible pause item always wins over download,
        // whichever earlier step showed it.
        if (pauseDownloadItem?.isVisible == true) {
            downloadBookItem?.isVisible = false
        }
    }

    /**
     * Called when MarkAsReadTask finishes. If the saved product is missing or invalid, it is
     * reloaded by productId. Audiobooks marked read re-enable their queue entry, close the player
     * and finish the screen. Audiobooks marked unread that are still queued are disabled in the
     * queue, and after 1000 ms the player is relaunched and the screen finished. Audiobooks not in
     * the queue just get the player launched. Anything else closes the reader and returns to the
     * library.
     */
    override fun onDone() {
        if(product == null || true != product?.isValid()) {
            product = Products.newParcelableLockerProduct(parentActivity, productId)
        }

        if(parentActivity != null && product != null && true == product?.isAudiobook()) {
            if(markAsRead) {
                DownloadQueue.setEnabled(product?.getAudioBookId(), true)
                val finishPlayer = Intent("com.lorvoro.bnaudiobooksdk.intent.finish_player")
                ActivityHelper.startActivity(parentActivity, finishPlayer)
                parentActivity?.finish()
            } else {
                if(product != null && DownloadQueue.contains(product?.getAudioBookId())) {
                    DownloadQueue.setEnabled(product?.getAudioBookId(), false)
                    Handler().postDelayed({ stopAudiobookAndFinish(this) }, 1000)
                } else {
                    PlayerLauncher.launchPlayer(parentActivity, product!!.getEan(), 0L, 0L, false, -1L)
                }
            }
        } else if (parentActivity != null) {
            finishReader()
        }
    }

    /**
     * Cancels any running share task, because a given AsyncTask instance can only execute once. It
     * then starts a new task whose promise stores the fetched URL in shareUrl.
     */
    fun loadShareUrl(activity: Activity?, ean: String?) {
        if (shareTask != null) {
            shareTask!!.cancel(true)
        }
        val promise: Promise<String> = Promise()
        promise.thenApply { result: String -> setTitleFromResult(this, result) }
        shareTask = ShareUrlTask(activity, promise, ean)
        shareTask!!.execute()
    }

    /**
     * Clears the menu, inflates the action bar resource and caches each item. This must run before
     * updateMenu. The full-version item is only looked up when purchasing is enabled; otherwise
     * the field keeps its old value, which is null on a first call.
     */
    fun setupMenu(context: Context?, menu: Menu?, menuInflater: MenuInflater) {
        menu?.clear()
        menuInflater.inflate(LayoutRes3.product_details_action_bar, menu)
        shareItem = menu?.findItem(IdRes2.action_share)

        if (!DeviceUtils.purchaseDisabled()) {
            fullVersionItem = menu?.findItem(IdRes2.action_full_version_available)
        }

        viewAnnotationsItem = menu?.findItem(IdRes2.action_view_annotations)
        markAsMoreItem = menu?.findItem(IdRes2.action_mark_as_more)

        // Clearing the header removes the title row when the submenu opens.
        markAsMoreItem?.let {
            val subMenu = it.subMenu
            subMenu?.clearHeader()
        }

        markReadItem = markAsMoreItem?.subMenu?.findItem(IdRes2.submenu_action_mark_read)
        markUnreadItem = markAsMoreItem?.subMenu?.findItem(IdRes2.submenu_action_mark_unread)
        markFinishedItem = markAsMoreItem?.subMenu?.findItem(IdRes2.submenu_action_mark_finished)
        markListeningItem = markAsMoreItem?.subMenu?.findItem(IdRes2.submenu_action_mark_listening)
        markReadTopItem = menu?.findItem(IdRes2.action_mark_read)
        markUnreadTopItem = menu?.findItem(IdRes2.action_mark_unread)
        markFinishedTopItem = menu?.findItem(IdRes2.action_mark_finished)
        markListeningTopItem = menu?.findItem(IdRes2.action_mark_listening)
        resumeDownloadItem = menu?.findItem(IdRes2.action_resume_downloading)
        pauseDownloadItem = menu?.findItem(IdRes2.action_pause_downloading)
        assignToMoreItem = menu?.findItem(IdRes2.action_assign_to_more)

        assignToMoreItem?.let {
            val subMenu = it.subMenu
            subMenu?.clearHeader()
        }

        // let is called without ?., so a missing submenu or item simply stores null.
        assignToMoreItem?.subMenu?.findItem(IdRes2.submenu_action_profile).let {
            profileSubItem = it
        }

        assignToMoreItem?.subMenu?.findItem(IdRes2.submenu_action_shelves).let {
            shelvesSubItem = it
        }

        profileItem = menu?.findItem(IdRes2.action_profile)
        shelvesItem = menu?.findItem(IdRes2.action_shelves)
        archiveItem = menu?.findItem(IdRes2.action_archive)
        unarchiveItem = menu?.findItem(IdRes2.action_unarchive)

        // With ?.setTitle, the arguments are not evaluated when the receiver is null, so context!!
        // only runs once takeIf has confirmed a non-null context. The unarchive icon uses the
        // fixed 20dp size.
        unarchiveItem?.takeIf { context != null }?.setTitle(
          buildSizedIconTitle(
            context!!, ContextCompat.getDrawable(context, DrawableIds.ic_archived),
            context.getString(StringRes2.action_unarchive_book)
          )
        )
        deleteItem = menu?.findItem(IdRes2.action_delete)
        // The move-to-cloud and download titles use the same takeIf guard, but with icons at their
        // intrinsic size.
        moveToCloudItem = menu?.findItem(IdRes2.action_move_to_cloud)

        // Set title
        moveToCloudItem?.takeIf { context != null }
          ?.setTitle(
            buildIconTitle(
              ContextCompat.getDrawable(context!!, DrawableRes2.ic_remove_download),
              context.getString(StringRes2.action_remove_download)
            )
          )

        moveToSdcardItem = menu?.findItem(IdRes2.action_move_to_sdcard)
        moveFromSdcardItem = menu?.findItem(IdRes2.action_move_from_sdcard)
        downloadToSdcardItem = menu?.findItem(IdRes2.action_download_to_sdcard)
        downloadToInternalItem = menu?.findItem(IdRes2.action_download_to_internal_storage)
        wishlistRemoveItem = menu?.findItem(IdRes2.action_wishlist_remove)
        wishlistAddItem = menu?.findItem(IdRes2.action_wishlist_add)
        downloadBookItem = menu?.findItem(IdRes2.action_download_book)
        downloadBookItem?.takeIf { context != null }?.setTitle(
          buildIconTitle(
            ContextCompat.getDrawable(context!!, DrawableRes2.ic_download_book),
            context.getString(StringRes2.action_download_book)
          )
        )
    }

    /**
     * Cancels and clears both background tasks, so their later results are not applied.
     */
    fun cancelTasks() {
        if (loadTask != null) {
            loadTask!!.cancel(true)
        }

        loadTask = null

        if (shareTask != null) {
            shareTask!!.cancel(true)
        }

        shareTask = null
    }

    /**
     * Does nothing, and reports nothing, when the activity or product is null. Audiobooks leave
     * the download queue and move through MoveStatus with a progress fragment, while other
     * products go through MoveFilesManager. Both paths then report one library change, labelled
     * EXTERNAL for the SD card or INTERNAL otherwise.
     */
    fun updateLibraryLocation(activity: Activity?, parcelableProduct: Product?, sdCard: Boolean) {
        if (activity != null && parcelableProduct != null) {
            if (parcelableProduct!!.isAudiobook()) {
                DownloadQueue.removeFromQueue(parcelableProduct.getAudioBookId())
                val progress = AudiobookMoveProgressFragment.newInstance(parcelableProduct.title, sdCard)
                MoveStatus.getInstance().moveAudiobook(activity, parcelableProduct, sdCard, progress)
            } else {
                MoveFilesManager.move(activity, parcelableProduct, sdCard)
            }

            AnalyticsManager.getLibraryModifiedData().isSample = if (parcelableProduct.isSample()) "Yes" else "No"
            AnalyticsManager.reportLibraryModified(
              if (sdCard) "EXTERNAL" else "INTERNAL",
              parcelableProduct.getEan(), "NA", "NA", 1, 0, "NA"
            )
        }
    }

    /**
     * Returns early for a null id. The fields are stored before the task starts, because onDone
     * reads them when it finishes. Any earlier mark task is cancelled first. Read or unread stats
     * are recorded at once, without waiting for the task.
     */
    private fun updateReadStatus(
      markAsRead: Boolean,
      eanOrpid: String?,
      sku: Long,
      activity: FragmentActivity?,
      parcelableProduct: Product?
    ) {
        if (eanOrpid == null) {
            return
        }

        this.productId = eanOrpid
        this.parentActivity = activity
        this.markAsRead = markAsRead
        this.product = parcelableProduct
        if (loadTask != null) {
            loadTask!!.cancel(true)
        }
        loadTask = MarkAsReadTask(markAsRead, eanOrpid, sku, this)
        loadTask!!.execute()

        if (!markAsRead) {
            ProfileStats.recordUnread(activity, parcelableProduct)
        } else {
            ProfileStats.recordRead(activity, parcelableProduct)
        }
    }

    /**
     * Both flags true: profile and shelves go in the assign submenu, and the top-level copies are
     * hidden. Only one flag true: a single top-level item is shown and the submenu is hidden.
     * Neither: nothing changes.
     */
    private fun updateAssignMenu(parcelableUnarchive: Boolean, parcelableArchive: Boolean) {
        if (parcelableUnarchive && parcelableArchive) {
            assignToMoreItem?.isVisible = true
            shelvesSubItem?.isVisible = true
            profileSubItem?.isVisible = true
            shelvesItem?.isVisible = false
            profileItem?.isVisible = false
        } else if (parcelableUnarchive) {
            assignToMoreItem?.isVisible = false
            shelvesItem?.isVisible = true
            hideAssignItems()
        } else if (parcelableArchive) {
            assignToMoreItem?.isVisible = false
            profileItem?.isVisible = true
            hideAssignItems()
        }
    }

    /**
     * When both actions apply, the submenu shows finished and listening for audiobooks, or read
     * and unread otherwise, and all top-level mark items are hidden. When only one applies, the
     * submenu is hidden and the matching top-level item is shown in audiobook or book wording.
     * When neither applies, nothing changes.
     */
    private fun updateMarkMenu(parcelableRead: Boolean, parcelableUnread: Boolean, parcelableProduct: Product) {
        if (parcelableRead && parcelableUnread) {
            markAsMoreItem?.isVisible = true

            if (parcelableProduct.isAudiobook()) {
                markFinishedItem?.isVisible = true
                markReadItem?.isVisible = false
                markListeningItem?.isVisible = true
                markUnreadItem?.isVisible = false
            } else {
                markFinishedItem?.isVisible = false
                markReadItem?.isVisible = true
                markListeningItem?.isVisible = false
                markUnreadItem?.isVisible = true
            }

            hideAllMarkItems()
        } else if (parcelableRead) {
            hideMarkAsMore()

            if (parcelableProduct.isAudiobook()) {
                markFinishedTopItem?.isVisible = true
                markReadTopItem?.isVisible = false
            } else {
                markFinishedTopItem?.isVisible = false
                markReadTopItem?.isVisible = true
            }

            hideMarkUnreadItems()
        } else if (parcelableUnread) {
            hideMarkAsMore()
            hideMarkItems()

            if (parcelableProduct.isAudiobook()) {
                markListeningTopItem?.isVisible = true
                markUnreadTopItem?.isVisible = false
            } else {
                markListeningTopItem?.isVisible = false
                markUnreadTopItem?.isVisible = true
            }
        }
    }

    /**
     * Returns the plain title when there is no icon. Otherwise it sizes the icon to a 20dp square,
     * prefixes four spaces, and puts a bottom-aligned ImageSpan over the first space so the icon
     * sits before the text.
     */
    private fun buildSizedIconTitle(context: Context, drawable: Drawable?, title: String): CharSequence {
        if (drawable == null) return title

        val sizePx = DensityUtils.dpToPx(context, 20)
        drawable.setBounds(0, 0, sizePx, sizePx)

        // Place a placeholder in front of the title and draw the icon over it
        val base = "    $title"
        val ss = SpannableString(base)
        val span = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
        ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ss
    }

    /**
     * Sideloaded products are identified by getEan, and everything else by getProductEan. The
     * message is only shown when the host is a ShopCloudRequestActivity.
     */
    private fun requestOpenProduct(activity: FragmentActivity?, product: Product?) {
        if (product != null && product.isSideloaded() == true) {
            (activity as? ShopCloudRequestActivity)?.showMessage(activity, product.getEan())
        } else {
            (activity as? ShopCloudRequestActivity)?.showMessage(activity, product?.getProductEan())
        }
    }

    /**
     * Sends the finish-reader intent, opens the default library view and finishes the current
     * screen, in that order.
     */
    private fun finishReader() {
        val home = Intent("com.bn.intent.action.FINISH_READER")
        ActivityHelper.startActivity(parentActivity, home)
        CommonLaunchUtils.openLibraryDefault(parentActivity)
        parentActivity?.finish()
    }

    private fun hideAssignItems() {
        assignToMoreItem?.isVisible = false
        shelvesSubItem?.isVisible = false
        profileSubItem?.isVisible = false
    }

    /**
     * Hides only the top-level read and finished items; the unread and listening ones keep their
     * state.
     */
    private fun hideMarkItems() {
        markFinishedTopItem?.isVisible = false
        markReadTopItem?.isVisible = false
    }

    /**
     * Hides all four top-level mark items, used when the submenu takes over.
     */
    private fun hideAllMarkItems() {
        markListeningTopItem?.isVisible = false
        markUnreadTopItem?.isVisible = false
        markFinishedTopItem?.isVisible = false
        markReadTopItem?.isVisible = false
    }

    /**
     * Hides only the top-level unread and listening items.
     */
    private fun hideMarkUnreadItems() {
        markListeningTopItem?.isVisible = false
        markUnreadTopItem?.isVisible = false
    }

    /**
     * Hides the mark submenu parent along with its four entries.
     */
    private fun hideMarkAsMore() {
        markAsMoreItem?.isVisible = false
        markListeningItem?.isVisible = false
        markUnreadItem?.isVisible = false
        markFinishedItem?.isVisible = false
        markReadItem?.isVisible = false
    }

    /**
     * True for an audiobook that is downloadable but not downloaded, or for any product
     * isDownloadable accepts.
     */
    private fun canShowDownloadAction(context: Context, parcelableProduct: Product): Boolean {
        if ((parcelableProduct.isAudiobook()
            && parcelableProduct.isDownloadable(context)
            && !parcelableProduct.isDownloaded())
          || isDownloadable(context, parcelableProduct)) {
            return true
        }

        return false
    }

    /**
     * Archived products and audiobooks are never counted here. Otherwise the answer is true when
     * the product is not on the device, or its download is requested. For example, an ebook on the
     * device with a requested download returns true.
     */
    private fun isDownloadable(context: Context?, parcelableProduct: Product): Boolean {
        return if (parcelableProduct.isArchived() || parcelableProduct.isAudiobook()) {
            false
        } else !parcelableProduct.isAvailableOnDevice(context) || parcelableProduct.isDownloadRequested()
    }

    private fun buildIconTitle(drawable: Drawable?, title: String): CharSequence {
        if (drawable == null) {
            return title
        } else {
            // Bounds must be set before an ImageSpan can draw the icon. The span covers only the
            // first of the four leading spaces.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())
            val val1 = "    $title"
            val ss = SpannableString(val1)
            val span = ImageSpan(drawable, 0)
            ss.setSpan(span, 0, 1, 33)
            return ss
        }
    }

    /**
     * Sends the all-annotations intent with the sample ean for samples and the regular ean
     * otherwise, plus the file path as uri. A null product still sends the intent, with null
     * extras.
     */
    private fun showAnnotations(parcelableProduct: Product?, activity: Activity?) {
        val showAnnotations = Intent("com.bn.nook.reader.action.showallannotations")
        showAnnotations.addCategory("android.intent.category.DEFAULT")
        if (parcelableProduct != null && parcelableProduct.isSample()) {
            showAnnotations.putExtra("ean", parcelableProduct.getSampleEan())
        } else {
            showAnnotations.putExtra("ean", parcelableProduct?.getEan())
        }

        showAnnotations.putExtra("uri", parcelableProduct?.getFilePath())
        activity?.startActivity(showAnnotations)
    }

    /**
     * Holds the activity only through a weak reference, so the task does not keep a closed screen
     * alive.
     */
    private class ShareUrlTask(activity: Activity?, private val promise: Promise<String>, private val ean: String?) :
      AsyncTask<Void?, Void?, Void?>() {
        private val activityRef: WeakReference<Activity?> = WeakReference<Activity?>(activity)

        /**
         * Returns without posting a result when the activity is gone, is not a
         * ShopCloudRequestActivity, or has no cloud service. A null URL makes result!! throw, and
         * the catch then only leaves a breadcrumb, so the promise is never resolved.
         */
        protected override fun doInBackground(vararg params: Void?): Void? {
            val activity = activityRef.get()

            if (activity == null) {
                return null
            }

            var service: CloudRequestService? = null

            if (activity is ShopCloudRequestActivity) {
                service = (activity as ShopCloudRequestActivity).getCloudService()
            }

            if (service == null) {
                return null
            }

            try {
                val result = Products.getSharingUrl(activity, ean)
                promise.postResult(result!!)
            } catch (ioe: Exception) {
                CrashTracker.leaveBreadcrumb("Unable to fetch sharing url from $ean")
            }

            return null
        }
    }

    companion object {
        private const val TAG = "ProductDetailsMenuManager"

        /**
         * The result flag is not read; the same toast shows whenever the removal promise resolves.
         */
        private fun showWishlistRemovedToast(activity: FragmentActivity?, result: Boolean) {
            if (activity != null) {
                Toast.makeText(activity, StringRes2.wishlist_removed_toast, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Builds the dialog only for a non-null activity. A touch outside does not close it, so
         * only the OK button dismisses it.
         */
        private fun showWishlistAddedDialog(activity: FragmentActivity?, result: Boolean) {
            val builder = activity?.let { NookDialog.Builder(it).setPositiveButton("OK") { dialog, p1 -> dismissDialog(dialog, p1) }.setTitle(StringRes2.wishlist).setMessage(StringRes2.wishlist_added_toast) }
            val dialog: NookDialog? = builder?.create()
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
        }

        private fun dismissDialog(dialog: DialogInterface, p1: Int) {
            dialog.dismiss()
        }

        // Runs off the main thread; resolves the product and updates the annotations item on the UI thread
        private fun resolveProductAndUpdate(
          context: Context, eanOrpid: String?, fullPath: String?, found: Ref.BooleanRef, toReturn: ProductDetailsMenuManager
        ) {
            // Syncs the library category before the lookup. It stops without updating the UI when
            // the context is not an Activity, which leaves the annotations item as it was.
            CloudUtils.syncLibraryCategory(context)

            val activity: Activity = context as? Activity ?: return

            // Looks the product up in the locker by id first, and by file path when that fails.
            var product: Product? = Products.newParcelableLockerProduct(activity, eanOrpid)

            if (product == null) {
                product = Products.newParcelableProductFromUri(activity, fullPath)
            }

            activity.runOnUiThread { updateDownloadMenuItem(found, toReturn, context, product) }
        }

        /**
         * Annotations show only when the product is local, resolved, not hidden, and has at least
         * one highlight. use closes the cursor, and a null cursor counts as none.
         */
        private fun updateDownloadMenuItem(found: Ref.BooleanRef, toReturn: ProductDetailsMenuManager, context: Context, parcelableProduct: Product?) {
            if (!found.element) {
                toReturn.viewAnnotationsItem?.isVisible = false
            } else {
                toReturn.viewAnnotationsItem?.isVisible = parcelableProduct != null && !parcelableProduct.isHidden()
                  && (DBUtils.getAllHighlightsForEan(context, parcelableProduct.getEan())?.use { it.count > 0 } ?: false)
            }
        }

        private fun updateAudiobookMenuItems(
          productExistsOnLocalDevice: Ref.BooleanRef,
          readerViewModal: Boolean,
          toReturn: ProductDetailsMenuManager, result: Boolean
        ) {
            // Only local products are handled. A true result (already wishlisted) shows remove and
            // false shows add. In read-only mode, both stay hidden when WishlistStatusView does
            // not report the manager's stored product field as wishlisted.
            if (productExistsOnLocalDevice.element) {
                if (result) {
                    if (readerViewModal && !WishlistStatusView.isWishlisted(toReturn.product)) {
                        toReturn.wishlistRemoveItem?.isVisible = false
                        toReturn.wishlistAddItem?.isVisible = false
                    } else {
                        toReturn.wishlistRemoveItem?.isVisible = true
                        toReturn.wishlistAddItem?.isVisible = false
                    }
                } else if (readerViewModal && !WishlistStatusView.isWishlisted(toReturn.product)) {
                    toReturn.wishlistAddItem?.isVisible = false
                    toReturn.wishlistRemoveItem?.isVisible = false
                } else {
                    toReturn.wishlistAddItem?.isVisible = true
                    toReturn.wishlistRemoveItem?.isVisible = false
                }
            }
        }

        /**
         * Stores the fetched share URL on the manager.
         */
        private fun setTitleFromResult(toReturn: ProductDetailsMenuManager, result: String) {
            toReturn.shareUrl = result
        }

        /**
         * Runs from the delayed handler in onDone. It relaunches the player for the stored
         * product, sends the finish-player intent and finishes the screen. The product!! expects
         * onDone to have set product.
         */
        private fun stopAudiobookAndFinish(toReturn: ProductDetailsMenuManager) {
            PlayerLauncher.launchPlayer(toReturn.parentActivity, toReturn.product!!.getEan(), 0L, 0L, false, -1L)
            val finishPlayer = Intent("com.lorvoro.bnaudiobooksdk.intent.finish_player")
            ActivityHelper.startActivity(toReturn.parentActivity, finishPlayer)
            toReturn.parentActivity?.finish()
        }

        /**
         * Starts a new thread per call and returns the promise at once. The promise is resolved
         * from that thread by sendWishlistAdd.
         */
        fun addToWishlist(context: Context?, eanOrpid: String?): Promise<Boolean> {
            val promise = Promise<Boolean>()
            class WishlistAddTask : Runnable {
                override fun run() {
                    sendWishlistAdd(eanOrpid, context, promise)
                }
            }

            val executor = Thread(WishlistAddTask())
            executor.start()

            return promise
        }

        /**
         * An empty or null id returns without posting, so the promise never resolves. A null
         * resolver posts false. Otherwise it adds the wishlist row, updates the timestamp on the
         * product row whose _id matches, updates the profile, posts true, and then reports the
         * event.
         */
        private fun sendWishlistAdd(eanOrpid: String?, context: Context?, promise: Promise<Boolean>) {
            if (eanOrpid == null || eanOrpid.isEmpty()) {
                return
            } else {
                var resolver = context?.getContentResolver()
                if (resolver == null) {
                    promise.postResult(false)
                    return
                } else {
                    ShopProviderHelper.addWishListItems(resolver, Collections.singleton(eanOrpid))
                    val productValues = ContentValues()
                    productValues.put("timestamp", System.currentTimeMillis())
                    resolver.update(ProductContract.CONTENT_URI, productValues, "_id=?", arrayOf(eanOrpid))
                    Profile.addToWishList(context, eanOrpid)
                    promise.postResult(true)
                    AnalyticsManager.reportWishListEvent("ADD", null, eanOrpid)
                }
            }
        }

        /**
         * Same thread-and-promise pattern, resolved by checkWishlistState.
         */
        fun isInWishlist(context: Context?, eanOrpid: String?): Promise<Boolean> {
            val promise = Promise<Boolean>()
            class WishlistCheckTask : Runnable {
                override fun run() {
                    checkWishlistState(context, promise, eanOrpid)
                }
            }

            val executor = Thread(WishlistCheckTask())
            executor.start()

            return promise
        }

        /**
         * Posts false without a resolver. Otherwise it checks membership against the current
         * profile's id.
         */
        private fun checkWishlistState(context: Context?, promise: Promise<Boolean>, eanOrpid: String?) {
            val resolver = context?.getContentResolver()
            if (resolver == null) {
                promise.postResult(false)
            } else {
                val currentProfile = Profile.getCurrentProfileInfo(resolver)
                val checked = Profile.isInWishList(resolver, eanOrpid, currentProfile.getId())
                promise.postResult(checked)
            }
        }

        /**
         * Same pattern, resolved by sendWishlistRemove.
         */
        fun removeFromWishlist(context: Context?, eanOrpid: String?): Promise<Boolean> {
            val promise = Promise<Boolean>()
            class WishlistRemoveTask : Runnable {
                override fun run() {
                    sendWishlistRemove(eanOrpid, context, promise)
                }
            }

            val executor = Thread(WishlistRemoveTask())
            executor.start()
            return promise
        }

        /**
         * Mirrors sendWishlistAdd, without the timestamp update: an empty id never resolves, a
         * null resolver posts false, and otherwise it deletes the row, updates the profile, posts
         * true and reports the removal.
         */
        private fun sendWishlistRemove(eanOrpid: String?, context: Context?, promise: Promise<Boolean>) {
            if (eanOrpid == null || eanOrpid.isEmpty()) {
                return
            } else {
                var resolver = context?.getContentResolver()
                if (resolver == null) {
                    promise.postResult(false)
                    return
                } else {
                    ShopProviderHelper.deleteWishListItems(resolver, Collections.singleton(eanOrpid))
                    Profile.removeFromWishList(context, eanOrpid)
                    promise.postResult(true)
                    AnalyticsManager.reportWishListEvent("REMOVE", null, eanOrpid)
                }
            }
        }
    }
}

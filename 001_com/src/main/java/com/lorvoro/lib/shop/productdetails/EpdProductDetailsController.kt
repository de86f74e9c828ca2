/*
 * Coordinates a product-details screen: the host sets the EAN, product, locker-only flag, profile
 * data and button view, and this controller turns them into action-bar and menu visibility. It
 * hands out the four page fragments and reuses each one only when mNeedCache is true. Share,
 * archive, shelf assignment and delete act on the stored product, and a delete finishes the
 * activity once its background work ends. Customer reviews are fetched in two chained tasks whose
 * callbacks drive reviewLoadingState, which notifies every registered listener on each change.
 * updateActionBar ends with invalidateOptionsMenu, so setProductMenu reads the status that
 * updateActionBar computed last.
 */
package com.lorvoro.lib.shop.productdetails

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.view.MenuItem
import android.view.View
import com.bn.authentication.AuthenticationManager
import com.bn.cloud.BnCloudRequestSvcManager
import com.bn.gpb.util.GPBAppConstants.ReviewSortOrder
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.ArchiverTask
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.Products
import com.bn.nook.model.profile.AbstractGetProfilesDataTask
import com.bn.nook.model.profile.ProfileUtils
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.LaunchUtils
import com.bn.nook.widget.ProfileAssignmentPopup
import com.lorvoro.app.lib.R
import com.lorvoro.cloudcall.CloudRequestError
import com.lorvoro.lib.epdcommon.Promise
import com.lorvoro.lib.library.ShortcutActivity
import com.lorvoro.lib.shop.common.cloud.AbstractGetCustomReviewsTask
import com.lorvoro.lib.shop.common.util.AbstractGetProductTask
import com.lorvoro.library.common.dao.LibraryDao
import com.lorvoro.usage.AnalyticsUtils
import com.lorvoro.usage.LocalyticsUtils
import com.lorvoro.util.AndroidUtils
import com.lorvoro.view.AlertDialog

/**
 * mNeedCache decides whether the fragment getters hand back the same instance on each read or
 * build a new one every time.
 */
class EpdProductDetailsController(val activity: Activity, private val mNeedCache: Boolean) {
  companion object {
    val TAG = EpdProductDetailsController::class.java.simpleName
  }

  private var mProduct: Product? = null
  private var mEan: String? = null
  private var mLockerOnlyMode: Boolean = false
  private var mProfileData: AbstractGetProfilesDataTask.Holder? = null
  private var mButtons: ProductButtonsView? = null
  /**
   * Holds the flags that updateActionBar computes and setProductMenu reads; reset replaces it with
   * a fresh instance.
   */
  private var mActionBarStatus = ActionBarStatus()
  private var mEpdProductDetailsPagerFragment : EpdProductDetailsOverviewFragment? = null
  private var mEpdEditorialReviewsFragment : EpdEditorialReviewsFragment? = null
  private var mEpdCustomerReviewsFragment: EpdCustomerReviewsFragment? = null
  private var mEpdProductDetailsRelatedFragment: EpdProductDetailsRelatedFragment? = null
  var productHolder: AbstractGetProductTask.ProductHolder? = null

  private val context = activity.applicationContext
  private val reviewStateChangeListener = ArrayList<OnReviewStateChangeListener>()
  private var mGetCustomerReviewsTask: GetCustomerReviewsTask? = null
  /**
   * Review state shared by the two fetch listeners and read by the UI; reset leaves it untouched.
   */
  var reviewSortType = ReviewSortOrder.MOST_HELPFUL
  var selfReview : CustomReview? = null
  var totalReviewCount : Int = 0
  var reviewLoadingState : ProductDetailsUtil.ReviewsLoadingState = ProductDetailsUtil.ReviewsLoadingState.Initial
    /**
     * Listeners fire only on a real change, and they get the totalReviewCount current at that
     * moment, so setting InProgress twice notifies once.
     */
    set (value) {
      if (field != value) {
        field = value
        for (listener in reviewStateChangeListener) {
          listener.onStateChange(value, totalReviewCount)
        }
      }
    }

  /**
   * Read once, when the controller is built, from the signed-in user's data; the self-review fetch
   * filters on it.
   */
  val customerId = AuthenticationManager(activity).userData.custID

  private val customerReviewsList = ArrayList<CustomReview>()

  /**
   * Counts the reviews loaded into the list, which can be fewer than totalReviewCount as reported
   * by the task.
   */
  val queriedReviewCount : Int
    get() = customerReviewsList.size

  fun setEan(ean: String) {
    mEan = ean
  }

  fun setProduct(mProduct: Product?) {
    this.mProduct = mProduct
  }

  fun setLockerOnlyMode(lockerOnlyMode: Boolean) {
    mLockerOnlyMode = lockerOnlyMode
  }

  fun setProfileData(profileHolder: AbstractGetProfilesDataTask.Holder?) {
    mProfileData = profileHolder
  }

  fun setProductButtonsView(buttons: ProductButtonsView?) {
    mButtons = buttons
  }

  val productDetailsOverviewFragment: EpdProductDetailsOverviewFragment
    get() {
      // With mNeedCache false, two reads give two distinct fragments; with it true, the first
      // instance made is kept until the controller is dropped.
      if (mEpdProductDetailsPagerFragment == null || !mNeedCache) {
        mEpdProductDetailsPagerFragment = EpdProductDetailsOverviewFragment()
      }
      return mEpdProductDetailsPagerFragment!!
    }

  val epdEditorialReviewsFragment: EpdEditorialReviewsFragment
    get() {
      if (mEpdEditorialReviewsFragment == null || !mNeedCache) {
        mEpdEditorialReviewsFragment = EpdEditorialReviewsFragment()
      }
      return mEpdEditorialReviewsFragment!!
    }

  val epdCustomerReviewsFragment: EpdCustomerReviewsFragment
    get() {
      if (mEpdCustomerReviewsFragment == null || !mNeedCache) {
        mEpdCustomerReviewsFragment = EpdCustomerReviewsFragment()
      }
      return mEpdCustomerReviewsFragment!!
    }

  val epdProductDetailsRelatedFragment: EpdProductDetailsRelatedFragment
    get() {
      if (mEpdProductDetailsRelatedFragment == null || !mNeedCache) {
        mEpdProductDetailsRelatedFragment = EpdProductDetailsRelatedFragment()
      }
      return mEpdProductDetailsRelatedFragment!!
    }

  /**
   * Null until a buttons view is set, which sends updateActionBar to its fallback count of 1.
   */
  private val profileAssignmentPopup: ProfileAssignmentPopup?
    get() = if (mButtons != null)  mButtons!!.profileAssignmentPopup else null

  /**
   * Releases only the product holder; every other field keeps its value.
   */
  fun close() {
    productHolder?.close()
  }

  /**
   * Clears the per-product inputs and action-bar flags but keeps productHolder, cached fragments
   * and loaded reviews.
   */
  fun reset() {
    mEan = null
    mProduct = null
    mLockerOnlyMode = false
    mProfileData = null
    mButtons = null
    mActionBarStatus = ActionBarStatus()
  }

  /**
   * Without an EAN the flags are not cleared, so the last computed values stay, but the menu is
   * still invalidated.
   */
  fun updateActionBar() {
    val ean = mEan
    if (ean != null) {
      mActionBarStatus.clear()

      val product = mProduct
      if (product != null && product.isValid && product.isContentSupported) {
        val profile = mProfileData
        // Share needs loaded profile data, and is hidden in locker-only mode, for bundled apps and
        // for social-restricted profiles.
        if (profile != null && !mLockerOnlyMode && !product.isBundledApp && !CommonLaunchUtils.isSocialRestricted(context, profile.currentProfile, product)) {
          mActionBarStatus.shareVisible = true
        }
      }

      val profileData = mProfileData
      // A current profile id of 0 is treated as no profile, so the product and profile-count flags
      // stay cleared.
      if (profileData != null && profileData.currentProfile.id != 0L) {
        val ci = profileData.currentProfile
        if (!ci.isChild) {
          if (product != null && product.isInLocker) {
            mActionBarStatus.productVisible = true
          }
          // Without a popup the count falls back to 1.
          mActionBarStatus.profileCount = if (profileAssignmentPopup != null) profileAssignmentPopup!!.entitlementCount else 1
        }
      }
    }
    activity.invalidateOptionsMenu()
  }

  /**
   * Does nothing without a current profile; with one profile it offers a dialog to add profiles,
   * otherwise it anchors the assignment popup to the view.
   */
  fun showProfileAssignPopup(anchor: View) {
    val profileData = mProfileData
    if (profileData != null && profileData.currentProfile.id != 0L) {
      if (!profileData.hasMultipleProfiles()) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.assign_to_profile)
        builder.setMessage(R.string.add_profiles_msg)
        builder.setPositiveButton(R.string.add_profiles_link) { di, i -> ProfileUtils.onAddProfiles(activity) }
        builder.setNegativeButton(android.R.string.cancel, null)
        val add = builder.create()
        add.setCanceledOnTouchOutside(true)
        add.show()
      } else {
        val popUp = profileAssignmentPopup
        popUp?.show(anchor)
      }
    }

  }

  /**
   * Shows each item according to the last updateActionBar run, then lets the product's own state
   * override archive, unarchive and the delete title.
   */
  fun setProductMenu(share: MenuItem,
                     profile: MenuItem,
                     archive: MenuItem,
                     unArchive: MenuItem,
                     delete: MenuItem?,
                     assignToShelves: MenuItem
  ) {

    setVisible(share, mActionBarStatus.shareVisible)
    val profileData = mProfileData
    // With one profile or no profile data, the profile item's visibility is left as it was.
    if (profileData != null && profileData.hasMultipleProfiles()) {
      setVisible(profile, mActionBarStatus.productVisible)
    }
    setVisible(delete, mActionBarStatus.productVisible)
    setVisible(assignToShelves, mActionBarStatus.productVisible)
    setVisible(archive, mActionBarStatus.productVisible)
    setVisible(unArchive, mActionBarStatus.productVisible)

    // Example: productVisible false on an archived product still shows unArchive and hides
    // archive; an archivable product that is downloading matches neither branch, so both keep
    // productVisible.
    val product = mProduct
    if (product != null) {
      if (product.isArchived) {
        setVisible(archive, false)
        setVisible(unArchive, true)
      } else if (product.isArchivable && !product.isDownloading && !product.isDownloadRequested) {
        setVisible(unArchive, false)
        setVisible(archive, true)
      }
      // Accounts that own the product see the account wording; otherwise the plain delete label is
      // used.
      if (delete != null && product.isUserDeletable && !product.isUserGuide) {
        delete.setTitle(if (product.isInLocker) R.string.delete_from_account else R.string.action_delete)
      }
    }
  }

  private fun setVisible(item: MenuItem?, visible: Boolean) {
    item?.setVisible(visible)
  }

  /**
   * Samples are shared by their product EAN, other items by their own EAN.
   */
  fun share() {
    val product = mProduct
    if (product != null) {
      CommonLaunchUtils.launchFacebookShareLinkActivity(activity, if (product.isSample) product.productEan else product.ean,
          product.title, product.author, product.thumbImageUri, "",
          AnalyticsUtils.ShareScreenType.PRODUCT_DETAIL)
    } else {
      Log.e(TAG, "Product is null")
    }
  }



  /**
   * The flag passed to ArchiveTask picks the direction: true archives, false unarchives.
   */
  fun onArchived() {
    mProduct?.let { ArchiveTask(activity, it, true).execute() }
  }

  fun onUnArchivedAndDownload() {
    mProduct?.let { ArchiveTask(activity, it, false).execute() }
  }

  fun onAssignToShelves() {
    LaunchUtils.launchAssignToShelfActyivity(activity, mEan)
  }

  /**
   * The message is the confirmation text with the title filled in, a blank line, then the
   * cloud-item warning; only the positive button starts onDelete.
   */
  fun showDeleteWarningDialog() {

    var message = StringBuilder()
    message.append(activity.getString(R.string.delete_confirm_message).format(mProduct!!.title))
    message.append("\n\n")
    message.append(activity.getString(R.string.delete_cloud_item_warning_txt))

    val builder = AlertDialog.Builder(activity)
    builder.setTitle(R.string.delete_item_warning_title)
    builder.setMessage(message.toString())
    builder.setPositiveButton(R.string.delete_from_account) { dialog, which -> onDelete() }
    builder.setNegativeButton(R.string.cancel_label, null)
    val alert = builder.create()
    alert.updateButtonsColorForPermanentlyDelete()
    alert.show()
  }

  /**
   * Runs the removal off the main thread, then finishes the activity on the main thread.
   */
  private fun onDelete() {
    object : AsyncTask<Void, Void, Void>() {
      override fun doInBackground(vararg params: Void): Void? {
          mProduct?.let {
            // mEan is overwritten with the sample EAN for samples, so every later step and any
            // later reader of mEan uses that value.
            mEan = if (it.isSample) it.sampleEan else it.ean
            val goneSuccessfulFile = Products.deleteLockerItem(activity, mEan)
            ShortcutActivity.removeIntent(activity, it)
            // Tells other library components which EAN was removed.
            val intent = Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT")
            intent.putExtra("com.lorvoro.lib.library.action.delete.product.ean", mEan)
            AndroidUtils.sendBroadcastForO(activity, intent)
            LocalyticsUtils.getInstance().libraryModifiedData.isSample = if (it.isSample) "Yes" else "No"
            LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.DISOWN, mEan, "NA", "NA", 0, 1, "NA")
            Log.d(TAG, "Deleting product " + it + ", file gone=" + goneSuccessfulFile)
            if (goneSuccessfulFile) {
              // Shelf entries are removed only when deleteLockerItem reports the file gone, and
              // the DAO is released right after.
              val dao = LibraryDao(activity, false)
              dao.deleteProductFromShelves(mEan)
              dao.release()
            }
          }
        return null
      }

      override fun onPostExecute(aVoid: Void?) {
        // Finishes even when mProduct was null and nothing was deleted.
        activity.finish()
        super.onPostExecute(aVoid)
      }
    }.execute()
  }

  /**
   * Out-of-range indexes give null instead of throwing: with three reviews, index 3 and index -1
   * both return null.
   */
  fun getCustomerReview (index : Int) : CustomReview? {
    return if (index < 0 || customerReviewsList.size <= index)
      null
    else
      customerReviewsList[index]
  }

  // Loads the user's own review first, then the remaining reviews excluding it
  fun fetchCustomerReviews(sortType : ReviewSortOrder, cloudRequestHandler : BnCloudRequestSvcManager) {
    // Any running fetch is cancelled first, so its cursor callback closes the cursor instead of
    // delivering results. The first task filters by customerId with no excluded id (-1).
    val promise = Promise.firstly {
      reviewSortType = sortType
      selfReview = null
      mGetCustomerReviewsTask?.cancel(true)
      // A new promise is set before the task starts, so this fetch's callbacks resolve it and the
      // chain waits on it.
      mGetSelfReviewListener.promise = Promise()
      mGetCustomerReviewsTask = GetCustomerReviewsTask(context.contentResolver, cloudRequestHandler, mEan, sortType, customerId, -1, mGetSelfReviewListener)
      mGetCustomerReviewsTask?.execute()
      mGetSelfReviewListener.promise
    }.then { selfReviewObj ->
      if (selfReviewObj is CustomReview)
        selfReview = selfReviewObj
      mGetCustomerReviewListener.promise = Promise()
      // The second task drops the customer filter and passes the self-review id, so the user's own
      // review is excluded from the general list.
      mGetCustomerReviewsTask = GetCustomerReviewsTask(context.contentResolver, cloudRequestHandler, mEan, sortType, null, selfReview?.reviewId ?: -1, mGetCustomerReviewListener)
      mGetCustomerReviewsTask?.execute()
      mGetCustomerReviewListener.promise
    }

    promise.done {
    }
    promise.`catch` {
    }
  }

  /**
   * Pages whichever task ran last: the self-review task while the first step is still running, the
   * general task after it.
   */
  fun fetchMoreReviews() {
    mGetCustomerReviewsTask?.fetchMoreResults()
  }

  /**
   * The listener first gets the current state and count, then every later change.
   */
  fun addReviewStateChangeListener (listener: OnReviewStateChangeListener) {
    listener.onStateChange(this.reviewLoadingState, this.totalReviewCount)
    this.reviewStateChangeListener.add(listener)
  }

  /**
   * Resolves with the review at cursor position 0 but never sets Success, so the state stays
   * InProgress until the second step finishes.
   */
  private val mGetSelfReviewListener = object : GetCustomerReviewsTask.Listener() {
    override fun onCursorObtained(task: GetCustomerReviewsTask, cursor: Cursor?) {
      // A cancelled task's cursor is closed. Its chain keeps the promise that was replaced, so the
      // chain stops there and the newer fetch's promise is left alone.
      if (task.isCancelled) {
        cursor?.close()
      } else {
        val customReview = CustomReview.fromCursor(cursor, 0)
        cursor?.close()
        promise.resolve(customReview)
      }
    }

    override fun onPreCloudFetch(task: GetCustomerReviewsTask) {
      reviewLoadingState = ProductDetailsUtil.ReviewsLoadingState.InProgress
    }

    // A cancelled task's error is ignored, so a stale failure cannot set Error or reject the newer
    // fetch's promise.
    override fun onError(task: GetCustomerReviewsTask, error: CloudRequestError?) {
      if (task.isCancelled) return
      reviewLoadingState = ProductDetailsUtil.ReviewsLoadingState.Error
      promise.reject(error)
    }

    override fun onPreExecute(task: GetCustomerReviewsTask) {
      reviewLoadingState = ProductDetailsUtil.ReviewsLoadingState.InProgress
    }
  }

  /**
   * Builds the review list for the second step and marks the load finished.
   */
  private val mGetCustomerReviewListener = object : GetCustomerReviewsTask.Listener() {
    override fun onCursorObtained(task: GetCustomerReviewsTask, cursor: Cursor?) {
      if (task.isCancelled) {
        cursor?.close()
      } else {
        // The count is stored before the state changes, so the Success notification carries the
        // new total.
        totalReviewCount = task.totalReviewCount
        // The list is rebuilt from each delivered cursor, and rows that fromCursor returns null
        // for are not added.
        customerReviewsList.clear()
        val count = cursor?.count ?: 0
        for (index in 0..count) {
          CustomReview.fromCursor(cursor, index)?.let { customerReviewsList.add(it) }
        }
        cursor?.close()
        // Success is set only after the list is filled, so listeners that call getCustomerReview
        // see the new reviews.
        reviewLoadingState = ProductDetailsUtil.ReviewsLoadingState.Success
        promise.resolve(null)
      }
    }

    override fun onPreCloudFetch(task: GetCustomerReviewsTask) {
      reviewLoadingState = ProductDetailsUtil.ReviewsLoadingState.InProgress
    }

    override fun onError(task: GetCustomerReviewsTask, error: CloudRequestError?) {
      if (task.isCancelled) return
      reviewLoadingState = ProductDetailsUtil.ReviewsLoadingState.Error
      promise.reject(error)
    }

    override fun onPreExecute(task: GetCustomerReviewsTask) {
      reviewLoadingState = ProductDetailsUtil.ReviewsLoadingState.InProgress
    }
  }

  /**
   * Gets the loading state and the total review count on each change.
   */
  interface OnReviewStateChangeListener {
    fun onStateChange(state : ProductDetailsUtil.ReviewsLoadingState, reviewCount : Int)
  }

  /**
   * Inner, so that after the archive work it can refresh the controller's buttons and action bar.
   */
  inner class ArchiveTask constructor(activity: Activity, product: Product, private val mIsArchived: Boolean) : ArchiverTask(activity, product, mIsArchived, null) {

    override fun onPostExecute(result: Int?) {
      super.onPostExecute(result)

      if (mButtons != null) {
        mButtons!!.update(productHolder, mProfileData)

        // A refresh is requested only after archiving, not after unarchiving.
        if (mIsArchived && mButtons!!.buttonActionListener != null) {
          mButtons!!.buttonActionListener!!.requestRefresh()
        }
      }

      // update action bar buttons
      updateActionBar()
    }
  }

  /**
   * Passes each base-class callback to the listener along with the task itself, so the listener
   * can check isCancelled; with a null listener, callbacks are dropped.
   */
  class GetCustomerReviewsTask constructor(resolver: ContentResolver?,
                                          requestHandlerMgr: BnCloudRequestSvcManager?,
                                          ean: String?,
                                          sortOrder: ReviewSortOrder?,
                                          customerId: String?,
                                          selfReviewId: Int,
                                          private val mListener: Listener?)
    : AbstractGetCustomReviewsTask(resolver, requestHandlerMgr, ean, sortOrder, customerId, selfReviewId) {

    override fun onPreCloudFetch() {
      mListener?.onPreCloudFetch(this)
    }

    override fun onCursorObtained(cursor: Cursor?) {
      mListener?.onCursorObtained(this, cursor)
    }

    override fun onError(cloudRequestError: CloudRequestError?) {
      mListener?.onError(this, cloudRequestError)
    }

    override fun onPreExecute() {
      mListener?.onPreExecute(this)
    }

    /**
     * Every default method throws, so a subclass must override all four callbacks. Each fetch gives
     * the listener a new promise.
     */
    open class Listener {
      /**
       * Replaced before each fetch so that resolve and reject reach the chain waiting on this
       * step.
       */
      var promise : Promise<Any> = Promise()
      open fun onPreCloudFetch(task: GetCustomerReviewsTask) {
        throw NullPointerException()
      }

      open fun onError(task: GetCustomerReviewsTask, error: CloudRequestError?) {
        throw NullPointerException()
      }

      open fun onCursorObtained(task: GetCustomerReviewsTask, cursor: Cursor?) {
        throw NullPointerException()
      }

      open fun onPreExecute(task: GetCustomerReviewsTask) {
        throw NullPointerException()
      }

    }
  }
}

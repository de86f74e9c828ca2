/*
 * Shows a purchase confirmation dialog for one product and then starts the purchase or finishes
 * with a cancelled result. The product comes from the launching intent. If it is already loaded,
 * checking starts at once; otherwise it starts after the superclass calls onProductLoaded. A
 * background library query checks whether the title is already owned. Its answer either opens a
 * web purchase or builds the dialog through buildConfirmDialog and createContentView, where the
 * buttons route to confirmPurchase or a cancelled result. The dialog field holds the one visible
 * dialog: it is replaced on each show, cleared on dismiss and dismissed in onDestroy.
 */
package com.lorvoro.lib.shop.common

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import async.Promise

import com.bn.nook.cloud.purchase.PurchaseManager

import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.ParcelableProduct
import com.bn.nook.reader.activities.ReaderActivity
import com.bn.nook.reader.lib.util.ReaderApplication
import com.bn.nook.util.AppSettingsUtils
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.DateTextUtils
import com.bn.nook.util.DeviceUtils
import com.bn.nook.util.LegalTerms
import com.lorvoro.lib.shop.AbstractProductBasedActivity
import com.lorvoro.library.common.dao.LibraryDao
import com.lorvoro.productview.BadgeInfo
import com.lorvoro.productview.ProductView2
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.LocalyticsUtils
import com.lorvoro.view.NookDialog
import com.lorvoro.view.SafeToast

import membership.RewardsManager
import membership.SubscriptionManager

import java.lang.ref.WeakReference

import com.lorvoro.styleutils.NookStyle

import datetime.Dates

import com.lorvoro.app.lib.R.color as ColorRes2
import com.lorvoro.app.lib.R.drawable as DrawableRes2
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2

open class PurchaseConfirmDialogActivity : AbstractProductBasedActivity() {
    /**
     * The dialog now on screen, or null. Each new dialog dismisses the old one first, and its
     * dismiss listener sets this back to null.
     */
    private var dialog: NookDialog? = null

    private fun createContentView(): View {
        // Inflates with no parent, so the root view comes back as the NestedScrollView itself,
        // ready to hand to the dialog builder.
        val layoutInflater = getSystemService("layout_inflater") as LayoutInflater?
        val nestedScrollView = layoutInflater!!.inflate(
            LayoutRes2.purchase_confirm_dialog,
            null as ViewGroup?
        ) as NestedScrollView
        // On phones the minimum width is 90% of the visible window frame. For example, a 1080 px
        // wide frame gives 972 px.
        if (DeviceUtils.isPhone()) {
            val rect = Rect()
            this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect)
            nestedScrollView.setMinimumWidth((rect.width().toFloat() * 0.9f).toInt())
        }
        val confirmPurchaseTitleView = nestedScrollView.findViewById<TextView>(
            IdRes2.confirm_purchase_title
        )
        // The heading fills one format slot with the audiobook label, or with the ebook label for
        // every other product type.
        if (this.product!!.isAudiobook()) {
            confirmPurchaseTitleView.setText(
                this.getString(
                    StringRes2.purchase_confirm_title,
                    *arrayOf<Any?>(this.getString(StringRes2.audiobook_label))
                )
            )
        } else {
            confirmPurchaseTitleView.setText(
                this.getString(
                    StringRes2.purchase_confirm_title,
                    *arrayOf<Any?>(
                        this.getString(
                            StringRes2.ebook
                        )
                    )
                )
            )
        }
        // The subtotal and the confirm message both use the same price text, which can be free,
        // issue, credit or regular price.
        val subtotalArgs = arrayOfNulls<Any>(1)
        val price = this.getPriceText()
        val subtotalView = nestedScrollView.findViewById<TextView>(
            IdRes2.subtotal_view
        )
        val subtotalRes = StringRes2.subtotal
        subtotalArgs[0] = price
        subtotalView.setText(this.getString(subtotalRes, *subtotalArgs))
        val confirmPurchaseMsgView = nestedScrollView.findViewById<TextView>(
            IdRes2.confirm_purchase_msg
        )
        val srcString = this.getString(
            StringRes2.audiobooks_purchase_confirm_message,
            *arrayOf<Any>(price)
        )
        val text2 = SpannableString(srcString)
        // Bolds the first place the price text appears in the message. Flag 33 is
        // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge is not bolded.
        val startIndex = srcString.indexOf(price)
        text2.setSpan(
            NookStyle.createTypefaceSpan("Lato", 1),
            startIndex,
            startIndex + price.length,
            33
        )
        confirmPurchaseMsgView.setText(text2)
        val coverView = nestedScrollView.findViewById<ProductView2>(
            IdRes2.cover_view
        )
        // The cover is bound with its badge hidden.
        coverView.bind(
            BadgeInfo.Builder()
                .hideBadge()
                .create(this.product!!)
        )
        val titleView = nestedScrollView.findViewById<TextView>(
            IdRes2.title_view
        )
        titleView.setText(this.product!!.getTitle() as CharSequence)
        val authorView = nestedScrollView.findViewById<TextView>(
            IdRes2.author_view
        )
        // First and last name joined by one space.
        authorView.setText((this.product!!.getMainAuthorFirstName() + " " + this.product!!.getMainAuthorLastName()) as CharSequence)
        val productTypeView = nestedScrollView.findViewById<TextView>(
            IdRes2.product_type_view
        )
        // The product-type icon is chosen from the loaded product and rescaled to a 40×40 px
        // bitmap with filtering, then placed left of the text with 12 px padding.
        val drawable =
            this.getResources().getDrawable(if (this.getLoadedProduct().isAudiobook()) DrawableRes2.ic_product_audiobook else DrawableRes2.ic_product_ebook) as BitmapDrawable
        val size = 40
        val drawable2 = BitmapDrawable(
            this.getResources(),
            Bitmap.createScaledBitmap(drawable.getBitmap(), size, size, true)
        )
        productTypeView.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null)
        productTypeView.setCompoundDrawablePadding(12)
        this.setProductTypeText(productTypeView)
        val rewardsBannerLayout = nestedScrollView.findViewById<FrameLayout>(
            IdRes2.rewards_banner_layout
        )
        val creditBannerLayout = nestedScrollView.findViewById<FrameLayout>(
            IdRes2.credit_banner_layout
        )
        // Preorders also show a warning with the formatted publication date. The text is trimmed
        // before it is shown.
        if (this.product!!.isPreorder()) {
            val warningMessageView = nestedScrollView.findViewById<TextView>(IdRes2.warning_message_view)
            val releaseDateText = this.getString(
                StringRes2.audiobooks_purchase_confirm_preorder_warning,
                *arrayOf<Any?>(
                    DateTextUtils.formatDate(this.product!!.getPublicationDate())
                )
            ) as CharSequence
            warningMessageView.text = releaseDateText.trim().toString()
            warningMessageView.visibility = View.VISIBLE
        }
        // Credit purchases show the credit banner and hide the rewards banner. The rewards block
        // below skips credit purchases, so the two banners never both get set.
        if (this.isCreditPurchase()) {
            val creditCount = SubscriptionManager.getSubscription(this).getCreditCount()
            // Exactly one credit uses the singular string. For example, 0 or 3 credits use the
            // plural one.
            val creditsAvailable =
                if (creditCount == 1)
                    String.format(this.getResources().getString(StringRes2.credit_available), creditCount)
                else
                    String.format(this.getResources().getString(StringRes2.credits_available), creditCount)
            val subs = SubscriptionManager.getSubscription(this)
            // The credit count and next credit date are written into the banner only for an ACTIVE
            // subscription. Other statuses leave the banner text as inflated, but the layout is
            // still made visible.
            if (subs.getStatus() == "ACTIVE") {
                val nextCycle = Dates.formatDate(this, subs.getNextCreditDate(), false, true)
                val creditBannerView = nestedScrollView.findViewById<TextView>(IdRes2.credit_banner)
                // On tablets the next-credit text follows on the same line after a space; on other
                // devices it starts a new line.
                val creditBannerText =
                    if (DeviceUtils.isTablet())
                        creditsAvailable + " " + this.getResources().getString(StringRes2.audiobook_pdp_next_credit, *arrayOf<Any?>(nextCycle))
                    else
                        creditsAvailable + "\n" + this.getResources().getString(StringRes2.audiobook_pdp_next_credit, *arrayOf<Any?>(nextCycle))
                val creditSpannable = SpannableString(creditBannerText)
                // StyleSpan(1) is Typeface.BOLD. The bold runs from offset 8 to the end of the
                // credit count text.
                creditSpannable.setSpan(
                    StyleSpan(1),
                    8,
                    creditsAvailable.length,
                    33
                )
                creditBannerView.text = creditSpannable
            }
            creditBannerLayout.setVisibility(View.VISIBLE)
            rewardsBannerLayout.setVisibility(View.GONE)
        }
        val legalTermsView = nestedScrollView.findViewById<TextView>(
            IdRes2.legal_terms_view
        )
        // The footnote links to the terms of use and the privacy policy, styled in mid grey.
        LegalTerms.configureTextViewWithLinks(
            this,
            legalTermsView,
            StringRes2.audiobook_purchase_confirm_footnote,
            LegalTerms.TermsAndConditionsOfUse,
            LegalTerms.PrivacyPolicy
        )
        legalTermsView.setLinkTextColor(this.getColor(ColorRes2.mid_grey))
        val cancelButton = nestedScrollView.findViewById<Button>(
            IdRes2.cancel_button
        )
        val dialogActivity = this
        cancelButton.setOnClickListener { view -> onCancelClicked(dialogActivity, view) }
        val confirmButton = nestedScrollView.findViewById<Button>(
            IdRes2.confirm_button
        )
        confirmButton.setOnClickListener { view -> onConfirmClicked(dialogActivity, view) }
        val rewardsBannerView =
            nestedScrollView.findViewById<TextView>(IdRes2.rewards_banner)
        // The rewards banner needs rewards enabled, purchases not disabled on the device, and no
        // credit purchase. If neither banner path runs, both layouts keep their inflated
        // visibility.
        if (RewardsManager.isRewardsEnabled(this) && !DeviceUtils.purchaseDisabled() && !isCreditPurchase()) {
            // The HTML banner is reduced to plain text so that the subscriptions-exclusion string
            // can be removed by a plain, case-sensitive replace.
            val rewardsBannerText = Html.fromHtml(RewardsManager.getRewardsBannerHtml(this)).toString()
            val scopeBannerText = this.getResources()
                .getString(StringRes2.excludes_subscriptions)
            val resolvedRewardsBannerText = rewardsBannerText.replace(
                scopeBannerText,
                "",
                false
            )
            rewardsBannerView.text = resolvedRewardsBannerText
            rewardsBannerView.visibility = View.VISIBLE
            rewardsBannerLayout.setVisibility(View.VISIBLE)
            creditBannerLayout.setVisibility(View.GONE)
        }
        return nestedScrollView
    }

    private fun onCancelClicked(
        dialogActivity: PurchaseConfirmDialogActivity,
        view: View
    ) {
        // Result code 0 is Activity.RESULT_CANCELED, returned with the same intent that started
        // this activity.
        dialogActivity.setResult(0, dialogActivity.intent)
        dialogActivity.finish()
    }

    private fun onConfirmClicked(
        dialogActivity: PurchaseConfirmDialogActivity,
        view: View
    ) {
        // The Boolean that confirmPurchase returns is ignored here.
        dialogActivity.confirmPurchase()
    }

    /**
     * Counts as inline only when the reader activity is a ReaderActivity with a book open. Any
     * other activity, or none, gives false.
     */
    private fun isInlinePurchase(): Boolean {
        val readerActivity = ReaderApplication.getReaderActivity()
        val activity = if (readerActivity is ReaderActivity) readerActivity as ReaderActivity else null
        val opened = activity?.isBookOpen() ?: false
        return opened
    }

    /**
     * Title and author are the key for the library ownership check. The returned promise completes
     * on the main thread after the background task finishes.
     */
    private fun createPurchasePromise(
        dialogActivity: PurchaseConfirmDialogActivity
    ): Promise<Boolean> {
        val title = dialogActivity.product!!.getTitle()
        val author = dialogActivity.product!!.getAuthor()
        return PurchaseAvailabilityTask.queryPurchased(
            dialogActivity,
            title,
            author
        )
    }

    private fun onPurchaseQueryResult(
        dialogActivity: PurchaseConfirmDialogActivity,
        result: Boolean?
    ) {
        // Paid products go to the web purchase flow when the device allows it, and the confirm
        // dialog is then never built. Free products, or devices without web purchase, get the
        // dialog.
        if (DeviceUtils.isPurchaseEnableViaWeb() && !dialogActivity.product!!.isFree()) {
            PurchaseManager.launchWebPurchase(
                dialogActivity,
                dialogActivity.getProductType(),
                dialogActivity.product
            )
        } else {
            // The ownership flag is passed through to buildConfirmDialog. This class's own version
            // does not read it; subclasses can.
            dialogActivity.showConfirmDialog(result!!)
        }
    }

    private fun onPurchaseQueryFailed(
        dialogActivity: PurchaseConfirmDialogActivity,
        error: Any?
    ) {
        dialogActivity.showErrorAndFinish()
    }

    private fun setProductTypeText(productTypeView: TextView) {
        val product = this.getLoadedProduct()
        // No loaded product gives an empty label.
        if (product == null) {
            productTypeView.text = ""
            return
        }
        // The first matching type wins. For example, a product that is both kids and comic is
        // labelled as kids.
        productTypeView.setText(
            if (product.isAudiobook()) StringRes2.product_type_audiobook
            else if (product.isKids()) StringRes2.product_type_kids
            else if (product.isComic()) StringRes2.product_type_comic
            else if (product.isMagazine()) StringRes2.product_type_magazine
            else if (product.isNewspaper()) StringRes2.product_type_newspaper
            else if (product.isSideloaded()) StringRes2.product_type_sideload
            else StringRes2.product_type_book
        )
    }

    /**
     * A missing or unloaded product, or any exception while building the content, shows the
     * general error toast and finishes instead of showing a dialog.
     */
    private fun showConfirmDialog(alreadyPurchased: Boolean) {
        if (this.product == null || !this.product!!.isLoaded()) {
            this.showErrorAndFinish()
        } else {
            val dialogBuilder = NookDialog.Builder(this)
            try {
                this.buildConfirmDialog(dialogBuilder, alreadyPurchased)
            } catch (e: Exception) {
                Log.d("PurchaseConfirmDialogActivity", "showConfirmDialog: $e")
                this.showErrorAndFinish()
                return
            }
            dialogBuilder.setCancelable(true)
            val dialogActivity = this
            // Cancelling by back press or by touching outside the dialog ends the activity with a
            // cancelled result, just like the cancel button.
            dialogBuilder.setOnCancelListener { di -> finishOnDialogCancel(dialogActivity, di) }
            // Dismisses any earlier dialog before replacing the reference, so only one confirm
            // dialog is shown.
            this.dialog?.dismiss()
            this.dialog = dialogBuilder.create()
            this.dialog?.setCanceledOnTouchOutside(true)
            this.dialog?.setOnDismissListener { di -> clearDialogReference(dialogActivity, di) }
            this.dialog?.show()
        }
    }

    private fun finishOnDialogCancel(
        dialogActivity: PurchaseConfirmDialogActivity,
        di: DialogInterface
    ) {
        dialogActivity.setResult(0, dialogActivity.intent)
        dialogActivity.finish()
    }

    private fun clearDialogReference(
        dialogActivity: PurchaseConfirmDialogActivity,
        di: DialogInterface
    ) {
        dialogActivity.dialog = null
    }

    /**
     * Every failure path ends here: a toast, then finishing the activity.
     */
    private fun showErrorAndFinish() {
        SafeToast.makeText(this, StringRes2.dialog_error_general_msg, 1).show()
        this.finish()
    }

    /**
     * Does nothing while the superclass loads the product, so no loading state is shown.
     */
    override fun onLoadingStarted() {
    }

    override fun onProductRetrievalError() {
        Log.d("PurchaseConfirmDialogActivity", "onErrorRetrievingProduct")
        this.showErrorAndFinish()
    }

    /**
     * Reached when the product was not already loaded in onCreate; from here the flow is the same
     * as the direct path.
     */
    override fun onProductLoaded() {
        Log.d("PurchaseConfirmDialogActivity", "load product complete")
        this.loadProductAndConfirm()
    }

    /**
     * Returns false only when the network check fails. In both cases the dialog is dismissed and
     * the activity finishes, so a failed network check also closes the dialog.
     */
    open fun confirmPurchase(): Boolean {
        var ready = true
        if (AppSettingsUtils.ensureNetworkOrPrompt(this)) {
            // Records the purchase details for analytics before the purchase intent is launched.
            LocalyticsUtils.getInstance().purchaseData.setData(this.getProductType(), this.product!!.getAuthor(), this.product!!.getPublisher(), this.product!!.getTitle(), this.product!!.getFormattedPrice(this), this.product!!.getPrice(), this.product!!.getProductType(), this.product!!.getCurrencyCode())
            AnalyticsManager.getInstance().pdpData.mBuySelected = true
            Log.d("PurchaseConfirmDialogActivity", "clickConfirm: Is it an inline purchase? " + this.isInlinePurchase())
            // While a book is open in the reader, the product is marked not to launch after
            // purchase. Otherwise it is marked to launch.
            if (this.isInlinePurchase()) this.product!!.setLaunchAfterPurchase(false)
            else this.product!!.setLaunchAfterPurchase(true)
            CommonLaunchUtils.launchPurchaseIntent(this, this.getProductType(), this.product, isCreditPurchase())
            ready = true
        } else {
            ready = false
        }
        this.dialog?.dismiss()
        this.finish()
        return ready
    }

    /**
     * Checks run in order: free, then issue, then credit, then regular price. For example, a free
     * product in a credit purchase still shows the free price text.
     */
    protected fun getPriceText(): String {
        return if (this.product!!.isFree()) {
            this.getString(StringRes2.purchase_confirm_free_price)
        } else if (this.product!!.isIssue()) {
            this.product!!.getFormattedIssuePrice(this)
        } else if (this.isCreditPurchase()) {
            this.product!!.getCreditString(this, this.product!!.getCreditPrice())
        } else {
            this.product!!.getFormattedPrice(this)
        }
    }

    /**
     * Starts the ownership query. A Boolean answer goes on to onPurchaseQueryResult, and the error
     * path goes to onPurchaseQueryFailed, which shows the error toast and finishes.
     */
    fun loadProductAndConfirm() {
        val dialogActivity = this
        Promise
            .create { this.createPurchasePromise(dialogActivity) }
            .thenApply { value -> this.onPurchaseQueryResult(dialogActivity, value) }
            .setConsumer { error -> this.onPurchaseQueryFailed(dialogActivity, error) }
    }

    /**
     * The hook subclasses override to build a different dialog. An exception thrown here is caught
     * by showConfirmDialog and leads to the error toast.
     */
    protected open fun buildConfirmDialog(builder: NookDialog.Builder, alreadyPurchased: Boolean) {
        builder.setView(this.createContentView())
    }

    /**
     * Only a product that arrives already loaded starts the flow here. Otherwise onProductLoaded
     * starts it once the superclass has loaded the product.
     */
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        val intent = this.getIntent()
        val bundle = intent?.extras
        this.product = bundle?.getParcelable<ParcelableProduct>("product_details_product")
        if (this.product != null && this.product!!.isLoaded()) {
            this.loadProductAndConfirm()
        }
    }

    /**
     * Dismisses the dialog so its window is not left attached to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.dialog?.dismiss()
        this.dialog = null
    }

    /**
     * Fetching from the cloud is skipped when the intent already supplied a loaded product.
     */
    override fun loadProductFromCloud() {
        if (this.product == null || !this.product!!.isLoaded()) {
            super.loadProductFromCloud()
            Log.d("PurchaseConfirmDialogActivity", "load product from cloud")
        }
    }

    // Asks the local library in the background whether the title is already owned.
    class PurchaseAvailabilityTask(
        context: Context,
        private val title: String,
        private val author: String,
        private val promise: Promise<Boolean>
    ) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Held weakly so the background query does not keep the activity alive. If the activity is
         * collected, the query is skipped.
         */
        private val contextRef: WeakReference<Context>

        init {
            this.contextRef = WeakReference(context)
        }

        /**
         * Returns null when the context is gone or the library lookup throws. Otherwise it returns
         * whether the title and author are found as purchased.
         */
        override fun doInBackground(vararg params: Void?): Boolean? {
            val context = contextRef.get()
            return if (context != null)
                try {
                    LibraryDao(context, false).isContentPurchased(title, author)
                } catch (e: Exception) {
                    Log.d("PurchaseConfirmDialogActivity", "queryIfContentIsAlreadyPurchased with Exception. " + e.message)
                    null
                }
            else null
        }

        /**
         * Nothing is delivered if the context is gone, so the promise stays pending. A non-null
         * result is posted; a null one is delivered as null.
         */
        override fun onPostExecute(result: Boolean?) {
            if (contextRef.get() != null) if (result != null)
                promise.postResult(result)
            else
                promise.deliver(null)
        }

        companion object {
            /**
             * Starts the task on AsyncTask's default executor and returns the promise at once,
             * before the query runs.
             */
            fun queryPurchased(context: Context, title: String, author: String): Promise<Boolean> {
                val promise = Promise<Boolean>()
                PurchaseAvailabilityTask(context, title, author, promise).execute(*arrayOfNulls<Void>(0))
                return promise
            }
        }
    }

    companion object
}

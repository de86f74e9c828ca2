/*
 * Shows an out-of-credit dialog for an audiobook and decides which choices to offer. onCreate
 * fills the title and a description that includes the credit usage date. It then either shows
 * buy-or-cancel options at once, or connects to CloudRequestService. It shows the options at once
 * when the account is not upgrade-eligible, the profile is restricted, or the service can't be
 * reached. Once connected, the handler is stored and a SubscriptionOptionsRequest runs with this
 * activity as listener. Its response offers a two-credit upgrade or buying the book, and its error
 * hands off to AudiobookErrorDialogActivity. Every choice finishes the activity, and onDestroy
 * releases the service handle.
 */
package com.lorvoro.lib.shop.productdetails

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bn.cloud.CloudRequestService
import com.bn.gpb.account.GpbAccount
import com.bn.nook.app.NookApplication
import com.bn.nook.model.product.ParcelableProduct
import com.bn.nook.util.CommonLaunchUtils
import com.lorvoro.lib.settings.AudiobookErrorDialogActivity
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.AnalyticsTypes
import com.lorvoro.view.NookButtonBar
import account.AccountInfo
import com.lorvoro.cloudcall.CloudRequestError
import fonts.FontLoader
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import app.model.ProfileHelper
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as StringRes2
import com.bn.cloud.ServiceUnavailableException as ServiceException
import subscription.SubscriptionOptionsRequest

class AudiobooksProductDetailsErrorDialogActivity : AppCompatActivity(), CloudRequestService.ServiceListener,
    SubscriptionOptionsRequest.Listener {
    /**
     * Views are looked up on first access, so none may be read before setContentView in onCreate;
     * each is nullable and every use goes through a safe call.
     */
    private val progressBar: ProgressBar? by lazy { findViewById(IdRes2.indeterminate_bar) }
    private val errorInfoLayout: ViewGroup? by lazy {
        findViewById(
            IdRes2.pdp_error_info_layout
        )
    }
    private val titleView: TextView? by lazy { findViewById(IdRes2.audiobooks_pdp_error_title) }
    private val descriptionView: TextView? by lazy {
        findViewById(
            IdRes2.audiobooks_pdp_error_description
        )
    }
    private val extraDescriptionView: TextView? by lazy {
        findViewById(IdRes2.audiobooks_pdp_extra_error_description)
    }
    private val radioButtonContainer: ViewGroup? by lazy { findViewById(IdRes2.radio_button_container) }
    private val radioButton0: RadioButton? by lazy { findViewById(IdRes2.radio_button_0) }
    private val radioButton1: RadioButton? by lazy { findViewById(IdRes2.radio_button_1) }
    private val buttonBar: NookButtonBar? by lazy { findViewById(IdRes2.button_bar) }
    /**
     * Read from the launching intent's "product_details_product" extra in onCreate; when absent it
     * stays null and the EAN check in showErrorOptions sees an empty value.
     */
    private var product: ParcelableProduct? = null
    /**
     * Set in onServiceConnectedBnCloudRequestSvc and cleared only by releaseCloudRequestService,
     * which onDestroy calls.
     */
    private var cloudRequestService: CloudRequestService? = null
    private val creditManager by lazy { AccountInfo.getInstance(this) }
    private val dateFormatPattern = "MM/dd/yyyy"
    /**
     * Built with the device's default locale and used to stamp today's date into the upgrade
     * option text.
     */
    private val dateFormat = SimpleDateFormat(dateFormatPattern)

    companion object {
        private const val TAG = "AudiobooksPDPDialog"
    }

    /**
     * The finally block clears the field even when release throws, so a second call does nothing.
     */
    private fun releaseCloudRequestService() {
        cloudRequestService?.let {
            try {
                it.release()
            } catch (e: Exception) {
                Log.e(TAG, Log.getStackTraceString(e))
            } finally {
                cloudRequestService = null
            }
        }
    }

    /**
     * Fallback screen used when no upgrade can be offered, whether because of eligibility, a
     * restricted profile, a service failure or too few plans in the response.
     */
    private fun showErrorOptions() {
        errorInfoLayout?.visibility = View.VISIBLE
        // If the EAN for an audiobook exists, offer to buy it; otherwise only cancelling is offered.
        if (!TextUtils.isEmpty(product?.audioRetailEan)) {
            extraDescriptionView?.let { it.text = getString(StringRes2.audiobooks_pdp_error_no_upgrade_credit_eligible) }
            buttonBar?.let {
                it.setButtonPositive(
                    getString(
                        StringRes2.btn_buy_for_price,
                        product?.getListPriceAsFormattedCurrency(this)
                    )
                )
                it.setButtonPositiveOnClickListener { v -> onBuyClicked(v) }
                it.setButtonNegative(StringRes2.btn_cancel)
                it.setButtonNegativeOnClickListener { v -> onNegativeClicked(v) }
            }
        } else {
            extraDescriptionView?.visibility = View.GONE
            buttonBar?.let {
                it.setButtonPositive(StringRes2.btn_cancel)
                it.setButtonPositiveOnClickListener { v -> onCancelClicked(v) }
            }
        }
        // Both branches hide the plan choice, since there is nothing to pick between here.
        radioButtonContainer?.visibility = View.GONE
    }

    /**
     * Hands the retail audiobook EAN and the product to the purchase flow, then closes this
     * dialog.
     */
    private fun onBuyClicked(view: View) {
        CommonLaunchUtils.launchPurchaseWithBundle(this, product?.audioRetailEan, product, null)
        finish()
    }

    private fun onNegativeClicked(view: View) {
        finish()
    }

    private fun onCancelClicked(view: View) {
        finish()
    }

    /**
     * This activity finishes right after launching, so the error dialog takes its place on screen
     * with the shared subscription error title.
     */
    private fun launchErrorDialog(message: String) {
        val launchIntent = Intent(this, AudiobookErrorDialogActivity::class.java)
        launchIntent.putExtra("title", getString(StringRes2.audiobook_subscription_error_title))
            .putExtra("message", message)
        startActivityForResult(launchIntent, 1520)
        finish()
    }

    /**
     * With the first option checked, the two-credit plan's EAN and price are packed under the
     * settings extra keys and returned to the caller as RESULT_OK. Otherwise the book is bought
     * with its retail EAN. Either way the dialog closes.
     */
    private fun onUpgradeClicked(twoCreditEan: String, twoCreditPrice: Float, view: View) {
        if (true == radioButton0?.isChecked) {
            val purchasingInfo = Bundle()
            purchasingInfo.putString("com.lorvoro.lib.settings.extra.ean", twoCreditEan)
            purchasingInfo.putFloat("com.lorvoro.lib.settings.extra.subscription.price", twoCreditPrice)
            purchasingInfo.putInt("com.lorvoro.lib.settings.extra.number.of.credits", 2)
            purchasingInfo.putInt("com.lorvoro.lib.settings.extra.caller", 0)
            val data = Intent()
            data.putExtra("com.lorvoro.lib.settings.extra.purchasing.info", purchasingInfo)
            setResult(RESULT_OK, data)
        } else {
            CommonLaunchUtils.launchPurchaseWithBundle(this, product?.audioRetailEan, product, null)
        }
        finish()
    }

    private fun onCancelUpgradeClicked(view: View) {
        finish()
    }

    /**
     * A failed subscription options request replaces this dialog with the generic error dialog
     * carrying the options error message.
     */
    override fun handleSubscriptionOptionsError(error : CloudRequestError?) {
        Log.e(TAG, "handleSubscriptionOptionsError: $error")
        val launchMessage = getString(StringRes2.credit_subscription_options_error)
        launchErrorDialog(launchMessage)
    }

    /**
     * Called after the request started in onServiceConnectedBnCloudRequestSvc finishes; the
     * spinner is hidden first in every case.
     */
    override fun handleSubscriptionOptionsResponse(subscriptionOptionsResponse : GpbAccount.CreditSubscriptionOptionsResponseV1) {
        progressBar?.visibility = View.GONE
        // An upgrade needs at least a one-credit and a two-credit plan; with fewer entries only
        // the buy/cancel choices are shown.
        if (subscriptionOptionsResponse.masterDetailsList.size < 2) {
            Log.e(TAG, "handleSubscriptionOptionsResponse: Response has only 1-credit subscription details. Can't upgrade.")
            showErrorOptions()
            return
        }
        errorInfoLayout?.visibility = View.VISIBLE
        // The per-credit price is the two-credit price halved, rounded to two decimals and parsed
        // back; for example, 30.0 gives 15.0, then "15.00", then 15.0. Locale.US keeps the
        // separator a dot, so toFloat can parse it.
        val decimalFormat = DecimalFormat("00.00", DecimalFormatSymbols(Locale.US))
        // Find the Ean and price of the 2-credit subscription.
        val twoCreditEan: String
        val twoCreditPrice: Float
        // Only entry 0 is checked for a credit count of 2; otherwise entry 1 is taken as the
        // two-credit plan without checking its count.
        if (subscriptionOptionsResponse.getMasterDetails(0).numberOfCredits == 2) {
            twoCreditEan = subscriptionOptionsResponse.getMasterDetails(0).ean
            twoCreditPrice = subscriptionOptionsResponse.getMasterDetails(0).onlinePrice
        } else {
            twoCreditEan = subscriptionOptionsResponse.getMasterDetails(1).ean
            twoCreditPrice = subscriptionOptionsResponse.getMasterDetails(1).onlinePrice
        }
        // Find the 1 credit price
        val oneCreditPrice = decimalFormat.format(twoCreditPrice / 2).toFloat()
        // SimpleDateFormat accepts the Long millis as a Number.
        val currentDate = dateFormat.format(System.currentTimeMillis())
        val italicSpan = StyleSpan(Typeface.ITALIC)
        // Italicize the option text from character 109 to the end.
        val spannableString = SpannableString(
            getString(
                StringRes2.audiobooks_pdp_error_option_1, twoCreditPrice,
                oneCreditPrice, currentDate
            )
        )
        // The formatted option text must be at least 109 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        spannableString.setSpan(italicSpan, 109, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // When the account is not upgrade-eligible, the layout is shown here without radio texts
        // or button handlers being set.
        if (creditManager.isUpgradeEligible()) {
            AnalyticsManager.getInstance().tagScreen(this, AnalyticsTypes.ScreenType.UPGRADE)

            extraDescriptionView?.text = getString(StringRes2.audiobooks_pdp_error_out_of_credit_description_extra)
            radioButton0?.text = spannableString
            // Pre-selecting the upgrade means Select returns the two-credit plan unless the user
            // switches to buying the book.
            radioButton0?.isChecked = true
            radioButton1?.text = getString(
                StringRes2.audiobooks_pdp_error_option_2,
                product?.getListPriceAsFormattedCurrency(this)
            )
            buttonBar?.let {
                it.setButtonPositive(StringRes2.btn_select)
                // The lambda captures this response's EAN and price, so later clicks use these
                // values.
                it.setButtonPositiveOnClickListener { v ->
                    onUpgradeClicked(
                        twoCreditEan,
                        twoCreditPrice,
                        v
                    )
                }
                it.setButtonNegative(StringRes2.btn_cancel)
                it.setButtonNegativeOnClickListener { v -> onCancelUpgradeClicked(v) }
            }
        }
    }

    /**
     * Analytics is reported after the default back handling has run.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AnalyticsManager.reportSubscriptionViewed("AudiobooksPDPDialog", "Back Button", "NA")
    }

    /**
     * FontLoader is initialised before super.onCreate, ahead of any view inflation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        FontLoader.init(this)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes2.audiobooks_pdp_error_dialog_activity)
        product = intent.getParcelableExtra<ParcelableProduct>("product_details_product")
        var usageDate = creditManager.getCreditUsageDate()
        // Unlike the dateFormat field, this formatter uses an explicit default locale, but the
        // pattern is the same.
        var formattedDate = SimpleDateFormat(dateFormatPattern, Locale.getDefault()).format(usageDate)

        titleView?.text = getString(StringRes2.audiobooks_pdp_error_out_of_credit_title)
        descriptionView?.text = getString(StringRes2.audiobooks_pdp_error_out_of_credit_description, formattedDate)

        // If user isn't eligible for using upgrade credit, don't make request to get subscription options.
        if (!creditManager.isUpgradeEligible() || ProfileHelper.getProfile(this).isRestricted()) {
            // The spinner is hidden before the fallback options appear, because no response will
            // arrive to hide it.
            progressBar?.visibility = View.GONE
            showErrorOptions()
        } else {
            // The connect call is asynchronous; the handler arrives through
            // onServiceConnectedBnCloudRequestSvc. A ServiceException falls back to the buy/cancel
            // screen.
            try {
                CloudRequestService.connect(this, this)
                Log.d(TAG, "onResume: Made Request to BnCloudRequestSvcManager for handler")
            } catch (e: ServiceException) {
                Log.e(TAG, Log.getStackTraceString(e))
                progressBar?.visibility = View.GONE
                showErrorOptions()
            }
        }
    }

    /**
     * Releases the cloud service handle taken in onServiceConnectedBnCloudRequestSvc.
     */
    public override fun onDestroy() {
        super.onDestroy()
        releaseCloudRequestService()
    }

    public override fun onResume() {
        super.onResume()
    }

    /**
     * Stores the handler so onDestroy can release it, then starts the subscription options request
     * with this activity as its listener.
     */
    override fun onServiceConnectedBnCloudRequestSvc(handler: CloudRequestService) {
        Log.d(TAG, "onServiceConnectedBnCloudRequestSvc: Successful call; handler received")
        cloudRequestService = handler
        val request = SubscriptionOptionsRequest(handler, this)
        request.execute()
    }

    /**
     * Only logs; the stored handler is left for onDestroy to release.
     */
    override fun onServiceDisconnectedBnCloudRequestSvc() {
        Log.w(TAG, "onServiceDisconnectedBnCloudRequestSvc: Service disconnected")
    }

    /**
     * "App Close" is reported only when the app as a whole has left the foreground, not when
     * another screen of the app covers this one.
     */
    override fun onStop() {
        super.onStop()
        if (!NookApplication.isApplicationInForeground()) {
            AnalyticsManager.reportSubscriptionViewed("AudiobooksPDPDialog", "App Close", "NA")
        }
    }
}

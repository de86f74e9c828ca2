/*
 * Screen where the user rates a product with stars, writes a headline and review text, and submits
 * them as a WriteReview cloud request. The product's EAN comes either from saved state or from a
 * background product load. When that product has a valid companion edition, a book/audiobook
 * choice appears, and selectEan picks which EAN gets the review. Text and rating listeners keep
 * the character counters, the field text size and the Submit button's enabled state current. On
 * submit, ReviewPostHandler cleans both texts and encodes the protobuf request; on a success
 * status it records the rating for analytics and finishes with RESULT_OK after a short delay.
 */
package com.lorvoro.app.social.share

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import async.Promise

import com.bn.cloud.CloudRequestService
import com.bn.cloud.BnCloudRequest
import com.bn.gpb.community.CommunityRateReview.RatingValueV1
import com.bn.gpb.community.CommunityRateReview.WriteReviewRequestV2
import com.bn.gpb.community.CommunityRateReview.WriteReviewResponseV1
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.Products
import com.bn.nook.model.product.Products.isValidEan
import com.google.protobuf.InvalidProtocolBufferException
import com.lorvoro.app.social.common.CloudRequestActivity
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.styleutils.NookStyle
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.view.SafeToast

import fonts.FontLoader

import java.lang.ref.WeakReference

import com.lorvoro.app.lib.R

class RateAndReviewProductActivity : CloudRequestActivity() {

    companion object ReviewRequests {
        /**
         * Builds a GPB WriteReview version "2" request with 60L and HIGH priority, and always sets
         * both social posting flags to false. The float rating is truncated by toInt before the
         * enum lookup, so 4.5 becomes 4.
         */
        private fun encodeWriteReviewRequest(ean: String, headline: String, content: String, rating: Float): BnCloudRequest
        {
            Log.i("RateAndReviewProductActivity", "createWriteReviewRequest ean=$ean "+
                    "headline=$headline content=$content rating=$rating")
            val requestV2: WriteReviewRequestV2 = WriteReviewRequestV2.newBuilder()
                    .setEan(ean)
                    .setReviewHeadline(headline)
                    .setReviewText(content)
                    .setRating(RatingValueV1.valueOf(rating.toInt()))
                    .setPostToFacebook(false)
                    .setPostToTwitter(false)
                    .build()

            return BnCloudRequest(BnCloudRequest.Protocol.GPB, "WriteReview", "2",
                    requestV2.toByteArray(), 60L, BnCloudRequest.Priority.HIGH)
        }

        /**
         * Cleans user text before it is sent or written back into a field, and turns null into an
         * empty string. The steps run in order: non-ASCII characters are removed first, then
         * control and other invisible characters except carriage return, newline and tab, then
         * every dollar sign, and finally outer whitespace is trimmed. For example, "  café costs
         * $5  " becomes "caf costs 5".
         */
        private fun stripUnsafeChars(input: String?): String
        {
            return input
                ?. replace("[^\\x00-\\x7F]".toRegex(), "")      // non ASCII
                ?. replace("[\\p{Cntrl}&&[^\r\n\t]]".toRegex(), "") // remove invisible control characters except \r\n\t
                ?. replace("[\\p{C}&&[^\r\n\t]]".toRegex(), "")              // also other unicode invisible control chars
                ?. replace("\\$".toRegex(), "") // remove dollar signs
                ?. trim()
                ?: ""
        }
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; it is used to delay finishing after a successful post.
     */
    private val handler = Handler()
    /**
     * In this code the limits only feed the counter labels shown as count/max; nothing here cuts
     * input down to them.
     */
    private val headlineMaxLength by lazy { resources.getInteger(R.integer.rate_and_review_headline_max_length) }
    private val reviewMaxLength by lazy { resources.getInteger(R.integer.rate_and_review_review_max_length) }
    /**
     * Views are looked up lazily on first access, so they must not be read before setContentView
     * in onCreate. A lookup made earlier would cache null for good.
     */
    private val titleView: TextView? by lazy {  findViewById<TextView>(R.id.title_textview) }
    private val ratingBar: RatingBar? by lazy {  findViewById<RatingBar>(R.id.rating_bar) }
    private val headlineEdit: EditText? by lazy {  findViewById<EditText>(R.id.edit_headline) }
    private val headlineCount: TextView? by lazy {  findViewById<TextView>(R.id.headline_count) }
    private val reviewEdit: EditText? by lazy {  findViewById<EditText>(R.id.edit_review) }
    private val reviewCount: TextView? by lazy { findViewById<TextView>(R.id.review_count) }

    private val typeLayout: View? by lazy { findViewById<View>(R.id.type_layout) }
    private val bookRadio: RadioButton? by lazy { findViewById<RadioButton>(R.id.radio_book) }
    private val audiobookRadio: RadioButton? by lazy { findViewById<RadioButton>(R.id.radio_audiobook) }

    /**
     * EAN of the loaded product itself. Submit requires it, and it is the only field written to
     * saved state.
     */
    private var purchasedEan: String? = null
    /**
     * EAN of the companion edition, set only by a product load.
     */
    private var ean: String? = null
    /**
     * True when the loaded product is an audiobook, so purchasedEan holds the audiobook's EAN and
     * ean holds the companion's; selectEan uses it to map the radio buttons to EANs.
     */
    private var swapEans = false
    private val submitButton: View? by lazy { findViewById<View>(R.id.submit_button) }
    /**
     * One callback instance is reused for every Submit click.
     */
    private val requestHandler = ReviewPostHandler()

    private fun formatRatingDescription(score: Int): String{
        val format = getString(R.string.rating_stars_content_description)
        return String.format(format, score)
    }

    /**
     * An invalid or null EAN shows a not-found toast and closes the screen. Otherwise the EAN is
     * stored and the Submit state is rechecked.
     */
    private fun applyPurchasedEan(ean: String?) {
        if(!isValidEan(ean)){
            Log.e("RateAndReviewProductActivity", "Invalid info!")
            SafeToast.makeText(this, R.string.share_product_not_found, Toast.LENGTH_LONG).show()
            finish()
        } else {
            purchasedEan = ean
            updateSubmitEnabled()
        }
    }

    private fun updateReviewCountText(count: Int) {
        val text = "$count/$reviewMaxLength"
        reviewCount?.text = text
    }

    /**
     * Uses 12sp while the field is empty and 16sp once it has text.
     */
    private fun updateTextSize(textView: EditText?) {
        textView?.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            if (textView.text.isNullOrEmpty()) 12f else 16f
        )
    }

    private fun updateHeadlineCountText(count: Int) {
        val text = "$count/$headlineMaxLength"
        headlineCount?.text = text
    }

    /** enable Submit button if all necessary pieces of info exist */
    private fun updateSubmitEnabled() {
        // Submit needs a stored product EAN, a rating above zero, and a headline and review that
        // are not blank, so whitespace-only text keeps it disabled. Every listener that can change
        // one of these inputs calls this method.
        submitButton?.let { button ->
            val isEnabled = !purchasedEan.isNullOrEmpty()
                    && (ratingBar?.rating ?: 0f) > 0.0f
                    && !headlineEdit?.text.isNullOrBlank() && !reviewEdit?.text.isNullOrBlank()
            button.isEnabled = isEnabled
        }
    }

    private fun showTitle(title: String?) {
        titleView?.setText(title)
    }

    /** picks the EAN to review according to the selected format */
    private fun selectEan(): String? {
        // Example: an audiobook load sets swapEans to true, purchasedEan to the audiobook's EAN
        // and ean to the companion's. With the audiobook radio checked this returns purchasedEan,
        // and with the book radio checked it returns ean. An invalid companion EAN always yields
        // purchasedEan, and no checked radio yields null.
        val result: String? = when {
            !isValidEan(ean) -> {
                purchasedEan
            }
            true == audiobookRadio?.isChecked -> {
                if(swapEans) purchasedEan else ean
            }
            true == bookRadio?.isChecked -> {
                if(swapEans) ean else purchasedEan
            }
            else -> {
                null
            }
        }
        return result
    }

    /**
     * When purchasedEan was restored from saved state, it is checked again without a load, so ean
     * and swapEans keep their defaults and selectEan falls back to purchasedEan. Otherwise the EAN
     * from the intent is loaded in the background.
     */
    override fun loadProduct() {
        if (!purchasedEan.isNullOrEmpty()) {
            applyPurchasedEan(purchasedEan)
        } else {
            val productEan = intent.getStringExtra("product_details_ean")
            ProductLoadTask.startLoad(this, cloudRequestHandler, productEan).thenApply { product ->
                if (product != null && true == product.isValid()) {
                    applyPurchasedEan(product.getEan())
                    // swapEans is set before the radios below, so the radio that matches the
                    // loaded product's own format starts checked.
                    swapEans = product.isAudiobook()
                    ean = product.getCompanionProduct()?.ean
                    if(isValidEan(ean)){
                        typeLayout?.visibility = View.VISIBLE
                        bookRadio?.isChecked = !swapEans
                        audiobookRadio?.isChecked = swapEans
                    }
                } else {
                    applyPurchasedEan(null)
                }

                // The product is closed after its fields are copied out, on both the valid and the
                // invalid path; a null result skips the close.
                product?.close()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FontLoader.init(this)
        super.onCreate(savedInstanceState)


        setContentView(R.layout.rate_review_layout)
        if (!EpdUtils.isEpd()) {
            NookStyle.apply(this)
        }
        showTitle(intent.getStringExtra("product_details_title"))
        findViewById<View>(R.id.close_btn)?.setOnClickListener { finish() }
        ratingBar?.apply {
            // The initial star count comes from the intent and defaults to 0, which keeps Submit
            // disabled until the user picks a rating.
            val initialScore = intent.getIntExtra("extra_review_rate_score", 0)
            rating = initialScore.toFloat()
            contentDescription = formatRatingDescription(initialScore)
            // Each rating change refreshes the accessibility description with the truncated
            // whole-star count and rechecks Submit.
            setOnRatingBarChangeListener { _, rating, _ ->
                val newDescription = formatRatingDescription(rating.toInt())
                contentDescription = newDescription
                updateSubmitEnabled()
            }
        }
        updateHeadlineCountText(0)
        updateReviewCountText(0)


        headlineEdit?.apply {
            if (EpdUtils.isEpd()) {
                setBackgroundResource(R.color.transparent)
            }
            // Every edit refreshes the text size, the counter and the Submit state. The counter
            // uses the raw length, before any cleaning.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateTextSize(this@apply)
                    updateHeadlineCountText(s.length)
                    updateSubmitEnabled()
                }
                override fun afterTextChanged(s: Editable) = Unit
            })
            // Losing focus replaces the field's text with its cleaned form. setText fires the
            // watcher again, so the counter and the Submit state follow the cleaned text.
            setOnFocusChangeListener { view, hasFocus ->
                if(!view.hasFocus()) {
                    headlineEdit?.setText(stripUnsafeChars(headlineEdit?.text.toString()))
                }
            }
            // A prefilled headline takes focus, with the cursor placed at its end.
            val initialText = intent.getStringExtra("extra_review_headline")
            if (!initialText.isNullOrEmpty()) {
                setText(initialText)
                requestFocus()
                setSelection(initialText.length)
            }
        }
        // Also applied when nothing was prefilled, so an empty field starts at the smaller size.
        updateTextSize(headlineEdit)

        // Same setup as the headline, using the review field, its own counter and its own intent
        // extra.
        reviewEdit?.apply {
            if (EpdUtils.isEpd()) {
                setBackgroundResource(R.color.transparent)
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateTextSize(this@apply)
                    updateReviewCountText(s.length)
                    updateSubmitEnabled()
                }
                override fun afterTextChanged(s: Editable) = Unit
            })
            setOnFocusChangeListener { view, hasFocus ->
                if(!view.hasFocus()) {
                    reviewEdit?.setText(stripUnsafeChars(reviewEdit?.text.toString()))
                }
            }
            val initialText = intent.getStringExtra("extra_review_content")
            if (!initialText.isNullOrEmpty()) {
                setText(initialText)
                requestFocus()
                setSelection(initialText.length)
            }
        }
        updateTextSize(reviewEdit)

        // hide by default
        typeLayout?.visibility = View.GONE
        // Submit passes the shared ReviewPostHandler to the inherited executeRequest.
        submitButton?.setOnClickListener {
            executeRequest(requestHandler)
        }
        // Rechecks Submit once all listeners and prefills are in place.
        updateSubmitEnabled()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation closes the screen without setting a result, like the close button.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Only the product EAN is restored here; the companion EAN, the format flag and the radio
        // choice are not part of the saved bundle.
        purchasedEan = savedInstanceState.getString("purchased_ean")
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putString("purchased_ean", purchasedEan)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Loads a product off the main thread and hands the result to a promise.
     */
    private class ProductLoadTask(context: Context,
                                  private val bncrSvcManager: CloudRequestService,
                                  private val mPromise: Promise<Product?>
    ) : AsyncTask<String?, String, Product?>()
    {
        companion object ProductLoadStarter {
            /**
             * Creates the task, starts it with the EAN and returns the promise at once; the caller
             * attaches its work with thenApply.
             */
            fun startLoad(context: Context, bncrSvcManager: CloudRequestService, ean: String?): Promise<Product?>
            {
                val promise = Promise<Product?>()
                ProductLoadTask(context, bncrSvcManager, promise).execute(ean)
                return promise
            }
        }
        /**
         * Held weakly so the pending task does not keep the activity alive; if the activity has
         * been collected, getSocialProduct receives null.
         */
        private val contextRef = WeakReference(context)

        override fun doInBackground(vararg params: String?): Product? {
            var result: Product? = null
            // Any exception from the lookup ends as a null result, which loadProduct treats as
            // product not found.
            try {
                val context = contextRef.get()
                result = Products.getSocialProduct(context, params[0], bncrSvcManager)
            } catch (e: Exception) {

            }

            return result
        }

        override fun onPostExecute(result: Product?) {
            // onPostExecute runs on the main thread, so the promise is resolved there.
            mPromise.postResult(result)
        }
    }

    /**
     * Connects the form to the cloud request: buildRequest reads the widgets' current state, and
     * handleResponse reacts to the server's reply.
     */
    private inner class ReviewPostHandler : RequestCallback() {
        override fun buildRequest(): BnCloudRequest {
            // A null choice from selectEan is sent as an empty EAN.
            val selectedEan = selectEan() ?: ""

            val headline = headlineEdit?.text?.toString()
            // Both texts are cleaned again here, because a field that still has focus at submit
            // time has not yet been cleaned by its focus listener.
            val cleanHeadline = stripUnsafeChars(headline)

            val review = reviewEdit?.text?.toString()
            val cleanReview = stripUnsafeChars(review)
            return ReviewRequests.encodeWriteReviewRequest(
                selectedEan,
                cleanHeadline,
                cleanReview,
                ratingBar?.rating ?: 0f
            )
        }

        /** handles processing of the response to a submitted review */
        override fun handleResponse(responseBuf: ByteArray) {
            try {
                // A parse failure and a non-success status show different messages and both leave
                // the screen open for another attempt.
                val response = WriteReviewResponseV1.parseFrom(responseBuf)
                if (response.status == com.bn.gpb.community.CommunityRateReview.WriteReviewStatusV1.WRITE_REVIEW_SUCCESS) {
                    Log.d("RateAndReviewProductActivity", "Successfully posted!")
                    // After a success status, finishing is delayed by 1500 ms.
                    handler.postDelayed({
                        finishWithSuccess()
                    }, 1500)
                } else {
                    Log.e("RateAndReviewProductActivity", "Error while posting this message!")
                    showMessage(R.string.error_while_posting)
                }
            } catch (e: InvalidProtocolBufferException) {
                Log.e("RateAndReviewProductActivity", "Cannot parse response", e)
                showMessage(R.string.error_form_title)
            }
        }

        private fun finishWithSuccess() {
            // Stores the submitted star value on the analytics product data only when both the
            // manager and its data exist, then reports success and closes with RESULT_OK.
            val analyticsManager = AnalyticsManager.getInstance()
            if (analyticsManager != null) {
                val analyticsData = analyticsManager.pdpData
                if (analyticsData != null) {
                    analyticsData.mStarsAssigned = ratingBar?.rating ?: 0f
                }
            }
            showMessage(R.string.success_post)
            setResult(Activity.RESULT_OK)
            finish()
        }

    }

}

/*
 * A product-details header view that shows a product's cover, title, author or narrator, rating,
 * the right set of action buttons, and a subscription summary or rewards banner. bindProduct is
 * the main entry: it stores the product and its subscription companion in fields, picks a layout
 * branch (subscription or bundle, audiobook, or other), sizes and loads the cover, and sets each
 * child's visibility. The subscription text builder and the rewards banner read those stored
 * fields, so they only run after bindProduct has set them. bindHolders binds only the sample
 * button views that bindProduct left visible, so it should be called after bindProduct.
 * bindButtons, setProductButtonLockerOnlyMode and setReviewCount only update child views.
 */
package com.lorvoro.lib.shop.productdetails

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bn.cloud.BnCrSvcManager
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.ProductDetailsModel
import com.bn.nook.util.ProductUtils
import com.lorvoro.lib.epdcommon.EpdCommonUtils

import com.lorvoro.app.lib.R.dimen as DimenIds
import com.lorvoro.app.lib.R.drawable as DrawableIds
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.string as StringIds
import com.lorvoro.app.lib.R.id as ViewIds
import com.lorvoro.app.lib.R.string as PdStringIds
import qd.RewardsUtils

import java.text.NumberFormat
import java.util.Locale

private const val TAG: String = "BNRewards"
/**
 * Child views are looked up lazily after the layout is inflated in the constructor, and each is
 * nullable, so every access is null-safe and a missing id only skips that part.
 */
class EpdProductDetailsOverviewCoverView : FrameLayout {
    private val wishlistStatusView: WishlistStatusView?
            by lazy { findViewById(ViewIds.wishlist_status) }

    private val coverLayoutView       : ViewGroup? by lazy { findViewById(ViewIds.layout_cover)             }
    private val coverImageView        : ImageView? by lazy { findViewById(ViewIds.image_cover)              }
    private val coverPlaceholderView  : View?      by lazy { findViewById(ViewIds.view_cover_placeholder)   }
    private val typeLayoutView        : ViewGroup? by lazy { findViewById(ViewIds.layout_type)              }
    private val typeImageView         : ImageView? by lazy { findViewById(ViewIds.image_type)               }
    private val typeTextView          : TextView?  by lazy { findViewById(ViewIds.text_type)                }
    private val titleView             : TextView?  by lazy { findViewById(ViewIds.text_title)               }
    private val authorView            : TextView?  by lazy { findViewById(ViewIds.text_author)              }
    private val narratorView          : TextView?  by lazy { findViewById(ViewIds.text_narrator)            }
    private val editionTypeView       : TextView?  by lazy { findViewById(ViewIds.text_editionType)         }
    private val ratingLayoutView      : ViewGroup? by lazy { findViewById(ViewIds.layout_rating)            }
    private val ratingStarsView       : StarsView? by lazy { findViewById(ViewIds.stars_rating)             }
    private val ratingCountView       : TextView?  by lazy { findViewById(ViewIds.text_rating_count)        }

    private val audioSampleButtonsView: EpdProductButtonsView?
        by lazy { findViewById(ViewIds.audio_sample_product_buttons) }

    private val productButtonsView    : EpdProductButtonsView?
        by lazy { findViewById(ViewIds.product_buttons) }

    private val sampleButtonsView    : EpdProductButtonsView?
        by lazy { findViewById(ViewIds.sample_product_buttons) }

    private val subscriptionLayoutView: ViewGroup? by lazy { findViewById(ViewIds.layout_subscription) }
    private val subscriptionOptionsView:TextView?  by lazy { findViewById(ViewIds.text_subscription_options) }
    private val unsupportedTextView   : TextView?  by lazy { findViewById(ViewIds.text_unsupported) }
    private val rewardsView           : TextView?  by lazy { findViewById(ViewIds.rewards_view) }
    /**
     * Set on every bindProduct call. buildSubscriptionText and showRewardsBanner read it, so
     * neither gives correct output before the first bind.
     */
    private var currentProduct        : ProductDetailsModel? = null
    private var subscriptionProduct   : ProductDetailsModel? = null
    private var lockerOnlyMode: Boolean = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Inflation must come before any lazy child lookup below, because those lookups search the
        // inflated children.
        LayoutInflater.from(context).inflate(LayoutIds.epd_pdp_overview_cover, this)

        // Passes the full, half and outline star drawables, a pixel margin and the value 5 to the
        // stars view.
        ratingStarsView?.setStarImages(
            DrawableIds.bn_ic_rate_star_full,
            DrawableIds.bn_ic_rate_star_half,
            DrawableIds.bn_ic_rate_star_outline,
            resources.getDimensionPixelSize(DimenIds.epd_pdp_overview_cover_rating_star_margin),
            5)
        // If the resources are unavailable, a size of 0 is passed.
        ratingStarsView?.setSize(context.resources?.getDimension(DimenIds.epd_pdp_overview_cover_rating_star_width)?.toInt() ?: 0)
    }

    // build subscription message
    private fun buildSubscriptionText(product: ProductDetailsModel): String {
        // Builds one text block with one entry per line. Every appended entry, including the last,
        // ends with a newline.
        val msgBuilder = StringBuilder()

        val options = product.purchaseOptions
        val prices = FloatArray(2)

        ProductUtils.getBasePrices(product, prices)

        // The elvis binds before the comparison, so a null options list counts as 0. The detailed
        // price lines are used only when there are two or more purchase options.
        if(options?.size ?: 0 > 1) {
            val subscriptionPrices = FloatArray(2)
            product.fillSubscriptionPrices(subscriptionPrices, arrayOfNulls(2), arrayOfNulls(2))

            // Index 1 goes with the annual string and index 0 with the monthly one. The first
            // format argument is the subscription price divided by the base price; for example,
            // 24.0 over 2.0 gives 12, which is passed through formatPrice.
            val cycles = subscriptionPrices[1] / prices[1]
            // A zero subscription price leaves its line out, but the division above still runs
            // first.
            if (subscriptionPrices[1] > 0f) {
                msgBuilder.append(
                    context.resources.getString(
                        PdStringIds.pd_periodical_annual_subscription_price,
                        product.formatPrice(context, cycles),
                        product.formatPrice(context, subscriptionPrices[1])
                    )
                )
                msgBuilder.append('\n')
            }

            val monthlyCycles = subscriptionPrices[0] / prices[0]
            if (subscriptionPrices[0] > 0f) {
                msgBuilder.append(
                    context.resources.getString(
                        PdStringIds.pd_periodical_monthly_subscription_price,
                        product.formatPrice(context, monthlyCycles),
                        product.formatPrice(context, subscriptionPrices[0])
                    )
                )
                msgBuilder.append('\n')
            }
        } else {
            // Any exception while formatting the single-price line is swallowed, so the line is
            // simply omitted.
            try{
                msgBuilder.append(context.resources.getString(PdStringIds.pd_periodical_monthly_subscription_price_simple, product.getPriceText(context)))
                msgBuilder.append('\n')
            }catch(e:Exception){}
        }

        // The free-trial line is appended on every path, whatever the price branch produced.
        msgBuilder.append(context.resources.getString(StringIds.pd_periodical_free_trial_subscription))
        msgBuilder.append('\n')

        val frequency = product.deliveryFrequency
        if (frequency.isNotEmpty()) {
            msgBuilder.append(context.resources.getString(StringIds.pd_periodical_delivered, frequency))
            msgBuilder.append('\n')
        }

        try{
            // Applies only to periodicals that are not buyable. A null currentProduct throws here
            // and is caught below, which skips both current-issue lines. The issue date comes from
            // subscriptionProduct when present, otherwise from currentProduct.
            if(currentProduct!!.isPeriodical && !currentProduct!!.isBuyable) {
                val currentIssueDate = (subscriptionProduct?:currentProduct)!!.dateOfCurrentIssue
                if (currentIssueDate.isNotEmpty()) {
                    msgBuilder.append(context.resources.getString(PdStringIds.pd_periodical_current_issue, currentIssueDate))
                    msgBuilder.append('\n')
                }

                // The price line is appended even when the issue date above was empty.
                val currentIssuePrice = product.getCurrentIssuePrice(context)
                msgBuilder.append(context.resources.getString(PdStringIds.pd_periodical_current_issue_price, currentIssuePrice))
                msgBuilder.append('\n')
            }
        }catch(ex: Exception){}

        return msgBuilder.toString()
    }

    private fun showEditionType(){
        // Runtime is split on ':', e.g. "5:30" gives "5 hours, 30 minutes". With fewer than two
        // parts the edition text is hidden.
        val duration = currentProduct?.runtime?.split(":")
        // The elvis makes a null runtime count as 0 parts, which leads to the hidden branch.
        if(duration?.size ?: 0 > 1) {
            val playTime = duration?.get(0) + " hours, " + duration?.get(1) + " minutes"
            editionTypeView?.let {
                // When editionType is the literal text "null", the abridged edition string is used
                // in its place.
                val text = if (currentProduct?.editionType != "null") currentProduct?.editionType else context.getString(StringIds.edition_type_abridged)
                it.text = context.getString(StringIds.epd_pd_overview_editionType, text, playTime)
            }
        } else {
            editionTypeView?.visibility = GONE
        }
    }

    private fun showRewardsBanner() {
        val isMembershipEnabled = RewardsUtils.isMembershipEnabled(context)
        // Each product check passes when currentProduct is null. Otherwise the banner needs a
        // product that is not rewards-excluded and not owned, and that either has a sample or is
        // not buyable. For example, an owned product never gets the banner.
        val showRewardsBanner = (EpdCommonUtils.isEpdSupported()
                && isMembershipEnabled
                && (currentProduct == null || !currentProduct!!.isRewardsExcluded)
                && (currentProduct == null || !currentProduct!!.isOwnedByUser)
                && (currentProduct == null || currentProduct!!.hasSample() || !currentProduct!!.isBuyable)
                )

        Log.d(TAG,"isBNMembershipRewardsEnabled = $isMembershipEnabled showBNMembershipRewardsBanner = $showRewardsBanner")
        if (showRewardsBanner) {
            val html = Html.fromHtml(RewardsUtils.getBannerHtml(context))
            val details = resources.getString(StringIds.details)
            // Two spaces separate the banner text from the details label, and only that label
            // becomes clickable.
            val displayText = html.toString() + "  " + details
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    val intent = Intent(context, MembershipRewardsDetailsActivity::class.java)
                    context.startActivity(intent)
                    // Redraws the text view after starting the details activity.
                    view.postInvalidate()
                }

                // Only the underline is set. The paint's colour and other styling are left as they
                // are.
                override fun updateDrawState(textPaint: TextPaint) {
                    textPaint.isUnderlineText = true
                }
            }
            var spannable: SpannableStringBuilder = SpannableStringBuilder(displayText)
            // indexOf finds the first match. If the banner text itself contained the details
            // label, the span would land on that earlier match.
            val detailsIndex = displayText.indexOf(details)
            val endIndex = detailsIndex+details.length
            spannable.setSpan(clickableSpan, detailsIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), detailsIndex, endIndex, 0)
            rewardsView?.let {
                it.setText(spannable)
                // LinkMovementMethod is what makes the ClickableSpan receive taps. Without it, the
                // text would show but not respond.
                it.setMovementMethod(LinkMovementMethod.getInstance())
                it.setVisibility(VISIBLE)
            }
        } else{
            rewardsView?.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    fun bindProduct(
            product: ProductDetailsModel?,
            subscriptionProduct: ProductDetailsModel?,
            lockerOnlyMode: Boolean) {
        // The fields are stored before the early returns, so they keep the new values even when
        // the view ends up invisible.
        currentProduct = product
        this.subscriptionProduct = subscriptionProduct
        this.lockerOnlyMode=lockerOnlyMode
        if (product == null) {
            visibility = View.INVISIBLE
        } else {
            // A subscription or bundle cannot be shown without its companion product. When that
            // product is missing, the view is hidden and no child view is updated.
            if (product.isSubscription || product.isBundle) {
                if (subscriptionProduct == null) {
                    visibility = View.INVISIBLE
                    return
                }
                authorView?.text = product.authorLine
                narratorView?.visibility = View.GONE
                ratingLayoutView?.visibility = View.GONE
                subscriptionLayoutView?.visibility = View.VISIBLE
                subscriptionOptionsView?.text = buildSubscriptionText(subscriptionProduct)
                editionTypeView?.visibility = GONE
            } else {
                // Only the audiobook branch shows the narrator and edition type. showEditionType
                // may then hide the edition type again if the runtime cannot be parsed.
                if(product.isAudiobook) {
                    authorView?.text = context.getString(StringIds.epd_pd_overview_author, product.author)
                    narratorView?.visibility = View.VISIBLE
                    narratorView?.text = context.getString(StringIds.epd_pd_overview_narrator, product.narrator)
                    ratingLayoutView?.visibility = View.VISIBLE
                    subscriptionLayoutView?.visibility = View.GONE
                    editionTypeView?.visibility = View.VISIBLE
                    showEditionType()
                } else{
                    authorView?.text = context.getString(StringIds.epd_pd_overview_author, product.author)
                    narratorView?.visibility = View.GONE
                    ratingLayoutView?.visibility = View.VISIBLE
                    subscriptionLayoutView?.visibility = View.GONE
                    editionTypeView?.visibility = GONE
                }
            }

            // Cover width comes from an audiobook or book dimension. The image's maxWidth is kept
            // equal to it, and the params are assigned back so the new size takes effect.
            coverLayoutView?.layoutParams?.let{
                it.width = resources.getDimensionPixelSize(
                        if (product.isAudiobook)
                            DimenIds.epd_pdp_overview_cover_image_width_audiobook
                        else
                            DimenIds.epd_pdp_overview_cover_image_width_book)
                coverImageView?.maxWidth = it.width
                coverLayoutView?.layoutParams = it
            }

            coverPlaceholderView?.layoutParams?.let{
                it.height = resources.getDimensionPixelSize(
                        if (product.isAudiobook)
                            DimenIds.epd_pdp_overview_cover_placeholder_height_audiobook
                        else
                            DimenIds.epd_pdp_overview_cover_placeholder_height_book)
                coverPlaceholderView?.layoutParams = it
            }
            // The placeholder is shown and the image is cleared before loading, so the previous
            // product's cover does not stay on screen while the new one loads.
            coverPlaceholderView?.visibility = VISIBLE
            coverImageView?.let {
                it.background = null
                it.setImageBitmap(null)
                val coverUrl = product.coverUrl
                if (coverUrl != null) {
                    // The load request gets a callback object. Its b method receives the loaded
                    // bitmap, hides the placeholder, adds the border and shows the bitmap. Its k
                    // method shows the placeholder again and clears the image.
                    val target = NookApplication.getGlideRequestManager().e().G0(coverUrl)
                            .w0(object : w4.c<Bitmap>() {
                                override fun b(bitmap: Bitmap, transition: x4.b_2<in Bitmap>?) {
                                    coverPlaceholderView?.visibility = View.GONE
                                    it.setBackgroundResource(DrawableIds.epd_pdp_overview_cover_border)
                                    it.setImageBitmap(bitmap)
                                }

                                override fun k(placeholder: Drawable?) {
                                    coverPlaceholderView?.visibility = View.VISIBLE
                                    it.setImageBitmap(null)
                                }
                            })
                }
            }

            typeLayoutView?.visibility = View.GONE

            titleView?.text = product.title
            ratingStarsView?.setRating(product.rating)

            // The last argument passed in bindButtons uses the same split: the audio-sample view
            // gets audio-sample handling, and the other two button views do not.
            audioSampleButtonsView?.isAudioSample = true
            sampleButtonsView?.isAudioSample = false
            productButtonsView?.isAudioSample = false

            productButtonsView?.visibility = if (product.isSupported) View.VISIBLE else View.GONE
            // A sample, remote or local, goes to the audio-sample view for audiobooks and to the
            // regular sample view otherwise. Never both are shown at once.
            if (product.hasSample() ||
                ProductUtils.hasLocalSample(product)) {
                audioSampleButtonsView?.visibility = if (product.isAudiobook) View.VISIBLE else View.GONE
                sampleButtonsView?.visibility = if (product.isAudiobook) View.GONE else View.VISIBLE
            } else {
                audioSampleButtonsView?.visibility = View.GONE
                sampleButtonsView?.visibility = View.GONE
            }

            unsupportedTextView?.visibility = if (product.isSupported) View.GONE else View.VISIBLE
            // The wishlist status shows for products the user does not own that are either not
            // buyable or have a sample. For example, an unowned, buyable product without a sample
            // hides it.
            wishlistStatusView?.visibility = if (!product.isOwnedByUser && (!product.isBuyable || product.hasSample())) View.VISIBLE else View.GONE
            showRewardsBanner()
            // The view becomes visible only after all children are set, so a partially bound state
            // is not shown.
            visibility = View.VISIBLE
        }
    }

    fun bindHolders(
            productHolder: gd.ProductLoader.ProductLoadResult?,
            profileData: b2.ProfileProvider.ProfileData?,
            bnCrSvcManager: BnCrSvcManager?) {
        // Sample views are bound only when bindProduct made them visible. The product buttons are
        // always bound.
        if(audioSampleButtonsView != null && audioSampleButtonsView?.visibility == View.VISIBLE)
            audioSampleButtonsView?.bind(productHolder, profileData)

        productButtonsView?.bind(productHolder, profileData)

        if(sampleButtonsView != null && sampleButtonsView?.visibility == View.VISIBLE)
            sampleButtonsView?.bind(productHolder, profileData)
        // The EAN is null when either the holder or its product is null.
        wishlistStatusView?.updateEan(productHolder?.product?.ean, bnCrSvcManager)
    }

    fun bindButtons(
            ean: String?,
            onButtonActionListener: ButtonActionListener?,
            lockerOnlyMode: Boolean) {
        // The final flag is true for both sample views and false for the main product buttons.
        audioSampleButtonsView?.setButtons(ean, onButtonActionListener, lockerOnlyMode,true)
        productButtonsView?.setButtons(ean, onButtonActionListener, lockerOnlyMode,false)
        sampleButtonsView?.setButtons(ean, onButtonActionListener, lockerOnlyMode,true)
    }

    /**
     * Hands out the main product buttons view through its ProductButtonsView type.
     */
    fun getProductButtonsView(): ProductButtonsView? {
        return productButtonsView
    }

    fun setProductButtonLockerOnlyMode(lockerOnlyMode: Boolean) {
        productButtonsView?.setLockerOnlyMode(lockerOnlyMode)
    }

    fun setReviewCount(count: Int) {
        // Grouping uses the US locale whatever the device locale is; for example, 1234 is shown as
        // "(1,234)".
        ratingCountView?.text = "(" + NumberFormat.getNumberInstance(Locale.US).format(count.toLong()) + ")"
    }
}

/*
 * Shows one episode row on a product details screen: its number, title, icons, short synopsis, a
 * details line that can be shown or hidden, and video buttons, all filled in by update. The view
 * tracks two states. One is whether the details section is visible, which the hide/show text
 * toggles. The other is the synopsis state, which moves between Collapsed, Expanded, Fetching and
 * Error. When no long synopsis is on hand, a SynopsisExecutor fetches it; its callbacks set the
 * state and then setSynopsisText redraws the text. release sets a flag that the progress runnable
 * and the executor's error and synopsis callbacks check before they act.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ConnectivityWatcher;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.util.ProductDetailsCloudExecutors;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.lib.shop.widget.VideoButtonsLayout;

public class EpisodeDetailView extends LinearLayout {
    /**
     * setSynopsisText shows the short synopsis in Fetching and Error, shows mLongSynopsis in
     * Expanded, and in Collapsed shows the product's long synopsis or starts a fetch.
     */
    private enum SynopsisViewState {Expanded, Collapsed, Fetching, Error};
    private enum EpisodeViewState {Expanded, Collapsed};
    private EpisodeViewState mEpisodeViewState;
    private SynopsisViewState mSynopsisViewState;
    /**
     * Set by the first update call. Later calls leave the number, title, icons and synopsis text
     * as they were, even when the product changes.
     */
    private boolean mInitialized;
    private View mEpisodeDetails;
    private TextView mHideDetails;
    private Product mProduct;
    private Context mContext;
    /**
     * Holds the long synopsis once it is known, whether it came from the product or from the
     * executor, so later expands need no new fetch.
     */
    private String mLongSynopsis;
    /**
     * Field initializers run after super() and before the constructor body, so this handler and
     * the listeners below already exist when init runs.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private BnCloudRequestSvcManager mBnCloudRequestSvcManager;
    private boolean mReleased;
    private VideoButtonsLayout mVideoButtonsLayout;
    /**
     * When true, update never fetches a long synopsis, and the flag is passed on to each new
     * VideoButtonsLayout.
     */
    private boolean mLockerOnlyMode;

    public EpisodeDetailView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public EpisodeDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public EpisodeDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this
     * LinearLayout and findViewById on this view can find them.
     */
    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.product_details_episode_item, this, true);

        // Fill the parent's width, with vertical and horizontal margins from the dimens.
        ViewGroup.LayoutParams vlp = getLayoutParams();
        LayoutParams lp;
        // A view built in code has no params yet. Params from another ViewGroup type fail
        // checkLayoutParams and must be converted before the cast to LinearLayout.LayoutParams.
        if(vlp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(vlp)) {
            lp = generateLayoutParams(vlp);
        } else {
            lp = (LayoutParams)vlp;
        }
        lp.width = LayoutParams.MATCH_PARENT;
        int vMargin = getResources().getDimensionPixelSize(R.dimen.episode_details_vertical_margin);
        int hMargin = getResources().getDimensionPixelSize(R.dimen.episode_details_horizontal_margin);
        lp.setMargins(hMargin, vMargin, hMargin, vMargin);
        setLayoutParams(lp);

        mEpisodeViewState = EpisodeViewState.Collapsed;
        mSynopsisViewState = SynopsisViewState.Collapsed;
    }

    /**
     * Attached to mHideDetails in update. Each click flips the episode state and shows or hides
     * the details section.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mEpisodeViewState = (mEpisodeViewState == EpisodeViewState.Collapsed) ?
                    EpisodeViewState.Expanded : EpisodeViewState.Collapsed;
            setDetailsView(mEpisodeViewState);
        }
    };

    /**
     * Collapsing goes back to the short synopsis, or hides the text if there is none, and returns
     * early so setSynopsisText does not run. Expanding tries mLongSynopsis first, then the
     * product's long synopsis if ProductDetailsUtil.isValid accepts it, and only then starts a
     * fetch.
     */
    private ClickableSpan mSynopsisMoreLink = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            TextView tv = (TextView) findViewById(R.id.episode_synopsis);
            if (mSynopsisViewState == SynopsisViewState.Expanded) {
                mSynopsisViewState = SynopsisViewState.Collapsed;
                String shortSynopsis = mProduct.getShortSynopsis();
                if (TextUtils.isEmpty(shortSynopsis)) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setText(shortSynopsis);
                }
                return;
            } else {
                if (!TextUtils.isEmpty(mLongSynopsis)) {
                    mSynopsisViewState = SynopsisViewState.Expanded;
                } else {
                    String longSynopsis = mProduct.getLongSynopsis();
                    if (ProductDetailsUtil.isValid(longSynopsis)) {
                        mLongSynopsis = longSynopsis;
                        mSynopsisViewState = SynopsisViewState.Expanded;;
                    } else {
                        // The progress view appears only if the fetch is still running after 500
                        // ms; main_post removes this pending callback.
                        mUIHandler.postDelayed(mShowProgressRunnable, 500);
                        mSynopsisViewState = SynopsisViewState.Fetching;
                        // The product's getEan value is passed both as ean and as eanToQuery.
                        SynopsisExecutor executor = new SynopsisExecutor(
                                mContext.getContentResolver(),
                                mBnCloudRequestSvcManager,
                                mProduct.getEan(), mProduct.getEan());
                        executor.execute();
                    }
                }
            }
            // In the Fetching state this leaves the short synopsis in place until the executor
            // reports back.
            setSynopsisText();
        }
    };

    private void setSynopsisText() {
        TextView tv = (TextView) findViewById(R.id.episode_synopsis);
        if (mSynopsisViewState == SynopsisViewState.Fetching ||
                mSynopsisViewState == SynopsisViewState.Error){
            tv.setText(mProduct.getShortSynopsis());
        } else {
            StringBuilder sb = new StringBuilder();
            if (mSynopsisViewState == SynopsisViewState.Collapsed) {
                // If the product has no long synopsis, this starts the same delayed progress and
                // fetch as the more link. The text is not changed until main_post calls this
                // method again.
                if (!TextUtils.isEmpty(mProduct.getLongSynopsis())) {
                  tv.setText(mProduct.getLongSynopsis());
               } else {
                   mUIHandler.postDelayed(mShowProgressRunnable, 500);
                   mSynopsisViewState = SynopsisViewState.Fetching;
                   SynopsisExecutor executor = new SynopsisExecutor(
                           mContext.getContentResolver(),
                           mBnCloudRequestSvcManager,
                           mProduct.getEan(), mProduct.getEan());
                   executor.execute();
                }
            } else {
                tv.setText(mLongSynopsis);
            }
        }
    }

    /**
     * Only sets the flag. A fetch already started still delivers its callbacks, and those
     * callbacks check this flag.
     */
    public void release() {
        mReleased = true;

    }

    /**
     * Keeps the product, the request manager and the locker flag for later clicks and fetches. The
     * first call fills the fixed content. Every call reapplies the details visibility, replaces
     * the video buttons and rebuilds the details line.
     */
    public void update(Product episodeProduct,
                       BnCloudRequestSvcManager bncrSvcManager,
                       boolean lockerOnlyMode) {
        mBnCloudRequestSvcManager = bncrSvcManager;
        mLockerOnlyMode = lockerOnlyMode;
        mProduct = episodeProduct;
        if (!mInitialized) {
            TextView tv = (TextView) findViewById(R.id.episode_num);
            Resources r = getResources();
            tv.setText(r.getString(R.string.pd_video_tv_episode_num,
                episodeProduct.getEpisodeSeqNo()));

            tv = (TextView) findViewById(R.id.episode_title);
            tv.setText(mProduct.getTitle());

            VideoIconsLayout iconsLayout = (VideoIconsLayout) findViewById(R.id.icons);
            iconsLayout.update(episodeProduct);

            tv = (TextView) findViewById(R.id.episode_synopsis);
            String shortSynopsis = episodeProduct.getShortSynopsis();
            if (TextUtils.isEmpty(shortSynopsis)) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(shortSynopsis);
            }
            ConnectivityWatcher cw = new ConnectivityWatcher(mContext);
            // For example, a 250-character short synopsis while online and not locker-only calls
            // setSynopsisText in the Collapsed state. A 150-character one, or any length while
            // offline, sets Error, so later redraws keep the short text.
            if (shortSynopsis.length() >= 200 && !cw.isInternetUnreachable() && !mLockerOnlyMode) {
                // Long short synopsis and online: show or fetch the long synopsis.
                setSynopsisText();
            } else {
                // No long synopsis is fetched.
                mSynopsisViewState = SynopsisViewState.Error;
            }
            // These lookups must come before the setDetailsView call below, which writes to
            // mHideDetails.
            mEpisodeDetails = findViewById(R.id.episode_details_layout);
            mHideDetails = (TextView) findViewById(R.id.hide_details);
            if(mHideDetails != null) {
                mHideDetails.setOnClickListener(mClickListener);
            }
            mInitialized = true;
        }
        setDetailsView(mEpisodeViewState);
        // Removes the buttons from the previous update so repeated calls do not stack them in the
        // title bar.
        if (mVideoButtonsLayout != null) {
            LinearLayout titleBar = (LinearLayout) findViewById(R.id.episode_title_layout);
            titleBar.removeView(mVideoButtonsLayout);
        }
        mVideoButtonsLayout = addVideoButtonsToEpisodeView(episodeProduct);
        setEpisodeDetails(episodeProduct);
    }

    /**
     * Returns true when ProductDetailsUtil.inViewInBounds places the point inside the video
     * buttons or the hide/show text. The coordinate space is whatever that helper expects.
     */
    public boolean touchOnButton(int x, int y) {
        if(ProductDetailsUtil.inViewInBounds(mVideoButtonsLayout, x, y)){
            return true;
        }

        if(ProductDetailsUtil.inViewInBounds(mHideDetails, x, y)){
            return true;
        }

        return false;
    }

    /**
     * Reads mEpisodeViewState rather than its parameter. Both callers pass that field, so the
     * outcome is the same.
     */
    private void setDetailsView(EpisodeViewState state){
        if (mEpisodeViewState == EpisodeViewState.Expanded) {
            mHideDetails.setText(R.string.hide_details);
            if (mEpisodeDetails != null) {
                mEpisodeDetails.setVisibility(View.VISIBLE);
            };
        } else {
            mHideDetails.setText(R.string.show_details);
            if (mEpisodeDetails != null) {
                mEpisodeDetails.setVisibility(View.GONE);
            };
        }
    }

    private Runnable mShowProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mReleased) {
                View v = findViewById(R.id.synopsis_progress);
                v.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The buttons are appended last in the title layout at wrap_content size, aligned left and
     * centered vertically.
     */
    private VideoButtonsLayout addVideoButtonsToEpisodeView(Product episodeProduct) {
          LinearLayout titleLayout = (LinearLayout) findViewById(R.id.episode_title_layout);

          // Add the video buttons to the title layout.
          VideoButtonsLayout buttonsLayout = new VideoButtonsLayout(mContext, episodeProduct, mLockerOnlyMode);
          buttonsLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          titleLayout.addView(buttonsLayout, new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.WRAP_CONTENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
          return buttonsLayout;
      }

    /**
     * Builds one line from runtime, format and publication date. Each part present is followed by
     * two spaces, except the date, which comes last.
     */
    private void setEpisodeDetails(Product episodeProduct) {
        Resources r = getResources();
        TextView tv = (TextView) findViewById(R.id.episode_details);
        StringBuilder sb = new StringBuilder();
        try {
            String runtime = episodeProduct.getRuntime();
            if (!TextUtils.isEmpty(runtime)) {
                // Runtime is divided by 60 with integer division, so "5430" gives 90 minutes. A
                // non-numeric value throws NumberFormatException, which is caught, and the runtime
                // is left out.
                int minutes = Integer.valueOf(runtime).intValue()/60;
                sb.append(r.getString(R.string.pd_video_tv_episode_runtime, minutes));
                sb.append("  ");
            }
        } catch (NumberFormatException ex) {}

        // With a single purchase option the format comes from that option; when there is none, it
        // falls back to formatting from all of the product's options.
        ProductInfo.PurchaseOption option = ProductDetailsUtil.getPurchaseOption(episodeProduct);
        String format = "";
        if (option != null) {
            format = ProductDetailsUtil.getFormatForPurchaseOption(mContext, option);
        } else {
            format = ProductDetailsUtil.getFormatForPurchaseOptions(mContext, episodeProduct);
        }
        if (!TextUtils.isEmpty(format)) {
            sb.append(format);
            sb.append("  ");
        }

        // A date of zero or less is left out.
        if (episodeProduct.getPublicationDate() > 0) {
          String date = ShopUtil.getFormattedDateString(
                  mContext, episodeProduct.getPublicationDate(), false, true);
          sb.append(date);
        }
        tv.setText(sb);
    }

    private class SynopsisExecutor extends ProductDetailsCloudExecutors.ProductSynopsisExecutor {
        public SynopsisExecutor(ContentResolver cr,
                BnCloudRequestSvcManager mbncrSvcManager,
                String ean, String eanToQuery) {
                super(cr, mbncrSvcManager, ean, eanToQuery);
        }

        /**
         * Hides the progress view and removes the pending show callback so the spinner cannot
         * appear late. It then redraws from the state the other callbacks set.
         */
        @Override
        protected void main_post() {
            View v = findViewById(R.id.synopsis_progress);
            v.setVisibility(View.GONE);
            mUIHandler.removeCallbacks(mShowProgressRunnable);
            setSynopsisText();
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // If any condition fails, the state stays Fetching, which setSynopsisText also draws
            // as the short synopsis.
            if (EpisodeDetailView.this.isShown() && !mReleased && mProduct.isValid() &&
                    !TextUtils.isEmpty(mProduct.getShortSynopsis())) {
                mSynopsisViewState = SynopsisViewState.Error;
            }
        }

        @Override
        protected void main_processSynopsis(String longSynopsis) {
            if (EpisodeDetailView.this.isShown() && !mReleased && mProduct.isValid() &&
                    !TextUtils.isEmpty(longSynopsis)) {
                // A fetched text equal to the short synopsis is treated as Error, so the view
                // keeps the short text and nothing is cached.
                if (longSynopsis.equals(mProduct.getShortSynopsis())){
                    mSynopsisViewState = SynopsisViewState.Error;
                } else {
                    mSynopsisViewState = SynopsisViewState.Expanded;
                    mLongSynopsis = longSynopsis;
                }
            }
        }
    }
}

/*
 * Shows a product's overview section: a synopsis that collapses to a set number of lines with an
 * expand/collapse control, an app-info block with clickable links, and text blocks for periodical
 * pricing and product facts. The constructor inflates the layout, but nothing is filled until the
 * first update() stores the product and runs initialize once; later updates only replace the
 * stored fields. The synopsis comes from the product itself when it is sideloaded, has a valid
 * long synopsis or the device is offline, and otherwise from an asynchronous cloud request whose
 * callbacks write the text. After release(), update() and those callbacks stop writing into the
 * view.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.ProductInfoUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.util.AbstractGetProductTask;
import com.lorvoro.lib.shop.common.util.ProductDetailsCloudExecutors;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.lib.shop.widget.EllipsizedTextView;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.LocalizationUtils;

import java.util.List;

public class ExpandedOverviewView extends RelativeLayout {
	private final Context mContext;
	private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;
    private final LayoutInflater mInflater;

    private final boolean mLockerOnlyMode;
    
	private Product mProduct;
	private Product mSubscriptionProduct;
	/**
	 * Storage figure passed to the file-size line in fillProductInfo; it is read only while
	 * initialize runs, so values from later updates do not change the shown size.
	 */
	private volatile long mStorageSpaceConsumed;

	private final EllipsizedTextView mOverviewDesc;
    private final TextView mAppInfo;
    private final TextView mExpandView;
    
	/**
	 * Makes initialize run once. If initialize throws before setting it, the exception is caught
	 * in update and the flag stays false, so the next update retries.
	 */
	private boolean mIsInitialized;
	/**
	 * Set by release(); checked by update and by the synopsis callbacks so a late cloud result
	 * does not write into a released view.
	 */
	private boolean mReleased;

	/**
	 * Called when the user collapses the expanded overview.
	 */
	public static interface OnActionListener{
		public void goToBottom();
	}
	
	public ExpandedOverviewView(Context context,
			BnCloudRequestSvcManager bnCloudRequestSvcManager,
			boolean lockerOnlyMode,
			final OnActionListener listener) {
		super(context);
		
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mBnCloudRequestSvcManager = bnCloudRequestSvcManager;

    	mLockerOnlyMode = lockerOnlyMode;
    	
		// Attaching to this RelativeLayout makes the layout's views direct children, which
		// initialize walks with getChildCount; setViewMaxWidth must come after this because it
		// looks those views up by id.
		mInflater.inflate(R.layout.product_details__overview, this, true);
		setViewMaxWidth ();
		
	    mAppInfo = (TextView)findViewById(R.id.app_info);
	    mAppInfo.setFocusable(true);
	    
		mOverviewDesc = (EllipsizedTextView)findViewById(R.id.pd_overview_tab_text);
		mOverviewDesc.setFocusable(true);
		mOverviewDesc.setEllipsizedLineCount(getResources().getInteger(R.integer.pdp_overview_collapse_lines_count));
		// Reacts only when the text becomes ellipsized: it shows the expand control at its minimum
		// height and hides the app info. When the text fits, the control keeps whatever visibility
		// the layout gave it.
		mOverviewDesc.addOnEllipsizedChangeListener(new EllipsizedTextView.OnEllipsizedChangeListener() {
			
			@Override
			public void onEllipsizedChange(boolean ellipsized) {
				if (ellipsized) {
					 mExpandView.setVisibility(View.VISIBLE);
					 
					 LayoutParams lp = (LayoutParams)mExpandView.getLayoutParams();
					 lp.height = getResources().getDimensionPixelSize(R.dimen.expanded_overview_more_min_height);
					 mExpandView.setLayoutParams(lp);
					 
					 mAppInfo.setVisibility(View.GONE);
				}
					
			}
		});
		
		// Shared by the description text and the expand control. The branch reads the state before
		// the click: collapsing restores the expand label, hides app info and tells the listener;
		// expanding shows the collapse label, shows app info only for non-bundled apps and sets
		// the analytics flag.
		View.OnClickListener button_OnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOverviewDesc.isExpanded()){
					mExpandView.setText(R.string.pd_overview_expand);
					mExpandView.setContentDescription(getResources().getString(
								R.string.pd_expand_icon));
					mAppInfo.setVisibility(View.GONE);
					
					if (listener != null){
						listener.goToBottom();
					}
				}
				else{
					mExpandView.setText(R.string.pd_overview_collapse);
					mExpandView.setContentDescription(getResources().getString(
							R.string.pd_collapse_icon));
					
					if (mProduct.isApp() && !mProduct.isBundledApp())
						mAppInfo.setVisibility(View.VISIBLE);
					
					LocalyticsUtils.getInstance().pdpData.mOveriewExpanded = true;
				}
				
				// Toggled last so the branch above sees the pre-click state.
				mOverviewDesc.setExpanded(!mOverviewDesc.isExpanded());
			}
		};
		
		mOverviewDesc.setOnClickListener(button_OnClickListener);
        
		mExpandView = (TextView)findViewById(R.id.expand_overview);
		mExpandView.setOnClickListener(button_OnClickListener);
	}
	
	/**
	 * The first call stores the holder and builds the content using simpleLayout; later calls
	 * store the new product, subscription and storage values but ignore simpleLayout and do not
	 * rebuild any text.
	 */
	public void update(AbstractGetProductTask.ProductHolder holder, long storageSpaceConsumed, boolean simpleLayout) {
		if (mReleased)
			return;

		mProduct = holder.product;
		mSubscriptionProduct = holder.subscriptionProduct;
		mStorageSpaceConsumed = storageSpaceConsumed;
	
		if (!mIsInitialized) {
			try {
				initialize(simpleLayout);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			if (mProduct.isTV()) {
				mProduct.getIsSeason();
			}
		}
	}
	
	/**
	 * Recomputes and reapplies the same margins and paddings the constructor set.
	 */
	public void updateLayoutMargin() {
	    setViewMaxWidth ();
	}

	/**
	 * Fetches the synopsis by the product EAN and the purchasable EAN. Its callbacks hide the
	 * spinner and write the text, falling back to the ellipsized short synopsis.
	 */
	private class SynopsisExecutor extends ProductDetailsCloudExecutors.ProductSynopsisExecutor {
		public SynopsisExecutor(ContentResolver resolver, BnCloudRequestSvcManager bnCloudRequestSvcManager, String ean, String forPurchaseBarnesAndNobleEan) {
			super(resolver,bnCloudRequestSvcManager,ean,forPurchaseBarnesAndNobleEan);
		}
		
		@Override
		protected void main_post() {
            findViewById(R.id.synopsis_progress).setVisibility(View.GONE);
		}

		@Override
		protected void main_processSynopsis(String synopsis) {
			// Both synopsis callbacks skip the view when released or when the product is no longer
			// valid; main_post still hides the spinner in every case.
			if (!mReleased && mProduct.isValid()) {
				if (TextUtils.isEmpty(synopsis)) {
					synopsis = ProductDetailsUtil.ellipsizeText(mProduct.getShortSynopsis());
				}
				updateOverviewText(synopsis);
			}
		}
		
		@Override
		protected void main_processError(CloudRequestError error) {
			if (!mReleased && mProduct.isValid()) {
				String shortSynopsis = mProduct.getShortSynopsis();
				// With no short synopsis the text is not updated, so the description stays hidden
				// as initialize left it before starting the request.
				if (!TextUtils.isEmpty(shortSynopsis)) {
					updateOverviewText(ProductDetailsUtil.ellipsizeText(mProduct.getShortSynopsis()));
				}
			}
		}
	};

	/**
	 * For example ("Version", "1.2") gives "Version: 1.2"; a null value is appended as the text
	 * "null".
	 */
	public static String formatAsKeyValue(String key, String value) {
		StringBuilder sb = new StringBuilder();
		sb.append(key);
		sb.append(": ");
		sb.append(value);
		return sb.toString();
	}
	
	/**
	 * Hit test on the expand control only, delegated to ProductDetailsUtil.inViewInBounds.
	 */
	public boolean touchOnButton(int x, int y) {
		return ProductDetailsUtil.inViewInBounds(mExpandView, x, y);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void initialize(boolean simpleLayout) {
	    // fill product info
	    if (!mProduct.isVideo()) {
	        fillProductInfo(simpleLayout);
		}
	    
		// Simple layout hides every direct child except detail_layout, makes the divider invisible
		// so it still takes space, and skips the app info and the synopsis entirely.
		if (simpleLayout) {
			for (int i = 0; i < getChildCount(); ++i) {
				View child = getChildAt(i);
				if (child.getId() != R.id.detail_layout) {
					child.setVisibility(View.GONE);
				}
			}
			findViewById(R.id.pd_detail_info_simple_layout_divider).setVisibility(View.INVISIBLE);
			mIsInitialized = true;
			return;
		}
		
		// Builds an HTML string: each value is HTML-encoded and then bolded, the support URL and
		// email are appended as they are, and Html.fromHtml turns the markup into spans.
		if (mProduct.isApp() && !mProduct.isBundledApp()) {
		    // fill app specific info
		    final SpannableStringBuilder builder = new SpannableStringBuilder();
    		final Resources r = getResources();
    		String ageRange = mProduct.getAgeRange();
    		if (!TextUtils.isEmpty(ageRange)) {
    			ageRange = TextUtils.htmlEncode(ageRange);
    			builder.append(formatAsKeyValue(r.getString(R.string.app_ages_field), 
    							   LocalizationUtils.htmlBoldify(ageRange))).append("<br /><br />");
    		}
    		 
    		String date = mProduct.getAppVersionDate();
    		if (!TextUtils.isEmpty(date)) {
    			date = TextUtils.htmlEncode(date);
    			builder.append(formatAsKeyValue(r.getString(R.string.app_release_date_field), 
    					   LocalizationUtils.htmlBoldify(date))).append("<br />");
    		}
    		 
    		String author = mProduct.getAuthor();
    		if (!TextUtils.isEmpty(author)) {
    			builder.append(formatAsKeyValue(r.getString(R.string.app_developer_heading), 
    					LocalizationUtils.htmlBoldify(TextUtils.htmlEncode(mProduct.getAuthor())))).append("<br />");
    		}
    		 
    		String instructionsUrl = mProduct.getAppSupportUrl();
    		if (!TextUtils.isEmpty(instructionsUrl)) {
    			builder.append("<br />").append(instructionsUrl).append("<br />");
    		}
    		 
    		String instructionsEmail = mProduct.getAppSupportEmail();
    		if (!TextUtils.isEmpty(instructionsEmail)) {
    			builder.append("<br />").append(instructionsEmail).append("<br />");
    		}
    		
    		// The report-a-problem line is added only when the author is present.
    		if (!TextUtils.isEmpty(author)) {
			    builder.append("<i><small>").append(r.getText(R.string.report_a_problem)).append("</small></i>");
    		}
    		
            mAppInfo.setVisibility(View.VISIBLE);
            // SPANNABLE buffer type makes getText return a Spannable, which stripUnderlines casts
            // to.
            mAppInfo.setText(Html.fromHtml(builder.toString()), TextView.BufferType.SPANNABLE);
            stripUnderlines(mAppInfo);
            // Makes the URL spans from Html.fromHtml respond to taps.
            mAppInfo.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// Synopsis source, checked in order: sideloaded uses the local short synopsis or a
		// placeholder; outside locker-only mode a valid long synopsis is used directly; offline
		// uses the short synopsis; otherwise a cloud request runs with the spinner shown and the
		// description hidden until its callbacks.
		View synopsisProgress = findViewById(R.id.synopsis_progress);
        if (mProduct.isSideloaded()) {
        	if (!mReleased) {
	            String synopsis = mProduct.getShortSynopsis();
	        	findViewById(R.id.synopsis_progress).setVisibility(View.GONE);
	        	if (TextUtils.isEmpty(synopsis)) {
	        	    synopsis = mContext.getString(R.string.pd_sideload_empty_synopsis);
	        	} else {
        	        synopsis = FormatUtils.prepareHtmlText(synopsis);
	        	}
	            updateOverviewText(ProductDetailsUtil.ellipsizeText(synopsis));
        	}
        } else if (!mLockerOnlyMode && ProductDetailsUtil.isValid(mProduct.getLongSynopsis())) {
            synopsisProgress.setVisibility(View.GONE);
            updateOverviewText(mProduct.getLongSynopsis());
        } else if (!SystemUtils.isConnectedNoThrowable()) {
        	synopsisProgress.setVisibility(View.GONE);
            updateOverviewText(FormatUtils.prepareHtmlText(ProductDetailsUtil.ellipsizeText(mProduct.getShortSynopsis())));
        } else {
        	synopsisProgress.setVisibility(View.VISIBLE);
            mOverviewDesc.setVisibility(View.GONE);
            // The purchasable EAN falls back to the plain EAN when empty; the request gets both.
            String ean = mProduct.getPurchaseableEan();
            if (TextUtils.isEmpty(ean)) {
                ean = mProduct.getEan();
            }
            new SynopsisExecutor(mContext.getContentResolver(),mBnCloudRequestSvcManager, mProduct.getEan(), ean).execute();
        }
	    
		// Set once the request has been started, without waiting for its result.
		mIsInitialized = true;
	}

	/**
	 * Fills two strings: text (periodical catalog or pricing lines, shown in period_detail_layout)
	 * and detail (product facts, shown in detail_layout). Each block is made visible only when its
	 * trimmed text is non-empty; otherwise the block keeps the visibility it had.
	 */
	private void fillProductInfo(boolean simpleLayout) {
		final Resources r = getResources();
		final StringBuilder text = new StringBuilder();
		final StringBuilder detail = new StringBuilder();

		// For apps
		if (mProduct.isApp()) {
			// append the app specific info
			detail.append(formatAsKeyValue(r.getString(R.string.app_developer_field),
					mProduct.getAuthor()));
			detail.append('\n');
			detail.append(formatAsKeyValue(r.getString(R.string.app_version_field),
					mProduct.getAppVersionString()));
			detail.append('\n');
		} else {

			// For periodicals
			if (mProduct.isPeriodical()) {
			    // The subscription product, when present, supplies the periodical info instead of
			    // the product.
			    Product product = mSubscriptionProduct != null ? mSubscriptionProduct : mProduct;
				if (product.isCatalog()) {
					text.append(r.getString(R.string.pd_catalog_price_free));
					text.append('\n');
					text.append(r.getString(R.string.pd_catalog_explanation_text));
					text.append('\n');

					String currentIssueDates = product.getDateOfCurrentIssue();
					if (!TextUtils.isEmpty(currentIssueDates)) {
						text.append(r.getString(R.string.pd_catalog_current_edition,currentIssueDates));
						text.append('\n');
					}

					text.append(r.getString(R.string.pd_catalog_cataloger, product.getPublisher()));
					text.append('\n');
				} else {
					// For periodicals, show the monthly price
					// and the annual price
					if (!mLockerOnlyMode) {
						List<ProductInfo.PurchaseOption> purchaseOptions = product.getPurchaseOptionList();
						// Filled with issues per period; the per-issue price is the term price
						// over that count, e.g. an annual price of 24.00 over 12 issues shows 2.00
						// per issue. Index 1 feeds the annual line and index 0 the monthly line.
						float[] units = new float[2];
						ProductInfoUtils.getIssuesPerPeriod(product,units);
						// With more than one purchase option both term prices are shown, each only
						// when above zero; otherwise a single subscription price line.
						if (purchaseOptions != null && purchaseOptions.size() > 1) {
							float[] subscriptionPrices = new float[2];
							product.getTermSubscriptionOptions(subscriptionPrices,new String[2],new String[2]);
							if (subscriptionPrices[1] > 0) {
								String issuePrice = product.getPriceString(getContext(),subscriptionPrices[1]/units[1]);
								String totalPrice = product.getPriceString(getContext(),subscriptionPrices[1]);
								text.append(r.getString(R.string.pd_periodical_annual_subscription_price,
										issuePrice,
										totalPrice));
								text.append('\n');
							}
							if (subscriptionPrices[0] > 0) {
								String issuePrice = product.getPriceString(getContext(),subscriptionPrices[0]/units[0]);
								String totalPrice = product.getPriceString(getContext(),subscriptionPrices[0]);
								text.append(r.getString(R.string.pd_periodical_monthly_subscription_price,
										issuePrice,
										totalPrice));
								text.append('\n');
							}
						} else {
							text.append(r.getString(R.string.pd_periodical_monthly_subscription_price_simple,
									product.getFormattedSubscriptionPrice(getContext())));
							text.append('\n');
						}
					}

					// The free-trial line is added for non-catalog periodicals even in locker-only
					// mode.
					text.append(r.getString(R.string.pd_periodical_free_trial_subscription));
					text.append('\n');

					// delivery frequency of the subscription
					String delivered = product.getDeliveryFrequency();
					if (!TextUtils.isEmpty(delivered)) {
						text.append(r.getString(R.string.pd_periodical_delivered,delivered));
						text.append('\n');
					}
				}
			}

			// Only show ISBN for non-sideload items
			if (!mProduct.isSideloaded()) {
				String ean = mProduct.getEan();
				if (!TextUtils.isEmpty(ean)) {
					detail.append(r.getString(R.string.pd_isbn, ean));
					detail.append("\n");
				}
			}

			// publication info
			if (!mProduct.isCatalog()) {
				String publisher = mProduct.getPublisher();
				if (!TextUtils.isEmpty(publisher)) {
					detail.append(r.getString(R.string.pd_publisher_text, publisher));
					detail.append('\n');
				}
			}

			long publicationDate;
			// A subscription product suppresses the publication date by forcing it to 0.
			publicationDate = mSubscriptionProduct != null ? 0 : mProduct.getPublicationDate();
			if (publicationDate > 0) {
				detail.append(r.getString(R.string.pd_pubdate_text,ShopUtil.getFormattedDateString(mContext,publicationDate,false, true)));
				detail.append('\n');
			}

			int pageCount = mProduct.getPageCount();
			if (pageCount > 0) {
				detail.append(r.getString(R.string.pd_page_count, Integer.toString(pageCount)));
				detail.append("\n");
			}

			String fileSize = ProductDetailsUtil.getProductFileSizeString(mContext, mProduct, mStorageSpaceConsumed);
			if (!TextUtils.isEmpty(fileSize)) {
				detail.append(fileSize);
				detail.append("\n");
			}

	        if (!mProduct.isSideloaded()) {
		        // Exactly one external-storage line for non-sideloaded items: not eligible,
		        // already on the card, or available to download there.
		        if (!ProductInfoUtils.isSDCardEligible(mContext,mProduct)) {
		            detail.append(r.getString(R.string.pd_no_external_download));
	                detail.append('\n');
		        } else if (mProduct.isFileInSDCard()){
	                detail.append(r.getString(R.string.pd_external_downloaded));
	                detail.append('\n');	            
		        } else {
	                detail.append(r.getString(R.string.pd_external_download));
	                detail.append('\n');
		        }
			}

			// also for periodical issues, get date/price of the current issue

			if (mProduct.isPeriodical()) {
				Product product = mSubscriptionProduct != null ?
						mSubscriptionProduct : mProduct;
				String currentIssueDate = product.getDateOfCurrentIssue();
				if (!TextUtils.isEmpty(currentIssueDate)) {
					detail.append(r.getString(R.string.pd_periodical_current_issue, currentIssueDate));
					detail.append('\n');
				}

				if (!mLockerOnlyMode) {
					detail.append(r.getString(R.string.pd_periodical_current_issue_price,
							product.getFormattedIssuePrice(getContext())));
					detail.append('\n');
				}
			}

		}

		// Trimming drops the trailing newline left by the last appended line.
		final String periodText = text.toString().trim(); 
		if (!TextUtils.isEmpty(periodText)) {
            findViewById(R.id.period_detail_layout).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.pd_period_detail_info_text)).setText(periodText);
		}

		final String detailText = detail.toString().trim(); 
		if (!TextUtils.isEmpty(detailText)) {
            findViewById(R.id.detail_layout).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.pd_detail_info_text)).setText(detailText);
		}
	}
	
	/**
	 * Makes the description visible first. Empty text hides it for a TV season and otherwise shows
	 * the not-available string; other text is trimmed before it is set.
	 */
	private void updateOverviewText(String text) {
        mOverviewDesc.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(text)) {
        	if (mProduct.isTV() && mProduct.getIsSeason()) {
        		mOverviewDesc.setVisibility(View.GONE);
        	} else {
        		mOverviewDesc.setFullText(getResources().getString(R.string.pd_not_available));
        	}
        } else {
        	mOverviewDesc.setFullText(text.trim());
        }
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * Only sets the flag; a running synopsis request still completes, but its callbacks then leave
	 * the text alone.
	 */
	public void release() {
		mReleased = true;
	}
	
	/**
	 * Replaces each URLSpan with one for the same URL and range whose drawing turns underlining
	 * off. The text must already be Spannable, as set in initialize.
	 */
	private void stripUnderlines(TextView textView) {
		Spannable s = (Spannable)textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span: spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpan(span.getURL()) {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			};
			s.setSpan(span, start, end, 0);
		}
	}

	/**
	 * Computes one horizontal margin from the side-margin dimension and applies it as margin to
	 * four views and as padding to two.
	 */
	private void setViewMaxWidth () {
        int padding = mContext.getResources ().getDimensionPixelSize(R.dimen.pd_side_margin);

        int marginLeftRight = ProductDetailsUtil.getMaxParagraphHorizontalMargin(mContext, padding);

        ProductDetailsUtil.setViewMargin(this, R.id.pd_period_detail_info_text, marginLeftRight );

        ProductDetailsUtil.setViewMargin(this, R.id.overview_title_layout, marginLeftRight );
        ProductDetailsUtil.setViewMargin(this, R.id.pd_overview_tab_text, marginLeftRight );
        ProductDetailsUtil.setViewMargin(this, R.id.app_info, marginLeftRight );

        ProductDetailsUtil.setViewPadding(this, R.id.pd_detail_info_text, marginLeftRight );
        ProductDetailsUtil.setViewPadding(this, R.id.expand_overview, marginLeftRight );
    }
}

/*
 * Shows a product's overview: a synopsis that can be collapsed, an optional block of app
 * information with links, and two blocks of product details. The constructor inflates the layout,
 * sets side margins and gives the synopsis text and the expand control one shared click handler.
 * Only the first bind calls loadContent, which fills in the details and picks where the synopsis
 * comes from: the sideloaded text, the product's own overview, or a cloud fetch. The cloud fetch
 * starts after a connectivity check on a background thread, whose result is posted back to the UI
 * thread. release sets a flag that bind and the loader callbacks check before they change
 * anything.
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

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.DispatcherFactory;
import com.bn.nook.util.VersionComparer;
import com.lorvoro.lib.shop.widget.EllipsizedTextView;
import com.lorvoro.usage.AnalyticsManager;

import textutil.HtmlUtils;

import java.util.List;

import data.ProductDataLoader.ProductDataEntry;
import productdata.ProductSynopsisLoader;
import com.lorvoro.cloudcall.CloudRequestError;

import com.lorvoro.app.lib.R;

public class OverviewView extends RelativeLayout {
	private final LayoutInflater inflater;
	private final Context context;
	private final TextView appInfoView;
	private final EllipsizedTextView overviewText;
	private final TextView expandView;
	/**
	 * When true, periodical prices are left out and the product's own overview is never used
	 * directly, so the synopsis always goes through the connectivity check and possible fetch.
	 */
	private final boolean compact;
	private final CloudRequestService cloud;
	private Product product;
	/**
	 * Used in place of product for periodical catalog, pricing and current-issue data when not
	 * null.
	 */
	private Product preferredProduct;
	private volatile long statusTime;
	/**
	 * Set at the end of loadContent so that later bind calls store the new entry without
	 * rebuilding the content.
	 */
	private boolean initialized;
	/**
	 * One-way flag; nothing in this class sets it back to false.
	 */
	private boolean released;

	/**
	 * Called when the overview collapses.
	 */
	public interface OnCollapseListener {
		void onCollapse();
	}

	public OverviewView(Context context, CloudRequestService cloud, boolean compact, OnCollapseListener onCollapseListener) {
		super(context);
		this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.cloud = cloud;
		this.compact = compact;

		// Must run before applyMargins and the findViewById calls, because all of them look up
		// children of this inflated layout.
		inflater.inflate(R.layout.product_details__overview, this, true);

		applyMargins();

		appInfoView = (TextView) findViewById(R.id.app_info);
		appInfoView.setFocusable(true);

		overviewText = (EllipsizedTextView) findViewById(R.id.pd_overview_tab_text);
		overviewText.setFocusable(true);
		overviewText.setEllipsizedLineCount(getResources().getInteger(R.integer.pdp_overview_collapse_lines_count));
		// Shows the expand control and hides the app info only when the text becomes clipped. An
		// unclipped change leaves both views as they are.
		overviewText.addEllipsizeListener(new EllipsizedTextView.EllipsizeListener() {
			@Override
			public void onEllipsizeChanged(boolean isClipped) {
				if (isClipped) {
					expandView.setVisibility(VISIBLE);
					LayoutParams params = (LayoutParams) expandView
							.getLayoutParams();
					params.height = getResources()
							.getDimensionPixelSize(
									R.dimen.expanded_overview_more_min_height);
					expandView.setLayoutParams(params);
					appInfoView.setVisibility(GONE);
				}
			}
		});

		// Reads the expansion state before flipping it at the end, so each branch describes the
		// old state. For example, a click while collapsed takes the else branch: it sets the
		// collapse label, shows app info for apps, records the expansion for analytics, then calls
		// setExpanded(true).
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (overviewText.isExpanded()) {
					expandView.setText(R.string.pd_overview_expand);
					expandView.setContentDescription(getResources().getString(R.string.pd_expand_icon));
					appInfoView.setVisibility(GONE);
					if (onCollapseListener != null) {
						onCollapseListener.onCollapse();
					}
				} else {
					expandView.setText(R.string.pd_overview_collapse);
					expandView.setContentDescription(getResources().getString(R.string.pd_collapse_icon));
					// product is only assigned in bind, so a click before the first bind would
					// find it null.
					if (product.isApp() && !product.isAppInfoHidden()) {
						appInfoView.setVisibility(VISIBLE);
					}
					
					AnalyticsManager.getInstance().pdpData.mOveriewExpanded = true;
				}
				overviewText.setExpanded(!overviewText.isExpanded());
			}
		};
		overviewText.setOnClickListener(onClickListener);

		expandView = (TextView) findViewById(R.id.expand_overview);
		expandView.setOnClickListener(onClickListener);
	}

	/**
	 * Builds two newline-separated texts. The period text holds periodical catalog or subscription
	 * lines and the normal text holds everything else. Each block is made visible only when its
	 * text is non-empty after trimming; otherwise the layout's default visibility stays.
	 */
	private void populateDetails(boolean endOfBook) {
		if (endOfBook) {
			Log.e("ExpandedOverviewView", "Disable book info when it is EOB");
			return;
		}
		
		Resources r = getResources();

		StringBuilder periodInformation = new StringBuilder();
		StringBuilder normalInformation = new StringBuilder();

		if (product.isApp()) {
			normalInformation.append(formatField(
					r.getString(R.string.app_developer_field),
					product.getDeveloper())).append('\n');

			normalInformation.append(formatField(
					r.getString(R.string.app_version_field), product.getVersion()))
					.append('\n');
		}
		else {
			if (product.isPeriodical()) {
				final Product displayProduct = (preferredProduct != null) ? preferredProduct : product;
				if (displayProduct.isCatalog()) {
					// free catalog customized information
					periodInformation.append(
						r.getString(R.string.pd_catalog_price_free)).append('\n');
					periodInformation.append(
						r.getString(R.string.pd_catalog_explanation_text)).append('\n');
					final String edition = displayProduct.getIssueDate();
					if (!TextUtils.isEmpty(edition)) {
						periodInformation.append(
							r.getString(R.string.pd_catalog_current_edition, edition)).append('\n');
					}
					periodInformation.append(
						r.getString(R.string.pd_catalog_cataloger, displayProduct.getPublisher())).append('\n');
				} else {
					if (!compact) {
						List<ProductInfo.PurchaseOption> purchaseOptions = displayProduct.getPurchaseOptions();
						float[] basePrices = new float[2];
						// Fills the divisors used below: index 0 goes with the monthly price and
						// index 1 with the annual price. Each line shows price divided by divisor
						// and then the full price, so an annual price of 24 with divisor 12 shows
						// 2 and then 24.
						DispatcherFactory.fillPriceDivisors(displayProduct, basePrices);
						// With more than one purchase option, separate annual and monthly lines
						// are shown, each only when its price is positive. Otherwise one simple
						// monthly line is shown.
						if (purchaseOptions != null && purchaseOptions.size() > 1) {
							float[] prices = new float[2];
							displayProduct.getSubscriptionPrices(prices, new String[2], new String[2]);
							if (prices[1] > 0) {
								periodInformation.append(
										r.getString(R.string.pd_periodical_annual_subscription_price,
												displayProduct.formatPrice(getContext(), prices[1] / basePrices[1]),
												displayProduct.formatPrice(getContext(), prices[1]))).append('\n');
							}
							if (prices[0] > 0) {
								periodInformation.append(
										r.getString(R.string.pd_periodical_monthly_subscription_price,
												displayProduct.formatPrice(getContext(), prices[0] / basePrices[0]),
												displayProduct.formatPrice(getContext(), prices[0]))).append('\n');
							}
						} else {
							periodInformation.append(
									r.getString(R.string.pd_periodical_monthly_subscription_price_simple,
											displayProduct.getFormattedMonthlyPrice(getContext()))).append('\n');
						}
					}
					// Appended for every periodical that is not a catalog, even in compact mode,
					// where the price lines are skipped.
					periodInformation.append(
							r.getString(R.string.pd_periodical_free_trial_subscription)).append('\n');
					final String period = displayProduct.getDeliverySchedule();
					if (!TextUtils.isEmpty(period)) {
						periodInformation.append(
								r.getString(R.string.pd_periodical_delivered, period)).append('\n');
					}
				}
			}

			if (product.isAudiobook()) {
				String editionType;
				// The literal text "null" as an edition type is shown as the abridged label
				// instead.
				if(!product.getEditionType().equals("null")){
					editionType = product.getEditionType();
				}else{
					editionType = r
							.getString(R.string.edition_type_abridged);
				}

				if (!TextUtils.isEmpty(editionType)) {
					normalInformation
							.append(r.getString(R.string.pd_edition_type,
									editionType)).append("\n");
				}

				String runtime = product.getRuntime();
				if (!TextUtils.isEmpty(runtime)) {
					normalInformation.append(
							r.getString(R.string.pd_runtime, runtime))
							.append("\n");
				}
			}

			// Sideloaded products get neither the ISBN line here nor the download-availability
			// lines below.
			if (!product.isSideloaded()) {
				String isbn = product.getEan();
				if (!TextUtils.isEmpty(isbn)) {
					normalInformation.append(
							r.getString(R.string.pd_isbn, isbn)).append("\n");
				}
			}

			if (!product.isCatalog()) {
				String publisher = product.getPublisher();
				if (!TextUtils.isEmpty(publisher)) {
					normalInformation.append(
							r.getString(R.string.pd_publisher_text, publisher))
							.append('\n');
				}
			}

			// An individual issue shows its own cover date. A periodical that is not an issue
			// instead gets the current issue date and price further down.
			if (product.isPeriodical() && product.isIssue()) {
				final String coverDate = product.getIssueDate();
				if (!TextUtils.isEmpty(coverDate)) {
					normalInformation.append(
							r.getString(R.string.pd_periodical_cover_date,
									coverDate)).append('\n');
				}
			}

			long pubdate = product.getPublicationDate();
			if (pubdate > 0) {
				// Transform this into something a little more readable.
				String formattedDate = productdata.Dates.formatDate(context, pubdate, false, true);
				normalInformation.append(
						r.getString(R.string.pd_pubdate_text, formattedDate))
						.append('\n');
			}

			int pageCount = product.getPageCount();
			if (pageCount > 0) {
				normalInformation.append(
						r.getString(R.string.pd_page_count,
								Integer.toString(pageCount))).append("\n");
			}

			String statusString = PdpViewUtils.getStatusText(context, product, statusTime);
			if (!TextUtils.isEmpty(statusString)) {
				normalInformation.append(statusString).append("\n");
			}

			if (!product.isSideloaded()) {
				// Checked in order: not downloadable externally, then already downloaded, then
				// available to download, so exactly one line is added.
				if (!DispatcherFactory.canDownloadExternally(context, product)) {
					normalInformation
							.append(r
									.getString(R.string.pd_no_external_download))
							.append('\n');
				}
				else if (product.isDownloaded()) {
					normalInformation.append(
							r.getString(R.string.pd_external_downloaded)).append(
							'\n');
				}
				else {
					normalInformation
							.append(r.getString(R.string.pd_external_download))
							.append('\n');
				}
			}

			if (product.isPeriodical() && !product.isIssue()) {
				final Product displayProduct = (preferredProduct != null) ? preferredProduct : product;
				final String coverDate = displayProduct.getIssueDate();
				if (!TextUtils.isEmpty(coverDate)) {
					normalInformation.append(
							r.getString(R.string.pd_periodical_current_issue, coverDate)).append('\n');
				}
				normalInformation.append(
						r.getString(R.string.pd_periodical_current_issue_price,
								displayProduct.getFormattedPrice(getContext()))).append('\n');
			}

		}

		// trim removes the trailing newline that every appended line leaves.
		String periodInfo = periodInformation.toString().trim();
		if (!TextUtils.isEmpty(periodInfo)) {
			// Show period information if it is available.
			findViewById(R.id.period_detail_layout)
					.setVisibility(VISIBLE);
			TextView periodInfoText = (TextView) findViewById(R.id.pd_period_detail_info_text);
			periodInfoText.setText(periodInfo);
		}

		String normalInfo = normalInformation.toString().trim();
		if (!TextUtils.isEmpty(normalInfo)) {
			// Show normal information if it is available.
			findViewById(R.id.detail_layout).setVisibility(
					VISIBLE);
			TextView normalInfoText = (TextView) findViewById(R.id.pd_detail_info_text);
			normalInfoText.setText(normalInfo);
		}
	}

	/**
	 * Joins the label and value as "label: value" with no escaping. Callers that build HTML encode
	 * the value first when it needs it.
	 */
	public static String formatField(String field, String value) {
		return field + ": " + value;
	}

	private void loadContent(boolean endOfBook) {
		// Products with hidden details skip populateDetails, so both detail blocks keep their
		// default visibility.
		if (!product.isDetailsHidden()) {
			populateDetails(endOfBook);
		}

		View progress = findViewById(R.id.synopsis_progress);

		// At end of book, every child except the detail layout is hidden. The divider is made
		// invisible rather than gone, so it still takes up its space. The method returns before
		// any synopsis loading, so no fetch starts.
		if (endOfBook) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getId() != R.id.detail_layout) {
					child.setVisibility(View.GONE);
				}
			}

			findViewById(R.id.pd_detail_info_simple_layout_divider)
					.setVisibility(View.INVISIBLE);
			initialized = true;
			return;
		}

		// The app info is built as an HTML string for Html.fromHtml. Age and release date are
		// HTML-encoded before formatting. The developer name, privacy policy and support URL are
		// appended as given, so any markup in them, such as links, is rendered.
		if (product.isApp() && !product.isAppInfoHidden()) {
			SpannableStringBuilder ram = new SpannableStringBuilder();
			Resources resources = getResources();

			// Age rating
			String age = product.getAgeRating();
			if (!TextUtils.isEmpty(age)) {
				String sanitizedAge = TextUtils.htmlEncode(age);
				ram.append(
						formatField(resources.getString(R.string.app_ages_field),
								HtmlUtils.formatValue(sanitizedAge))).append("<br /><br />");
			}

			String releaseDate = product.getReleaseDate();
			if (!TextUtils.isEmpty(releaseDate)) {
				String sanitizedDate = TextUtils.htmlEncode(releaseDate);
				ram.append(
						formatField(
								resources.getString(R.string.app_release_date_field),
								HtmlUtils.formatValue(sanitizedDate))).append("<br />");
			}

			String developer = product.getDeveloper();
			if (!TextUtils.isEmpty(developer)) {
				ram.append(
						formatField(
								resources.getString(R.string.app_developer_heading),
								HtmlUtils.formatValue(product.getDeveloper()))).append("<br />");
			}

			String developerPrivacyPolicy = product.getPrivacyPolicy();
			if (!TextUtils.isEmpty(developerPrivacyPolicy)) {
				ram.append("<br />").append(developerPrivacyPolicy).append("<br />");
			}

			String developerSupportUrl = product.getSupportUrl();
			if (!TextUtils.isEmpty(developerSupportUrl)) {
				ram.append("<br />").append(developerSupportUrl).append("<br />");
			}

			if (!TextUtils.isEmpty(developer)) {
				ram.append("<i><small>").append(resources.getText(R.string.report_a_problem)).append("</small></i>");
			}

			appInfoView.setVisibility(View.VISIBLE);
			// The SPANNABLE buffer type is what lets stripUnderlines cast the text to Spannable
			// and replace its spans in place. LinkMovementMethod then makes those spans clickable.
			appInfoView.setText(Html.fromHtml(ram.toString()), TextView.BufferType.SPANNABLE);
			stripUnderlines(appInfoView);
			appInfoView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Synopsis source, in order: the local synopsis for sideloaded products (or a placeholder
		// when it is empty), then the product's overview when it is valid and not compact, and
		// otherwise the asynchronous path with the progress indicator showing.
		if (product.isSideloaded()) {
			if (!released) {
				String synopsis = product.getSynopsis();
				if (TextUtils.isEmpty(synopsis)) {
					synopsis = context.getString(R.string.pd_sideload_empty_synopsis);
				}
				else {
					synopsis = VersionComparer.cleanText(synopsis);
				}
				progress.setVisibility(View.GONE);
				setSynopsis(PdpViewUtils.formatSynopsis(synopsis));
			}
		} else if (!compact && PdpViewUtils.isValidSynopsis(product.getOverview())) {
			progress.setVisibility(View.GONE);
			setSynopsis(product.getOverview());
		} else {
			progress.setVisibility(View.VISIBLE);

			// Check connectivity off the UI thread, then bind the synopsis on it.
			new Thread(() -> refreshSynopsisAsync(progress)).start();
		}
		initialized = true;
	}

	/**
	 * Runs on the UI thread through post. If the product cannot fetch a synopsis, nothing changes
	 * and the progress indicator stays visible. Offline, the local synopsis is shown. Online, the
	 * text is hidden while a loader requests the synopsis by EAN, with the ISBN falling back to
	 * the EAN when it is empty.
	 */
	private void bindSynopsisState(boolean isNetworkConnected, View progress) {
		if (!product.canFetchSynopsis()) {
			return;
		}
		if (!isNetworkConnected) {
			progress.setVisibility(View.GONE);
			setSynopsis(PdpViewUtils.formatSynopsis(product.getSynopsis()));
		} else {
			progress.setVisibility(View.VISIBLE);
			overviewText.setVisibility(View.GONE);
			String isbn13 = product.getIsbn();
			if (TextUtils.isEmpty(isbn13)) {
				isbn13 = product.getEan();
			}
			new SynopsisLoader(context.getContentResolver(),
					cloud, product.getEan(), isbn13)
					.load();
		}
	}

	/**
	 * The connectivity check runs on the calling background thread. Only the view updates are
	 * posted to the UI thread.
	 */
	private void refreshSynopsisAsync(View progress) {
		final boolean isNetworkConnected = AppSettingsUtils.isNetworkConnectedSafe();
		post(() -> bindSynopsisState(isNetworkConnected, progress));
	}

	/**
	 * Each callback that writes text first checks that the view has not been released and that the
	 * product can still fetch a synopsis.
	 */
	private class SynopsisLoader extends ProductSynopsisLoader {
		public SynopsisLoader(ContentResolver resolver,
							  CloudRequestService cloud, String ean, String isbn13) {
			super(resolver, cloud, ean, isbn13);

			Log.debugFile(OverviewView.this.context, "PDP", " Get ProductSynopsis from Cloud Begin");
		}

		@Override
		protected void onFinished() {
			OverviewView.this.findViewById(R.id.synopsis_progress).setVisibility(View.GONE);
		}

		@Override
		protected void onError(CloudRequestError error) {
			// Falls back to the local synopsis only when there is one. Otherwise the text stays
			// hidden from the fetch start.
			if (!released
					&& product.canFetchSynopsis()
					&& !TextUtils.isEmpty(product.getSynopsis())) {
				setSynopsis(PdpViewUtils.formatSynopsis(product.getSynopsis()));
			}

			Log.debugFile(OverviewView.this.context, "PDP", " Get ProductSynopsis from Cloud End");
		}

		@Override
		protected void onSynopsisLoaded(final String overview) {
			if (!released && product.canFetchSynopsis()) {
				// An empty response falls back to the local synopsis, which goes through
				// setSynopsis and is cleaned. A non-empty response goes straight to
				// setOverviewText without cleanText.
				if (TextUtils.isEmpty(overview)) {
					setSynopsis(PdpViewUtils.formatSynopsis(product.getSynopsis()));
				} else {
					setOverviewText(overview);
				}
			}

			Log.debugFile(OverviewView.this.context, "PDP", " Got ProductSynopsis Response from Cloud End");
		}
	}

	/**
	 * Swaps each URLSpan for a copy with the same URL and range whose drawing turns the underline
	 * off. All spans are collected first, then each one is removed and replaced.
	 */
	private void stripUnderlines(TextView textView) {
		Spannable s = (Spannable) textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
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

	private void setSynopsis(String synopsis) {
		synopsis = VersionComparer.cleanText(synopsis);
		setOverviewText(synopsis);
	}

	/**
	 * Makes the text visible first, which undoes the GONE set while fetching. Empty text is hidden
	 * when the overview is both optional and unavailable; otherwise a "no synopsis" message is
	 * shown.
	 */
	private void setOverviewText(String text) {
		overviewText.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(text)) {
			if (product.isOverviewOptional() && product.isOverviewUnavailable()) {
				overviewText.setVisibility(View.GONE);
			} else {
				overviewText.setFullText(getResources().getString(R.string.no_synopsis_available));
			}
		} else {
			overviewText.setFullText(text.trim());
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void release() {
		released = true;
	}

	public boolean isPointInExpandView(int x, int y) {
		return PdpViewUtils.isPointInView(expandView, x, y);
	}

	/**
	 * The product, preferred product and status time are replaced on every call, so click handling
	 * and loader callbacks use the newest entry, but shown content is built only once. If
	 * loadContent throws, initialized can stay false, and the next bind tries again.
	 */
	public void bind(ProductDataEntry entry, long statusTime, boolean endOfBook) {
		if (released) return;

		this.product = entry.product;
		this.preferredProduct = entry.preferredProduct;
		this.statusTime = statusTime;
		if (!initialized) {
			try {
				loadContent(endOfBook);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (product.isOverviewOptional()) {
			product.isOverviewUnavailable();
		}
	}
	
	/**
	 * Converts the side margin dimension to an effective margin and applies it as a margin to some
	 * children and as padding to the detail text and the expand control. refreshMargins runs the
	 * same step again later.
	 */
	private void applyMargins() {
		Resources r = context.getResources();
		final int sideMargin = r
				.getDimensionPixelSize(R.dimen.pd_side_margin);

		int effectiveMargin = PdpViewUtils.getEffectiveMargin(context, sideMargin);

		PdpViewUtils.setSideMargin(this, R.id.pd_period_detail_info_text,
				effectiveMargin);
		PdpViewUtils.setSideMargin(this, R.id.overview_title_layout,
				effectiveMargin);
		PdpViewUtils
				.setSideMargin(this, R.id.pd_overview_tab_text, effectiveMargin);
		PdpViewUtils.setSideMargin(this, R.id.app_info, effectiveMargin);
		PdpViewUtils.setSidePadding(this, R.id.pd_detail_info_text,
				effectiveMargin);
		PdpViewUtils.setSidePadding(this, R.id.expand_overview,
				effectiveMargin);
	}

	public void refreshMargins() {
		applyMargins();
	}
}

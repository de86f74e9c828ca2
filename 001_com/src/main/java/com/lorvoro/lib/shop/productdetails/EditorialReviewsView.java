/*
 * Shows a product's editorial reviews as one collapsible block of text, fetched from the cloud the
 * first time it is shown. show or loadIfNeeded start an EditorialReviewTask. Its callbacks hide
 * the progress spinner and then either fill the ellipsized content view or show an empty or error
 * message. A single click listener on both the text and the expand button switches between the
 * collapsed and expanded states.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.VersionComparer;
import com.lorvoro.lib.shop.widget.EllipsizedTextView;
import com.lorvoro.usage.AnalyticsManager;

import java.util.List;

import com.lorvoro.cloudcall.CloudRequestError;
import requests.EditorialReviewsRequest;
import com.lorvoro.app.lib.R;

public class EditorialReviewsView extends LinearLayout {

	private final View titleLayout;
	private final CloudRequestService cloud;
	private final LayoutInflater inflater;
	private final String productId;
	private final EllipsizedTextView contentView;
	private final TextView expandButton;

	/**
	 * Set only in onSuccess, so after an error the next loadIfNeeded call starts a new request.
	 */
	private volatile boolean loaded = false;

	public EditorialReviewsView(Context context, Product product, CloudRequestService cloud, final EditorialReviewsView.OnCollapseListener collapseListener) {
		super(context);

		setOrientation(VERTICAL);

		inflater = LayoutInflater.from(context);
		productId = product.getProductId();
		this.cloud = cloud;

		inflater.inflate(R.layout.product_details__editorial_reviews_2, this, true);

		titleLayout = findViewById(R.id.title_layout);
		titleLayout.setContentDescription(getResources().getString(R.string.pd_editorial_reviews_title) + " " + getResources().getString(R.string.pd_talkback_section_heading));

		contentView = (EllipsizedTextView) findViewById(R.id.editorial_review_content);
		// The collapsed height is a line count from resources; longer text stays ellipsized until
		// expanded.
		contentView.setEllipsizedLineCount(getResources().getInteger(R.integer.pdp_editorial_reviews_collapse_lines_count));
		contentView.addEllipsizeListener(new EllipsizedTextView.EllipsizeListener() {
			@Override
			public void onEllipsizeChanged(boolean ellipsized) {
				// This only reveals the expand button; nothing here hides it again.
				if (ellipsized) {
					expandButton.setVisibility(View.VISIBLE);
				}
			}
		});

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read before the toggle on the last line, so this branch runs when
				// collapsing: the label reverts to expand and the optional listener is told.
				if (contentView.isExpanded()) {
					expandButton.setText(R.string.pd_overview_expand);
					expandButton.setContentDescription(getResources().getString(R.string.pd_expand_icon));
					if (collapseListener != null) {
						collapseListener.onCollapse();
					}
				} else {
					expandButton.setText(R.string.pd_overview_collapse);
					expandButton.setContentDescription(getResources().getString(R.string.pd_collapse_icon));

					// Records for analytics that the reviews were expanded; nothing here clears
					// the flag.
					AnalyticsManager.getInstance().pdpData.mEditorialReviewsExpanded = true;
				}
				contentView.setExpanded(!contentView.isExpanded());
			}
		};

		contentView.setOnClickListener(clickListener);
		// Assigned after the listeners are built; they read the field only when invoked, by which
		// time it is set.
		expandButton = (TextView) findViewById(R.id.expand_overview);
		expandButton.setOnClickListener(clickListener);
	}

	private void loadReviews() {
		new EditorialReviewTask(cloud, productId)
				.execute();
	}

	private String toHtml(String value) {
		// Trims the value and turns each newline into a br tag, because Html.fromHtml treats raw
		// newlines as spaces; for example "a\nb " becomes "a<br />b".
		return VersionComparer.sanitize(value).trim().replace("\n", "<br />");
	}

	private void showEmptyMessage(int resId) {
		TextView emptyView = (TextView) findViewById(R.id.pd_editorial_empty_txt);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText(resId);
	}

	/**
	 * Shows the spinner and starts a request unless an earlier one succeeded.
	 */
	public void loadIfNeeded() {
		if (!loaded) {
			findViewById(R.id.pd_editorial_progress).setVisibility(View.VISIBLE);
			loadReviews();
		}
	}

	public void release() {

	}

	public void show() {
		loadIfNeeded();
	}

	public void applySideMargins() {
		int pd_side_margin = getContext().getResources().getDimensionPixelSize(R.dimen.pd_side_margin);
		PdpViewUtils.applySideMargins(getContext(), this, pd_side_margin);
	}

	public interface OnCollapseListener {
		void onCollapse();
	}

	private class EditorialReviewTask extends EditorialReviewsRequest {

		public EditorialReviewTask(CloudRequestService cloud, String productId) {
			super(cloud, productId);
			Log.debugFile(NookApplication.getContext(), "PDP", "Get EditorialReview from Cloud Begin");
		}

		@Override
		protected void onStart() {
			findViewById(R.id.pd_editorial_progress).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onError(CloudRequestError serviceError) {
			// Errors reuse the empty-message view with a loading error text and leave loaded
			// false.
			showEmptyMessage(R.string.loading_error);
			findViewById(R.id.pd_editorial_progress).setVisibility(View.GONE);
			Log.debugFile(NookApplication.getContext(), "PDP", "Get EditorialReview from Cloud End");
		}

		@Override
		protected void onSuccess(ProductInfo.EditorialReviewResponseV1 reviewsResponse) {
			// Set before the list is checked, so an empty result also counts as loaded and is not
			// fetched again.
			loaded = true;
			findViewById(R.id.pd_editorial_progress).setVisibility(View.GONE);
			List<ProductInfo.EditorialReviewV1> reviews = reviewsResponse.getReviews().getReviewsList();

			if (!reviews.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				for (ProductInfo.EditorialReviewV1 review : reviews) {
					// Adds an extra break between reviews, so two reviews give content, break,
					// bold source, break, break, then the second review in the same form.
					if (builder.length() > 0) {
						builder.append("<br />");
					}
					builder.append(toHtml(review.getContent()))
							.append("<br />")
							.append("<b>&#151;").append(review.getSource()).append("</b>")
							.append("<br />");
				}
				findViewById(R.id.pd_editorial_empty_txt).setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				// All reviews become one styled text, so they collapse and expand together.
				contentView.setFullText(Html.fromHtml(builder.toString()));
			} else {
				showEmptyMessage(R.string.pd_no_editorial_reviews);
			}
			Log.debugFile(NookApplication.getContext(), "PDP", "Get EditorialReview from Cloud End");
		}
	}
}

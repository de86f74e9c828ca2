package com.bn.nook.reader.ui;

import android.graphics.PointF;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.lorvoro.app.lib.R;
import com.bn.nook.drpcommon.views.ArticleView;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.drpcommon.model.ArticleLastReadingPoint;

public class ProductView extends ArticleView {

	private String mLink = null;

	/**
	 * Failure counts keyed by url.hashCode(), so two URLs with the same hash share one count; a
	 * URL never counted reads as 0.
	 */
	private SparseIntArray failedCounts = new SparseIntArray();

	@Override
	public void onVisibilityChanged(boolean visible) {

	}

	public ProductView(ReaderActivity context, int zoom, Handler handler) {
		super(context);

		initWebView(zoom);

		setHandler(handler);
	}

	public String getLink() {
		return mLink;
	}

	@Override
	public void init() {
		super.init();

		super.initialize(new IArticleViewCallback() {
			@Override
			public void webviewClicked() {
			}

			@Override
			public void onChangeArticle(boolean nextFlag) {
			}

			@Override
			public int getFailedCount(String url) {
				return failedCounts.get(url.hashCode(), 0);
			}

			@Override
			public void incrementFailedCound(String url) {
				// Read then write back one higher, e.g. a URL with count 2 becomes 3.
				int curValue = getFailedCount(url);
				failedCounts.put(url.hashCode(), curValue + 1);
			}

			@Override
			public void onClose() {
				setVisibility(View.GONE);
				// Walking back to the first history entry leaves the web view on the page loaded
				// first.
				while (mWebView.canGoBack()) {
					mWebView.goBack();
				}
				// Sent only after the view is hidden and its history unwound.
				mHandler.sendEmptyMessage(943);
			}

			@Override
			public ArticleLastReadingPoint getPoint(String articleId) {
				return null;
			}

			@Override
			public void putPoint(String articleId, ArticleLastReadingPoint point) {
			}
		});
	}

	public void loadUrl(String url) {
		String content = null;
		String path = "http://127.0.0.1/" + "OPS/";
		content = path + url;
		mWebView.loadUrl(content);
		mLink = url;
	}

	@Override
	protected void onPageFinished(String url) {
		// once the product's page has loaded, hide the clip button and adjust the element heights
		if (url.equals("http://127.0.0.1/" + "OPS/" + mLink)) {
			// Pages reached by navigating away don't match the rebuilt URL and are left as loaded.
			mWebView.loadUrl("javascript: (function(){"
					+ "$('clipIt').style.visibility='hidden';"
					+ adjustHeightsJS() + "})()");
		}
	}

	private String adjustHeightsJS()
	{
		// getDimensionPixelSize turns the dimension resources into whole pixels, so the injected
		// heights follow the device density.
		int heightPx = mContext.getResources().getDimensionPixelSize(R.dimen.product_details_image_height);
		int tabHeightPx = mContext.getResources().getDimensionPixelSize(R.dimen.product_details_tab_height);
		String js = new StringBuilder()
				.append("$('bigImageSrc').style.height ='").append(heightPx).append("px';")
				.append("$('overviewTab').style.height='").append(tabHeightPx).append("px';")
				.append("$('contactTab').style.height='").append(tabHeightPx).append("px';")
				.append("$('relatedItemsTab').style.height='").append(tabHeightPx).append("px';")
				.toString();
		return js;
	}

	public void showWithAnim(PointF point) {
		AlphaAnimation animation = new AlphaAnimation( 0, 1);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				mCloseButton.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mCloseButton.setVisibility(View.VISIBLE);
			}
		});

		animation.setDuration(400);
		this.startAnimation(animation);
	}

	/**
	 * Overview mode with a wide viewport fits the page width to the view, and the constructor's
	 * zoom sets the initial scale as a percentage.
	 */
	private void initWebView(int zoom) {
		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		mWebView.setInitialScale(zoom);
		mWebView.setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void inflate() {
		// Replaces the base layout with product_view; mCloseButton must be found here because
		// showWithAnim changes its visibility.
		mViewFrame = inflate(this.getContext(), R.layout.product_view, this);
		mCloseButton = mViewFrame.findViewById(R.id.popup_menu_close_button);
		FrameLayout blankView = (FrameLayout)mViewFrame.findViewById(R.id.blank_view);
	}
}

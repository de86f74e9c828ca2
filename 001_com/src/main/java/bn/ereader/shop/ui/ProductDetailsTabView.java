package bn.ereader.shop.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.shop.Product;
import bn.ereader.shop.ProductCallback;
import bn.ereader.shop.helpers.ProductHelper;
import bn.ereader.shop.requests.ProductRequest;
import bn.ereader.util.DebugLog;
import bn.ereader.views.CommonUI;
import bn.ereader.views.CustomerReviewsView;
import bn.ereader.views.FitTextWidgetTabHost;

import com.bn.protocol.shop.ProductType;

import java.util.ArrayList;
import java.util.List;

/**
 * view containing tabs for product overview, editorial reviews and customer
 * reviews.
 * 
 * 
 * layouts
 * 	product_tab_details.xml
 */
public class ProductDetailsTabView extends FrameLayout implements TabHost.TabContentFactory {

	/** current activity context */
	BnBaseActivity activity;

	/** reference to product details view object */
	private ProductDetailsView detailsView;

	/** product */
	public Product product;
	
	/** list of editorial reviews */
	ArrayList editorialReviews;
	
	/** reference to shopping product callback object */
	private ProductCallback productCallback;

	/** tab host object used in this class */
	FitTextWidgetTabHost tabHost;

	/**
	 * constructs product details tab view
	 * 
	 * @param activity current activity
	 * @param product product object
	 * @param callback call back 
	 */
	public ProductDetailsTabView(BnBaseActivity activity, 
								 Product product, 
								 ProductCallback callback) {
		super(activity);
		this.activity = activity;
		this.product = product;
		this.productCallback = callback;
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.product_tab_details, this, true);
		
		tabHost = (FitTextWidgetTabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.setFont(R.dimen.details_tab_font_size);
		String ean = "";
		if(this.product != null && this.product.shopProduct != null)
			ean = this.product.shopProduct.getEan();
		tabHost.setOnTabChangedListener(new TabChangeListener(this, ean));

		if (tabHost != null) {
			View detailsTab = CommonUI.createDetailsTab(getContext(), R.string.overview_tab_text, 1);
			detailsTab.setContentDescription(getResources().getString(R.string.details_cd_tab_selected) 
					+ getResources().getString(R.string.details_cd_overview_tab));
			detailsTab.setTag("TAB_OVERVIEW");
			TabHost.TabSpec detailsView = tabHost.newTabSpec("TAB_OVERVIEW")
					.setIndicator(detailsTab).setContent(this);
			tabHost.addTab(detailsView);
		}
	}

	/**
	 * updates the content description of a tab indicator, prefixed with the
	 * selected text if its tag equals the given one
	 * 
	 * @param tabView tab view owning the tab
	 * @param tab tab indicator view
	 * @param selectedTag tag of the selected tab
	 */
	static void updateTabDescription(ProductDetailsTabView tabView, View tab, String selectedTag) {
		if (tab != null) {
			String tag = (String) tab.getTag();
			String selectedText;
			if (tag.equals(selectedTag)) {
				selectedText = tabView.getResources().getString(R.string.details_cd_tab_selected);
			} else {
				selectedText = "";
			}
			if (tag.equals("TAB_OVERVIEW")) {
				tab.setContentDescription(selectedText
						+ tabView.getResources().getString(R.string.details_cd_overview_tab));
			} else if (tag.equals("TAB_CUSTOMER_REVIEWS")) {
				tab.setContentDescription(selectedText
						+ tabView.getResources().getString(R.string.details_cd_customer_reviews_tab));
			} else if (tag.equals("TAB_EDITORIAL")) {
				tab.setContentDescription(selectedText
						+ tabView.getResources().getString(R.string.details_cd_editorial_reviews_tab));
			}
		}
	}

	/**
	 * stores editorial reviews and adds the editorial reviews tab
	 * 
	 * @param tabView tab view to add the tab to
	 * @param reviews list of editorial reviews
	 */
	static void addEditorialTab(ProductDetailsTabView tabView, List reviews) {
		if (reviews != null && reviews.size() != 0) {
			tabView.editorialReviews = new ArrayList();
			tabView.editorialReviews.addAll(reviews);
			if (tabView.tabHost != null) {
				int editorialTabTxt = EReaderApp.isTablet ?
						R.string.editorial_reviews_tab_txt : R.string.editorial_tab_txt_capd;
				View editorialReviewsTab = CommonUI.createDetailsTab(tabView.activity, editorialTabTxt, 1);
				editorialReviewsTab.setContentDescription(tabView.getResources().getString(R.string.details_cd_editorial_reviews_tab));
				editorialReviewsTab.setTag("TAB_EDITORIAL");
				TabHost.TabSpec editorialView = tabView.tabHost.newTabSpec("TAB_EDITORIAL")
						.setIndicator(editorialReviewsTab).setContent(tabView);
				tabView.tabHost.addTab(editorialView);
			}
		}
	}

	/**
	 * refresh details
	 */
	public final void refreshDetails() {
		detailsView.refresh();
	}

	/**
	 * sets product and clears previous tabs
	 * 
	 * @param product product object
	 */
	public final void setProduct(Product product) {

		if (product == null)
			return;
		
		this.product = product;
			
		if (tabHost != null) {
			
			// removes all tabs but the first one
			for (int i = tabHost.getChildCount() - 1; i > 0; i--) {
				tabHost.removeViewAt(i);
			}
			
			TabWidget tw = tabHost.getTabWidget();
			if (tw != null)
				for (int i = tw.getChildCount() - 1; i > 0; i--) {
					tw.removeViewAt(i);
				}
			
			// clears stored tab specs and re-adds the overview tab
			tabHost.clearAllTabs();
			View overviewTab = CommonUI.createDetailsTab(getContext(), R.string.overview_tab_text, 1);
			overviewTab.setContentDescription(getResources().getString(R.string.details_cd_tab_selected) 
					+ getResources().getString(R.string.details_cd_overview_tab));
			overviewTab.setTag("TAB_OVERVIEW");
			tabHost.addTab(tabHost.newTabSpec("TAB_OVERVIEW").setIndicator(overviewTab).setContent(this));

			// sets details
			detailsView.setProduct(this.product);

			// creates customer reviews tab and requests product details for eBooks
			if ((product.shopProduct != null) && 
				(product.shopProduct.getProductType() == ProductType.EBOOK)) {
				if (!ProfileAdapter.isSupportProfile() && (tabHost != null)) {
					int reviewTabTxt = EReaderApp.isTablet ? 
							R.string.customer_reviews_tab_txt : R.string.customer_reviews_tab_phone_txt ;
					View customerReviewsTab = CommonUI.createDetailsTab(activity, reviewTabTxt, 1);
					customerReviewsTab.setContentDescription(getResources().getString(R.string.details_cd_customer_reviews_tab));
					customerReviewsTab.setTag("TAB_CUSTOMER_REVIEWS");

					TabHost.TabSpec customerReviewsView = tabHost.newTabSpec("TAB_CUSTOMER_REVIEWS")
							.setIndicator(customerReviewsTab).setContent(this);
					tabHost.addTab(customerReviewsView);
				}

				// requests product details
				String ean = ProductHelper.getEan(this.product.shopProduct);
				ProductRequest request = new ProductRequest(getContext());
				request.addObserver(new ProductRequestObserver(this));
				
				request.setEan(ean);
				request.sendRequest();
			}
			try {
				tabHost.setCurrentTab(0);
			} catch (NullPointerException npe) {
				String ean = "";
				if(this.product != null && this.product.shopProduct != null)
					ean = this.product.shopProduct.getEan();
				DebugLog.logError("ProductDetailsTabView", "product.getEan() = "	+ ean);
				DebugLog.logError("ProductDetailsTabView", "product.getTitles(0) = " + ProductHelper.getTitle(product.shopProduct));
				DebugLog.logError("ProductDetailsTabView", "tabHost.getChildCount() = " + tabHost.getChildCount());
				if (tw != null)
					DebugLog.logError("ProductDetailsTabView", "tw.getChildCount() = " + tw.getChildCount());
				
				throw npe;
			}
		}
	}

	/**
	 * called after download finished
	 * 
	 * @param ean product id 
	 */
	public final void onDownloadFinished(String ean) {
		detailsView.onDownloadFinished(ean);
	}

	/**
	 * called when a download is removed from a list
	 * 
	 * @param eans list of ean to be removed
	 */
	public final void onDownloadListChanged(ArrayList eans) {
		detailsView.onDownloadListChanged(eans);
	}

	/**
	 * creates tab content based on new tab spec 
	 * 
	 * @param tabTag tab tag 
	 * 
	 * @return content view
	 */
	@Override
	public View createTabContent(String tabTag) {
		View content = null;
		if (tabTag.equals("TAB_OVERVIEW")) { // overview tab
			detailsView = new ProductDetailsView(activity, product, productCallback);
			content = detailsView;
		} else
			if (tabTag.equals("TAB_EDITORIAL")) { // editorial reviews tab
				content = new EditorialReviewsView(this, 
												   activity, 
												   ProductHelper.getTitle(product.shopProduct), 
												   editorialReviews);
			} else
				if (tabTag.equals("TAB_CUSTOMER_REVIEWS")) { // customer reviews tab
					String ean = ProductHelper.getEan(product.shopProduct);
					content = new CustomerReviewsView(activity,
							ean,
							ProductHelper.getTitle(product.shopProduct),
							ProductHelper.getCoverSubtitle(product.shopProduct),
							// showCustomerReviewForm
							 !ProductHelper.isPreorder(product.shopProduct) &&
							 !ProfileAdapter.isSupportProfile());
				}
		
		return content;
	}
	
}

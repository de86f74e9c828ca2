package bn.ereader.shop.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.AppFlags;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.myLibrary.data.ItemStore;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.shop.LibraryEntry;
import bn.ereader.shop.Product;
import bn.ereader.shop.ProductCallback;
import bn.ereader.shop.helpers.ProductButtons;
import bn.ereader.shop.helpers.ProductHelper;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppUtils;
import bn.ereader.util.CoverFileManager;
import bn.ereader.views.BadgeView;
import bn.ereader.views.CommonUI;
import bn.ereader.views.DetailsCoverView;
import bn.ereader.views.SynopsisView;

import b.a.a.c.d;

import com.bn.protocol.shop.ProductType;
import com.bn.api.shop.model.ShopProduct;

import java.io.File;
import java.util.ArrayList;

/**
 * product details in overview tab.
 * 
 * 
 * @see "layouts/product_details.xml"
 */
public class ProductDetailsView extends FrameLayout {

	/** current activity context */
	Activity activity;

	/** synopsis view */
	private SynopsisView synopsisView;

	/** buy button */
	Button buyButton;

	/** sample/download sample button */
	Button sampleButton;

	/** title widget */
	private TextView titleView;

	/** author widget */
	private TextView authorView;

	/** rating view */
	private LinearLayout ratingView;

	/** wish list view */
	TextView wishlistView;

	/** comics icon view */
	private View comicsIcon;

	/** book description template */
	private String descriptionTemplate;

	/** text view for complete description */
	private TextView detailsView;

	/** product shown */
	public Product product;

	/** linked product used for buy and sample actions */
	public Product linkedProduct;

	/**
	 * constructs detailed product view
	 * 
	 * @param activity current activity
	 * @param product product information
	 * @param callback callback to upper level
	 */
	public ProductDetailsView(Activity activity, Product product, ProductCallback callback) {
		super(activity);
		this.activity = activity;
		this.product = product;
		this.product.profileIds.add(ProfileAdapter.getCurrentProfile());

		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.product_details, this, true);

		synopsisView = new SynopsisView(this.activity);
		RelativeLayout synopsisLayout = (RelativeLayout) findViewById(R.id.product_synopsis);
		synopsisLayout.addView(synopsisView);

		titleView = (TextView) findViewById(R.id.product_title);
		boolean onViewFlipper = EReaderApp.getSizeType() != 2;
		CommonUI.initDetailsTitle(activity, titleView, onViewFlipper);

		authorView = (TextView) findViewById(R.id.product_author_tv);
		authorView.setVisibility(onViewFlipper ? AdapterView.VISIBLE : AdapterView.GONE);
		authorView.setTypeface(EReaderApp.sansTypeface);
		authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(
				R.dimen.author_font_size));

		ratingView = (LinearLayout) findViewById(R.id.product_rating);

		buyButton = (Button) findViewById(R.id.shopping_buy);
		buyButton.setTypeface(EReaderApp.defaultTypeface);
		int buttonsSize = activity.getResources().getDimensionPixelSize(R.dimen.buttons_font_size);
		buyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsSize);
		buyButton.setOnClickListener(new BuyClickListener(this, callback));

		comicsIcon = findViewById(R.id.comics_icon);
		TextView comicsTxtView = (TextView)findViewById(R.id.comics_text);
		if(comicsTxtView != null)
			comicsTxtView.setTypeface(EReaderApp.boldTypeface);
		
		sampleButton = (Button) findViewById(R.id.shopping_sample);
		sampleButton.setTypeface(EReaderApp.defaultTypeface);
		sampleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsSize);
		sampleButton.setOnClickListener(new SampleClickListener(this, callback));

		Button profilesButton = (Button) findViewById(R.id.profiles);
		profilesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsSize);
		profilesButton.setTypeface(EReaderApp.defaultTypeface);
		profilesButton.setVisibility(AppFlags.isEnabled() &&
				!ProfileAdapter.isSupportProfile() && 
				(ProfileAdapter.getProfileCount() > 1) ? VISIBLE : GONE);
		ProfileSelector ps = new ProfileSelector(this, activity);
		profilesButton.setOnClickListener(new ProfileClickListener(this, ps));

		wishlistView = (TextView) findViewById(R.id.add_to_wishlist);
		wishlistView.setTypeface(EReaderApp.italicTypeface);
		wishlistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonsSize);
		wishlistView.setOnClickListener(new WishlistClickListener(this, activity));

		detailsView = (TextView) findViewById(R.id.details);
		detailsView.setTypeface(EReaderApp.sansTypeface);
		detailsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(
				R.dimen.details_font_size));

	}

	/**
	 * resets selected index and refreshes buy, sample and wishlist buttons
	 */
	public final void refresh() {
		if ((product != null) && (product.shopProduct != null)) {
			product.selectedIndex = 0;

			String ean = ProductHelper.getEan(product.shopProduct);
			LibraryEntry bookEntry = ItemStore
					.getEntry(activity.getContentResolver(), ean);
			boolean inLibrary = ProductButtons.isInLibrary(bookEntry);

			// If there is a sample for the product, retrieve it and check
			// whether it is in the library.
			String sampleEan = ProductHelper.getSampleEan(product.shopProduct);
			LibraryEntry sampleBookEntry = ItemStore.getEntry(activity
					.getContentResolver(), sampleEan);
			boolean sampleInLibrary = ProductButtons
					.isInLibrary(sampleBookEntry);

			// This sets up the Buy button.
			ProductButtons.setupBuyButton(buyButton, product, bookEntry);

			// This sets up the Sample button.
			// Behaviour and activity of the button depends on the entry and the
			// sample state.
			ProductButtons.setupSampleButton(activity, sampleButton, product,
					bookEntry, sampleBookEntry, ItemStore.getStatus(activity
							.getContentResolver(), sampleEan));

			// This sets up the Wishlist button.
			if (ProductHelper.hasLinkedProduct(product.shopProduct)) {
				inLibrary = inLibrary || sampleInLibrary;
			}
			ProductButtons.setupWishlistButton(activity, wishlistView, product
					.shopProduct.getEan(), inLibrary);
		}
	}

	/**
	 * sets product
	 * 
	 * @param product product to set
	 */
	public final void setProduct(Product product) {
		if (product == null || product.shopProduct == null || activity == null || activity.isFinishing())
			return;

		this.product = product;
		
		// detects entry from library
		String ean = ProductHelper.getEan(this.product.shopProduct);
		LibraryEntry bookEntry = ItemStore
				.getEntry(activity.getContentResolver(), ean);
		boolean inLibrary = ProductButtons.isInLibrary(bookEntry);

		titleView.setText(ProductHelper.getTitle(this.product.shopProduct));

		boolean hasLinkedProduct = ProductHelper.hasLinkedProduct(this.product.shopProduct);
		Product target;
		if (hasLinkedProduct) {
			target = linkedProduct;
		} else {
			target = this.product;
		}
		buyButton.setTag(R.id.shopping_buy, target);
		sampleButton.setTag(R.id.shopping_sample, target);

		boolean isEbook = this.product.shopProduct.getProductType() == ProductType.EBOOK;

		// If there is a sample for the product, retrieve it and check whether
		// it is in the library.
		String sampleEan = ProductHelper.getSampleEan(this.product.shopProduct);
		LibraryEntry sampleBookEntry = ItemStore.getEntry(activity
				.getContentResolver(), sampleEan);
		boolean sampleInLibrary = ProductButtons
				.isInLibrary(sampleBookEntry);

		// This sets up the Buy button.
		ProductButtons.setupBuyButton(buyButton, this.product, bookEntry);

		// This sets up the Sample button.
		// Behaviour and activity of the button depends on the entry and the
		// sample state.
		ProductButtons.setupSampleButton(activity, sampleButton, this.product,
				bookEntry, sampleBookEntry, ItemStore.getStatus(activity
						.getContentResolver(), sampleEan));

		// This sets up the Wishlist button.
		boolean wishlistInLibrary = inLibrary;
		if (hasLinkedProduct) {
			wishlistInLibrary = wishlistInLibrary || sampleInLibrary;
		}
		ProductButtons.setupWishlistButton(activity, wishlistView, this.product
				.shopProduct.getEan(), wishlistInLibrary);

		// Show the author only for eBooks and when the screen size type
		// allows it.
		boolean showAuthorFlag = isEbook
				&& (EReaderApp.getSizeType() != 2);

		authorView.setVisibility(showAuthorFlag ? AdapterView.VISIBLE
				: AdapterView.GONE);
		ratingView.setVisibility(isEbook ? AdapterView.VISIBLE
				: AdapterView.GONE);
		comicsIcon.setVisibility(ProductHelper.isComic(this.product.shopProduct)
				 ? View.VISIBLE : View.GONE);
		if (isEbook) {
			CommonUI.setAuthors(activity, authorView, ProductHelper
						.getAuthors(this.product.shopProduct));

			int rank = this.product.shopProduct.getReviewCount();
			boolean showRatingFlag = ((rank > 0) || (this.product.shopProduct
					.getAverageRating() > 0));
			ratingView.setVisibility(showRatingFlag ? AdapterView.VISIBLE
					: AdapterView.GONE);
			if (showRatingFlag) {
				ratingView.setContentDescription(getResources().getString(R.string.shop_cd_overall_rating) + 
						" " + this.product.shopProduct.getAverageRating());
				CommonUI.setRating(activity, ratingView, this.product.shopProduct
						.getAverageRating(), rank, ProductHelper.getRatingLabel(rank));
			}
		}

		if ((this.product != null) && (this.product.shopProduct != null)) {
			View view = this.findViewById(R.id.download_sample_progress);
			if (view != null) {
				view.setVisibility(((AppUtils.getDownloadIndex(ProductHelper.getSampleEan(this.product.shopProduct)) >= 0) ||
						(AppUtils.getDownloadIndex(ProductHelper.getEan(this.product.shopProduct)) >= 0)) ? VISIBLE : GONE);
			}
			
			DetailsCoverView coverView = (DetailsCoverView) findViewById(R.id.shop_book_cover);
			File coverFile = CoverFileManager.getCoverFile(this.product.shopProduct.getEan(),
					EReaderApp.isTablet);
			if ((coverFile != null) && coverFile.exists()) {
				setCoverBitmap(coverView, coverFile.getAbsolutePath());
			} else {
				coverView.setBitmap(CoverFileManager.getPlaceholderCover(activity, R.drawable.na, 
						ProductHelper.getTitle(this.product.shopProduct), 
						ProductHelper.getCoverSubtitle(this.product.shopProduct)));
				CoverFileManager.loadCover(this.getContext(),
										   this.product.shopProduct,
										   new CoverLoadCallback(this, coverView),
										   EReaderApp.isTablet);
			}
			if (ProductHelper.isPreorder(this.product.shopProduct)) {
				coverView.setBadge(BadgeView.getBadge(getResources().getString(R.string.preorder_caps), EReaderApp.appContext));
			}
			coverView.setFocusable(false);
		}
		
		descriptionTemplate = ProductButtons.getDescriptionTemplate(target, bookEntry);
		Spanned description = buildDescriptionHtml(null);
		detailsView.setText(description);

		if ((linkedProduct != null)
				&& !d.a(sampleEan)) {
			if (!sampleInLibrary && !inLibrary) {
				ShopProduct buyLater;
				if (ProductHelper.hasLinkedProduct(linkedProduct.shopProduct)) {
					buyLater = linkedProduct.shopProduct;
				} else {
					buyLater = this.product.shopProduct;
				}
				this.showIssuePrice(buyLater);
			}
		}

		synopsisView.setSynopsis(ProductHelper.getEan(this.product.shopProduct),
				this.product.shopProduct.getSynopsis());
	}

	/**
	 * shows the current issue price in the description
	 */
	public final void showIssuePrice(ShopProduct product) {
		if (product == null) {
			return;
		}
		String price = ProductHelper.getPriceLabel(product);
		String issuePrice = "<b>"
				+ getResources().getString(R.string.current_issue_price)
				+ "</b> " + price + "<br>";
		if (detailsView != null) {
			Spanned description = buildDescriptionHtml(issuePrice);
			detailsView.setText(description);
		}
	}

	/**
	 * adds current issue price to book description
	 */
	private Spanned buildDescriptionHtml(String issuePrice) {
		if (d.c(issuePrice)) {
			issuePrice = "";
		}
		String html = d.a(descriptionTemplate, 
						  "<!--PLACEHOLDER-->", 
						  issuePrice);
		return Html.fromHtml(html);
	}

	/**
	 * sets bitmap to cover view
	 * 
	 * @param cover cover image view
	 * @param filePath path to file containing cover bitmap
	 */
	final void setCoverBitmap(DetailsCoverView cover, String filePath) {
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		if (bmp == null) {
			/* set placeholders if cover image retrieval failed */
			bmp = CoverFileManager.getPlaceholderCover(activity, R.drawable.na, 
					ProductHelper.getTitle(this.product.shopProduct), 
					ProductHelper.getCoverSubtitle(this.product.shopProduct));
		}
		cover.setBitmap(bmp);
	}

	/**
	 * updates sample button
	 */
	private void updateButtons() {
		String bookEan = ProductHelper.getEan(product.shopProduct);
		LibraryEntry bookEntry = ItemStore.getEntry(activity.getContentResolver(), bookEan);
		String sampleEan = ProductHelper.getSampleEan(product.shopProduct);
		LibraryEntry sampleBookEntry = ItemStore.getEntry(activity.getContentResolver(), sampleEan);
		ProductButtons.setupSampleButton(activity, sampleButton, product, bookEntry, sampleBookEntry,
				ItemStore.getStatus(activity.getContentResolver(), sampleEan));
	}

	/**
	 * is called after the sample or the book was downloaded successfully
	 * 
	 * @param bookEan product id of downloaded book or sample to update the UI
	 *            accordingly
	 */
	public final void onDownloadFinished(String bookEan) {
		if (SessionManager.isSignedIn() && (product != null) && (product.shopProduct != null)
				&& AnalyticsParams.isValid(bookEan)) {
			boolean bookDownloadSuccessful = bookEan.equalsIgnoreCase(ProductHelper
					.getEan(product.shopProduct));
			boolean sampleDownloadSuccessful = bookEan.equalsIgnoreCase(ProductHelper
					.getSampleEan(product.shopProduct));
			if (sampleDownloadSuccessful) {
				updateButtons();
			} else if (bookDownloadSuccessful) {
				String productEan = ProductHelper.getEan(product.shopProduct);
				LibraryEntry bookEntry = ItemStore.getEntry(activity.getContentResolver(), productEan);
				ProductButtons.setupBuyButton(buyButton, product, bookEntry);
			}

			if (bookDownloadSuccessful || sampleDownloadSuccessful) {
				View view = findViewById(R.id.download_sample_progress);
				if (view != null) {
					view.setVisibility(GONE);
				}
			}

		}
	}

	/**
	 * if download list changed and there is a change for the product id of this
	 * product details view update it
	 * 
	 * @param bookEans list of ean numbers of updated book
	 */
	public final void onDownloadListChanged(ArrayList bookEans) {
		if (!SessionManager.isSignedIn() && (bookEans != null)
				&& bookEans.contains(ProductHelper.getEan(product.shopProduct))) {
			// update sample button
			View view = findViewById(R.id.download_sample_progress);
			if (view != null) {
				view.setVisibility(GONE);
			}

			updateButtons();
		}
	}

}

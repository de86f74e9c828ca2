/*
 * Shows a product's customer reviews page by page, with a title, an optional write-review button,
 * a loading indicator and a no-reviews message. The constructor wires the layout and an adapter
 * over one shared list, then at once requests the first page for the ean. Each page passed to
 * addCustomerReviews is appended to that list; offset picks the page that requestCustomerReviews
 * asks for, and moreReviews turns false once a short or empty page arrives.
 */
package bn.ereader.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.dialogs.WriteReviewDialog;
import bn.ereader.shop.adapters.ReviewsAdapter;
import bn.ereader.shop.requests.ReviewsRequest;
import bn.ereader.shop.ui.ShopDetailsActivity;
import com.bn.api.reviews.Review;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomerReviewsView extends FrameLayout  {

    private String ean;

    private TextView noReviews;

    private ReviewsListView listView;

    /**
     * Shared with the adapter: reviews are appended here and the adapter is then notified, so this
     * list must stay the same instance.
     */
    private ArrayList list;
    private ReviewsAdapter adapter;
    
    
    View progress;

    /**
     * Expected page size; a page with fewer reviews than this marks the last page.
     */
    public static final int CR_PAGE = 10;
    /**
     * Start position of the next request; 0 means the first page, which also shows the full
     * loading view.
     */
    public int offset;
    public boolean moreReviews;

    BnBaseActivity activity;
    
    public CustomerReviewsView( BnBaseActivity activity, String ean, String title, String authors, boolean displayWriteReview) {

        super(activity);
        
        this.activity = activity;
        this.ean = ean;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.customer_reviews, this, true);
        setBackgroundColor(getResources().getColor(R.color.white));
        
        TextView tvTitle = (TextView)findViewById(R.id.product_title);
        tvTitle.setFocusableInTouchMode(true);
        // Passing false for device type 2 hides the title there.
        CommonUI.initDetailsTitle(activity, tvTitle, EReaderApp.getDeviceType() != 2);
        tvTitle.setText(title);

        
        Button brWriteReview = (Button)findViewById(R.id.write_review);
        if (brWriteReview != null) {
            // The button shows only when the caller asks for it and the user is signed in or the
            // host is a ShopDetailsActivity.
            brWriteReview.setVisibility(displayWriteReview && (SessionManager.isSignedIn() || this.activity instanceof ShopDetailsActivity) ? View.VISIBLE : View.GONE);
            brWriteReview.setTypeface(EReaderApp.buttonTypeface);
            brWriteReview.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.write_review_button_font));

            brWriteReview.setOnClickListener(new ReviewWriteClickListener(this, activity, title, authors));
        }

        noReviews = (TextView) findViewById(R.id.details_txt_tv);
        noReviews.setBackgroundColor(getResources().getColor(R.color.white));
        int font_size = activity.getResources().getDimensionPixelSize(R.dimen.reviews_font);
        noReviews.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
        noReviews.setTypeface(EReaderApp.textTypeface);

        progress = findViewById(R.id.loading_progress);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        TextView tvProgressText = (TextView)findViewById(R.id.loading_text);
        tvProgressText.setTypeface(EReaderApp.textTypeface);
        tvProgressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);

        // The list starts hidden and is shown only once a page with reviews has been added.
        listView = new ReviewsListView( activity);
        listView.setVisibility(View.GONE);

        LinearLayout parent = (LinearLayout) findViewById(R.id.customer_reviews_tab);
        parent.addView(listView);

        list = new ArrayList();
        adapter = new ReviewsAdapter(activity, list, this);
        listView.setAdapter(adapter);

        // Paging state is reset before the first request so it fetches from offset 0.
        moreReviews = true;
        offset = 0;
        requestCustomerReviews();
    }

    /**
     * Appends one page. A null page, or an empty page while nothing is loaded yet, counts as no
     * reviews. An empty page after earlier pages keeps the list visible and only stops paging,
     * since 0 is below CR_PAGE.
     */
    final void addCustomerReviews(List reviews) {

        if (reviews != null && (reviews.size() != 0 || list.size() != 0)) {
            if (reviews.size() < CR_PAGE) moreReviews = false;

            for (Iterator iterator = reviews.iterator(); iterator.hasNext();) {
                Review review = (Review) iterator.next();
                list.add(review);
            }
            adapter.notifyDataSetChanged();

            if (noReviews != null) noReviews.setVisibility(View.GONE);
            if (listView != null) listView.setVisibility(View.VISIBLE);

        } else {
            moreReviews = false;
            showNoCustomerReviews();
        }
    }

    /**
     * The message is shown only while the list is empty, so it never covers reviews already
     * loaded.
     */
    final void showNoCustomerReviews() {

        if (noReviews != null && list.size() == 0) {
            noReviews.setText(getResources().getString(R.string.no_customer_reviews));
            noReviews.setVisibility(View.VISIBLE);
            noReviews.setContentDescription(getResources().getString(R.string.libraryitem_cd_no_customer_reviews));
            noReviews.setFocusableInTouchMode(true);
        }
    }

    /**
     * Opens the write-review dialog for this ean, captioned with the rate_review string, the title
     * and the authors joined by spaces; large screens get a translucent dialog theme, others the
     * plain platform theme.
     */
    final void writeReview(String productTitle, String productAuthors) {
        
        String titleAuthors = getResources().getString(R.string.rate_review) + " " + productTitle + " " + productAuthors;

        int theme = EReaderApp.isLargeScreen ? R.style.Theme_Dialog_Translucent : android.R.style.Theme;
        new WriteReviewDialog(activity, theme, ean, titleAuthors).show();
    }
    
    
    /**
     * Sends a request for the page at offset with a ReviewsObserver that holds this view. The
     * loading view is shown only for the first page and hidden for later ones.
     */
    public void requestCustomerReviews() {
 
        if (progress != null) {
            progress.setVisibility(offset == 0? View.VISIBLE : View.GONE);
        }
        ReviewsRequest request = new ReviewsRequest(getContext());
        request.addObserver(new ReviewsObserver(this));
        request.setEan(ean);
        request.prepare();
        request.setOffset(offset);
        request.sendRequest();
    }
}

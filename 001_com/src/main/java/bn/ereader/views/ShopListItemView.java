/*
 * Shows one shop product as a list row, with a cover on the left, a details block beside it and a
 * button block whose position depends on orientation. setData stores the Product and redraws the
 * cover, using a cover file on disk or else a placeholder with title and author while a cover
 * download starts. It then shows or hides the sample-download progress view, looks up the library
 * status for the product id and the subscription id, and asks the details and buttons views to
 * refresh. onMeasure forces the cover to fixed resource dimensions and gives the details block the
 * remaining width, and onLayout places the children from those measured sizes, so measure must run
 * before layout. A static counter of live instances is kept only for debug logging.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.shop.LibraryEntry;
import bn.ereader.shop.Product;
import bn.ereader.shop.ProductCallback;
import bn.ereader.shop.ProductStatusStore;
import bn.ereader.shop.SampleStore;
import bn.ereader.shop.product.ProductButtons;
import bn.ereader.shop.product.ProductHelper;
import bn.ereader.shop.ui.ShopListActivity;
import bn.ereader.util.AppUtils;
import bn.ereader.util.CoverFileManager;
import bn.ereader.util.DebugLog;

import com.bn.api.shop.model.ShopProduct;

import java.io.File;

public class ShopListItemView extends ViewGroup {

    private static final String TAG = "ShopListItemView";
    /**
     * Product currently shown; null until the first accepted setData, and setCover returns early
     * while it is null.
     */
    Product item;
    /**
     * Status rows looked up again on each accepted setData: productStatus by product id, subPS by
     * subscription id.
     */
    LibraryEntry productStatus;
    LibraryEntry subPS;
    boolean isSampleDownloaded;
    /**
     * True only when the product is a subscription and subPS counts as owned.
     */
    boolean subscribed;
    private int xPadding;
    private int yPadding;
    private int xMargin;
    private int yMargin;
    private ItemDetailsView details;
    private ItemButtonsView buttons;
    private View cover;
    ShopListActivity activity;
    ProductCallback purchaseListener;
    View downloadProgress;
    /**
     * Raised in the constructor and lowered in finalize, so the logged number lags until the
     * garbage collector runs.
     */
    private static int count = 0;

    public ShopListItemView(ShopListActivity shopActivity, ProductCallback listener) {
        super(shopActivity);
        count++;
        DebugLog.log(TAG, "ShopListItem views = " + count + " were created");

        // Pixel sizes read once per instance; onLayout offsets children by them and onMeasure adds
        // yPadding above and below.
        xPadding = getResources().getDimensionPixelSize(R.dimen.shop_list_item_x_padding);
        yPadding = getResources().getDimensionPixelSize(R.dimen.shop_list_item_y_padding);
        xMargin = getResources().getDimensionPixelSize(R.dimen.shop_list_item_details_x_margin);
        yMargin = getResources().getDimensionPixelSize(R.dimen.shop_list_item_details_y_margin);
        activity = shopActivity;
        purchaseListener = listener;
        createView(shopActivity);
    }

    private void createView(Context ctx) {

        LayoutInflater inflate = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so any layout params on its root are not applied; onMeasure
        // measures it with explicit specs instead.
        cover = inflate.inflate(R.layout.shop_list_cover_layout, null);
        addView(cover);
        details = new ItemDetailsView(this, ctx);
        addView(details);
        buttons = new ItemButtonsView(this, ctx);
        addView(buttons);
        // findViewById searches all three children added above; the result is null when none of
        // them has that id, which later code checks.
        downloadProgress = findViewById(R.id.download_sample_progress);
    }

    private void setCover() {


        if (item == null || item.shopProduct == null) {
            return;
        }
        // The thumbnail is looked up again on each call; the tag set next records which product's
        // cover this view holds.
        ListCoverView coverView = (ListCoverView) findViewById(R.id.shopping_thumbnail);
        // we set tag to know which cover we have for this view
        coverView.setTag(item);

        View titleAuthor = findViewById(R.id.title_author);
        File coverfile = CoverFileManager.getCoverFile(this.item.shopProduct.getId(), false);
        Bitmap bitmap = null;
        if (coverfile != null && coverfile.exists()) {
            // A failed decode from running out of memory is caught and a collection is requested;
            // bitmap stays null, so the placeholder path below is taken.
            try {
                bitmap = BitmapFactory.decodeFile(coverfile.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                System.gc();
            }
            // The title and author overlay is visible only when no bitmap could be decoded.
            titleAuthor.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            if (bitmap != null) {
                coverView.setBitmap(bitmap);
            } else {
                setDefaultCover(coverView, titleAuthor, item.shopProduct);
            }
        } else {
            // until the cover is downloaded we stay with the default cover
            // download cover
            CoverFileManager.downloadCover(getContext(), this.item.shopProduct, null, false);
            // The file is not present yet, so the placeholder with text is drawn right away.
            setDefaultCover(coverView, titleAuthor, item.shopProduct);
        }

        // The badge is set or cleared on every call so a reused row does not keep a preorder badge
        // from an earlier product.
        if (ProductHelper.isPreorder(this.item.shopProduct)) {
            coverView.setBadge(BadgeView.getBadge(
                    getResources().getString(R.string.preorder_caps),
                    EReaderApp.appContext));
        } else {
            coverView.setBadge(null);
        }

        // This hides the progress view before setData decides whether to show it, because setData
        // calls setCover first.
        if (downloadProgress != null) {
            downloadProgress.setVisibility(GONE);
        }
    }

    /**
     * Shows the text overlay, draws the placeholder drawable, and fills title and author; the
     * TextViews are null-checked in case the layout lacks them.
     */
    private void setDefaultCover(ListCoverView coverView, View titleAuthor, ShopProduct shopProduct) {
        titleAuthor.setVisibility(View.VISIBLE);

        try {
            coverView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.na));
        } catch (OutOfMemoryError e) {
            System.gc();
        }

        TextView title = (TextView) titleAuthor.findViewById(R.id.title);
        TextView author = (TextView) titleAuthor.findViewById(R.id.author);
        if (title != null) {
            title.setText(ProductHelper.getTitle(shopProduct));
        }
        if (author != null) {
            author.setText(ProductHelper.getAuthor(shopProduct));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Chains to the superclass first, then lowers the debug counter.
        super.finalize();
        count--;
        DebugLog.log(TAG, "ShopListItem views = " + count + " were finalized.");
    }

    /**
     * Passes through whatever description the details view builds.
     */
    public StringBuffer getDetailContentDescription() {
        return details.buildContentDescription();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int coverWidth = cover.getMeasuredWidth();
        int coverHeight = cover.getMeasuredHeight();
        int detailsWidth = details.getMeasuredWidth();
        int detailsHeight = details.getMeasuredHeight();
        int buttonsWidth = buttons.getMeasuredWidth();
        int buttonsHeight = buttons.getMeasuredHeight();

        // Layout the cover
        cover.layout(xPadding, yPadding, xPadding + coverWidth, yPadding + coverHeight);
        // detT holds the left edge of the details block: right of the cover plus xMargin, e.g. 10
        // + 100 + 8 = 118.
        int detT = xPadding + coverWidth + xMargin;
        // Layout the details
        details.layout(detT, yPadding, detT + detailsWidth, yPadding + detailsHeight);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Must use the same test as onMeasure, or the heights measured there will not fit the
        // positions chosen here; size type 2 always takes the landscape arrangement.
        boolean portrait = EReaderApp.getSizeType() != 2
                && metrics.widthPixels < metrics.heightPixels;

        // Layout the button area
        int buttonsL = portrait ? xPadding + coverWidth
                + ((width - coverWidth - xPadding - buttonsWidth) / 2) : width - buttonsWidth
                - xPadding;
        // Portrait centres the buttons in the width right of the cover and aligns their bottom
        // with the cover's bottom, unless that would overlap details, then they sit yMargin below
        // them: cover bottom 160, buttons 40, details bottom 100, yMargin 8 gives max(120, 108) =
        // 120. This reads bottoms set by the layout calls above. Landscape right-aligns them
        // inside xPadding and centres them vertically.
        int buttonsT = portrait ? Math.max(cover.getBottom() - buttons.getMeasuredHeight(),
                details.getBottom() + yMargin) : (height - buttonsHeight) / 2;
        buttons.layout(buttonsL, buttonsT, buttonsL + buttonsWidth, buttonsT + buttonsHeight);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Allow as much width as we can have
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int wSpec = 0;
        int height = 0;
        int width = widthSize;

        // Cover size comes from resources, not from the bitmap, so every row's cover box is the
        // same size.
        int coverWidth = getResources().getDimensionPixelSize(R.dimen.shop_list_item_cover_width);
        int coverHeight = getResources().getDimensionPixelSize(R.dimen.shop_list_item_cover_height);

        // Thumbnail and text overlay get the same size so the placeholder text fills the same box
        // as the image.
        ListCoverView coverView = (ListCoverView) cover.findViewById(R.id.shopping_thumbnail);
        if (coverView != null) {
            ViewGroup.LayoutParams params = coverView.getLayoutParams();
            params.width = coverWidth;
            params.height = coverHeight;
            coverView.setLayoutParams(params);
        }

        View titleAuthor = cover.findViewById(R.id.title_author);
        if (titleAuthor != null) {
            ViewGroup.LayoutParams params = titleAuthor.getLayoutParams();
            params.width = coverWidth;
            params.height = coverHeight;
            titleAuthor.setLayoutParams(params);
        }

        wSpec = MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY);
        // A height spec of 0 is UNSPECIFIED, so the cover picks its own height.
        cover.measure(wSpec, 0);

        // Buttons are measured unconstrained first because their width is subtracted from the
        // details width in landscape.
        buttons.measure(0, 0);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean portrait = EReaderApp.getSizeType() != 2
                && metrics.widthPixels < metrics.heightPixels;

        // With widthSize 800, cover 100, buttons 150, xMargin 8 and xPadding 10: landscape 800 −
        // 100 − 158 − 8 − 20 = 514, portrait 800 − 100 − 8 − 20 = 672.
        width = widthSize - cover.getMeasuredWidth()
                - (portrait ? 0 : buttons.getMeasuredWidth() + xMargin) - xMargin - xPadding * 2;
        wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        details.measure(wSpec, 0);

        width = widthSize;
        height = Math.max(cover.getMeasuredHeight(), details.getMeasuredHeight());

        // Portrait stacks buttons under details, so the height is max(cover, details + buttons +
        // yMargin); landscape is the tallest of the three.
        height = portrait ? Math.max(cover.getMeasuredHeight(), details.getMeasuredHeight()
                + (buttons.getMeasuredHeight()) + yMargin) : Math.max(height,
                buttons.getMeasuredHeight());

        // Width is the spec size whatever its mode; padding is added once above and once below.
        setMeasuredDimension(width, height + yPadding * 2);
    }

    public void setData(Product object) {
        // A null product or one without shopProduct is ignored and the row keeps its previous
        // content.
        if (object == null || object.shopProduct == null) {
            return;
        }
        item = object;
        // set new cover
        setCover();
        // setCover has just hidden the progress view; it is shown again when either the
        // subscription id or the product id gives a non-negative index.
        if (downloadProgress != null) {
            // show progress for adding product
            int index = AppUtils.getIndex(ProductHelper.getSubscriptionId(item.shopProduct));
            if (index < 0) {
                index = AppUtils.getIndex(ProductHelper.getProductId(item.shopProduct));
            }
            downloadProgress.setVisibility(index < 0 ? GONE : VISIBLE);
        }

        // currentId is reused: first the product id, then the subscription id, each looked up
        // through the content resolver.
        String currentId = ProductHelper.getProductId(item.shopProduct);
        productStatus = ProductStatusStore.find(getContext().getContentResolver(), currentId);
        currentId = ProductHelper.getSubscriptionId(item.shopProduct);
        subPS = ProductStatusStore.find(getContext().getContentResolver(), currentId);
        isSampleDownloaded = SampleStore.isDownloaded(getContext(), currentId);
        // Ownership is read from subPS, the subscription id's status.
        subscribed = ProductHelper.isSubscription(item.shopProduct)
                && ProductButtons.isOwned(subPS);

        // The children update last, after every field above has been assigned.
        details.update();
        buttons.update();
    }

}

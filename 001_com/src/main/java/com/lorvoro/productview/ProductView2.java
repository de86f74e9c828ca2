package com.lorvoro.productview;

import android.content.Context;
import android.util.AttributeSet;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.widget.TriBox;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.Locale;

/**
 * One product tile of the library and shop lists: the product's cover (a BoundingBoxView sized by
 * the layout type) with its title and author, and a check box for the edit modes. bind() shows a
 * BadgeInfo.
 */
public class ProductView2 extends FrameLayout implements Checkable, SelectableProduct {

    /**
     * The kinds of product a list shows, which decide the shape of its tiles.
     */
    public enum ProductMix {
        MIXED,
        BOOKS_ONLY,
        AUDIOBOOKS_ONLY,
        MAGAZINES_ONLY,
        NEWSPAPERS_ONLY,
        CATALOGS_ONLY,
        STACKS_ONLY,
        DOCS_ONLY,
        APPS_ONLY,
        PICTURES_ONLY,
        MOVIES_ONLY,
        VIDEOS_ONLY,
        INTERESTS_ONLY
    }

    /**
     * How the cover area is sized.
     */
    public enum CoverSizeMode {
        SMALL,
        MEDIUM,
        LARGE,
        FIX_WIDTH_FIT_COVER,
        FIXED_HLIST_ITEM_COUNT,
        FIX_WIDTH_DYNAMIC_HEIGHT,
        FIX_HEIGHT_DYNAMIC_WIDTH,
        FIX_SIZE
    }

    /**
     * The highest height to width ratio a cover is shown with; taller covers are cut.
     */
    public static final float MAX_COVER_RATIO = 1.5f;

    /**
     * The height to width ratio of a book cover, used where no cover is known yet.
     */
    public static final float DEFAULT_BOOK_WIDTH_HEIGHT_RATIO = 1.5f;

    /**
     * The box a cover is laid out in: its size mode and its size in pixels.
     */
    public static class CoverLayout {
        public CoverSizeMode sizeMode;
        public int width;
        public int height;

        public CoverLayout(CoverSizeMode sizeMode, int width, int height) {
            this.sizeMode = sizeMode;
            this.width = width;
            this.height = height;
        }

        /**
         * One number for the size mode and size, the same for equal layouts.
         */
        public int getBbxIdentify() {
            return (sizeMode == null ? 0 : sizeMode.ordinal() + 1) * 31 * 31 + width * 31 + height;
        }
    }

    /**
     * The kind of item a cover is drawn for, which decides its background and style.
     */
    public enum ProductLayoutType {
        BOOK,
        MAGAZINE,
        NEWSPAPER,
        CATALOG,
        AUDIOBOOK,
        MOVIE,
        TV,
        APP,
        STACK,
        SHELF,
        SHELF_SUBSTACK,
        DOC;

        /**
         * From a product type number: 1 book, 2 magazine, 3 newspaper, 4 app, 5 movie, 6 TV,
         * 7 catalog, 8 audiobook; any other item is a document.
         */
        public static ProductLayoutType from(int productType) {
            switch (productType) {
                case 1:
                    return BOOK;
                case 2:
                    return MAGAZINE;
                case 3:
                    return NEWSPAPER;
                case 4:
                    return APP;
                case 5:
                    return MOVIE;
                case 6:
                    return TV;
                case 7:
                    return CATALOG;
                case 8:
                    return AUDIOBOOK;
                default:
                    return DOC;
            }
        }
    }

    /**
     * Product types of items that carry no product (files, shelves, stacks) and of products.
     */
    public enum ProductType {
        EBOOK,
        EMAGAZINE,
        ENEWS,
        DOC,
        PICTURE,
        STACK,
        SHELF,
        SHELF_SUBSTACK;

        /**
         * Product type numbers 1, 2 and 3 are books, magazines and newspapers; any other item is a
         * document.
         */
        public static ProductType from(int productType) {
            switch (productType) {
                case 1:
                    return EBOOK;
                case 2:
                    return EMAGAZINE;
                case 3:
                    return ENEWS;
                default:
                    return DOC;
            }
        }
    }

    /**
     * The kind of a file, from its extension.
     */
    public enum FileType {
        EBOOK,
        PDF,
        VIDEO,
        UNKNOWN;

        public static FileType fromPath(String path) {
            String lower = path == null ? "" : path.toLowerCase(Locale.US);
            if (lower.endsWith(".epub")) {
                return EBOOK;
            } else if (lower.endsWith(".pdf")) {
                return PDF;
            } else if (lower.endsWith(".mp4") || lower.endsWith(".m4v") || lower.endsWith(".3gp")
                    || lower.endsWith(".webm") || lower.endsWith(".mkv")) {
                return VIDEO;
            }
            return UNKNOWN;
        }
    }

    private static final int LAYOUT_GRID = 1;
    private static final int LAYOUT_LIST_WITHOUT_COVER = 18;

    private ProductMix mProductMix;
    private final int mLayoutType;
    private final TextView mTitle;
    private final TextView mAuthor;
    private final TriBox mCheckBox;
    private final BoundingBoxView mBoundingBoxView;
    private BadgeInfo mBadgeInfo;
    private LibraryDao.DaoSortType mSortType;
    private boolean mIsMediaStackItem;
    private boolean mPressAnimation = true;
    private boolean mWishList;
    private boolean mContentDescription;

    /** Follows the download of the tile's title (its progress, its end, its failure, its removal) for the badge and ring. */
    private final PurchaseDownloadInstallCallback mPdiCallback = new PurchaseDownloadInstallCallback() {
        @Override
        public void onStateChanged(String ean, PdiState state) {
            mBoundingBoxView.updateActionBadge();
            if (mBadgeInfo.isDownloading()) {
                mBoundingBoxView.updateDownloadState();
            } else {
                mBoundingBoxView.updateProgressVisibility();
            }
        }

        @Override
        public void onDownloadProgress(String ean, int percentDownloaded) {
            mBoundingBoxView.updateDownloadState();
        }
    };

    /** A tile that a layout file names (the purchase confirmation's cover): a row with the small cover. */
    public ProductView2(Context context, AttributeSet attrs) {
        this(context, null, null, 0, CoverSizeMode.SMALL, -1);
        setId(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", View.NO_ID));
    }

    public ProductView2(Context context, ViewGroup parent, ProductMix productMix, int layoutType) {
        this(context, parent, productMix, layoutType, getDefaultSize(layoutType));
    }

    public ProductView2(Context context, ViewGroup parent, ProductMix productMix, int layoutType, CoverSizeMode size) {
        this(context, parent, productMix, layoutType, size, -1);
    }

    /** A tile of a fixed size in pixels, on the given background. */
    public ProductView2(Context context, ViewGroup parent, ProductMix productMix, int width, int height, int backgroundRes) {
        this(context, parent, productMix, LAYOUT_GRID, CoverSizeMode.FIX_SIZE, width);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        setBackgroundResource(backgroundRes);
    }

    /** A tile whose author shows in bold under an author sort. */
    public ProductView2(Context context, ViewGroup parent, ProductMix productMix, int layoutType, CoverSizeMode size,
            LibraryDao.DaoSortType sortType) {
        this(context, parent, productMix, layoutType, size, -1, sortType);
    }

    public ProductView2(Context context, ViewGroup parent, ProductMix productMix, int layoutType, CoverSizeMode size,
            int customSize, LibraryDao.DaoSortType sortType) {
        this(context, parent, productMix, layoutType, size, customSize);
        mSortType = sortType;
    }

    /**
     * A positive customSize is the cover width in pixels, or its height when the size mode is
     * FIX_HEIGHT_DYNAMIC_WIDTH.
     */
    public ProductView2(Context context, ViewGroup parent, ProductMix productMix, int layoutType, CoverSizeMode size,
            int customSize) {
        super(context);
        mProductMix = productMix;
        mLayoutType = layoutType;

        float density = context.getResources().getDisplayMetrics().density;
        int coverWidth = (int) (density * (size == CoverSizeMode.SMALL ? 60 : 110));
        if (customSize > 0) {
            coverWidth = size == CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH ? (int) (customSize / 1.5f) : customSize;
        }
        boolean grid = layoutType == LAYOUT_GRID;

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int pad = (int) (density * 4);
        box.setPadding(pad, pad, pad, pad);
        mBoundingBoxView = new BoundingBoxView(context, new CoverLayout(size, coverWidth,
                (int) (coverWidth * DEFAULT_BOOK_WIDTH_HEIGHT_RATIO)));
        box.addView(mBoundingBoxView, new LinearLayout.LayoutParams(grid ? ViewGroup.LayoutParams.MATCH_PARENT : coverWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setMaxLines(3);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mAuthor = new TextView(context);
        mAuthor.setTextColor(Color.DKGRAY);
        mAuthor.setSingleLine(true);
        mAuthor.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(mTitle, new LinearLayout.LayoutParams(grid ? coverWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(mAuthor, new LinearLayout.LayoutParams(grid ? coverWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(box, new FrameLayout.LayoutParams(grid ? coverWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mCheckBox = new TriBox(context);
        mCheckBox.setClickable(false);
        mCheckBox.setFocusable(false);
        mCheckBox.setVisibility(View.GONE);
        addView(mCheckBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /**
     * The cover size a tile of this layout takes when none is given.
     */
    public static CoverSizeMode getDefaultSize(int layoutType) {
        return CoverSizeMode.LARGE;
    }

    /**
     * A stack's name as shown: its selector trimmed, and empty for none.
     */
    public static String getReplacedValue(String value) {
        return value == null ? "" : value.trim();
    }

    public ProductMix getProductMix() {
        return mProductMix;
    }

    public int getLayoutType() {
        return mLayoutType;
    }

    /** The list of titles without covers (layout type 18). */
    public boolean isLayoutTypeWithoutCover() {
        return mLayoutType == LAYOUT_LIST_WITHOUT_COVER;
    }

    /** Whether the tile reads out its title and author to a screen reader. */
    public void enableContentDescription(boolean enable) {
        mContentDescription = enable;
    }

    public void setSortType(LibraryDao.DaoSortType sortType) {
        mSortType = sortType;
    }

    public void setIsMediaStackItem(boolean isMediaStackItem) {
        mIsMediaStackItem = isMediaStackItem;
    }

    public BadgeInfo getBadgeInfo() {
        return mBadgeInfo;
    }

    public int getCoverMargin() {
        return getBoundingBoxView().getCoverMargin();
    }

    public BoundingBoxView getBoundingBoxView() {
        return mBoundingBoxView;
    }

    /**
     * Shows the product of the badge info: its cover, its title and its author, in bold under
     * author sort. A stack shows its item count. A quick bind shows the default cover; the
     * caller binds again later to load the real one.
     */
    public void bind(boolean quick, BadgeInfo badgeInfo) {
        mBadgeInfo = badgeInfo;
        mBoundingBoxView.bind(badgeInfo, null, Gravity.CENTER, quick, 0);
        Product product = badgeInfo.getProduct();
        String lockerEan = null;
        try {
            lockerEan = product != null && !product.isStack() ? product.getLockerEan() : null;
        } catch (RuntimeException e) {
            // a shop product without the locker's values has no download to follow
        }
        mPdiCallback.setInterested(lockerEan);
        CharSequence title;
        CharSequence author;
        if (product != null) {
            title = product.getTitle();
            author = product.getAuthor();
            if (product.isStack() && !mIsMediaStackItem) {
                title = title + " (" + product.getStackCount() + ")";
            }
        } else {
            title = badgeInfo.getNonProductTitle();
            author = badgeInfo.getNonProductAuthor();
        }
        mTitle.setText(title);
        mAuthor.setText(author);
        if (mContentDescription) {
            setContentDescription(TextUtils.isEmpty(author) ? title : TextUtils.concat(title, ", ", author));
        }
        mAuthor.setVisibility(TextUtils.isEmpty(author) || mTitle.getVisibility() == View.GONE
                ? View.GONE : View.VISIBLE);
        mAuthor.setTypeface(null, mSortType == LibraryDao.DaoSortType.AUTHOR
                ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PurchaseDownloadInstallManager.getInstance().registerCallback(getContext(), mPdiCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        PurchaseDownloadInstallManager.getInstance().unregisterCallback(mPdiCallback);
        super.onDetachedFromWindow();
    }

    /** Whether the title and the author show under the cover. */
    public void setShowDetails(boolean show) {
        mTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        mAuthor.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void bind(BadgeInfo badgeInfo) {
        bind(false, badgeInfo);
    }

    /** Binds the badge info; a disabled one shows its product greyed out. */
    public void bindBadge(Boolean quick, BadgeInfo badgeInfo) {
        bind(quick != null && quick, badgeInfo);
        setAlpha(badgeInfo.isEnabled() ? 1f : 0.5f);
    }

    public void setProductViewType(ProductMix productMix) {
        if (productMix != null) {
            mProductMix = productMix;
        }
    }

    /** Wishlist tiles are told so; they take their remove control from their row. */
    public void setWishList(boolean wishList) {
        mWishList = wishList;
    }

    public boolean isWishList() {
        return mWishList;
    }

    /** The pressed look of a touch. */
    public void onTouchDown() {
        if (mPressAnimation) {
            animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
        }
    }

    public void onTouchUp() {
        startReleaseAnimation();
    }

    public void clearPressedState() {
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    public void setSelectable(boolean selectable) {
        enableCheckbox(selectable);
    }

    @Override
    public boolean isSelectable() {
        return mCheckBox.getVisibility() == View.VISIBLE;
    }

    @Override
    public Product getProduct() {
        return mBadgeInfo == null ? null : mBadgeInfo.getProduct();
    }

    @Override
    public void bindListener(BadgeInfo badgeInfo, TriBox.CheckState checkState) {
        bind(false, badgeInfo);
        setChecked(checkState == TriBox.CheckState.CHECKED);
    }

    /**
     * Binds the current badge info again once a fling has settled.
     */
    public void setCoverAfterFling() {
        if (mBadgeInfo != null) {
            bind(false, mBadgeInfo);
        }
    }

    public void setEnablePressAnimation(boolean enable) {
        mPressAnimation = enable;
    }

    /**
     * Undoes the pressed look of a touch.
     */
    public void startReleaseAnimation() {
        if (mPressAnimation) {
            animate().scaleX(1f).scaleY(1f).setDuration(100).start();
        }
    }

    public void enableCheckbox(boolean enable) {
        mCheckBox.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    /**
     * Shows a stack's box as checked, unchecked or partly checked (some of its items).
     */
    public void setTriBoxState(TriBox.State state) {
        mCheckBox.setState(state);
    }

    /**
     * A click on a stack tile in the manage screens, which opens the stack's items.
     */
    public void setManageStackItemClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    @Override
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @Override
    public void toggle() {
        mCheckBox.toggle();
    }
}

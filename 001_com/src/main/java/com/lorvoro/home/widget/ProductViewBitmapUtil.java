/*
 * Renders a product's cover view off-screen into a Bitmap for widget use and keeps finished
 * bitmaps in a process-wide cache keyed by EAN. loadBitmapFromProductView checks the cache, builds
 * a ProductView2 from a BadgeInfo when none is passed in, and draws it through drawProductView. It
 * stores the result only once the cover is no longer pending. The per-instance fields shape the
 * badges and views, while the static cache is shared by every instance and emptied through
 * removeCacheFromEan and clearCache.
 */
package com.lorvoro.home.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;

import java.util.HashMap;

public class ProductViewBitmapUtil {

    private static final String TAG = ProductViewBitmapUtil.class.getSimpleName();

    /**
     * Static, so a bitmap drawn by one instance is returned to any other instance asking for the
     * same EAN, whatever its layout settings.
     */
    private static volatile HashMap<String, Bitmap> sBitmapCache = new HashMap<String, Bitmap>();

    private ProductView2.ProductMix mProductMix = ProductView2.ProductMix.MIXED;

    private int mLayoutType;

    private int mCustomizedCoverMargin;

    private boolean mShowDownloadIcon = true;

    public ProductViewBitmapUtil(ProductView2.ProductMix productMix, int layoutType, boolean showDownloadIcon) {
        mProductMix = productMix;
        mLayoutType = layoutType;
        mShowDownloadIcon = showDownloadIcon;
        Context context = NookApplication.getContext();
        // Read once per instance and passed to removeCoverMargin in both badge configurations.
        mCustomizedCoverMargin = context.getResources().getDimensionPixelSize(R.dimen.bbv_widget_cover_margin);
    }

    /**
     * Badge set for products in the locker or sideloaded: lending info, standard badges, the
     * optional download/install button and a title/author fallback, flagged for bitmap drawing
     * with the cover margin replaced by the widget margin.
     */
    public BadgeInfo getBadgeInfoByProduct(Product product) {
        BadgeInfo.Builder builder = new BadgeInfo.Builder();
        builder.showLendingInfo();
        builder.showStandardBadgeInfo();
        builder.showPurchaseDownloadInstallButton(mShowDownloadIcon);
        builder.showTitleAuthorIfImageIsUnavailable();
        builder.setForDrawingBitmap();
        builder.removeCoverMargin(true, mCustomizedCoverMargin);
        return builder.create(product);
    }

    private ProductView2 getProductViewByBadge(Context context, ProductView2 productView, BadgeInfo badgeInfo) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // This dimension is the fixed width for the FIX_WIDTH_DYNAMIC_HEIGHT mode; the view's
        // height follows from its content.
        int productHeight = context.getResources().getDimensionPixelSize(R.dimen.widget_item_bitmap_width);
        ProductView2 itemView = new ProductView2(context, null, mProductMix, mLayoutType,
                        ProductView2.CoverSizeMode.FIX_WIDTH_DYNAMIC_HEIGHT, productHeight);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemView.bind(badgeInfo);
        return itemView;
    }

    private Bitmap drawProductView(Context context, ProductView2 productView, Product product) {
        // Lay out the view off-screen with unspecified measure specs and
        // draw it into a bitmap of its measured size.
        productView.setDrawingCacheEnabled(true);
        productView.setLayerType(View.LAYER_TYPE_NONE, null);
        // With both specs UNSPECIFIED the view picks its own size; a zero width or height then
        // makes createBitmap throw IllegalArgumentException, which the caller catches and logs,
        // giving a null bitmap.
        productView
                .measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int width = productView.getMeasuredWidth();
        final int height = productView.getMeasuredHeight();
        productView.layout(0, 0, width, height);
        // ARGB_8888 takes four bytes per pixel, so a 300 by 450 view costs about 540,000 bytes,
        // held in the cache until removed.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        productView.draw(new Canvas(b));
        productView.setDrawingCacheEnabled(false);
        return b;
    }

    public Bitmap loadBitmapFromProductView(Context context, Product product, ProductView2 productView)
            throws SecurityException {
        Bitmap productBitmap = null;
        if (product == null) {
            return null;
        }
        if (D.D) {
            Log.d(TAG, "ean = " + product.getEan() + " bitmap = " + sBitmapCache.get(product.getEan()));
        }
        // A hit returns the stored bitmap without looking at productView at all.
        if (sBitmapCache.get(product.getEan()) != null) {
            return sBitmapCache.get(product.getEan());
        }
        try {
            if (productView == null) {
                BadgeInfo.Builder builder;
                BadgeInfo badgeInfo;
                // Locker status 0 on a non-sideloaded product selects the recommendation badge
                // set, with the recommended flag and no lending info or download button; every
                // other product uses getBadgeInfoByProduct.
                if (product.getLockerStatus() == 0 && !product.isSideloaded()) {
                    builder = new BadgeInfo.Builder();
                    builder.showStandardBadgeInfo();
                    builder.showTitleAuthorIfImageIsUnavailable();
                    builder.showRecommended(true);
                    builder.removeCoverMargin(true, mCustomizedCoverMargin);
                    badgeInfo = builder.create(product);
                } else {
                    badgeInfo = getBadgeInfoByProduct(product);
                }
                productView = getProductViewByBadge(context, productView, badgeInfo);
            }
            productBitmap = drawProductView(context, productView, product);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception ex) {
            Log.d(TAG, "loadBitmapFromProductView", ex);
        }
        // Without a bounding box view nothing is returned or cached, even if a bitmap was drawn.
        if (productView == null || productView.getBoundingBoxView() == null) {
            return null;
        }
        // A bitmap drawn while the cover image is still pending is returned but not cached, so a
        // later call draws it again once the cover has arrived.
        if (productView.getBoundingBoxView().isCoverPending() || productBitmap == null) {
            return productBitmap;
        }
        if (D.D) {
            Log.d(TAG, "Add cover bitmap to cache, product:" + product.getEan());
        }
        sBitmapCache.put(product.getEan(), productBitmap);
        return productBitmap;
    }

    public static void removeCacheFromEan(String ean) {
        Log.d(TAG, "remove bitmap cache, ean = " + ean);
        sBitmapCache.remove(ean);
    }

    public static void clearCache() {
        Log.d(TAG, "clearCache is called");
        sBitmapCache.clear();
    }
}

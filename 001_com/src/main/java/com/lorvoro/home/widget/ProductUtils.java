/*
 * Builds read-only Product records for the home-screen widget and starts the wrapper activities
 * that open a product or a shelf. buildRecommendation funnels into buildManually, which fills a
 * ParcelableProduct builder with fixed defaults plus the caller's identity, image and date fields.
 * launchProduct and launchActivity each build an explicit intent with a single extra and start it
 * from the given context.
 */
package com.lorvoro.home.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.lorvoro.util.IOUtils;

public final class ProductUtils {

    /**
     * Passes date as both the last-accessed and the added date, with no local file path, no
     * launcher type and sideloaded false, so the result looks like a catalog item rather than a
     * file on the device.
     */
    public static Product buildRecommendation(long id, String thumbImageUri, String coverImageUri,final String ean,
                                              final String title, String author, long date, int productType, long publicationDate) {
        return buildManually(id, thumbImageUri, coverImageUri, ean, null, title, author, date, date, null, false,productType, publicationDate);
    }

    private static Product buildManually(long id, String thumbImageUri, String coverImageUri, String ean,
                                         String localFilePath, String title, String author,
                                         long dateLastAccessed, long dateAdded, String launcherType, boolean isSideloaded,
                                         int productType, long publicationDate)
    {
        // Falls back to the file name only when title is null or empty and a path exists; from
        // buildRecommendation the path is always null, so the title is kept as given, even if
        // empty.
        if (TextUtils.isEmpty(title)
                && !TextUtils.isEmpty(localFilePath))
        {
            title = IOUtils.getFileName(localFilePath);
        }

        ParcelableProduct.ProductBuilder builder = new ParcelableProduct.ProductBuilder();
        // The numeric id is stored as its decimal string, e.g. 42 becomes "42".
        builder.setId(String.valueOf(id));
        builder.setEan(ean);
        // The same EAN fills both EAN fields.
        builder.setProductEan(ean);
        builder.setSubscriptionEan(null);
        builder.setTitle(title);
        builder.setAuthor(author);
        builder.setThumbImageUri(thumbImageUri);
        builder.setCoverImageUri(coverImageUri);
        // From here to the UV flag every value is a fixed default, except the local path, product
        // type, publication date, the two dates, the sideloaded flag and the launcher type, which
        // come from the arguments.
        builder.setLendingState(Product.LENDING_STATE_NONE);
        builder.setLendEnds(-1);
        builder.setLendOfferExpires(-1);
        builder.setLendable(false);
        builder.setDownloadable(false);
        builder.setSample(false);
        builder.setSampleEan(null);
        builder.setPreorderRaw(false);
        builder.setLocalFilePathRaw(localFilePath);
        builder.setFormatCode(null);
        builder.setProductType(productType);
        builder.setProductSubTypeCode(null);
        builder.setLendPartyTypeRaw(-1);
        builder.setContentSupported(true);
        builder.setLockerStatus(0);
        builder.setPurchaseStatus(0);
        builder.setDateOfCurrentIssue(null);
        builder.setAppInstalledVersionCode(-1);
        builder.setAppVersionCode(-1);
        builder.setDownloadRestrictionCause(0);
        builder.setStackType(0);
        builder.setPublicationDate(publicationDate);
        builder.setDeliveryFrequency(null);
        builder.setDateLastAccessed(dateLastAccessed);
        builder.setDateAdded(dateAdded);
        builder.setAnalytics(null);
        builder.setSideloaded(isSideloaded);
        builder.setLauncherType(launcherType);
        builder.setUV(false);

        return builder.build();
    }

    public static void launchProduct(Context ctx, Product item) {
        final Intent launchProductWrapperActivity = new Intent();
        launchProductWrapperActivity.setClass(ctx, LaunchProductWrapperActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
        // such as a widget's; CLEAR_TASK makes the wrapper start in a fresh task.
        launchProductWrapperActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The extra must be Parcelable, so a Product that is not already a ParcelableProduct is
        // copied into one, while a ParcelableProduct is passed as is.
        launchProductWrapperActivity.putExtra("widget.product", item instanceof ParcelableProduct ? (ParcelableProduct) item : ParcelableProduct.copyOf(item));
        ctx.startActivity(launchProductWrapperActivity);
    }

    public static void launchActivity(Context context, String shelf) {
        final Intent launchProductWrapperActivity = new Intent();
        launchProductWrapperActivity.setClass(context, WidgetLaunchWrapperActivity.class);
        launchProductWrapperActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The shelf string is passed unchanged, null included, for WidgetLaunchWrapperActivity to
        // read.
        launchProductWrapperActivity.putExtra("com.lorvoro.home.widget.activeshelf.entry", shelf);
        context.startActivity(launchProductWrapperActivity);
    }

}

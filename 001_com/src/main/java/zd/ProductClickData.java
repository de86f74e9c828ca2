package zd;

import analytics.AnalyticsEvent;

/**
 * The analytics event of a product opened from a shop result list: where it stood and what it is.
 */
public class ProductClickData extends AnalyticsEvent {

    public ProductClickData(int position, int productType, String ean, String title, String author,
                            float price, String format, String series) {
        put("Position", String.valueOf(position));
        put("Product Type", String.valueOf(productType));
        put("EAN", ean);
        put("Product Name", title);
        put("Author", author);
        put("Price", String.valueOf(price));
        put("Format", format);
        put("Series", series);
    }
}

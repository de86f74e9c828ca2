package events;

import analytics.AnalyticsEvent;

/**
 * A tap on a product in a shop list, as the analytics report it: where the product stood in the
 * list and what it is.
 */
public class ProductEventData extends AnalyticsEvent {

    public ProductEventData(int position, int productType, String ean, String author, String coverUrl,
                            String format, String series, String subItemType) {
        put("List Position", String.valueOf(position));
        put("Product Type", String.valueOf(productType));
        put("EAN", ean);
        put("Author", author);
        put("Cover URL", coverUrl);
        put("Format", format);
        put("Series", series);
        put("Sub Item Type", subItemType);
    }
}

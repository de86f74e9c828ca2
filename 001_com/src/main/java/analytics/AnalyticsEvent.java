package analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of one analytics event about a product in a shop list: where it stood in the
 * list and what it is.
 */
public class AnalyticsEvent {

    final Map<String, String> attributes = new LinkedHashMap<>();

    public AnalyticsEvent() {
    }

    public AnalyticsEvent(int shelfPosition, int shelfSize, String shelf, String productName,
                          String nookHandle, String sku, String eanIsbn, String series) {
        attributes.put("Shelf Position", String.valueOf(shelfPosition));
        attributes.put("Shelf Size", String.valueOf(shelfSize));
        attributes.put("Shelf", shelf);
        attributes.put("Product Name", productName);
        attributes.put("Nook Handle", nookHandle);
        attributes.put("SKU", sku);
        attributes.put("EAN", eanIsbn);
        attributes.put("Series", series);
    }

    /** Adds an attribute, for the events of other kinds that extend this one. */
    protected void put(String name, String value) {
        attributes.put(name, value);
    }
}

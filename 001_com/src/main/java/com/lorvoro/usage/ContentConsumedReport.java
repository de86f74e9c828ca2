/*
 * Collects the attributes of one content-consumed report in an insertion-ordered map, with one
 * fixed key per setter. Null text is stored as "NA" and booleans as "Yes" or "No". toAttributes
 * hands out a separate map for sending, and toJson serializes the same map for saving. fromJson
 * rebuilds a report from the string values of any JSON object, keeping keys that no setter writes.
 */
package com.lorvoro.usage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a reader reports about the book it showed: which book, how it was opened and how far it
 * was read. It can be saved as JSON and read back, so a report not sent before the app stopped
 * is sent on the next start.
 */
public class ContentConsumedReport {
    /**
     * Calling a setter again replaces its value but keeps the key's first position in the order.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    private void put(String name, String value) {
        // For example, setAuthor(null) stores "Author" as "NA", so no value in the map is null.
        mAttributes.put(name, value != null ? value : "NA");
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    public void setEan(String ean) {
        put("EAN", ean);
    }

    public void setProductType(int productType) {
        put("Product Type", AnalyticsUtils.productTypeToString(productType));
    }

    public void setIsSample(boolean isSample) {
        put("Sample", yesNo(isSample));
    }

    public void setTheme(String theme) {
        put("Theme", theme);
    }

    public void setAuthor(String author) {
        put("Author", author);
    }

    public void setPublisher(String publisher) {
        put("Publisher", publisher);
    }

    public void setTitle(String title) {
        put("Title", title);
    }

    public void setCurrentRead(boolean currentRead) {
        put("Current Read", yesNo(currentRead));
    }

    public void setPreviousScreen(String previousScreen) {
        put("Previous Screen", previousScreen);
    }

    public void setInStore(boolean inStore) {
        put("In Store", yesNo(inStore));
    }

    public void setIsSideloaded(boolean isSideloaded) {
        put("Sideloaded", yesNo(isSideloaded));
    }

    public void setConsumedPercentage(int percentage) {
        // The value is stored as decimal text without any range check, so 42 is stored as "42".
        put("Consumed Percentage", String.valueOf(percentage));
    }

    public void setMediaDrmIdDescription(String description) {
        put("DRM", description);
    }

    public void setFileFormatType(String formatType) {
        put("File Format", formatType);
    }

    public void setIsComic(boolean isComic) {
        put("Comic", yesNo(isComic));
    }

    public void setIsManga(boolean isManga) {
        put("Manga", yesNo(isManga));
    }

    public Map<String, String> toAttributes() {
        // The caller gets its own map, so changing it does not alter this report.
        return new LinkedHashMap<>(mAttributes);
    }

    public String toJson() {
        // The result is one flat JSON object whose names are the attribute keys, such as
        // {"EAN":"..."}.
        return new JSONObject(mAttributes).toString();
    }

    /**
     * Null for text that is not a saved report
     */
    public static ContentConsumedReport fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            ContentConsumedReport report = new ContentConsumedReport();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A value that getString cannot return as text throws JSONException, which rejects
                // the whole text.
                report.mAttributes.put(key, object.getString(key));
            }
            return report;
        } catch (JSONException e) {
            // A parse failure returns null, never a partly filled report.
            return null;
        }
    }
}

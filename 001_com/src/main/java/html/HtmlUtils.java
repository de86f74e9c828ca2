package html;

import java.util.Locale;

/**
 * Text helpers of the product details page's HTML blocks.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /** Whether shop prices are shown before sales tax, as in the United States and Canada. */
    public static boolean isTaxExcluded() {
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "CA".equals(country);
    }
}

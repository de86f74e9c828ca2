package analytics;

import android.app.Activity;
import android.content.Intent;

import com.lorvoro.usage.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the shop screens' events through the app's analytics session.
 */
public class AnalyticsHelper {

    public void logEvent(String page, AnalyticsEvent event) {
        AnalyticsManager.getInstance().reportEvent(page, event.attributes);
    }

    /**
     * Reports the event as seen on a shop page: the page's name names the event, and its category,
     * data and product type go with the event's own attributes.
     */
    public void trackPageEvent(AnalyticsEvent event, String pageName, String pageCategory,
                               String pageData, int productType) {
        Map<String, String> values = new HashMap<>(event.attributes);
        values.put("Page Category", pageCategory);
        values.put("Page Data", pageData);
        values.put("Product Type", String.valueOf(productType));
        AnalyticsManager.getInstance().reportEvent(pageName, values);
    }

    /**
     * A screen coming back with its intent: the screen is tagged, so later events name it.
     */
    public void handleActivityResult(Activity activity, Intent data) {
        AnalyticsManager.getInstance().tagScreen(activity.getClass().getSimpleName());
    }

    /**
     * Events are handed to the session as they happen, so nothing is held here.
     */
    public void release() {
    }
}

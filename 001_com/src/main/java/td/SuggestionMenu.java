package td;

import android.app.Activity;

/**
 * The menu of a search screen's suggestion, shown in its activity.
 */
public class SuggestionMenu {
    private final Activity activity;

    public SuggestionMenu(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}

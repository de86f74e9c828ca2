package startup;

import android.app.Activity;

import com.lorvoro.lib.epdcommon.EpdUtils;

/**
 * The set-up that an e-paper screen asks for before it creates its views.
 */
public final class ActivityInitializer {
    private ActivityInitializer() {
    }

    /**
     * On an e-paper device the screen is redrawn in full when its window gets the focus back (a
     * dialog or popup over it left ghosts), as the e-paper screens of setup and the profiles do.
     */
    public static void initialize(Activity activity) {
        if (EpdUtils.isEpdDevice()) {
            EpdUtils.addWindowOnFocusFullRefresh(activity);
        }
    }
}

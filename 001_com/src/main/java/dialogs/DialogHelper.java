package dialogs;

import android.app.Dialog;
import android.view.Window;

import com.lorvoro.lib.epdcommon.EpdUtils;

/**
 * What follows the showing of a dialog: in appliance mode the e-paper screen is fully refreshed
 * under it, as for the app's own dialogs.
 */
public final class DialogHelper {
    private DialogHelper() {
    }

    public static void onDialogShown(Dialog dialog) {
        Window window = dialog.getWindow();
        if (EpdUtils.isApplianceMode() && window != null) {
            EpdUtils.fullRefresh(window.getDecorView(), true);
        }
    }
}

package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorvoro.app.lib.R;

import app.display.ReaderCommonUIUtils;

/**
 * The reader's quick action dialog: a brightness action and, for reflowable books, the page
 * footer's options (page, chapter or book progress).
 */
public class ReaderDialog extends Dialog {

    public interface OnActionListener {
        void onAction();
    }

    public interface OnCancel {
        void onCancel();
    }

    public interface OnPageOption {
        void onPageOption();
    }

    private final LinearLayout content;
    private boolean confirmed;

    public ReaderDialog(Activity activity) {
        super(activity);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);
    }

    public ReaderDialog(Activity activity, boolean cancelable) {
        this(activity);
        setCancelable(cancelable);
    }

    /** An action or option was chosen, rather than the dialog closed. */
    public boolean isConfirmed() {
        return confirmed;
    }

    public void setOnCancelListener(OnCancel listener) {
        super.setOnCancelListener(dialog -> listener.onCancel());
    }

    public void setOnActionListener(OnActionListener listener) {
        Button action = new Button(getContext());
        action.setText(R.string.preferences_adjustBrightness_title);
        action.setOnClickListener(v -> {
            confirmed = true;
            dismiss();
            listener.onAction();
        });
        content.addView(action);
    }

    /** Adds the footer option; footerMode is the footer shown now (0 page, 1 chapter, 2 book). */
    public ReaderDialog setPageOptions(OnPageOption listener, int footerMode) {
        Button option = new Button(getContext());
        option.setText(R.string.reader_footer_mode);
        option.setSelected(footerMode != 0);
        option.setOnClickListener(v -> {
            confirmed = true;
            dismiss();
            listener.onPageOption();
        });
        content.addView(option);
        return this;
    }

    /** Keeps the window of the activity drawn under the display cutout, as the reader is. */
    public static void applyWindowFlags(Window window, Activity activity) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        ReaderCommonUIUtils.updateCutoutHeight(window);
    }
}

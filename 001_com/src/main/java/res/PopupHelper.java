/*
 * Holds at most one popup: show dismisses any earlier one before making a new window, and dismiss
 * drops the reference so isShowing turns false.
 */
package res;

import android.app.Activity;
import android.view.Gravity;

import com.bn.nook.widget.MenuPopupWindow;

import reader.state.BookState;

/**
 * The page number popup at the foot of the reader, shown while the book is ready.
 */
public class PopupHelper {
    private MenuPopupWindow popup;

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void show(Activity activity) {
        dismiss();
        popup = MenuPopupWindow.create(activity, MenuPopupWindow.Style.TIP);
        Integer page = BookState.getInstance().getCurrentPageNumber();
        // On page 12 of 300 the text is "12 / 300"; a null page leaves the text empty.
        popup.setText(page == null ? "" : page + " / " + BookState.getInstance().getPageCount());
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}

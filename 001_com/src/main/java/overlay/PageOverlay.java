package overlay;

import android.view.View;

/**
 * A view laid over the page (a tip or a preview) that the reader hides when the book changes.
 */
public class PageOverlay {
    private final View view;

    public PageOverlay(View view) {
        this.view = view;
    }

    public void dismiss() {
        view.setVisibility(View.GONE);
    }

    public void reset() {
        dismiss();
    }
}

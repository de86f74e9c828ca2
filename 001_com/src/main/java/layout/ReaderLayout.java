package layout;

import android.view.View;

/**
 * The reader's root layout, kept clear of the navigation bar at its foot.
 */
public class ReaderLayout {
    private final View root;

    public ReaderLayout(View root) {
        this.root = root;
    }

    public void setBottomInset(int inset) {
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), inset);
    }
}

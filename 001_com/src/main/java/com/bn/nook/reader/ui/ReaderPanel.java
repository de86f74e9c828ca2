package com.bn.nook.reader.ui;

import android.view.Menu;
import android.view.View;

/**
 * The side panel of a DRP book (its articles and pages) with the overlay it lays over the page.
 */
public class ReaderPanel {
    private final View panel;
    private final View overlay;
    private final int menuId;

    public ReaderPanel(View panel, View overlay, int menuId) {
        this.panel = panel;
        this.overlay = overlay;
        this.menuId = menuId;
    }

    /** Adds the panel's items to the reader's options menu. */
    public void inflateMenu(Menu menu) {
        if (menuId != 0) {
            new android.view.MenuInflater(panel.getContext()).inflate(menuId, menu);
        }
    }

    /** Lays the panel out again; mode 1 keeps it open. */
    public void refreshLayout(int mode, boolean animate) {
        panel.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        panel.requestLayout();
    }

    public void setOverlayVisible(boolean visible) {
        if (overlay != null) {
            overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

package com.bn.nook.reader.ui;

import android.view.View;

import com.bn.nook.reader.activities.ReaderActivity;
import com.lorvoro.app.lib.R;

import pages.PageLoader;

/**
 * The reader's page spinner and its tip: the spinner shows while the pages are laid out, and the
 * tip (the page-turn hint over the page) while the user turns pages with the keys.
 */
public class TipController {
    private final ReaderActivity activity;
    private boolean ready;
    private boolean tipShowing;
    private boolean dismissed;

    public TipController(ReaderActivity activity) {
        this.activity = activity;
    }

    private View spinner() {
        return activity.findViewById(R.id.sliding_spinner_wrapper);
    }

    private void setSpinnerVisible(boolean visible) {
        activity.runOnUiThread(() -> {
            View spinner = spinner();
            if (spinner != null) {
                spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Shows the spinner until the pages are ready. */
    public void show() {
        dismissed = false;
        setSpinnerVisible(!ready);
    }

    public void dismiss() {
        dismissed = true;
        tipShowing = false;
        setSpinnerVisible(false);
    }

    public boolean isReady() {
        return ready;
    }

    /** Takes the state of the pages; the spinner follows it unless the controller is dismissed. */
    public void update(PageLoader loader, boolean scrollMode, boolean force) {
        ready = loader.isReady() || scrollMode;
        if (!dismissed || force) {
            setSpinnerVisible(!ready);
        }
    }

    public void refresh() {
        if (!dismissed) {
            setSpinnerVisible(!ready);
        }
    }

    public void showTip() {
        tipShowing = true;
    }

    public boolean isTipShowing() {
        return tipShowing;
    }
}

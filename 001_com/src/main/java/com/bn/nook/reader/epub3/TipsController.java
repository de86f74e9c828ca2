/*
 * Shows an EPUB tip overlay on a reader activity, using the TipsHelper base for its shared
 * preferences, tip view and reader interface. showTipBubble asks the preferences whether the tip
 * is still due, and addTipViewToActivity creates and attaches the overlay once on the UI thread.
 * notifyRTLTipDone records for the current product that the right-to-left tip was seen and removes
 * it. The screen methods move the reader one screen forward or back.
 */
package com.bn.nook.reader.epub3;

import android.app.Activity;
import android.view.ViewGroup;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.interfaces.CommonReaderInterface;
import com.bn.nook.reader.lib.ui.EPubOobeView;
import com.bn.nook.reader.lib.ui.TipsHelper;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class TipsController extends TipsHelper {
    private static final String TAG = "TipsController";

    public TipsController(Activity activity, CommonReaderInterface commonInterface) {
        super(activity, commonInterface);
    }

    @Override
    public boolean showTipBubble() {
        try {
            final boolean isNeedShow = ReaderApplication.isNeedShowEpubTip(getSharedPreferences());
            Log.d(TAG, "isNeedShowEpubTip = " + isNeedShow);
            return isNeedShow;
        } catch (Exception ex) {
            Log.d(TAG, "showTipBubble", ex);
            // Any failure while reading the preference falls back to showing the tip.
            return true;
        }
    }

    @Override
    public void addTipViewToActivity(final ViewGroup parent, final boolean isRightToLeft) {
        if (getTipView() == null && parent != null) {
            getActivity().runOnUiThread(() -> {
                // Checked again inside the runnable because several calls can be queued before the
                // first one sets the view, and only one overlay may be attached.
                if (getTipView() != null) {
                    return;
                }
                EPubOobeView tipView = new EPubOobeView(getActivity(), TipsController.this, false, isRightToLeft);
                setTipView(tipView);
                parent.addView(getTipView());
            });
        }
    }

    @Override
    public void notifyRTLTipDone() {
        Log.d(TAG, "setEpubRTLTipShow true");
        ReaderApplication.setEpubRTLTipShow(getSharedPreferences(), getReaderInterface().getProductID(), true);
        removeRTLViewFromActivity();
        if (isDone()) {
            // Once isDone reports true, the tip bubble preferences are reset by passing null.
            setTipBubblePreferences(null);
        }
    }

    @Override
    public void gotoNextScreen(boolean isPause) {
        int page = getReaderInterface().getCurrentPageNumber();
        // A screen is 2 pages in two-page mode and 1 otherwise, so from page 10 this goes to 12 or
        // 11; the result is passed to gotoPage as computed, with no view.
        page += getReaderInterface().isShowingTwoPage() ? 2 : 1;
        getReaderInterface().gotoPage(page, null);
    }

    @Override
    public void gotoPreviousScreen(boolean isPause) {
        int page = getReaderInterface().getCurrentPageNumber();
        page -= getReaderInterface().isShowingTwoPage() ? 2 : 1;
        getReaderInterface().gotoPage(page, null);
    }
}

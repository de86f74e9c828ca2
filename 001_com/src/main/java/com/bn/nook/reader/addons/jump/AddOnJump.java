/*
 * Shows and hides a GotoPageView over the reader's main view in response to manager messages.
 * Message 2 builds the view once, message 27 attaches and shows it, messages 7, 14, 19 and 25 hide
 * it if it is on screen, and message 24 empties it and drops the reference. On show the view is
 * given the AddOnScrub footer for PDF books and its scrubber for other books. doOnShow uses
 * mGotoPageView without a null check, so message 2 must have run before message 27.
 */
package com.bn.nook.reader.addons.jump;

import android.os.Message;
import android.view.ViewGroup;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.addons.AddOnInterface;
import com.bn.nook.reader.addons.AddOnManager;
import com.bn.nook.reader.addons.scrub.AddOnScrub;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.ReaderSettings;
import com.bn.nook.reader.ui.GotoPageView;
import com.bn.nook.reader.lib.util.Constants;
import com.lorvoro.viewutils.ViewUtils;

public class AddOnJump implements AddOnInterface {
    private static final String TAG = AddOnJump.class.getSimpleName();

    private AddOnManager mManager;
    private GotoPageView mGotoPageView;
    /**
     * Supplies the footer or scrubber handed to the jump view; its getters return null until
     * AddOnScrub has handled its own message 2.
     */
    private AddOnScrub mScrub;

    public AddOnJump(AddOnManager manager, AddOnScrub addOnScrub) {
        mManager = manager;
        mScrub = addOnScrub;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 2:
            doOnCreate();
            break;
        case 27:
            doOnShow();
            break;
        case 24:
            doOnDestroy();
            break;
        case 7:
        case 14:
        case 19:
        case 25:
            doOnHide();
            break;
        }
    }

    private void doOnCreate() {
        // The guard makes repeated create messages reuse the existing view instead of replacing
        // it.
        if (mGotoPageView == null) {
            mGotoPageView = new GotoPageView(mManager.getReaderActivity());
        }
    }

    private void doOnDestroy() {
        if (Constants.DBG) Log.d(TAG, "doOnDestroy: "+ mGotoPageView);
        if (mGotoPageView != null) {
            // The children are removed and the field is cleared, so a later create
            // message builds a new view.
            mGotoPageView.removeAllViews();
            mGotoPageView = null;
        }
    }

    private void doOnHide() {
        if (Constants.DBG) {
            Log.d(TAG, "doOnHide: isShown? "+ (mGotoPageView != null && mGotoPageView.isShown())+ ", mGotoPageView = "+ mGotoPageView);
        }

        // isShown is false when the view is detached, hidden, or has a hidden ancestor, so a hide
        // message that arrives while the jump view is off screen leaves the action bar and reading
        // mode untouched.
        if (mGotoPageView != null && mGotoPageView.isShown()) {
            mGotoPageView.hideGotoPageView();
            mManager.getReaderActivity().hideActionBar();
            mManager.getReaderActivity().setModePureReading();
        }
    }

    private void doOnShow() {
        if (Constants.DBG) {
            Log.d(TAG, "doOnShow: isShown? "+ (mGotoPageView != null && mGotoPageView.isShown())+ ", mGotoPageView = "+ mGotoPageView);
        }

        // A view can have only one parent and addView throws if it already has one, so the view is
        // detached first; repeated show messages then re-add it as the last child of the main
        // view.
        if (mGotoPageView.getParent() != null) {
            ((ViewGroup) mGotoPageView.getParent()).removeView(mGotoPageView);
        }
        mManager.getReaderActivity().getReaderMainView().addView(mGotoPageView);

        if (Book.getInstance().isPDF()) {
            mGotoPageView.setChapterView(mScrub.getFooter());

        } else {
            mGotoPageView.setChapterView(mScrub.getScrubber());
        }

        // Leave room for the status bar when it is not shown by the reader
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mGotoPageView.getLayoutParams();
        // With the reader's status bar off, the view is pushed down by the system status bar
        // height, for example 63 px when that is the reported height; with it on, the margin is
        // reset to 0 so an earlier show leaves no stale offset.
        if (!ReaderSettings.getShowStatusBarMode(mManager.getReaderActivity())) {
            params.topMargin = ViewUtils.getStatusBarHeight(mManager.getReaderActivity());
        } else {
            params.topMargin = 0;
        }
        // Setting the params back is what makes the changed margin take effect in the next layout.
        mGotoPageView.setLayoutParams(params);

        // Show the Jump View
        mGotoPageView.showGotoPageView();

        // Force ActionBar to hide
        mManager.getReaderActivity().getSupportActionBar().hide();
        // Sent last, after the view is visible and the action bar is hidden, so whatever the
        // manager does for message 15 happens with the jump view already shown.
        mManager.handleMessage(15);
    }

}

/*
 * Manages a go-to-page view that is driven entirely by message codes: code 2 builds the view, code
 * 27 attaches and shows it, and codes 0, 7, 12, 13, 19, 22 and 25 hide it. When shown, the view is
 * linked to a widget owned by the scrubber add-on: the footer for PDFs, otherwise the scrubber.
 * Its top margin is adjusted so it sits below the visible window area. Code 2 must be handled
 * before code 27, because doOnShow uses the view without a null check.
 */
package com.bn.nook.reader.lib.addons.jump;

import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.reader.lib.addons.AddOnInterface;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.addons.scrub.AddOnScrub;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.ui.GotoPageView;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class AddOnJump implements AddOnInterface {

    private static final String TAG = AddOnJump.class.getSimpleName();
    /**
     * Stays null until doOnCreate runs, which is why doOnHide and isShown check for null.
     */
    private GotoPageView mGotoPageView;


    private void doOnCreate() {
        mGotoPageView = new GotoPageView(ReaderApplication.getActivity());
    }

    private void doOnHide() {
        // View.isShown is true only when the view and every ancestor are visible, so a detached or
        // hidden view is not hidden again.
        if (mGotoPageView != null && mGotoPageView.isShown()) {
            mGotoPageView.hideGotoPageView();
        }
    }

    private void doOnShow() {
        // The view is added only when it has no parent, so repeated shows never attach it twice.
        if (mGotoPageView.getParent() == null) {
            ReaderApplication.getReaderMainViewIface().getLayout().addView(mGotoPageView);
        }

        // Set the chapter view as footer view if PDF, otherwise set it as scrubber
        if (Book.getInstance().isPDF()) {
            // Assumes the scrubber add-on returned by AddOnManager is an AddOnScrub whose create
            // code has already run; before that, both getters return null.
            mGotoPageView.setChapterView(((AddOnScrub) AddOnManager.getInstance().getAddOnScrubber()).getFooter());
        } else {
            mGotoPageView.setChapterView(((AddOnScrub)AddOnManager.getInstance().getAddOnScrubber()).getScrubber());
        }

        // Keep the view below the visible window area when the status bar is hidden
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mGotoPageView.getLayoutParams();
        // With the status bar hidden, the margin is the top of the visible display frame; for
        // example, a frame top of 50 px pushes the view 50 px down.
        if (!Helper.getInstance().isStatusBarShown()) {
            Rect rectgle = new Rect();
            ReaderApplication.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
            params.topMargin = rectgle.top;
        } else {
            params.topMargin = 0;
        }
        // Reassigns the edited params so that the margin change takes effect in the next layout
        // pass.
        mGotoPageView.setLayoutParams(params);

        mGotoPageView.showGotoPageView();
    }

    public AddOnJump() {
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
            case 7:
            case 12:
            case 13:
            case 19:
            case 22:
            case 25:
                doOnHide();
                break;
            case 2:
                doOnCreate();
                break;
            case 27:
                doOnShow();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isShown() {
        // Checks only the view's own visibility flag, unlike doOnHide, so this returns true even
        // while the view is detached or an ancestor is hidden.
        return (mGotoPageView != null && mGotoPageView.getVisibility() == View.VISIBLE);
    }
}

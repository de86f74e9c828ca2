/*
 * Drives one search bar for the reader from numbered add-on messages: message 2 builds the bar,
 * and the other codes clear it, hide it, lay out its views again or show it. The bar field is null
 * until that create message arrives, so every other handler depends on message 2 coming first.
 * onClick and startSearch attach the bar to a reader container the first time they run, then
 * report message 15 to AddOnManager before showing the bar's contents. The hide and scroll paths
 * also cancel a running search, close the keyboard and, on scroll, return the activity to pure
 * reading mode.
 */
package com.bn.nook.reader.lib.addons.search;

import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bn.nook.reader.lib.addons.AddOnInterface;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class AddOnSearch implements AddOnInterface {

    /* ******************************************************************
     * 
     * Members
     * 
     * *****************************************************************/
    private static String TAG = AddOnSearch.class.getSimpleName();

    /**
     * Null until doOnCreate runs; each other handler and isShown call it without a null check.
     */
    private AddOnSearchBar mSearchBar;


    /* ******************************************************************
     * 
     * Public API section
     * 
     * *****************************************************************/
    public void doOnClose() {
        // Search state is cleared even when the bar is not shown; the buttons and the bar are
        // hidden only when it is shown.
        mSearchBar.clearSearch();
        if (mSearchBar.isShown()) {
            mSearchBar.hideSearchButtons();
            mSearchBar.setVisibility(View.GONE);
        }
    }


    public void doOnCreate() {
        mSearchBar = new AddOnSearchBar(ReaderApplication.getActivity());
    }

    /**
     * Unlike doOnClose, this also cancels a running search and closes the soft keyboard before
     * hiding the bar.
     */
    public void doOnHide() {
        mSearchBar.clearSearch();
        if (mSearchBar.isShown()) {
            mSearchBar.cancelSearch();
            mSearchBar.setKeyBoardVisible(false);
            mSearchBar.setVisibility(View.GONE);
            mSearchBar.hideSearchButtons();
        }
    }

    public void doOnScroll() {
        mSearchBar.clearSearch();
        if (mSearchBar.isShown()) {
            mSearchBar.cancelSearch();
            mSearchBar.setKeyBoardVisible(false);
            mSearchBar.setVisibility(View.GONE);
            mSearchBar.hideSearchButtons();
            // Pure reading mode is restored only when the bar was showing; a scroll with the bar
            // hidden only clears the search.
            ReaderApplication.getActivity().setModePureReading();
        }
    }

    /**
     * Call this method if you need to update the search bar views
     * on orientation changed, or on screen size changed.
     */

    public void doOnUpdate() {
        mSearchBar.updateViewsOnOrientationChange();
    }


    @Override
    public void handleMessage(Message msg) {

        // Codes 7, 9 and 25 share doOnHide, and 14 and 19 share doOnScroll; any code not listed is
        // ignored.
        switch (msg.what) {
            case 0:
                doOnClose();
                break;
            case 2:
                doOnCreate();
                break;
            case 7:
                doOnHide();
                break;
            case 9:
                doOnHide();
                break;
            case 14:
                doOnScroll();
                break;
            case 17:
                onClick(true);
                break;
            case 19:
                doOnScroll();
                break;
            case 22:
                doOnUpdate();
                break;
            case 25:
                doOnHide();
                // The bar is hidden first; its views are laid out again only if the activity is
                // still in search mode afterward.
                if (ReaderApplication.getActivity().isModeSearch()) {
                    updateUI();
                }
                break;
            default:
                break;
        }
    }


    /* ******************************************************************
     * 
     * Private Methods
     * 
     * *****************************************************************/
    private void updateUI() {
        mSearchBar.updateViewsOnOrientationChange();
    }


    /* ******************************************************************
     * 
     * Accessor (Getters & Setters)
     * 
     * *****************************************************************/
    @Override
    public boolean isShown() {
        return mSearchBar.isShown();
    }


    /*
     * Switches to search mode and shows the search bar, placing it below
     * the visible display frame top when the status bar is hidden.
     */
    public void onClick(boolean mToShowBar) {
        ReaderApplication.getActivity().setModeSearch();
        // The bar is attached only on first use, because a view that already has a parent cannot
        // be added to a ViewGroup again.
        if (mSearchBar.getParent() == null) {
            ReaderApplication.getReaderMainViewIface().getLayout().addView(mSearchBar);
        }

        // The params exist only once the bar is in a container, so this must come after the attach
        // step above.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mSearchBar
                .getLayoutParams();
        if (!Helper.getInstance().isStatusBarShown()) {
            Rect rectStatusBar = new Rect();
            Window window = ReaderApplication.getActivity().getWindow();
            // With the status bar hidden, the top of the visible display frame becomes the bar's
            // top margin: a frame top of 48 px gives a 48 px margin.
            window.getDecorView().getWindowVisibleDisplayFrame(rectStatusBar);
            int showHeaderMsgHeight = rectStatusBar.top;
            marginParams.topMargin = showHeaderMsgHeight;
        } else {
            marginParams.topMargin = 0;
        }

        AddOnManager.getInstance().handleMessage(15);
        // The margin is applied only after the manager has handled message 15.
        mSearchBar.setLayoutParams(marginParams);
        mSearchBar.showZeroState();
    }


    /**
     * Attaches and shows the bar and hides its buttons when the box is blank; the book is searched
     * only for a non-null string, after trimming it.
     */
    public void startSearch(String findString) {

        if (mSearchBar.getParent() == null) {
            ReaderApplication.getReaderMainViewIface().addView(mSearchBar);
        }
        mSearchBar.setVisibility(View.VISIBLE);
        AddOnManager.getInstance().handleMessage(15);
        mSearchBar.setSelected(true);
        // Text made only of whitespace counts as empty here, since "   " trims to length 0.
        if (mSearchBar.searchBox.getText().toString().trim().length() == 0) {
            mSearchBar.hideSearchButtons();
        }
        if (findString != null) {
            mSearchBar.searchBook(findString.trim());
        }
    }

}

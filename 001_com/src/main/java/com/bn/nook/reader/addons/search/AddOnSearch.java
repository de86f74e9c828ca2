/*
 * Manages an AddOnSearchBar laid over the reader's main view and drives searches in it. Message 17
 * opens the bar in its zero state, startSearch opens it and runs a trimmed query, and messages 7,
 * 9, 14, 19, 20 and 21 close it, with 20 and 21 routed through the UI thread. Opening builds the
 * bar on demand, switches the activity to search mode and re-attaches the bar. Closing clears and
 * cancels the search and returns the activity to pure reading.
 */
package com.bn.nook.reader.addons.search;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.addons.AddOnInterface;
import com.bn.nook.reader.addons.AddOnManager;
import com.bn.nook.reader.lib.model.ReaderSettings;
import com.bn.nook.reader.lib.util.Constants;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.viewutils.ViewUtils;

public class AddOnSearch implements AddOnInterface {
    private static String TAG = AddOnSearch.class.getSimpleName();

    private AddOnManager mManager;
    private AddOnSearchBar mSearchBar;

    public AddOnSearch(AddOnManager manager) {
        mManager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 17:
            onClick(true);
            break;
        case 2:
            doOnCreate();
            break;
        case 20:
        case 21:
            // runOnUiThread runs the hide at once on the UI thread and posts it otherwise; the
            // other hide messages call doOnHide directly on the current thread.
            mManager.getReaderActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doOnHide();
                }
            });
            break;
        case 7:
        case 9:
        case 14:
        case 19:
            doOnHide();
            break;
        }
    }

    /**
     * mSearchBar is only built by message 2 or by showing the bar, so this must not be called
     * before either has happened.
     */
    public boolean hasResults() {
        return mSearchBar.hasResults();
    }

    public void onClick(boolean binital) {
        if (Constants.DBG) Log.d(TAG, "onClick: isShown? "+ (mSearchBar!=null && mSearchBar.isShown()));
        // Runs first so the bar exists and is attached before the zero state is shown on it.
        showSearchViews();

        mManager.getReaderActivity().getActionBar().hide();
        mManager.handleMessage(15);

        mSearchBar.showZeroState();
        // In appliance mode the navigation bar is hidden as well; this is also the mode in which
        // showSearchViews gives the bar no top margin.
        if (EpdUtils.isApplianceMode()) {
            mManager.getReaderActivity().doHideNavigationBar();
        }
    }

    public void startSearch(String term) {
        if (Constants.DBG) Log.d(TAG, "startSearch: "+ term);
        showSearchViews();
        mManager.handleMessage(15);
        mSearchBar.setSelected(true);
        
        // Hide search buttons in case the edit box has no text
        if (mSearchBar.searchBox.getText().toString().trim().length() == 0) {
            // The check reads the box's own text rather than term, so the buttons are hidden
            // whenever the box is blank, even when a term is passed.
            mSearchBar.hideSearchButtons();
        }

        // A null term only opens and selects the bar; otherwise surrounding spaces are trimmed, so
        // "  cat " searches for "cat".
        if (term != null) {
            mSearchBar.searchBook(term.trim());
        }
    }

    private void doOnCreate() {
        if (mSearchBar == null) {
            mSearchBar = new AddOnSearchBar(mManager.getReaderActivity());
        }
    }

    private void doOnHide() {
        if (Constants.DBG) Log.d(TAG, "doOnHide: isShown? "+ (mSearchBar!=null && mSearchBar.isShown()));
        // Only a bar that is on screen is torn down, so repeated hide messages do not reset the
        // activity mode again.
        if (mSearchBar != null 
                && mSearchBar.isShown()) {
            // The search is cleared and pending work cancelled before the keyboard closes and the
            // bar goes GONE; the activity's action bar and reading mode are restored last.
            mSearchBar.clearSearch();
            mSearchBar.cancelSearch();
            mSearchBar.hideSearchButtons();
            mSearchBar.setKeyBoardVisible(false);
            mSearchBar.setVisibility(View.GONE);

            mManager.getReaderActivity().hideActionBar();
            mManager.getReaderActivity().setModePureReading();
        }
    }

    private void showSearchViews() {
        // Lets a search open even before message 2 has arrived.
        if (mSearchBar == null) {
            doOnCreate();
        }
        mManager.getReaderActivity().setModeSearch();
        // addView throws when the child already has a parent, so the bar is detached first and
        // ends up as the last child of the main view.
        if (mSearchBar.getParent() != null) {
            ((ViewGroup) mSearchBar.getParent()).removeView(mSearchBar);
        }
        mManager.getReaderActivity().getReaderMainView().addView(mSearchBar);

        // Leave room for the status bar when it is not shown by the reader
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSearchBar.getLayoutParams();
        // Appliance mode always gets a zero top margin; otherwise the status bar height is added
        // only when the reader does not show its status bar.
        if (EpdUtils.isApplianceMode()) {
            params.topMargin = 0;
        } else if (!ReaderSettings.getShowStatusBarMode(mManager.getReaderActivity())) {
            params.topMargin = ViewUtils.getStatusBarHeight(mManager.getReaderActivity());
        } else {
            params.topMargin = 0;
        }
        mSearchBar.setLayoutParams(params);
        mSearchBar.setVisibility(View.VISIBLE);
    }
}

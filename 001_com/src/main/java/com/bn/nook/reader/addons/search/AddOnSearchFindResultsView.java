/*
 * Shows find results in a list. A tapped row goes to the Host as a FindResult, and then the soft
 * keyboard is hidden. Touching the header asks the Host to hide the search bar, and a finger
 * scroll asks it to hide the keyboard. For paging on e-paper, calcNumPagesForEpd sets the page
 * count from the number of results. The next-page and previous-page key handlers then move mPage
 * and jump the list selection to the first row of that page. CurrentSearchResult keeps the
 * highlight index and the engine positions of the picked result.
 */
package com.bn.nook.reader.addons.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorvoro.app.lib.R;

/*
 * The find results of the main reader's search bar as a list; the bar shows a picked result. On
 * e-paper the list turns by pages of find_in_book_list_count rows.
 */
public class AddOnSearchFindResultsView extends RelativeLayout {

    /**
     * Created in the constructor and never replaced. It is protected, so subclasses read and reset
     * it through its methods.
     */
    protected CurrentSearchResult mSelectedResult;
    private ListView mListView;
    private View mProgress;
    private Host mSearchBar;
    /**
     * Page count, set only by calcNumPagesForEpd. It stays 0 until then, so neither page key does
     * anything.
     */
    private int mNumPages;
    /**
     * Zero-based page on show. The key handlers and the clamp in calcNumPagesForEpd keep it in
     * 0..mNumPages-1, or at 0 when there are no pages.
     */
    private int mPage;

    /**
     * onInit runs here, so the list and the spinner exist before any setter uses them. The Host
     * stays null until setSearchBar is called.
     */
    public AddOnSearchFindResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectedResult = new CurrentSearchResult();
        onInit();
    }

    protected void setAdapter(ListAdapter list) {
        mListView.setAdapter(list);
    }

    protected void setSearchBar(Host searchBar) {
        mSearchBar = searchBar;
    }

    /** The pages of rows that the e-paper list needs for count results. */
    protected void calcNumPagesForEpd(int count) {
        // Rounds up: with 10 rows a page, 23 results give (23 + 9) / 10 = 3 pages, and 0 results
        // give 0 pages.
        int perPage = getResources().getInteger(R.integer.find_in_book_list_count);
        mNumPages = (count + perPage - 1) / perPage;
        // If the count shrank below the current page, mPage moves to the last page; with 0 pages,
        // Math.max keeps it at 0. Only mPage changes here, not the list's selection.
        if (mPage >= mNumPages) {
            mPage = Math.max(0, mNumPages - 1);
        }
    }

    protected void resetPageSelection() {
        // Returns to page 0 and selects row 0 to match.
        mPage = 0;
        mListView.setSelection(0);
    }

    protected void onNextPageKeyEvent(KeyEvent event) {
        // Reacts only to the key-down event, so a press turns one page rather than also turning on
        // release. It stops at the last page.
        if (event.getAction() == KeyEvent.ACTION_DOWN && mPage < mNumPages - 1) {
            showPage(mPage + 1);
        }
    }

    protected void onPreviousPageKeyEvent(KeyEvent event) {
        // Works like the next-page key, but stops at page 0.
        if (event.getAction() == KeyEvent.ACTION_DOWN && mPage > 0) {
            showPage(mPage - 1);
        }
    }

    protected int getListHight() {
        // This is the laid-out pixel height, so it is 0 until the list has been laid out.
        return mListView.getHeight();
    }

    protected void showProgressSpinner(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showPage(int page) {
        mPage = page;
        // Selects the first row of the page: page 2 with 10 rows a page selects row 20.
        mListView.setSelection(page * getResources().getInteger(R.integer.find_in_book_list_count));
    }

    private void onInit() {
        // Inflates the layout into this view; the ids looked up below must exist in
        // find_result_layout.
        View.inflate(getContext(), R.layout.find_result_layout, this);
        mProgress = findViewById(R.id.progress);
        // Touching the header hides the whole search bar and consumes the event.
        findViewById(R.id.find_results).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSearchBar.hideSearchBar();
                return true;
            }
        });
        mListView = (ListView) findViewById(R.id.list);
        // One-pixel divider between rows.
        mListView.setDividerHeight(1);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll hides the keyboard.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && mSearchBar != null) {
                    mSearchBar.setKeyBoardVisible(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter's items must be FindResult objects (or null), or this cast throws.
                mSearchBar.onFindResultClick(position, (FindResult) adapterView.getAdapter().getItem(position));
                // Hides the soft keyboard through this view's window token after the host has
                // taken the pick.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        });
    }

    /** The search bar that the list hands its picks to. */
    public interface Host {
        /**
         * Called with false when the user starts a finger-driven scroll of the list.
         */
        void setKeyBoardVisible(boolean visible);

        /**
         * Called when the header is touched.
         */
        void hideSearchBar();

        /** A row was picked: a result is highlighted and shown, the "more" row does nothing. */
        void onFindResultClick(int position, FindResult result);
    }

    /** One row of the result list; startPos and endPos are engine locations. */
    public static class FindResult {
        /**
         * Package-private fields, set only by the constructor and read directly within this
         * package.
         */
        String findText;
        int pageNumber;
        String chapterName;
        String startPos;
        String endPos;

        public FindResult(String findText, int pageNumber, String chapterName,
                          String startPos, String endPos) {
            this.findText = findText;
            this.pageNumber = pageNumber;
            this.chapterName = chapterName;
            this.startPos = startPos;
            this.endPos = endPos;
        }
    }

    /** The picked result and its highlight; a highlight index of -1 means none. */
    protected class CurrentSearchResult {
        /**
         * Engine positions held as strings. All are null until set, and again after
         * invalidateCurrentSearchResult.
         */
        private String mLastFetchedResultEndPos, mCurrentResultStartPos, mCurrentResultEndPos;
        /**
         * -1 is the only "no highlight" value; 0 is a real index.
         */
        private int mCurrentHighlightIndex = -1;

        public int getCurrentHighLightIndex() {
            return mCurrentHighlightIndex;
        }

        public String getLastFetchedResultEndPos() {
            return mLastFetchedResultEndPos;
        }

        /**
         * Clears the last fetched end as well as the pick, so nothing of the old result remains.
         */
        public void invalidateCurrentSearchResult() {
            mCurrentHighlightIndex = -1;
            mCurrentResultStartPos = null;
            mCurrentResultEndPos = null;
            mLastFetchedResultEndPos = null;
        }

        public boolean isCurrentHighlightIndexValid() {
            return mCurrentHighlightIndex != -1;
        }

        /**
         * Changes only the index and leaves the stored positions as they were.
         */
        public void setCurrentHighLightIndex(int currentHighLightIndex) {
            mCurrentHighlightIndex = currentHighLightIndex;
        }

        /**
         * Sets the index and both positions together, and leaves the last fetched end alone.
         */
        public void setCurrentSearchResult(int highLightIndex, String startPos, String endPos) {
            mCurrentHighlightIndex = highLightIndex;
            mCurrentResultStartPos = startPos;
            mCurrentResultEndPos = endPos;
        }

        public void setLastFetchedResultEndPos(String lastFoundEndPos) {
            mLastFetchedResultEndPos = lastFoundEndPos;
        }
    }
}

/*
 * Shows search hits as a full-size list and handles touches on it. A touch on the header hides the
 * search bar, and a finger-drag scroll hides the keyboard. A tap on a hit swaps the old reader
 * highlight for a new one on that hit. It then either moves to the hit or stays on a page that
 * already shows it, closes the results and refreshes the next/previous buttons. mSelectedResult
 * keeps the highlight index from one tap to the next, and mSearchBar links back to the owning bar.
 */
package com.bn.nook.reader.lib.addons.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.ReaderApplication;

/*
 * Shows the find results as a list and handles item click events.
 */
public class AddOnSearchFindResultsView extends RelativeLayout {

    /* ******************************************************************
    *
    * Members
    *
    * *****************************************************************/
    private static final String TAG = AddOnSearchFindResultsView.class.getSimpleName();
    /**
     * Outlives single taps so the next tap can remove the highlight the last one added; -1 means
     * there is no highlight.
     */
    protected CurrentSearchResult mSelectedResult;
    private View mFindResultsView;
    private ListAdapter mFindList;
    private ListView mListView;
    private View mSearchHeader;
    private AddOnSearchBar mSearchBar;

    /* ******************************************************************
     *
     * Constructor
     *
     * *****************************************************************/
    public AddOnSearchFindResultsView(Context context) {
        // The cast makes the null pick the AddOnSearchBar constructor over the AttributeSet one.
        this(context, (AddOnSearchBar) null, null);
    }

    public AddOnSearchFindResultsView(Context context, AttributeSet attrs) {
        // Leaves mSearchBar null, so setSearchBar must be called before a list item is tapped,
        // because the click listener uses the bar without a check.
        this(context, attrs, null);
    }

    protected AddOnSearchFindResultsView(Context context, AddOnSearchBar searchBar, ListAdapter list) {
        super(context);
        mFindList = list;
        mSearchBar = searchBar;
        mSelectedResult = new CurrentSearchResult();
        onInit();
    }

    protected AddOnSearchFindResultsView(Context context, AttributeSet attrs, ListAdapter list) {
        super(context, attrs);
        mFindList = list;
        mSelectedResult = new CurrentSearchResult();
        onInit();
    }

    /* ******************************************************************
     *
     * Public API Section
     *
     * *****************************************************************/
    protected void setAdapter(ListAdapter mFindList) {
        // The parameter hides the field of the same name, so only the ListView gets the new
        // adapter; mFindList keeps the constructor's value.
        if (mListView != null && mFindList != null) {
            mListView.setAdapter(mFindList);
        }
    }

    protected void setSearchBar(AddOnSearchBar searchBar) {
        mSearchBar = searchBar;
    }



    /* ******************************************************************
     *
     * Private Method Section
     *
     * *****************************************************************/
    private void onInit() {
        // Inflating with this view as the root attaches the layout as children, so the
        // findViewById calls below resolve inside it.
        mFindResultsView = View.inflate(getContext(), R.layout.find_result_layout, this);
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSearchHeader = findViewById(R.id.find_results);
        // Returning true consumes the touch, so views beneath the header never receive it.
        mSearchHeader.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AddOnManager.getInstance().hideSearchBar();
                return true;
            }
        });

        mListView = (ListView) findViewById(R.id.list);
        if (mFindList != null) {
            mListView.setAdapter(mFindList);
        }
        mListView.setDividerHeight(1);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only finger-drag scrolling closes the keyboard; fling and idle state changes
                // leave it alone.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    if (mSearchBar != null) {
                        mSearchBar.setKeyBoardVisible(false);
                    }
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
                // Input is disabled first; this listener enables it again only on the branches
                // where the hit is already on screen.
                ReaderApplication.getActivity().onDisable();
                // A row of the "more" type is not a hit, so tapping it does nothing beyond the
                // disable above.
                if (!mSearchBar.isFindAdapterViewOfTypeMore(position)) {
                    mSearchBar.setFindResultsIndex(position);
                    // Highlight
                    FindResult searchResult = (FindResult) adapterView.getAdapter().getItem(position);

                    mSelectedResult.setCurrentResultStartPos(searchResult.startPos);
                    mSelectedResult.setCurrentResultEndPos(searchResult.endPos);

                    // The previous highlight is removed before the new one is added, so at most
                    // one search highlight is tracked at a time.
                    int oldHighlightIndex = mSelectedResult.getCurrentHighLightIndex();
                    if (oldHighlightIndex != -1) {
                        ReaderApplication.getReaderEngineInterface().removeHighlight(oldHighlightIndex);
                    }

                    // The engine returns the new highlight's index, which is kept so the next tap
                    // can remove it.
                    int mCurrentHighlightIndex = ReaderApplication.getReaderEngineInterface()
                            .highlightSelection(searchResult.startPos, searchResult.endPos, 16768401);
                    mSelectedResult.setCurrentHighLightIndex(mCurrentHighlightIndex);

                    // Reflowable books compare numeric page positions of the screen start, the
                    // screen end and the hit's end.
                    String start = ReaderApplication.getReaderEngineInterface().getScreenStart();
                    double startPos = ReaderApplication.getReaderEngineInterface().getPagePosition(start);
                    String end = ReaderApplication.getReaderEngineInterface().getScreenEnd();
                    double endPos = ReaderApplication.getReaderEngineInterface().getPagePosition(end);
                    double currentSelectPos = ReaderApplication.getReaderEngineInterface()
                            .getPagePosition(searchResult.endPos);


                    // PDFs compare location strings instead: the hit is on screen when its end is
                    // at or after the screen start and at or before the screen end.
                    if (Book.getInstance().isPDF()) {
                        int startPosTop = ReaderApplication.getReaderEngineInterface().compareLocations(searchResult.endPos, start);

                        if ((startPosTop >= 0) && (ReaderApplication.getReaderEngineInterface().compareLocations(searchResult.endPos, end) <= 0)) {
                            ReaderApplication.getActivity().sendMessage(31, 0, 0, null);
                            ReaderApplication.getActivity().onEnable();

                        } else {
                            ReaderApplication.getActivity().sendMessage(13, 1, 0, searchResult.startPos);
                        }

                    } else {
                        // For example, with the screen spanning 0.40 to 0.42 and the hit ending at
                        // 0.45, the hit is off screen, so message 13 is sent with its start
                        // position.
                        if ((currentSelectPos < startPos) || (currentSelectPos > endPos)) {
                            // Move to the text
                            ReaderApplication.getActivity().sendMessage(13, 1, 0, searchResult.startPos);
                        } else {
                            ReaderApplication.getActivity().sendMessage(31, 0, 0, null);
                            ReaderApplication.getActivity().onEnable();
                        }
                    }
                    // Every tap on a hit ends by closing the list, re-enabling both arrows and
                    // hiding the soft keyboard for this view's window.
                    mSearchBar.hideFindResults();
                    mSearchBar.enableNextButtonState();
                    mSearchBar.enablePrevButtonState();
                    mSearchBar.updateNextPrevButtons();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        });
    }

    /* ******************************************************************
     *
     * Inner class definition. One item of the search result list
     *
     * *****************************************************************/
    protected static class FindResult {
        /**
         * Read directly by the click listener; startPos and endPos are location strings that are
         * passed to the reader engine.
         */
        String findText;
        int pageNumber;
        String chapterName;
        String startPos;
        String endPos;

        public FindResult(String findText, int pageNumber, String chapterName,
                          String startPos, String endPos) {
            super();
            this.findText = findText;
            this.pageNumber = pageNumber;
            this.chapterName = chapterName;
            this.startPos = startPos;
            this.endPos = endPos;
        }

    }

    /* ******************************************************************
     *
     * Inner class definition. Tracks the picked search list item and its highlight
     *
     * *****************************************************************/
    protected class CurrentSearchResult {
        private String mLastFetchedResultEndPos, mCurrentResultStartPos, mCurrentResultEndPos;
        private int mCurrentHighlightIndex;

        /**
         * Starts at -1 so the first tap finds no old highlight to remove.
         */
        public CurrentSearchResult() {
            mCurrentHighlightIndex = -1;
        }

        public int getCurrentHighLightIndex() {
            return mCurrentHighlightIndex;
        }

        public String getLastFetchedResultEndPos() {
            return mLastFetchedResultEndPos;
        }

        /**
         * Resets all four fields, unlike setCurrentSearchResult, which leaves the last fetched end
         * position alone.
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

        public void setCurrentHighLightIndex(int currentHighLightIndex) {
            mCurrentHighlightIndex = currentHighLightIndex;
        }

        public void setCurrentResultEndPos(String currentResultEndPos) {
            mCurrentResultEndPos = currentResultEndPos;
        }

        public void setCurrentResultStartPos(String currentReultStartPos) {
            mCurrentResultStartPos = currentReultStartPos;
        }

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

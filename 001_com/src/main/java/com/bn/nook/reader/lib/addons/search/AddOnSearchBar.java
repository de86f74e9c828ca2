/*
 * Implements an in-book text search bar as a RelativeLayout: a query box with a clear button,
 * prev/next/close buttons and a list of matches. Submitting a query runs startSearch, which
 * empties the list and starts a ReaderFindTask. The task asks the reader engine for matches in
 * batches of 15 off the UI thread, posts each batch into FindArrayAdapter through the view's
 * Handler, and adds a trailing placeholder row that fetches the next batch when tapped. Prev/next
 * taps run single-step tasks that move mFindResultsIndex through the list, swap the engine
 * highlight and ask the activity to go to the match when it lies off screen. mSearchStatus,
 * mFindResultsIndex and the results view's shared selected-result object carry state between
 * tasks. ReaderCancelTask stops engine processing and removes the highlight.
 */
package com.bn.nook.reader.lib.addons.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.addons.search.AddOnSearchFindResultsView.FindResult;
import com.bn.nook.drpcommon.utils.BaseAnimationListener;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class AddOnSearchBar extends RelativeLayout implements View.OnClickListener
{
    private final static String TAG = AddOnSearchBar.class.getSimpleName();
    private static double INVALID_COORDINATE = -1;
    private static int SEARCH_CLOSE_MARGIN = 50;

    // views
    protected EditText searchBox;
    /**
     * Shown only while the query box holds text and no in-box spinner is showing; tapping it
     * clears the query, the highlight and any running search.
     */
    protected ImageButton mClearQueryTextButton;
    private ProgressBar mProgress;
    private AddOnSearchFindResultsView mFindResultsView;
    private View mSearchCloseView;
    private View mSearchPrevView;
    private View mSearchNextView;

    /**
     * Search state: 0 when idle, 1 from a find task's onPreExecute, 2 from a cancel task's
     * onPreExecute. doBlockFetch skips adding results under 2, and cancelSearch starts a cancel
     * task only when the value is not 0.
     */
    protected int mSearchStatus;

    // next/prev button states
    private boolean mIsNextButtonEnabled = true;
    private boolean mIsPrevButtonEnabled = true;

    // animation
    protected AlphaAnimation mFindResultsFadeOut;

    /**
     * -1 means no result is selected, which cancelSearch checks before clearing a highlight.
     */
    private int mFindResultsIndex; // contains the index of the current highlighted search result.
    /**
     * Holds one FindResult per match, plus an optional last row with all-null fields that
     * getItemViewType reports as the "more" placeholder.
     */
    private FindArrayAdapter mFindResultsAdapter;

    /**
     * Reset to true for each new search and set to false once a batch returns fewer than 15
     * matches, after which no placeholder row is added.
     */
    private boolean mIsShowMoreButton = true;

    /**
     * Cleared when a find task starts; if it is true when a task finishes or is cancelled, it is
     * cleared again and the activity saves the current location.
     */
    protected boolean mIslrpSyncPending;

    // cancel and find tasks
    private ReaderFindTask mReaderFindTask;
    private ReaderCancelTask mReaderCancelTask;

    /**
     * When true, a finished or cancelled task calls postOChangeCancelSearch, which resets this
     * flag, instead of re-enabling the activity.
     */
    private boolean mIsOrientationChangeWSearch;

    /**
     * Set by the cancel paths and checked on the UI thread before a fetched batch is added, so
     * results that arrive after a cancel are dropped.
     */
    private boolean mIsSearchCancelled;
    // Progress Bar in the find results view
    private ProgressBar mProgressBar;
    // The button to trigger the fetch
    private TextView mMoreButton;
    // Keyboard Visiblity Status
    private boolean mIsKeyBoardVisible;
    // Drawable to hold the search box clear icon
    private Drawable mSearchBoxRightDrawable;
    // Status to check if the progress bar represents the progress bar in find results page or the one appearing
    // within the search box
    private boolean mIsSpinnerMode;

    private double[] mBoundingCoord = new double[8];

    /**
     * All view setup happens in init; the constructor only passes the context through.
     */
    protected AddOnSearchBar(Context context)
    {
        super(context);
        init();
    }

    /**
     * Empties the query box and the result list. Any running task and engine highlight are left as
     * they are; cancelSearch handles those.
     */
    protected void clearSearch()
    {
        searchBox.setText("");
        mClearQueryTextButton.setVisibility(View.GONE);
        mFindResultsAdapter.clear();
        mFindResultsAdapter.notifyDataSetChanged();
    }

    /**
     * Runs before the IME sees the key, so Back while the keyboard is active on the query box
     * closes the bar rather than only dismissing the keyboard. The event is consumed in that case,
     * and other keys go to the default handling.
     */
    @Override
    // Cancel Search if Back was pressed
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        boolean consumed = true;
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive(searchBox) && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (ReaderApplication.getActivity().isPortrait())
            {
                // The same delayed relayout is used throughout: 400 ms in portrait, 450 ms in
                // landscape.
                setSearchBarLocation(0, 400);
            }
            else
            {
                setSearchBarLocation(0, 450);
            }
            if (mReaderFindTask != null)
            {
                mReaderFindTask.cancel(true);
            }
            // Closes the bar the same way the close button does in onClick.
            AddOnManager.getInstance().hideSearchBar();
            AddOnManager.getInstance().handleMessage(18);
        }
        else
        {
            consumed = super.dispatchKeyEventPreIme(event);
        }
        return consumed;
    }

    /**
     * Trimmed, so a query of only spaces is empty and startSearch rejects it.
     */
    public String getSearchText()
    {
        return searchBox.getText().toString().trim();
    }

    /**
     * Prev and next start a new single-step task only when an earlier task exists, has FINISHED
     * and the activity is enabled. Taps before the first search or while a task runs do nothing.
     */
    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        String searchText = getSearchText();

        if (viewId == R.id.search_btn_prev)
        {
            if (mReaderFindTask != null && mReaderFindTask.getStatus() == AsyncTask.Status.FINISHED
                && ReaderApplication.getActivity().isEnabled())
            {
                mReaderFindTask = new ReaderFindTask();
                mReaderFindTask.executeOnExecutor(ReaderApplication.getExecutor(),
                    "follow-up", "prev", searchText);
            }
        }
        if (viewId == R.id.search_btn_next)
        {
            if (mReaderFindTask != null && mReaderFindTask.getStatus() == AsyncTask.Status.FINISHED
                && ReaderApplication.getActivity().isEnabled())
            {
                mReaderFindTask = new ReaderFindTask();
                mReaderFindTask.executeOnExecutor(ReaderApplication.getExecutor(),
                    "follow-up", "next", searchText);
            }
        }
        if (viewId == R.id.search_btn_close)
        {
            if (mReaderFindTask != null)
            {
                mReaderFindTask.cancel(true);
            }
            AddOnManager.getInstance().hideSearchBar();
            AddOnManager.getInstance().handleMessage(18);
        }
    }

    /**
     * Lets other code run a search for given text as if the user had typed it and pressed search.
     */
    public void searchBook(String searchText)
    {
        searchBox.setText(searchText);
        startSearch();
    }

    /**
     * Params are action, direction and query. The actions are "first-block-fetch" for a new
     * search, "follow-up-block-fetch" for the placeholder row, "first" to select the row at
     * mFindResultsIndex, and "follow-up" for one prev/next step. The fields filled in the
     * background are read later in onPostExecute on the UI thread.
     */
    private class ReaderFindTask extends android.os.AsyncTask<String, Void, Boolean>
    {
        /**
         * The literal 15 in doBlockFetch, addFindResultAdapter and getItemViewType stands for this
         * batch size; change them together.
         */
        private int batchSize = 15;
        private int contextSize = 20;
        private int numMatches;
        /**
         * Resume point for the engine: the end of the last fetched match, read from the selected
         * result in onPreExecute. Each fetch continues after it.
         */
        private String rmsdkEndLocation;
        private String dir = null;
        /**
         * Output arrays that getMatchesForText fills; only the first numMatches entries are
         * meaningful after a fetch.
         */
        private String[] findContext = new String[batchSize];
        private String[] findStart = new String[batchSize];
        private String[] findEnd = new String[batchSize];
        private int[] findPagePos = new int[batchSize];
        private String[] findChapterName = new String[batchSize];
        /**
         * Taken when the task is created, which happens on the UI thread, so posted Runnables run
         * there.
         */
        private Handler handler = getHandler();
        private String action = null;
        boolean ret = true;
        /**
         * Starts as the shared current highlight index and is written back to the selected result
         * at the end of doNext and doPrev.
         */
        int highlightIndex;
        private String searchKey = null;
        /**
         * Cleared whenever the task asks the activity to move to a match; onPostExecute then skips
         * its own page refresh message.
         */
        private boolean updatePage = true;

        /**
         * Fetches one batch and queues it for the adapter. The engine is queried only for
         * direction "next". A zero result returns false so onPostExecute shows a toast. Under
         * status 2 it returns true without touching the list.
         */
        private Boolean doBlockFetch()
        {
            if (dir.equals("next"))
            {
                numMatches = ReaderApplication.getReaderEngineInterface().getMatchesForText(
                    searchKey, rmsdkEndLocation, null, batchSize, contextSize, findContext, findStart, findEnd,
                    findPagePos);
            }
            if (numMatches > 0)
            {
                // Moves the resume point forward. For a full batch, findEnd[14] is stored, and the
                // next block fetch starts after that match.
                mFindResultsView.mSelectedResult.setLastFetchedResultEndPos(findEnd[numMatches - 1]);
            }
            if (mSearchStatus != 2) // Cancel does not need to execute the block of code
            // below
            {
                if (numMatches == 0)
                {
                    mIsShowMoreButton = false;

                    // Removes the last row on the UI thread, which is the placeholder from the
                    // previous full batch.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeMoreButton();
                        }
                    });
                    return false;
                }
                // A short batch, for example 7 matches, means the book has no more, so
                // addFindResultAdapter will not add a placeholder.
                if (numMatches < 15)
                {
                    mIsShowMoreButton = false;
                }

                // Update Chapter Names - Based on page Positions
                String[] ChapterNames;
                ChapterNames = Book.getInstance().getChapterNames();
                int NumChapters = ChapterNames.length;
                // Maps each match's page position to a chapter; an index outside the name array
                // leaves the name null, and getView then shows only the page number.
                for (int i = 0; i < numMatches; i++)
                {
                    int chapterIndex = Book.getInstance().getUnCachedChapterIndex(findPagePos[i]);
                    if (chapterIndex >= 0 && chapterIndex < NumChapters)
                    {
                        findChapterName[i] = ChapterNames[chapterIndex];
                    }
                    else
                    {
                        findChapterName[i] = null;
                    }
                }
                // The adapter is changed on the UI thread. The cancelled check runs there too, so
                // a cancel that lands between fetch and post still drops the batch.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (!(mIsSearchCancelled))
                        {
                            addFindResultAdapter(numMatches, findContext, findPagePos, findChapterName, findStart,
                                findEnd);
                        }
                    }
                });
            }
            return true;
        }

        // Selects the next result, fetching one more match once the cached results are used up
        private Boolean doNext()
        {
            // Index of the row to select. From -1, with no selection, this is 0.
            int nextIndex = mFindResultsIndex + 1;
            // When we have a ">> More" row, we have to take that into account before setting the next index.
            int numAdapterRows;
            if (mIsShowMoreButton)
            {
                // Example: 15 results plus the placeholder give a count of 16 and 15 real rows.
                // From index 14, nextIndex 15 is not below 15, so the branch below fetches one
                // more match.
                numAdapterRows = mFindResultsAdapter.getCount() - 1;
            }
            else
            {
                numAdapterRows = mFindResultsAdapter.getCount();
            }

            if (numAdapterRows > nextIndex)
            {
                FindResult nextRes = mFindResultsAdapter.getItem(nextIndex);
                String nextStartLoc = nextRes.startPos;
                String nextEndLoc = nextRes.endPos;

                if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) // check if the highlight index is
                // valid before attempting to
                // remove the highlight
                {
                    ReaderApplication.getReaderEngineInterface().removeHighlight(highlightIndex);
                }

                // The engine returns an index for the new highlight, kept so that the next step or
                // a cancel can remove it.
                highlightIndex = ReaderApplication.getReaderEngineInterface().highlightSelection(nextStartLoc,
                    nextEndLoc, 16771882);
                String currentScreenEnd = ReaderApplication.getReaderEngineInterface().getScreenEnd();
                double screenEndPos = ReaderApplication.getReaderEngineInterface().getPagePosition(currentScreenEnd);

                // PDF books compare engine locations against the screen end, and other books
                // compare page positions. nextIndex 0 always navigates, so the first selection
                // moves to its match even if the match is already on screen.
                if (Book.getInstance().isPDF())
                {
                    if (ReaderApplication.getReaderEngineInterface().compareLocations(nextStartLoc, currentScreenEnd) > 0
                    || nextIndex == 0)
                    {
                        ReaderApplication.getActivity().sendMessage(13, 1, 0, nextStartLoc);
                        updatePage = false;
                    }
                }
                else
                {
                    double nextStartLocPagePos = ReaderApplication.getReaderEngineInterface().getPagePosition(
                        nextStartLoc);
                    if (nextStartLocPagePos > screenEndPos || nextIndex == 0) // goto the location of the search query
                    // and calculate the page position
                    {
                        ReaderApplication.getActivity().sendMessage(13, 1, 0, nextStartLoc);
                        updatePage = false;
                    }
                }
                // Records the new selection in the shared selected result, which other methods
                // read to remove the highlight later.
                mFindResultsView.mSelectedResult.setCurrentSearchResult(highlightIndex, nextRes.startPos, nextRes.endPos);
                mFindResultsIndex++; // increment the current result index
                ret = true;
            }
            else
            {

                // We've viewed all of the cached search results. Do a lastviewed fetch
                String[] contextOne = new String[1];
                String[] startLoc = new String[1];
                String[] endLoc = new String[1];
                int[] pageNum = new int[1];
                String findNextChapterName;
                // Asks for a single match after the resume point, so stepping past the cached rows
                // goes on one match at a time.
                int hitCount = ReaderApplication.getReaderEngineInterface().getMatchesForText(searchKey,
                    rmsdkEndLocation, null, 1, contextSize, contextOne, startLoc, endLoc, pageNum);
                if (hitCount > 0)
                {
                    String[] ChapterNames;
                    ChapterNames = Book.getInstance().getChapterNames();
                    findNextChapterName = ChapterNames[Book.getInstance().getUnCachedChapterIndex(pageNum[0])];
                    // The new match is appended as a row on the UI thread. A placeholder row, if
                    // there is one, is moved after it.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            appendToFindResultAdapter(contextOne[0], pageNum[0], findNextChapterName, startLoc[0],
                                endLoc[0]);
                        }
                    });

                    if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) // check if the highlight index
                    // is valid before attempting
                    // to remove the highlight
                    {
                        ReaderApplication.getReaderEngineInterface().removeHighlight(highlightIndex);
                    }

                    highlightIndex = ReaderApplication.getReaderEngineInterface().highlightSelection(startLoc[0],
                        endLoc[0], 16771882);

                    String currentScreenEnd = ReaderApplication.getReaderEngineInterface().getScreenEnd();
                    double screenEndPos = ReaderApplication.getReaderEngineInterface().getPagePosition(currentScreenEnd);

                    if (Book.getInstance().isPDF())
                    {
                        if (ReaderApplication.getReaderEngineInterface().compareLocations(startLoc[0], currentScreenEnd) > 0)
                        {
                            ReaderApplication.getActivity().sendMessage(13, 1, 0, startLoc[0]);
                            updatePage = false;
                        }
                    }
                    else
                    {

                        double startLocPagePos = ReaderApplication.getReaderEngineInterface().getPagePosition(
                            startLoc[0]);
                        if (startLocPagePos > screenEndPos)
                        {
                            ReaderApplication.getActivity().sendMessage(13, 1, 0, startLoc[0]);
                            updatePage = false;
                        }
                    }

                    mFindResultsView.mSelectedResult.setCurrentSearchResult(highlightIndex, startLoc[0], endLoc[0]);
                    // Advancing the resume point makes the next single fetch return the match
                    // after this one rather than this one again.
                    mFindResultsView.mSelectedResult.setLastFetchedResultEndPos(endLoc[0]);

                    mFindResultsIndex++;

                    ret = true;
                }
                else
                // There are no more search results
                {
                    // A false result makes onPostExecute show the no-more-matches toast and
                    // disable Next.
                    ret = false;
                }
            }

            // Written back on both paths, so the shared index always matches this task's view of
            // the highlight.
            mFindResultsView.mSelectedResult.setCurrentHighLightIndex(highlightIndex);
            return ret;
        }

        /**
         * Steps back only through rows already in the list and never fetches. At index 0 or -1 the
         * target is negative and the step fails, which disables Prev.
         */
        private Boolean doPrev()
        {
            // The screen start is read before the highlight changes; it decides whether the
            // previous match is above the visible page.
            String currentScreenStart = ReaderApplication.getReaderEngineInterface().getScreenStart();
            double screenStartPos = ReaderApplication.getReaderEngineInterface().getPagePosition(currentScreenStart);
            int nextIndex = mFindResultsIndex - 1;
            if (nextIndex >= 0)
            {
                FindResult prevRes = mFindResultsAdapter.getItem(nextIndex);
                String prevStartLoc = prevRes.startPos;
                String prevEndLoc = prevRes.endPos;
                if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) // check if the highlight index is
                                                                                    // valid before attempting to
                                                                                    // remove the highlight
                {
                    ReaderApplication.getReaderEngineInterface().removeHighlight(highlightIndex);
                }

                highlightIndex = ReaderApplication.getReaderEngineInterface().highlightSelection(prevStartLoc,
                    prevEndLoc, 16771882);
                double prevStartLocPagePos = ReaderApplication.getReaderEngineInterface().getPagePosition(prevStartLoc);

                // PDF books compare locations against the screen start; other books compare page
                // positions, moving only when the match begins before the visible page.
                if (Book.getInstance().isPDF())
                {
                    if (ReaderApplication.getReaderEngineInterface().compareLocations(prevStartLoc, currentScreenStart) < 0)
                    {
                        ReaderApplication.getActivity().sendMessage(13, 1, 0, prevStartLoc);
                        updatePage = false;
                    }
                }
                else if (prevStartLocPagePos < screenStartPos) // goto the location of the search query and calculate the
                                                               // page position
                {
                    ReaderApplication.getActivity().sendMessage(13, 1, 0, prevStartLoc);
                    updatePage = false;
                }

                mFindResultsView.mSelectedResult.setCurrentSearchResult(highlightIndex, prevRes.startPos, prevRes.endPos);

                mFindResultsIndex--; // decrement the current result index
                ret = true;
            }
            else
            // Already at the first search result
            {
                ret = false;
            }

            mFindResultsView.mSelectedResult.setCurrentHighLightIndex(highlightIndex);
            return ret;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {

            // Action and direction are trimmed, but the query is used as passed; callers pass the
            // already trimmed getSearchText.
            action = params[0].trim();
            dir = params[1].trim(); // prev/next
                                    // (for previous/next search results)
            searchKey = params[2];
            highlightIndex = mFindResultsView.mSelectedResult.getCurrentHighLightIndex();

            if (action.equals("first-block-fetch"))
            {
                // Only a new search resets the engine's find state; a follow-up block fetch keeps
                // it and continues from the resume point.
                ReaderApplication.getReaderEngineInterface().resetFindText();
            }

            if (action.equals("first-block-fetch") || action.equals("follow-up-block-fetch"))
            {
                return doBlockFetch();
            }
            else if (action.equals("first"))
            {
                // Selects the row at mFindResultsIndex without highlighting or navigating, so the
                // index must already point at a real row.
                int resultIndex = mFindResultsIndex;
                FindResult result = mFindResultsAdapter.getItem(resultIndex);
                mFindResultsView.mSelectedResult.setCurrentSearchResult(highlightIndex, result.startPos, result.endPos);
                return true;
            }
            else if (dir.equals("next"))
            {
                return doNext();
            }
            else
            {
                return doPrev();
            }
        }

        /**
         * Runs on the UI thread after cancel(true), in place of onPostExecute. A task that
         * startSearch or the placeholder click has already replaced returns at once, so its
         * cancellation cannot reset the new search's state.
         */
        @Override
        protected void onCancelled()
        {
            if (mReaderFindTask != this)
            {
                return;
            }
            mIsSearchCancelled = true;
            // Removes the highlight, sets the index to -1 and re-enables both buttons' state
            // flags.
            clearFindResultsContext();
            mSearchStatus = 0;
            if (mIslrpSyncPending)
            {
                mIslrpSyncPending = false;
                ReaderApplication.getActivity().saveCurrentLocation();
            }
            if (!mIsOrientationChangeWSearch)
            {
                // Undoes the onDisable call made in onPreExecute.
                ReaderApplication.getActivity().onEnable();
            }
            else
            {
                postOChangeCancelSearch();
            }
        }

        @Override
        protected void onPostExecute(Boolean param)
        {
            ReaderApplication.getReaderEngineInterface().getCurrentPagePosition();
            // On success the list is refreshed. A page refresh is requested only if no navigation
            // message was sent during the step.
            if (param) // the search step succeeded
            {
                mFindResultsAdapter.notifyDataSetChanged(); // tell the view to update the contents revealed by the
                                                            // adapter
                if (updatePage)
                {
                    ReaderApplication.getActivity().sendMessage(31, 0, 0, null); // show the page
                }
                // Only single-step actions update the buttons; block fetches leave them as they
                // are.
                if (action.equals("follow-up") || action.equals("first"))
                {
                    enableNextButtonState();
                    enablePrevButtonState();
                    updateNextPrevButtons();
                }
            }
            else
            // there are no more search results
            {
                // A failed first fetch means the query has no match at all; the string resource is
                // formatted with the query.
                if (action.equals("first-block-fetch")) // no match found
                {
                    Toast
                        .makeText(getContext(), String.format(
                            ReaderApplication.getActivity().getResources().getString(R.string.no_match_found),
                            searchKey), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(
                        getContext(),
                        String.format(
                            ReaderApplication.getActivity().getResources().getString(R.string.no_more_matches_found),
                            searchKey), Toast.LENGTH_SHORT).show();

                    // A failed step disables only the direction that ran out. For example, Next at
                    // the last match leaves Prev enabled and Next disabled.
                    if (action.equals("follow-up"))
                    {
                        if (dir.equals("next"))
                        {
                            enablePrevButtonState();
                            disableNextButtonState();
                        }
                        else
                        {
                            disablePrevButtonState();
                            enableNextButtonState();
                        }
                        updateNextPrevButtons();
                    }
                }
                // On failure the activity is re-enabled here, unless an orientation change is in
                // progress.
                if (!mIsOrientationChangeWSearch)
                {
                    ReaderApplication.getActivity().onEnable();
                }
                else
                {
                    postOChangeCancelSearch();
                }
            }

            // The spinner is hidden through a post. The status reset and the pending location save
            // run only when the handler exists.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        boolean hasMatches = numMatches != 0;
                        hideProgressSpinner(hasMatches);
                    }
                });

                mSearchStatus = 0;
                if (mIslrpSyncPending)
                {
                    mIslrpSyncPending = false;
                    ReaderApplication.getActivity().saveCurrentLocation();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background work. It marks the search live, disables
            // the activity while the engine works, and reads the resume point there so the
            // background sees a fixed value.
            mIsSearchCancelled = false;
            mSearchStatus = 1;
            mIslrpSyncPending = false;
            ReaderApplication.getActivity().onDisable();
            showProgressSpinner();
            rmsdkEndLocation = mFindResultsView.mSelectedResult.getLastFetchedResultEndPos();
        }
    }

    /***************************************************************************
     * private/protected member functions
     **************************************************************************/

    private void addFindResultAdapter(int numMatches, String[] findContext, int[] findPagePos,
        String[] findChapterName, String[] findStart, String[] findEnd)
    {
        // removeMoreButton drops the last row, which is the placeholder left by a full batch; on a
        // new search the list is empty and nothing is removed.
        removeMoreButton();
        showFindResults();
        // Matches whose context is null are skipped. Newlines become spaces so each snippet reads
        // as one line.
        for (int i = 0; i < numMatches; i++)
        {
            String context = null, chapterName = null;
            if (findContext[i] != null)
            {
                context = findContext[i].trim();
            }
            if (context != null)
            {
                context = context.replaceAll("\n", " ");
                if (findChapterName[i] != null)
                {
                    chapterName = findChapterName[i].trim();
                }
                FindResult findEntry = new FindResult(context, findPagePos[i], chapterName, findStart[i], findEnd[i]);
                if (mFindResultsAdapter != null)
                {
                    mFindResultsAdapter.add(findEntry);
                }
            }
        }

        // The placeholder is added only after a full batch of exactly 15 while more results are
        // still possible; its all-null fields mark it, and getItemViewType finds it by position.
        if (15 == numMatches && mIsShowMoreButton)
        {
            FindResult moreEntry = new FindResult(null, 0, null, null, null);
            mFindResultsAdapter.add(moreEntry);
        }
    }

    private void appendToFindResultAdapter(String findContext, int findPagePos, String findChapterName,
        String findStart, String findEnd)
    {
        // Takes the placeholder off before appending, so the new match lands after the other
        // results and the placeholder can be put back at the end.
        removeMoreButton();
        FindResult findEntry = new FindResult(findContext, findPagePos, findChapterName, findStart, findEnd);
        mFindResultsAdapter.add(findEntry);

        if (mIsShowMoreButton)
        {
            FindResult moreEntry = new FindResult(null, 0, null, null, null);
            mFindResultsAdapter.add(moreEntry);
        }
    }

    private void clearFindResultsContext()
    {
        if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) // check if the highlight index is valid
                                                                            // before attempting to remove the
                                                                            // highlight
        {
            ReaderApplication.getReaderEngineInterface().removeHighlight(
                mFindResultsView.mSelectedResult.getCurrentHighLightIndex());
            ReaderApplication.getActivity().sendMessage(31, 0, 0, null); // show the page
        }
        mFindResultsView.mSelectedResult.invalidateCurrentSearchResult();
        // With the index at -1, the next forward step selects row 0 and always navigates to it.
        mFindResultsIndex = -1;
        enablePrevButtonState();
        enableNextButtonState();
    }

    /**
     * The click listener is removed at once. The enabled state and the dimming to 40% alpha go
     * through runOnUiThread so the method can be called from any thread.
     */
    private void disableNextButton()
    {
        mSearchNextView.setOnClickListener(null);

        ReaderApplication.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((ImageView) mSearchNextView).setEnabled(false);
                mSearchNextView.setAlpha(0.4f);
            }
        });
    }

    /**
     * Changes only the flag; the button follows on the next updateNextPrevButtons.
     */
    private void disableNextButtonState()
    {
        mIsNextButtonEnabled = false;
    }

    private void disableNextPrevButtons()
    {
        disableNextButton();
        disablePrevButton();
    }

    private void disablePrevButton()
    {
        mSearchPrevView.setOnClickListener(null);

        ReaderApplication.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((ImageView) mSearchPrevView).setEnabled(false);
                mSearchPrevView.setAlpha(0.4f);
            }
        });
    }

    private void disablePrevButtonState()
    {
        mIsPrevButtonEnabled = false;
    }

    /**
     * Registers this bar as the click listener again and restores full opacity, undoing
     * disableNextButton.
     */
    private void enableNextButton()
    {
        mSearchNextView.setOnClickListener(this);

        ReaderApplication.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((ImageView) mSearchNextView).setEnabled(true);
                mSearchNextView.setAlpha(1.0f);
            }
        });
    }

    private void enablePrevButton()
    {
        mSearchPrevView.setOnClickListener(this);

        ReaderApplication.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((ImageView) mSearchPrevView).setEnabled(true);
                mSearchPrevView.setAlpha(1.0f);
            }
        });
    }

    /**
     * Stops a search from a background thread. If a book is open, it cancels engine processing,
     * resets find state, removes the current highlight and requests a page refresh. onPreExecute
     * sets status 2 first, so a block fetch still in flight skips posting its results.
     */
    private class ReaderCancelTask extends android.os.AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            if (ReaderApplication.getActivity().isBookOpen())
            {
                ReaderApplication.getReaderEngineInterface().cancelProcessing();
                ReaderApplication.getReaderEngineInterface().resetFindText();
                if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) // check if the highlight index is
                                                                                    // valid before attempting to
                                                                                    // remove the highlight
                {
                    ReaderApplication.getReaderEngineInterface().removeHighlight(
                        mFindResultsView.mSelectedResult.getCurrentHighLightIndex());
                }
                ReaderApplication.getActivity().sendMessage(31, 0, 0, null); // show the page
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean param)
        {
            // Looked up on the UI thread; without a handler the spinner stays and mSearchStatus
            // keeps the value 2.
            Handler handler = getHandler();

            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        hideProgressSpinner(false);
                    }
                });

                mSearchStatus = 0;
            }
        }

        @Override
        protected void onPreExecute()
        {
            mIsSearchCancelled = true;
            mSearchStatus = 2;
        }
    }

    /**
     * Serves both row kinds from one layout, find_result_listitem, by toggling a result section
     * and a "more" section in each row.
     */
    private class FindArrayAdapter extends ArrayAdapter<FindResult>
    {
        private LayoutInflater mInflater;
        private ViewGroup mResultListEntry;
        private ViewGroup mMoreListEntry;

        public FindArrayAdapter(Context context, int resource, int textViewResourceId)
        {
            super(context, resource, textViewResourceId);

            mInflater = LayoutInflater.from(context);
        }

        /**
         * The last position is the placeholder when more results are possible and the list has at
         * least 15 rows. Example: 15 results plus the placeholder give 16 rows, so position 15 is
         * type 1 and positions 0 to 14 are type 0.
         */
        @Override
        public int getItemViewType(int position)
        {
            int resultType = 0;
            int numResults = mFindResultsAdapter.getCount();
            if (mIsShowMoreButton && numResults >= 15 && position >= (numResults - 1))
            {
                resultType = 1;
            }

            return resultType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows may come from either kind, so every bind below sets the visibility of
            // both sections again.
            View view = convertView;
            int viewType = getItemViewType(position);
            // The current query is captured for underlining it in snippets and for the fetch that
            // the placeholder starts.
            final String searchText = getSearchText();

            if (view == null)
            {
                view = mInflater.inflate(R.layout.find_result_listitem, parent, false);
            }

            mResultListEntry = (ViewGroup) view.findViewById(R.id.find_result_item);
            mMoreListEntry = (ViewGroup) view.findViewById(R.id.find_more_item);
            switch (viewType)
            {
            case 0:
            {
                mResultListEntry.setVisibility(View.VISIBLE);
                mMoreListEntry.setVisibility(View.GONE);

                FindResult FindArrayItem = this.getItem(position);
                TextView chapView = (TextView) view.findViewById(R.id.find_result_chapter_info);
                TextView pageView = (TextView) view.findViewById(R.id.find_result_item_pageno);

                // If the chapter name cannnot be found, then show the page number
                if (FindArrayItem.chapterName == null || FindArrayItem.chapterName.length() == 0)
                {
                    chapView.setText("");
                    // The stored page number is shown plus one, so a stored 0 shows as page 1.
                    pageView.setText(ReaderApplication.getActivity().getResources().getString(
                        R.string.find_result_item_page, Integer.toString(FindArrayItem.pageNumber + 1)));
                }
                else
                {
                    chapView.setText(FindArrayItem.chapterName);
                    pageView.setText(ReaderApplication.getActivity().getResources().getString(
                        R.string.find_result_item_prefix, Integer.toString(FindArrayItem.pageNumber + 1)));
                }
                TextView searchResultText = (TextView) view.findViewById(R.id.listitem_text);
                if (FindArrayItem.findText != null)
                {
                    // The snippet is ellipsized first, then the query is highlighted and
                    // underlined in the result using a color resource.
                    String result = Helper.getInstance().getStartEndEllipsize(FindArrayItem.findText);

                    searchResultText.setText(Helper.getInstance().setHighlightUnderlineKeyword(result, searchText,
                        getContext().getResources().getColor(R.color.reader_settings_default)));
                }
            }

                break;
            case 1:
            {
                mResultListEntry.setVisibility(View.GONE);
                mMoreListEntry.setVisibility(View.VISIBLE);

                // The bar's shared mMoreButton and mProgressBar now point at this row, so
                // showProgressSpinner and hideProgressSpinner toggle this row's button and
                // spinner.
                mMoreButton = (TextView) view.findViewById(R.id.find_more_button);
                mProgressBar = (ProgressBar) view.findViewById(R.id.find_more_progress);
                mProgressBar.setVisibility(View.GONE);
                mMoreButton.setVisibility(View.VISIBLE);
                mMoreButton.setEnabled(true);
                view.setBackgroundColor(Color.TRANSPARENT);

                // Cancels any running task and starts a block fetch that continues from the resume
                // point. Its action is not "follow-up", so the prev/next buttons stay unchanged.
                mMoreButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mReaderFindTask != null)
                        {
                            mReaderFindTask.cancel(true);
                        }
                        mReaderFindTask = new ReaderFindTask();
                        mReaderFindTask.executeOnExecutor(ReaderApplication.getExecutor(), "follow-up-block-fetch",
                            "next", searchText);
                    }
                });

            }

                break;
            default:
                break;
            }

            return view;
        }
    }

    /**
     * Lets other code tell whether a tapped list position is the placeholder rather than a match.
     */
    protected boolean isFindAdapterViewOfTypeMore(int index)
    {
        return mFindResultsAdapter.getItemViewType(index) == 1;
    }

    /**
     * Ends the orientation-change mode, so later tasks re-enable the activity themselves.
     */
    protected void postOChangeCancelSearch()
    {
        mIsOrientationChangeWSearch = false;
    }

    /**
     * Inflates search_bar into this layout, starts idle with no selection, finds the views, wires
     * every listener and builds the fade-out animation.
     */
    private void init()
    {
        LayoutInflater inflater = ReaderApplication.getAndroidActivity().getLayoutInflater();

        inflater.inflate(R.layout.search_bar, this, true);

        mSearchStatus = 0;
        mFindResultsIndex = -1;

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);

        setLayoutParams(layoutParam);

        searchBox = (EditText) this.findViewById(R.id.search_field);
        mIsKeyBoardVisible = false;
        mClearQueryTextButton = (ImageButton) findViewById(R.id.clear_btn);
        // Measured before layout so its width can be used below as the query box's right padding,
        // which keeps typed text from running under the button.
        mClearQueryTextButton.measure(0, 0);

        mClearQueryTextButton.setOnClickListener(new OnClickListener()
        {

            // Clearing the query also removes the highlight, drops the selection, cancels any
            // search, hides prev/next and shows the list before hiding the button itself.
            public void onClick(View v)
            {
                if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) // check if the highlight index is
                                                                                    // valid before attempting to
                                                                                    // remove the highlight
                {
                    ReaderApplication.getReaderEngineInterface().removeHighlight(
                        mFindResultsView.mSelectedResult.getCurrentHighLightIndex());
                    ReaderApplication.getActivity().sendMessage(31, 0, 0, null); // show the page
                }
                mFindResultsView.mSelectedResult.invalidateCurrentSearchResult();
                cancelSearch();
                searchBox.setText("");
                hideSearchButtons();
                showFindResults();
                v.setVisibility(View.GONE);
            }
        });

        searchBox.setPadding(searchBox.getPaddingLeft(), searchBox.getPaddingTop(), mClearQueryTextButton
            .getMeasuredWidth(), searchBox.getPaddingBottom());
        mProgress = (ProgressBar) findViewById(R.id.search_progress);

        mSearchBoxRightDrawable = getContext().getResources().getDrawable(R.drawable.find_button_search_text_close);
        // getView is overridden, so the ArrayAdapter's own text binding, with its resource id of
        // -1, is never used.
        mFindResultsAdapter = new FindArrayAdapter(getContext(), R.layout.find_result_listitem, -1);
        mFindResultsView = (AddOnSearchFindResultsView) this.findViewById(R.id.find_result_view);
        mFindResultsView.setAdapter(mFindResultsAdapter);
        // Gives the results view a reference to this bar.
        mFindResultsView.setSearchBar(this);

        /* Show the clear button while the search box has text, unless the spinner is shown */
        searchBox.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (!mIsSpinnerMode)
                {
                    if (!TextUtils.isEmpty(s.toString()))
                    {
                        mClearQueryTextButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mClearQueryTextButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Start Search if Search was pressed
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textField, int actionId, KeyEvent event)
            {
                // Only the search action starts a search. Returning false lets the editor continue
                // its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    startSearch();
                }
                return false;
            }
        });

        // Reposition the search bar on key code -3
        searchBox.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean retVal = false;
                if (keyCode == -3)
                {
                    if (ReaderApplication.getActivity().isPortrait() == true)
                    {
                        retVal = setSearchBarLocation(0, 400);
                    }
                    else
                    {
                        retVal = setSearchBarLocation(0, 450);
                    }
                }
                return retVal;
            }
        });

        // Returning true consumes long presses, so the query box's default long-press action does
        // not run.
        searchBox.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }

        });

        // Any touch on the query box hides prev/next and shows the list again. Returning false
        // lets the box still receive the touch for focus and cursor placement.
        searchBox.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideSearchButtons();
                showFindResults();
                return false;
            }
        });

        mSearchCloseView = this.findViewById(R.id.search_btn_close);
        mSearchPrevView = this.findViewById(R.id.search_btn_prev);
        mSearchNextView = this.findViewById(R.id.search_btn_next);

        // All three buttons start with this bar as the listener; disableNextPrevButtons later
        // removes it from prev and next.
        mSearchCloseView.setOnClickListener(this);
        mSearchPrevView.setOnClickListener(this);
        mSearchNextView.setOnClickListener(this);

        initSearchBarAnimations();
    }

    /**
     * An AlphaAnimation does not change visibility, so the end listener sets the list to GONE
     * after the 100 ms fade.
     */
    private void initSearchBarAnimations()
    {
        mFindResultsFadeOut = new AlphaAnimation(1, 0);
        mFindResultsFadeOut.setDuration(100);

        mFindResultsFadeOut.setAnimationListener(new BaseAnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                mFindResultsView.setVisibility(View.GONE);
            }

            public void onAnimationStart(Animation animation)
            {
            }
        });

    }

    private boolean isFindResultsVisible()
    {
        return mFindResultsView.getVisibility() == View.VISIBLE;
    }

    private boolean isKeyBoardVisible()
    {
        return mIsKeyBoardVisible;
    }

    /**
     * Removes whatever row is last, so it should only be called when that row is the placeholder
     * or the list is empty.
     */
    private void removeMoreButton()
    {
        if (mFindResultsAdapter.getCount() > 0)
        {
            mFindResultsAdapter.remove(mFindResultsAdapter.getItem(mFindResultsAdapter.getCount() - 1));
        }
    }

    /**
     * Re-applies the search bar's layout params after a delay.
     * 
     * @param height Not used.
     * @param delayInMillis Delay in milliseconds before the layout is re-applied.
     * @return True if the update was posted, false if the view has no handler. */
    private boolean setSearchBarLocation(int height, long delayInMillis)
    {
        Handler handler = getHandler();
        boolean returnValue = false;
        if (handler == null)
        {
            returnValue = false;
        }
        else
        {
            handler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    // Setting the same params again and requesting layout makes the bar re-measure
                    // after the delay, for example once the keyboard has gone.
                    LayoutParams params = (LayoutParams) getLayoutParams();
                    setLayoutParams(params);
                    requestLayout();
                }
            }, delayInMillis);
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Show the find result view.
     */
    private void showFindResults()
    {
        // If the keyboard was recorded as visible, it is hidden and a delayed relayout is
        // scheduled.
        if (isKeyBoardVisible())
        {
            setKeyBoardVisible(false);
            if (ReaderApplication.getActivity().isPortrait())
            {
                setSearchBarLocation(0, 400);
            }
            else
            {
                setSearchBarLocation(0, 450);
            }
        }
        // Stretches the list from its top edge to the bottom of the screen. Example: a 1920-pixel
        // display with the list's top at 300 gives a height of 1620.
        int[] xyPosition = new int[2];
        MarginLayoutParams mlp = (MarginLayoutParams) mFindResultsView.getLayoutParams();
        mFindResultsView.getLocationInWindow(xyPosition);
        int heightPixels = getContext().getResources().getDisplayMetrics().heightPixels;
        int topResultViewMargin = xyPosition[1];
        int finalWindowHeight = heightPixels;
        int resultListingHeight = finalWindowHeight - topResultViewMargin;
        mlp.height = resultListingHeight;
        mFindResultsView.setLayoutParams(mlp);
        mFindResultsView.setVisibility(View.VISIBLE);
    }

    /**
     * The in-box spinner appears only while the results list is hidden. Spinner mode stops the
     * text watcher from showing the clear button. A bound placeholder row swaps its button for its
     * own spinner.
     */
    private void showProgressSpinner()
    {
        if (!isFindResultsVisible())
        {
            mProgress.setVisibility(View.VISIBLE);
            mClearQueryTextButton.setVisibility(View.GONE);
            mIsSpinnerMode = true;
        }
        if (mMoreButton != null)
        {
            mProgressBar.setVisibility(View.VISIBLE);
            mMoreButton.setVisibility(View.GONE);
            mMoreButton.setEnabled(false);
        }
    }

    private boolean startSearch()
    {
        // A relayout is scheduled for every call, even when the query is rejected.
        String searchText = getSearchText();
        boolean ret = true;
        if (ReaderApplication.getActivity().isPortrait())
        {
            setSearchBarLocation(0, 400);
        }
        else
        {
            setSearchBarLocation(0, 450);
        }
        // A new search empties the list, allows the placeholder again, drops the old selection and
        // cancels the previous task before the new one starts.
        if (searchText.length() != 0)
        {
            mFindResultsAdapter.clear();
            mIsShowMoreButton = true;
            mFindResultsView.mSelectedResult.invalidateCurrentSearchResult();

            if (mReaderFindTask != null)
            {
                mReaderFindTask.cancel(true);
            }

            mReaderFindTask = new ReaderFindTask();
            mReaderFindTask.executeOnExecutor(ReaderApplication.getExecutor(), "first-block-fetch", "next", searchText);
        }
        else
        {
            ret = false;
            // The trimmed query is empty but the raw text is not, so the box holds only spaces and
            // the user is asked for text; an empty box fails silently.
            if (searchBox.getText().toString().length() != 0)
            {
                Toast.makeText(getContext(),
                    ReaderApplication.getActivity().getResources().getString(R.string.find_enter_some_text),
                    Toast.LENGTH_SHORT).show();
            }
        }
        return ret;
    }

    /**
     * The highlight is cleared only when a result is selected. Tasks are cancelled only when a
     * search or cancel is live, and then a fresh cancel task also stops engine-side processing.
     */
    protected void cancelSearch()
    {
        if (mFindResultsIndex != -1) // check to see if there is a current
        // highlight
        {
            clearFindResultsContext();
        }

        if (mSearchStatus != 0)
        {
            if (mReaderFindTask != null)
                mReaderFindTask.cancel(true);
            if (mReaderCancelTask != null)
                mReaderCancelTask.cancel(true);

            mReaderCancelTask = new ReaderCancelTask();
            mReaderCancelTask.executeOnExecutor(ReaderApplication.getExecutor());
        }
    }

    protected void enableNextButtonState()
    {
        mIsNextButtonEnabled = true;
    }

    protected void enablePrevButtonState()
    {
        mIsPrevButtonEnabled = true;
    }

    /**
     * Prev/next reappear in their disabled state while the list fades out.
     */
    protected void hideFindResults()
    {
        showSearchButtons();
        mFindResultsView.startAnimation(mFindResultsFadeOut);
    }

    protected void hideProgressSpinner(boolean enableResultsButton)
    {
        // Restores the clear button if the query box still has text, which showProgressSpinner
        // hid.
        mProgress.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(searchBox.getText().toString()))
        {
            mClearQueryTextButton.setVisibility(View.VISIBLE);
        }
        mIsSpinnerMode = false;
        if (mMoreButton != null)
        {
            mProgressBar.setVisibility(View.GONE);
            mMoreButton.setVisibility(View.VISIBLE);
            mMoreButton.setEnabled(true);
        }
    }

    protected void hideSearchButtons()
    {
        mSearchPrevView.setVisibility(View.GONE);
        mSearchNextView.setVisibility(View.GONE);
    }

    /**
     * Sets the selected row directly; a "first" action then selects the row at this index.
     */
    protected void setFindResultsIndex(int pos)
    {
        mFindResultsIndex = pos;
    }

    /**
     * Used to hide or display the keyboard.
     * 
     * @param isVisible true if the keyboard is being set to visible or false if being set to invisible.
     */
    protected void setKeyBoardVisible(boolean isVisible)
    {
        // SHOW_FORCED is passed so the keyboard opens even without a user request; hiding uses the
        // query box's window token.
        mIsKeyBoardVisible = isVisible;
        if (mIsKeyBoardVisible)
        {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                searchBox, InputMethodManager.SHOW_FORCED);
        }
        else
        {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    /**
     * The buttons become visible but disabled; they are enabled only after a successful "first" or
     * "follow-up" step calls updateNextPrevButtons.
     */
    protected void showSearchButtons()
    {
        mSearchPrevView.setVisibility(View.VISIBLE);
        mSearchNextView.setVisibility(View.VISIBLE);
        disableNextPrevButtons();
    }

    /**
     * Applies both state flags to the actual buttons, re-registering or removing their click
     * listeners.
     */
    protected void updateNextPrevButtons()
    {
        if (mIsNextButtonEnabled)
        {
            enableNextButton();
        }
        else
        {
            disableNextButton();
        }
        if (mIsPrevButtonEnabled)
        {
            enablePrevButton();
        }
        else
        {
            disablePrevButton();
        }
    }

    protected void updateViewsOnOrientationChange()
    {
    }

    /**
     * Opens the bar with an empty-state layout. The keyboard is requested 50 ms later, after the
     * query box has asked for focus; prev/next and the spinners are hidden and the list is shown.
     */
    protected void showZeroState()
    {
        searchBox.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                setKeyBoardVisible(true);
            }
        }, 50);
        setSelected(true);
        searchBox.requestFocus();
        hideSearchButtons();
        hideProgressSpinner(false);
        showFindResults();
        setVisibility(View.VISIBLE);

    }

}

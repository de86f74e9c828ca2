/*
 * Implements the in-book find bar: a text field with clear, previous, next and close controls
 * above a paged list of matches. Searches run as ReaderFindTask jobs on the reader executor. A
 * first fetch asks the reader engine for up to 15 matches, and a trailing placeholder "more" row
 * fetches the next batch from the last fetched end position. Previous and next walk the saved
 * rows, and next asks the engine for one more match when it runs past them. Each find task
 * disables the reader activity in onPreExecute, highlights the chosen match, and sends the
 * activity a message with the match start when it lies off the current screen. Adapter and spinner
 * updates go back to the UI thread through the view's handler, while mSearchStatus,
 * mFindResultsIndex, mIsShowMoreButton and the results view's selected-result object are shared
 * with these tasks and with ReaderCancelTask.
 */
package com.bn.nook.reader.addons.search;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.drpcommon.utils.BaseAnimationListener;
import com.bn.nook.reader.util.Helper;
import com.bn.nook.reader.util.ReaderHelper;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.List;

/**
 * A RelativeLayout that inflates the search bar into itself and serves as host for the results
 * view; clicks on the close, previous and next views all arrive in onClick.
 */
public class AddOnSearchBar extends RelativeLayout implements View.OnClickListener,
        AddOnSearchFindResultsView.Host {
    private static final String TAG = AddOnSearchBar.class.getSimpleName();
    /**
     * Evaluated once when the class loads. doNext and doPrev pass it to the engine, while
     * onFindResultClick passes its own color literal.
     */
    public static final int FIND_TEXT_HIGHLIGHT_COLOR = EpdUtils.isApplianceMode() ? 0xa0a0a0 : 0xffeb2a;


    protected ImageButton mClearQueryTextButton;
    protected EditText searchBox;
    /**
     * Holds 0 when idle, 1 while a ReaderFindTask runs (set in its onPreExecute) and 2 while a
     * ReaderCancelTask runs. doBlockFetch drops its rows while it is 2, and cancelSearch does no
     * more than clear the selection while it is 0.
     */
    protected int mSearchStatus;
    /**
     * True while more matches may lie past the fetched batches. It decides whether a placeholder
     * row closes the list and whether doNext leaves the last row out of its count. startSearch
     * sets it back to true, and a short or empty batch sets it false.
     */
    private boolean mIsShowMoreButton = true;
    private AddOnSearchFindResultsView mFindResultsView;
    private FindArrayAdapter mFindResultsAdapter;
    private ProgressBar mProgress;
    private ProgressBar mProgressBar;
    /**
     * Null until getView binds a placeholder row; the spinner methods check for that before
     * touching it.
     */
    private TextView mMoreButton;
    private boolean mIsKeyBoardVisible;
    private View mSearchCloseView;
    private View mSearchNextView;
    private View mSearchPrevView;
    private boolean mIsOrientationChangeWSearch;
    /**
     * Set by ReaderCancelTask and onCancelled and cleared in each find task's onPreExecute. While
     * it is true, a finished block fetch does not add its rows to the adapter.
     */
    private boolean mIsSearchCancelled;
    private ReaderCancelTask mReaderCancelTask;
    private ReaderFindTask mReaderFindTask;
    protected AlphaAnimation mFindResultsFadeOut;
    /**
     * Adapter position of the selected result, or -1 when none is selected. doNext and doPrev step
     * it by one, and clearFindResultsContext resets it.
     */
    private int mFindResultsIndex;
    /**
     * True while the progress spinner stands in for the clear button, so the text watcher leaves
     * the clear button alone until hideProgressSpinner clears the flag.
     */
    private boolean mIsSpinnerMode;
    /**
     * These two flags hold the wanted enabled state of next and prev. They change nothing on
     * screen until updateNextPrevButtons applies them.
     */
    private boolean mIsNextButtonEnabled = true;
    private boolean mIsPrevButtonEnabled = true;
    protected AddOnSearchBar(Context context) {
        super(context);
        init();
    }

    /**
     * Resets the query, the clear button and the results list. It starts no cancel task and leaves
     * a running find task alone. The explicit clear-button update also covers spinner mode, when
     * the text watcher would skip it.
     */
    protected void clearSearch() {
        searchBox.setText("");
        if (EpdUtils.isApplianceMode()) {
            mClearQueryTextButton.setEnabled(false);
        } else {
            mClearQueryTextButton.setVisibility(View.GONE);
        }
        mFindResultsAdapter.clear();
        mFindResultsAdapter.notifyDataSetChanged();
        if (null != mFindResultsView) {
            mFindResultsView.resetPageSelection();
        }

    }

    /**
     * Intercepts BACK before the soft keyboard sees it, but only while the search field holds the
     * input method. In that case it schedules a relayout, cancels any running find task, asks the
     * add-on manager to hide the bar and consumes the key. Any other event goes on to the default
     * handling.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        if (imm.isActive(searchBox) && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            boolean isPortrait = ReaderActivity.fromView(this).isPortrait();
            // The relayout delay is 400 ms in portrait and 450 ms in landscape; the same pair is
            // used wherever the bar is relaid out.
            if (isPortrait)
                setSearchBarLocation(0, 400);
            else
                setSearchBarLocation(0, 450);
            if (null != mReaderFindTask) {
                mReaderFindTask.cancel(true);
            }
            ReaderActivity.fromView(this).getAddOnManager().hideSearchBar();
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public String getSearchText() {
        return searchBox.getText().toString().trim();
    }

    /**
     * Prev and next start a follow-up task only when an earlier task exists, it has finished and
     * the activity is enabled. Before any search has run, mReaderFindTask is null and both are
     * ignored. Find tasks disable the activity in onPreExecute, so presses during a running task
     * are dropped too. Close cancels a running task before hiding the bar.
     */
    @Override
    public void onClick(View view) {
        int buttonId = view.getId();
        // Read from the field at click time and passed to the task as its third argument.
        String keyword = getSearchText();
        if (buttonId == R.id.search_btn_prev) {
            if ((null != mReaderFindTask
                    && mReaderFindTask.getStatus() == AsyncTask.Status.FINISHED) && ReaderActivity.fromView(this).isEnabled()) {
                mReaderFindTask = new ReaderFindTask();
                mReaderFindTask.executeOnExecutor(
                        ReaderApplication.getExecutor(),
                        new String[]{ReaderFindTask.OPERATION_FOLLOW_UP, ReaderFindTask.DIRECTION_PREV, keyword});
            } else {
                if (Constants.DBG) Log.d(TAG, " [READER] Search active, ignoring PREV search request ......");
            }
        } else if (buttonId == R.id.search_btn_next) {
            if ((null != mReaderFindTask
                    && mReaderFindTask.getStatus() == AsyncTask.Status.FINISHED) && ReaderActivity.fromView(this).isEnabled()) {
                mReaderFindTask = new ReaderFindTask();
                mReaderFindTask.executeOnExecutor(
                        ReaderApplication.getExecutor(),
                        new String[]{ReaderFindTask.OPERATION_FOLLOW_UP, ReaderFindTask.DIRECTION_NEXT, keyword});
            } else {
                if (Constants.DBG) Log.d(TAG, " [READER] Search active, ignoring NEXT search request ......");
            }
        } else if (buttonId == R.id.search_btn_close) {

            if (null != mReaderFindTask) {
                mReaderFindTask.cancel(true);
            }
            ReaderActivity.fromView(this).getAddOnManager().hideSearchBar();

        }
    }

    /**
     * Puts the query into the field, then takes the same path as the enter key. The text watcher
     * fires on setText and shows the clear button for non-empty text.
     */
    public void searchBook(String query) {
        searchBox.setText(query);
        startSearch();
    }

    /**
     * Runs on the UI thread, posted from doBlockFetch. The location arrays and the chapter array
     * are indexed in step with contextAr, with one slot per match up to numMatches.
     */
    private void addFindResultAdapter(int numMatches, String[] contextAr, int[] pagePosAr, String[] findChapterName,
                                      String[] findStart, String[] findEnd) {
        // Takes off the previous batch's placeholder row before the new results are added after
        // it.
        removeMoreButton();
        showFindResults();
        for (int i = 0; i < numMatches; i++) {
            // A match with no context text is skipped, so the adapter can gain fewer rows than
            // numMatches.
            String context1 = contextAr[i] != null ? contextAr[i].trim() : null;
            if (context1 != null) {
                // Line breaks in the snippet become spaces, so the snippet is a single line of
                // text.
                context1 = context1.replaceAll("\n", " ");
                AddOnSearchFindResultsView.FindResult res =
                        new AddOnSearchFindResultsView.FindResult(context1,
                                pagePosAr[i], findChapterName[i] != null ? findChapterName[i].trim() : null,
                                findStart[i], findEnd[i]);

                if (null != mFindResultsAdapter)
                    mFindResultsAdapter.add(res);
            }
        }
        // A full batch may have more matches after it, so an all-null placeholder row is appended.
        // For example, 15 matches give 15 result rows plus the "more" row. 7 matches give 7 rows
        // and no placeholder, because doBlockFetch has already cleared mIsShowMoreButton.
        if (numMatches == ReaderFindTask.SEARCH_BATCH_SIZE && mIsShowMoreButton) {
            AddOnSearchFindResultsView.FindResult res = new AddOnSearchFindResultsView.FindResult(null, 0, null, null, null);
            mFindResultsAdapter.add(res);
        }
        // The EPD page count is taken from the adapter count, placeholder included.
        if (null != mFindResultsView) {
            mFindResultsView.calcNumPagesForEpd(mFindResultsAdapter.getCount());
        }

    }

    /**
     * Used when doNext fetches a single match past the saved rows. The last row is taken off, the
     * new match goes at the end, and a placeholder is put back while more matches may follow.
     */
    private void appendToFindResultAdapter(String context1, int pageNum, String findChapterName, String start, String end) {
        removeMoreButton();
        AddOnSearchFindResultsView.FindResult res = new AddOnSearchFindResultsView.FindResult(context1, pageNum, findChapterName, start, end);
        mFindResultsAdapter.add(res);
        if (mIsShowMoreButton) {
            res = new AddOnSearchFindResultsView.FindResult(null, 0, null, null, null);
            mFindResultsAdapter.add(res);
            if (null != mFindResultsView && mFindResultsAdapter.getCount() > 0) {
                mFindResultsView.calcNumPagesForEpd(mFindResultsAdapter.getCount());
            }
        }

    }

    /**
     * Undoes the current selection. It removes the selection's highlight from the engine if there
     * is one, sends the activity message 23, forgets the selection and its index, and sets both
     * button flags to enabled without touching the views.
     */
    private void clearFindResultsContext() {

        if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) {
            ReaderActivity.getReaderEngine().removeHighlight(
                    mFindResultsView.mSelectedResult.getCurrentHighLightIndex());
            ReaderActivity.fromView(this).sendMessage(23, 0, 0, null);
        }
        mFindResultsView.mSelectedResult.invalidateCurrentSearchResult();
        mFindResultsIndex = -1;
        enablePrevButtonState();
        enableNextButtonState();
    }


    /**
     * Clearing the listener takes effect at once on the caller's thread; the disabled state and
     * the 0.4 alpha are applied on the UI thread. The prev variant below works the same way.
     */
    private void disableNextButton() {
        mSearchNextView.setOnClickListener(null);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) mSearchNextView).setEnabled(false);
                mSearchNextView.setAlpha(0.4f);
            }
        });
    }

    private void disableNextButtonState() {
        mIsNextButtonEnabled = false;
    }

    private void disableNextPrevButtons() {
        disableNextButton();
        disablePrevButton();
    }

    private void disablePrevButton() {
        mSearchPrevView.setOnClickListener(null);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) mSearchPrevView).setEnabled(false);
                mSearchPrevView.setAlpha(0.4f);
            }
        });
    }

    private void disablePrevButtonState() {
        mIsPrevButtonEnabled = false;
    }

    /**
     * Mirror of disableNextButton: the bar becomes the listener again, and the enabled state and
     * full opacity are restored on the UI thread.
     */
    private void enableNextButton() {
        mSearchNextView.setOnClickListener(this);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) mSearchNextView).setEnabled(true);
                mSearchNextView.setAlpha(1.0f);

            }
        });

    }

    protected void enableNextButtonState() {
        mIsNextButtonEnabled = true;
    }

    private void enablePrevButton() {
        mSearchPrevView.setOnClickListener(this);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) mSearchPrevView).setEnabled(true);
                mSearchPrevView.setAlpha(1.0f);
            }
        });

    }

    protected void enablePrevButtonState() {
        mIsPrevButtonEnabled = true;
    }

    /**
     * The placeholder row counts as an entry here as well.
     */
    public boolean hasResults() {
        return !mFindResultsAdapter.isEmpty();
    }

    /**
     * Builds the view tree and wires the listeners. It looks views up by id in the inflated
     * search_bar layout, so each id used below must exist there. The cast means the bar needs an
     * Activity as its context.
     */
    private void init() {
        Context context = getContext();
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Attaches the layout to this view, so the findViewById calls below search it.
        inflater.inflate(R.layout.search_bar, this, true);
        RelativeLayout.LayoutParams params = new LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mSearchStatus = 0;
        mFindResultsIndex = -1;

        setLayoutParams(params);
        searchBox = ((EditText) findViewById(R.id.search_field));
        if (EpdUtils.isApplianceMode()) {
            searchBox.setBackground(null);
        }

        mIsKeyBoardVisible = false;
        mClearQueryTextButton = ((ImageButton) findViewById(R.id.clear_btn));
        // Measured with an unspecified size so its width is known before layout. That width
        // becomes the field's right padding, so typed text stops short of the button.
        mClearQueryTextButton.measure(0, 0);
        mClearQueryTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the current highlight and forgets the selection before cancelSearch
                // runs, so cancelSearch finds no valid highlight left to remove a second time.
                if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) {
                    ReaderActivity.getReaderEngine().removeHighlight(
                            mFindResultsView.mSelectedResult.getCurrentHighLightIndex());
                    ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(23, 0, 0, null);
                }
                mFindResultsView.mSelectedResult.invalidateCurrentSearchResult();
                cancelSearch();
                // Emptying the text and showing the list returns the bar to its empty state, with
                // the prev and next views hidden.
                searchBox.setText("");
                hideSearchButtons();
                showFindResults();
                if (EpdUtils.isApplianceMode()) {
                    v.setEnabled(false);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        });
        searchBox.setPadding(searchBox.getPaddingLeft(), searchBox.getPaddingTop(), mClearQueryTextButton.getMeasuredWidth(),
                searchBox.getPaddingBottom());


        mProgress = (ProgressBar) findViewById(R.id.search_progress);



        //noinspection deprecation
        getContext().getResources().getDrawable(R.drawable.find_button_search_text_close);


        // getView is fully overridden, so the -1 text view id is never used for ArrayAdapter's
        // default binding.
        mFindResultsAdapter = new FindArrayAdapter(context, R.layout.find_result_listitem, -1);
        mFindResultsView = (AddOnSearchFindResultsView) findViewById(R.id.find_result_view);
        mFindResultsView.setAdapter(mFindResultsAdapter);
        // The results view calls back through the Host interface, for example into
        // onFindResultClick.
        mFindResultsView.setSearchBar(this);


        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While a spinner is shown, the clear button stays hidden or disabled whatever the
                // text; hideProgressSpinner restores it afterwards.
                if (!mIsSpinnerMode) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        if (EpdUtils.isApplianceMode()) {
                            mClearQueryTextButton.setEnabled(true);
                        } else {
                            mClearQueryTextButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (EpdUtils.isApplianceMode()) {
                            mClearQueryTextButton.setEnabled(false);
                        } else {
                            mClearQueryTextButton.setVisibility(View.GONE);
                        }
                    }
                }

            }
        });

        searchBox.setOnKeyListener(new View.OnKeyListener() {

            // Only key-down events are acted on, so each press is handled once. Returning false
            // lets the field process every other key as usual.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                boolean res = false;

                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == -3) {
                        boolean isPortrait = ReaderActivity.fromView(AddOnSearchBar.this).isPortrait();
                        if (isPortrait)
                            res = setSearchBarLocation(0, 400);
                        else
                            res = setSearchBarLocation(0, 450);
                    } else if (keyCode == 160 || keyCode == 66) { // enter keys start the search
                        startSearch();
                        res = true;
                    }

                }
                // true if the key was handled here
                return res;
            }
        });

        // Touching the field hides prev and next and reopens the list. Returning false lets the
        // field still take focus and place the cursor.
        searchBox.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSearchButtons();
                showFindResults();
                return false;
            }
        });

        mSearchCloseView = findViewById(R.id.search_btn_close);
        mSearchPrevView = findViewById(R.id.search_btn_prev);
        mSearchNextView = findViewById(R.id.search_btn_next);

        // All three share onClick. The enable and disable helpers later swap the prev and next
        // listeners between this bar and null.
        mSearchCloseView.setOnClickListener(this);
        mSearchPrevView.setOnClickListener(this);
        mSearchNextView.setOnClickListener(this);

        initSearchBarAnimations();
    }

    /**
     * The fade-out only changes alpha. Its end listener sets the list to GONE, so the list stops
     * taking space and touches once it has faded.
     */
    private void initSearchBarAnimations() {

        mFindResultsFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mFindResultsFadeOut.setDuration(getResources().getInteger(R.integer.search_animation_duration));
        mFindResultsFadeOut.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mFindResultsView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    private boolean isFindResultsVisible() {
        return mFindResultsView.getVisibility() == View.VISIBLE;
    }

    private boolean isKeyBoardVisible() {
        return mIsKeyBoardVisible;
    }

    /**
     * Removes the adapter's last entry, which is the placeholder row whenever one is present. With
     * an empty adapter nothing happens.
     */
    private void removeMoreButton() {
        if (mFindResultsAdapter.getCount() > 0) {
            AddOnSearchFindResultsView.FindResult item = mFindResultsAdapter.getItem(mFindResultsAdapter.getCount() - 1);
            mFindResultsAdapter.remove(item);
        }
    }

    /**
     * Schedules the current layout params to be set again, followed by a layout pass, after delay
     * milliseconds. It returns false and schedules nothing when the view has no handler because it
     * is not attached to a window.
     */
    private boolean setSearchBarLocation(final int pos, long delay) {
        Handler handler = getHandler();
        if (null == handler) {
            return false;
        }

        handler.postDelayed(new Runnable() {
            public void run() {

                LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                setLayoutParams(layoutParams);
                requestLayout();
            }
        }, delay);
        return true;
    }

    /**
     * Sizes the results list to reach from its top edge to the bottom of the screen, then shows
     * it. An open keyboard is hidden first and a relayout is scheduled.
     */
    private void showFindResults() {

        if (isKeyBoardVisible()) {
            setKeyBoardVisible(false);
            boolean isPortrait = ReaderActivity.fromView(this).isPortrait();
            if (isPortrait)
                setSearchBarLocation(0, 400);
            else
                setSearchBarLocation(0, 450);
        }
        int[] point = new int[2];


        MarginLayoutParams params = (MarginLayoutParams) mFindResultsView.getLayoutParams();
        mFindResultsView.getLocationInWindow(point);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Example: heightPixels of 1280 with the list's top at y = 320 in the window gives a list
        // height of 960 pixels.
        int height = metrics.heightPixels - point[1];

        if (Constants.DBG) {
            Log.d(TAG, "showFindResults: availableHeight = " + height);
            Log.d(TAG, "showFindResults: location = " + point[0] + ", " + point[1]);
        }
        params.height = height;
        mFindResultsView.setLayoutParams(params);
        mFindResultsView.setVisibility(View.VISIBLE);

    }

    /**
     * The main spinner appears only for a fetch into a hidden or empty list, that is, the first
     * batch. A follow-up fetch keeps the list and only swaps the "more" row's button for its small
     * progress bar.
     */
    private void showProgressSpinner() {

        if (!isFindResultsVisible() || (mFindResultsAdapter != null && mFindResultsAdapter.getCount() == 0)) {
            if (EpdUtils.isApplianceMode()) {
                mFindResultsView.showProgressSpinner(true);
                mClearQueryTextButton.setEnabled(false);
            } else {
                mProgress.setVisibility(View.VISIBLE);
                mClearQueryTextButton.setVisibility(View.GONE);
            }
            // Spinner mode stops the text watcher from bringing the clear button back while the
            // fetch runs.
            mIsSpinnerMode = true;
        }
        if (null != mMoreButton) {
            if (!EpdUtils.isApplianceMode()) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mMoreButton.setVisibility(View.GONE);
            mMoreButton.setEnabled(false);
        }
    }

    /**
     * Starts a fresh search for the trimmed field text and returns whether a task was started.
     */
    private boolean startSearch() {
        String keyword = getSearchText();

        boolean isPortrait = ReaderActivity.fromView(this).isPortrait();
        if (isPortrait)
            setSearchBarLocation(0, 400);
        else
            setSearchBarLocation(0, 450);

        int len = keyword.length();
        // A new search clears the list, allows a "more" row again, drops the selection and cancels
        // any running task before starting a first block fetch.
        if (len != 0) {
            mFindResultsAdapter.clear();
            mIsShowMoreButton = true;
            mFindResultsView.mSelectedResult.invalidateCurrentSearchResult();
            if (null != mReaderFindTask) {
                mReaderFindTask.cancel(true);
            }
            mReaderFindTask = new ReaderFindTask();

            mReaderFindTask.executeOnExecutor(
                    ReaderApplication.getExecutor(),
                    new String[]{ReaderFindTask.OPERATION_FIRST_BLOCK_FETCH, ReaderFindTask.DIRECTION_NEXT, keyword});
            return true;
        } else {
            // The trimmed keyword is empty but the raw text is not, so the field held only
            // whitespace. For example, "   " trims to nothing and shows the prompt toast, while an
            // empty field returns quietly.
            if (searchBox.getText().toString().length() != 0) {
                Toast.makeText(getContext(), ReaderApplication.getContext().getResources().getString(R.string.find_enter_some_text), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * A selected result is cleared even when no task runs. The rest applies only while a find or
     * cancel task is active, meaning mSearchStatus is not 0. The running find task and any earlier
     * cancel task are cancelled, and a new ReaderCancelTask stops the engine's work.
     */
    protected void cancelSearch() {
        if (mFindResultsIndex != -1) {
            clearFindResultsContext();
        }
        if (mSearchStatus == 0) {
            return;
        }

        if (Constants.DBG) Log.d(TAG, "cancelSearch");

        if (null != mReaderFindTask) {
            mReaderFindTask.cancel(true);
        }
        if (null != mReaderCancelTask) {
            mReaderCancelTask.cancel(true);
        }
        mReaderCancelTask = new ReaderCancelTask();
        mReaderCancelTask.executeOnExecutor(ReaderApplication.getExecutor());
    }

    /**
     * Next and prev are shown at once but disabled. The list stays visible until the fade-out
     * ends.
     */
    protected void hideFindResults() {
        showSearchButtons();
        mFindResultsView.startAnimation(mFindResultsFadeOut);
    }

    /**
     * Also brings the clear button back when the field has text, and resets the "more" row if one
     * is bound.
     */
    protected void hideProgressSpinner(boolean matches) {
        mProgress.setVisibility(View.GONE);
        if (EpdUtils.isApplianceMode()) {
            mFindResultsView.showProgressSpinner(false);
        }

        if (!TextUtils.isEmpty(searchBox.getText().toString())) {

            if (EpdUtils.isApplianceMode()) {
                mClearQueryTextButton.setEnabled(true);
            } else {
                mClearQueryTextButton.setVisibility(View.VISIBLE);
            }
        }
        mIsSpinnerMode = false;
        if (null != mMoreButton) {
            mProgressBar.setVisibility(View.GONE);
            mMoreButton.setVisibility(View.VISIBLE);
            mMoreButton.setEnabled(true);
        }
    }

    protected void hideSearchButtons() {
        mSearchPrevView.setVisibility(GONE);
        mSearchNextView.setVisibility(GONE);
    }

    /**
     * Type 1 is the placeholder row, as decided by FindArrayAdapter.getItemViewType.
     */
    protected boolean isFindAdapterViewOfTypeMore(int position) {
        return mFindResultsAdapter.getItemViewType(position) == 1;
    }

    public void hideSearchBar() {
        ReaderActivity.fromView(this).getAddOnManager().hideSearchBar();
    }

    /**
     * The picked result is highlighted in place of the last one; the reader moves to its start
     * unless its end is on the screen already.
     */
    public void onFindResultClick(int position, AddOnSearchFindResultsView.FindResult result) {
        // A tap on the placeholder row does nothing here; that row's button has its own click
        // listener.
        if (isFindAdapterViewOfTypeMore(position)) {
            return;
        }
        ReaderActivity activity = ReaderActivity.fromView(this);
        // The activity stays disabled until the result is known to be on screen; only the
        // on-screen branch below re-enables it.
        activity.onDisable();
        setFindResultsIndex(position);
        if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) {
            ReaderActivity.getReaderEngine().removeHighlight(mFindResultsView.mSelectedResult.getCurrentHighLightIndex());
        }
        // The engine's returned highlight index is stored with the locations, so the highlight can
        // be removed when the next one replaces it.
        int highlight = ReaderActivity.getReaderEngine().highlightSelection(result.startPos, result.endPos, 16768401);
        mFindResultsView.mSelectedResult.setCurrentSearchResult(highlight, result.startPos, result.endPos);
        String start = ReaderActivity.getReaderEngine().getScreenStart();
        String end = ReaderActivity.getReaderEngine().getScreenEnd();
        boolean onScreen;
        // PDF books compare raw locations; other books compare page positions. For example, with
        // the screen spanning positions 12.0 to 12.8, a result ending at 12.5 counts as on screen
        // and one ending at 13.1 does not.
        if (Book.getInstance().isPDF()) {
            onScreen = ReaderActivity.getReaderEngine().compareLocations(result.endPos, start) >= 0
                    && ReaderActivity.getReaderEngine().compareLocations(result.endPos, end) <= 0;
        } else {
            double pos = ReaderActivity.getReaderEngine().getPagePosition(result.endPos);
            onScreen = pos >= ReaderActivity.getReaderEngine().getPagePosition(start)
                    && pos <= ReaderActivity.getReaderEngine().getPagePosition(end);
        }
        // On screen, message 31 goes to the activity and the activity is enabled. Otherwise
        // message 13 carries the result's start location.
        if (onScreen) {
            activity.sendMessage(31, 0, 0, null);
            activity.onEnable();
        } else {
            activity.sendMessage(13, 1, 0, result.startPos);
        }
        // Hiding the list shows prev and next disabled. Setting both flags and applying them then
        // leaves both usable after a pick.
        hideFindResults();
        enableNextButtonState();
        enablePrevButtonState();
        updateNextPrevButtons();
    }

    protected void postOChangeCancelSearch() {
        mIsOrientationChangeWSearch = false;
    }

    /**
     * Set to the adapter position of a picked result; doNext and doPrev step from this index.
     */
    protected void setFindResultsIndex(int index) {
        mFindResultsIndex = index;
    }

    /**
     * The soft keyboard is forced open for the search field, or closed through the field's window
     * token. showFindResults reads the flag to decide whether to close it.
     */
    public void setKeyBoardVisible(boolean visible) {
        boolean isKeyboardVisible = visible;
        mIsKeyBoardVisible = isKeyboardVisible;
        if (mIsKeyBoardVisible) {
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchBox, InputMethodManager.SHOW_FORCED);
        } else {
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }

    }

    /**
     * The views are made visible but disabled; updateNextPrevButtons enables them once a result is
     * selected.
     */
    protected void showSearchButtons() {

        mSearchPrevView.setVisibility(VISIBLE);
        mSearchNextView.setVisibility(VISIBLE);
        disableNextPrevButtons();
    }

    /**
     * Applies the two wanted-state flags to the views, swapping listeners and alpha for each.
     */
    protected void updateNextPrevButtons() {
        if (mIsNextButtonEnabled)
            enableNextButton();
        else
            disableNextButton();
        if (mIsPrevButtonEnabled)
            enablePrevButton();
        else
            disablePrevButton();
    }


    /**
     * start the zero state of the find in the book sequence.
     */
    protected void showZeroState() {
        //show the keyboard and open the find results.
        searchBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 50 ms after posting, so it comes after the focus request made later in this
                // same call.
                setKeyBoardVisible(true);
            }
        }, 50);
        setSelected(true);
        //make sure the edittext is in focus
        searchBox.requestFocus();
        //make sure the find result buttons are hidden
        hideSearchButtons();
        //hide the spinner
        hideProgressSpinner(false);
        //show the find results.
        showFindResults();
        //make sure the widget is visible
        setVisibility(VISIBLE);
    }

    /**
     * Forwards page-turn keys to the search result list in appliance mode.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only while the bar is shown in appliance mode are page-turn keys also sent to the
        // results list. The event reaches the default handling afterwards in every case.
        int keyCode = event.getKeyCode();
        if (isShown()) {
            if (EpdUtils.isApplianceMode()) {
                if (mFindResultsView != null) {
                    if (EpdUtils.nextPageKeyCode(keyCode)) {
                        mFindResultsView.onNextPageKeyEvent(event);
                    } else if (EpdUtils.previousPageKeyCode(keyCode)) {
                        mFindResultsView.onPreviousPageKeyEvent(event);
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Adapter for the results list. Each row inflates one layout holding both a result entry and a
     * "more" entry, and getView shows one of them according to the row type.
     */
    private class FindArrayAdapter extends ArrayAdapter<AddOnSearchFindResultsView.FindResult> {

        private LayoutInflater mInflater;
        /**
         * These hold the views of the row bound last, not one set per row.
         */
        private ViewGroup mMoreListEntry;
        private ViewGroup mResultListEntry;
        private ViewGroup mEmptyView;

        public FindArrayAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            mInflater = LayoutInflater.from(context);
        }


        /**
         * Example: with 15 results plus the placeholder, count is 16 and position 15 is type 1.
         * Once mIsShowMoreButton is false, every row is type 0.
         */
        @Override
        public int getItemViewType(int position) {
            int count = mFindResultsAdapter.getCount();
            if (mIsShowMoreButton
                    && count >= ReaderFindTask.SEARCH_BATCH_SIZE
                    && position >= count - 1) {
                return 1;   // more command
            } else {
                return 0;   // result item
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            // Captured when the row is bound, so the highlight and a "more" fetch use the field
            // text as it was then.
            final String keyword = getSearchText();
            final View resultView;
            if (convertView == null) {
                resultView = mInflater.inflate(R.layout.find_result_listitem, parent, false);
            } else {
                resultView = convertView;
            }

            mResultListEntry = (ViewGroup) resultView.findViewById(R.id.find_result_item);
            mMoreListEntry = (ViewGroup) resultView.findViewById(R.id.find_more_item);
            mEmptyView = (ViewGroup) resultView.findViewById(R.id.dummy_item);
            // In appliance mode, each row's height is the list height divided by the configured
            // rows per page. For example, a 900-pixel list with 6 rows gives rows 150 pixels tall.
            if (EpdUtils.isApplianceMode()) {
                int numItems = getContext().getResources().getInteger(R.integer.find_in_book_list_count);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        mResultListEntry.getLayoutParams();
                params.height = mFindResultsView.getListHight() / numItems;
                mResultListEntry.setLayoutParams(params);
            }
            switch (type) {
                case 0:     // result item
                {
                    mResultListEntry.setVisibility(View.VISIBLE);
                    mMoreListEntry.setVisibility(View.GONE);

                    // ArrayAdapter.getItem() is efficient, so we don't have to manage these
                    // them as separate collections

                    AddOnSearchFindResultsView.FindResult entry = getItem(position);

                    final TextView entryTextView = (TextView) resultView
                            .findViewById(R.id.find_result_chapter_info);
                    final TextView entryPageNo = (TextView) resultView
                            .findViewById(R.id.find_result_item_pageno);

                    // The stored page number is zero-based, so it is shown plus one.
                    if (entry.chapterName == null || entry.chapterName.length() == 0) {
                        // With no chapter name, the chapter line is emptied and only the page
                        // string is shown; otherwise the chapter line and the prefixed page string
                        // are shown.
                        entryTextView.setText("");
                        entryPageNo.setText(ReaderApplication.getContext().getResources().getString(R.string.find_result_item_page, Integer.toString(entry.pageNumber + 1)));

                    } else {
                        entryTextView.setText(entry.chapterName);
                        entryPageNo.setText(ReaderApplication.getContext().getResources().
                                getString(R.string.find_result_item_prefix, Integer.toString(entry.pageNumber + 1)));
                    }
                    TextView entryFindResultTextView = (TextView) resultView.findViewById(R.id.listitem_text);
                    if (entry.findText != null) {
                        // Adjusting the text by the ellipsize before appending highlight and underline
                        // as it needs all content
                        String text = Helper.getStartEndEllipsize(entry.findText);
                        // The keyword is highlighted and underlined inside the shortened text,
                        // using the reader settings default color.
                        entryFindResultTextView.setText(ReaderCommonUIUtils.setHighlightUnderlineKeyword(text, keyword,
                                getContext().getResources().getColor(R.color.reader_settings_default)));
                    }
                    break;
                }
                case 1: {
                    // more command
                    mResultListEntry.setVisibility(View.GONE);
                    mMoreListEntry.setVisibility(View.VISIBLE);
                    // The button and its progress bar are kept in outer fields so
                    // showProgressSpinner and hideProgressSpinner can toggle them.
                    mMoreButton = (TextView) resultView.findViewById(R.id.find_more_button);
                    mProgressBar = (ProgressBar) resultView.findViewById(R.id.find_more_progress);
                    mProgressBar.setVisibility(View.GONE);
                    mMoreButton.setVisibility(View.VISIBLE);
                    mMoreButton.setEnabled(true);
                    resultView.setBackgroundColor(0x00000000);
                    // A click cancels any running task and starts a follow-up block fetch. That
                    // task's onPreExecute reads the last fetched end position, so the new batch
                    // starts after the rows already shown.
                    mMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mReaderFindTask) {
                                mReaderFindTask.cancel(true);
                            }
                            mReaderFindTask = new ReaderFindTask();

                            mReaderFindTask.executeOnExecutor(
                                    ReaderApplication.getExecutor(),
                                    new String[]{ReaderFindTask.OPERATION_FOLLOW_UP_BLOCK_FETCH, ReaderFindTask.DIRECTION_NEXT, keyword});
                        }
                    });
                    break;
                }
            }
            // The spacer view is shown only under the last row; a recycled row hides it again once
            // it is no longer last.
            if (null != mEmptyView) {
                if (position == getCount() - 1) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }
            return resultView;
        }
    }

    /**
     * Stops the engine's search work. onPreExecute and onPostExecute run on the UI thread around
     * the background step.
     */
    private class ReaderCancelTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... unused) {
            if (Constants.DBG) Log.d(TAG, "doInBackground: Cancelling search...");
            // The engine is called only while a book is open; the task reports success either way.
            if (ReaderActivity.fromView(AddOnSearchBar.this).isBookOpen()) {
                ReaderActivity.getReaderEngine().cancelProcessing();
                ReaderActivity.getReaderEngine().resetFindText();
                if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) {
                    ReaderActivity.getReaderEngine().removeHighlight(
                            mFindResultsView.mSelectedResult.getCurrentHighLightIndex());
                }
                ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(23, 0, 0, null);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            // If the view is detached, the spinner and the status are left as they are.
            Handler handler = AddOnSearchBar.this.getHandler();
            if (null == handler) {
                return;
            }
            handler.post(new Runnable() {
                public void run() {
                    hideProgressSpinner(false);
                }
            });
            mSearchStatus = 0;
        }

        @Override
        protected void onPreExecute() {
            mIsSearchCancelled = true;
            // Status 2 makes a block fetch that finishes meanwhile drop its rows.
            mSearchStatus = 2;
        }

    }

    /**
     * Each instance performs one find operation. Its String arguments are the operation, the
     * direction and the keyword. The constructor and onPreExecute run on the UI thread and set the
     * state that doInBackground reads.
     */
    private class ReaderFindTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Matches per block fetch; it is also the count that decides whether a placeholder row is
         * added.
         */
        private static final int SEARCH_BATCH_SIZE = 15;
        /**
         * Passed to the engine as the snippet context size for each match.
         */
        private static final int SEARCH_CONTEXT_SIZE = 20;
        private static final String OPERATION_FIRST_BLOCK_FETCH = "first-block-fetch";
        private static final String OPERATION_FOLLOW_UP_BLOCK_FETCH = "follow-up-block-fetch";
        private static final String OPERATION_FOLLOW_UP = "follow-up";
        private static final String OPERATION_FIRST = "first";
        public static final String DIRECTION_NEXT = "next";
        public static final String DIRECTION_PREV = "prev";


        /**
         * Engine location after which matching resumes; onPreExecute copies it from the last
         * fetched end position.
         */
        String rmsdkEndLocation;
        /**
         * Cleared when a background step has sent message 9 for a match; onPostExecute then skips
         * sending message 23.
         */
        boolean updatePage;
        String operation;
        String dir;
        private Handler handler;

        private int numMatches;
        private int batchSize;

        private String[] findContext;
        private int[] findPagePos;
        private String[] findStart;
        private String[] findEnd;
        private String[] findChapterName;
        private int highlightIndex;
        private int contextSize;
        boolean succeeded;
        private java.lang.String searchKey;

        /**
         * The arrays are sized to one batch. The handler is taken from the view here, so a task
         * built while the view is detached gets null.
         */
        private ReaderFindTask() {
            batchSize = SEARCH_BATCH_SIZE;
            contextSize = SEARCH_CONTEXT_SIZE;
            dir = null;
            findChapterName = new String[batchSize];
            findContext = new String[batchSize];
            findEnd = new String[batchSize];
            findPagePos = new int[batchSize];
            findStart = new String[batchSize];
            handler = AddOnSearchBar.this.getHandler();
            operation = null;
            succeeded = true;
            searchKey = null;
            updatePage = true;
        }

        /**
         * Fetches up to one batch of matches after rmsdkEndLocation. Only DIRECTION_NEXT queries
         * the engine, and each block fetch in this class is issued with that direction.
         */
        private Boolean doBlockFetch() {
            if (dir.equals(ReaderFindTask.DIRECTION_NEXT)) {
                numMatches = ReaderActivity.getReaderEngine().getMatchesForText(
                        searchKey,
                        rmsdkEndLocation,
                        null,
                        batchSize,
                        SEARCH_CONTEXT_SIZE,
                        findContext,
                        findStart,
                        findEnd,
                        findPagePos);
            }
            // The last match's end becomes the start point of the next "more" fetch.
            if (this.numMatches > 0) {
                mFindResultsView.mSelectedResult.setLastFetchedResultEndPos(findEnd[this.numMatches - 1]);
            }

            // No rows are posted while a cancel task runs, though the method still returns true.
            if (mSearchStatus != 2) {
                // An empty batch ends paging. The last row is removed on the UI thread, and false
                // makes onPostExecute show a no-match or no-more-matches toast.
                if (numMatches == 0) {
                    mIsShowMoreButton = false;
                    handler.post(new Runnable() {
                        public void run() {
                            removeMoreButton();
                        }
                    });
                    return false;
                } else if (numMatches < SEARCH_BATCH_SIZE) {
                    mIsShowMoreButton = false;
                }
                List<String> findTit = Book.getInstance().getChapterNames();
                for (int i = 0; i < numMatches; i++) {
                    int chapterIndex = Book.getInstance().getChapterIndex(findPagePos[i]);
                    // A page whose chapter index falls outside the chapter list gets a null
                    // chapter name and is shown as a page-only row.
                    if (chapterIndex >= 0 && chapterIndex < findTit.size()) {
                        findChapterName[i] = findTit.get(chapterIndex);
                    } else {
                        findChapterName[i] = null;
                    }
                }
                // Posting moves the adapter update to the UI thread. The cancelled flag is checked
                // when the post runs, so a cancel in between still drops the rows.
                handler.post(
                        () -> {
                            if (!mIsSearchCancelled) {
                                addFindResultAdapter(numMatches, findContext,
                                        findPagePos, findChapterName, findStart,
                                        findEnd);
                            } else {
                                if (Constants.DBG)
                                    Log.d(TAG, " [READER] Search was cancelled before results were fetched");
                            }
                        });
            } else {
                if (Constants.DBG)
                    Log.d(TAG, " [READER] Not adding the search results since cancel is in progress");
            }
            return true;
        }

        /**
         * Steps the selection forward, first through the saved rows and then by asking the engine
         * for one more match.
         */
        private Boolean doNext() {
            int newIndex = mFindResultsIndex + 1;
            // The placeholder row is left out of the count. Example: 16 rows with a placeholder
            // give 15 results. From index 4, the next index 5 uses a saved row, while from index
            // 14, index 15 needs an engine query.
            int adapterCount = mIsShowMoreButton ? mFindResultsAdapter.getCount() - 1 :
                    mFindResultsAdapter.getCount();
            if (adapterCount > newIndex) {
                if (Constants.DBG)
                    Log.d(TAG, " [READER] Next.....using the saved results.... nextIndex = "
                            + newIndex);
                AddOnSearchFindResultsView.FindResult nextResult =
                        mFindResultsAdapter.getItem(newIndex);
                String searchStart = nextResult.startPos;
                String searchEnd = nextResult.endPos;
                // The previous highlight is removed before the new one is drawn, so the old one
                // does not remain beside it.
                if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) {
                    ReaderActivity.getReaderEngine().removeHighlight(
                            this.highlightIndex);
                }
                this.highlightIndex = ReaderActivity.getReaderEngine()
                        .highlightSelection(searchStart, searchEnd,
                                FIND_TEXT_HIGHLIGHT_COLOR);
                String rmsdkPageEndBeforeTurnPage = ReaderActivity.getReaderEngine()
                        .getScreenEnd();
                double rmsdkPageNumberBeforeTurnPage =
                        ReaderActivity.getReaderEngine().getPagePosition(
                                rmsdkPageEndBeforeTurnPage);
                // Message 9 with the match start is sent only when the match begins after the
                // current screen end, or for the first result; updatePage is then cleared.
                if (Book.getInstance().isReallyPDF()) {
                    if (ReaderActivity.getReaderEngine()
                            .compareLocations(searchStart, rmsdkPageEndBeforeTurnPage) > 0
                            || newIndex == 0) {
                        // Only page turn if the next selection is beyond the page end
                        ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(9,
                                1, 0, searchStart);
                        updatePage = false;
                    }
                } else {
                    if (ReaderActivity.getReaderEngine()
                            .getPagePosition(searchStart) > rmsdkPageNumberBeforeTurnPage
                            || newIndex == 0) {
                        ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(9,
                                1, 0, searchStart);
                        updatePage = false;
                    }
                }
                mFindResultsView.mSelectedResult.setCurrentSearchResult(this.highlightIndex,
                        nextResult.startPos, nextResult.endPos);
                mFindResultsIndex++;
                succeeded = true;
            } else {
                // No entry exists in the saved results.......Try to get the next one using the search engine.
                final String[] contextOne = new String[1];
                final String[] startLoc = new String[1];
                final String[] endLoc = new String[1];
                final int[] pageNum = new int[1];

                // Asks the engine for a single match after rmsdkEndLocation, with the standard
                // context size.
                int matchesfound = ReaderActivity.getReaderEngine().getMatchesForText(
                        searchKey,
                        rmsdkEndLocation,
                        null,
                        1,
                        contextSize,
                        contextOne,
                        startLoc,
                        endLoc,
                        pageNum);
                if (matchesfound > 0) {
                    final String findNextChapterName = Book.getInstance().getChapterNames().get(
                            Book.getInstance().getChapterIndex(pageNum[0]));
                    if (Constants.DBG)
                        Log.d(TAG, " [READER] Next.....Adding the next result to the find results GUI.");
                    // The new row is added on the UI thread, while the highlight and the selection
                    // below are updated here in the background.
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    appendToFindResultAdapter(contextOne[0],
                                            pageNum[0], findNextChapterName,
                                            startLoc[0], endLoc[0]);
                                }
                            });
                    if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) {
                        ReaderActivity.getReaderEngine().removeHighlight(
                                this.highlightIndex);
                    }
                    this.highlightIndex = ReaderActivity.getReaderEngine()
                            .highlightSelection(startLoc[0], endLoc[0],
                                    FIND_TEXT_HIGHLIGHT_COLOR);
                    String rmsdkPageEndBeforeTurnPage = ReaderActivity.getReaderEngine()
                            .getScreenEnd();
                    double rmsdkPageNumberBeforeTurnPage =
                            ReaderActivity.getReaderEngine().getPagePosition(
                                    rmsdkPageEndBeforeTurnPage);
                    if (Book.getInstance().isReallyPDF()) {
                        if (ReaderActivity.getReaderEngine()
                                .compareLocations(startLoc[0], rmsdkPageEndBeforeTurnPage) > 0) {
                            // Only page turn if the next selection is beyond the page end
                            ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(9,
                                    1, 0, startLoc[0]);
                            updatePage = false;
                        }
                    } else {
                        if (ReaderActivity.getReaderEngine()
                                .getPagePosition(startLoc[0]) > rmsdkPageNumberBeforeTurnPage) {
                            ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(9,
                                    1, 0, startLoc[0]);
                            updatePage = false;
                        }
                    }
                    mFindResultsView.mSelectedResult.setCurrentSearchResult(this.highlightIndex,
                            startLoc[0], endLoc[0]);
                    // Recording this end lets the next follow-up or "more" fetch continue after
                    // this match.
                    mFindResultsView.mSelectedResult.setLastFetchedResultEndPos(endLoc[0]);
                    mFindResultsIndex++;
                    succeeded = true;
                } else {
                    // With no further match, the selection and the index stay as they were, and
                    // onPostExecute reports no more matches.
                    succeeded = false;
                }
            }
            // Stored on each path, so the next task, which reads this index in doInBackground,
            // removes the right highlight.
            mFindResultsView.mSelectedResult.setCurrentHighLightIndex(this.highlightIndex);

            return succeeded;
        }

        /**
         * Steps back only through the saved rows; no engine query runs backwards, so from index 0
         * or -1 it fails.
         */
        private Boolean doPrev() {

            // The screen start is read before any message is sent, so the earlier match can be
            // compared against it.
            String rmsdkPageStartBeforeTurnPage =
                    ReaderActivity.getReaderEngine().getScreenStart();
            double rmsdkPageNumberBeforeTurnPage =
                    ReaderActivity.getReaderEngine().getPagePosition(
                            rmsdkPageStartBeforeTurnPage);
            int newIndex = mFindResultsIndex - 1;

            if (newIndex >= 0) {
                AddOnSearchFindResultsView.FindResult nextResult =
                        mFindResultsAdapter.getItem(newIndex);
                String searchStart = nextResult.startPos;
                String searchEnd = nextResult.endPos;
                if (mFindResultsView.mSelectedResult.isCurrentHighlightIndexValid()) {
                    ReaderActivity.getReaderEngine().removeHighlight(
                            this.highlightIndex);
                }
                this.highlightIndex = ReaderActivity.getReaderEngine()
                        .highlightSelection(searchStart, searchEnd,
                                FIND_TEXT_HIGHLIGHT_COLOR);
                double rmsdkPageNumberAfterTurnPage =
                        ReaderActivity.getReaderEngine().getPagePosition(searchStart);
                if (Book.getInstance().isReallyPDF()) {
                    if (ReaderActivity.getReaderEngine()
                            .compareLocations(searchStart, rmsdkPageStartBeforeTurnPage) < 0) {
                        // Only page turn if the previous selection is before current page
                        ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(9,
                                1, 0, searchStart);
                        updatePage = false;
                    }
                } else {
                    // Example: with the screen starting at position 30.0, a match at 29.4 sends
                    // message 9, while one at 30.2 stays on this screen.
                    if (rmsdkPageNumberAfterTurnPage < rmsdkPageNumberBeforeTurnPage) {
                        ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(9,
                                1, 0, searchStart);
                        updatePage = false;
                    }
                }
                mFindResultsView.mSelectedResult.setCurrentSearchResult(this.highlightIndex,
                        nextResult.startPos, nextResult.endPos);
                mFindResultsIndex--;
                succeeded = true;
            } else {
                if (Constants.DBG) Log.d(TAG, " [READER] No more previous entry .......");
                succeeded = false;
            }
            mFindResultsView.mSelectedResult.setCurrentHighLightIndex(this.highlightIndex);

            return succeeded;
        }


        @Override
        protected Boolean doInBackground(final String... args) {
            // The operation and the direction are trimmed before comparison; the keyword is used
            // as passed.
            operation = args[0].trim();
            dir = args[1].trim();
            searchKey = args[2];
            highlightIndex = mFindResultsView.mSelectedResult.getCurrentHighLightIndex();

            // A first fetch resets the engine's find state before matching starts.
            if (operation.equals(OPERATION_FIRST_BLOCK_FETCH)) {
                ReaderActivity.getReaderEngine().resetFindText();
            }
            if (operation.equals(OPERATION_FIRST_BLOCK_FETCH) || operation.equals(OPERATION_FOLLOW_UP_BLOCK_FETCH)) {
                return doBlockFetch();
            } else if (operation.equals(OPERATION_FIRST)) {
                int nextIndex = mFindResultsIndex;
                AddOnSearchFindResultsView.FindResult nextResult = mFindResultsAdapter.getItem(nextIndex);
                mFindResultsView.mSelectedResult.setCurrentSearchResult(this.highlightIndex,
                        nextResult.startPos, nextResult.endPos);
                return true;
            } else if (dir.equals(DIRECTION_NEXT)) {
                return doNext();
            } else {
                return doPrev();
            }
        }

        /**
         * Runs on the UI thread in place of onPostExecute after cancel(true). If this is still the
         * current task, it clears the selection and re-enables the activity that onPreExecute
         * disabled, unless an orientation change is flagged.
         */
        @Override
        protected void onCancelled() {
            // A task replaced by a newer one returns at once, so it does not clear the newer
            // task's selection.
            if (mReaderFindTask != this) {
                return;
            }
            mIsSearchCancelled = true;
            clearFindResultsContext();
            mSearchStatus = 0;
            if (!mIsOrientationChangeWSearch) // !mIsOrientationChangeWSearch means no orientation change
            {
                ReaderActivity.fromView(AddOnSearchBar.this).onEnable();
            } else {
                postOChangeCancelSearch();
            }
        }

        /**
         * Runs on the UI thread with the result of the background step.
         */
        @Override
        protected void onPostExecute(Boolean succeeded) {
            ReaderActivity.getReaderEngine().getCurrentPagePosition();
            // On success the list is refreshed. Message 23 is sent only when no message 9 was sent
            // in the background.
            if (succeeded) {
                mFindResultsAdapter.notifyDataSetChanged();

                if (updatePage) {
                    ReaderActivity.fromView(AddOnSearchBar.this).sendMessage(23,
                            0, 0, null);
                }
                // Only follow-up steps enable both buttons; block fetches leave them as they were.
                if (operation.equals(OPERATION_FOLLOW_UP) || operation.equals(OPERATION_FIRST)) {
                    enableNextButtonState();
                    enablePrevButtonState();
                    updateNextPrevButtons();
                }
                if (Constants.DBG) Log.d(TAG, " [READER] Match found for ==> " + searchKey);
            } else {
                // A failed first fetch means the keyword matched nothing. Any other failure means
                // the end of the results in that direction.
                if (operation.equals(OPERATION_FIRST_BLOCK_FETCH)) {
                    Toast.makeText(
                                    getContext(),
                                    String.format(
                                            ReaderActivity.fromView(AddOnSearchBar.this).getResources()
                                                    .getString(R.string.no_match_found), searchKey),
                                    Toast.LENGTH_SHORT)
                            .show();
                    if (Constants.DBG) Log.d(TAG, " [READER] No match found for - " + searchKey);
                } else {
                    Toast.makeText(
                                    getContext(),
                                    String.format(
                                            ReaderActivity.fromView(AddOnSearchBar.this).getResources()
                                                    .getString(R.string.no_more_matches_found), searchKey),
                                    Toast.LENGTH_SHORT).show();

                    if (Constants.DBG) Log.d(TAG, " [READER] No more match found for - " + searchKey);
                    // A failed next step disables only next, and a failed prev step disables only
                    // prev, so the other direction stays usable.
                    if (operation.equals(OPERATION_FOLLOW_UP)) {
                        if (dir.equals(DIRECTION_NEXT)) {
                            enablePrevButtonState();
                            disableNextButtonState();
                        } else {
                            disablePrevButtonState();
                            enableNextButtonState();
                        }
                        updateNextPrevButtons();
                    }
                }
                // Only this failure path re-enables the activity in this method.
                if (!mIsOrientationChangeWSearch) // !mIsOrientationChangeWSearch means no orientation change
                {
                    ReaderActivity.fromView(AddOnSearchBar.this).onEnable();
                } else {
                    postOChangeCancelSearch();
                }
            }
            if (null == handler) {
                return;
            }

            // The spinner is hidden on the UI thread, and the status returns to idle.
            handler.post(new Runnable() {
                public void run() {
                    boolean hasMatches = numMatches != 0;
                    hideProgressSpinner(hasMatches);
                }
            });
            mSearchStatus = 0;
        }

        /**
         * Marks a find as running and disables the activity before the background step. The start
         * point is read here on the UI thread.
         */
        @Override
        protected void onPreExecute() {
            mIsSearchCancelled = false;
            mSearchStatus = 1;
            ReaderActivity.fromView(AddOnSearchBar.this).onDisable();
            showProgressSpinner();
            rmsdkEndLocation = mFindResultsView.mSelectedResult.getLastFetchedResultEndPos();
        }


    }
}

/*
 * Provides a page scrubber for the reader: a seek bar with page, chapter and pages-left labels, a
 * floating tag bubble, a buy button and a "go back to page" button. Dragging the bar records the
 * reading location in a history stack, slides the info labels down and the bubble up, and updates
 * every label through updateScrubber as progress changes. Releasing it reports the chosen 1-based
 * page to the OnPageChangedListener and reverses the animations. Chapter titles come from
 * top-level indices picked out of indented chapter names, with start pages fetched lazily from the
 * reader engine and cached. initScrubber must run before chapter lookups, and deInitScrubber
 * resets state so initScrubber can run again.
 */
package com.bn.nook.reader.lib.addons.scrub;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.GotoPageInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.LaunchUtils;
import com.draverel.util.AdobeNativeInterface;

import java.util.Stack;
import java.util.Vector;

public class AddOnScrubber extends RelativeLayout implements GotoPageInterface {

    private static final String TAG = AddOnScrubber.class.getSimpleName();
    private TextView mBackButton;
    private TextView mBuyButton;
    private RelativeLayout mScrubberBackground;
    private TextView mCurrentChapterView;
    private TextView mCurrentPageView;
    private TextView mCurrentChapterScrubberView;
    private TextView mPageInfoScrubberView;
    private TextView mPagesLeftView;
    private TextView mPagesLeftScrubberView;
    private LinearLayout mTagLayoutView;
    private LinearLayout mRootLayout;
    private SeekBar mSeekBar;
    private int mPageCount;
    private String[] mChapterNames;
    /**
     * Reader locations to return to, pushed by addHistory and popped by the back button.
     */
    private Stack<String> mHistory;
    /**
     * Page labels pushed alongside mHistory; the back button compares both sizes to decide how
     * many page labels to pop.
     */
    private Stack<String> mPageNumberHistory;
    private OnPageChangedListener mOnPageChangedListener;
    private Animation mAniSlideUpBubble;
    private Animation mAniSlideUp;
    private Animation mAniSlideDown;
    private Animation mAniSlideDownBubble;
    /**
     * Per chapter-name index cache of engine start pages, where -1 means not yet fetched; sized
     * and reset in initScrubber.
     */
    private double[] mChapterStartingNumbers;
    /**
     * Set as a side effect of getChapterNameFromPageNumber and read right after it to build the
     * pages-left text.
     */
    private int mPagesLeftInChapter;
    /**
     * Indices into mChapterNames that count as chapters for display, rebuilt by
     * extractTopLevelChapterIndices.
     */
    private Vector<Integer> mTopLevelChapters = new Vector<Integer>();
    private View mChapterInfoLayout;

    public AddOnScrubber(Context context) {
        super(context);
        onInit();
    }

    public AddOnScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit();
    }

    public AddOnScrubber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInit();
    }

    /**
     * Pending back-button label, set by addHistory or the back button and consumed once by
     * updateBackToPageButton.
     */
    private String mCurrentBackToPageText;

    /**
     * Saves the location being left and the page label to show on the back button; the label is
     * only applied at the next updateScrubber call.
     */
    @Override
    public void addHistory(String loc) {
        mHistory.push(new String(loc));

        String pageNumber;
        if (Book.getInstance().isPDF()) {
            // PDFs use the engine's own page label; -1 asks for the current page, with a fallback
            // to the seek bar position when that gives null.
            pageNumber = AdobeNativeInterface.getPageName(-1);
            if (pageNumber == null) {
                int pgProgress = mSeekBar.getProgress();
                // Progress 0 is treated as 1 so the lookup index is never negative; progress 7
                // asks for page name 6, and progress 0 asks for page name 0.
                if (pgProgress == 0) {
                    pgProgress = 1;
                }
                pageNumber = AdobeNativeInterface.getPageName(pgProgress - 1);
            }

            mCurrentBackToPageText = String.format(getContext().getString(R.string.go_back_to_page_lable),
                    pageNumber);
        } else {
            // Seek bar progress is 0-based, so progress 4 is stored as page "5".
            pageNumber = Integer.toString(mSeekBar.getProgress() + 1);
            mCurrentBackToPageText = String.format(getContext().getString(R.string.go_back_to_page_lable),
                    mSeekBar.getProgress() + 1);
        }

        mPageNumberHistory.push(new String(pageNumber));
    }

    /**
     * Clearing mPageCount and mChapterNames lets the early-return guard in initScrubber pass on
     * the next call.
     */
    public void deInitScrubber() {
        mChapterStartingNumbers = null;
        mTopLevelChapters.clear();
        mChapterNames = null;
        mPageCount = 0;
        mHistory.clear();
        mPageNumberHistory.clear();
    }

    /**
     * Rebuilds mTopLevelChapters from names whose leading spaces mark nesting in steps of 10
     * characters, and returns the count, or -1 for null input. Names with at most 10 characters
     * removed by trim are always kept. Otherwise the character at numLevels*10 decides: for a
     * 25-character name with 20 leading spaces, level 1 sees a space at index 10 and skips it,
     * while level 2 sees text at index 20 and keeps it.
     */
    private int extractTopLevelChapterIndices(String[] chapterNames, int numLevels) {
        mTopLevelChapters.clear();

        if (chapterNames == null) {
            return -1;
        }

        int size = chapterNames.length;

        for (int index = 0; index < size; index++) {
            String name = chapterNames[index];
            int len = name.length();

            int trimLen = name.trim().length();

            if ((len > 10) && ((len - trimLen) > 10)) {
                // We need to do some extra processing because the title begins with spaces.
                // Look at the character at the indentation of the requested level
                if (len < ((numLevels * 10) + 1)) {
                    // If the name is not long enough, it is not top level
                    continue;
                } else {
                    if (name.charAt(numLevels * 10) == ' ') {
                        // If that location is a space, it is nested deeper
                        continue;
                    }
                    mTopLevelChapters.add(index);
                }
            } else {
                mTopLevelChapters.add(index);
            }
        }

        return mTopLevelChapters.size();
    }

    /**
     * Maps a 0-based page to the chapter that contains it by comparing the 1-based page with each
     * pair of consecutive top-level start pages, and sets mPagesLeftInChapter. With starts 1, 12
     * and 30, page index 15 gives page 16, which falls in the chapter starting at 12, leaving 30 -
     * 15 = 15 pages. A page equal to the next start still counts toward the earlier chapter
     * because both bounds are inclusive.
     */
    private String getChapterNameFromPageNumber(int pageNum) {

        // Pages before the first chapter have no chapter name
        if (pageNum + 1 < ReaderApplication.getReaderEngineInterface()
                .getChapterPagePositionFromIndex(0)) {
            return "";
        }

        int len = mTopLevelChapters.size();
        for (int chapNum = 0; chapNum < len - 1; chapNum++) {
            int chapterIndex = mTopLevelChapters.elementAt(chapNum);
            int nextChapterIndex = mTopLevelChapters.elementAt(chapNum + 1);
            double startPos;
            double endPos;
            // Chapter start positions are looked up lazily and cached
            if (mChapterStartingNumbers[chapterIndex] < 0) {
                startPos = ReaderApplication.getReaderEngineInterface()
                        .getChapterPagePositionFromIndex(chapterIndex);
                mChapterStartingNumbers[chapterIndex] = startPos;
            } else {
                startPos = mChapterStartingNumbers[chapterIndex];
            }

            if (mChapterStartingNumbers[nextChapterIndex] < 0) {
                endPos = ReaderApplication.getReaderEngineInterface()
                        .getChapterPagePositionFromIndex(nextChapterIndex);
                mChapterStartingNumbers[nextChapterIndex] = endPos;
            } else {
                endPos = mChapterStartingNumbers[nextChapterIndex];
            }

            if (pageNum + 1 >= startPos) {
                if (pageNum + 1 <= endPos) {
                    mPagesLeftInChapter = ((int) endPos) - pageNum;
                    return mChapterNames[chapterIndex];
                }
            }
        }

        // Past every pair, the page belongs to the last top-level chapter: with 100 pages and page
        // index 40, 100 - 1 - 40 = 59 pages are left.
        mPagesLeftInChapter = mPageCount - 1 - pageNum;
        return mChapterNames[mTopLevelChapters.elementAt(len - 1)];
    }

    public void hideChapterView() {
        setVisibility(GONE);
    }

    /**
     * Slide-down hides the info views when it ends and slide-up shows them as it starts, so they
     * are only visible while raised. The pages-left view is not touched while the buy button is
     * visible, since it stays GONE then.
     */
    private void initAnimations() {
        mAniSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mPageInfoScrubberView.setVisibility(INVISIBLE);
                mCurrentChapterScrubberView.setVisibility(INVISIBLE);
                mBackButton.setVisibility(INVISIBLE);
                if (mBuyButton.getVisibility() != VISIBLE) {
                    mPagesLeftScrubberView.setVisibility(INVISIBLE);
                }
                mChapterInfoLayout.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        mAniSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mPageInfoScrubberView.setVisibility(VISIBLE);
                mCurrentChapterScrubberView.setVisibility(VISIBLE);
                mBackButton.setVisibility(VISIBLE);

                if (mBuyButton.getVisibility() != VISIBLE) {
                    mPagesLeftScrubberView.setVisibility(VISIBLE);
                }
                mChapterInfoLayout.setVisibility(VISIBLE);
            }
        });

        mAniSlideDownBubble.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mTagLayoutView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        mAniSlideUpBubble.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mTagLayoutView.bringToFront();
                mTagLayoutView.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Returns early once already set up, so repeat calls keep the first chapter data until
     * deInitScrubber runs.
     */
    public void initScrubber(String[] chapterNames, int page) {
        if (mPageCount > 0 && mChapterNames != null) {
            return;
        }
        mChapterNames = chapterNames;
        mPageCount = Book.getInstance().getTotalPageCount();

        // With few top level chapters, include the next level as well
        if (extractTopLevelChapterIndices(chapterNames, 1) > 0 && mTopLevelChapters.size() < 12) {
            extractTopLevelChapterIndices(chapterNames, 2);
        }

        // Progress runs from 0 to pageCount-1, one step per page.
        mSeekBar.setMax(mPageCount - 1);
        mSeekBar.setProgress(page);
        updateTag();
        mHistory.clear();
        mPageNumberHistory.clear();
        mPageInfoScrubberView.setText(String.format(getContext().getString(R.string.of),
                String.valueOf(page), mPageCount));
        if (mChapterNames != null) {
            // The cache must exist before onPage below, because onPage reaches
            // getChapterNameFromPageNumber, which reads it.
            mChapterStartingNumbers = new double[mChapterNames.length];
            for (int i = 0; i < mChapterStartingNumbers.length; i++) {
                mChapterStartingNumbers[i] = -1;
            }
        }
        // onPage subtracts one, so page 5 moves the bar from progress 5 to 4 and the label reads
        // page 5.
        onPage(page);
    }

    @Override
    protected void onAttachedToWindow() {
        // Re-applies the page and chapter labels from the current progress each time the view is
        // attached to a window.
        mCurrentPageView.setText(String.valueOf(mSeekBar.getProgress() + 1));
        mPageInfoScrubberView.setText(String.format(getContext().getString(R.string.of),
                String.valueOf(mSeekBar.getProgress() + 1), mPageCount));

        if (mChapterNames != null) {
            String chapterName = getChapterNameFromPageNumber(mSeekBar.getProgress());
            String pageLeftString = String.format(getContext().getResources().getQuantityString(
                    R.plurals.pages_left_in_chapter, mPagesLeftInChapter, mPagesLeftInChapter));
            mCurrentChapterView.setText(chapterName);
            mCurrentChapterScrubberView.setText(chapterName);
            mCurrentChapterScrubberView.setContentDescription(chapterName);
            mPagesLeftView.setText(pageLeftString);
            mPagesLeftScrubberView.setText(pageLeftString);
            mPagesLeftScrubberView.setContentDescription(pageLeftString);
        }
    }

    private void onInit() {
        // Inflation must come first because every findViewById below looks up views from this
        // layout.
        inflate(getContext(), R.layout.scrubber, this);

        mHistory = new Stack<String>();
        mPageNumberHistory = new Stack<String>();

        // The bubble gets its own slide instances so that its 250 ms duration does not change the
        // label animations.
        mAniSlideDown = Helper.getInstance().getSlideOut();
        mAniSlideDownBubble = Helper.getInstance().getSlideOut();
        mAniSlideDownBubble.setDuration(250);

        mAniSlideUp = Helper.getInstance().getSlideIn();
        mAniSlideUpBubble = Helper.getInstance().getSlideIn();
        mAniSlideUpBubble.setDuration(250);

        initAnimations();

        mTagLayoutView = (LinearLayout) findViewById(R.id.tag_layout);
        mSeekBar = (SeekBar) findViewById(R.id.seek);

        mTagLayoutView.setVisibility(INVISIBLE);
        mRootLayout = (LinearLayout) findViewById(R.id.end_layout);

        mBuyButton = (TextView) findViewById(R.id.reader_buy_text);

        mBackButton = (TextView) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With equal stack sizes, the top page label is dropped first, so the label popped
                // below names the page one step further back, which becomes the next back-button
                // text.
                if (mHistory != null && mHistory.size() > 0
                        && mHistory.size() == mPageNumberHistory.size()) {
                    // undoing a scrub is really a jump to a location (bookmark) on a different page
                    // lets maintain a stack that represents the page number so we can jump back
                    // to the page number
                    mPageNumberHistory.pop();
                }
                if (mHistory.size() > 0) {
                    String tmp = mHistory.pop();
                    String tmpPageNum = null;
                    if (mPageNumberHistory.size() > 0) {
                        tmpPageNum = mPageNumberHistory.pop();
                    }
                    if (tmpPageNum != null) {
                        mCurrentBackToPageText = String.format(getContext().getString(
                                R.string.go_back_to_page_lable),
                                tmpPageNum);
                    }
                    // Sends the popped location to the activity to jump back there, and hides the
                    // button once no history is left.
                    ReaderApplication.getActivity().sendMessage(13, 1, 0, tmp);
                    if (mHistory.size() == 0) {
                        mBackButton.setVisibility(INVISIBLE);
                    }
                    mBackButton.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
            }
        });

        mBackButton.setVisibility(INVISIBLE);

        // Title and page number
        mChapterInfoLayout = findViewById(R.id.chapter_info_layout);
        mCurrentChapterView = (TextView) findViewById(R.id.current_chapter);
        mCurrentChapterScrubberView = (TextView) findViewById(R.id.current_chapter_scrubber);
        mCurrentPageView = (TextView) findViewById(R.id.current_page);
        mPageInfoScrubberView = (TextView) findViewById(R.id.page_info_scrubber);
        mPagesLeftView = (TextView) findViewById(R.id.pages_left_in_chapter);
        mPagesLeftScrubberView = (TextView) findViewById(R.id.pages_left_in_chapter_scrubber);

        mScrubberBackground = (RelativeLayout) findViewById(R.id.scrubber_bg);

        // Set listeners so clicks do not get through to the mRootLayout.
        mScrubberBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: mScrubberBackground");
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Labels only follow progress while the activity accepts gestures and the bar is
                // on screen.
                if (ReaderApplication.getActivity().isHandleUserGestures()) {
                    if (mSeekBar.isShown()) {
                        updateScrubber(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // The current location is recorded before the drag starts, so the back button can
                // return to it.
                addHistory(ReaderApplication.getReaderEngineInterface().getCurrentLocation());
                mChapterInfoLayout.startAnimation(mAniSlideDown);
                mBackButton.startAnimation(mAniSlideDown);
                mPageInfoScrubberView.startAnimation(mAniSlideDown);
                if (mBuyButton.getVisibility() != View.VISIBLE) {
                    mPagesLeftScrubberView.startAnimation(mAniSlideDown);
                }
                mTagLayoutView.startAnimation(mAniSlideUpBubble);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Pass the gesture to ReaderController via activity to disable until view is laid out.
                ReaderApplication.getActivity().onDisable();

                if (mOnPageChangedListener != null) {
                    // Listeners receive a 1-based page number.
                    mOnPageChangedListener.onPageChanged(sb.getProgress() + 1);
                }

                mChapterInfoLayout.startAnimation(mAniSlideUp);
                mBackButton.startAnimation(mAniSlideUp);
                mPageInfoScrubberView.startAnimation(mAniSlideUp);
                mPageInfoScrubberView.setText(String.format(getContext()
                        .getString(R.string.of), String.valueOf(sb.getProgress() + 1), mPageCount));
                if (mBuyButton.getVisibility() != View.VISIBLE) {
                    mPagesLeftScrubberView.startAnimation(mAniSlideUp);
                }
                mTagLayoutView.startAnimation(mAniSlideDownBubble);
            }
        });
    }

    /**
     * Showing the buy button hides the pages-left text, which the animation listeners respect. Its
     * click opens the details screen with the deferred EAN for deferred books, or with the product
     * ID otherwise.
     */
    protected void setBuyButtonVisibility(boolean visible) {
        if (visible) {
            mPagesLeftScrubberView.setVisibility(View.GONE);
            mBuyButton.setVisibility(View.VISIBLE);
            mBuyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String s = ((Book.getInstance().getBookDNA() == Constants.BookDNA.DEFERRED_BOOK) ? Book
                            .getInstance().getDeferredEan() : Book.getInstance().getProductID());
                    LaunchUtils.launchDetailsActivity(ReaderApplication.getActivity(), s, null);
                }
            });
        } else {
            mPagesLeftScrubberView.setVisibility(View.VISIBLE);
            mBuyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a 1-based page and converts it to 0-based progress.
     */
    protected void onPage(int page) {
        updateScrubber(page - 1);
    }

    protected void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        mOnPageChangedListener = onPageChangedListener;
    }

    private void updateBackToPageButton() {
        if (mCurrentBackToPageText != null) {
            mBackButton.setText(mCurrentBackToPageText);
            mBackButton.setContentDescription(mCurrentBackToPageText);
            mBackButton.setVisibility(View.VISIBLE);
            // Cleared so the same text is applied only once per addHistory or back press.
            mCurrentBackToPageText = null;  // reset
        }
    }

    /**
     * Updates the bar, page labels, accessibility descriptions and, when chapter names exist, the
     * chapter and pages-left labels for a 0-based progress. Errors in the chapter lookup are
     * logged, leaving the page labels already set.
     */
    private void updateScrubber(int progress) {
        String currentPageString = getContext().getString(R.string.page_num_prefix)
                + (progress + 1);
        updateBackToPageButton();
        mSeekBar.setProgress(progress);
        mSeekBar.setContentDescription(currentPageString);
        mCurrentPageView.setText(currentPageString);
        mCurrentPageView.setContentDescription(currentPageString);
        mPageInfoScrubberView.setText(String.format(getContext().getString(R.string.of),
                String.valueOf(progress + 1), mPageCount));

        if (mChapterNames != null) {
            // check we have chapter names for extra data
            try {
                String chapName = getChapterNameFromPageNumber(progress);
                // Blank names, such as pages before the first chapter, clear only the main chapter
                // label and keep the other labels as they were.
                if (chapName == null || TextUtils.isEmpty(chapName.trim())) {
                    mCurrentChapterView.setText("");
                } else {
                    String pageLeftString = String.format(getContext().getResources().getQuantityString(
                            R.plurals.pages_left_in_chapter, mPagesLeftInChapter, mPagesLeftInChapter));
                    chapName = chapName.trim();
                    mCurrentChapterView.setText(chapName);
                    mCurrentChapterScrubberView.setText(chapName);
                    mCurrentChapterScrubberView.setContentDescription(chapName);
                    mPagesLeftView.setText(pageLeftString);
                    mPagesLeftScrubberView.setText(pageLeftString);
                    mPagesLeftScrubberView.setContentDescription(pageLeftString);
                }
            } catch (Exception e) {
                Log.w(TAG, "updateScrubber: " + e.getMessage());
            }
        }
    }

    /**
     * Measures the view with unspecified size specs to read the natural height of the chapter
     * info, then gives the tag bubble a negative bottom margin of that height.
     */
    private void updateTag() {
        measure(0, 0);
        final int chapterInfoHeight = mChapterInfoLayout.getMeasuredHeight();
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mTagLayoutView.getLayoutParams();
        params.bottomMargin = -chapterInfoHeight;
        mTagLayoutView.setLayoutParams(params);
    }

    protected void updateViewsOnOrientationChange() {
    }

    public void updateTheme() {
        // Stores the current progress, sets it to 0, then restores it.
        int currentProgress = mSeekBar.getProgress();
        mSeekBar.setProgress(0);
        mSeekBar.getProgressDrawable().getBounds();
        getContext().getResources();

        mSeekBar.setProgress(currentProgress);

    }

    /**
     * Callback for the 1-based page chosen when a drag on the scrubber ends.
     */
    public interface OnPageChangedListener {

        public void onPageChanged(int page);
    }
}

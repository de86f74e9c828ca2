/*
 * Implements the reader's page scrubber: a seek bar with labels for the current page, chapter
 * name, pages left in the chapter and overall progress, plus a "go back" button. initScrubber
 * stores the navigator and chapter list, counts pages on a new thread, then posts to the main
 * looper to reset the seek bar. After that, setCurrentPage and seek bar drags both feed
 * updateScrubber, which refreshes every label. The BookState singleton (PDF, DRP, right-to-left,
 * completed book) and EpdUtils.isEpd() steer most branches, including a page-only layout. Two
 * parallel stacks hold the places the user jumped from; the back button pops them, and getHistory,
 * setHistory and restoreHistory carry them from one instance to another.
 */
package com.bn.nook.reader.addons.scrub;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.display.DebugFlags;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.interfaces.GotoPageInterface;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.reader.util.DrpReaderEngine;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.BackgroundChecker;
import com.lorvoro.lib.epdcommon.EpdUtils;
import reader.state.BookState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.lorvoro.app.lib.R;

import navigation.ScrubberDelegate;
import navigation.PageNavigator;

/**
 * Layout view that acts as the navigation scrubber delegate and as the goto-page target, so
 * outside code can push history entries into it.
 */
public class AddOnScrubber extends RelativeLayout implements ScrubberDelegate, GotoPageInterface {

    /**
     * Shared by every instance. Tasks run one at a time, in the order they were submitted, off the
     * UI thread. Each task posts its view changes back through post().
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;
    private Animation fadeInBackAnim;
    private Animation fadeOutBackAnim;
    /**
     * Set only by initScrubber. refreshPageCount treats null as a page count of 0, but saveHistory
     * calls it without a null check.
     */
    private PageNavigator book;
    private SeekBar seekBar;
    private View chapterInfoLayout;
    private TextView chapterText;
    private TextView chapterTextScrubber;
    private TextView currentPageView;
    private TextView pageInfoScrubber;
    private TextView pagesLeftScrubber;
    private TextView buyText;
    private TextView pagesLeftInChapterView;
    /**
     * Indexed by the chapter position that BookState returns. initScrubber stores the caller's
     * list by reference, so deInitScrubber's clear() empties that same list object.
     */
    private List chapterNames;
    /**
     * Total pages. setScrubberMax sets it, and so does refreshPageCount on a worker thread. A
     * value of 0 makes initScrubber recompute and makes setProgressInfoText show 0 percent.
     */
    private int pageCount;
    /**
     * Written only as a side effect of getChapterName and read by getPageLeftString, so the
     * chapter lookup must run before the plural label is built.
     */
    private int pagesLeftInChapter;
    /**
     * One-based page that the back button navigates to, parsed from the labels in pageNumberStack.
     */
    private int currentPage;
    private LinearLayout tagLayout;
    private boolean accessibilityEnabled;

    private RelativeLayout scrubberBackground;
    private TextView backButton;
    /**
     * Pending back-button label. showGoBackText displays it once and then sets it to null.
     */
    private String goBackText;
    /**
     * Page ids or titles to return to. pageNumberStack holds the matching display label at the
     * same depth, and onBackClick relies on the two staying paired.
     */
    private Stack historyStack;
    /**
     * Staging lists filled by setHistory and setPageNumberHistory and moved onto the stacks by
     * restoreHistory, paired by index.
     */
    private ArrayList history;
    private Stack pageNumberStack;
    private ArrayList pageNumberHistory;
    /**
     * Created lazily on the main looper to delay page-count recomputation. It is cleared on detach
     * so no callback runs afterwards.
     */
    private Handler progressInfoHandler;
    private TextView pdfPagesInfo;

    private OnPageChangedListener pageChangedListener;

    /**
     * Takes a one-based page. DRP books only tell the listener. Otherwise the activity gets two
     * reader messages, the second carrying the zero-based page, and with no activity the navigator
     * seeks directly.
     */
    private void navigateToPage(String pageId, int page) {
        if (BookState.getInstance().isDrp()) {
            if (pageChangedListener != null) {
                pageChangedListener.onPageChanged(page);
            }
        } else {
            ReaderActivity activity = ReaderActivity.fromView(this);
            if (activity != null) {
                activity.sendReaderMessage(9, 1, 0, pageId);
                activity.sendReaderMessage(42, page - 1, 0, null);
            } else {
                book.seekToPage(page, this);
            }
        }
    }

    /**
     * Returns the chapter title for a page and, as a side effect, sets pagesLeftInChapter. When
     * chapter 0 starts at page 0, BookState's pages are zero-based, so the lookup uses page - 1.
     * Example without that shift: chapter starts 10 and 25, page 12 gives 25 - 1 - 12 = 12 left.
     * In the last chapter the count is pageCount - page. An index past chapterNames throws, and
     * updateScrubber's catch logs it.
     */
    private String getChapterName(int page) {
        int pageNumber = isFirstPageZero() ? BookState.getInstance().getChapterPositionForPage(page - 1) : BookState.getInstance().getChapterPositionForPage(page);
        String name = "";
        // A negative chapter index returns an empty name and leaves pagesLeftInChapter at its
        // previous value.
        if (pageNumber >= 0) {
            if (pageNumber < chapterNames.size() - 1) {
                int page1 = BookState.getInstance().getChapterPageNumber(pageNumber);
                int page2 = BookState.getInstance().getChapterPageNumber(pageNumber + 1);
                // Chapter starts that do not increase give 0 pages left rather than a negative
                // count.
                if (page2 <= page1) {
                    pagesLeftInChapter = 0;
                } else if (isFirstPageZero()) {
                    pagesLeftInChapter = page2 - page;
                } else {
                    pagesLeftInChapter = page2 - 1 - page;
                }
            } else {
                pagesLeftInChapter = pageCount - page;
            }

            name = (String) chapterNames.get(pageNumber);
        }

        return name;
    }

    /**
     * Builds the accessibility label for the page within its chapter. Example, zero-based chapter
     * pages: the chapter is stored at 9, so it starts at display page 10, and page 12 gives 12 -
     * 10 + 1 = 3. With a negative chapter index the label is the prefix plus 1. An index beyond
     * the title list keeps the absolute page.
     */
    private String getPageNumberText(int page) {
        List chapterList = BookState.getInstance().getChapterTitles();
        int chapterPage = page;
        int chapterIndex = isFirstPageZero() ? BookState.getInstance().getChapterPositionForPage(page - 1) : BookState.getInstance().getChapterPositionForPage(page);
        if (chapterIndex >= 0) {
            if (chapterIndex <= chapterList.size() - 1) {
                int chapterStartPage = isFirstPageZero() ? BookState.getInstance().getChapterPageNumber(chapterIndex) + 1 : BookState.getInstance().getChapterPageNumber(chapterIndex);
                chapterPage -= chapterStartPage;
            }
        } else {
            chapterPage = 0;
        }

        return this.getContext().getString(R.string.page_num_prefix) + (chapterPage + 1);
    }

    /**
     * Builds the text for the page-only layout; it is empty for books that are neither PDF nor
     * DRP. When BookState reports 0 pages, the count comes from the reader provider (PDF) or the
     * DRP engine. PDF text uses the provider's getFontName for the zero-based page. DRP on EPD
     * shows page - 1, with 0 shown as the cover string: page 1 gives "cover/N" and page 5 gives
     * "4/N".
     */
    private String getPageInfoText(int page) {
        if (!BookState.getInstance().isPdfBook() && !BookState.getInstance().isDrp()) {
            return "";
        } else {
            int pageCount = BookState.getInstance().getTotalPageCount();
            if (pageCount == 0) {
                if (BookState.getInstance().isPdfBook()) {
                    pageCount = ReaderApplication.getReaderProvider().getPageCount();
                } else {
                    DrpReaderEngine helper = ReaderActivity.getReaderHelper();
                    if (helper != null) {
                        pageCount = helper.getPageCount();
                    }
                }
            }

            // Books that are not completed show this text only once the activity reports the book
            // open; otherwise the text is empty.
            if (this.shouldShowPageInfo()) {
                if (BookState.getInstance().isPdfBook()) {
                    return String.format(this.getContext().getString(R.string.pdf_page_info), new Object[]{ReaderApplication.getReaderProvider().getFontName(page - 1), page, pageCount});
                } else {
                    int currentPage = page - 1;
                    String pageText;
                    if (EpdUtils.isEpd() && BookState.getInstance().isDrp()) {
                        pageText = String.valueOf(currentPage);
                        if (currentPage == 0) {
                            pageText = BookState.getInstance().isCompletedBook() ? this.getContext().getString(R.string.cover) : ReaderActivity.fromView(this).getString(R.string.cover);
                        }
                    } else {
                        pageText = String.valueOf(page);
                    }

                    return pageText + "/" + pageCount;
                }
            } else {
                return "";
            }
        }
    }

    /**
     * Converts a zero-based seek index to the page number shown. Example with pageCount 100: index
     * 0 shows 1, but in a right-to-left DRP book it shows 100 - 0 = 100.
     */
    private int toDisplayPage(int page) {
        return BookState.getInstance().isDrp() && BookState.getInstance().isRightToLeft() ? this.pageCount - page : page + 1;
    }

    // Converts a page number to a seek bar index; fixed-layout books without pages keep it unchanged.
    private int adjustPageIndex(int realPage) {
        int page = realPage;
        if (BookState.getInstance().isDrp()) {
            DrpReaderEngine pl = ReaderActivity.getReaderHelper();
            // A missing engine counts as having pages, so the index is shifted. Example: real page
            // 5 becomes index 4.
            if (pl == null || pl.hasPages()) {
                page = realPage - 1;
            }
        } else {
            page = realPage - 1;
        }

        return page;
    }

    /**
     * A single animation object is started on several views, so each listener sets the visibility
     * of every affected view itself. Fade-outs hide the views when they end, and fade-ins show
     * them as they start, so the views do not flicker back at the end. While the buy text is
     * visible it takes the pages-left slot, so that label is left alone.
     */
    private void setupAnimationListeners() {
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (AddOnScrubber.this.hasPageOnlyLayout()) {
                    if (AddOnScrubber.this.pdfPagesInfo != null) {
                        AddOnScrubber.this.pdfPagesInfo.setVisibility(View.INVISIBLE);
                    }
                } else {
                    AddOnScrubber.this.pageInfoScrubber.setVisibility(View.INVISIBLE);
                    if (AddOnScrubber.this.buyText.getVisibility() != View.VISIBLE) {
                        AddOnScrubber.this.pagesLeftScrubber.setVisibility(View.INVISIBLE);
                    }
                }

                AddOnScrubber.this.chapterTextScrubber.setVisibility(View.INVISIBLE);
                AddOnScrubber.this.backButton.setVisibility(View.INVISIBLE);
                AddOnScrubber.this.chapterInfoLayout.setVisibility(View.INVISIBLE);
            }
        });
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (AddOnScrubber.this.hasPageOnlyLayout()) {
                    if (AddOnScrubber.this.pdfPagesInfo != null) {
                        AddOnScrubber.this.pdfPagesInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    AddOnScrubber.this.pageInfoScrubber.setVisibility(View.VISIBLE);
                    if (AddOnScrubber.this.buyText.getVisibility() != View.VISIBLE) {
                        AddOnScrubber.this.pagesLeftScrubber.setVisibility(View.VISIBLE);
                    }
                }

                AddOnScrubber.this.chapterTextScrubber.setVisibility(View.VISIBLE);
                // The back button stays hidden on EPD DRP books, matching updateScrubber and
                // showPanels.
                if (!EpdUtils.isEpd() || !BookState.getInstance().isDrp()) {
                    AddOnScrubber.this.backButton.setVisibility(View.VISIBLE);
                }

                AddOnScrubber.this.chapterInfoLayout.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        fadeOutBackAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                AddOnScrubber.this.tagLayout.setVisibility(View.INVISIBLE);
            }
        });
        fadeInBackAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Raised above its siblings so the tag draws over the scrubber while the user
                // drags.
                AddOnScrubber.this.tagLayout.bringToFront();
                AddOnScrubber.this.tagLayout.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Zero-based progress, so the maximum is pageCount - 1. Completed right-to-left DRP books
     * mirror the progress: page 1 of 100 sits at 99. A reset also drops all back history and any
     * pending label, then renders labels through setCurrentPage.
     */
    private void resetScrubber(int page) {
        Log.d("AddOnScrubber", "initScrubber mPageCount = " + this.pageCount);
        this.seekBar.setMax(this.pageCount - 1);
        if (BookState.getInstance().isCompletedBook() && BookState.getInstance().isRightToLeftDrp()) {
            this.seekBar.setProgress(this.pageCount - page);
        } else {
            this.seekBar.setProgress(page);
        }

        this.updateTag();
        this.historyStack.clear();
        this.pageNumberStack.clear();
        this.goBackText = null;
        if (!this.hasPageOnlyLayout()) {
            this.setProgressInfoText(page);
        }

        this.setCurrentPage(page);
    }

    private boolean shouldShowPageInfo() {
        return BookState.getInstance().isCompletedBook() ? true : ReaderActivity.fromView(this) != null && ReaderActivity.fromView(this).isBookOpen2();
    }

    /**
     * True when chapter 0 starts at stored page 0, meaning BookState's chapter pages are
     * zero-based. Callers then shift by one.
     */
    private boolean isFirstPageZero() {
        return BookState.getInstance().getChapterPageNumber(0) == 0;
    }

    /**
     * All three constructors set the same defaults, then build the views. currentPage starts at 1
     * until the back button parses a label.
     */
    public AddOnScrubber(Context context) {
        super(context);
        this.chapterNames = new ArrayList();
        this.currentPage = 1;
        this.history = new ArrayList();
        this.pageNumberHistory = new ArrayList();
        this.initViews();
    }

    public AddOnScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.chapterNames = new ArrayList();
        this.currentPage = 1;
        this.history = new ArrayList();
        this.pageNumberHistory = new ArrayList();
        this.initViews();
    }

    public AddOnScrubber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.chapterNames = new ArrayList();
        this.currentPage = 1;
        this.history = new ArrayList();
        this.pageNumberHistory = new ArrayList();
        this.initViews();
    }

    /**
     * post() queues the change on the UI thread, so this can be called from any thread. Only EPD
     * PDF books are affected.
     */
    protected void disableSeekBarIfNeeded() {
        if (EpdUtils.isEpd() && BookState.getInstance().isPdfBook()) {
            this.post(() -> {
                this.disableSeekBar();
            });
        }
    }

    private void disableSeekBar() {
        this.seekBar.setEnabled(false);
    }

    protected void enableSeekBarIfNeeded() {
        if (EpdUtils.isEpd() && BookState.getInstance().isPdfBook()) {
            this.post(() -> {
                this.enableSeekBar();
            });
        }
    }

    private void enableSeekBar() {
        this.seekBar.setEnabled(true);
    }

    /**
     * Does nothing when a page count, a non-empty chapter list and a same-size new list are all
     * present. Example: 300 pages and 12 chapters, given 12 again, is a no-op. deInitScrubber
     * zeroes pageCount to force the next call through. Otherwise it sets the seek direction, then
     * resets at currentPage once the count arrives on the main thread.
     */
    public void initScrubber(PageNavigator book, List<String> chapterList, int currentPage) {
        StringBuilder builder = (new StringBuilder()).append("initScrubber: chapterNames.size() = ").append(chapterList.size()).append(", mChapterNames.size() = ");
        List names = this.chapterNames;
        Log.d("AddOnScrubber", builder.append(names != null ? names.size() : -1).toString());
        if (this.pageCount <= 0 || this.chapterNames.size() <= 0 || this.chapterNames.size() != chapterList.size()) {
            this.book = book;
            this.chapterNames = chapterList;
            this.setSeekBarType(BookState.getInstance().isRightToLeft());
            this.computePageCountAsync(currentPage, () -> {
                this.initScrubberAt(currentPage);
            });
        }
    }

    private void initScrubberAt(int currentPage) {
        this.resetScrubber(currentPage);
    }

    /**
     * Starts a new thread on each call, keeping the navigator's page count off the UI thread.
     */
    private void computePageCountAsync(final int page, Runnable onComplete) {
        (new Thread(() -> {
            this.refreshPageCount(page, onComplete);
        })).start();
    }

    /**
     * Runs on the worker thread. If the requested page lies beyond the navigator's count, or that
     * count is 0, the reader provider's count is used instead. Example: page 250 with a count of
     * 200 takes the provider's count. The callback is posted to the main looper, so resetScrubber
     * and the label updates always run on the UI thread.
     */
    private void refreshPageCount(final int page, Runnable onComplete) {
        int count = this.book == null ? 0 : this.book.getPageCount();
        this.pageCount = count;
        if (page > count || count == 0) {
            this.pageCount = ReaderApplication.getReaderProvider().getPageCount();
        }

        (new Handler(Looper.getMainLooper())).post(onComplete);
    }

    private void updateProgressInfoOnUi(int currentPage) {
        this.setProgressInfoText(currentPage);
    }

    /**
     * Reached from setProgressInfoText's delayed callback when a page exceeds the known count. It
     * recounts, then renders the progress text again.
     */
    private void adjustPageCount(final int currentPage) {
        Log.d("AddOnScrubber", "currentPage > mPageCount, adjusting");
        this.computePageCountAsync(currentPage, () -> {
            this.updateProgressInfoOnUi(currentPage);
        });
    }

    private void setPageDescription(String description) {
        this.currentPageView.setContentDescription(description);
    }

    private void setPdfPagesInfo(String pagesInfo) {
        this.pdfPagesInfo.setText(pagesInfo);
        this.pdfPagesInfo.setContentDescription(pagesInfo);
    }

    /**
     * Picks the plural form for pagesLeftInChapter, so it reflects the most recent getChapterName
     * call.
     */
    private String getPageLeftString() {
        Resources rsrc = this.getContext().getResources();
        return String.format(rsrc.getQuantityString(R.plurals.pages_left_in_chapter, this.pagesLeftInChapter, new Object[]{this.pagesLeftInChapter}));
    }

    /**
     * Takes a zero-based seek index and refreshes every label. Example: index 4 shows page 5, but
     * EPD DRP books show the prefix plus 4, and index 0 shows "Cover".
     */
    private void updateScrubber(int currentPage) {
        int page = this.toDisplayPage(currentPage);
        String progressDescription = this.getContext().getString(R.string.page_num_prefix) + page;
        if (EpdUtils.isEpd() && BookState.getInstance().isDrp()) {
            if (page == 1) {
                progressDescription = this.getContext().getString(R.string.page_num_prefix) + "Cover";
            } else {
                progressDescription = this.getContext().getString(R.string.page_num_prefix) + (page - 1);
            }
        }

        if (!EpdUtils.isEpd() || !BookState.getInstance().isDrp()) {
            this.showGoBackText();
        }

        // setProgress fires onProgressChanged, which calls back here. The equality check ends that
        // loop after one pass. Completed right-to-left DRP books are skipped because resetScrubber
        // sets their mirrored progress.
        if (!BookState.getInstance().isCompletedBook() || !BookState.getInstance().isRightToLeftDrp()) {
            if (this.seekBar.getProgress() != currentPage) {
                this.seekBar.setProgress(currentPage);
            }
        }

        this.seekBar.setContentDescription(progressDescription);
        String despription;
        // The PDF description needs a provider lookup, so it runs on the shared executor and is
        // posted back.
        if (BookState.getInstance().isPdfBook()) {
            executor.execute(() -> {
                this.updatePdfPageDescription(page);
            });
        } else {
            despription = this.getPageNumberText(page);
            this.currentPageView.setContentDescription(despription);
        }

        this.currentPageView.setText(progressDescription);
        if (this.hasPageOnlyLayout()) {
            executor.execute(() -> {
                this.updatePdfPagesInfo(page);
            });
        } else {
            this.setProgressInfoText(page);
        }

        // Chapter labels are updated only when chapters are known. An exception leaves them as
        // they were and is only logged.
        if (this.chapterNames.size() != 0) {
            try {
                despription = this.getChapterName(page);
                if (despription != null && !TextUtils.isEmpty(despription.trim())) {
                    String pages = this.getPageLeftString();
                    despription = despription.trim();
                    this.chapterText.setText(despription);
                    this.chapterTextScrubber.setText(despription);
                    this.chapterTextScrubber.setContentDescription(despription);
                    // On EPD DRP books the scrubber's chapter label is blanked after being set,
                    // while chapterText keeps the name.
                    if (EpdUtils.isEpd() && BookState.getInstance().isDrp()) {
                        this.chapterTextScrubber.setText("");
                        this.chapterTextScrubber.setContentDescription("");
                    }

                    this.pagesLeftInChapterView.setText(pages);
                    if (!this.hasPageOnlyLayout()) {
                        this.pagesLeftScrubber.setText(pages);
                        this.pagesLeftScrubber.setContentDescription(pages);
                    }
                } else {
                    if (DebugFlags.enabled) {
                        Log.d("AddOnScrubber", "updateScrubber: Chapter name is null");
                    }

                    this.chapterText.setText("");
                    this.chapterTextScrubber.setText("");
                    this.chapterTextScrubber.setContentDescription("");
                    if (!this.hasPageOnlyLayout()) {
                        this.pagesLeftScrubber.setText("");
                    }

                    this.pagesLeftInChapterView.setText("");
                }
            } catch (Exception exception) {
                if (DebugFlags.enabled) {
                    Log.d("AddOnScrubber", "updateScrubber", exception);
                } else {
                    Log.w("AddOnScrubber", "updateScrubber: " + exception.getMessage());
                }
            }

        }
    }

    /**
     * Runs on the executor and takes a one-based page. The provider call uses page - 1, and the
     * result is applied on currentPageView's UI queue.
     */
    private void updatePdfPageDescription(int currentPage2) {
        String fontName = ReaderApplication.getReaderProvider().getFontName(currentPage2 - 1);
        int totalPage = BookState.getInstance().getTotalPageCount();
        String currentPageText = this.getContext().getString(R.string.pdf_scrubber_page_num_string, new Object[]{fontName, currentPage2, totalPage});
        this.currentPageView.post(() -> {
            this.setPageDescription(currentPageText);
        });
    }

    /**
     * Runs on the executor. pdfPagesInfo may be absent from the inflated layout, in which case the
     * text is computed but not shown.
     */
    private void updatePdfPagesInfo(int currentPage2) {
        String pageTextToAdd = this.getPageInfoText(currentPage2);
        if (this.pdfPagesInfo != null) {
            this.pdfPagesInfo.post(() -> {
                this.setPdfPagesInfo(pageTextToAdd);
            });
        }
    }

    /**
     * Zeroes pageCount so the next initScrubber recomputes everything. It also drops back history,
     * though the staging lists stay filled.
     */
    public void deInitScrubber() {
        Log.d("AddOnScrubber", "deInitScrubber");
        this.chapterNames.clear();
        this.pageCount = 0;
        this.historyStack.clear();
        this.backButton.setVisibility(View.INVISIBLE);
        this.pageNumberStack.clear();
        this.goBackText = null;
    }

    /** The scrubber's views keep their layout in both orientations, as the lib scrubber's do. */
    public void updateViewsOnOrientationChange() {
    }

    /** Draws the seek bar again in the theme now set: going through 0 makes it redraw its progress. */
    public void updateTheme() {
        int currentProgress = this.seekBar.getProgress();
        this.seekBar.setProgress(0);
        this.seekBar.setProgress(currentProgress);
    }

    /** A place the reader left for another, kept so the goto page dialog can go back to it. */
    @Override
    public void addHistory(String location) {
        // -1 tells pushHistory to label the entry from the seek bar position.
        pushHistory(location, -1);
    }

    /**
     * Ignores empty titles. Otherwise it pushes the title and one label, keeping both stacks the
     * same depth. PDF labels come from getFontName(-1), falling back to the seek bar position,
     * where 0 is treated as 1. An explicit zero-based page gives page + 1: page 9 gives "10".
     * Otherwise the label is progress + 1, while the button text uses toDisplayPage.
     */
    @Override
    public void pushHistory(String title, int page) {
        if (!TextUtils.isEmpty(title)) {
            String goBackPageNumber = null;
            this.historyStack.push(new String(title));
            if (BookState.getInstance().isPdfBook()) {
                String fontname = ReaderApplication.getReaderProvider().getFontName(-1);
                if (fontname == null) {
                    int currentPage = this.seekBar.getProgress();
                    if (currentPage == 0) {
                        currentPage = 1;
                    }

                    fontname = ReaderApplication.getReaderProvider().getFontName(currentPage - 1);
                }

                goBackPageNumber = fontname;
                // The button shows this text the next time updateScrubber or restoreHistory calls
                // showGoBackText.
                this.goBackText = String.format(this.getContext().getString(R.string.go_back_to_page_lable), new Object[]{fontname});
            } else if (page != -1) {
                goBackPageNumber = Integer.toString(page + 1);
                this.goBackText = String.format(this.getContext().getString(R.string.go_back_to_page_lable), new Object[]{goBackPageNumber});
            } else {
                goBackPageNumber = Integer.toString(this.seekBar.getProgress() + 1);
                this.goBackText = String.format(this.getContext().getString(R.string.go_back_to_page_lable), new Object[]{this.toDisplayPage(this.seekBar.getProgress())});
            }

            this.pageNumberStack.push(new String(goBackPageNumber));
        }
    }

    /**
     * Drains the stack, so a second call returns an empty list. Pops come newest first, and the
     * reverse gives oldest-first order. restoreHistory pushes in list order, rebuilding the same
     * stack.
     */
    public ArrayList<String> getHistory() {
        ArrayList string = new ArrayList();

        while (!this.historyStack.isEmpty()) {
            string.add((String) this.historyStack.pop());
        }

        Collections.reverse(string);
        return string;
    }

    /**
     * Same draining and order as getHistory. Its entries pair with getHistory's by index.
     */
    public ArrayList<String> getPageNumberHistory() {
        ArrayList string = new ArrayList();

        while (!this.pageNumberStack.isEmpty()) {
            string.add((String) this.pageNumberStack.pop());
        }

        Collections.reverse(string);
        return string;
    }

    /**
     * Takes a one-based page. Completed right-to-left DRP books mirror it first: page 1 of 100
     * becomes 100, then adjustPageIndex gives index 99.
     */
    public void setCurrentPage(int currentPage) {
        int currentPagetemp = currentPage;
        if (BookState.getInstance().isCompletedBook() && BookState.getInstance().isRightToLeftDrp()) {
            currentPagetemp = this.pageCount - currentPage + 1;
        }

        this.updateScrubber(this.adjustPageIndex(currentPagetemp));
    }

    /**
     * Runs only when both staging lists have entries and pairs them by index, so they should be
     * the same length. The button text uses the newest label. Clearing the lists makes a second
     * call do nothing. The button is shown on a posted task, except on EPD DRP books.
     */
    public void restoreHistory() {
        if (this.history != null && !this.history.isEmpty() && this.pageNumberHistory != null && !this.pageNumberHistory.isEmpty()) {
            for (int i = 0; i <= this.history.size() - 1; ++i) {
                this.historyStack.push((String) this.history.get(i));
                this.pageNumberStack.push((String) this.pageNumberHistory.get(i));
            }

            this.goBackText = String.format(this.getContext().getString(R.string.go_back_to_page_lable), new Object[]{this.pageNumberStack.peek()});
            this.history.clear();
            this.pageNumberHistory.clear();
            if (!EpdUtils.isEpd() || !BookState.getInstance().isDrp()) {
                this.post(() -> {
                    this.showGoBackText();
                });
            }
        }
    }

    // Places the tag layout just below the chapter info area.
    private void updateTag() {
        // measure(0, 0) passes unspecified specs, so a measured height exists even before the
        // first layout pass.
        measure(0, 0);
        int chapterInfoHeight = this.chapterInfoLayout.getMeasuredHeight();
        LayoutParams params = (LayoutParams) this.tagLayout.getLayoutParams();
        if (DebugFlags.enabled) {
            Log.d("AddOnScrubber", "updateTag: chapterInfoHeight = " + chapterInfoHeight);
        }

        // The negative bottom margin places the tag by the chapter info height.
        params.bottomMargin = -chapterInfoHeight;
        this.tagLayout.setLayoutParams(params);
    }

    /**
     * Inflates the layout first so every findViewById below succeeds. The stacks and animations
     * are created here, and the listeners only reference views when they fire.
     */
    private void initViews() {
        if (DebugFlags.enabled) {
            Log.d("AddOnScrubber", "onInit");
        }

        View.inflate(this.getContext(), R.layout.scrubber, this);
        this.historyStack = new Stack();
        this.pageNumberStack = new Stack();
        this.fadeOutAnimation = ReaderHelper.slideDownOutAnimation();
        this.fadeOutBackAnim = ReaderHelper.slideDownOutAnimation();
        // The tag animations are shortened to the short animation time. The panel animations keep
        // their default duration.
        this.fadeOutBackAnim.setDuration((long) this.getResources().getInteger(R.integer.nookShortAnimTime));
        this.fadeInAnimation = ReaderHelper.slideDownInAnimation();
        this.fadeInBackAnim = ReaderHelper.slideDownInAnimation();
        this.fadeInBackAnim.setDuration((long) this.getResources().getInteger(R.integer.nookShortAnimTime));
        this.setupAnimationListeners();
        this.tagLayout = (LinearLayout) this.findViewById(R.id.tag_layout);
        this.tagLayout.setVisibility(View.INVISIBLE);
        this.buyText = (TextView) this.findViewById(R.id.reader_buy_text);
        this.backButton = (TextView) this.findViewById(R.id.back_button);
        this.backButton.setOnClickListener((l) -> {
            this.onBackClick(l);
        });
        this.backButton.setVisibility(View.INVISIBLE);
        this.seekBar = (SeekBar) this.findViewById(R.id.seek);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Ignored while the activity refuses gestures. With accessibility on, each progress
            // change is sent to the listener as a one-based page. Labels refresh only while the
            // bar is shown.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("AddOnScrubber", "ReaderActivity.fromView(AddOnScrubber.this) = " + ReaderActivity.fromView(AddOnScrubber.this));
                if (ReaderActivity.fromView(AddOnScrubber.this) != null && !ReaderActivity.fromView(AddOnScrubber.this).canHandleUserGestures()) {
                    Log.d("AddOnScrubber", "HandleUserGestures");
                } else {
                    Log.d("AddOnScrubber", "mIsAccessibilityOn = " + AddOnScrubber.this.accessibilityEnabled);
                    if (AddOnScrubber.this.accessibilityEnabled && AddOnScrubber.this.pageChangedListener != null) {
                        AddOnScrubber.this.pageChangedListener.onPageChanged(seekBar.getProgress() + 1);
                    }

                    Log.d("AddOnScrubber", "mSeekBar.isShown() = " + AddOnScrubber.this.seekBar.isShown());
                    if (AddOnScrubber.this.seekBar.isShown()) {
                        AddOnScrubber.this.updateScrubber(progress);
                    }
                }
            }

            // Hides the thumb, switches the bar's EPD refresh mode and records the starting
            // position as history. It then fades out the info panels and fades in the tag.
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Captured before the drag moves the bar, so history records where scrubbing
                // began.
                final int progress = seekBar.getProgress();
                AddOnScrubber.this.seekBar.getThumb().setVisible(false, false);
                EpdUtils.setRefreshMode(AddOnScrubber.this.seekBar, 2);
                executor.execute(() -> {
                    this.saveHistory(progress);
                });
                AddOnScrubber.this.chapterInfoLayout.startAnimation(AddOnScrubber.this.fadeOutAnimation);
                AddOnScrubber.this.backButton.startAnimation(AddOnScrubber.this.fadeOutAnimation);
                if (!AddOnScrubber.this.hasPageOnlyLayout()) {
                    AddOnScrubber.this.pageInfoScrubber.startAnimation(AddOnScrubber.this.fadeOutAnimation);
                    if (AddOnScrubber.this.buyText.getVisibility() != View.VISIBLE) {
                        AddOnScrubber.this.pagesLeftScrubber.startAnimation(AddOnScrubber.this.fadeOutAnimation);
                    }
                }

                AddOnScrubber.this.tagLayout.startAnimation(AddOnScrubber.this.fadeInBackAnim);
            }

            // Remembers the position the user starts scrubbing from.
            private void saveHistory(final int progress) {
                // Passes the zero-based progress, which pushHistory labels as progress + 1.
                // The page id is read here, and the stacks are updated on the UI thread.
                final String pageId = AddOnScrubber.this.book.getCurrentPageId();
                AddOnScrubber.this.post(() -> {
                    AddOnScrubber.this.pushHistory(pageId, progress);
                });
            }

            // Sends the final zero-based progress to the activity, then reports the one-based page
            // to the listener. After a 50 ms delay the panels fade back in.
            public void onStopTrackingTouch(SeekBar seekBar) {
                AddOnScrubber.this.seekBar.getThumb().setVisible(true, false);
                ReaderActivity activity = ReaderActivity.fromView(AddOnScrubber.this);
                if (activity != null) {
                    activity.onPauseRequested();
                    activity.sendReaderMessage(42, seekBar.getProgress(), 0, null);
                }

                if (AddOnScrubber.this.pageChangedListener != null) {
                    AddOnScrubber.this.pageChangedListener.onPageChanged(seekBar.getProgress() + 1);
                }

                seekBar.postDelayed(() -> {
                    this.showPanels();
                }, 50L);
            }

            // Reverses onStartTrackingTouch's animations and renders the progress text for
            // progress + 1.
            private void showPanels() {
                AddOnScrubber.this.chapterInfoLayout.startAnimation(AddOnScrubber.this.fadeInAnimation);
                if (!EpdUtils.isEpd() || !BookState.getInstance().isDrp()) {
                    AddOnScrubber.this.backButton.startAnimation(AddOnScrubber.this.fadeInAnimation);
                }

                if (!AddOnScrubber.this.hasPageOnlyLayout()) {
                    AddOnScrubber.this.pageInfoScrubber.startAnimation(AddOnScrubber.this.fadeInAnimation);
                    int currentPage = AddOnScrubber.this.seekBar != null ? AddOnScrubber.this.seekBar.getProgress() + 1 : 0;
                    AddOnScrubber.this.setProgressInfoText(currentPage);
                    if (AddOnScrubber.this.buyText.getVisibility() != View.VISIBLE) {
                        AddOnScrubber.this.pagesLeftScrubber.startAnimation(AddOnScrubber.this.fadeInAnimation);
                    }
                }

                AddOnScrubber.this.tagLayout.startAnimation(AddOnScrubber.this.fadeOutBackAnim);
            }
        });
        // New views start left-to-right. initScrubber switches direction once the book's direction
        // is known.
        this.disableSeekBarIfNeeded();
        this.setSeekBarType(false);
        this.chapterInfoLayout = this.findViewById(R.id.chapter_info_layout);
        this.chapterText = (TextView) this.findViewById(R.id.current_chapter);
        this.chapterTextScrubber = (TextView) this.findViewById(R.id.current_chapter_scrubber);
        this.currentPageView = (TextView) this.findViewById(R.id.current_page);
        this.pageInfoScrubber = (TextView) this.findViewById(R.id.page_info_scrubber);
        this.pagesLeftInChapterView = (TextView) this.findViewById(R.id.pages_left_in_chapter);
        this.pagesLeftScrubber = (TextView) this.findViewById(R.id.pages_left_in_chapter_scrubber);
        this.pdfPagesInfo = (TextView) this.findViewById(R.id.pages_info_for_pdf);
        this.scrubberBackground = (RelativeLayout) this.findViewById(R.id.scrubber_bg);
        this.scrubberBackground.setOnClickListener((l) -> {
            this.onBackgroundClick(l);
        });
        // Read once at construction and not refreshed later, so later changes are not picked up.
        this.accessibilityEnabled = BackgroundChecker.check(this.getContext());
        // The page-only layout replaces the progress and pages-left labels with the single
        // pdfPagesInfo view.
        if (this.hasPageOnlyLayout()) {
            this.pageInfoScrubber.setVisibility(View.GONE);
            this.pagesLeftScrubber.setVisibility(View.GONE);
            if (this.pdfPagesInfo != null) {
                this.pdfPagesInfo.setVisibility(View.VISIBLE);
            }
        } else {
            this.pageInfoScrubber.setVisibility(View.VISIBLE);
            this.pagesLeftScrubber.setVisibility(View.VISIBLE);
            if (this.pdfPagesInfo != null) {
                this.pdfPagesInfo.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns 0 for a label that is not a number, such as a PDF label from getFontName.
     */
    private int parsePage(String page) {
        int goToPage = 0;

        try {
            goToPage = Integer.parseInt(page);
        } catch (Exception e) {
            Log.d("AddOnScrubber", "parseInt(" + page + "): " + e);
        }

        return goToPage;
    }

    /**
     * Pops the newest label into currentPage when both stacks are equally deep, then pops the page
     * id and navigates. Example: ids [A, B] and labels ["3", "8"] navigate to B at page 8.
     * currentPage then becomes 3, and the pending text shows toDisplayPage(2), which is 3 when not
     * right-to-left. The button hides once the stack is empty.
     */
    private void onBackClick(View v) {
        String previousPage = null;
        if (this.historyStack != null && this.historyStack.size() > 0 && this.historyStack.size() == this.pageNumberStack.size()) {
            String bookMarkTitle = (String) this.pageNumberStack.pop();
            this.currentPage = this.parsePage(bookMarkTitle);
        }

        if (this.historyStack.size() > 0) {
            String pageId = (String) this.historyStack.pop();
            if (this.pageNumberStack.size() > 0) {
                previousPage = (String) this.pageNumberStack.peek();
            }

            this.navigateToPage(pageId, this.currentPage);
            if (previousPage != null) {
                this.currentPage = this.parsePage(previousPage);
                this.goBackText = String.format(this.getContext().getString(R.string.go_back_to_page_lable), new Object[]{String.valueOf(this.toDisplayPage(this.currentPage - 1))});
            }

            if (this.historyStack.size() == 0) {
                this.backButton.setVisibility(View.INVISIBLE);
            }

            this.backButton.playSoundEffect(0);
        }
    }

    /**
     * Only logs. Setting a click listener makes the background clickable, so taps on it stop
     * there.
     */
    private static void onBackgroundClick(View v) {
        if (DebugFlags.enabled) {
            Log.d("AddOnScrubber", "onClick: mScrubberBackground");
        }

    }

    /**
     * Does nothing while detached, so onAttachedToWindow renders it again. A page beyond pageCount
     * schedules a recount in one second, cancelling any earlier one. Otherwise it shows page,
     * total and percent: page 50 of 200 gives 25%. With pageCount 0, any page above 0 takes the
     * recount path.
     */
    private void setProgressInfoText(final int currentPage) {
        if (this.isAttachedToWindow()) {
            if (currentPage > this.pageCount) {
                if (this.progressInfoHandler == null) {
                    this.progressInfoHandler = new Handler(Looper.getMainLooper());
                } else {
                    this.progressInfoHandler.removeCallbacksAndMessages(null);
                }

                this.progressInfoHandler.postDelayed(() -> {
                    this.adjustPageCount(currentPage);
                }, 1000L);
            } else {
                int percent = this.pageCount != 0 ? currentPage * 100 / this.pageCount : 0;
                Log.d("AddOnScrubber", "currentPage = " + currentPage + ", mPageCount = " + this.pageCount);
                this.pageInfoScrubber.setText(String.format(this.getContext().getString(R.string.epub_book_of), new Object[]{currentPage, this.pageCount, percent}));
            }
        }
    }

    /**
     * One-shot: the pending text is consumed, so a later call changes nothing until pushHistory,
     * onBackClick or restoreHistory sets new text.
     */
    private void showGoBackText() {
        if (this.goBackText != null) {
            this.backButton.setText(this.goBackText);
            this.backButton.setContentDescription(this.goBackText);
            this.backButton.setVisibility(View.VISIBLE);
            this.goBackText = null;
        }

    }

    /**
     * Copies the old drawable's bounds onto the new one so it draws at the same size before the
     * next layout.
     */
    protected void setSeekBarType(boolean isRightToLeftBook) {
        Rect bounds;
        if (isRightToLeftBook) {
            bounds = this.seekBar.getProgressDrawable().getBounds();
            this.seekBar.setProgressDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.bn_scrubber_progress_rtl_dark, (Resources.Theme) null));
            this.seekBar.getProgressDrawable().setBounds(bounds);
        } else {
            bounds = this.seekBar.getProgressDrawable().getBounds();
            this.seekBar.setProgressDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.bn_scrubber_progress_dark, (Resources.Theme) null));
            this.seekBar.getProgressDrawable().setBounds(bounds);
        }

    }

    /**
     * The buy text takes the slot of the pages-left label, or of pdfPagesInfo in the page-only
     * layout. Its click opens product details using the cover URL for deferred books and the
     * product id otherwise.
     */
    protected void setBuyButtonVisibility(boolean visible) {
        if (visible) {
            if (this.hasPageOnlyLayout()) {
                if (this.pdfPagesInfo != null) {
                    this.pdfPagesInfo.setVisibility(View.GONE);
                }
            } else {
                this.pagesLeftScrubber.setVisibility(View.GONE);
            }

            this.buyText.setVisibility(View.VISIBLE);
            this.buyText.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String pid = null;
                    if (BookState.getInstance().getBookDna() == DebugFlags.BookType.DEFERRED_BOOK) {
                        pid = BookState.getInstance().getCoverUrl();
                    } else {
                        pid = BookState.getInstance().getProductId();
                    }

                    if (DebugFlags.enabled) {
                        Log.d("AddOnScrubber", "onClick: launchDetailsActivity: " + pid);
                    }

                    LaunchUtils.showProductDetails(AddOnScrubber.this.getContext(), pid, null);
                }
            });
        } else {
            if (this.hasPageOnlyLayout()) {
                if (this.pdfPagesInfo != null) {
                    this.pdfPagesInfo.setVisibility(View.VISIBLE);
                }
            } else {
                this.pagesLeftScrubber.setVisibility(View.VISIBLE);
            }

            this.buyText.setVisibility(View.GONE);
        }

    }

    /**
     * True for PDF and DRP books on EPD devices. These use the single pdfPagesInfo label and skip
     * the percent text.
     */
    private boolean hasPageOnlyLayout() {
        return EpdUtils.isEpd() && (BookState.getInstance().isPdfBook() || BookState.getInstance().isDrp());
    }

    protected void onScrubberReady() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching renders the labels again, since setProgressInfoText skips its work while
        // detached.
        this.currentPageView.setText(String.valueOf(this.seekBar.getProgress() + 1));
        if (!this.hasPageOnlyLayout()) {
            this.setProgressInfoText(this.seekBar != null ? this.seekBar.getProgress() + 1 : 0);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending recount so none runs after the view leaves the window.
        if (this.progressInfoHandler != null) {
            this.progressInfoHandler.removeCallbacksAndMessages(null);
            this.progressInfoHandler = null;
        }

    }

    /**
     * Appends to any entries already staged rather than replacing them. restoreHistory moves them
     * onto the stack.
     */
    public void setHistory(ArrayList<String> h) {
        if (this.history == null) {
            this.history = new ArrayList();
        }

        for (int i = 0; i <= h.size() - 1; ++i) {
            this.history.add(h.get(i));
        }

    }

    /**
     * Must match setHistory's list entry for entry, because restoreHistory pairs the two by index.
     */
    public void setPageNumberHistory(ArrayList<String> p) {
        if (this.pageNumberHistory == null) {
            this.pageNumberHistory = new ArrayList();
        }

        for (int i = 0; i <= p.size() - 1; ++i) {
            this.pageNumberHistory.add(p.get(i));
        }

    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        this.pageChangedListener = listener;
    }

    /**
     * Sets the seek maximum to pageCount itself, where resetScrubber uses pageCount - 1. It clears
     * both stacks but leaves any pending go-back text.
     */
    public void setScrubberMax(int pageCount) {
        this.pageCount = pageCount;
        Log.d("AddOnScrubber", "setScrubberMax mPageCount = " + this.pageCount);
        this.seekBar.setMax(this.pageCount);
        this.historyStack.clear();
        this.pageNumberStack.clear();
    }

    /**
     * Receives one-based page numbers from drags, accessibility progress changes and DRP back
     * navigation.
     */
    public interface OnPageChangedListener {
        void onPageChanged(int p);
    }
}

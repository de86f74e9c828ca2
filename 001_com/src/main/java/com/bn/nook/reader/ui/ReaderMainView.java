/*
 * Overlays the reader page with text selection. Touch callbacks record the touch position, scales
 * and mode flags, then post command messages to UiHandler. The handler asks the reader engine for
 * word, line or link boxes, stores the selection corners and line heights, and fills the box lists
 * that dispatchDraw paints over the child views. Coordinates move between view pixels and engine
 * space through getTransformedX/Y and getReTransformedX/Y, using mDelta and the scales set on long
 * press or tap. Menu callbacks read these same fields to look up, copy, share, find, note or
 * highlight the selection. After onDestroy most fields are null, so clearAllHighlightSelection
 * returns at once.
 */
package com.bn.nook.reader.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.dictionary.EpdMiniLookupView;
import com.bn.nook.dictionary.LookupActionInterface;
import com.bn.nook.dictionary.LookupEpub;
import com.bn.nook.dictionary.LookupFullDefinitionActivity;
import com.bn.nook.dictionary.MiniLookupView;
import com.lorvoro.app.lib.R;
import com.draverel.util.AdobeNativeInterface;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.addons.scrub.AddOnScrub;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.curlOGL.CurlManager;
import com.bn.nook.reader.lib.enhanced.ReaderVideoView;
import com.bn.nook.reader.interfaces.EpubVideoInterface;
import com.bn.nook.reader.interfaces.HighlightMenuActionInterface;
import com.bn.nook.reader.interfaces.PageInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.ReaderSettings;
import com.bn.nook.reader.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.Note;
import com.bn.nook.reader.common.swipe.SwipeGallery;
import com.bn.nook.reader.lib.ui.highlight.HighlightHandleView;
import com.bn.nook.reader.lib.ui.highlight.HighlightHandleView.HandleType;
import com.bn.nook.reader.ui.highlight.HighlightMenuView;
import com.bn.nook.reader.util.Helper;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.reader.lib.util.TouchHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.epdcommon.EpdDelaySettings;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.app.AlertDialog;

import java.util.ArrayList;

/**
 * Implements LookupActionInterface so that the mini lookup views built here can call back into
 * processOnDictionaryButtonClick with this view.
 */
public class ReaderMainView extends RelativeLayout implements LookupActionInterface {
    private static final String TAG =
            ReaderMainView.class.getSimpleName();

    /**
     * Command codes for UiHandler. handleMessage copies each one into mUICommand.
     * SHOW_HIGHLIGHT_CMD and HIGHLIGHT_WORD_CMD each carry two kinds of message: a drag update
     * whose Bundle holds "delta", or a popup request whose obj is a Boolean.
     */
    private static final int SHOW_HIGHLIGHT_CMD = 101;
    private static final int HIGHLIGHT_WORD_CMD = 102;
    private static final int LINK_NAVIGATION_CMD = 103;
    private static final int HIGHLIGHT_URL_LINK_CMD = 104;
    private static final int HIGHLIGHT_SECECTION_CMD = 105;
    private static final int CLEAR_HIGHLIGHT_CMD = 107;

    /**
     * Holds the last command UiHandler handled. It is -1 after construction and for unknown codes.
     * The lookup, find, note and highlight callbacks branch on it to choose word corners or
     * selection corners.
     */
    private int mUICommand;
    /**
     * Assigned only by the one-argument constructor, after the two-argument one has run. Because
     * it is created there after the main-thread check, it is bound to the main looper.
     */
    private UiHandler mHandler;
    /**
     * The note dialog used when notes are not edited in an activity. onStop saves its annotation
     * and onConfigurationChanged rebuilds it.
     */
    private android.app.AlertDialog mNoteDialog;
    private ReaderActivity mReaderActivity;
    private MiniLookupView mMiniLookupView;
    /**
     * The start and end selection handles are children of this view. They are placed through left
     * and top margins in their RelativeLayout.LayoutParams, which layoutHandles writes.
     */
    private HighlightHandleView mStartHandle;
    private HighlightHandleView mEndHandle;
    private RelativeLayout.LayoutParams mStartLp;
    private RelativeLayout.LayoutParams mEndLp;

    /**
     * Cached by getStatusBarHeight on its first call while the status bar is shown.
     */
    private View mDecorView;

    /**
     * The factor from view pixels to engine coordinates, set on each long press and single tap.
     * Engine x is (view x minus mDelta.x) times mXScale. Both factors stay 1.0 until the first
     * such gesture.
     */
    private float mXScale = 1.0f;
    private float mYScale = 1.0f;

    /**
     * Compared against Gravity.TOP when the popups choose whether their pointer points down. In
     * the code shown, only the constructor assigns it, with 0.
     */
    private int mMiniLookupGravity;

    /**
     * The pixel heights of the first and last selected lines. Both start at 87 and are replaced
     * from word or line boxes. They size the handles and move probe points half a line inward, so
     * the engine lands inside the right line.
     */
    private double mLineHeightStart;
    private double mLineHeightEnd;

    /**
     * The main_reader_layout child found after inflation. It holds video views.
     */
    private ViewGroup mLayout;
    private HighlightMenuView mHighlightMenu;
    private PopupWindow mHighlightsPopup;
    private PopupWindow mChickletPopup;
    private TextView mZoomBubble;
    private int mZoomBubbleHorizontalPadding;
    private RelativeLayout.LayoutParams mZoomBubbleLp;

    /**
     * mElements holds selection, speech or lookup boxes. mLinkElements holds boxes for a pressed
     * link. dispatchDraw paints link boxes only while mElements is empty.
     */
    private ArrayList<ShapeDrawable> mElements;
    private ArrayList<ShapeDrawable> mLinkElements;
    /**
     * A single shape that dispatchDraw paints only in word mode with both lists empty. onPage
     * resets its bounds to empty.
     */
    private ShapeDrawable mDrawable;
    private ShapeDrawable mLinkDrawable;
    private SwipeGallery mSwipeLayout;
    /**
     * The selection corners in view pixels. Start is the top-left of the first selected line and
     * end is the bottom-right of the last. The drag code moves one of them and leaves the other
     * fixed.
     */
    private double mXStartHL, mYStartHL, mXEndHL, mYEndHL; //set by the long press listener

    /**
     * Raw screen coordinates minus the status bar height. They are refreshed on every touch event,
     * long press and tap.
     */
    private int mXTouchPos; //where the user has initially long pressed
    private int mYTouchPos;

    /**
     * The boxes of the link last examined by linkCount. Its entries are converted in place from
     * engine to view coordinates.
     */
    private double[] mLinkBoxes;
    /**
     * The pan offset passed in by the gestures. The transforms subtract it before scaling, and it
     * stays null until the first long press or tap.
     */
    private PointF mDelta;
    private View mHighlightLinkView;
    /**
     * The number of links on the current page, read from the engine in onPage. linkCount returns
     * -1 at once when it is zero or less.
     */
    private int mLinkCount;

    private HighlightMenuActionInterface mHighlightMenuActionInterface;
    /**
     * Used with mShowToast to throttle the PDF "selection too large" toast. After a toast, the
     * toast is re-armed only when the touch is more than 300 px vertically away from the y where
     * it was last shown.
     */
    private double mToastTriggerTouchPointY;
    /**
     * Chooses which selection end follows the finger: true moves the end corner and false moves
     * the start corner. ACTION_DOWN sets it, and drag updates can flip it.
     */
    private boolean mIsExpandDown;
    /**
     * The corners of the word box from the last long-press word lookup. The menu callbacks use
     * them instead of the selection corners when mUICommand is HIGHLIGHT_WORD_CMD.
     */
    private double mXWordStart;
    private double mYWordStart;
    private double mXWordEnd;
    private double mYWordEnd;
    private boolean mShowToast;
    /**
     * mIsHighlight is the drag-to-extend selection mode entered on lifting a word selection.
     * mIsHighlightWord is the long-press word mode. mIsSoftHyphenatedWord marks a word box of
     * eight values that covers two lines.
     */
    private boolean mIsHighlight;
    private boolean mIsHighlightWord;
    private boolean mIsSoftHyphenatedWord;
    private boolean mIsSpeechHighlight;
    private boolean mIsDestroyed;
    private boolean mIsDictionaryLookupHighlight;
    /**
     * The current selected or looked-up word. Several paths overwrite it: isLink resets it to "",
     * and word lookups refill it from the engine.
     */
    private String mLookupWord;

    /**
     * The up and down arrows inside the shared menu view. Both get the same left margin, and only
     * one is visible at a time.
     */
    private ImageView mPointerUp;
    private ImageView mPointerDown;
    private MarginLayoutParams mLPPointerUp;
    private MarginLayoutParams mLPPointerDown;
    /**
     * Left and top margins for the handles, kept at -1 until a selection is placed. mStartX1 is
     * the right edge of the first box for a soft-hyphenated word and -1 otherwise; the word popup
     * centers on it.
     */
    private int mStartX;
    private int mStartY;
    private int mStartX1;
    private int mEndX;
    private int mEndY;
    /**
     * The annotation shown in the note dialog. onStop saves it, and taps and page keys reset its
     * icon.
     */
    private UGCAnnotation mCurrentAnnotation;
    /**
     * Counts move events between selection updates. Word drags send an update every second move
     * and selection drags send one every move.
     */
    private int mDragCount;
    private RelativeLayout mSpinner;

    /**
     * Delegates inflation and field setup to the two-argument constructor. It then checks for the
     * main thread before making the handler, so all queued commands run on the UI thread.
     */
    public ReaderMainView(ReaderActivity activity) {
        this(activity, null);
        DeviceUtils.throwIfNotMainThread();
        mHandler = new UiHandler();
    }

    /**
     * Only the mini lookup view has lifecycle work. It is skipped when none exists.
     */
    public void onResume() {
        if (mMiniLookupView != null) {
            mMiniLookupView.onResume();
        }
    }

    public void onPause() {
        if (mMiniLookupView != null) {
            mMiniLookupView.onPause();
        }
    }


    /**
     * Returns to the unselected state: it hides handles, bubble, lookup and both popups, empties
     * the boxes and clears all four mode flags. It leaves mLookupWord and the corner fields as
     * they are, so callers such as the lookup callback can still read them afterwards.
     */
    public void clearAllHighlightSelection() {
        Log.d(TAG, "clearAllHighlightSelection: Is destroyed? " + mIsDestroyed);
        // onDestroy sets mIsDestroyed before nulling the lists and drawables. Without this guard
        // the unguarded mLinkElements access below would fail after destruction.
        if (mIsDestroyed) {
            Log.i(TAG, "clearAllHighlightSelection: ReaderMainView is destroyed, do nothing!");
            return;
        }
        if (mStartHandle != null) {
            mStartHandle.setVisibility(View.GONE);
        }
        if (mEndHandle != null) {
            mEndHandle.setVisibility(View.GONE);
        }
        if (mZoomBubble != null) {
            mZoomBubble.setVisibility(View.GONE);
        }
        hideMiniLookupView();
        if (mHighlightsPopup != null && mHighlightsPopup.isShowing()) {
            mHighlightsPopup.dismiss();
        }
        if (mChickletPopup != null && mChickletPopup.isShowing()) {
            mChickletPopup.dismiss();
        }
        if (mElements != null) {
            mElements.clear();
        }
        if (mDrawable != null) {
            mDrawable.setBounds(0, 0, 0, 0);
        }
        // Unlike mElements, these are not null-checked. They are non-null from the constructor
        // until onDestroy, which the guard above already covers.
        mLinkElements.clear();
        mLinkDrawable.setBounds(0, 0, 0, 0);

        // A null rectangle repaints the whole view, so emptied selection and link boxes vanish
        // everywhere. It also brings the link layer to the front.
        invalidateViewForLinkElements(null);
        mIsHighlight = false;
        mIsHighlightWord = false;
        mIsSpeechHighlight = false;
        mIsDictionaryLookupHighlight = false;
        // Hides any soft keyboard attached to this view's window. The flag 0 requests no special
        // hide behavior.
        final InputMethodManager imm =
                (InputMethodManager)mReaderActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Creates the ReaderVideoView for the given video interface.
     */
    public ReaderVideoViewInterface createReaderVideoView(Context context,
                                                          EpubVideoInterface autoSize,
                                                          boolean controller, boolean captionOn,
                                                          boolean controlsOn) {

        Log.d(TAG, " [READER]     [createReaderVideoView] ");

        // The view is returned to the caller, which is responsible for adding it to a layout;
        // removeVideoView takes such views out of mLayout.
        return new ReaderVideoView(context, autoSize, controller, captionOn, controlsOn);
    }

    // ----------------------------------------------------------------------------------
    /*
     * Returns the top of the visible display frame when the status bar is
     * shown, otherwise 0.
     */
    private int getStatusBarHeight() {
        // For example, with the status bar shown and the visible frame starting at y = 24, this
        // returns 24. Touch handlers subtract it from raw y to get view y, and the popups add it
        // back to get screen y.
        int statusBarHeight = 0;

        if (ReaderSettings.getShowStatusBarMode(getContext())) {
            Rect rect = new Rect();
            final Window window = mReaderActivity.getWindow();
            if (mDecorView == null) {
                mDecorView = window.getDecorView();
            }
            // Fills rect with the part of the window not covered by system bars, so rect.top is
            // the height taken above the content.
            mDecorView.getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
        }

        return statusBarHeight;
    }

    /**
     * return the main layout ViewGroup
     */
    public final ViewGroup getLayout() {
        // Returns null after onDestroy.
        return mLayout;
    }

    /**
     * Delegates to the menu's no-argument lookup. That lookup does nothing unless mUICommand is
     * SHOW_HIGHLIGHT_CMD or HIGHLIGHT_WORD_CMD.
     */
    public void processLookupButtonClick() {
        mHighlightMenuActionInterface.processLookupButtonClick();
    }

    /**
     * Re-reads the selected text from the engine and shows the mini lookup for it. The selection
     * corners are converted to engine space, then y is moved half a scaled line inward so each
     * probe falls inside its line. For example, mYStartHL 200, line height 40, mYScale 1.5 and no
     * delta give y1 = 300 + 30 = 330.
     */
    public void processMiniLookupButtonClick() {
        if (mUICommand == SHOW_HIGHLIGHT_CMD || mUICommand == HIGHLIGHT_WORD_CMD) {

            double x1 = getTransformedX(mXStartHL);
            double x2 = getTransformedX(mXEndHL);
            double y1 = getTransformedY(mYStartHL);
            double y2 = getTransformedY(mYEndHL);
            y1 = y1 + (mLineHeightStart * mYScale) / 2;
            y2 = y2 - (mLineHeightEnd * mYScale) / 2;
            String mSLoc = ReaderActivity.getReaderEngine().getSelectionLocation(x1, y1);
            String eLoc = ReaderActivity.getReaderEngine().getSelectionLocation(x2, y2);
            String word = ReaderActivity.getReaderEngine().getText(mSLoc, eLoc);
            Log.d(TAG, "processMiniLookupButtonClick: word = " + word + ", mLookupWord = " + mLookupWord);
            // An empty engine result keeps the previous mLookupWord. This matters because isLink
            // may have set it to "" just before, while the word popup was being shown.
            if (!TextUtils.isEmpty(word) && !word.equals(mLookupWord)) {
                mLookupWord = word;
            }

            if (!TextUtils.isEmpty(mLookupWord)) {
                pauseVideo();
                showMiniLookupView();
                // Pauses any video so the lookup is not covered, then asks the UGC tasks to reload
                // stored lookup words after the view is shown.
                mReaderActivity.getUGCTasks().refreshLookupWordsFromDB();
            }
        }
    }

    public void showMiniLookupView() {

        Log.d(TAG, " [READER] [MINI_LOOKUP WORD] " + mLookupWord);

        // A new lookup view is made on every call. The previous one is paused and removed first.
        if (mMiniLookupView != null) {
            // A fresh lookup view is built on every call. Pausing first stops the old view's work
            // before it is detached.
            mMiniLookupView.onPause();
            removeView(mMiniLookupView);
        }
        // In appliance mode the e-paper variant is used.
        mMiniLookupView =
                EpdUtils.isApplianceMode() ? new EpdMiniLookupView(this) : new MiniLookupView(this);
        mMiniLookupView.onResume();

        Book epubBook = Book.getInstance();

        // Create instances for LookupEpub.
        String[] startloc = new String[1];
        // One-element arrays act as out-parameters. The engine fills index 0 with the first match
        // of the word between the screen start and end, plus its context.
        String[] endloc = new String[1];
        String[] context = new String[1];
        int[] count = new int[1];
        ReaderActivity.getReaderEngine().getMatchesForText(mLookupWord,
                ReaderActivity.getReaderEngine().getScreenStart(),
                ReaderActivity.getReaderEngine().getScreenEnd(), 1, 20, context, startloc, endloc,
                count);
        // The match's bounding boxes serve only to confirm that the word is on screen.
        double box[] =
                ReaderActivity.getReaderEngine().getBoundingBoxes(startloc[0], endloc[0]);
        // When the engine finds no boxes, the method ends here. The new view has then been created
        // and resumed but is neither looked up nor added.
        if (box == null) {
            return;
        }

        // Perform lookup through miniLookup Object.
        LookupEpub lu = new LookupEpub(epubBook.getProductID(), epubBook.getTitle(),
                startloc[0], endloc[0], mLookupWord, context[0],
                epubBook.getCurrentPage(), epubBook.getBookDNA().ordinal(), System.currentTimeMillis());
        // Starts the dictionary lookup for the word, its location range and its context, tagged
        // with the book's product ID, page, book DNA ordinal and the current time.
        mMiniLookupView.performLookup(lu);

        // measure(0, 0) uses UNSPECIFIED specs, which gives a valid measured height for the
        // placement test below before the view is attached.
        if (mMiniLookupView.getParent() == null) {
            mMiniLookupView.measure(0, 0);

        }
        Resources r = getContext().getResources();
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        mMiniLookupView.setVisibility(View.VISIBLE);
        mMiniLookupView.invalidate();

        //determine whether the mini-lookup popup should appear at the top or bottom, depending on space, and then set rules
        if ((mYTouchPos - mMiniLookupView.getMeasuredHeight()) - mHighlightMenu.getMeasuredHeight() > 0) {
            // Placement is at the top when the touch y leaves room for both the lookup view and
            // the highlight menu above it. For example, touch y 900, lookup height 300 and menu
            // height 150 give 450 > 0, so it goes at the top. Otherwise it goes at the bottom with
            // its measured height fixed.
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            // The bottom case pins the height to the measured value instead of WRAP_CONTENT.
            lp.height = mMiniLookupView.getMeasuredHeight() - 0;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        // bringToFront keeps the lookup above the page, handles and bubble, which are also
        // children of this view.
        if (mMiniLookupView.getParent() == null) {
            addView(mMiniLookupView, lp);
            mMiniLookupView.bringToFront();
        }

    }

    /**
     * Opens the full definition screen with only the word. The menu's lookup callback also passes
     * the locations and context.
     */
    public void showFullDefinition(String lookupWordResult) {
        Intent intent = new Intent(getContext(), LookupFullDefinitionActivity.class);
        intent.putExtra("extra_lookup_word", lookupWordResult);
        getContext().startActivity(intent);
    }

    /**
     * Only an attached view is removed and dropped. A view that was created but never added, as
     * when showMiniLookupView returns early, is kept.
     */
    public void hideMiniLookupView() {
        if (null != mMiniLookupView && mMiniLookupView.getParent() != null) {
            removeView(mMiniLookupView);
            mMiniLookupView = null;
        }

    }

    /**
     * @return true if long press has generated highlights
     */
    public boolean isHighlightMode() {
        // Speech and dictionary lookup highlights do not count. isPagingAllowed relies on this.
        return (mIsHighlight || mIsHighlightWord);
    }

    /**
     * Pauses video on the page shown, if it has any. Lookups, notes, sharing and long presses call
     * it so that the video does not play under their views.
     */
    public void pauseVideo() {

        PageInterface videoPage = null;

        final NavigationManager navMan = mReaderActivity.getNavigationManager();
        if (navMan == null) {
            return;
        }

        // In curl animation mode the navigation manager is cast to CurlManager. Its synced curl
        // view gives the page index whose video page is checked.
        if (mReaderActivity.isCurlAnimationEnabled()) {
            final CurlManager curlManager = (CurlManager)navMan;
            final int pageIndex = curlManager.getCurlViewSynced().getPageIndex();
            final PageInterface pageWrapper = navMan.getVideoPageWrap(pageIndex);
            videoPage = pageWrapper;
        } else {
            videoPage = navMan.getVideoPage();
        }

        // A missing page or a page without video ends the method quietly.
        if (videoPage == null || !videoPage.hasVideo()) {
            return;
        }

        videoPage.pauseVideo();

    }

    /**
     * Dictionary button clicks from the lookup view go through the same menu lookup path.
     */
    @Override
    public void processOnDictionaryButtonClick() {
        Log.v(TAG, " [READER]     Process On Dictionary Button click - stubbed");
        processLookupButtonClick();
    }

    // ----------------------------------------------------------------------------------
    /**
     * Handler for touch event
     * 
     * @param v
     *            The view the motion take place in
     * @param event
     *            The current motion event
     * @param delta
     *            The adjustment for the current translating value, since the
     *            view is supposed to stay put.
     * @return true / false for the handler to consume
     */
    public boolean processOnTouchEvent(View v, MotionEvent event, PointF delta) {
        // Every path returns true, so all events are consumed. Only the word and selection modes
        // change state; other events only update the stored touch position.
        int action = event.getAction();
        Log.e(TAG, "touch type " + event.getToolType(0) + " " + action);
        // Stored in the same view coordinates as the long press. The handler reads these fields
        // when it processes the drag commands posted below.
        mXTouchPos = Math.round(event.getRawX());
        mYTouchPos = Math.round(event.getRawY()) - getStatusBarHeight();

        // While a long-press word is held, every second move re-sends the word command, so the
        // word under the finger is looked up again.
        if (mIsHighlightWord && action == MotionEvent.ACTION_MOVE) {
            mDragCount++;
            if (mDragCount > 1) {
                sendHighlightWordMsg(delta);
                mDragCount = 0;
            }
        } else if (mIsHighlight && action == MotionEvent.ACTION_DOWN) {
            // On touch down in selection mode, this block decides which end the finger will drag.
            // In two-page mode a touch on the other half from the selection start sets the
            // direction directly: end if the start is on the left, start if it is on the right.
            boolean isExpandHighlightSelection = false;
            if (is2PageMode()) {
                final int screenCenterX = ReaderCommonUIUtils.getRealScreenWidth() / 2;

                if (mXStartHL <= screenCenterX) {
                    if (mXTouchPos <= screenCenterX) {
                        isExpandHighlightSelection = true;
                    } else {
                        mIsExpandDown = true;
                    }
                } else {
                    if (mXTouchPos > screenCenterX) {
                        isExpandHighlightSelection = true;
                    } else {
                        mIsExpandDown = false;
                    }
                }
            } else {
                isExpandHighlightSelection = true;
            }
            if (isExpandHighlightSelection) {
                // Single-line selection with the touch on that line but outside its x range:
                // touching left of the start moves the start, anywhere else moves the end.
                if (((mYEndHL - mYStartHL) <= Math.max(mLineHeightStart, mLineHeightEnd)
                                && (mYTouchPos >= mYStartHL && mYTouchPos <= mYEndHL))
                        && !(mXTouchPos >= mXStartHL && mXTouchPos < mXEndHL)) {

                    if (mXTouchPos < mXStartHL) {
                        mIsExpandDown = false;
                    } else {
                        mIsExpandDown = true;
                    }
                } else if (((mYEndHL - mYStartHL) <= Math.max(mLineHeightStart, mLineHeightEnd)
                                && (mYTouchPos >= mYStartHL && mYTouchPos <= mYEndHL))
                        && (mXTouchPos >= mXStartHL && mXTouchPos < mXEndHL)) {

                    // Single-line selection with the touch inside it: the closer end by x moves.
                    // For example, start 100, end 300, touch 180 gives 80 <= 120, so the start
                    // moves.
                    if (Math.abs(mXStartHL - mXTouchPos) <= Math.abs(mXEndHL - mXTouchPos)) {
                        mIsExpandDown = false;
                    } else {
                        mIsExpandDown = true;
                    }
                } else if ((mYEndHL - mYStartHL) > Math.max(mLineHeightStart, mLineHeightEnd)
                        && ((mYTouchPos >= mYStartHL && mYTouchPos <= mYEndHL)
                                && (mYTouchPos < mYStartHL + mLineHeightStart
                                        || mYTouchPos > mYEndHL - mLineHeightEnd))) {

                    // Multi-line selection with the touch in the first line's band moves the
                    // start. A touch in the last line's band moves the end.
                    if (mYTouchPos < mYStartHL + mLineHeightStart) {
                        mIsExpandDown = false;
                    } else {
                        mIsExpandDown = true;
                    }
                } else if ((mYEndHL - mYStartHL) > Math.max(mLineHeightStart, mLineHeightEnd)
                        && ((mYTouchPos >= mYStartHL && mYTouchPos <= mYEndHL)
                                && (mYTouchPos >= mYStartHL + mLineHeightStart
                                        && mYTouchPos <= mYEndHL - mLineHeightEnd))) {

                    // Touch on a middle line: the corner nearer in straight-line distance moves.
                    // For example, start (100, 200), end (400, 600), touch (150, 300) gives about
                    // 112 versus about 390, so the start moves.
                    if (Math.hypot(Math.abs(mXStartHL - mXTouchPos),
                            Math.abs(mYStartHL - mYTouchPos)) <= Math.hypot(
                            Math.abs(mXEndHL - mXTouchPos), Math.abs(mYEndHL - mYTouchPos))) {
                        mIsExpandDown = false;
                    } else {
                        mIsExpandDown = true;
                    }
                } else {
                    // Touch outside the selection's vertical span: above the start moves the
                    // start, anything else moves the end.
                    if (mYTouchPos < mYStartHL) {
                        mIsExpandDown = false;
                    } else {
                        mIsExpandDown = true;
                    }
                }
            }
        } else if (mIsHighlight && action == MotionEvent.ACTION_MOVE) {
            // In selection mode every move sends an update, since the count is at least 1 after
            // the increment. The menu and lookup are hidden so they do not cover the moving
            // selection.
            mDragCount++;
            if (mChickletPopup != null && mChickletPopup.isShowing()) {
                mChickletPopup.dismiss();
            }
            hideMiniLookupView();
            if (mDragCount > 0) {
                sendHighlightMsg(delta);
                mDragCount = 0;
            }
        } else if (mIsHighlightWord && action == MotionEvent.ACTION_UP) {
            // Lifting a word selection enters drag-select mode and enables lookup.
            mIsHighlightWord = false;
            mIsHighlight = true;
            mHighlightMenu.enableLookupButton(true);

            // If word is empty clear the selection menu.
            Log.d(TAG, "processOnTouchEvent: mLookupWord = " + mLookupWord);
            if (TextUtils.isEmpty(mLookupWord)) {
                // Passes add-on message code 7, as onLongPress and onFling also do, and then
                // leaves selection mode.
                mReaderActivity.getAddOnManager().handleMessage(7);
                mIsHighlight = false;
                sendClearHighlightMsg();
            } else {
                // Enable share button only for shareable, non-sideloaded, non-deferred books.
                if (Helper.isShareable(Book.getInstance().getProductID())
                        && !CommonLaunchUtils.isSocialRestrictedBasic(mReaderActivity)
                        && Book.getInstance().getBookDNA() != Constants.BookDNA.SIDELOADED_BOOK
                        && Book.getInstance().getBookDNA() != Constants.BookDNA.DEFERRED_BOOK) {
                    // Sharing also needs the product checks in processShareButtonClick, which
                    // ignores books whose ID is not all digits.
                    mHighlightMenu.enableShareButton(true);
                } else {
                    mHighlightMenu.enableShareButton(false);
                }
                // A TRUE popup request goes out as HIGHLIGHT_WORD_CMD. The handler then shows the
                // menu centered on the word and opens the mini lookup.
                sendCheckletPopupMessage(true);
                mZoomBubble.setVisibility(View.GONE);
            }

        } else if (mIsHighlight && action == MotionEvent.ACTION_UP) {
            // Lifting after a selection drag keeps selection mode and asks for the menu through
            // SHOW_HIGHLIGHT_CMD with FALSE, which anchors it at the start handle.
            mIsHighlightWord = false;
            mIsHighlight = true;
            mHighlightMenu.enableLookupButton(true);
            updateQuickDictionaryView();
            sendCheckletPopupMessage(false);
            mZoomBubble.setVisibility(View.GONE);
        }  

        return true;

    }

    public void removeVideoView(View video) {
        mLayout.removeView(video);
    }

    // ----------------------------------------------------------------------------------

    public void sendClearHighlightMsg() {
        // Clears the boxes at once so the next draw shows none. The full cleanup runs later in the
        // handler, after any messages already queued.
        if (mZoomBubble != null) {
            mZoomBubble.setVisibility(GONE);
        }
        if (mElements != null) {
            mElements.clear();
        }

        Message m = Message.obtain();
        if (m != null) {
            m.what = CLEAR_HIGHLIGHT_CMD;
        }

        Handler handler = mHandler;
        if (handler != null) {
            // Drops any clear still pending, so repeated calls queue one clear only.
            handler.removeMessages(CLEAR_HIGHLIGHT_CMD);
            handler.sendMessage(m);
        }
    }

    // ----------------------------------------------------------------------------------

    public void sendHighlightSelectionMsg(double selections[]) {
        // Sends speech highlight boxes, flat groups of four values, under the key "xy". The
        // handler draws them through addSpeechHighlightBoxes.
        Message m = android.os.Message.obtain();

        Bundle bundle = new Bundle();
        m.what = HIGHLIGHT_SECECTION_CMD;

        bundle.putDoubleArray("xy", selections);
        m.setData(bundle);

        // Emptying the list here means the current selection boxes disappear on the next draw,
        // even before the handler runs.
        mElements.clear();

        mHandler.removeMessages(HIGHLIGHT_SECECTION_CMD);
        mHandler.sendMessage(m);
        mDragCount = 0;
    }

    /**
     * Safe to call from any thread because the change is posted to the UI thread. The value goes
     * to setBackgroundResource, so it must be a resource id, not an ARGB value.
     */
    public void setBackgroundThemeColor(final int color) {
        mReaderActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBackgroundResource(color);
            }
        });
    }

    /**
     * The local mDrawable is a new shape added to mElements; the field of the same name is not
     * touched. Only a full-width strip from y1 to y2 is repainted. For example, a box (120, 300,
     * 400, 340) repaints (0, 300, viewportWidth, 340).
     */
    private void addHighlightBoxes(int x1, int y1, int x2, int y2) {

        ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
        mDrawable.getPaint().setColor(0x8864DEFF);
        mDrawable.setBounds(x1, y1, x2, y2);
        mElements.add(mDrawable);

        invalidate(new Rect(0, y1, mReaderActivity.getViewportWidth(), y2));
    }

    /**
     * Positions both handles from the first and last box. The start handle is centered on the
     * first box's left edge and the end handle on the last box's right edge, both at their box
     * tops. For example, left 120 and handle width 40 give mStartX 100. With no boxes all
     * positions stay unchanged.
     */
    private void setHighlightCoords() {
        Log.d(TAG, "setHighlightCoords: mElements.size() = " + mElements.size() + ", mIsSoftHyphenatedWord = " + mIsSoftHyphenatedWord);
        if (mElements.size() > 0) {
            Rect first = mElements.get(0).getBounds();
            Rect last = mElements.get(mElements.size() - 1).getBounds();

            int startHandleX = first.left;
            int startHandleY = first.top;
            int startHandleX1 = first.right;


            int endHandleX = last.right;
            int endHandleY = last.top;

            mStartX = startHandleX - mStartHandle.getMeasuredWidth() / 2;
            mStartY = startHandleY;

            if (mIsSoftHyphenatedWord) {
                mStartX1 = startHandleX1;
            } else {
                mStartX1 = -1;
            }

            mEndX = endHandleX - mEndHandle.getMeasuredWidth() / 2;
            mEndY = endHandleY;
        }
    }

    /**
     * Used for single-box words. It reads the highlighted word from the engine and does nothing
     * for empty, blank or soft-hyphenated words. Both handles sit on the word's top line, and the
     * box and zoom bubble follow.
     */
    private void addHighlightHandles(int x1, int y1, int x2, int y2) {
        mLookupWord = ReaderActivity.getReaderEngine().getHighlightedWord();
        if (!TextUtils.isEmpty(mLookupWord) && mLookupWord.trim().length() > 0 && !mIsSoftHyphenatedWord) {
            int startHandleX = x1;
            int startHandleY = y1;
            int endHandleX = x2;
            int endHandleY = y1;
            mStartX = startHandleX - mStartHandle.getMeasuredWidth() / 2;
            this.mStartY = startHandleY;
            mEndX = endHandleX - mEndHandle.getMeasuredWidth() / 2;
            mEndY = startHandleY;

            mStartHandle.setHandleHeight((int) mLineHeightStart);
            mStartHandle.setVisibility(VISIBLE);
            mEndHandle.setHandleHeight((int) mLineHeightEnd);
            mEndHandle.setVisibility(VISIBLE);

            // The handle margins are applied before the boxes are rebuilt. dispatchDraw applies
            // them again on every draw that has boxes.
            layoutHandles();
            mElements.clear();

            // draw the selection box
            addHighlightBoxes(x1, y1, x2, y2);

            // show the zoom bubble
            showZoomBubble(x1, y1, x2, y2);
        }
    }

    /**
     * Used for soft-hyphenated words, whose box array holds two four-value boxes. Handles are
     * placed from the first and last drawn box through setHighlightCoords, and the bubble is
     * centered on the first box (values 0 to 3).
     */
    private void addHighlightHandlesForSHYWords(double boxes[]) {
        int startHandleX = (int) boxes[0];
        int startHandleY = (int) boxes[1];
        int endHandleX = (int) boxes[2];
        int endHandleY = (int) boxes[3];
        mLookupWord =
                ReaderActivity.getReaderEngine().getHighlightedWord();
        if (!TextUtils.isEmpty(mLookupWord) && !TextUtils.isEmpty(mLookupWord.trim())) {
            // Skipped when the engine's word contains a line break.
            if (mIsSoftHyphenatedWord && !mLookupWord.contains("\n")) {

                mStartHandle.setHandleHeight((int) mLineHeightStart);
                mEndHandle.setHandleHeight((int) mLineHeightEnd);

                mElements.clear();

                // draw the selection box
                int i = 0;
                while (i < boxes.length) {
                    // Java evaluates the arguments left to right, so the four increments read x1,
                    // y1, x2, y2 of each box in order. The array length must be a multiple of
                    // four.
                    addHighlightBoxes((int) boxes[i++], (int) boxes[i++],
                             (int) boxes[i++], (int) boxes[i++]);
                }

                setHighlightCoords();
                layoutHandles();

                // show the zoom bubble
                showZoomBubble(startHandleX, startHandleY, endHandleX, endHandleY);
            }
        }
    }

    /**
     * Draws the boxes of a lookup or of highlight ranges, given as flat groups of four. It hides
     * the handles and sets the flag that makes long press ignore input until a clear. Repainting
     * runs from the top down to the lowest box bottom: bottoms 340 and 380 give a region down to
     * 380.
     */
    public void addHighlightBoxesForDictionaryLookup(double boxes[]) {
        mElements.clear();

        mIsDictionaryLookupHighlight = true;

        int addn = 4;
        int maxY2 = 0;
        // boxes.length must be a multiple of four, or the last group's reads go past the end.
        for (int i = 0; i < boxes.length; i += addn) {
            int x1 = (int) boxes[i + 0];
            int y1 = (int) boxes[i + 1];
            int x2 = (int) boxes[i + 2];
            int y2 = (int) boxes[i + 3];

            if (y2 > maxY2)
                maxY2 = y2;

            ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());

            mDrawable.getPaint().setColor(0x88FFEB2A);
            mDrawable.setBounds(x1, y1, x2, y2);
            mElements.add(mDrawable);
        }

        mStartHandle.setVisibility(View.GONE);

        mEndHandle.setVisibility(View.GONE);

        Log.d(TAG, "addHighlightBoxesForDictionaryLookup: maxY2 = " + maxY2);

        invalidate(new Rect(0, 0, ReaderCommonUIUtils.getScreenWidth(), maxY2));
        invalidate(new Rect(0, 0, mReaderActivity.getViewportWidth(), maxY2));
    }

    private void addSpeechHighlightBoxes(double boxes[]) {
        // Replaces all boxes with the speech boxes and sets mIsSpeechHighlight, which
        // clearAllHighlightSelection resets. maxY2 is only logged here because the whole view is
        // repainted.
        mElements.clear();

        mIsSpeechHighlight = true;

        int addn = 4;
        int maxY2 = 0;
        for (int i = 0; i < boxes.length; i += addn) {
            int x1 = (int) boxes[i + 0];
            int y1 = (int) boxes[i + 1];
            int x2 = (int) boxes[i + 2];
            int y2 = (int) boxes[i + 3];

            if (y2 > maxY2)
                maxY2 = y2;

            ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());

            mDrawable.getPaint().setColor(0x88FFEB2A);
            mDrawable.setBounds(x1, y1, x2, y2);
            mElements.add(mDrawable);
        }

        Log.d(TAG, " [READER] [ADD SPEECH HIGHLIGHT BOXES ] maxY2 = " + maxY2);

        invalidate();
    }

    // Returns the index of the highlight covering both selection ends, or -1.
    private int getAnnotationIndex() {
        // Both selection corners are converted to engine space and probed for an existing
        // highlight. Only the signs of the two indices are compared; when both ends hit, the
        // start's index is returned.
        int columnIndex1 = -1;
        int columnIndex2 = -1;
        double xStartHighlight = mXStartHL;
        double xEndHighlight = mXEndHL;
        columnIndex1 = ReaderActivity.getReaderEngine().getHighlightIndexAt(
                getTransformedX(xStartHighlight), getTransformedY(mYStartHL));
        columnIndex2 = ReaderActivity.getReaderEngine().getHighlightIndexAt(
                getTransformedX(xEndHighlight), getTransformedY(mYEndHL));

        return (columnIndex1 >= 0 && columnIndex2 >= 0) ? columnIndex1 : -1;
    }

    private double[] getHighlightBox() {
        // Returns the selection corners in view coordinates, with each y moved half a line inward.
        // For example, mYStartHL 200 and line height 40 give 220. Callers convert the result to
        // engine space before using it.
        double xStartHighlight = mXStartHL;
        double xEndHighlight = mXEndHL;

        double box[] =
                new double[] {
                        xStartHighlight, mYStartHL + (mLineHeightStart) / 2,
                        xEndHighlight, mYEndHL - (mLineHeightEnd) / 2 };
        return box;
    }

    // --------------------------------------------------------------------------------------------
    //
    private void highlightLink(int x1, int y1, int x2, int y2) {
        // Adds one link box and repaints its full-width strip. That helper also keeps the link
        // layer in front.
        ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
        mDrawable.getPaint().setColor(0x88BBBBBB);
        mDrawable.setBounds(x1, y1, x2, y2);
        mLinkElements.add(mDrawable);
        invalidateViewForLinkElements(new Rect(0, y1, mReaderActivity.getViewportWidth(), y2));
    }

    private void highlightLinkURL(final String url) {
        // Replaces the link boxes with those of the URL, converted in place to view coordinates.
        // With no boxes from the engine, the list is only emptied and nothing is repainted.
        double links[] = ReaderActivity.getReaderEngine().getLinkURLBoundingBox(url);
        mLinkElements.clear();
        if (links != null) {
            for (int i = 0; i < links.length; i += 4) {
                links[i + 0] = getReTransformedX(links[i + 0]);
                links[i + 1] = getReTransformedY(links[i + 1]);
                links[i + 2] = getReTransformedX(links[i + 2]);
                links[i + 3] = getReTransformedY(links[i + 3]);

                highlightLink((int) links[i], (int) links[i + 1], (int) links[i + 2],
                        (int) links[i + 3]);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    private void invalidateViewForLinkElements(Rect rect) {

        // Keep the link highlight layer on top before redrawing
        if (mHighlightLinkView != null) {
            // Raised before the repaint so the link layer stays in front of the page children.
            mHighlightLinkView.bringToFront();
        }

        if (rect == null) {
            invalidate();
        } else {
            invalidate(rect);
        }

    }

    // --------------------------------------------------------------------------------------------
    //
    public ReaderMainView(ReaderActivity context, AttributeSet attrs) {
        // Inflation must come first, because the layout, swipe view, zoom bubble and link view are
        // found in the inflated tree. The handles are added after it, so they end up as later
        // children. The layout chosen depends on curl animation mode, and otherwise on whether the
        // book is a PDF.
        super(context, attrs);
        mReaderActivity = context;
        Log.d(TAG, "constructor: isCurlAnimationEnabled? " + mReaderActivity.isCurlAnimationEnabled());

        if (mReaderActivity.isCurlAnimationEnabled()) {

            View.inflate(getContext(), R.layout.readerogl2curllayout, this);

        } else {
            // PDF and non PDF books use different reader layout files
            if (Book.getInstance().isPDF()) {
                View.inflate(getContext(), R.layout.readerlayoutpdf, this);
            } else {
                View.inflate(getContext(), R.layout.readerlayout, this);
            }
        }

        // These line heights must be set before initHandles, which sizes both handles from them.
        mLineHeightStart = 87; // default logical value
        mLineHeightEnd = 87;

        mElements = new ArrayList<ShapeDrawable>();
        mLinkElements = new ArrayList<ShapeDrawable>();
        mDrawable = new ShapeDrawable(new RectShape());
        mLinkDrawable = new ShapeDrawable(new RectShape());
        mDrawable.getPaint().setColor(0x8864DEFF);
        mLinkDrawable.getPaint().setColor(0x88BBBBBB);

        mLayout = (ViewGroup)findViewById(R.id.main_reader_layout);
        mSwipeLayout = (SwipeGallery)findViewById(R.id.sliding_view);
        mHighlightLinkView = findViewById(R.id.highlight_link_view);

        initHighlightMenuView();
        initZoomBubbles();
        initHandles();

        // Position fields start at -1 and mUICommand at -1, which disables the menu lookup, find
        // and mini lookup until a word or selection command has run.
        mIsDestroyed = false;

        mMiniLookupGravity = 0;
        mStartX = -1;
        mStartY = -1;
        mStartX1 = -1;
        mEndX = -1;
        mEndY = -1;
        mUICommand = -1;
    }

    private void initHandles() {
        // measure(0, 0) gives the handles a measured width right away, which the centering in
        // setHighlightCoords and addHighlightHandles subtracts.
        mStartHandle = new HighlightHandleView(getContext(), (int) mLineHeightStart,
                HandleType.START);
        mStartHandle.measure(0, 0);
        mEndHandle =
                new HighlightHandleView(getContext(), (int) mLineHeightEnd, HandleType.END);
        mEndHandle.measure(0, 0);
        // Removes each handle from any former parent first, because addView throws when a view
        // already has one.
        Helper.removeFromParent(mReaderActivity, mStartHandle);
        Helper.removeFromParent(mReaderActivity, mEndHandle);

        addView(mStartHandle);
        addView(mEndHandle);
        mStartHandle.setVisibility(GONE);
        mEndHandle.setVisibility(GONE);
    }

    private void layoutHandles() {
        // Copies the stored positions into each handle's left and top margins. The casts rely on
        // the handles having been added to this RelativeLayout.
        mStartLp =
                (android.widget.RelativeLayout.LayoutParams)mStartHandle.getLayoutParams();
        mStartLp.leftMargin = mStartX;
        mStartLp.topMargin = mStartY;
        mStartHandle.setLayoutParams(mStartLp);

        mEndLp = (android.widget.RelativeLayout.LayoutParams)mEndHandle.getLayoutParams();
        mEndLp.leftMargin = mEndX;
        mEndLp.topMargin = mEndY;
        mEndHandle.setLayoutParams(mEndLp);
    }

    private void initHighlightMenuView() {

        // Builds the callbacks behind the highlight menu's buttons. Each one works from the shared
        // selection fields, the word fields or a given annotation. The menu view is created once
        // and shared by the selection popup and the annotation popup.
        mHighlightMenuActionInterface = new HighlightMenuActionInterface() {
            @Override
            public void processLookupButtonClick(String word, String startLoc, String endLoc,
                                                 final String contextString) {

                // Clears first so the popups and boxes are gone before the definition screen
                // opens. Clearing does not touch mLookupWord, and it is set again here anyway.
                clearAllHighlightSelection();
                // Save lookup word
                mLookupWord = word;
                Log.d(TAG, " [READER] [LOOKUP WORD] " + mLookupWord);
                if (!TextUtils.isEmpty(mLookupWord)) {
                    pauseVideo();

                    Intent intent = new Intent(getContext(), LookupFullDefinitionActivity.class);
                    intent.putExtra("extra_lookup_word", word);
                    intent.putExtra("extra_start_loc", startLoc);
                    intent.putExtra("extra_end_loc", endLoc);
                    // Fall back to the context string found on the current screen
                    intent.putExtra("extra_context_string",
                            !TextUtils.isEmpty(contextString) ? contextString
                                    : getContextString(word));
                    mReaderActivity.startActivity(intent);
                    mReaderActivity.getUGCTasks().refreshLookupWordsFromDB();
                    // Counts the lookup in the content usage data.
                    LocalyticsUtils.getInstance().contentConsumedData.incrementDictionaryCount();
                }
            }

            @Override
            public void processLookupButtonClick() {
                // Acts only after a selection or word command. Word corners are used after
                // HIGHLIGHT_WORD_CMD and selection corners otherwise. The temporary heights hold
                // the full scaled line height and are halved where they are added.
                if (mUICommand == SHOW_HIGHLIGHT_CMD || mUICommand == HIGHLIGHT_WORD_CMD) {
                    double x1;
                    double y1;
                    double x2;
                    double y2;

                    double tempHalfHeightStart = (mLineHeightStart * mYScale);
                    double tempHalfHeightEnd = (mLineHeightEnd * mYScale);
                    if (mUICommand == HIGHLIGHT_WORD_CMD) {
                        x1 = getTransformedX(mXWordStart);
                        y1 = getTransformedY(mYWordStart) + (tempHalfHeightStart / 2);
                        x2 = getTransformedX(mXWordEnd);
                        y2 = getTransformedY(mYWordEnd) - (tempHalfHeightEnd / 2);
                    } else {
                        x1 = getTransformedX(mXStartHL);
                        y1 = getTransformedY(mYStartHL) + (tempHalfHeightStart / 2);
                        x2 = getTransformedX(mXEndHL);
                        y2 = getTransformedY(mYEndHL) - (tempHalfHeightEnd / 2);
                    }
                    String eLoc;
                    String word;
                    String mSLoc;
                    mSLoc = ReaderActivity.getReaderEngine().getSelectionLocation(x1, y1);
                    eLoc = ReaderActivity.getReaderEngine().getSelectionLocation(x2, y2);
                    word = ReaderActivity.getReaderEngine().getText(mSLoc, eLoc);
                    Log.d(TAG, "processLookupButtonClick: word = " + word + ", mLookupWord = " + mLookupWord);
                    // An empty engine result falls back to the stored word. If both are empty,
                    // only a warning is logged.
                    if (!TextUtils.isEmpty(word) && !word.equals(mLookupWord)) {
                        mLookupWord = word;
                    }
                    if (!TextUtils.isEmpty(mLookupWord)) {
                        processLookupButtonClick(mLookupWord, mSLoc, eLoc,
                                getContextString(mLookupWord));
                    } else {
                        Log.w(TAG, "processLookupButtonClick: Empty word to lookup!");
                    }
                }
            }

            @Override
            public void processCopyButtonClick(String selection) {
                // Puts the text on the clipboard as plain ClipData under the app's clip label and
                // confirms with a short toast.
                Context context = mReaderActivity;
                ClipboardManager cm =
                        (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip =
                        ClipData.newPlainText(context.getResources().getString(
                                R.string.reader_highlight_clip_label), selection);
                cm.setPrimaryClip(clip);

                Toast.makeText(
                        getContext(),
                        context.getResources().getString(R.string.message_highlight_clipboarded),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void processCopyButtonClick() {
                // Converts the inward-shifted selection box to engine space, has Helper read the
                // highlighted text, copies it and then clears the selection.
                double box[] = getHighlightBox();
                box[0] = getTransformedX(box[0]);
                box[1] = getTransformedY(box[1]);
                box[2] = getTransformedX(box[2]);
                box[3] = getTransformedY(box[3]);
                String selection = Helper.getHighlightedText(box);
                processCopyButtonClick(selection);
                clearAllHighlightSelection();
            }

            @Override
            public void processNoteButtonClick(UGCAnnotation annotation) {
                // Opens the note editor for the given annotation, either as an activity or as a
                // dialog.
                showEditNotePopup(annotation);
            }

            @Override
            public void processNoteButtonClick() {
                // The annotation index is taken before clearing. Clearing leaves both the corners
                // and mUICommand as they were, so the else branch can still read them.
                int columnIndex = getAnnotationIndex();
                clearAllHighlightSelection();

                if (columnIndex >= 0) {
                    UGCAnnotation annotation = null;
                    try {
                        annotation =
                                mReaderActivity.getUGCTasks().getAnnotations()
                                        .get(columnIndex);
                    } catch (Exception e) {
                        // A failed lookup leaves annotation null, and that null is still passed to
                        // the note editor.
                        Log.d(TAG, "processNoteButtonClick: ", e);
                    }
                    // Video is paused only when the annotation has no note yet.
                    if (annotation != null && !annotation.hasNote()) {
                        pauseVideo();
                    }
                    processNoteButtonClick(annotation);
                } else {

                    double x1;
                    double y1;
                    double x2;
                    double y2;

                    double tempHalfHeightStart = (mLineHeightStart * mYScale);
                    double tempHalfHeightEnd = (mLineHeightEnd * mYScale);
                    if (mUICommand == HIGHLIGHT_WORD_CMD) {
                        x1 = getTransformedX(mXWordStart);
                        y1 = getTransformedY(mYWordStart) + (tempHalfHeightStart / 2);
                        x2 = getTransformedX(mXWordEnd);
                        y2 = getTransformedY(mYWordEnd) - (tempHalfHeightEnd / 2);
                    } else {
                        x1 = getTransformedX(mXStartHL);
                        y1 = getTransformedY(mYStartHL) + (tempHalfHeightStart / 2);
                        x2 = getTransformedX(mXEndHL);
                        y2 = getTransformedY(mYEndHL) - (tempHalfHeightEnd / 2);
                    }
                    String startloc = ReaderActivity.getReaderEngine().getSelectionLocation(x1, y1);
                    String endloc = ReaderActivity.getReaderEngine().getSelectionLocation(x2, y2);
                    String text = getHighlightText(startloc, endloc);
                    // The engine's page position is truncated and made one-based. For example,
                    // 41.7 gives page 42.
                    int pageNumber =
                            (int)ReaderActivity.getReaderEngine().getPagePosition(startloc) + 1;
                    // New annotations get this default color string.
                    String colorHex = "0xA6E0A4";
                    UGCAnnotation annotation =
                            new UGCAnnotation(startloc, endloc, null, text, Integer.toString(pageNumber),
                                    System.currentTimeMillis(), false, true, colorHex, 0);
                    pauseVideo(); // Pause video here before we bring up the edit
                    processNoteButtonClick(annotation);
                }

            }

            @Override
            public void processShareButtonClick(final String selection) {
                // Sharing is allowed only for product IDs that are non-empty and all digits. The
                // empty check matters because isDigitsOnly returns true for an empty string.
                if (!TextUtils.isEmpty(Book.getInstance().getProductID())
                        && TextUtils.isDigitsOnly(Book.getInstance().getProductID())) {
                    ReaderMainView.this.clearAllHighlightSelection();
                    // The selection is cleared even when the text is empty; only non-empty text is
                    // shared.
                    if (!TextUtils.isEmpty(selection)) {
                        pauseVideo();
                        launchShareOptions(selection);
                    }
                }
            }

            @Override
            public void processShareButtonClick() {
                // Reads the sharing text for the inward-shifted selection box in engine space.
                if (!TextUtils.isEmpty(Book.getInstance().getProductID())
                        && TextUtils.isDigitsOnly(Book.getInstance().getProductID())) {
                    double box[] = getHighlightBox();
                    box[0] = getTransformedX(box[0]);
                    box[1] = getTransformedY(box[1]);
                    box[2] = getTransformedX(box[2]);
                    box[3] = getTransformedY(box[3]);
                    String selection = Helper.getHighlightedTextForSharing(box);
                    processShareButtonClick(selection);
                }

            }

            @Override
            public void processRemoveHighlightButtonClick(UGCAnnotation annotation) {
                // An annotation with a note needs confirmation before removal. One without a note
                // is removed at once.
                if (annotation.hasNote()) {
                    createRemoveNoteConfirmDialog(annotation).show();
                } else {
                    mReaderActivity.getUGCTasks().annotationRemove(annotation);
                }
            }

            @Override
            public void processHighlightButtonClick(String colorHex) {
                // A new annotation is added only when no existing highlight covers both ends.
                // Either way the selection is then cleared.
                int columnIndex = getAnnotationIndex();
                if (columnIndex < 0) {
                    double x1;
                    double y1;
                    double x2;
                    double y2;
                    double tempHalfHeightStart = (mLineHeightStart * mYScale);
                    double tempHalfHeightEnd = (mLineHeightEnd * mYScale);
                    if (mUICommand == HIGHLIGHT_WORD_CMD) {
                        x1 = getTransformedX(mXWordStart);
                        y1 = getTransformedY(mYWordStart) + (tempHalfHeightStart / 2);
                        x2 = getTransformedX(mXWordEnd);
                        y2 = getTransformedY(mYWordEnd) - (tempHalfHeightEnd / 2);
                    } else {
                        x1 = getTransformedX(mXStartHL);
                        y1 = getTransformedY(mYStartHL) + (tempHalfHeightStart / 2);
                        x2 = getTransformedX(mXEndHL);
                        y2 = getTransformedY(mYEndHL) - (tempHalfHeightEnd / 2);
                    }
                    String startloc = ReaderActivity.getReaderEngine().getSelectionLocation(x1, y1);
                    String endloc = ReaderActivity.getReaderEngine().getSelectionLocation(x2, y2);
                    String text = getHighlightText(startloc, endloc);
                    int pageNumber =
                            (int)ReaderActivity.getReaderEngine().getPagePosition(startloc) + 1;
                    // A null color falls back to the default.
                    if (colorHex == null) {
                        colorHex = "0xA6E0A4";
                    }
                    UGCAnnotation annotation =
                            new UGCAnnotation(startloc, endloc, null, text, Integer.toString(pageNumber),
                                    System.currentTimeMillis(), false, true, colorHex, 0);
                    mReaderActivity.getUGCTasks().annotationAdd(annotation, Book.getInstance());
                }
                clearAllHighlightSelection();

            }

            @Override
            public void processHighlightButtonClick(UGCAnnotation annotation, String colorHex) {
                // Recolors an existing annotation without clearing the selection.
                mReaderActivity.getUGCTasks().annotationChangeColor(annotation, colorHex);
            }

            @Override
            public void processFindButtonClick(String word) {
                // Searches the book for the word, then clears the selection.
                mLookupWord = word;
                mReaderActivity.searchInBook(mLookupWord);
                clearAllHighlightSelection();
            }

            @Override
            public void processFindButtonClick() {
                // Acts only after a selection or word command. The text is read from the selection
                // corners, not the word corners.
                if (mUICommand == SHOW_HIGHLIGHT_CMD || mUICommand == HIGHLIGHT_WORD_CMD) {
                    // Save lookup word
                    mLookupWord = getSelectedText();
                    processFindButtonClick(mLookupWord);
                }

            }

            // Reads the text between the selection corners, each moved half a scaled line inward.
            private String getSelectedText() {
                double x1;
                double y1;
                double x2;
                double y2;

                x1 = getTransformedX(mXStartHL);
                y1 = getTransformedY(mYStartHL);
                x2 = getTransformedX(mXEndHL);
                y2 = getTransformedY(mYEndHL);

                double tempHalfHeightStart = (mLineHeightStart * mYScale);
                double tempHalfHeightEnd = (mLineHeightEnd * mYScale);

                y1 = y1 + (tempHalfHeightStart / 2);
                y2 = y2 - (tempHalfHeightEnd / 2);

                String mSLoc = ReaderActivity.getReaderEngine().getSelectionLocation(x1, y1);
                String eLoc = ReaderActivity.getReaderEngine().getSelectionLocation(x2, y2);
                return ReaderActivity.getReaderEngine().getText(mSLoc, eLoc);
            }

            @Override
            public void hideHighlightViews() {
                // Hides the lookup view and both popups but leaves the boxes, handles and flags in
                // place.
                hideMiniLookupView();
                if (mHighlightsPopup != null && mHighlightsPopup.isShowing()) {
                    mHighlightsPopup.dismiss();
                }
                if (mChickletPopup != null && mChickletPopup.isShowing()) {
                    mChickletPopup.dismiss();
                }
            }

            // Returns null when either location is empty. Otherwise it collapses runs of two or
            // more spaces between word characters into one, so "big   dog" becomes "big dog".
            private String getHighlightText(String startloc, String endloc) {
                String text = null;
                if (!TextUtils.isEmpty(startloc) && !TextUtils.isEmpty(endloc)) {
                    text = ReaderActivity.getReaderEngine().getText(startloc, endloc);
                }
                if (!TextUtils.isEmpty(text)) {
                    text = text.replaceAll("\\b[ ]{2,}\\b", " ");
                }
                Log.d(TAG, " [READER] [HIGHLIGHT WORD] text = " + text);
                return text;
            }

        };

        // Created only once, so both popups share one menu and one set of callbacks.
        if (mHighlightMenu == null) {
            mHighlightMenu = new HighlightMenuView(getContext(), mHighlightMenuActionInterface);
        }
    }

    /**
     * The confirming button removes the annotation through the UGC tasks, note included, then
     * dismisses. The other button only dismisses.
     */
    private Dialog createRemoveNoteConfirmDialog(final UGCAnnotation annotation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.remove_highlight_popup_title);
        builder.setMessage(R.string.remove_highlight_popup_confirmation_text);
        builder.setPositiveButton(R.string.note_dialog_delete_lable,
                (dialog, which) -> {
                    mReaderActivity.getUGCTasks().annotationRemove(annotation);
                    dialog.dismiss();
                });            
        builder.setNegativeButton(R.string.cancel_label, 
                (dialog, which) -> {
                    dialog.dismiss();
                });
        return builder.create();
    }

    private void initZoomBubbles() {
        // The zoom bubble comes from the inflated layout. It is measured once here, and its layout
        // params are kept for showZoomBubble to change.
        mZoomBubble = (TextView)findViewById(R.id.zoom_bubble);
        mZoomBubble.measure(0, 0);

        mZoomBubbleLp = (RelativeLayout.LayoutParams)mZoomBubble.getLayoutParams();
        mZoomBubbleHorizontalPadding =
                getResources().getDimensionPixelSize(R.dimen.zoom_bubble_horizontal_padding);
    }

    /*
     * check if the selected point is link
     * 
     * @param x the x of point
     * 
     * @param y the y of point
     * 
     * @param isHighlight whether to jump to link or just display highlight of
     * link only
     * 
     * @return true if it's link
     */
    private boolean isLink(int x, int y, boolean isHighlight) {

        // The argument named isHighlight means "act on the link": true navigates, sends or
        // launches, false only detects and may draw boxes. Every call also empties mLookupWord, so
        // callers that need the word afterwards must read it again.
        mLookupWord = "";
        // A negative y lies above the view content.
        if (y < 0) {
            return false;
        }

        // In-page links come first. When only detecting, the hit link's boxes are drawn as
        // pressed.
        int clen = linkCount(x, y, !isHighlight);

        String currentLoc = ReaderActivity.getReaderEngine().getCurrentLocation();
        if (clen != -1) { // it's link
            Log.v(TAG, " [READER] [Link index] " + clen);
            // When acting, the current location goes into the scrub history and becomes the
            // previous location. Then navigation is posted with the link index in arg1.
            if (isHighlight) {
                // add breadcrumb
                AddOnScrub addOnScrubber = (AddOnScrub)mReaderActivity.getAddOnManager()
                        .getAddOnScrubber();
                if (addOnScrubber != null) {
                    addOnScrubber.addHistory(currentLoc);
                    Book.getInstance().setPrevLocation(currentLoc);
                }
                mHandler.removeMessages(LINK_NAVIGATION_CMD);
                mHandler.sendMessage(mHandler.obtainMessage(LINK_NAVIGATION_CMD, clen, 0));
            }

            return true;
        }

        // check if link to e-mail
        final String url =
                ReaderActivity.getReaderEngine().getLinkURL((int)getTransformedX(x),
                        (int)getTransformedY(y));
        // The URL comes from the engine at the touch point in engine space. A URL that Helper
        // accepts as an email address gets its boxes drawn, and is sent as email when acting.
        if (url != null && Helper.isEmailValid(url)) {
            highlightLinkURL(url);
            if (isHighlight) {
                CommonLaunchUtils.sendEmail(url);
            }
            return true;
        }
        // check if link to external URL
        if (url != null && url.length() > 0) {

            Log.v(TAG, " [READER] [Link URL] " + url);

            // When acting, a URL that CommonLaunchUtils can open on its own ends handling here.
            if (isHighlight) {
                // try launching content pointed by uri by publisher
                if (CommonLaunchUtils.launchBasedOnHttpUrl(getContext(), url)) {
                    return true;
                }
            }

            // Web URLs are drawn, and when acting they are posted to the handler, which forwards
            // them to the activity.
            if (url.startsWith("http") || url.startsWith("www")) {
                highlightLinkURL(url);
                if (isHighlight) {
                    mHandler.removeMessages(HIGHLIGHT_URL_LINK_CMD);
                    mHandler.sendMessage(mHandler.obtainMessage(HIGHLIGHT_URL_LINK_CMD, url));
                }
                return true;
            } else if (url.startsWith("mailto")) {
                highlightLinkURL(url);
                if (isHighlight) {
                    CommonLaunchUtils.sendEmail(url);
                }
                return true;
            } else {
                // Other URL kinds in a sample book show an error toast and count as links. In
                // other books they fall through to the cursor check below.
                if (Book.getInstance().isSample()) {
                    Toast.makeText(
                            getContext(),
                            ReaderApplication.getContext().getResources()
                                    .getString(R.string.link_navigation_error), Toast.LENGTH_SHORT)
                            .show();
                    return true;
                }
            }
        }

        // if navigation doesn't meet the above conditions and the cursor type
        // is a pointer, return true
        int cursorType = ReaderActivity.getReaderEngine().getCursorType();
        // A non-mailto URL under a pointer cursor still counts as a link. When acting, it is
        // forwarded to the activity.
        if (url != null && (cursorType == Constants.CURSOR_TYPE.CT_POINTER.ordinal())
                && !url.startsWith("mailto")) {
            Log.v(TAG, " [READER] [CURSOR TYPE = ] " + cursorType);
            if (isHighlight) {
                mReaderActivity.sendMessage(12, 0, 0, url);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the index of the first link whose boxes contain the point, or -1. Each link's boxes
     * are fetched from the engine and converted in place to view coordinates before testing.
     * Helper.isInBox also receives the font size, viewport size and PDF flag.
     */
    private int linkCount(final float x, final float y, final boolean unhilite) {

        if (mLinkCount <= 0)
            return -1;

        for (int lcnt = 0; lcnt < mLinkCount; lcnt++) {
            mLinkBoxes = ReaderActivity.getReaderEngine().getLinkBoundingBox(lcnt);
            if (mLinkBoxes != null) {
                for (int cnt = 0; cnt < mLinkBoxes.length; cnt += 4) {
                    mLinkBoxes[cnt] = getReTransformedX(mLinkBoxes[cnt]);
                    mLinkBoxes[cnt + 1] = getReTransformedY(mLinkBoxes[cnt + 1]);
                    mLinkBoxes[cnt + 2] = getReTransformedX(mLinkBoxes[cnt + 2]);
                    mLinkBoxes[cnt + 3] = getReTransformedY(mLinkBoxes[cnt + 3]);

                    if (Helper.isInBox(x, y, mLinkBoxes[cnt], mLinkBoxes[cnt + 1],
                            mLinkBoxes[cnt + 2], mLinkBoxes[cnt + 3],
                            mReaderActivity.getUserPreferences().getFontSize(),
                            mReaderActivity.getViewportWidth(),
                            mReaderActivity.getViewportHeight(), Book.getInstance().isReallyPDF())) {

                        // Only when unhilite is true are the link boxes replaced with the hit
                        // link's boxes.
                        if (unhilite == true) {
                            mLinkElements.clear();

                            for (int cnt1 = 0; cnt1 < mLinkBoxes.length; cnt1 += 4) {
                                highlightLink((int) mLinkBoxes[cnt1],
                                        (int) mLinkBoxes[cnt1 + 1],
                                        (int) mLinkBoxes[cnt1 + 2],
                                        (int) mLinkBoxes[cnt1 + 3]);
                            }
                        }

                        return lcnt;
                    }
                }
            }
        }

        return -1;
    }

    //
    // create a shape object, send it to handler for processing, then
    // let the dispatchDraw to bring the element up showing highlight
    //
    private void sendHighlightMsg(PointF del) {
        // Sends a selection drag update. The pan delta travels as a two-float array under "delta",
        // and the handler subtracts it before asking the engine for line boxes.
        Message m = android.os.Message.obtain();
        Bundle bundle = new Bundle();

        if (del != null) {
            bundle.putFloatArray("delta", new float[] { del.x, del.y });
        }
        m.what = SHOW_HIGHLIGHT_CMD;
        m.setData(bundle);

        mZoomBubble.setVisibility(GONE);

        // Only the newest drag update is kept in the queue, so fast moves are not processed one by
        // one.
        mHandler.removeMessages(SHOW_HIGHLIGHT_CMD);
        mHandler.sendMessage(m);
    }

    //
    // send the long press message to handler for word highlight
    //
    private void sendHighlightWordMsg(PointF del) {
        // Sends a word lookup at the last touch point, with the delta under "delta" as for
        // selection drags.
        Message m = android.os.Message.obtain();
        Bundle bundle = new Bundle();

        if (del != null) {
            bundle.putFloatArray("delta", new float[] { del.x, del.y });
        }
        m.what = HIGHLIGHT_WORD_CMD;
        m.setData(bundle);

        mHandler.removeMessages(HIGHLIGHT_WORD_CMD);
        mHandler.sendMessage(m);

        // The flag is set after posting, but the handler runs later on this same thread, so it is
        // already set when the message is handled.
        mIsHighlightWord = true;
    }

    private void sendCheckletPopupMessage(boolean isHighlightWord) {
        // The Boolean obj marks a popup request, which the handler tells apart from a drag update.
        // The same Boolean also picks the command code.
        Message m = android.os.Message.obtain();
        m.what = (isHighlightWord ? HIGHLIGHT_WORD_CMD : SHOW_HIGHLIGHT_CMD);
        m.obj = new Boolean(isHighlightWord);
        mHandler.removeMessages(isHighlightWord ? HIGHLIGHT_WORD_CMD : SHOW_HIGHLIGHT_CMD);
        mHandler.sendMessage(m);
    }

    /**
     * Shows the highlight menu near the selection. Note and highlight buttons are disabled when
     * highlighting is off, when the selection is on a link, or when it overlaps an existing
     * annotation. The arrow, x offset and y position are then worked out from screen halves and
     * the space above and below.
     */
    private void showChickletPopup(int x1, int y1, int x2, int y2, boolean isHighlightWord) {
        final ArrayList<double[]> annotationsBBox = new ArrayList<>();
        Log.d(TAG, "showChickletPopup: x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
        Log.d(TAG, "showChickletPopup: highlightWord = " + isHighlightWord);
        // Engine boxes of every annotation on the page are gathered while holding that list's
        // lock. Annotations with no boxes are logged and skipped.
        synchronized (mReaderActivity.getUGCTasks().getAnnotationsOnPage()) {
            for (UGCAnnotation an : mReaderActivity.getUGCTasks().getAnnotationsOnPage()) {
                final double[] bbox = ReaderActivity.getReaderEngine().getBoundingBoxes(an.getStartLocation(), an.getEndLocation());
                if (bbox != null) {
                    annotationsBBox.add(bbox);
                } else {
                    Log.d(TAG, "showChickletPopup: null BoundingBoxs from native");
                }
            }
        }

        mHighlightMenu.requestLayout();
        mHighlightMenu.measure(0, 0);
        double xs, ys, xe, ye;
        // The selection's corners in engine space, taken from the word fields for a word popup and
        // from the selection fields otherwise.
        if (isHighlightWord) {
            xs=getTransformedX(mXWordStart);
            xe=getTransformedX(mXWordEnd);
            ys=getTransformedY(mYWordStart);
            ye=getTransformedY(mYWordEnd);
        } else {
            xs=getTransformedX(mXStartHL);
            xe=getTransformedX(mXEndHL);
            ys=getTransformedY(mYStartHL);
            ye=getTransformedY(mYEndHL);
        }

        // Check for 2-page mode.
        final int screenCenterX = ReaderCommonUIUtils.getRealScreenWidth() / 2;
        boolean is2PageMode = is2PageMode();
        boolean canHighlight = true;
        Log.d(TAG, "showChickletPopup: mDelta = (" + mDelta.x + ", " + mDelta.y + ")");
        Log.d(TAG, "showChickletPopup: xs = " + xs + ", ys = " + ys + ", xe = " + xe + ", ye = " + ye);


        // #1: Highlights must be enabled in the settings
        canHighlight = mReaderActivity.getUserPreferences().isShowHighlightsSetting();

        // #2: The selection must not be on a link
        if (canHighlight) {
            // Probes half a line below the top at the selection's horizontal middle, with acting
            // off. A link there can draw its boxes and resets mLookupWord.
            canHighlight = !isLink(((x1 + x2) / 2), (int)((mLineHeightEnd / 2) + y1), false);
        }
        // #3: -If we already have a UGC annotation over the highlight
        if (canHighlight) {
            // For each annotation, bbox holds flat boxes. The first two values are its start
            // corner, the last two its end corner. The first line's height is bbox[3] - bbox[1]
            // and the last line's is the final bottom minus the final top.
            for (double[] bbox : annotationsBBox) {
                int len = bbox.length;
                final double singleHLHeight1stPart = bbox[3] - bbox[1];
                final double singleHLHeight2ndPart = bbox[len - 1] - bbox[len - 3];
                boolean portraitMode = true;
                // In two-page mode, the same-line rules apply only when the selection and the
                // annotation both lie on one half of the screen. Otherwise the cross-half rules
                // below apply.
                if (is2PageMode) {
                    if ((xs <= screenCenterX && xe <= screenCenterX && bbox[0] <= screenCenterX && bbox[len - 2] <= screenCenterX)
                            || (xs > screenCenterX && xe > screenCenterX && bbox[0] > screenCenterX && bbox[len - 2] > screenCenterX)) {
                        // The highlight is located in left or right side only.
                        portraitMode = true;
                    } else {
                        // Across highlight.
                        portraitMode = false;
                    }
                }
                Log.d(TAG, "showChickletPopup: mLineHeightStart = " + mLineHeightStart + ", mLineHeightEnd = " + mLineHeightEnd);
                Log.d(TAG, "showChickletPopup: startHeight = " + singleHLHeight1stPart + ", endHeight = " + singleHLHeight2ndPart);
                Log.d(TAG, "showChickletPopup: handleAsPortrait = " + portraitMode);
                Log.d(TAG, "showChickletPopup: Highlight(" + xs + ", " + ys + ", " + xe + ", " + ye + ")");
                Log.d(TAG, "showChickletPopup: bbox(" + bbox[0] + ", " + bbox[1] + ", " + bbox[len - 2] + ", " + bbox[len - 1] + "), length = " + len);
                Log.d(TAG, "\n");

                // Same-half overlap test. For example, an annotation covering x 100 to 400 on the
                // line y 300 to 340 and a selection starting at (350, 300) share the start line
                // with xs inside 100 to 400, so highlighting is disabled.
                if (portraitMode) {
                    // Check across highlights range first.
                    if ((ys < bbox[1] && ((ye == bbox[1] + singleHLHeight1stPart && xe > bbox[0])
                                    || ye > bbox[1] + singleHLHeight1stPart))

                            ||
                            (ys == bbox[1]
                                    && (
                                    // 1 of 4 cases are contained partially/invadable.
                                    (bbox[1] + singleHLHeight1stPart == bbox[len - 1]
                                            && ((xe > bbox[0] && xe <= bbox[len - 2])
                                            || (xs >= bbox[0] && xs < bbox[len - 2])
                                            || (xs < bbox[len - 2] && xe >= bbox[len - 2] && ye == bbox[len - 1])
                                            || (xs <= bbox[0] && ye > bbox[len - 1])))

                                    ||
                                    // 3 of 4 cases are contained partially/invadable.
                                    (bbox[1] + singleHLHeight1stPart < bbox[len - 1]
                                            && ((ye == ys + mLineHeightStart && xe > bbox[0])
                                            || (ye > bbox[1] + singleHLHeight1stPart))))))

                    {
                        Log.i(TAG, "showChickletPopup: User highlights overlap old highlights. Disable notes & highlights");
                        canHighlight = false;
                        break;
                    }

                    // A selection starting below the annotation's top overlaps when it starts
                    // inside the last line before the annotation's end x, or above that last line.
                    if (ys > bbox[1]
                            && ((ys + mLineHeightStart == bbox[len - 1] && xs < bbox[len - 2])
                            || (ys < bbox[len - 1] - singleHLHeight2ndPart))) {
                        Log.i(TAG, "showChickletPopup: User highlights overlap old highlights. Disable notes & highlights");
                        canHighlight = false;
                        break;
                    }
                } else {
                    // Disable adding new highlight if either part of the two 1st or 2nd across highlights are contained.
                    if (xs <= screenCenterX && xe > screenCenterX) {
                        // Selection crossing the center: an annotation on the left half conflicts
                        // if the selection starts above its last line, on the right half if the
                        // selection ends below its first line, and one crossing the center
                        // conflicts always. Selections kept to one half only test the annotation
                        // part on that half.
                        if (bbox[0] <= screenCenterX && bbox[len - 2] <= screenCenterX) {
                            // 1st part is contained.
                            if (ys + mLineHeightStart < bbox[len - 1]
                                    || (ys + mLineHeightStart == bbox[len - 1] && xs < bbox[len - 2])) {
                                Log.i(TAG, "showChickletPopup: User highlights overlap old highlights in left side. Disable notes & highlights");
                                canHighlight = false;
                                break;
                            }
                        } else if (bbox[0] > screenCenterX && bbox[len - 2] > screenCenterX) {
                            // 2nd part is contained.
                            if (ye - mLineHeightEnd > bbox[1] || (ye - mLineHeightEnd == bbox[1] && xe > bbox[0])) {
                                Log.i(TAG, "showChickletPopup: User highlights overlap old highlights in right side. Disable notes & highlights");
                                canHighlight = false;
                                break;
                            }
                        } else {
                            // The 1st or 2nd part is contained. Or they are across.
                            Log.i(TAG, "showChickletPopup: User highlights overlap old accrossed highlights. Disable notes & highlights");
                            canHighlight = false;
                            break;
                        }
                    } else if (xs <= screenCenterX && xe <= screenCenterX && bbox[0] <= screenCenterX) {
                        // The 1st part is contained.
                        if (ye > bbox[1] + singleHLHeight1stPart || (ye == bbox[1] + singleHLHeight1stPart && xe > bbox[0])) {
                            Log.i(TAG, "showChickletPopup: User highlights overlap old accrossed highlights in left side. Disable notes & highlights");
                            canHighlight = false;
                            break;
                        }
                    } else if (xs > screenCenterX && xe > screenCenterX && bbox[len - 2] > screenCenterX) {
                        // The 2nd part is contained.
                        if (ys + mLineHeightStart < bbox[len - 1] || (ys + mLineHeightStart == bbox[len - 1] && xs < bbox[len - 2])) {
                            Log.i(TAG, "showChickletPopup: User highlights overlap old accrossed highlights in right side. Disable notes & highlights");
                            canHighlight = false;
                            break;
                        }
                    }
                }
            }
        }

        // The result enables or disables the note and highlight buttons for this selection.
        mHighlightMenu.setNoteAndHighlightEnabled(canHighlight);

        // Clear the annotation so the menu acts on the new selection,
        // not on an existing annotation.
        mHighlightMenu.setAnnotation(null);

        if (mPointerUp == null) {
            mPointerUp = (ImageView)mHighlightMenu.findViewById(R.id.cm_pointer_up);
        }

        if (mPointerDown == null) {
            mPointerDown = (ImageView)mHighlightMenu.findViewById(R.id.cm_pointer_down);
        }

        // The arrow params are read again on every show, and the left margin computed below is
        // written into both.
        mLPPointerUp = (MarginLayoutParams)mPointerUp.getLayoutParams();
        mLPPointerDown = (MarginLayoutParams)mPointerDown.getLayoutParams();

        // Built once at the menu's measured size. Outside touches can dismiss it because it has a
        // background drawable.
        if (mChickletPopup == null) {
            mHighlightMenu.measure(0, 0);
            mChickletPopup = new PopupWindow(mHighlightMenu, mHighlightMenu.getMeasuredWidth(),
                    mHighlightMenu.getMeasuredHeight());
            mChickletPopup.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.popup_bkg_drawable));
            mChickletPopup.setOutsideTouchable(true);
        }

        mHighlightMenu.setVisibility(View.VISIBLE);

        // Re-measured and resized on every show because the menu was just updated. A popup already
        // showing is dismissed so it can be shown at the new spot.
        if (mChickletPopup != null) {
            mHighlightMenu.measure(0, 0);
            mChickletPopup.setHeight(mHighlightMenu.getMeasuredHeight());

            if (mChickletPopup.isShowing()) {
                mChickletPopup.dismiss();
            }
        }

        // The arrow offset is measured from the menu edge nearest x1. For example, screen 1200, x1
        // 800, margin 40, menu 600: 1200 - 800 - 40 = 360, then 600 - 360 = 240 with END gravity.
        // With x1 300, it is 300 - 40 = 260 with START gravity.
        int gravity = Gravity.TOP | Gravity.START;
        int margin = 0;

        boolean isPublisherDefaultSetting =
                mReaderActivity.getUserPreferences().isPublisherDefaultSettings();
        int marginSetting = mReaderActivity.getUserPreferences().getMarginSize();

        int screenWidth = ReaderCommonUIUtils.getRealScreenWidth();

        int horizontalMargin;
        // Publisher defaults or a margin setting of 1 or less use the smaller horizontal margin
        // dimension.
        if (isPublisherDefaultSetting || marginSetting <= 1) {
            horizontalMargin =
                    getResources().getDimensionPixelSize(R.dimen.highlight_menu_horizontal_margin_0);
        } else {
            horizontalMargin =
                    getResources().getDimensionPixelSize(R.dimen.highlight_menu_horizontal_margin_1);
        }

        int screenCenter = screenWidth / 2;

        if (x1 > screenCenter) {
            margin = screenWidth - x1 - horizontalMargin;
            margin = mHighlightMenu.getMeasuredWidth() - margin;
            gravity = Gravity.TOP | Gravity.END;
        } else {
            margin = x1 - horizontalMargin;
        }
        // Clamped so the arrow stays inside the menu: the margin is at most the menu width minus
        // the arrow width, and zero or less becomes 0.
        if (margin + mPointerUp.getMeasuredWidth() > mHighlightMenu.getMeasuredWidth()) {
            margin = mHighlightMenu.getMeasuredWidth() - mPointerUp.getMeasuredWidth();
        } else if (margin <= 0) {
            margin = 0;
        }

        Log.d(TAG, "showChickletPopup: New x1 = " + x1);
        Log.d(TAG, "showChickletPopup: New x2 = " + x2);
        Log.d(TAG, "showChickletPopup: screenWidth = " + screenWidth);
        Log.d(TAG, "showChickletPopup: mHighlightMenu measured width = " + mHighlightMenu.getMeasuredWidth());
        Log.d(TAG, "showChickletPopup: horizontalMargin = " + horizontalMargin);
        Log.d(TAG, "showChickletPopup: margin = " + margin);

        // The anchors were in view coordinates. Adding the status bar height turns them into the
        // screen coordinates that showAtLocation uses.
        int topBarsHeight = getStatusBarHeight();

        y1 = y1 + topBarsHeight;
        y2 = y2 + getStatusBarHeight();
        Log.d(TAG, "showChickletPopup: New y1 = " + y1);
        Log.d(TAG, "showChickletPopup: New y2 = " + y2);

        // The first choice is to put the menu just above the top line. For example, y1 100 and
        // menu height 150 give -50, which is off screen.
        int yLocation = y1 - mHighlightMenu.getMeasuredHeight();
        int screenHeight = ReaderCommonUIUtils.getRealScreenHeight() - 0;

        Log.d(TAG, "showChickletPopup: yLoc = " + yLocation);
        Log.d(TAG, "showChickletPopup: mHighlightMenu measured height = " + mHighlightMenu.getMeasuredHeight());
        Log.d(TAG, "showChickletPopup: screenHeight = " + screenHeight);

        // For a word, the menu goes above with the arrow down when there is room and the lookup
        // gravity is not TOP, or when there is no room below. Otherwise it goes one line below the
        // word with the arrow up.
        if (isHighlightWord) {
            int arrowUpLoc = (int)(y1 + mLineHeightStart);
            Log.d(TAG, "showChickletPopup: arrowUpLoc = " + arrowUpLoc);
            if (yLocation > 0
                    && ((mMiniLookupGravity != Gravity.TOP)
                            || (screenHeight < arrowUpLoc + mHighlightMenu.getMeasuredHeight()))) {
                mPointerDown.setVisibility(View.VISIBLE);
                mPointerDown.bringToFront();
                mPointerUp.setVisibility(View.INVISIBLE);
            } else {
                mPointerDown.setVisibility(View.INVISIBLE);
                mPointerUp.setVisibility(View.VISIBLE);
                mPointerUp.bringToFront();
                yLocation = arrowUpLoc;
            }
        } else {

            // For a multi-line selection with no room above, the menu goes below the last line
            // when it fits on screen, with its offset taken again from x2. If it does not fit, it
            // goes just under the first line.
            int arrowUpLoc = y1 + (int)mLineHeightStart;
            int bottomLocation = y2 + (int)mLineHeightEnd;

            Log.d(TAG, "showChickletPopup: arrowUpLoc = " + arrowUpLoc);
            Log.d(TAG, "showChickletPopup: bottomLoc = " + bottomLocation);

            if (yLocation <= 0) {

                if (bottomLocation + mHighlightMenu.getMeasuredHeight() > screenHeight) {
                    yLocation = arrowUpLoc;
                } else {
                    yLocation = bottomLocation;
                    if (x2 > screenCenter) {
                        margin = screenWidth - x2 - horizontalMargin;
                        margin = mHighlightMenu.getMeasuredWidth() - margin;
                        gravity = Gravity.TOP | Gravity.END;
                    } else {
                        gravity = Gravity.TOP | Gravity.START;
                        margin = x2 - horizontalMargin;
                    }
                    if (margin + mPointerUp.getMeasuredWidth() > mHighlightMenu.getMeasuredWidth()) {
                        margin = mHighlightMenu.getMeasuredWidth() - mPointerUp.getMeasuredWidth();
                    } else if (margin <= 0) {
                        margin = 0;
                    }
                    Log.d(TAG, "showChickletPopup: new margin = " + margin);
                }
                mPointerDown.setVisibility(View.INVISIBLE);
                mPointerUp.setVisibility(View.VISIBLE);
                mPointerUp.bringToFront();
            } else {
                mPointerDown.setVisibility(View.VISIBLE);
                mPointerDown.bringToFront();
                mPointerUp.setVisibility(View.INVISIBLE);
            }
        }

        // Both arrows share one margin, so whichever is visible lines up with the anchor.
        mLPPointerDown.leftMargin = mLPPointerUp.leftMargin = margin;
        mPointerDown.setLayoutParams(mLPPointerDown);
        mPointerUp.setLayoutParams(mLPPointerUp);

        mZoomBubble.setVisibility(View.GONE);
        mHighlightMenu.showFirstMenu();
        mHighlightMenu.invalidate();
        // The menu is shown at the chosen gravity, with horizontalMargin as the x offset and
        // yLocation as the y offset.
        mChickletPopup.showAtLocation(this, gravity, horizontalMargin, yLocation);
    }

    private void showZoomBubbleAtFixedLocation() {
        // In appliance mode the bubble sits 5 dp from the top and is centered on the display
        // width. For example, width 1072 and bubble width 200 give a left margin of 436.
        mZoomBubble.setText(mLookupWord.trim());
        mZoomBubble.measure(0, 0);
        Resources r = getContext().getResources();
        mZoomBubbleLp.topMargin =
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                        r.getDisplayMetrics());
        mZoomBubbleLp.leftMargin =
                (r.getDisplayMetrics().widthPixels - mZoomBubble.getMeasuredWidth()) / 2;

        Log.d(TAG, "showZoomBubble: At: (" + mZoomBubbleLp.leftMargin + ", " + mZoomBubbleLp.topMargin + ")");
        mZoomBubble.setLayoutParams(mZoomBubbleLp);
        // While the menu is showing, the bubble stays hidden so the two do not overlap.
        if (mHighlightMenu.isShown()) {
            mZoomBubble.setVisibility(GONE);
        } else {
            mZoomBubble.setVisibility(View.VISIBLE);
            mZoomBubble.bringToFront();
           
        }
    }

    /**
     * Shows the selected word in a bubble above the selection, or below it when there is no room
     * above. In appliance mode it uses the fixed spot instead.
     */
    private void showZoomBubble(int startHandleX, int startHandleY, int endHandleX, int endHandleY) {

        Log.d(TAG, "showZoomBubble: x1 = " + startHandleX + ", y1 = " + startHandleY + ", x2 = " + endHandleX + ", y2 = " + endHandleY);
        if (EpdUtils.isApplianceMode()) {
            showZoomBubbleAtFixedLocation();
            return;
        }
        mZoomBubble.setText(mLookupWord.trim());
        mZoomBubble.measure(0, 0);
        // When the bubble would start above the view, it moves to endHandleY and uses the
        // background whose pointer faces up.
        int top = startHandleY - mZoomBubble.getMeasuredHeight();

        if (top < 0) {
            mZoomBubble.setBackgroundResource(R.drawable.reader_frwk_contbox_fixpt_up);
            // Padding is set again after the background, because a background drawable can replace
            // the view's padding.
            mZoomBubble.setPadding(mZoomBubbleHorizontalPadding, mZoomBubble.getPaddingTop(),
                    mZoomBubbleHorizontalPadding, mZoomBubble.getPaddingBottom());
            top = endHandleY;
        } else {
            mZoomBubble.setBackgroundResource(R.drawable.reader_frwk_contbox_fixpt_dwn);
            mZoomBubble.setPadding(mZoomBubbleHorizontalPadding, mZoomBubble.getPaddingTop(),
                    mZoomBubbleHorizontalPadding, mZoomBubble.getPaddingBottom());
        }
        mZoomBubbleLp.topMargin = top;

        // center the bubble on the selected text
        int left =
                startHandleX
                        - ((mZoomBubble.getMeasuredWidth() - (endHandleX - startHandleX)) / 2);

        // For example, start 200, end 300 and bubble width 160 give 200 - (160 - 100) / 2 = 170.
        // Only the left edge is clamped, to 0.
        if (left < 0) {
            left = 0;
        }

        mZoomBubbleLp.leftMargin = left;

        mZoomBubble.setLayoutParams(mZoomBubbleLp);

        Log.d(TAG, "showZoomBubble: At: (" + mZoomBubbleLp.leftMargin + ", " + mZoomBubbleLp.topMargin + ")");

        if (mHighlightMenu.isShown()) {
            mZoomBubble.setVisibility(GONE);
        } else {
            mZoomBubble.setVisibility(View.VISIBLE);
            mZoomBubble.bringToFront();
            
        }
    }

    private void updateQuickDictionaryView() {
        Log.v(TAG, " [READER]     Update Quick dictionary View - stubbed");
    }

    /**
     * Runs the posted commands on the main looper, one at a time, in the order they arrive. Each
     * case records its code in mUICommand before acting.
     */
    private class UiHandler extends Handler {

        @Override
        public void handleMessage(Message m) {

            switch (m.what) {

            case SHOW_HIGHLIGHT_CMD: {
                // A drag update that arrives after the selection mode has ended is dropped.
                if (!mIsHighlight) {
                    Log.i(TAG,
                            "SHOW_HIGHLIGHT_CMD: Cancel operation! Maybe clearAllHighlightSelection is called?");
                    break;
                }
                double x1, xEnd, y1, yEnd;

                mUICommand = SHOW_HIGHLIGHT_CMD;
                mIsSoftHyphenatedWord = false;
                final Object obj = m.obj;
                // Popup request: sendCheckletPopupMessage sends FALSE with this code, so the menu
                // is anchored at mStartX. With TRUE it would be the handle midpoint, for example
                // 100 and 300 giving 200.
                if (obj != null && obj instanceof Boolean) {
                    final boolean isMotionEventActionUp = (Boolean)obj;
                    Log.d(TAG, "SHOW_HIGHLIGHT_CMD: Receive from MotionEvent.ACTION_UP");
                    x1 = mStartX;
                    if (isMotionEventActionUp) {
                        x1 = mStartX + (mEndX - mStartX) / 2;
                    }
                    y1 = mStartY;
                    xEnd = mEndX;
                    yEnd = mEndY;
                    showChickletPopup((int)x1, (int)y1, (int)xEnd, (int)yEnd, isMotionEventActionUp);
                } else {
                    // Drag update: chooses which end moves, builds a probe rectangle from the
                    // fixed end to the touch, and asks the engine for line boxes. It then converts
                    // them to view space, updates the moved end and redraws.
                    Bundle b = m.getData();

                    double[] xy1 = new double[4];

                    boolean isPortraitMode = true;
                    float[] delta = b.getFloatArray("delta");

                    final int screenCenterX = ReaderCommonUIUtils.getRealScreenWidth() / 2;
                    boolean is2PageMode = is2PageMode();
                    // Two-page mode: when the selection and the touch share one half, the
                    // same-page rules apply. When the selection lies wholly on the half opposite
                    // the touch, the direction is set outright. Otherwise the direction flips only
                    // when the touch passes the far end's line on the other half.
                    if (is2PageMode) {
                        if ((mXTouchPos <= screenCenterX && mXStartHL <= screenCenterX
                                && mXEndHL <= screenCenterX)
                                || (mXTouchPos > screenCenterX && mXStartHL > screenCenterX
                                        && mXEndHL > screenCenterX)) {
                            // The 1st condition: The highlight is located in left
                            // side.
                            // The 2nd condition: The highlight is located in right
                            // side.
                            isPortraitMode = true;
                        } else if (mXTouchPos <= screenCenterX && mXStartHL > screenCenterX
                                && mXEndHL > screenCenterX) {
                            // The highlight is located in right side and across
                            // left side.
                            isPortraitMode = false;
                            mIsExpandDown = false;
                        } else if (mXTouchPos > screenCenterX && mXStartHL <= screenCenterX
                                && mXEndHL <= screenCenterX) {
                            // The highlight is located in left side and across
                            // right side.
                            isPortraitMode = false;
                            mIsExpandDown = true;
                        } else {
                            isPortraitMode = false;
                            if (!mIsExpandDown) {
                                if (mXTouchPos > screenCenterX && mYTouchPos >= mYEndHL - mLineHeightEnd) {
                                    // Reverse the orientation in 2P mode from the left side.
                                    mIsExpandDown = true;
                                }
                            } else {
                                if (mXTouchPos <= screenCenterX && mYTouchPos <= mYStartHL) {
                                    // Reverse the orientation in 2P mode from the right side.
                                    mIsExpandDown = false;
                                }
                            }
                        }
                    }

                    // Same-page flip: on a single line the direction changes when the finger
                    // passes the fixed end's x. On several lines it changes when the finger passes
                    // its y.
                    if (isPortraitMode) {
                        if (((mYEndHL - mYStartHL) <= Math.max(mLineHeightStart, mLineHeightEnd)
                                && (mYTouchPos >= mYStartHL && mYTouchPos <= mYEndHL))) {
                            if (!mIsExpandDown) {
                                if (mXTouchPos > mXEndHL) {
                                    mIsExpandDown = true;
                                }
                            } else {
                                if (mXTouchPos < mXStartHL) {
                                    mIsExpandDown = false;
                                }
                            }
                        } else {
                            if (!mIsExpandDown) {
                                if (mYTouchPos > mYEndHL) {
                                    mIsExpandDown = true;
                                }
                            } else {
                                if (mYTouchPos < mYStartHL) {
                                    mIsExpandDown = false;
                                }
                            }
                        }
                    }
                    // The fixed end is probed half a line inside its line. For example, start
                    // (100, 200) with line height 40 gives (100, 220) paired with the touch.
                    if (mIsExpandDown) {
                        // Expand down.
                        xy1[0] = mXStartHL;
                        xy1[1] = mYStartHL + ((mLineHeightStart) / 2);
                        xy1[2] = mXTouchPos;
                        xy1[3] = mYTouchPos;
                    } else {
                        // Expand up.
                        xy1[0] = mXTouchPos;
                        xy1[1] = mYTouchPos;
                        xy1[2] = mXEndHL;
                        xy1[3] = mYEndHL - ((mLineHeightEnd) / 2);
                    }

                    // The pan delta is rounded and subtracted before scaling. For example, x 500,
                    // delta 20 and scale 1.5 give an engine x of 720.
                    int transfX = 0;
                    int transfY = 0;

                    if (null != delta) {

                        transfX = Math.round(delta[0]);
                        transfY = Math.round(delta[1]);
                    }

                    double[] lxy1 =
                            ReaderActivity.getReaderEngine().getLineBoundingBox(
                                    (xy1[0] - transfX) * mXScale, (xy1[1] - transfY) * mYScale,
                                    (xy1[2] - transfX) * mXScale, (xy1[3] - transfY) * mYScale);

                    if (lxy1 != null) {
                        mElements.clear();

                        // Converted back with x / scale + delta: 720 / 1.5 + 20 = 500, the inverse
                        // of the probe transform.
                        for (int cnt = 0; cnt < lxy1.length; cnt += 4) {
                            lxy1[cnt] = lxy1[cnt] / mXScale + transfX;
                            lxy1[cnt + 1] = lxy1[cnt + 1] / mYScale + transfY;
                            lxy1[cnt + 2] = lxy1[cnt + 2] / mXScale + transfX;
                            lxy1[cnt + 3] = lxy1[cnt + 3] / mYScale + transfY;
                            // Only the moving end is updated: the first box when the start moves,
                            // the last box when the end moves. Its line height and handle height
                            // come from that box.
                            if (cnt == 0 && !mIsExpandDown) {
                                mXStartHL = lxy1[cnt];
                                mYStartHL = lxy1[cnt + 1];
                                mLineHeightStart = (lxy1[cnt + 3] - lxy1[cnt + 1]);
                                mStartHandle.setHandleHeight((int) mLineHeightStart);
                            }
                            if (cnt + 4 == lxy1.length && mIsExpandDown) {
                                mXEndHL = lxy1[cnt + 2];
                                mYEndHL = lxy1[cnt + 3];
                                mLineHeightEnd = lxy1[cnt + 3] - lxy1[cnt + 1];
                                mEndHandle.setHandleHeight((int) mLineHeightEnd);
                            }
                            addHighlightBoxes((int) lxy1[cnt], (int) lxy1[cnt + 1],
                                    (int) lxy1[cnt + 2], (int) lxy1[cnt + 3]);
                        }
                        // The box list was rebuilt, and addHighlightBoxes repaints only the strips
                        // of the new boxes. These extra repaints also erase rows and half-pages
                        // that lost boxes.
                        if (isPortraitMode && is2PageMode) {
                            if (mXTouchPos <= screenCenterX) {
                                invalidate(new Rect(screenCenterX, 0,
                                        ReaderCommonUIUtils.getRealScreenWidth(),
                                        ReaderCommonUIUtils.getRealScreenHeight()));
                            } else {
                                invalidate(new Rect(0, 0, screenCenterX,
                                        ReaderCommonUIUtils.getRealScreenHeight()));
                            }
                        }
                        if (!mIsExpandDown) {
                            invalidate(new Rect(0, 0, mReaderActivity.getViewportWidth(),
                                    (int) (mYStartHL + mLineHeightStart)));
                        } else {
                            invalidate(new Rect(0, (int) (mYEndHL - mLineHeightEnd),
                                    mReaderActivity.getViewportWidth(),
                                    ReaderCommonUIUtils.getRealScreenHeight()));
                        }
                        // The handles follow the new first and last boxes.
                        setHighlightCoords();
                        layoutHandles();
                    }
                }
                break;
            }
            case HIGHLIGHT_SECECTION_CMD: {
                Log.d(TAG, " [READER] [HANDLE MESSAGE]                      [HIGHLIGHT_SECECTION_CMD]");
                // Speech highlighting sets this code, which also turns off the menu's lookup and
                // find until a word or selection command runs.
                mUICommand = HIGHLIGHT_SECECTION_CMD;
                Bundle b = m.getData();
                double[] array = b.getDoubleArray("xy");

                if (null != array)
                    addSpeechHighlightBoxes(array);

                break;
            }
            case HIGHLIGHT_WORD_CMD: {
                // Popup request from lifting a word: the menu is anchored at the handles'
                // midpoint. It then opens the mini lookup, which reads the word again from the
                // selection corners.
                mUICommand = HIGHLIGHT_WORD_CMD;
                double x1, xEnd, y1, yEnd;
                int margin = 0;
                final Object obj = m.obj;
                if (obj != null && obj instanceof Boolean) {
                    final boolean isMotionEventActionUp = (Boolean)obj;
                    margin = mStartX;
                    if (isMotionEventActionUp) {
                        margin = (mStartX + mEndX) / 2;
                    }
                    Log.d(TAG, "HIGHLIGHT_WORD_CMD: Receive from MotionEvent.ACTION_UP");
                    // A soft-hyphenated word is centered on its first box instead. For example,
                    // mStartX 100 and mStartX1 260 give 180.
                    x1 = mIsSoftHyphenatedWord ? (mStartX + (mStartX1 - mStartX) / 2) : margin;
                    y1 = mStartY;
                    xEnd = mEndX;
                    yEnd = mEndY;
                    showChickletPopup((int)x1, (int)y1, (int)xEnd, (int)yEnd, isMotionEventActionUp);
                    processMiniLookupButtonClick();
                } else {
                    // Drag or long-press update: the word box at the touch point is fetched from
                    // the engine and becomes both the selection and the word corners.
                    Bundle b = m.getData();
                    double[] xy = new double[2];
                    int transfX = 0;
                    int transfY = 0;

                    // ----------------------------------------------------------
                    /*
                     * get the bounding box by points
                     */
                    float[] delta = b.getFloatArray("delta");

                    xy[0] = mXTouchPos;
                    xy[1] = mYTouchPos;

                    if (null != delta) {
                        transfX = Math.round(delta[0]);
                        transfY = Math.round(delta[1]);
                    }

                    // The touch point is mapped into engine space with the rounded pan delta and
                    // the scales set on long press.
                    double xfa = (xy[0] - transfX) * mXScale;
                    double yfa = (xy[1] - transfY) * mYScale;

                    // Convert the region into the bounding box
                    double[] box = ReaderActivity.getReaderEngine().getWordBoundingBox(xfa, yfa);

                    //If null is returned the user is over a region "dead" to word selection
                    if (box == null) {
                        // With no word under the touch, nothing changes and the previous word and
                        // boxes stay.
                        break;
                    }

                    // There could be attribute language that may cause
                    // the number of box points to be higher than 4 and they
                    // should be ignored by truncating exccess points.

                    if (box.length > 4 && box.length != 8)
                        box = new double[] { box[0], box[1], box[2], box[3] };

                    // Only arrays of four values (one box) or eight values (a word split over two
                    // lines) get here. For example, twelve values would have been cut to the first
                    // four.
                    if (box != null && box.length >= 4) {

                        // mark highlight boxes
                        // x is at even index, y is at odd index
                        for (int cnt = 0; cnt < box.length; cnt += 2) {
                            // Converted back to view pixels with the inverse of the probe
                            // transform, x values at even and y values at odd indexes.
                            box[cnt] = box[cnt] / mXScale + transfX;
                        }
                        for (int cnt = 1; cnt < box.length; cnt += 2) {
                            box[cnt] = box[cnt] / mYScale + transfY;
                        }

                        // The first corner and the last pair become both selection and word
                        // corners, so later drags start from this word.
                        mXStartHL = box[0];
                        mYStartHL = box[1];

                        mXWordStart = box[0];
                        mYWordStart = box[1];

                        mXEndHL = box[box.length - 2];
                        mYEndHL = box[box.length - 1];

                        mXWordEnd = box[box.length - 2];
                        mYWordEnd = box[box.length - 1];

                        // If a selection is longer than a couple of lines
                        // in width and larger than the display region in
                        // height then we flag it and don't allow highlight.
                        if (Book.getInstance().isReallyPDF()) {
                            // PDF only: a box whose top and bottom both lie more than 50 px below
                            // the touch is rejected.
                            if ((mYStartHL - xy[1]) > 50 && (mYEndHL - xy[1]) > 50) {
                                Log.d(TAG, "HIGHLIGHT_WORD_CMD: Incorrect bounding box!");
                                break;
                            }

                            // The toast is re-armed only once the touch is more than 300 px
                            // vertically from where the last toast fired. It starts disarmed with
                            // y 0.
                            if (!mShowToast
                                    && Math.abs(mToastTriggerTouchPointY - xy[1]) > 300) {
                                mShowToast = true;
                            }

                            // In landscape two-page mode the width limit is half the viewport.
                            // Both limits are reduced by 200, so a 1200 x 1600 viewport gives 1000
                            // x 1400.
                            int docViewWidth;
                            if (ReaderActivity.getReaderEngine().getIsInLandscape2P()) {
                                docViewWidth = mReaderActivity.getViewportWidth() / 2;
                            } else {
                                docViewWidth = mReaderActivity.getViewportWidth();
                            }

                            docViewWidth -= 200;

                            int docViewHeight = mReaderActivity.getViewportHeight();
                            docViewHeight -= 200;

                            // A box that is both wider and taller than the limits is rejected,
                            // with at most one toast until the touch moves away.
                            if ((mXEndHL - mXStartHL) > docViewWidth
                                    && (mYEndHL - mYStartHL) > docViewHeight) {
                                if (mShowToast) {
                                    Toast.makeText(
                                            getContext(),
                                            getContext().getResources().getString(
                                                    R.string.reader_text_sel_error),
                                            Toast.LENGTH_SHORT).show();
                                    mShowToast = false;
                                    mToastTriggerTouchPointY = xy[1];
                                }
                                break;
                            }
                        }

                        // One box gives equal start and end line heights. Two boxes take the first
                        // height from the first box and the last height from the last.
                        if (box.length == 4) {
                            mIsSoftHyphenatedWord = false;
                            mLineHeightEnd = mLineHeightStart = mYEndHL - mYStartHL;
                        } else {
                            mIsSoftHyphenatedWord = true;
                            mLineHeightStart = box[3] - box[1];
                            mLineHeightEnd = box[box.length - 1] - box[box.length - 3];
                        }


                        // Single-box words get handles on one line. Split words lay their handles
                        // out from the drawn boxes.
                        if (!mIsSoftHyphenatedWord) addHighlightHandles((int) box[0], (int) box[1], (int) box[2], (int) box[3]);
                        else addHighlightHandlesForSHYWords(box);
                    }

                }
                break;
            }

            case HIGHLIGHT_URL_LINK_CMD: {
                // Web links clear the selection, then the URL travels to the activity in the
                // message obj.
                mUICommand = HIGHLIGHT_URL_LINK_CMD;
                Log.d(TAG, "  [READER] HIGHLIGHT_URL_LINK_CMD " + (String)m.obj);

                mLinkElements.clear();

                clearAllHighlightSelection();

                mReaderActivity.sendMessage(19, 0, 0,
                        m.obj);
                break;
            }
            case LINK_NAVIGATION_CMD: {
                // In-page links clear the selection, then the link index in arg1 is passed to the
                // activity.
                mUICommand = LINK_NAVIGATION_CMD;
                mLinkElements.clear();
                clearAllHighlightSelection();

                mReaderActivity.sendMessage(5, m.arg1,
                        0, null);
                break;
            }
            case CLEAR_HIGHLIGHT_CMD: {
                Log.d(TAG, " [READER] [HANDLE MESSAGE]                      [CLEAR_HIGHLIGHT_CMD]");
                // This is where the cleanup queued by sendClearHighlightMsg finally runs.
                mUICommand = CLEAR_HIGHLIGHT_CMD;
                clearAllHighlightSelection();
                break;
            }
            default:{
                // Unknown codes only reset mUICommand.
                mUICommand = -1;
            }

            }

        }

    }

    private boolean is2PageMode() {
        // PDFs count as two-page in the engine's landscape two-page mode. Other books count as
        // two-page when laid out in exactly two columns.
        Log.d(TAG, "is2PageMode: Number of columns = " + ReaderActivity.getReaderEngine().getNumColumns());
        return (Book.getInstance().isPDF()
                && ReaderActivity.getReaderEngine().getIsInLandscape2P())
                        || (!Book.getInstance().isPDF() && ReaderActivity.getReaderEngine().getNumColumns() == 2);
    }

    // ----------------------------------------------------------------------------------

    public void onDestroy() {
        // Set first so that clearAllHighlightSelection, called later from the handler or the
        // lifecycle, returns at once instead of touching the nulled lists.
        mIsDestroyed = true;
        removeAllViews();
        mElements = null;
        mLinkElements = null;
        mDrawable = null;
        mLinkDrawable = null;
        mHighlightMenu = null;
        mZoomBubble = null;

        // Clear bitmaps related with the handles then release the handle objects.
        // The handles do not remove themselves when the parent layout is removed.
        mStartHandle.clear(); // Free bitmap in the StartHandle
        mStartHandle = null;
        mEndHandle.clear(); // Free bitmap in the EndHandle
        mEndHandle = null;
        mLayout = null;

        // Drops queued commands, whose handling would otherwise read the fields nulled above.
        mHandler.removeCallbacksAndMessages(null);
    }

    // ----------------------------------------------------------------------------------

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Exceptions while painting are logged, not thrown. One example is drawing after
        // onDestroy, when the lists are null.
        try {
            int cnt;

            // Children are drawn first, so the boxes paint over the page content.
            super.dispatchDraw(canvas);

            // Selection, speech and lookup boxes take priority. Link boxes are painted only when
            // there are none, and the word shape only when both lists are empty.
            if (mElements.size() > 0) {
                for (cnt = 0; cnt < mElements.size(); cnt++) {
                    mElements.get(cnt).draw(canvas);
                    if (!mIsSpeechHighlight && !mIsDictionaryLookupHighlight) {
                    }
                }
                // Handles are repositioned on every draw with boxes. They are shown only in
                // selection mode, so speech and lookup boxes appear without handles.
                layoutHandles();
                if (mIsHighlight) {
                    mStartHandle.setVisibility(View.VISIBLE);
                    mEndHandle.setVisibility(View.VISIBLE);
                }
            } else if (mLinkElements.size() > 0) {
                for (cnt = 0; cnt < mLinkElements.size(); cnt++) {
                    mLinkElements.get(cnt).draw(canvas);
                }
            } else if (mIsHighlightWord) {
                mDrawable.draw(canvas);
            }
        } catch (Exception e) {
            Log.d(TAG, "dispatchDraw: ", e);
        }
    }

    // --------------------------------------------------------------------------------------------
    public boolean onDoubleTap(MotionEvent ev) {
        // Uses view-local coordinates, unlike the raw coordinates of the other handlers.
        float x = ev.getX();
        float y = ev.getY();

        return TouchHelper.processScaleGesture(x, y, this);
    }

    // --------------------------------------------------------------------------------------------
    // down is the down event and up is the up event for the fling
    public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
        Log.v(TAG, " [READER]     [ON FLING] ");
        // Flings are refused while a word or selection is active, so they cannot turn the page
        // under it.
        if (mIsHighlightWord || mIsHighlight) {
            Log.d(TAG, " [READER]     [ON FLING REJECTED] in highlight mode");
            return false;
        }

        // With a lookup highlight, a fling more than 100 px above mYStartHL or below mYEndHL
        // clears it and is consumed. For example, mYEndHL 340 and touch y 460 clear it.
        if (mIsHighlight || mIsDictionaryLookupHighlight) {
            if (mYTouchPos > mYEndHL + 100 || mYTouchPos < mYStartHL - 100) {
                clearAllHighlightSelection();
                return true;
            }
        }

        // if the highlights popup is showing, then swallow this event
        if (this.mHighlightsPopup != null && mHighlightsPopup.isShowing()) {
            // A fling while the annotation popup shows only closes it.
            clearAllHighlightSelection();
            return true;
        }

        if (!mReaderActivity.isEnabled()) {
            Log.d(TAG, " [READER]     [ON FLING REJECTED] ");
            return false;
        }

        // A visible bubble is cleared through the handler queue.
        if (mZoomBubble != null && mZoomBubble.isShown()) {
            sendClearHighlightMsg();
        }

        // With a lookup highlight the fling is consumed. In minimal tools mode add-on message 7 is
        // passed and the fling is not consumed.
        if (mIsHighlightWord || mIsHighlight || mIsDictionaryLookupHighlight) {
            return true;
        } else if (mReaderActivity.isModeMinTools()) {
            mReaderActivity.getAddOnManager().handleMessage(7);
            return false;
        }

        return false;
    }

    // --------------------------------------------------------------------------------------------

    public void onLongPress(MotionEvent ev, float xScale, float yScale, PointF delta) {
        // DRP content only allows selection in article mode
        if (Book.getInstance().isDrp()) {
            // Selection in books for which isDrp returns true works only in the engine's article
            // mode.
            if (!ReaderActivity.getDrpReaderEngine().isInArticleMode()) {
                return;
            }
        }

        // Raw y minus the status bar height, the same view coordinates that processOnTouchEvent
        // stores.
        int x = Math.round(ev.getRawX());
        int y = Math.round(ev.getRawY()) - getStatusBarHeight();

        Log.d(TAG, "onLongPress");
        if (!mReaderActivity.isEnabled()) {
            Log.d(TAG, "onLongPress: Rejected long pressed due to reader is not enabled");
            return;
        }

        if (mReaderActivity.isAccessibleContent()) {
            Log.d(TAG, "onLongPress: Rejected long pressed due to accessible content");
            return;
        }

        // A long press during selection or lookup highlight is ignored. A tap or page key must
        // clear those first.
        if (mIsHighlight || mIsDictionaryLookupHighlight) {
            Log.d(TAG, "onLongPress: Rejected long pressed due mIsHighlight = " + mIsHighlight
                    + ", mIsDictionaryLookupHighlight = " + mIsDictionaryLookupHighlight);
            return;
        }

        pauseVideo();

        // These fields feed every later transform, so the delta and scales from this gesture
        // govern the whole selection that follows.
        mDelta = delta;
        mXTouchPos = x;
        mYTouchPos = y;
        mXScale = xScale;
        mYScale = yScale;
        mLookupWord = "";
        mIsExpandDown = false;

        Log.d(TAG, "onLongPress (" + mXTouchPos + ", " + mYTouchPos + ")");

        // Books whose DNA is INSTORE_BOOK get no selection. For the others, a previous selection
        // is cleared unless a word is already being held, then the word lookup is posted.
        if (!(Book.getInstance().getBookDNA() == Constants.BookDNA.INSTORE_BOOK)) {
            mReaderActivity.getAddOnManager().handleMessage(7);
            if (!mIsHighlightWord) {
                clearAllHighlightSelection();
            }
            sendHighlightWordMsg(delta);
        }
    }

    // --------------------------------------------------------------------------------------------
    public void onPage(int index) {
        // Reloads the page's link count and drops every box. It does not repaint; the next draw
        // will show the empty lists.
        Log.d(TAG, " [READER]     [ON PAGE] " + index);

        mLinkCount = ReaderActivity.getReaderEngine().getLinkCount();

        mLinkBoxes = null;
        mElements.clear();
        mLinkElements.clear();

        mDrawable.setBounds(0, 0, 0, 0);
    }

    // --------------------------------------------------------------------------------------------

    public boolean onPaginationKeyDown() {

        // Decides whether a page key should turn the page. Each early return below handles one
        // case first.
        Log.d(TAG, "onPaginationKeyDown: isModePureReading? " + mReaderActivity.isModePureReading() + ", isModeMinTools? " + mReaderActivity.isModeMinTools() + ", isModeSearch? " + mReaderActivity.isModeSearch());
        // In search mode with no active search, the key only hides the search bar.
        if (mReaderActivity.isModeSearch()) {
            if (!mReaderActivity.getSearchController().isSearchActive()) {
                mReaderActivity.getAddOnManager().hideSearchBar();
                return false;
            }
        }

        // While a note annotation is current, the key only resets its icon.
        if (this.mCurrentAnnotation != null) {
            resetCurrentNoteIconState(mCurrentAnnotation);
            return false;
        }

        // if the highlights popup is showing, then swallow this event
        if ((!mIsHighlight && (this.mHighlightsPopup == null || !mHighlightsPopup.isShowing()))
                && !mIsDictionaryLookupHighlight) {
            // With no selection, popup or lookup, the key turns the page, except in minimal tools
            // mode, where add-on message 7 is passed instead. With any of them, the key queues a
            // clear.
            if (mReaderActivity.isModeMinTools()) {
                mReaderActivity.getAddOnManager().handleMessage(7);
                return false;
            }
            return true;
        } else {
            sendClearHighlightMsg();
            return false;
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    public void onShowPress(MotionEvent ev) {

        // Probes the pressed point without acting. A link there gets its boxes drawn as pressed,
        // and mLookupWord is reset.
        int x = Math.round(ev.getRawX());
        int y = Math.round(ev.getRawY()) - getStatusBarHeight();
        boolean isLink = isLink(x, y, false);
        Log.d(TAG, "onShowPress: (" + x + ". " + y + "), isLink? " + isLink);
    }

    // --------------------------------------------------------------------------------------------
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        if (mLinkElements.size() > 0) {
            mLinkElements.clear();
            invalidateViewForLinkElements(null);
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    public boolean onSingleTapUp(MotionEvent ev, float xScale, float yScale, PointF delta) {

        // Handles a tap by checking, in order: search bar, disabled or accessible reader, then
        // taps with no selection. Those are tested against note icons, annotations, links and
        // finally the navigation manager. Any active selection, popup or lookup highlight is
        // cleared instead.
        Log.d(TAG, "onSingleTapUp: isModePureReading? " + mReaderActivity.isModePureReading() + ", isModeMinTools? " + mReaderActivity.isModeMinTools() + ", isModeSearch? " + mReaderActivity.isModeSearch());
        if (mReaderActivity.isModeSearch()) {
            mReaderActivity.getAddOnManager().hideSearchBar();
            return true;
        }

        if (!mReaderActivity.isEnabled()) {
            Log.v(TAG, " [READER]     [ON SINGLE TAP REJECTED] ");
            return false;
        }

        if (mReaderActivity.isAccessibleContent()) {
            Log.v(TAG, " [READER]     [ON SINGLE TAP REJECTED: ACCESSIBLE CONTENT] ");
            return false;
        }

        // A tap resets the current note's icon before doing anything else.
        if (mCurrentAnnotation != null) {
            resetCurrentNoteIconState(mCurrentAnnotation);
        }

        if ((!mIsHighlight && (this.mHighlightsPopup == null || !mHighlightsPopup.isShowing()))
                && !mIsDictionaryLookupHighlight) {
            // Delta and scales are taken from this tap, so annotation and link probes use this
            // gesture's transform.
            mDelta = delta;
            mXTouchPos = Math.round(ev.getRawX());

            mYTouchPos = Math.round(ev.getRawY()) - getStatusBarHeight();

            mXScale = xScale;
            mYScale = yScale;

            // A tap on a note icon opens its editor and ends here.
            if (showViewNoteDialog(ev)) {
                return true;
            }

            // If there are no annotations on page, don't bother checking for index
            // A positive integer is the index of highlight
            // Negative values need to checked for separately
            if (mReaderActivity.getUGCTasks().getAnnotationsOnPage().size() > 0
                    && mYTouchPos - mDelta.y >= 0) {
                // Runs only with annotations on the page and the touch not above the panned
                // content. It relies on mDelta being non-null. A negative index means no
                // annotation at the point.
                int columnIndex =
                    ReaderActivity.getReaderEngine().getHighlightIndexAt(
                            getTransformedX(mXTouchPos), getTransformedY(mYTouchPos));
                Log.v(TAG, " [READER] [ANNOTATION INDEX = ] " + columnIndex);
                
                UGCAnnotation an = null;
                if (columnIndex >= 0) {
                    try {
                        an =
                                mReaderActivity.getUGCTasks().getAnnotations()
                                        .get(columnIndex);
                        Log.d(TAG, "onSingleTapUp: an: " + an.toString());
                    } catch (Exception e) {
                        Log.d(TAG, "onSingleTapUp: ", e);
                    }
                }
                // A tapped annotation opens its popup, or passes add-on message 7 in minimal tools
                // mode. The tap is reported as not consumed.
                if (null != an) {
                    if (mReaderActivity.isModeMinTools()) {
                        mReaderActivity.getAddOnManager().handleMessage(7);
                    } else {
                        showHighlightsPopup(an);
                    }
                    return false;
                }
            }

            // Links are only handled on a valid position outside min-tools mode
            if (mYTouchPos >= 0 && !mReaderActivity.isModeMinTools()
                    && isLink(mXTouchPos, mYTouchPos, true)) {
                // Links are acted on, which means navigating, sending or launching.
                return true;
            }

            // Otherwise the navigation manager gets the tap. If it does not take it, add-on
            // message 18 is passed.
            if (null != mReaderActivity.getNavigationManager()) {

                if (!mReaderActivity.getNavigationManager().processOnSingleTapUp(ev)) {
                    // not a media object or link: let the add-ons check
                    // for a note icon selection
                    mReaderActivity.getAddOnManager().handleMessage(18);
                }
            }
        } else {
            sendClearHighlightMsg();
            return false;
        }

        return true;
    }


    /**
     * Shows the edit note popup for a previously saved unsaved annotation, if any.
     */
    public void onStart() {
        // Reopens the note editor for an annotation that onStop saved while its dialog was open.
        final UGCAnnotation mUnsaved = Helper.readUnsavedAnnotation(mReaderActivity);
        if (null != mUnsaved) {
            showEditNotePopup(mUnsaved);
        }
    }

    /**
     * Saves the annotation of a showing note dialog so onStart can restore it,
     * otherwise clears any saved unsaved annotation.
     */
    public final void onStop() {
        // Saving is needed only when notes are edited in a dialog. An activity editor keeps its
        // own state.
        if (!getContext().getResources().getBoolean(R.bool.reader_edit_note_in_activity)) {
            if (null != mNoteDialog && mNoteDialog.isShowing()) {
                Helper.writeUnsavedAnnotation(mReaderActivity,
                        this.mCurrentAnnotation);
                mNoteDialog.dismiss();
            } else {
                Helper.clearUnsavedAnnotation(mReaderActivity);
            }
        }

        // Any selection is dropped whenever the view stops.
        clearAllHighlightSelection();
    }

    public void removeNoteIcon(UGCAnnotation an) {
        // Note icon views use the annotation index as their view id. Only annotations that have a
        // note have an icon to remove.
        if (an.hasNote()) {
            View note = findViewById(an.getIndex());
            if (note != null) {
                Log.d(TAG, "removeNoteIcon: " + an);
                Helper.removeFromParent(mReaderActivity, note);
            }
        }
    }

    //
    private void resetCurrentNoteIconState(UGCAnnotation an) {
        // Sets the icon back to the normal note drawable. Nothing happens when no view has that
        // id.
        ImageView icon = (ImageView)findViewById(an.getIndex());
        if (icon != null) {
            icon.setImageResource(R.drawable.note_icon_nav);
        }
    }

    //
    private void showHighlightsPopup(UGCAnnotation an) {

        // Shows the menu for a tapped annotation. It uses the same arrow and offset rules as
        // showChickletPopup, anchored on the annotation's engine boxes, with note and highlight
        // buttons enabled.
        Log.d(TAG, "showHighlightsPopup: " + an);
        mHighlightMenu.setAnnotation(an);
        mHighlightMenu.setNoteAndHighlightEnabled(true);
        // Built once. With clipping turned off below, it may extend past the screen edges.
        if (mHighlightsPopup == null) {
            mHighlightMenu.measure(0, 0);
            mHighlightsPopup = new PopupWindow(mHighlightMenu, mHighlightMenu.getMeasuredWidth(),
                    mHighlightMenu.getMeasuredHeight());
            mHighlightsPopup.setOutsideTouchable(true);
        }

        // An annotation with no boxes on this page shows nothing.
        double[] box =
                ReaderActivity.getReaderEngine().getBoundingBoxes(an.getStartLocation(), an.getEndLocation());
        if (box == null) {
            Log.w(TAG, "showHighlightsPopup: Invalid annotation");
            return;
        }

        int x1, y1, x2, y2, margin;
        x1 = (int)getReTransformedX(box[0]);
        y1 = (int)getReTransformedY(box[1]);
        x2 = (int)getReTransformedX(box[box.length - 2]);
        y2 = (int)getReTransformedY(box[box.length - 1]);

        // A single line means the first box's bottom equals the last corner's y. For example, top
        // 300 and height 40 with a last y of 340 is one line, and the anchor moves to the middle:
        // x 100 and 300 give 200.
        double singleLineHeight = box[3] - box[1];
        boolean singleLine = false;
        if (box[1] + singleLineHeight == box[box.length - 1]) {
            singleLine = true;
        }
        if (singleLine) {
            x1 += (x2 - x1) / 2;
        }
        // Status bar height is added to turn view y into screen y for showAtLocation.
        int topBarsHeight = getStatusBarHeight();
        y1 = y1 + topBarsHeight;
        y2 = y2 + getStatusBarHeight();

        Log.d(TAG, "showHighlightsPopup: x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
        Log.d(TAG, "showHighlightsPopup: highlightWord = " + singleLine);
        Log.d(TAG, "showHighlightsPopup: topBarsHeight = 0");

        if (mPointerUp == null) {
            mPointerUp = (ImageView)mHighlightMenu.findViewById(R.id.cm_pointer_up);
        }

        if (mPointerDown == null) {
            mPointerDown = (ImageView)mHighlightMenu.findViewById(R.id.cm_pointer_down);
        }

        mPointerUp.setVisibility(View.INVISIBLE);
        mHighlightMenu.measure(0, 0);

        int gravity, horizontalMargin;
        gravity = Gravity.TOP | Gravity.START;

        boolean isPublisherDefaultSetting =
                mReaderActivity.getUserPreferences().isPublisherDefaultSettings();
        int marginSetting = mReaderActivity.getUserPreferences().getMarginSize();

        int screenWidth = ReaderCommonUIUtils.getRealScreenWidth();

        if (isPublisherDefaultSetting || marginSetting <= 1) {
            horizontalMargin =
                    getResources().getDimensionPixelSize(R.dimen.highlight_menu_horizontal_margin_0);
        } else {
            horizontalMargin =
                    getResources().getDimensionPixelSize(R.dimen.highlight_menu_horizontal_margin_1);
        }

        int screenCenter = screenWidth / 2;

        // Same edge offset and clamp as in showChickletPopup. For example, screen 1200, x1 800,
        // margin 40 and menu 600 give 240 from the menu's left with END gravity.
        if (x1 > screenCenter) {
            margin = screenWidth - x1 - horizontalMargin;
            margin = mHighlightMenu.getMeasuredWidth() - margin;
            gravity = Gravity.TOP | Gravity.END;
        } else {
            margin = x1 - horizontalMargin;
        }
        if (margin + mPointerUp.getMeasuredWidth() > mHighlightMenu.getMeasuredWidth()) {
            margin = mHighlightMenu.getMeasuredWidth() - mPointerUp.getMeasuredWidth();
        } else if (margin <= 0) {
            margin = 0;
        }

        Log.d(TAG, "showHighlightsPopup: New x1 = " + x1);
        Log.d(TAG, "showHighlightsPopup: New x2 = " + x2);
        Log.d(TAG, "showHighlightsPopup: screenWidth = " + screenWidth);
        Log.d(TAG, "showHighlightsPopup: mHighlightMenu measured width = " + mHighlightMenu.getMeasuredWidth());
        Log.d(TAG, "showHighlightsPopup: horizontalMargin = " + horizontalMargin);
        Log.d(TAG, "showHighlightsPopup: margin = " + margin);

        // Starts above the annotation. For a single line it goes below when there is no room above
        // or the lookup gravity is TOP and there is room below.
        int yLocation = y1 - mHighlightMenu.getMeasuredHeight();
        int screenHeight = ReaderCommonUIUtils.getRealScreenHeight() - 0;

        Log.d(TAG, "showHighlightsPopup: yLoc = " + yLocation);
        Log.d(TAG, "showHighlightsPopup: mHighlightMenu measured height = " + mHighlightMenu.getMeasuredHeight());
        Log.d(TAG, "showHighlightsPopup: screenHeight = " + screenHeight);

        if (singleLine) {
            int arrowUpLoc = (int)(y1 + singleLineHeight);
            Log.d(TAG, "showHighlightsPopup: arrowUpLoc = " + arrowUpLoc);
            if (yLocation > 0
                    && ((mMiniLookupGravity != Gravity.TOP)
                            || (screenHeight < arrowUpLoc + mHighlightMenu.getMeasuredHeight()))) {
                mPointerDown.setVisibility(View.VISIBLE);
                mPointerDown.bringToFront();
                mPointerUp.setVisibility(View.INVISIBLE);
            } else {
                mPointerDown.setVisibility(View.INVISIBLE);
                mPointerUp.setVisibility(View.VISIBLE);
                mPointerUp.bringToFront();
                yLocation = arrowUpLoc;
            }
        } else {

            // For several lines with no room above, the menu goes below the annotation's bottom
            // edge, re-anchored on x2, when it fits. If it does not fit, it goes just under the
            // first line.
            int arrowUpLoc = y1 + (int)singleLineHeight;
            int bottomLocation = y2;

            Log.d(TAG, "showHighlightsPopup: arrowUpLoc = " + arrowUpLoc);
            Log.d(TAG, "showHighlightsPopup: bottomLoc = " + bottomLocation);

            if (yLocation <= 0) {
                if (bottomLocation + mHighlightMenu.getMeasuredHeight() > screenHeight) {
                    yLocation = arrowUpLoc;
                } else {
                    yLocation = bottomLocation;
                    if (x2 > screenCenter) {
                        margin = screenWidth - x2 - horizontalMargin;
                        margin = mHighlightMenu.getMeasuredWidth() - margin;
                        gravity = Gravity.TOP | Gravity.END;
                    } else {
                        gravity = Gravity.TOP | Gravity.START;
                        margin = x2 - horizontalMargin;
                    }
                    if (margin + mPointerUp.getMeasuredWidth() > mHighlightMenu.getMeasuredWidth()) {
                        margin = mHighlightMenu.getMeasuredWidth() - mPointerUp.getMeasuredWidth();
                    } else if (margin <= 0) {
                        margin = 0;
                    }
                    Log.d(TAG, "showHighlightsPopup: new margin = " + margin);
                }
                mPointerDown.setVisibility(View.INVISIBLE);
                mPointerUp.setVisibility(View.VISIBLE);
                mPointerUp.bringToFront();
            } else {
                mPointerDown.setVisibility(View.VISIBLE);
                mPointerDown.bringToFront();
                mPointerUp.setVisibility(View.INVISIBLE);
            }
        }

        // Params are read again here because the arrows may have been fetched in this call.
        mLPPointerDown = (MarginLayoutParams)mPointerDown.getLayoutParams();
        mLPPointerUp = (MarginLayoutParams)mPointerUp.getLayoutParams();

        mLPPointerDown.leftMargin = mLPPointerUp.leftMargin = margin;
        mPointerDown.setLayoutParams(mLPPointerDown);
        mPointerUp.setLayoutParams(mLPPointerUp);

        mHighlightsPopup.setHeight(mHighlightMenu.getMeasuredHeight());
        mHighlightsPopup.setClippingEnabled(false);
        mHighlightMenu.showFirstMenu();
        mHighlightMenu.invalidate();

        // The menu is shown at the chosen gravity, with horizontalMargin as the x offset and
        // yLocation as the y offset.
        mHighlightsPopup.showAtLocation(this, gravity, horizontalMargin, yLocation);
    }

    //
    public final void showSpinner(final boolean show) {
        // Safe from any thread: the visibility change is posted to the UI thread. It stops quietly
        // when the activity or its body is gone.
        if (mReaderActivity != null) {
            mReaderActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (mReaderActivity == null || mReaderActivity.getBody() == null) {
                        return;
                    }

                    // The activity's spinner is cached on first use.
                    if (mSpinner == null) {
                        mSpinner = mReaderActivity.getSpinner();
                    }

                    if (show) {
                        mSpinner.bringToFront();
                        mSpinner.setVisibility(VISIBLE);
                    } else {
                        // only finish the spinner when it is actually showing
                        if (mSpinner.getVisibility() == VISIBLE) {
                            // Hiding a visible spinner also initializes the help tips. In pure
                            // reading mode it triggers a full e-paper refresh after the reader's
                            // delay when the activity needs one.
                            mReaderActivity.getHelpTips().onInit();
                            mSpinner.setVisibility(GONE);
                            if (mReaderActivity.isModePureReading()) {
                                if (mReaderActivity.needRefresh()) {
                                    EpdUtils.fullRefresh(getRootView(), true,
                                            EpdDelaySettings.getReaderFullRefreshDelay());
                                }
                            }
                        } else {
                            mSpinner.setVisibility(GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds a note to an annotation that is already stored, then clears the selection.
     */
    private void addNewNoteForExistingAnnotation(UGCAnnotation annotation) {
        Log.d(TAG, "addNewNoteForExistingAnnotation");
        mReaderActivity.getUGCTasks().annotationAddNote(annotation);
        clearAllHighlightSelection();
    }

    /**
     * Stores the annotation with its note as a new one, then clears the selection.
     */
    private void addNewNoteWithMandatoryAnnotation(UGCAnnotation annotation) {
        Log.d(TAG, "addNewNoteWithMandatoryAnnotation");
        mReaderActivity.getUGCTasks().annotationAdd(annotation, Book.getInstance());
        clearAllHighlightSelection();
    }

    private void showEditNotePopup(UGCAnnotation annotation) {
        boolean showEditNoteInActivity =
                getContext().getResources().getBoolean(R.bool.reader_edit_note_in_activity);

        Log.d(TAG, "showEditNotePopup: showEditNoteInActivity = " + showEditNoteInActivity);

        // A resource flag chooses between the note activity and the in-view dialog.
        if (showEditNoteInActivity) {
            Helper.showEditNoteActivity(getContext(), Book.getInstance().getProductID(),
                    Book.getInstance().getBookDNA().ordinal(), annotation);
        } else {
            // Kept so that onStop can save it and taps or page keys can reset its icon.
            mCurrentAnnotation = annotation;
            final UGCAnnotation anno = annotation;
            mNoteDialog =
                    Helper.showEditNotePopup(mReaderActivity, anno,
                            new Helper.EditNoteCallback() {

                                @Override
                                public void onSave(UGCAnnotation annotation) {
                                    // A negative id marks an annotation not yet stored, so it is
                                    // added whole; otherwise only the note is added.
                                    if (annotation.getId() < 0) {
                                        addNewNoteWithMandatoryAnnotation(annotation);
                                    } else {
                                        addNewNoteForExistingAnnotation(annotation);
                                    }
                                }

                                @Override
                                public void onRemove(UGCAnnotation annotation) {
                                    // Removal uses the stored annotation with the same start
                                    // location. When several match, the last one wins.
                                    for (UGCAnnotation uan : mReaderActivity.getUGCTasks()
                                            .getAnnotations()) {
                                        if (uan.getStartLocation().equals(annotation.getStartLocation())) {
                                            annotation = uan;
                                        }
                                    }
                                    mReaderActivity.getUGCTasks().annotationRemoveNote(annotation);
                                }

                                @Override
                                public void onDismiss(UGCAnnotation annotation) {
                                    // Closing the dialog sets the note's icon back to its normal
                                    // drawable.
                                    resetCurrentNoteIconState(annotation);
                                }

                                @Override
                                public void onCancel(UGCAnnotation annotation) {
                                }
                            });
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // A configuration change drops any selection, because the page layout may change.
        super.onConfigurationChanged(newConfig);
        clearAllHighlightSelection();
        if (null != mNoteDialog && mNoteDialog.isShowing()) {
            mNoteDialog.dismiss();
            // The dialog keeps its annotation as the tag of its root layout. A new dialog is built
            // with it, so the editor uses layouts for the new configuration.
            final UGCAnnotation anno =
                    (UGCAnnotation)mNoteDialog.findViewById(R.id.add_note_root_layout).getTag();
            mNoteDialog =
                    Helper.showEditNotePopup(mReaderActivity, anno,
                            new Helper.EditNoteCallback() {

                                @Override
                                public void onSave(UGCAnnotation annotation) {
                                    if (annotation.getId() < 0) {
                                        addNewNoteWithMandatoryAnnotation(annotation);
                                    } else {
                                        addNewNoteForExistingAnnotation(annotation);
                                    }
                                }

                                @Override
                                public void onRemove(UGCAnnotation annotation) {
                                    mReaderActivity.getUGCTasks().annotationRemoveNote(annotation);
                                }

                                @Override
                                public void onDismiss(UGCAnnotation annotation) {
                                    resetCurrentNoteIconState(annotation);
                                }

                                @Override
                                public void onCancel(UGCAnnotation annotation) {
                                }
                            });
        }
    }

    /**
     * Show edit note dialog if user clicked this note.
     * 
     * @param ev
     *            input touch event
     * @return true if the dialog got created
     */
    private boolean showViewNoteDialog(MotionEvent ev) {
        // Checks whether the tap hit a note icon and, if so, opens that note. It needs a
        // navigation manager and at least one icon.
        if (null == mReaderActivity.getNavigationManager()) {
            return false;
        }
        final ArrayList<Note> allNotes =
                mReaderActivity.getNavigationManager().getAllNoteIcons();
        if (allNotes.isEmpty()) {
            return false;
        }

        // The icon bitmap is fetched on each call and recycled before returning, on both paths.
        Bitmap icon = mReaderActivity.getUserPreferences().getNoteIcon(mReaderActivity);
        int w = mReaderActivity.getViewportWidth();
        int naturalWidth = w;
        int h = 0;
        // For PDFs, a positive x offset is the width used for the 2-up test, and the y offset
        // shifts every icon down.
        if (Book.getInstance().isReallyPDF()) {
            PointF offsets = mSwipeLayout.getPDFOffset();
            if (offsets.x > 0) {
                // Correct reader width for two-page mode for PDF
                naturalWidth = (int)offsets.x;
            }
            h = (int)offsets.y; // PDF in multi-page mode has offsets
            Log.d(TAG, "showViewNoteDialog: naturalWidth = " + naturalWidth + ", yOffset = " + h);
        }
        for (Note note : allNotes) {
            // Icons sit at the right edge. For example, width 1200 and icon width 48 give x 1152
            // to 1200. In 2-up mode notes on the left half use x 0.
            int x = w - icon.getWidth();
            int y = h + note.getYOffset();

            if (mReaderActivity.use2Up()) {
                if (note.getXOffset() < naturalWidth / 2) {
                    x = 0;
                }
            }
            // The hit test uses strict bounds, so a tap exactly on an icon edge misses.
            if (ev.getX() > x && ev.getX() < (x + icon.getWidth())
                    && ev.getY() > y && ev.getY() < (y + icon.getHeight())) {
                if (icon != null) {
                    icon.recycle();
                }
                showEditNotePopup(note.getAnnotation());
                return true;
            }
        }
        if (icon != null) {
            icon.recycle();
        }
        return false;
    }

    /**
     * Engine to view: x / scale plus the pan delta, the inverse of getTransformedX. For example,
     * scale 2 and delta 10 turn engine 200 into view 110.
     */
    private double getReTransformedX(double x) {
        double result = x;
        if (mDelta != null) {
            result = (result / mXScale + mDelta.x);
        } else {
            result = (result / mXScale);
        }
        return result;
    }

    /**
     * Engine to view for y. Without a delta it only divides by the scale.
     */
    private double getReTransformedY(double y) {
        double result = y;
        if (mDelta != null) {
            result = (result / mYScale + mDelta.y);
        } else {
            result = (result / mYScale);
        }
        return result;
    }

    /**
     * View to engine: (x minus delta) times scale. For example, view 110 with delta 10 and scale 2
     * gives 200.
     */
    private double getTransformedX(double x) {
        double result = x;
        if (mDelta != null) {
            result = ((result - mDelta.x) * mXScale);
        } else {
            result = (result * mXScale);
        }
        return result;
    }

    /**
     * View to engine for y, using mDelta.y and mYScale.
     */
    private double getTransformedY(double y) {
        double result = y;
        if (mDelta != null) {
            result = ((result - mDelta.y) * mYScale);
        } else {
            result = (result * mYScale);
        }
        return result;
    }

    /**
     * In appliance mode sharing needs a connection and goes through a share launcher that also
     * passes the cover image. Otherwise the quote share screen opens with the book's sharing ID,
     * title and author.
     */
    private void launchShareOptions(final String selection) {
        if (EpdUtils.isApplianceMode()) {
            // If device is not connected display toast.
            if (!SystemUtils.isConnected()) {
                Toast.makeText(getContext(),
                        getResources().getString(R.string.message_no_internet_connection),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Launch share quote activity.
                CommonLaunchUtils.shareFacebookDeprecated(mReaderActivity,
                        Book.getInstance().getSharingID(),
                        Book.getInstance().getTitle(),
                        Book.getInstance().getAuthorName(),
                        Book.getInstance().getCoverImage(),
                        selection,
                        AnalyticsUtils.ShareScreenType.READER);
            }
        } else {
            CommonLaunchUtils.shareQuoteOfTheDay(mReaderActivity,
                    Book.getInstance().getSharingID(),
                    Book.getInstance().getTitle(),
                    Book.getInstance().getAuthorName(),
                    selection,
                    AnalyticsUtils.ShareScreenType.READER);
        }
    }

    /**
     * Returns the context of the word's first match on screen. context[0] stays null if the engine
     * does not fill it.
     */
    private String getContextString(String word) {
        String contextString = "";
        String[] startloc = new String[1];
        String[] endloc = new String[1];
        String[] context = new String[1];
        int[] count = new int[1];
        ReaderActivity.getReaderEngine().getMatchesForText(word,
                ReaderActivity.getReaderEngine().getScreenStart(),
                ReaderActivity.getReaderEngine().getScreenEnd(), 1, 20, context, startloc, endloc,
                count);
        contextString = context[0];
        return contextString;

    }

    // The main reader's names for its page view.

    private boolean mFooterEnabled = true;
    /**
     * mFooterShown is true only while the footer is enabled. The tracking flag follows the
     * tracking lifecycle wrappers below.
     */
    private boolean mFooterShown;
    private boolean mTracking;
    private int mCurrentPage;
    private AdobeNativeInterface.TextBox[] mTalkBackLines;

    public void release() {
        // Same teardown as onDestroy, so the view cannot be used afterwards.
        onDestroy();
    }

    /** The view itself: the lib reader's helpers ask the page view for the layout that holds their views. */
    public ReaderMainView getReaderMainView() {
        // Returns this same view.
        return this;
    }

    /** The icon of an annotation's note, placed where the engine finds the annotation. */
    public Note getNoteIcon(UGCAnnotation an) {
        // Delegates to Helper with the reader activity.
        return Helper.getNoteIcon(mReaderActivity, an);
    }

    /** Drops the selection and highlight boxes drawn over the page. */
    public void reset() {
        // Same as clearAllHighlightSelection, and a no-op after onDestroy.
        clearAllHighlightSelection();
    }

    /**
     * Same as clearAllHighlightSelection.
     */
    public void clear() {
        clearAllHighlightSelection();
    }

    public void pause() {
        // Only pauses the mini lookup view; the selection stays.
        onPause();
    }

    public void setVisible(boolean visible) {
        // INVISIBLE keeps the view's space in its parent, unlike GONE.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Hides the page behind the spinner while the reader works on it. */
    public void hide(boolean show) {
        // The argument goes straight to showSpinner, so true shows the spinner and false hides it.
        showSpinner(show);
    }

    /** A page key turned the page: the selection on the old page goes. */
    public void turnPage() {
        // A turned page drops its selection the same way a clear does.
        clearAllHighlightSelection();
    }

    public boolean isPagingAllowed() {
        // Paging is refused during word or selection mode. Speech and lookup highlights do not
        // block it.
        return !isHighlightMode();
    }

    /** The word selected on the page, or "" with none. */
    public String getSelection() {
        // Null becomes "", so callers always get a string.
        return mLookupWord == null ? "" : mLookupWord;
    }

    public void setCurrentPage(int page) {
        // Sets the content description to the page-of-pages string, filled with this page and the
        // total page count from BookState.
        mCurrentPage = page;
        setContentDescription(getResources().getString(R.string.reader_page_of_pages, page,
                reader.state.BookState.getInstance().getPageCount()));
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setBookmarkVisible(boolean visible) {
        // Missing bookmark images are ignored.
        View bookmark = findViewById(R.id.cnp_bookmark_img);
        if (bookmark != null) {
            bookmark.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setFooterEnabled(boolean enabled) {
        mFooterEnabled = enabled;
    }

    /** Keeps the footer state of this page view, the reader's footer controller, while it is enabled. */
    public void setFooterState(boolean shown) {
        // When the footer is disabled, the stored state is false whatever was passed.
        mFooterShown = shown && mFooterEnabled;
    }

    /** Draws the highlight boxes of the book's highlights on the page shown. */
    public void setHighlightRanges(double[] boxes) {
        // Draws the ranges like a lookup highlight, which hides the handles and blocks long press
        // until a clear. Null is ignored.
        if (boxes != null) {
            addHighlightBoxesForDictionaryLookup(boxes);
        }
    }

    /** The lines of the page as TalkBack reads them. */
    public void setTalkBackLines(AdobeNativeInterface.TextBox[] lines) {
        // Stored as given for getTalkBackLines.
        mTalkBackLines = lines;
    }

    public AdobeNativeInterface.TextBox[] getTalkBackLines() {
        return mTalkBackLines;
    }

    /** Lays the toolbar state of the view out for the page direction of the book. */
    public void setState(ReaderMainView view, boolean rightToLeft, boolean animate) {
        // Only the direction flag changes this view: true lays it out right to left.
        setLayoutDirection(rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /** Goes to the page of a lookup word from the contents panel. */
    public void jumpToWord(String word, int pageNumber) {
        // Converts the one-based page number to zero-based before sending, so page 42 is sent as
        // 41.
        mLookupWord = word;
        mReaderActivity.sendReaderMessage(14, pageNumber - 1, 0, null);
    }

    public void setTracking(boolean tracking) {
        mTracking = tracking;
    }

    /**
     * The lifecycle call runs before the flag is set on start and resume. On stop and pause the
     * flag is cleared first.
     */
    public void onStartTracking() {
        onStart();
        mTracking = true;
    }

    public void onStopTracking() {
        mTracking = false;
        onStop();
    }

    public void onResumeTracking() {
        onResume();
        mTracking = true;
    }

    public void onPauseTracking() {
        mTracking = false;
        onPause();
    }

    /** Sharing the book drops the selection, which the share doesn't carry. */
    public void onShareStarted() {
        // Clears the selection, the same as a clear.
        clearAllHighlightSelection();
    }

    /** Adds a highlight made in the reader to the page shown. */
    public void addAnnotation(app.lrp.Annotation highlight) {
        // Saves the highlight in the activity's bookmark store and repaints the whole view.
        mReaderActivity.getBookmarkStore().saveAnnotation(highlight);
        invalidate();
    }
}

/*
 * An abstract reader page view that the reader's concrete screens extend. It places the highlight
 * menu popup next to a selection and chooses which pointer arrow it shows. It builds the tappable
 * note icons for annotations, hit-tests them when curl paging is on, and routes note edits to
 * either an activity or a popup. On create and on every configuration change it resizes the curl
 * and swipe views to the current screen constants. It converts between engine and view coordinates
 * with a shared offset (mDelta) and per-axis scales. onCreate must run before getLayout returns a
 * layout, and mHighlightMenu must be set before showHighlightsPopup is called.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.nook.dictionary.LookupActionInterface;
import com.bn.nook.dictionary.MiniLookupView;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.curlOGL.CurlManager;
import com.bn.nook.reader.lib.curlOGL.CurlView;
import com.bn.nook.reader.lib.curlOGL.controllers.GalleryGestureDetector;
import com.bn.nook.reader.lib.interfaces.EpubVideoInterface;
import com.bn.nook.reader.lib.interfaces.HighlightMenuActionInterface;
import com.bn.nook.reader.lib.interfaces.ReaderMainViewInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.Note;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.swipe.SwipeGalleryLib;
import com.bn.nook.reader.lib.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.reader.lib.ui.highlight.HighlightHandleView;
import com.bn.nook.reader.lib.ui.highlight.HighlightMenuView;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Most gesture and lifecycle hooks here are default no-ops or return false, so a subclass opts in
 * by overriding them. clearAllHighlightSelection is the shared reset, called from onFling, onStop,
 * onConfigurationChanged and both note-save paths.
 */
abstract public class ReaderMainViewLib extends RelativeLayout 
    implements LookupActionInterface,ReaderMainViewInterface
{
    
    /**
     * Log tag, used by the warning in showHighlightsPopup when an annotation has no bounding
     * boxes.
     */
    protected static final String TAG = ReaderMainViewLib.class.getSimpleName();

    abstract public void setBackgroundThemeColor(int color);
    /**
     * Filled by onCreate from the factory's layout, so it stays null until onCreate has run.
     */
    protected ViewGroup mLayout;
    protected FrameLayout mBodyAnimation;
    
    /**
     * Fetched lazily from the factory on the first showSpinner call and reused after that.
     */
    protected RelativeLayout mSpinner; // for showing a spinner
    
    //Popup Items
    protected boolean            mIsHighlight;
    /**
     * Released to null in onDestroy together with the other drawables and views.
     */
    protected ArrayList<ShapeDrawable> mElements;
    protected ArrayList<ShapeDrawable> mLinkElements;
    /**
     * Built on the first showHighlightsPopup call at the menu's measured size, then reused; later
     * calls only update its height.
     */
    protected PopupWindow        mHighlightsPopup;
    /**
     * Must be non-null before showHighlightsPopup, which dereferences it first thing; onDestroy
     * sets it back to null.
     */
    protected HighlightMenuView  mHighlightMenu;
    protected HighlightMenuActionInterface mHighlightMenuActionInterface;
    /**
     * Offset added by getReTransformedX/Y and removed by getTransformedX/Y; when it is null the
     * offset counts as zero.
     */
    protected PointF             mDelta;
    /**
     * Both scales divide in getReTransformedX/Y, so they must stay non-zero; a zero scale turns
     * every mapped coordinate into an infinity.
     */
    protected float              mYScale = 1.0F;
    protected float              mXScale = 1.0F;
    protected ShapeDrawable      mDrawable;
    protected ShapeDrawable      mLinkDrawable;
    protected PopupWindow        mChickletPopup;

    protected HighlightHandleView mStartHandle;
    protected LayoutParams mStartLp;
    protected HighlightHandleView mEndHandle;
    protected LayoutParams mEndLp;
    
    /**
     * All six selection coordinates start at -1 before any selection point has been stored.
     */
    protected int mStartX = -1;
    protected int mStartY = -1;
    protected int mStartX1 = -1;
    protected int mStartY1 = -1;
    protected int mEndX = -1;
    protected int mEndY = -1;
    
    protected boolean mIsDictionaryLookupHighlight;
    protected boolean mIsSpeechHighlight;
    protected boolean mIsSoftHyphenatedWord;
    
    protected Context mContext;
    
    protected PopupWindow mMiniLookupPopup;
    protected TextView mZoomBubble;
    protected ImageView mPointerUp;
    protected ImageView mPointerDown;
    /**
     * Compared with Gravity.TOP in showHighlightsPopup. The default 0 never equals Gravity.TOP, so
     * until it changes the single-line menu is free to go above the word.
     */
    protected int mMiniLookupGravity = 0;
    protected RelativeLayout.LayoutParams mZoomBubbleLp;

    protected int mZoomBubbleHorizontalPadding;
    
    protected MiniLookupView mMiniLookupView;
    
    protected boolean mIsExpandDown;
    protected String mLookupWord;
    protected int mDragCount = 0;

    /**
     * The highlight's start and end Y, together with the touch Y below, decide whether onFling
     * clears the selection.
     */
    protected double mXStartHL;
    protected double mYStartHL;
    protected double mXEndHL;
    protected double mYEndHL;
    protected int mXTouchPos;
    protected int mYTouchPos;
    
    protected double mXWordStart;
    protected double mYWordStart;
    protected double mXWordEnd;
    protected double mYWordEnd;
    protected double mWordBboxHeight;
    protected double mLineHeightStart;
    protected double mLineHeightEnd;
    protected boolean mIsHighlightWord;
    protected int mUICommand = -1;
    /**
     * Window decor view, cached on the first getStatusBarHeight call that finds the status bar
     * shown.
     */
    private View mDecorView;
    
    protected boolean mShowToast;
    protected double mToastTriggerTouchPointY = 0;
    
    // UGC Tasks members
    protected UGCAnnotation mCurrentAnnotation;
    protected double[] mLinkBoxes;
    protected int mLinkCount;
    /**
     * Both are re-read from the pointer views on every showHighlightsPopup call, then given the
     * same left margin.
     */
    protected MarginLayoutParams mLPPointerDown;
    protected MarginLayoutParams mLPPointerUp;
    
    
    /**
     * Used when the view is inflated from XML; the one-argument constructor delegates here with
     * null attributes.
     */
    public ReaderMainViewLib(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderMainViewLib(Context context) {
        this(context, null);
    }

    /**
     * The base version only refreshes curl video. It does so only when an activity exists, curl
     * animation is on and min-tools mode is off; subclasses extend it to drop their own selection
     * state.
     */
    @Override
    public void clearAllHighlightSelection(){
        
        if (ReaderApplication.getActivity()!=null)
            if (ReaderApplication.getActivity().isCurlAnimationEnabled()==true 
                && !ReaderApplication.getActivity().isModeMinTools())
            {
                CurlView cv = CurlManager.getInstance().getCurlView();
                // cv might be null upon exit so be sure we have it
                if (cv != null) {
                    cv.refreshVideo();
                }
            }
    }

    /**
     * Default returns null; a subclass that plays embedded video overrides it to build the player
     * view.
     */
    public ReaderVideoViewInterface createReaderVideoView(Context context, EpubVideoInterface video, boolean videoAutoPlay, boolean closedCaption, boolean videoIsLooping)
    {
        return null;
    }
    
    /**
     * Reads the top of the decor view's visible frame, so a frame starting at y=24 gives 24. When
     * Helper reports the status bar hidden it returns 0 without touching the decor view.
     */
    protected int getStatusBarHeight() {
        int statusBarHeight=0;
        if (Helper.getInstance().isStatusBarShown()) {
            Rect rectgle = new Rect();
            // The decor view's visible frame top is the status bar height
            if (mDecorView==null)
                mDecorView = ReaderApplication.getActivity().getWindow().getDecorView();
            mDecorView.getWindowVisibleDisplayFrame(rectgle);
            statusBarHeight = rectgle.top;
        }else{
            statusBarHeight = 0;
        }

        return statusBarHeight;
    }
    
    /**
     * Assumes the activity has an action bar; getActionBar() returning null would throw here.
     */
    protected int getActionBarHeight() {
        return ReaderApplication.getActivity().getActionBar().getHeight();
    }
    
    /**
     * Non-zero only for newspapers: for example a status bar of 24, an action bar of 56 and a
     * padding dimension of 10 give 90. For every other kind of book it returns 0.
     */
    public final int getHighlightYOffsetValue() {
        int offset = 0;
        if (ReaderApplication.getActivity().isNewspaper()) {
            offset += getStatusBarHeight();
            offset += getActionBarHeight();
            offset += this.getResources().getDimensionPixelSize(R.dimen.highlight_offset_newspapers);
        }
        return offset;
    }

    public final ViewGroup getLayout() {
        return mLayout;
    }
    
    /**
     * Returns null when the engine gives no boxes for the annotation's range. Otherwise x[0] and
     * x[1] of the first box set the icon's offsets, and the annotation index becomes the view id
     * that removeAllNoteIcons and resetCurrentNoteIconState look up later.
     */
    public final Note getNoteIcon(final UGCAnnotation an) {
        Note noteIcon;

        final double[] x = ReaderApplication.getReaderEngineInterface().getBoundingBoxes(an.getStartLocation(), an.getEndLocation());
        if (x == null) {
            noteIcon = null;
        } else {
            int yPos = (int) x[1];
            noteIcon = new Note(this.mContext);
            noteIcon.setPadding(0, 0, 0, 0);
            noteIcon.setImageResource(R.drawable.note_icon_nav);
            noteIcon.setId(an.getIndex());
            noteIcon.setAnnotation(an);
            final Note note = noteIcon;
            noteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (ReaderApplication.getActivity().isModeMinTools()){
                        AddOnManager.getInstance().handleMessage(7);
                    }

                    // Resets the icon to the normal image, opens the editor and then marks it
                    // pressed. The editor's onDismiss callback restores the normal image again.
                    resetCurrentNoteIconState(an);
                    showEditNotePopup(an);
                    note.setImageResource(R.drawable.bn_ic_note_indicator_pressed);
                }
            });
            // Measured with unspecified specs so the icon has its own size before it is placed.
            noteIcon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            noteIcon.setXOffset((int) x[0]);
            // On a two-page landscape spread the icon moves right by half the viewport when (page
            // - 1) % 2 is non-zero. Page 4 gives 3 % 2 = 1 and shifts; page 3 gives 2 % 2 = 0 and
            // stays put; page 0 gives -1, which also shifts.
            if (ReaderApplication.getReaderEngineInterface().getIsInLandscape2P()) {
                int page = (int) ReaderApplication.getReaderEngineInterface().getPagePosition(an.getStartLocation());
                if (((page - 1) % 2) != 0) {
                    noteIcon.setXOffset(noteIcon.getXOffset() + ReaderApplication.getActivity().getViewportWidth() / 2);
                }
            }
            // Clamps Y to the shared maximum so an icon near the page bottom is not placed past
            // it; 15 is then subtracted from the clamped value.
            if (yPos > ReaderCommonUIConstants.getInstance().getNoteIconLocationMaxYOffset()) {
                yPos = ReaderCommonUIConstants.getInstance().getNoteIconLocationMaxYOffset();
            }
            noteIcon.setYOffset(yPos - 15);
        }
        return noteIcon;
    }

    /**
     * Either the curl view or the swipe gallery can be absent. Each one that exists gets the real
     * screen width and the reader content height; onConfigurationChanged repeats the same sizing.
     */
    public final void onCreate() {
        this.mLayout = (ViewGroup) ReaderApplication.getFactoryIface().getLayout();
        this.mBodyAnimation = (FrameLayout)ReaderApplication.getFactoryIface().getBody();
        CurlView curlView = (CurlView)ReaderApplication.getFactoryIface().getCurlView();
        SwipeGalleryLib swipeView = (SwipeGalleryLib)ReaderApplication.getFactoryIface().getSwipeGallery();
        if (curlView != null) {
            MarginLayoutParams params = (MarginLayoutParams) curlView.getLayoutParams();
            params.width = ReaderCommonUIConstants.getInstance().getRealScreenWidth();
            params.height = ReaderCommonUIConstants.getInstance().getReaderContentHeight();
            curlView.setLayoutParams(params);
        }
        if (swipeView != null) {
            MarginLayoutParams params = (MarginLayoutParams) swipeView.getLayoutParams();
            params.width = ReaderCommonUIConstants.getInstance().getRealScreenWidth();
            params.height = ReaderCommonUIConstants.getInstance().getReaderContentHeight();
            swipeView.setLayoutParams(params);
        }
    }

    /**
     * Removes the children and detaches this view from its parent, then drops references to the
     * drawables, menu, bubble and handles. showHighlightsPopup must not run after this, since
     * mHighlightMenu is now null.
     */
    public void onDestroy() {
        removeAllViews();
        Helper.getInstance();
        Helper.removeFromParent(this);
        mElements=null;
        mLinkElements=null;
        mDrawable=null;
        mLinkDrawable=null;
        mHighlightMenu=null;
        mZoomBubble=null;
        mStartHandle=null;
        mEndHandle=null;
    }

    /**
     * Returns false by default, so the double tap is left to other handlers.
     */
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    /**
     * Clears an active highlight or lookup selection only when the last touch Y lies more than 100
     * outside the highlight's vertical span. With start 300 and end 400, a touch at 520 clears it
     * and returns true; a touch at 450 does neither.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean retVal = false;
        if (this.mIsHighlight || this.mIsDictionaryLookupHighlight) {
            if (this.mYTouchPos > (this.mYEndHL + 100) || this.mYTouchPos < (this.mYStartHL - 100)) {
                clearAllHighlightSelection();
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Resets curl video whenever curl animation is on, with no min-tools check, unlike
     * clearAllHighlightSelection.
     */
    public void onLongPress(MotionEvent e,float x,float y,PointF s) {
        ReaderActivity activity = ReaderApplication.getActivity();
        if (activity!=null)
            if (activity.isCurlAnimationEnabled()==true)
            {
                CurlView cv = CurlManager.getInstance().getCurlView();
                if (cv != null) {
                    cv.resetVideo();
                }
            }
    }

    public void onPage(int indexIn4) {
    }

    public boolean onSingleTapUp(MotionEvent e,float x,float y,PointF s)  {
        return false;
    }

    /**
     * Stopping the view drops any active selection through the shared reset.
     */
    final public void onStop() {
        clearAllHighlightSelection();
    }

    public boolean processOnTouchEvent(View v, MotionEvent event, PointF delta) {
        return false;
    }

    /**
     * Only annotations with a note have icons, found by the annotation index used as the view id
     * in getNoteIcon. Ids that are not currently attached are skipped.
     */
    final public void removeAllNoteIcons() {
        List<UGCAnnotation> x = UGCTasks.getInstance().getAnnotationsOnPage();
        for (final UGCAnnotation uGCAnnotation : x) {
            if (uGCAnnotation.hasNote()) {
                View v = findViewById(uGCAnnotation.getIndex());
                if (v != null) {
                    Helper.getInstance();
                    Helper.removeFromParent(v);
                }
            }
        }
    }

    public void removeVideoView(View v) {
    }

    /**
     * Restores the normal image on the icon whose id is the annotation index; does nothing if that
     * icon is not in this view.
     */
    final public void resetCurrentNoteIconState(UGCAnnotation an) {
        ImageView im = (ImageView) findViewById(an.getIndex());
        if (im != null) {
            im.setImageResource(R.drawable.note_icon_nav);
        }
    }

    /**
     * Places the highlight menu against the annotation's boxes. A single-line selection gets the
     * menu above it with the down pointer when it fits, otherwise below the line with the up
     * pointer. A multi-line selection gets the menu above the start, else below the end point,
     * else just below the first line.
     */
    protected void showHighlightsPopup(UGCAnnotation an) {
        int x1, y1, x2, y2, marginDiff, gravity, yLoc, paddingLeft;
        double lineHeight;
        double[] bbox;
        
        mHighlightMenu.setAnnotation(an);
        mHighlightMenu.setNoteAndHighlightEnabled(true);
        if (mHighlightsPopup==null)
        {
            mHighlightMenu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mHighlightsPopup = new PopupWindow(mHighlightMenu, mHighlightMenu.getMeasuredWidth(), mHighlightMenu.getMeasuredHeight());
            mHighlightsPopup.setOutsideTouchable(true);
        }

        // The flat array is read as coordinate pairs. bbox[0], bbox[1] is the first point, bbox[3]
        // - bbox[1] is the first box's height, and the last two entries are the final point.
        bbox = ReaderApplication.getReaderEngineInterface().getBoundingBoxes(an.getStartLocation(), an.getEndLocation());
        if (bbox != null) {
            int topBarsHeight=0;
            if (ReaderApplication.getActivity().isNewspaper()) {
                topBarsHeight += getStatusBarHeight();
                topBarsHeight += getActionBarHeight();
            }
            x1 = (int)getReTransformedX(bbox[0]);
            y1 = (int)getReTransformedY(bbox[1]);
            x2 = (int)getReTransformedX(bbox[bbox.length-2]);
            y2 = (int)getReTransformedY (bbox[bbox.length-1]);
            lineHeight = bbox[3] - bbox[1];
            // Single-line test by exact double equality: a first top of 100 and bbox[3] of 120
            // give a line height of 20, so a last Y of exactly 120 means the selection ends on its
            // first line.
            boolean highlightWord = ((bbox[1] + lineHeight) == bbox[bbox.length-1]); 
            if (highlightWord) {
                // For a single line the pointer aims at the midpoint: x1 = 100 and x2 = 200 give
                // 150.
                x1 += (x2 - x1) / 2;
            }
            // Translate the coordinates to where they will be affected by the status bar and footer
            if(ReaderApplication.getActivity().isNewspaper()){
                int defaultPadding = this.getResources().getDimensionPixelSize(R.dimen.highlight_offset_newspapers);

                y1 += topBarsHeight+defaultPadding;
                y2 += topBarsHeight+defaultPadding;
            }
            else
            {
                y1 += getHighlightYOffsetValue() + getStatusBarHeight();
                y2 += getHighlightYOffsetValue() + getStatusBarHeight();
            }
            if (mPointerUp == null) {
                mPointerUp = (ImageView)mHighlightMenu.findViewById(R.id.cm_pointer_up);
            }
            if (mPointerDown == null) {
                mPointerDown = (ImageView)mHighlightMenu.findViewById(R.id.cm_pointer_down);
            }
            // The up pointer is hidden before measuring; each placement branch below then sets
            // both pointers' visibility.
            mPointerUp.setVisibility(View.INVISIBLE);
            mHighlightMenu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            boolean defaultUserSettings = UserPreferences.getInstance().isPublisherDefaultSettings();
            int marginSize = UserPreferences.getInstance().getMarginSize();
            
            int realScreenWidth = ReaderCommonUIConstants.getInstance().getRealScreenWidth();
            // Publisher defaults or a margin setting of 1 or less choose the narrow horizontal
            // margin; larger margins choose the wide one.
            if (defaultUserSettings || marginSize <= 1) {
                paddingLeft = this.getResources().getDimensionPixelSize(R.dimen.highlight_menu_horizontal_margin_0);
            } else {
                paddingLeft = this.getResources().getDimensionPixelSize(R.dimen.highlight_menu_horizontal_margin_1);
            }
            // A point on the right half anchors the menu to the END edge. marginDiff is then the
            // pointer's offset inside the menu. With a screen of 1000, padding 20, menu width 400
            // and x1 = 700 it is 400 - (1000 - 20 - 700) = 120; on the left half x1 = 300 gives
            // 280.
            gravity = x1 > (realScreenWidth / 2) ? Gravity.TOP | Gravity.END : Gravity.TOP | Gravity.START;
            marginDiff = x1 > (realScreenWidth / 2) ? 
                    (mHighlightMenu.getMeasuredWidth() - (realScreenWidth - paddingLeft - x1))
                  : (x1 - paddingLeft);
            
            // Keeps the pointer inside the menu. If the offset plus pointer width exceeds the menu
            // width, the offset becomes menu width minus pointer width; a negative offset becomes
            // 0.
            if ((marginDiff + mPointerUp.getMeasuredWidth()) > mHighlightMenu.getMeasuredWidth()) {
                marginDiff = mHighlightMenu.getMeasuredWidth() - mPointerUp.getMeasuredWidth();
            } else if (marginDiff <= 0) {
                marginDiff = 0;
            }
            
            // First choice is directly above the selection's top, one menu height up.
            yLoc = y1 - mHighlightMenu.getMeasuredHeight();
            int realScreenHeight = ReaderCommonUIConstants.getInstance().getRealScreenHeight();
            int compatibleHeight = realScreenHeight - topBarsHeight;
            // if there's enough space higher for menu 
            if (highlightWord) {
                // Above is used only if it clears the top bars and either the mini lookup is not
                // at the top or the menu would not fit below the line. Otherwise the menu drops to
                // the line's bottom.
                if ((yLoc > topBarsHeight) && (mMiniLookupGravity != Gravity.TOP || compatibleHeight < (mHighlightMenu.getMeasuredHeight() + (int)(y1 + lineHeight)))) {
                    // attach pointerdown to menu put it higher y1
                    mPointerDown.setVisibility(View.VISIBLE);
                    mPointerDown.bringToFront();
                    mPointerUp.setVisibility(View.INVISIBLE);
                } else {
                    // attach pointerup to menu put it lower y1 + lineheight
                    yLoc = (int)(y1 + lineHeight);
                    mPointerDown.setVisibility(View.INVISIBLE);
                    mPointerUp.setVisibility(View.VISIBLE);
                    mPointerUp.bringToFront();
                }
            } else { // Highlight spans lines
                // A multi-line selection goes above when there is room. If not, it goes below the
                // end point, and the horizontal anchor and pointer offset are recomputed from x2
                // with the same clamping.
                if (yLoc > topBarsHeight) {
                    // if select on lower half 
                    mPointerDown.setVisibility(View.VISIBLE);
                    mPointerDown.bringToFront();
                    mPointerUp.setVisibility(View.INVISIBLE);
                } else {
                    // if select all upper half  
                    int offset = y2;
                    // If the menu placed at y2 would run past the screen height minus the top
                    // bars, it falls back to just below the first line and keeps the x1-based
                    // anchor.
                    if ((mHighlightMenu.getMeasuredHeight() + offset ) > compatibleHeight) {
                        yLoc = y1 + (int)lineHeight;
                    } else {
                        yLoc = offset;
                        // now handle left - right placement
                        gravity = x2 > (realScreenWidth / 2) ? Gravity.TOP | Gravity.END : Gravity.TOP | Gravity.START;
                        marginDiff = x2 > (realScreenWidth / 2)  
                                ? (mHighlightMenu.getMeasuredWidth() -  (realScreenWidth - paddingLeft - x2))
                                    : (x2 - paddingLeft);
                                
                        if ((marginDiff + mPointerUp.getMeasuredWidth()) > mHighlightMenu.getMeasuredWidth()) {
                            marginDiff = mHighlightMenu.getMeasuredWidth() - mPointerUp.getMeasuredWidth();
                        } else if (marginDiff <= 0) {
                            marginDiff = 0;
                        }
                    }
                    mPointerDown.setVisibility(View.INVISIBLE);
                    mPointerUp.setVisibility(View.VISIBLE);
                    mPointerUp.bringToFront();
                }
            }
            mLPPointerDown = (MarginLayoutParams)mPointerDown.getLayoutParams();
            mLPPointerUp = (MarginLayoutParams)mPointerUp.getLayoutParams();
            // Both pointers share one left margin, so whichever is visible lines up with the
            // computed offset.
            mLPPointerUp.leftMargin = mLPPointerDown.leftMargin = marginDiff;
            mPointerDown.setLayoutParams(mLPPointerDown);
            mPointerUp.setLayoutParams(mLPPointerUp);
            
            mHighlightsPopup.setHeight(mHighlightMenu.getMeasuredHeight());
            // With clipping disabled the popup may extend past the screen edges instead of being
            // pushed back on screen.
            mHighlightsPopup.setClippingEnabled(false);
            mHighlightMenu.showFirstMenu();
            mHighlightMenu.invalidate();
            // The X offset is measured from the edge named by the gravity, so with END the menu
            // sits paddingLeft in from the right edge.
            mHighlightsPopup.showAtLocation(this, gravity, paddingLeft, yLoc);
        } else {
            // No boxes means nothing to anchor to, so no popup is shown.
            Log.w(TAG, "showHighlightsPopup: Invalid annotation");
        }
    }

    /**
     * Posts its work to the UI thread, so it can be called from any thread. It does nothing while
     * the factory or its body view is missing.
     */
    public final void showSpinner(final boolean show) {
        (ReaderApplication.getActivity()).runOnUiThread(new Runnable() {
            public void run() {
                if (ReaderApplication.getFactoryIface()!=null)
                if (ReaderApplication.getFactoryIface().getBody() != null) {
                    if (mSpinner==null)
                        mSpinner = (RelativeLayout)ReaderApplication.getFactoryIface().getSpinner();
                    if (show) {
                        mSpinner.bringToFront();
                        mSpinner.setVisibility(View.VISIBLE);
                    } else {
                        mSpinner.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
    
    /**
     * The annotation already exists, so only its note is added before the selection is cleared.
     */
    private void addNewNoteForExistingAnnotation(UGCAnnotation an) {
        UGCTasks.getInstance().annotationAddNote(an);
        clearAllHighlightSelection();
    }
    
    /**
     * A new annotation is added to the current book together with its note, then the selection is
     * cleared.
     */
    private void addNewNoteWithMandatoryAnnotation(UGCAnnotation an) {
        UGCTasks.getInstance().annotationAdd(an, Book.getInstance());
        clearAllHighlightSelection();
    }
    
    /**
     * Returns null while highlights are hidden; callers treat null and empty the same way.
     */
    private ArrayList<Note> retrieveAllNoteIcons() {
        ArrayList<Note> notes = null;
        if (UGCTasks.getInstance().isShowHighlights()) {
            notes = ReaderApplication.getNavigationManagerIface().getAllNoteIcons();
        }
        return notes;
    }
    
    /**
     * A boolean resource picks the path: the activity receives the product id, the book type's
     * ordinal and the annotation, while the popup gets callbacks that store the result.
     */
    protected void showEditNotePopup(UGCAnnotation an) {
        boolean useActivity = getContext().getResources().getBoolean(R.bool.reader_edit_note_in_activity);
        if (useActivity) {
            Helper.showEditNoteActivity(getContext(), Book.getInstance().getProductID(), Book.getInstance().getBookDNA().ordinal(), an);
        } else {
            Helper.showEditNotePopup(ReaderApplication.getActivity(), an, new Helper.EditNoteCallback() {
                @Override
                public void onSave(UGCAnnotation an) {
                    // A negative id selects the full add; any id of 0 or more only attaches the
                    // note.
                    if (an.getId() < 0) {
                        // This an is brand new so just add it to the book
                        addNewNoteWithMandatoryAnnotation(an);
                    } else {
                        addNewNoteForExistingAnnotation(an);
                    }
                }
                
                @Override
                public void onRemove(UGCAnnotation an) {
                    UGCTasks.getInstance().annotationRemoveNote(an);
                }
    
                @Override
                public void onCancel(UGCAnnotation an) {
                }

                @Override
                public void onDismiss(UGCAnnotation an) {
                    // Undoes the pressed image set by the icon's click handler once the editor
                    // closes.
                    resetCurrentNoteIconState(an);
                }
            });
        }
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // when configuration changed such as change the orientation of screen, 
        // reset the highlight state of selected first.
        clearAllHighlightSelection();
        super.onConfigurationChanged(newConfig);
        // The constants are rebuilt before the sizes are read below, so the curl and swipe views
        // pick up the new orientation's dimensions.
        ReaderCommonUIConstants.getInstance().initReaderCommonUIConstants();
        CurlView curlView = (CurlView)ReaderApplication.getFactoryIface().getCurlView();
        SwipeGalleryLib swipeView = (SwipeGalleryLib)ReaderApplication.getFactoryIface().getSwipeGallery();
        if (curlView != null) {
            MarginLayoutParams params = (MarginLayoutParams) curlView.getLayoutParams();
            params.width = ReaderCommonUIConstants.getInstance().getRealScreenWidth();
            params.height = ReaderCommonUIConstants.getInstance().getReaderContentHeight();
            curlView.setLayoutParams(params);
        }
        if (swipeView != null) {
            MarginLayoutParams params = (MarginLayoutParams) swipeView.getLayoutParams();
            params.width = ReaderCommonUIConstants.getInstance().getRealScreenWidth();
            params.height = ReaderCommonUIConstants.getInstance().getReaderContentHeight();
            swipeView.setLayoutParams(params);
        }
    }
    
    /**
     * Hit-tests each note icon as an icon-sized box at the right edge of the curl width, using
     * scaled touch coordinates. In landscape it also tests the second page at twice that width
     * with the landscape scales. The first hit opens the editor and returns true; no icons, or no
     * hit, returns false.
     */
    protected boolean showViewNoteDialogForCurl(MotionEvent e) {
        ArrayList<Note> noteIcons = retrieveAllNoteIcons();
        if ((noteIcons == null) || noteIcons.isEmpty()) {
            return false;
        }
        for (Note n : noteIcons) {
            // The indicator bitmap is decoded on each pass only to read its width and height for
            // the hit box.
            Bitmap noteIcon = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(), R.drawable.bn_ic_note_indicator_normal);
            int xPos = (ReaderApplication.getActivity().getWidthInCurlMode() - noteIcon.getWidth());
            int yPos = n.getYOffset();
            float xval = e.getRawX() * GalleryGestureDetector.getXScale(false);
            float yval = e.getX() * GalleryGestureDetector.getXScale(false);
            float yval1 = e.getY() * GalleryGestureDetector.getYScale(false);
            float yval2 = e.getY() * GalleryGestureDetector.getYScale(false);
            if ((xval > xPos) 
            &&  (yval < xPos + noteIcon.getWidth()) 
            &&  (yval1 > yPos) 
            &&  (yval2 < (yPos + noteIcon.getHeight()))) {
                showEditNotePopup(n.getAnnotation());
                return true;
            } else if (ReaderApplication.getActivity().isLandscape()){
                xPos = (ReaderApplication.getActivity().getWidthInCurlMode() * 2 - noteIcon.getWidth());
                xval = e.getRawX() * GalleryGestureDetector.getXScale(true);
                yval = e.getX() * GalleryGestureDetector.getXScale(true);
                yval1 = e.getY() * GalleryGestureDetector.getYScale(true);
                yval2 = e.getY() * GalleryGestureDetector.getYScale(true);
                if ((xval > xPos) 
                &&  (yval < (xPos + noteIcon.getWidth())) 
                &&  (yval1 > yPos) 
                &&  (yval2 < (yPos + noteIcon.getHeight()))) {
                    showEditNotePopup(n.getAnnotation());
                    return true;
                }
            }
        }
        return false;
    }
    
    public void showMiniLookupView(){}
    @Override
    public void onResume() {}
    
    /**
     * Maps an engine coordinate to view space: x = 200 with scale 2 and a delta of 10 gives 200 /
     * 2 + 10 = 110.
     */
    protected double getReTransformedX(double x) {
        return this.mDelta != null 
        ? ( x / mXScale + mDelta.x)
        : ( x / mXScale);
    }
    
    protected double getReTransformedY(double y) {
        return this.mDelta != null 
        ? ( y / mYScale + mDelta.y) 
        : ( y / mYScale);
    }
    
    /**
     * Inverse of getReTransformedX: 110 with the same delta and scale gives (110 - 10) * 2 = 200.
     */
    protected double getTransformedX(double x) {
        return this.mDelta != null 
        ? ( (x - mDelta.x) * mXScale) 
        : ( x * mXScale);
    }

    protected double getTransformedY(double y) {
        return this.mDelta != null 
        ? ( (y - mDelta.y) * mYScale) 
        : ( y * mYScale);
    }
}

/*
 * Grid of spread thumbnails that serves as a visual table of contents, with zoom transitions
 * between a spread and the full page. show finds the grid position of the current page, waits
 * until its view is laid out, and zooms that thumbnail down from page size. A tap, or
 * closeSpreadView, scrolls the spread fully into view and works out its page index. That index is
 * sent to the handler as message 950, and the grid is zoomed so the thumbnail fills the page
 * rectangle. computeTransform and getPageRect supply the scale and pivot for both animations, and
 * touches are swallowed while an animation runs. setup or setHandler must supply the handler
 * before show or a tap.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import app.display.ReaderCommonUIUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.DrpConfig;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;

import adapters.MediaType;

import java.util.ArrayList;

import model.NavigatorSettings;

import app.layout.ReadingDirection;

import ui.StatusBarUtils;

public class VisualToC extends SpreadGridView {

    /**
     * Target of messages 950, 943 and 944 and poster of the delayed tasks; it is set by setup or
     * setHandler.
     */
    private Handler handler;
    /**
     * Screen width and reader content height, refreshed by initialize, setOrientation and show;
     * getPageRect fits the page into them.
     */
    private int screenWidth, screenHeight;
    /**
     * Fades run on a spread's page labels, out while closing and in while opening.
     */
    private final AlphaAnimation fadeIn = new AlphaAnimation(0, 1), fadeOut = new AlphaAnimation(1, 0);
    /**
     * Outputs of computeTransform, filled in place and read by the scale animation that follows.
     */
    private final PointF pivotPoint = new PointF(), scaleFactor = new PointF();
    /**
     * Reused by every getPageRect call, so a returned rectangle is overwritten by the next call.
     */
    private final RectF pageRect = new RectF();
    /**
     * open is set by show and cleared by hide; animating blocks touches and any second open or
     * close animation.
     */
    private boolean open, animating;
    private final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private final long animationDuration = 1000L;
    /**
     * Only the first show forces a layout and waits longer before opening.
     */
    private boolean initialLayout = true;
    /**
     * X of the latest touch, which the item click listener uses to tell the left page from the
     * right.
     */
    private int touchX;
    /**
     * Taken from the adapter; when false, each grid cell holds one page.
     */
    private boolean twoPageSpread = true;
    /**
     * Page settings from setup or setPages; show reads only the first entry's search hit.
     */
    private ArrayList pages;

    /**
     * A non-null adapter must be a MediaType, or the cast throws.
     */
    @Override
  public void setAdapter(ListAdapter albumsAdapter) {
    super.setAdapter(albumsAdapter);
    if (albumsAdapter != null) {
      MediaType mediaAdapter = (MediaType) albumsAdapter;
      twoPageSpread = mediaAdapter.isTwoPage();
    }
  }

    public VisualToC(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    // 1 = portrait, 2 = landscape
    private int orientation = 0;
    /**
     * Grid position picked by the last show, -1 before that; closeSpreadView zooms back to it.
     */
    private int selectedPosition = -1;

    /**
     * Clamps the current page index into the pages list, for example -1 to 0, or 12 to 9 with 10
     * pages; with no pages, a non-negative index becomes -1.
     */
    private int getPageIndex() {
        DRPCommonActivity reader = (DRPCommonActivity) getContext();
        int pageNdx = reader.getCurrentPageIndex(true);
        if (pageNdx < 0) {
            pageNdx = 0;
        } else if (pageNdx >= reader.getPages().size()) {
            pageNdx = reader.getPages().size() - 1;
        }
        return pageNdx;
    }

    /**
     * Fits the current page, or two side by side in a two-page spread, into the screen, centered
     * horizontally. Example: portrait 1000x1600 gives a screenRatio of 0.625. A pageRatio of 0.75
     * then fills the width at 1333 high, with top (1600-1333)/2 = 133.
     */
    private RectF getPageRect() {
        int pageNdx = getPageIndex();
        DRPCommonActivity reader = (DRPCommonActivity) getContext();
        float pageRatio = ((NavigatorSettings) reader.getPages().get(pageNdx)).getAspectRatio();
        float screenRatio = (float) screenWidth / (float) screenHeight;
        int numPages = twoPageSpread ? 2 : 1;
        RectF bounds;
        if (orientation == 1 && pageRatio >= screenRatio) {
            int sh = (int) (getWidth() / pageRatio);
            bounds = pageRect;
            int top = (screenHeight - sh) / 2;
            bounds.set(getLeft(), top, getRight(), top + sh);
        } else if (orientation == 1 && pageRatio < screenRatio) {
            int sh = screenHeight, sw = (int) (screenHeight * pageRatio);
            bounds = pageRect;
            int centerX = (getRight() + getLeft()) / 2;
            bounds.set(centerX - sw / 2, getTop(), centerX + sw / 2, sh);
        } else if (orientation == 2 && pageRatio * numPages >= 1 / screenRatio) {
            int sh = (int) (getWidth() / pageRatio / numPages);
            if (sh > screenHeight)
                sh = screenHeight;
            int sw = (int) (sh * numPages * pageRatio);
            int top = (screenHeight - sh) / 2;
            bounds = pageRect;
            int centerX = (getRight() + getLeft()) / 2;
            bounds.set(centerX - sw / 2, top, centerX + sw / 2, top + sh);
        } else {
            int sh = screenHeight, sw = (int) (screenHeight * numPages * pageRatio);
            bounds = pageRect;
            int centerX = (getRight() + getLeft()) / 2;
            bounds.set(centerX - sw / 2, getTop(), centerX + sw / 2, sh);
        }
        return bounds;
    }

    /**
     * fadeOut keeps its transparent end state, and fadeIn applies its transparent start before it
     * begins. The top padding is replaced by the status bar height rather than added to it, so
     * rerunning from setup doesn't grow it.
     */
    private void initialize() {
        fadeOut.setDuration(animationDuration);
        fadeOut.setInterpolator(accelerateInterpolator);
        fadeOut.setFillBefore(false);
        fadeOut.setFillAfter(true);
        fadeIn.setDuration(animationDuration);
        fadeIn.setInterpolator(decelerateInterpolator);
        fadeIn.setFillBefore(true);
        fadeIn.setFillAfter(false);
        screenWidth = ReaderCommonUIUtils.getRealScreenWidth();
        screenHeight = ReaderCommonUIUtils.getReaderContentHeight();
        int statusBarHeight = StatusBarUtils.getStatusBarHeight((DRPCommonActivity) getContext());
        setPadding(getPaddingLeft(), statusBarHeight, getPaddingRight(), getPaddingBottom());
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSpreadAt(view, position, touchX);
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Returns false, so the grid still handles the touch; only the X is recorded for
                // the click that follows.
                touchX = (int) ev.getX();
                return false;
            }
        });
    }

    /**
     * When the spread sits in the first or last visible row, the grid first scrolls it fully
     * inside the padding over 200 ms. The page work then waits 230 ms so it measures the scrolled
     * position.
     */
    private void showSpreadAt(final View view, final int position, final int touchX) {
        int firstVisible = getFirstVisiblePosition();
        int numColumns = getNumColumns();
        int lastVisible = getLastVisiblePosition();
        View firstView = getChildAt(0);
        View lastView = getChildAt(getChildCount() - 1);
        long delay = 0;
        // Example: 3 columns and firstVisible 4 give a row start of 3, so position 5 has offset 2
        // and counts as the first row.
        int firstViewInRow = firstVisible - firstVisible % numColumns;
        int offsetInFirstRow = position - firstViewInRow;
        if (offsetInFirstRow < numColumns) {
            int offset = firstView.getTop() - getPaddingTop();
            if (offset != 0) {
                delay = 230;
                smoothScrollBy(offset, 200);
            }
        } else {
            // Example: lastVisible 10 with 3 columns gives 11, the end of that row, so position 9
            // counts as the last row.
            int lastViewInRow = lastVisible - lastVisible % numColumns + (numColumns - 1);
            if (lastViewInRow - position < numColumns) {
                int offset = lastView.getBottom() - (getHeight() - getPaddingBottom());
                if (offset != 0) {
                    delay = 230;
                    smoothScrollBy(offset, 200);
                }
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean rightOfSpread = false;
                MediaType.ViewTag annotations = (MediaType.ViewTag) view.getTag();
                int currentIndex = getPageIndex();
                if (twoPageSpread) {
                    // A tap compares its X with the spread's middle; closeSpreadView passes -1, so
                    // the side then follows the current page against splitIndex.
                    if (touchX >= 0) {
                        rightOfSpread = touchX > view.getLeft() + view.getWidth() / 2;
                    } else {
                        rightOfSpread = currentIndex > annotations.splitIndex;
                    }
                }

                computeTransform(view, position, getPageRect(), pivotPoint, scaleFactor, rightOfSpread);
                // Example: spreadNumber 3 gives 6 for the right page and 5 for the left.
                int pageIndex = annotations.spreadNumber * 2;
                if (!rightOfSpread) {
                    pageIndex -= 1;
                }

                String pageNum = ((rightOfSpread ? annotations.rightLabel : annotations.leftLabel).getText().toString());
                DRPCommonActivity drpReader = (DRPCommonActivity) getContext();
                // Right-to-left books derive the index from the label text, for example 20 pages
                // and label "4" give 15. A label that doesn't parse leaves viewedPage at 0, which
                // gives the last page.
                if (drpReader != null && drpReader.getReadingDirection() == ReadingDirection.rightToLeft) {
                    int viewedPage = 0;
                    try {
                        viewedPage = Integer.parseInt(pageNum);
                    } catch (Exception e) {
                        Log.e("VisualToC", "Exception parseInt e: " + e.getMessage());
                    }

                    if (drpReader.getPages() != null) {
                        pageIndex = (drpReader.getPages().size() - viewedPage - 1);
                    }
                    Log.d("VisualToC", "RTL DRP pageIdx = " + pageIndex);
                }

                // With an empty label, no page message is sent and no close animation runs, so the
                // grid stays open.
                if (pageNum.equals(""))
                    pageIndex = -1;

                if (pageIndex > -1) {
                    // do not attempt to load an invalid page
                    handler.obtainMessage(950, pageIndex).sendToTarget();
                    startCloseAnimation(view, pivotPoint, scaleFactor, rightOfSpread);
                }
            }
        }, delay);
    }

    /**
     * Builds the thumbnail's page rectangles in grid coordinates; landscape uses the union of both
     * pages, portrait one side. The pivot is the point that ScaleAnimation leaves fixed, chosen so
     * the thumbnail's left and top edges land on the page rectangle's. Example: page left 0 and
     * width 1000, thumbnail left 200 and width 250 give a scale of 4. The pivot is then
     * 200/750*1000 = 266.7, and 266.7 + 4*(200-266.7) = 0.
     */
    private void computeTransform(View view, int position, RectF pageRect, PointF pivot, PointF scale, boolean rightOfSpread) {
        // maps the thumbnail of the spread onto the full page rectangle
        MediaType.ViewTag annotations = (MediaType.ViewTag) view.getTag();
        View leftPage = annotations.leftPage, rightPage = annotations.rightPage;
        RectF leftRect = new RectF(view.getLeft() + leftPage.getLeft(), view.getTop() + leftPage.getTop(), view.getLeft() + leftPage.getRight(), view.getTop() + leftPage.getBottom());
        RectF rightRect = new RectF(view.getLeft() + rightPage.getLeft(), view.getTop() + rightPage.getTop(), view.getLeft() + rightPage.getRight(), view.getTop() + rightPage.getBottom());
        if (orientation == 2) {
            leftRect.union(rightRect);
        } else if (rightOfSpread) {
            leftRect = rightRect;
        }
        float targetWidth = pageRect.width(), targetHeight = pageRect.height();
        float thumbWidth = leftRect.width(), thumbHeight = leftRect.height();
        scale.x = targetWidth / thumbWidth;
        scale.y = targetHeight / thumbHeight;
        pivot.x = pageRect.left + (leftRect.left - pageRect.left) / (targetWidth - thumbWidth) * targetWidth;
        pivot.y = pageRect.top + (leftRect.top - pageRect.top) / (targetHeight - thumbHeight) * targetHeight;
    }

    /**
     * Zooms the grid from normal size to the page rectangle while the labels fade out. At the end
     * it hides the grid and sends 944 at once and 943 after 300 ms.
     */
    private void startCloseAnimation(final View view, final PointF pivot, final PointF scale, boolean rightOfSpread) {
        if (animating)
            return;
        animating = true;
        Animation zoom = new ScaleAnimation(1, (float) scale.x, 1, (float) scale.y, pivot.x, pivot.y);
        zoom.setDuration(animationDuration);
        zoom.setFillAfter(false);
        zoom.setInterpolator(accelerateInterpolator);
        final MediaType.ViewTag annotations = (MediaType.ViewTag) view.getTag();
        zoom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                hide();
                annotations.leftLabel.clearAnimation();
                annotations.rightLabel.clearAnimation();
                handler.sendEmptyMessageDelayed(943, 300);
                handler.obtainMessage(944).sendToTarget();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(View.VISIBLE);
                ((MediaType) getAdapter()).setSelectedView(-1, null);
            }
        });
        startAnimation(zoom);
        annotations.leftLabel.startAnimation(fadeOut);
        annotations.rightLabel.startAnimation(fadeOut);
    }

    /**
     * Reverses the close zoom, starting at page size and shrinking to the thumbnail. At the end it
     * marks the spread selected and sets footer mode 7 in quick-read mode, otherwise 4.
     */
    private void startOpenAnimation(final View view, final int position) {
        if (animating)
            return;
        animating = true;
        MediaType.ViewTag annotations = (MediaType.ViewTag) view.getTag();
        int pageNdx = getPageIndex();
        boolean isOnRight = pageNdx > annotations.splitIndex;
        computeTransform(view, position, getPageRect(), pivotPoint, scaleFactor, isOnRight);
        Animation zoom = new ScaleAnimation((float) scaleFactor.x, 1, (float) scaleFactor.y, 1, pivotPoint.x, pivotPoint.y);
        zoom.setDuration(animationDuration);
        zoom.setFillAfter(false);
        zoom.setInterpolator(decelerateInterpolator);
        this.setVisibility(View.VISIBLE);
        startAnimation(zoom);
        zoom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                ((MediaType) VisualToC.this.getAdapter()).setSelectedView(position, view);

                if (((DRPCommonActivity) getContext()).isQuickReadMode()) {
                    ((DRPCommonActivity) getContext()).getFooterOverlay().setMode(7);  // Special Mode for Quick Read
                } else {
                    ((DRPCommonActivity) getContext()).getFooterOverlay().setMode(4);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        annotations.leftLabel.startAnimation(fadeIn);
        annotations.rightLabel.startAnimation(fadeIn);
    }

    /**
     * Consumes every touch during an animation so the grid neither scrolls nor registers clicks.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (animating)
            return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * When the spread picked by show isn't currently laid out, the grid is hidden without an
     * animation.
     */
    public void closeSpreadView() {
        if (!open || animating)
            return;
        View selectedView = null;
        boolean success = false;
        if (selectedPosition >= 0) {
            selectedView = MediaType.getViewAtPosition(VisualToC.this, selectedPosition);
            if (selectedView != null) {
                showSpreadAt(selectedView, selectedPosition, -1);
                success = true;
            }
        }
        if (!success) {
            Log.i("VisualToC", "closeSpreadView: invalid view/position: " + selectedView + ": " + selectedPosition);
            hide();
        }
    }

    public void hide() {
        setVisibility(INVISIBLE);
        open = false;
    }

    /**
     * Reruns initialize, which rereads screen sizes and reinstalls the listeners.
     */
    public void setup(ArrayList<NavigatorSettings> pages, Handler handler, int orientation) {
        this.handler = handler;
        this.pages = pages;
        this.orientation = orientation;
        initialize();
    }

    public VisualToC(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * An animation in progress counts as open.
     */
    public boolean isOpen() {
        return open || animating;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        screenWidth = ReaderCommonUIUtils.getRealScreenWidth();
        screenHeight = ReaderCommonUIUtils.getReaderContentHeight();
        // Portrait (1) shows 2 columns; any other value shows 3.
        if (orientation == 1) {
            setNumColumns(2);
        } else {
            setNumColumns(3);
        }
    }

    public void setPages(ArrayList<NavigatorSettings> pages) {
        this.pages = pages;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void show(int orientation) {
        AnalyticsManager.getInstance().tagScreen((DRPCommonActivity) getContext(), AnalyticsTypes.ScreenType.MAG_VISUAL_TOC);
        open = true;
        this.orientation = orientation;
        screenWidth = ReaderCommonUIUtils.getRealScreenWidth();
        screenHeight = ReaderCommonUIUtils.getReaderContentHeight();
        int numColumns = orientation == 1 ? 2 : 3;
        // Column width splits the view width, less 20 pixels, evenly across the columns.
        setColumnWidth((getWidth() - 20) / numColumns);
        setNumColumns(numColumns);
        int pageNdx = getPageIndex();
        int selected;
        DRPCommonActivity context = (DRPCommonActivity) getContext();
        // Example: 20 pages, 2 columns and pageNdx 7 give pageNumber 13 and row 3, with (3 -
        // 13%4)/2 = 1, so position 7. An odd page count counts from size-1, plus one when
        // flipOddPages is set.
        if (context.getReadingDirection() == ReadingDirection.rightToLeft) {
            int pn = 2 * numColumns;
            int pageNumber = context.getPages().size();

            if ((context.getPages().size() % 2) == 0) {
                pageNumber = pageNumber - pageNdx;
            } else {
                pageNumber = (context.getPages().size() - 1) - pageNdx;
                if (DrpConfig.Flags.flipOddPages) {
                    pageNumber++;
                }
            }

            int row = (int) ((float) pageNumber / pn);
            int reflectedSpOffset = (int) ((pn - 1) - pageNumber % pn) / 2;

            selected = row * numColumns + reflectedSpOffset;

        } else {
            // Example: a two-page spread with pageNdx 5 selects 3, or 2 in quick-read mode when
            // the first page's search hit is odd; the division is already integer, so floor
            // changes nothing.
            int numPages = twoPageSpread ? 2 : 1;

            if (context.isQuickReadMode() && pages != null && pages.size() > 0 &&
                (((NavigatorSettings) pages.get(0)).getSearchHit() % 2) == 1) {
                selected = (int) (Math.floor(pageNdx / numPages));
            } else {
                selected = (int) (Math.floor((pageNdx + 1) / numPages));
            }
        }

        final int target = selected;

        // retries until the spread view for the target position has been laid out
        Runnable openTask = new Runnable() {
            // The first run plus at most 49 retries, 100 ms apart; when they run out, the grid is
            // hidden instead of opened.
            int tries = 50;

            @Override
            public void run() {
                View view = MediaType.getViewAtPosition(VisualToC.this, target);
                if (view != null) {
                    startOpenAnimation(view, target);
                } else if (--tries > 0) {
                    setSelection(target);
                    handler.postDelayed(this, 100);
                } else
                    hide();
            }
        };
        selectedPosition = selected;
        // The first show scrolls to the target and forces a layout, then waits 900 ms before the
        // first attempt; later shows wait 100 ms.
        if (initialLayout) {
            setSelection(selected);
            forceLayout();
            initialLayout = false;

            handler.postDelayed(openTask, 900);
        } else {
            handler.postDelayed(openTask, 100);
        }

    }
}

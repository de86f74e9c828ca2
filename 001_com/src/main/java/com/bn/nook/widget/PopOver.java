/*
 * Wraps caller content (styled text, a list or an inflated layout) in a framed bubble, shown as a
 * PopupWindow, with an optional arrow pointing at an anchor rectangle. Static helpers build a
 * vertical popover, fill it and show it in one call, or show a Toast that uses the same frame. On
 * show, the anchor rect is stored, computePosition measures the root, picks the side of the anchor
 * that has room and clamps the window to the display, and positionArrow shows one arrow view and
 * sets its margins. A global layout listener repeats that computation on every layout pass and
 * updates the window, so the bubble follows changes in content size. Content must be set before
 * show, because the setContentView overloads are what install the root view in the window.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.viewutils.ViewUtils;

import java.lang.reflect.Method;

public class PopOver extends PopupWindow {
  /**
   * Maps the side the arrow sits on to the window animation style that show applies; in appliance
   * mode every constant stores the same PopOver_Animation style instead.
   */
  public static enum ArrowPosition {
    RIGHT(R.style.PopoverV5RightArrowAnim), LEFT(R.style.PopoverV5LeftArrowAnim),
    BOTTOM(R.style.PopoverV5BottomArrowAnim), TOP(R.style.PopoverV5TopArrowAnim);
    final int animResId;
    ArrowPosition(int animResId) {
      // Evaluated once, when the enum constants are created, so a later change of appliance mode
      // does not alter the stored style.
      if (EpdUtils.isApplianceMode()) {
        animResId = R.style.PopOver_Animation;
      }
      this.animResId = animResId;
    }
  }

  /**
   * Each constant bundles four arrow drawables, the frame background and the text layout used by
   * setContent; in appliance mode the constructor replaces all six with one shared set, so every
   * type looks alike there.
   */
  public static enum Type {
    MAIN(R.drawable.bn_popover_main_arrow_up, R.drawable.bn_popover_main_arrow_down,
        R.drawable.bn_popover_main_arrow_left, R.drawable.bn_popover_main_arrow_right,
        R.drawable.menu_dropdown_panel_holo_light, R.layout.popover_textview_light),
    ERROR(R.drawable.bn_popover_error_arrow_up, R.drawable.bn_popover_error_arrow_down,
        R.drawable.bn_popover_error_arrow_left, R.drawable.bn_popover_error_arrow_right,
        R.drawable.bn_popover_error_bg, R.layout.popover_textview_dark),
    TIP(R.drawable.bn_popover_tip_arrow_up, R.drawable.bn_popover_tip_arrow_down,
        R.drawable.bn_popover_tip_arrow_left, R.drawable.bn_popover_tip_arrow_right,
        R.drawable.bn_popover_tip_bg, R.layout.popover_textview_dark),
    TIP_V5(R.drawable.bn_popover_tip_v5_arrow_up, R.drawable.bn_popover_tip_v5_arrow_down,
        R.drawable.bn_popover_tip_v5_arrow_left, R.drawable.bn_popover_tip_v5_arrow_right,
        R.drawable.bn_popover_tip_v5_bg, R.layout.popover_textview_v5),
    MAIN_V5(R.drawable.bn_popover_main_arrow_v5_up, R.drawable.bn_popover_main_arrow_v5_down,
        R.drawable.bn_popover_main_arrow_v5_left, R.drawable.bn_popover_main_arrow_v5_right,
        R.drawable.menu_dropdown_panel_holo_light_v5, R.layout.popover_textview_light);
    final int arrowUpResId;
    final int arrowDownResId;
    final int arrowLeftResId;
    final int arrowRightResId;
    final int bgResId;
    final int textLayoutResId;
    Type(int arrowUpResId, int arrowDownResId, int arrowLeftResId, int arrowRightResId, int bgResId, int textLayoutResId) {
      // As in ArrowPosition, this check runs once, at enum initialization.
      if (EpdUtils.isApplianceMode()) {
        arrowUpResId = R.drawable.epd_bn_popover_tip_arrow_up;
        arrowDownResId = R.drawable.epd_bn_popover_tip_arrow_down;
        arrowLeftResId = R.drawable.epd_bn_popover_tip_arrow_left;
        arrowRightResId = R.drawable.epd_bn_popover_tip_arrow_right;
        bgResId = R.drawable.epd_bn_popover_tip_bg;
        textLayoutResId = R.layout.popover_textview_dark;
      }
      this.arrowUpResId = arrowUpResId;
      this.arrowDownResId = arrowDownResId;
      this.arrowLeftResId = arrowLeftResId;
      this.arrowRightResId = arrowRightResId;
      this.bgResId = bgResId;
      this.textLayoutResId = textLayoutResId;
    }
  }

  protected PopOver(Context context, int orientation, Type type) {
    super(context);
    // Orientation decides which drawable pair the arrow views get: VERTICAL uses up and down
    // arrows, any other value uses left and right, and computePosition later branches on the same
    // orientation.
    final boolean isVertical = orientation == LinearLayout.VERTICAL;
    mType = type;
    mContext = context;
    mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    mRootView = (PopOverLayout) LayoutInflater.from(mContext).inflate(R.layout.popover, null);
    mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    mRootView.setOrientation(orientation);
    // Runs after every layout of the root. With an arrow it re-runs computePosition against the
    // stored anchor rect, so show must have set that rect, then moves and resizes the window;
    // without an arrow it only resizes, which keeps a centered popover centered.
    mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if(mShowArrow) {
          int[] pos = computePosition();
          update(pos[0], pos[1], mRootView.getMeasuredWidth(), mRootView.getMeasuredHeight());
        }else {
          update(mRootView.getMeasuredWidth(), mRootView.getMeasuredHeight());
        }
      }
    });

    mArrowUpOrLeftView = (ImageView) mRootView.findViewById(R.id.popover_arrow_up_or_left);
    mArrowUpOrLeftView.setImageResource(isVertical ? type.arrowUpResId : type.arrowLeftResId);

    mArrowDownOrRightView = (ImageView) mRootView.findViewById(R.id.popover_arrow_down_or_right);
    mArrowDownOrRightView.setImageResource(isVertical ? type.arrowDownResId : type.arrowRightResId);

    mFooterView = (EpdListFooterView) mRootView.findViewById(R.id.footer);

    View mainFrameView = mRootView.findViewById(R.id.popover_main_frame);
    Drawable bgDrawable = mContext.getResources().getDrawable(mType.bgResId);
    // The background's padding is kept in mBgPadding so positionArrow can overlap the arrow onto
    // the frame by that amount.
    bgDrawable.getPadding(mBgPadding);
    mainFrameView.setBackgroundDrawable(bgDrawable);

    mContentView = (ViewGroup)mRootView.findViewById(R.id.popover_content_frame);
    // Default gap from the screen edge used when clamping the horizontal position; setEdgeDistance
    // can replace it before show.
    mMinDistanceFromEdge = mContext.getResources().getDimensionPixelOffset(R.dimen.popover_min_distance_from_edge);

    setWindowCharacteristics();
  }

  public static PopOver createVerticalPopOver(Context context, Type type) {
    return new PopOver(context, LinearLayout.VERTICAL, type);
  }

  public static PopOver showTitleOnlyVerticalPopOver(Context context, Type type, int titleResId, View anchor) {
    PopOver popover = createVerticalPopOver(context, type);
    popover.setTitleOnlyContent(context.getString(titleResId));
    popover.show(anchor);
    return popover;
  }

  /**
   * The edge gap is set before show so that the first positioning already uses it.
   */
  public static PopOver showMessageOnlyVerticalPopOver(Context context, Type type, int messageResId, View anchor, int distanceToEdge) {
    PopOver popover = createVerticalPopOver(context, type);
    popover.setEdgeDistance(distanceToEdge);
    popover.setMessageOnlyContent(context.getString(messageResId));
    popover.show(anchor);
    return popover;
  }

  // Show popover pointing at the bounds of a clickable span in the anchor text view.
  public static PopOver showMessageOnlyVerticalPopOver(Context context, Type type, int messageResId, TextView anchor, int spanIndex, int screenHeight) {
    // The span rect is in screen coordinates, whereas show(View) measures the anchor in window
    // coordinates.
    Rect r = getSpanRect(anchor, spanIndex, screenHeight);
    PopOver popover = createVerticalPopOver(context, type);
    popover.setMessageOnlyContent(context.getString(messageResId));
    popover.show(anchor, r);
    return popover;
  }

  /**
   * Builds a separate frame for a Toast rather than a PopOver and positions no arrow; the text
   * layout is chosen by comparing with MAIN alone, so every other type gets the dark text layout
   * here.
   */
  public static void showPopOverToast(Context context, int messageResId, int duration, Type type) {
    PopOverLayout rootView = (PopOverLayout) LayoutInflater.from(context).inflate(R.layout.popover, null);
    rootView.findViewById(R.id.popover_main_frame).setBackgroundResource(type.bgResId);
    ViewStub stub = (ViewStub) rootView.findViewById(R.id.popover_content_stub);
    stub.setLayoutResource(type == Type.MAIN ? R.layout.popover_textview_light : R.layout.popover_textview_dark);
    stub.inflate();
    ((TextView) rootView.findViewById(R.id.content_textview)).setText(messageResId);
    Toast toast = new Toast(context);
    toast.setView(rootView);
    toast.setDuration(duration);
    toast.show();
  }

  protected void setWindowCharacteristics() {
    // A transparent window background lets the frame drawable and arrows define the visible shape;
    // focusable together with outside-touchable lets a tap outside the window dismiss it.
    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    setTouchable(true);
    setFocusable(true);
    setOutsideTouchable(true);

    // With touch modal off, touches outside the window are passed on to the windows behind it.
    setPopupWindowTouchModal(false);
  }

  public void setPopupWindowTouchModal(boolean touchModal) {
    try {
      // PopupWindow's setTouchModal is not public, so it is looked up by reflection and made
      // accessible; if the lookup or call fails, the error is logged and the window keeps its
      // default.
      Method method = PopupWindow.class.getDeclaredMethod("setTouchModal", new Class[] {boolean.class});
      method.setAccessible(true);
      method.invoke(this, new Object[] {touchModal});
    } catch (Exception e) {
      Log.e(TAG, "setPopupWindowTouchModal(): " + e);
    }
  }

  //DIM behind PopOver
  public void setDimBackground() {
    if (EpdUtils.isApplianceMode()) {
      return;
    }
    try {
      // Works on the window's top-level view, which carries WindowManager.LayoutParams only while
      // the popover is showing; if the cast or update throws, the exception is only logged and
      // nothing is dimmed.
      View container = getContentView().getRootView();
      WindowManager wm = (WindowManager) getContentView().getContext().getSystemService(
          Context.WINDOW_SERVICE);
      WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
      // Adds the dim flag to the existing flags rather than replacing them; dimAmount 0.6 darkens
      // what lies behind, and updateViewLayout applies the change to the live window.
      p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      p.dimAmount = 0.6f;

      wm.updateViewLayout(container, p);
    } catch (Exception e) {
      Log.e(TAG, "Unable to DIM PopOver background. " + e.getMessage());
    }
  }

  /**
   * Returns the inner content frame, not the root view given to the base class, so callers and
   * setDimBackground start from that frame.
   */
  @Override
  public View getContentView() {
    return mContentView;
  }

  public EpdListFooterView getFooterView() {
    return mFooterView;
  }

  public void setTitleOnlyContent(CharSequence title) {
    setContent(title, null);
  }

  public void setMessageOnlyContent(CharSequence message) {
    setContent(null, message);
  }

  /**
   * Builds one TextView from the type's text layout. Title or message may be null or empty, and a
   * newline separates them only when both are present. Clicking anywhere on the root dismisses the
   * popover.
   */
  public void setContent(CharSequence title, CharSequence message) {
    TextView content = (TextView) View.inflate(mContext, mType.textLayoutResId, null);
    content.getPaint().clearShadowLayer();

    final SpannableStringBuilder sb = new SpannableStringBuilder();

    if(!TextUtils.isEmpty(title)) {
      sb.append(title);
      // The span covers exactly the title characters, e.g. 0 to 5 for "Saved", so the message
      // after the newline keeps the layout's own style.
      sb.setSpan(new TextAppearanceSpan(mContext, R.style.PopOver_TextAppearance_Title), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    if(!TextUtils.isEmpty(message)) {
      if(!TextUtils.isEmpty(title)) {
        sb.append("\n");
      }
      sb.append(message);
    }

    content.setText(sb, TextView.BufferType.SPANNABLE);
    setContentView(content);

    mRootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { dismiss(); }
    });
  }

  /**
   * Set and return a listview
   * @param listener
   */
  public ListView setContentList(AdapterView.OnItemClickListener listener) {
    // Whichever list is created becomes the popover content and is returned for the caller to
    // fill, for example through updateContentList.
    ListView listView;
    if (EpdUtils.isApplianceMode()) {
      listView =  new EpdListView(mContext);
    } else {
      listView =  new ListView(mContext);
    }
    listView.setOnItemClickListener(listener);
    setContentView(listView);
    return listView;
  }

  /**
   * Takes a 2-D list of String resources and corresponding ids
   * @param listArray
   */
  public void updateContentList(int[][] listArray, int... ids) {
    // Expects the list from setContentList to be the first child of the content frame. The adapter
    // is built from the rows of string resources and the ids, and the list width is set to the
    // widest item view so the wrap-content bubble fits the longest entry.
    StringResourceArrayAdapter adapter = new StringResourceArrayAdapter(mContext, R.layout.list_textview, listArray, ids);
    ListView listView = (ListView)mContentView.getChildAt(0);
    listView.setAdapter(adapter);
    listView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.width = ViewUtils.getWidestView(mContext, adapter);
  }

  @Override
  public void setContentView(View content) {
    // Replaces the placeholder stub with the given view in wrap-content params, then hands the
    // whole root, frame and arrows included, to the base class.
    mContentView.removeView(mRootView.findViewById(R.id.popover_content_stub));
    mContentView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    super.setContentView(mRootView);
  }

  public void setContentView(int layoutId) {
    // The stub must still be present, because a ViewStub is replaced when it is inflated; this
    // overload therefore only works before any other content has been set.
    ViewStub stub = (ViewStub) mContentView.findViewById(R.id.popover_content_stub);
    stub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    stub.setLayoutResource(layoutId);
    stub.inflate();
    super.setContentView(mRootView);
  }

  /**
  * Show this popover pointing at the requested location
  **/
  public void showAtLocation(View anchor, int x, int y) {
    // A zero-size rect at the point makes the arrow target that exact point.
    show(anchor, new Rect(x, y, x, y));
  }

  /** Show this popover starting from an anchor View (see {@link
   * #show(android.view.View, android.graphics.Rect, boolean)})
   **/
  public void show(View anchor, boolean fromTop) {
    int[] location = new int[2];
    // The anchor's bounds in window coordinates become the anchor rect.
    anchor.getLocationInWindow(location);
    Rect rect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor
        .getHeight());
    show(anchor, rect, fromTop);
  }

  public void show(View anchor) {
    show(anchor, true);
  }

  public void show(View anchor, Rect anchorRect) {
    show(anchor, anchorRect, true);
  }

  /**
   * Show this popover at anchorRect moved right by offset pixels.
   */
  public void show(View anchor, Rect anchorRect, int offset) {
    Rect rect = new Rect(anchorRect);
    rect.offset(offset, 0);
    show(anchor, rect, true);
  }

  /**
   * Show this popover centered on a requested view, the PopOver will automatically position
   * itself so that it does not fall off the screen, adding an arrow to point to the original View
   * this PopOver is attached to.
   * @param anchor
   * @param anchorRect
   * @param fromTop whether to apply the arrow animation style
   */
  public void show(View anchor, Rect anchorRect, boolean fromTop) {
    if (mContentView == null) {
      throw new NullPointerException();
    }

    // Stored so the global layout listener can recompute the position on later layout passes.
    mAnchorRect = anchorRect;
    if (mShowArrow) {
      //compute selected arrow location. maybe position is different with initial location.
      int[] pos = computePosition();

      // The animation follows the arrow side that computePosition has just picked; with fromTop
      // false the current animation style is kept.
      if(mArrowPosition != null && fromTop) {
        setAnimationStyle(mArrowPosition.animResId);
      }

      // With NO_GRAVITY the computed x and y are used as an absolute offset.
      safeShowAtLocation(anchor, Gravity.NO_GRAVITY, pos[0], pos[1]);
    }else {
      //pos [0,0] does not need because gravity is center
      safeShowAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
  }

  /**
   * Any exception from showing is logged and swallowed, so a failed show leaves the popover hidden
   * without reaching the caller.
   */
  private void safeShowAtLocation(View anchor, int gravity, int x, int y) {
    try {
      showAtLocation(anchor, gravity, x, y);
    } catch (Exception e) {
      Log.e(TAG, "safeShowAtLocation(): " + e);
    }
  }

  /**
   * Only the horizontal clamp of the vertical layout reads this value; it takes effect at the next
   * computePosition.
   */
  public void setEdgeDistance(int mMinDistanceFromEdge) {
    this.mMinDistanceFromEdge = mMinDistanceFromEdge;
  }

  /**
   * When set, positionArrow measures the arrow offset back from the far end of the bubble.
   */
  public void setFilterType(boolean filterType) {
    this.mFilterType = filterType;
  }

  /**
   * Measures the root at most at display size and returns the window's top-left corner; as a side
   * effect it chooses and places the arrow.
   */
  private int[] computePosition() {
    Rect anchor = mAnchorRect;
    int[] pos = new int[2];
    boolean adjustArrow = true;

    final Point displaySize = new Point();
    mWindowManager.getDefaultDisplay().getSize(displaySize);
    final int w = displaySize.x;
    final int h = displaySize.y;

    mRootView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
    final int requestedX = mRootView.getMeasuredWidth();
    final int requestedY = mRootView.getMeasuredHeight();
    int arrowOffset = 0;

    // Vertical case: the bubble is centered on the anchor and kept mMinDistanceFromEdge from both
    // sides. E.g. display width 1000, bubble 300, gap 20, anchor centerX 950: min(800, 680) = 680,
    // max(20, 680) = 680, and the arrow offset is 950 - 680 = 270.
    if(mRootView.getOrientation() == LinearLayout.VERTICAL) {
      //compute left position
      pos[0] = Math.max(mMinDistanceFromEdge, Math.min((anchor.centerX() - requestedX / 2), w - requestedX - mMinDistanceFromEdge));

      //compute top position
      pos[1] = anchor.top - requestedY;

      //if there is't enough space on top, then show bottom
      if(pos[1] < 0) {
         // Placed below the anchor; false selects the up-or-left arrow view.
         pos[1] = anchor.bottom;
         adjustArrow = false;
      } else {
          // Placed above the anchor; true selects the down-or-right arrow view.
          adjustArrow = true;
      }
      arrowOffset = anchor.centerX() - pos[0];
    } else {
      //compute left
      pos[0] = anchor.left - requestedX ;
      //compute top
      pos[1] = Math.max(0, Math.min((anchor.centerY() - requestedY / 2), h - requestedY));

      //if there is't enought space on left, then show right.
      if(pos[0] < 0) {
        // Placed to the right of the anchor; the vertical clamp above keeps the bubble between 0
        // and h - requestedY, with no edge gap.
        pos[0] = anchor.right ;
        adjustArrow = false;
      } else {
          adjustArrow = true;
      }

      // Offset of the anchor's center from the bubble's top, along which the arrow slides.
      arrowOffset = anchor.centerY() - pos[1];
    }
    // Relies on the measured sizes from the measure call above.
    positionArrow(adjustArrow, arrowOffset);
    return pos;
  }

  /**
   * Position the arrow to point to the original view this PopOver is attached to.
   * @param isDownOrRight - TRUE if the arrow should point from the top or from the left,
   *                      FALSE if the arrow should point from the bottom or from the right.
   * @param arrowOffset offset of the anchor center from the popover edge, for the arrow to point at.
   */
  private void positionArrow(boolean isDownOrRight, int arrowOffset) {
    // True means the bubble sits above or left of the anchor, giving the down-or-right view and
    // position TOP or LEFT; false gives the up-or-left view and position BOTTOM or RIGHT.
    int resId = isDownOrRight ? R.id.popover_arrow_down_or_right : R.id.popover_arrow_up_or_left;
    final boolean isVertical = mRootView.getOrientation() == LinearLayout.VERTICAL;
    final View activeArrow = resId == R.id.popover_arrow_up_or_left ? mArrowUpOrLeftView : mArrowDownOrRightView;
    final View skipArrow = resId == R.id.popover_arrow_up_or_left ? mArrowDownOrRightView : mArrowUpOrLeftView;
    final int shadowSize;

    mArrowPosition = isDownOrRight ? (isVertical ? ArrowPosition.TOP : ArrowPosition.LEFT)
        : (isVertical ? ArrowPosition.BOTTOM : ArrowPosition.RIGHT);

    // Exactly one arrow stays visible after this.
    skipArrow.setVisibility(View.GONE);
    activeArrow.setVisibility(View.VISIBLE);

    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) activeArrow.getLayoutParams();

    shadowSize = 0;

    int bgPaddingStart = isVertical ? mBgPadding.top : mBgPadding.left;
    int bgPaddingEnd = isVertical ? mBgPadding.bottom : mBgPadding.right;

    if (isVertical) {
      if (isDownOrRight) {
        // A negative margin pulls the arrow onto the frame by the background padding so it meets
        // the visible edge; shadowSize is zero, so only padding counts.
        param.topMargin = -shadowSize - bgPaddingEnd;
      } else {
        param.bottomMargin = -shadowSize - bgPaddingStart;
      }
    } else {
      if (isDownOrRight) {
        param.leftMargin = -shadowSize - bgPaddingEnd;
      } else {
        param.rightMargin = -shadowSize - bgPaddingStart;
      }
    }

    int arrowSize = 0;
    int myDimension = 0;
    int radius = 0;
    int maxMargin = 0;
    int margin = 0;
    int leftMarginLimit = 0;

    // Measured sizes come from the measure performed in computePosition.
    arrowSize = isVertical ? activeArrow.getMeasuredWidth() : activeArrow.getMeasuredHeight();
    myDimension = isVertical ? mRootView.getMeasuredWidth() : mRootView.getMeasuredHeight();
    radius = mContext.getResources().getDimensionPixelSize(R.dimen.popover_bg_rounded_radius);
    // The arrow's start may go no further than this, clear of the far rounded corner. E.g. bubble
    // 300, radius 10, arrow 20, end padding 8: 300 - 10 - 20 - 0 - 8 = 262; with start padding 8
    // the lower limit is 18.
    maxMargin = myDimension - radius - arrowSize - shadowSize - bgPaddingEnd;

    // Keep the arrow clear of the rounded corners of the background.
    leftMarginLimit = (radius + bgPaddingStart);
    // Normally half the arrow is subtracted so it centers on the anchor: offset 270 becomes 260,
    // within 18 to 262, so margin 260. With mFilterType, 262 - 270 = -8, which is clamped to 18.
    arrowOffset = mFilterType ? (maxMargin - arrowOffset) : (arrowOffset - arrowSize / 2);
    margin = Math.max(leftMarginLimit, Math.min(arrowOffset, maxMargin));

    if (isVertical) {
      // The margin runs along the bubble's long edge: left for vertical, top for horizontal.
      param.leftMargin = margin;
    } else {
      param.topMargin = margin;
    }
  }

  public void setShowArrow(boolean showArrow) {
    // Hides both arrows at once; with false, show centers the window by Gravity.CENTER and the
    // layout listener only resizes it.
    this.mShowArrow = showArrow;
    mArrowDownOrRightView.setVisibility(View.GONE);
    mArrowUpOrLeftView.setVisibility(View.GONE);
  }

  private static final String TAG = "PopOver";

  private int mMinDistanceFromEdge;
  /**
   * Frame inside the root that holds the placeholder stub until content replaces it.
   */
  private final ViewGroup mContentView;
  private final PopOverLayout mRootView;
  private final Context mContext;
  private final ImageView mArrowUpOrLeftView;
  private final ImageView mArrowDownOrRightView;
  private EpdListFooterView mFooterView;
  private final WindowManager mWindowManager;
  private final Type mType;
  /**
   * Filled from the background drawable in the constructor and read by positionArrow.
   */
  private final Rect mBgPadding = new Rect();

  /**
   * Read by show and the layout listener to choose between anchored and centered placement.
   */
  protected boolean mShowArrow = true;
  /**
   * Written by positionArrow and read by show to pick the animation.
   */
  private ArrowPosition mArrowPosition;

  // the rect relative to parent shown by PopOver
  private Rect mAnchorRect;
  private boolean mFilterType;

  // Returns the on-screen bounds of the clickable span at the given index of the text view.
  public static Rect getSpanRect(TextView anchor, int index, final int screenHeight) {
    // Starts as the bounds of the span's first line in layout coordinates.
    Rect springBounds = new Rect();
    // The text must be a SpannableString and index must fall within its clickable spans, otherwise
    // the cast or the array access throws.
    SpannableString spannable = (SpannableString)anchor.getText();
    Layout layout = anchor.getLayout();

    ClickableSpan p = ((Spannable)anchor.getText()).getSpans(0, spannable.length(), ClickableSpan.class)[index];
    int startOffset = spannable.getSpanStart(p);
    int endOffset = spannable.getSpanEnd(p);

    // Horizontal positions of the start and end of the spanned text.
    double startWidth = layout.getPrimaryHorizontal(startOffset);
    double endWidth = layout.getPrimaryHorizontal(endOffset);
    int startLine = layout.getLineForOffset(startOffset);
    int endLine = layout.getLineForOffset(endOffset);

    layout.getLineBounds(startLine, springBounds);

    int[] xy = {0, 0};
    anchor.getLocationOnScreen(xy);

    // Convert line bounds to screen coordinates
    double anchorOffset = xy[1] - anchor.getScrollY() + anchor.getCompoundPaddingTop();
    // E.g. anchor at screen y 400, no scroll, top padding 12: a line top of 30 becomes 442.
    springBounds.top += anchorOffset;
    springBounds.bottom += anchorOffset;

    // If span runs over multiple lines, clamp it to the start or end depending on whether it's in the top or bottom
    // half of the screen
    if (startLine != endLine) {
      // Compares the space above the start line with the space below it; when more room lies
      // above, the start line is kept and extended to its right edge, otherwise the end line is
      // used from its left edge.
      boolean topHalf = springBounds.top > screenHeight - springBounds.bottom;
      if (topHalf) {
       endWidth = layout.getLineRight(startLine);
      } else {
       springBounds = new Rect();
       // The end line's bounds are rebuilt and shifted by the same screen offset.
       layout.getLineBounds(endLine, springBounds);
       springBounds.top += anchorOffset;
       springBounds.bottom += anchorOffset;
       startWidth = layout.getLineLeft(endLine);
      }
    }

    // The compound assignment truncates the double sum to int; e.g. left 0, screen x 40, left
    // padding 10, no scroll and startWidth 55.5 give 105. The right edge then adds the span width
    // endWidth - startWidth.
    springBounds.left += xy[0] + anchor.getCompoundPaddingLeft() - anchor.getScrollX() + startWidth;
    springBounds.right = (int)(springBounds.left + endWidth - startWidth);

    return springBounds;
  }
}

package bn.ereader.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * This view is a wrapper for popup content. It will place given view in itself. The given view will
 * be measured with width and height we have.
 * 
 * @see #PopupView(Context, int, int, int)
 */
public class PopupView extends FrameLayout {
  private int width;
  private int height;
  private View view;

  /**
   * 
   * @param context
   * @param viewId
   *          view to put.
   * @param width
   *          desired with. View may be resized.
   * @param height
   *          desired height. View may be resized.
   * 
   * @see View#onMeasure(int, int)
   */
  public PopupView(Context context, int viewId, int width, int height) {
    super(context);

    this.width = width;
    this.height = height;

    LayoutInflater li = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // With a null root the layout's own root params are not applied, so onMeasure alone decides
    // the size.
    view = li.inflate(viewId, null);
    addView(view);
  }

  /**
   * Measure internal view for no more than 95% of parent width and 90% of parent height, then
   * measure this view according to internal view measured size.
   * 
   * @see android.view.View#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    // A parent of 1000x800 with a desired 1200x500 gives a child of 950x500. EXACTLY forces the
    // child to that size, and this view then takes the child's size.
    int maxWidth = parentWidth * 95 / 100;
    int widthVal = Math.min(width, maxWidth);
    int heightVal = Math.min(height, parentHeight * 90 / 100);
    int widthSpec = MeasureSpec.makeMeasureSpec(widthVal, MeasureSpec.EXACTLY);
    int heightSpec = MeasureSpec.makeMeasureSpec(heightVal, MeasureSpec.EXACTLY);
    view.measure(widthSpec, heightSpec);
    setMeasuredDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
  }
}

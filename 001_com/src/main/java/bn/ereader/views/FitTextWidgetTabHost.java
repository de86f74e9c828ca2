package bn.ereader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

public class FitTextWidgetTabHost extends TabHost {
  private float fontSize;

  public FitTextWidgetTabHost(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    TabWidget tabWidget = getTabWidget();
    // The font shrinks 1 px at a time until all tabs together take at most 90% of the width, e.g.
    // 432 of 480 px, or it is down to 1 px. fontSize is 0 unless setFont was called.
    if (tabWidget != null && width > 0) {
      float fs = fontSize;
      while (true) {
        int w = 0;
        for (int i = 0, count = tabWidget.getChildCount(); i < count; i++) {
          View child = tabWidget.getChildAt(i);
          if (child != null) {
            TextView textView = (TextView) child.findViewById(R.id.tab_text_view);
            if (textView != null) {
              textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
              textView.measure(0, 0);
              child.measure(0, 0);
              w += child.getMeasuredWidth();
            }
          }
        }
        if (w > 9 * width / 10 && fs > 1) {
          fs -= 1;
        } else {
          break;
        }
      }
    }
    // The reduced text sizes are already set, so the normal measure uses them.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Set the starting font size of the tab texts; it is reduced while the tabs
   * don't fit.
   * 
   * @param fontSizeId dimension resource id of the font size
   */
  public void setFont(int fontSizeId) {
    fontSize = getResources().getDimensionPixelSize(fontSizeId);
  }
}

/*
 * Scrolling container for the account-verification panel, which it measures at a fixed dialog
 * width and positions itself. On tablets the panel is centered at its own height. On phones it is
 * pinned to the top and stretched to at least the container's full height.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class VerifyAccountView extends ScrollView
{
    public VerifyAccountContentView contentView;
    public TextView tvPrivacyPolicy;
    public TextView tvText;

    public VerifyAccountView(Context context)
    {
        super(context);
        setBackgroundColor(EReaderApp.isTablet ? Color.TRANSPARENT : Color.WHITE);
        // -1 is MATCH_PARENT for both dimensions.
        setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
        contentView = new VerifyAccountContentView(this, context);
        addView(contentView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int width = right - left;
        int height = bottom - top;
        int contentWidth = contentView.getMeasuredWidth();
        // Uses the panel's getViewHeight instead of its measured height.
        int contentHeight = contentView.getViewHeight();
        int contentLeft = EReaderApp.isTablet ? (width - contentWidth) / 2 : 0;
        int contentTop = EReaderApp.isTablet ? (height - contentHeight) / 2 : 0;
        // on phones the content stretches to at least the full height
        int contentBottom = EReaderApp.isTablet ? contentTop + contentHeight : Math.max(contentTop + contentHeight, height);
        contentView.layout(contentLeft, contentTop, contentLeft + contentView.getMeasuredWidth(), contentBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int height = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        int width = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int desiredWidth = getResources().getDimensionPixelSize(R.dimen.authenticate_dialog_width);
        desiredWidth = CommonUI.getViewMaxWidth(desiredWidth, true);
        // 0x40000000 is MeasureSpec.EXACTLY, 0x80000000 is MeasureSpec.AT_MOST
        contentView.measure(android.view.View.MeasureSpec.makeMeasureSpec(desiredWidth, 0x40000000), android.view.View.MeasureSpec.makeMeasureSpec(height, 0x80000000));
        setMeasuredDimension(Math.max(desiredWidth, width), height);
    }
}

/*
 * Stacks a title (tablets only), a subtitle and a terms list in a column inside the margins,
 * storing the list into the owner's listView field. onMeasure gives the subtitle and list the
 * width minus two margins with free height; onLayout places the subtitle half a margin below the
 * header and the list half a margin below the subtitle. getViewHeight adds up the same pieces, so
 * it must change together with onLayout.
 */
package bn.ereader.views;

import android.content.Context;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class TermsListView$TermsContentView extends DialogContentView
{
    final TermsListView owner;
    private TextView subtitle;

    public TermsListView$TermsContentView(TermsListView view, Context context)
    {
        super(context);
        owner = view;
        if(EReaderApp.isTablet)
        {
            title = createTextView(context, R.string.terms_conditions_title, titleFontSize);
            addView(title);
        }
        subtitle = createTextView(context, R.string.terms_conditions_subtitle, fontSize);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        subtitle.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -2));
        addView(subtitle);
        view.listView = new TermsConditionsListView(context, fontSize, margin);
        addView(view.listView);
    }

    public int getViewHeight()
    {
        // Mirrors onLayout's spacing; with margin 20, header 40, subtitle 30 and list 300 it gives
        // 20+40+10+30+10+300+20 = 430.
        return margin + getHeaderHeight() + margin / 2 + subtitle.getMeasuredHeight() + margin / 2 + owner.listView.getMeasuredHeight() + margin;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        left = margin;
        top = margin + getHeaderHeight() + margin / 2;
        right = left + subtitle.getMeasuredWidth();
        bottom = top + subtitle.getMeasuredHeight();
        subtitle.layout(left, top, right, bottom);
        left = margin;
        // Reads the subtitle's bottom as just laid out, so the subtitle has to be placed before
        // the list.
        top = subtitle.getBottom() + margin / 2;
        right = left + owner.listView.getMeasuredWidth();
        bottom = top + owner.listView.getMeasuredHeight();
        owner.listView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int height = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        measureHeader(width);
        widthMeasureSpec = width - margin * 2;
        // 0x40000000 is MeasureSpec.EXACTLY
        widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, 0x40000000);
        // A height spec of 0 is UNSPECIFIED, so both children report their natural height.
        subtitle.measure(widthMeasureSpec, 0);
        owner.listView.measure(widthMeasureSpec, 0);
        setMeasuredDimension(width, height);
    }
}

/*
 * Scrollable container for a single ResetPasswordContentView. It fixes the content width from a
 * dialog dimension and lays the content out at its summed height, centered on tablets and pinned
 * to the top-left on phones. setUser fills the account and question labels that the content view
 * created.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class ResetPasswordView extends ScrollView
{

    private ResetPasswordContentView contentView;
    public String account;
    /**
     * Read by the content view's constructor; setUser overwrites it and the matching label.
     */
    String securityQuestion;
    /**
     * Assigned by ResetPasswordContentView's constructor, so setUser works only after this
     * constructor has run.
     */
    TextView tvEmail;
    TextView tvQuestion;
    public EditText answer;
    public TextView sendEmail;

    public ResetPasswordView(Context context)
    {
        super(context);
        setBackgroundColor(EReaderApp.isTablet ? Color.TRANSPARENT : Color.WHITE);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        setLayoutParams(params);
        contentView = new ResetPasswordContentView(this, context);
        addView(contentView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int width = right - left;
        int height = bottom - top;

        int contentWidth = contentView.getMeasuredWidth();
        // The height comes from getViewHeight, which relies on the measure pass having already
        // run.
        int contentHeight = contentView.getViewHeight();

        // Tablets center the content (for example, width 800 and content 500 give left 150);
        // phones place it at 0,0.
        int contentLeft = EReaderApp.isTablet ? ((width - contentWidth) / 2) : 0;
        int contentTop = EReaderApp.isTablet ? ((height - contentHeight) / 2) : 0;
        contentView.layout(contentLeft, contentTop, contentLeft + contentWidth, contentTop
                + contentHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int minWidth = getResources().getDimensionPixelSize(R.dimen.authenticate_dialog_width);
        minWidth = CommonUI.getViewMaxWidth(minWidth, true);
        int wSpec = MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY);
        // The content width is exact; the height is limited to what this view is offered.
        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        contentView.measure(wSpec, hSpec);

        setMeasuredDimension(width, height);
    }

    public void setUser(String myAccount, String mySecurityQuestion)
    {
        account = myAccount;
        tvEmail.setText(account);
        securityQuestion = mySecurityQuestion;
        tvQuestion.setText(securityQuestion);
    }

}

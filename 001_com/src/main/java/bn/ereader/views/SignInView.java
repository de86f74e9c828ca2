/*
 * Scroll container for the sign-in form, holding one SignInContentView measured at a fixed content
 * width. onLayout centres it on tablets or pins it top-left elsewhere. It then raises the content
 * so its bottom stays inside the window's visible display frame, such as when an on-screen
 * keyboard covers part of it, and so the focused field vFocus stays in view.
 */
package bn.ereader.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.dialogs.AuthDialog;

public class SignInView extends ScrollView {

    private SignInContentView contentView;
    public TextView forgotPassword;
    public TextView createAccount;
    public TextView legal;
    public EditText account;
    AuthDialog dialog;
    boolean withSignUp;
    View vFocus;
    public ImageView truste;

    public SignInView(Context context, AuthDialog dlg, boolean _withSignUp) {
        super(context);
        // 0 is transparent on tablets; -1 is opaque white as an ARGB int.
        setBackgroundColor(EReaderApp.isTablet ? 0 : -1);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        dialog = dlg;

        this.withSignUp = _withSignUp;
        contentView = new SignInContentView(this, context);
        addView(contentView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int contentHeight = contentView.getContentHeight();
        int contentLeft = EReaderApp.isTablet ? (width - contentView.getMeasuredWidth()) / 2 : 0;
        int contentTop = EReaderApp.isTablet ? (height - contentHeight) / 2 : 0;

        Activity activity = (Activity) getContext();
        Rect rc = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
        // Content reaching below the visible frame is pulled up so its bottom meets rc.bottom.
        if (contentTop + contentHeight > rc.bottom) {
            contentTop = rc.bottom - contentHeight;
        }

        contentTop = Math.max(contentTop, 0);

        // offset is vFocus's bottom plus half its height, shifted by contentTop; past rc.bottom
        // the content moves up by the excess, e.g. bottom 590, height 40, contentTop 0 and
        // rc.bottom 600 give 610 and contentTop −10, which can go below zero.
        int offset = vFocus != null ? vFocus.getBottom() + vFocus.getHeight() / 2 : 0;
        offset += contentTop;
        if (offset > rc.bottom) {
            contentTop -= (offset - rc.bottom);
        }

        // Tablets lay out exactly the content height; phones stretch it to at least this view's
        // height.
        int contentBottom = EReaderApp.isTablet ? contentView.getContentHeight() + contentTop : Math.max(
                contentView.getContentHeight() + contentTop, height);
        contentView.layout(contentLeft, contentTop, contentLeft
                + contentView.getMeasuredWidth(), contentBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int contentWidth = CommonUI.getViewMaxWidth(getResources().getDimensionPixelSize(
                R.dimen.authenticate_dialog_width), true);

        int wSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        contentView.measure(wSpec, hSpec);
        // Measured width is never below contentWidth, even if that exceeds the spec; height is the
        // spec size.
        setMeasuredDimension(Math.max(contentWidth, width), height);
    }
}

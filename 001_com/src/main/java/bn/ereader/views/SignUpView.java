/*
 * Scroll container for the sign-up form, holding one SignUpContentView. onMeasure sets the
 * portrait flag and derives the content width from screen size, and onLayout centres the content
 * on tablets and raises it to fit the visible window frame and keep vFocus in view. It also wraps
 * the receive-emails checkbox and the security-questions window held by the content view. Security
 * questions are fetched once through a request with a loading dialog, and the callback runs at
 * once when they are already present. Dialog button clicks are only counted in analytics.
 */
package bn.ereader.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bn.ereader.app.EReaderApp;
import bn.ereader.app.requests.SecurityQuestionsRequest;
import bn.ereader.dialogs.LoadingDialog;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.DebugLog;

import java.util.List;

public class SignUpView extends ScrollView implements DialogInterface.OnClickListener {
    private static final String TAG = "SignUpView";
    private SignUpContentView contentView;

    public EditText firstName;
    boolean withSignIn;
    int titleStringId;
    LoadingDialog progress;
    public TextView signIn;
    public int sqIndex = -1;
    /**
     * When null or empty, getSecurityQuestions sends a request instead of running its callback
     * directly.
     */
    public List sqs;

    SignUpView _instance = this;
    /**
     * Assigned in onMeasure before getViewWidth reads it; phones always count as portrait.
     */
    boolean portrait;
    Context context;
    View vFocus;

    public SignUpView(Context context, int titleId, boolean _withSignIn) {
        super(context);

        this.context = context;
        this.titleStringId = titleId;
        this.withSignIn = _withSignIn;

        setBackgroundColor(EReaderApp.isTablet ? 0 : -1);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        contentView = new SignUpContentView(this, this.context);
        addView(contentView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int contentHeight = contentView.getContentHeight();
        int contentLeft = EReaderApp.isTablet ? (width - contentView.getMeasuredWidth()) / 2 : 0;
        // Tablets centre vertically, phones start at 0; a negative centred value is clamped to 0.
        int contentTop = Math.max(EReaderApp.isTablet ? (height - contentHeight) / 2 : 0, 0);

        Activity activity = (Activity) getContext();
        Rect rc = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
        // Content reaching below the visible frame is pulled up so its bottom meets rc.bottom.
        if (contentTop + contentHeight > rc.bottom) {
            contentTop = rc.bottom - contentHeight;
        }

        contentTop = Math.max(contentTop, 0);

        // Half of vFocus's height below its bottom must stay visible; any excess past rc.bottom
        // shifts the content up, which may make contentTop negative.
        int offset = vFocus != null ? vFocus.getBottom() + vFocus.getHeight() / 2 : 0;
        offset += contentTop;
        if (offset > rc.bottom) {
            contentTop -= (offset - rc.bottom);
        }
        // Content is laid out at exactly its content height, not stretched to fill this view.
        contentView.layout(contentLeft, contentTop, contentLeft
                + contentView.getMeasuredWidth(), contentTop + contentHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        portrait = metrics.widthPixels < metrics.heightPixels || !EReaderApp.isTablet;
        // portrait must be set first because getViewWidth reads it.
        int contentWidth = getViewWidth(metrics);

        int wSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        contentView.measure(wSpec, hSpec);
        setMeasuredDimension(Math.max(contentWidth, width), height);
    }

    /**
     * Calculates width of the sign up window depending on the portrait flag and screen physical size
     * 
     * @param metrics screen metrics
     * @return width of a view
     */
    private int getViewWidth(DisplayMetrics metrics) {
        // Phones use the full screen width.
        if (!EReaderApp.isTablet)
            return metrics.widthPixels;

        int result = 0;
        // Pixels over x dpi gives the screen width in inches: 1200 px at 240 dpi is 5.0, above 4.5
        // in portrait, so 80% = 960; landscape 1920 px is 8.0, above 7, so 95% = 1824. Integer
        // division rounds down.
        float ratio = metrics.widthPixels / metrics.xdpi;
        if (portrait) {
            if (ratio > 4.5f) {
                result = 80 * metrics.widthPixels / 100;
            } else if (ratio > 4.f) {
                result = 85 * metrics.widthPixels / 100;
            } else {
                result = 95 * metrics.widthPixels / 100;
            }
        } else {
            if (ratio > 7f) {
                result = 95 * metrics.widthPixels / 100;
            } else {
                result = 98 * metrics.widthPixels / 100;
            }
        }
        return result;
    }

    public boolean agreedReceiveEmails() {
        // With no checkbox present, consent counts as given.
        return contentView.receiveEmailsBox == null || contentView.receiveEmailsBox.isChecked();
    }

    public void setCheckedReceiveEmails(boolean checked) {
        if (contentView.receiveEmailsBox != null) {
            contentView.receiveEmailsBox.setChecked(checked);
        }
    }

    /**
     * Closes the Security Questions panel window
     */
    public void dismissSecurityQuestionsWindow() {
        if (null != contentView.securityQuestionsWindow) {
            contentView.securityQuestionsWindow.dismiss();
        }
    }

    public void getSecurityQuestions(Runnable callBack) {
        // Questions already loaded: the callback runs synchronously and no dialog appears.
        if (sqs != null && sqs.size() > 0) {
            if (callBack != null)
                callBack.run();
        } else {
            if (DebugLog.enabled) {
                DebugLog.log(TAG, "getSecurityQuestion");
            }
            // The observer gets this view and the callback; the loading dialog is shown after the
            // request is sent and is not dismissed here.
            SecurityQuestionsRequest request = new SecurityQuestionsRequest(getContext());
            request.addObserver(new SecurityQuestionsObserver(this, callBack));
            request.sendRequest();
            progress = new LoadingDialog(context);
            progress.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only records the click; the button index is ignored.
        AppAnalytics.trackDialogClick(EReaderApp.appContext);
    }
}

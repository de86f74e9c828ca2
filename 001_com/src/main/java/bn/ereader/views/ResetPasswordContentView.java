/*
 * Builds the reset-password form: title and subtitle, account and security-question labels, three
 * text fields, a link-styled text view, and submit and cancel buttons. The constructor stores most
 * of these in fields of the owning ResetPasswordView so that class can read and update them.
 * onMeasure gives each row the full width minus side margins, and onLayout stacks the rows top to
 * bottom with half-margin gaps. getViewHeight sums the same heights and gaps so the owner can size
 * this view to its content.
 */
package bn.ereader.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class ResetPasswordContentView extends DialogContentView
{
    /**
     * Owner whose account and securityQuestion strings seed two labels, and whose fields receive
     * the views created here.
     */
    final ResetPasswordView resetPasswordView;
    private TextView subtitle;
    private EditText newPassword;
    private EditText confirmPassword;

    public ResetPasswordContentView(ResetPasswordView rpv, Context context)
    {
        super(context);
        resetPasswordView = rpv;

        title = createTextView(context, R.string.reset_password_text, titleFontSize);
        addView(title);

        subtitle = createTextView(context, R.string.reset_password_subtitle, fontSize);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitle.setLayoutParams(subtitleParams);
        addView(subtitle);

        // The label text comes from the owner's fields as they are at construction; setUser on the
        // owner replaces it later.
        resetPasswordView.tvEmail = createTextView(context, rpv.account, fontSize);
        addView(resetPasswordView.tvEmail);

        resetPasswordView.tvQuestion = createTextView(context, rpv.securityQuestion, fontSize);
        addView(resetPasswordView.tvQuestion);

        resetPasswordView.answer = createEditText(context, R.id.account_security_answer_edittext, R.string.security_answer_hint,
                fontSize, EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT, 15);
        addView(resetPasswordView.answer);

        newPassword = createEditText(context, R.id.account_new_password_edittext, R.string.new_password_hint,
                fontSize, EditorInfo.TYPE_TEXT_VARIATION_PASSWORD,
                EditorInfo.IME_ACTION_NEXT, 15);
        // Replaces the type given above with the text class plus the password variation, so the
        // field masks what is typed; confirmPassword does the same.
        newPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        addView(newPassword);

        confirmPassword = createEditText(context, R.id.account_confirm_password_edittext, R.string.confirm_new_password_hint,
                fontSize, EditorInfo.TYPE_TEXT_VARIATION_PASSWORD,
                EditorInfo.IME_ACTION_DONE, 15);
        confirmPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        addView(confirmPassword);

        resetPasswordView.sendEmail = createTextView(context, R.string.reset_password_link, fontSize);
        resetPasswordView.sendEmail.setMovementMethod(LinkMovementMethod.getInstance());
        resetPasswordView.sendEmail.setTextColor(getResources().getColor(R.color.link_green));
        // Padding of a quarter of the font size on top, right and bottom enlarges the link's touch
        // area, while its left edge stays flush with the other rows.
        resetPasswordView.sendEmail.setPadding(0, fontSize / 4, fontSize / 4, fontSize / 4);
        addView(resetPasswordView.sendEmail);

        submit = createPositiveButton(context, R.id.submit, R.string.submit, buttonFontSize);
        addView(submit);

        cancel = createNegativeButton(context, R.id.cancel, R.string.cancel, buttonFontSize);
        addView(cancel);
    }

    /**
     * Valid only after onMeasure, since it reads measured heights. The sum must match the spacing
     * in onLayout: full margins around the header, before the link and around the buttons, and
     * half margins between form rows. The result is capped at the display height on tablets and at
     * 95% of it on phones, for example 950 for a 1000-pixel display.
     */
    public int getViewHeight()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = margin;
        height += getHeaderHeight();
        height += margin / 2;
        height += subtitle.getMeasuredHeight();
        height += margin / 2;
        height += resetPasswordView.tvEmail.getMeasuredHeight();
        height += margin / 2;
        height += resetPasswordView.tvQuestion.getMeasuredHeight();
        height += margin / 2;
        height += resetPasswordView.answer.getMeasuredHeight();
        height += margin / 2;
        height += newPassword.getMeasuredHeight();
        height += margin / 2;
        height += confirmPassword.getMeasuredHeight();
        height += margin;
        height += resetPasswordView.sendEmail.getMeasuredHeight();
        height += margin;
        height += getButtonHeight();
        height += margin;
        return Math.min(height, EReaderApp.isTablet ? metrics.heightPixels
                : (95 * metrics.heightPixels) / 100);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The base layout runs first; the rows below start under the top margin plus the header
        // height.
        super.onLayout(changed, left, top, right, bottom);

        final int leftMargin = margin;
        int currentTop = leftMargin;

        currentTop += getHeaderHeight();

        currentTop += margin / 2;
        subtitle.layout(leftMargin, currentTop, leftMargin + subtitle.getMeasuredWidth(),
                currentTop + subtitle.getMeasuredHeight());

        // Each row starts from the previous row's laid-out bottom plus the gap, so a change in one
        // height shifts everything below it.
        currentTop = subtitle.getBottom() + margin / 2;
        resetPasswordView.tvEmail.layout(leftMargin, currentTop, leftMargin + resetPasswordView.tvEmail.getMeasuredWidth(),
                currentTop + resetPasswordView.tvEmail.getMeasuredHeight());

        currentTop = resetPasswordView.tvEmail.getBottom() + margin / 2;
        resetPasswordView.tvQuestion.layout(leftMargin, currentTop, leftMargin + resetPasswordView.tvQuestion.getMeasuredWidth(),
                currentTop + resetPasswordView.tvQuestion.getMeasuredHeight());

        currentTop = resetPasswordView.tvQuestion.getBottom() + margin / 2;
        resetPasswordView.answer.layout(leftMargin, currentTop, leftMargin
                + resetPasswordView.answer.getMeasuredWidth(), currentTop + resetPasswordView.answer.getMeasuredHeight());

        currentTop = resetPasswordView.answer.getBottom() + margin / 2;
        newPassword.layout(leftMargin, currentTop, leftMargin + newPassword.getMeasuredWidth(),
                currentTop + newPassword.getMeasuredHeight());

        currentTop = newPassword.getBottom() + margin / 2;
        confirmPassword.layout(leftMargin, currentTop, leftMargin + confirmPassword.getMeasuredWidth(),
                currentTop + confirmPassword.getMeasuredHeight());

        currentTop = confirmPassword.getBottom() + margin;
        resetPasswordView.sendEmail.layout(leftMargin, currentTop, leftMargin
                + resetPasswordView.sendEmail.getMeasuredWidth(),
                currentTop + resetPasswordView.sendEmail.getMeasuredHeight());

        // Cancel and submit share one row: cancel at the left margin, submit right-aligned. For
        // example, width 600, margin 20 and submit width 150 put submit at 430.
        currentTop = resetPasswordView.sendEmail.getBottom() + margin;
        cancel.layout(leftMargin, currentTop, leftMargin + cancel.getMeasuredWidth(),
                currentTop + cancel.getMeasuredHeight());

        int submitWidth = submit.getMeasuredWidth();
        int submitLeft = (right - left) - margin - submitWidth;
        submit.layout(submitLeft, currentTop, submitLeft + submitWidth, currentTop
                + submit.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        measureHeader(width);

        // Rows take the full width less a margin on each side as an exact spec; height is
        // unconstrained, so each row reports its natural height.
        int measureWidth = width - 2 * margin;
        int wSpec = MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.UNSPECIFIED;
        subtitle.measure(wSpec, hSpec);
        resetPasswordView.tvEmail.measure(wSpec, hSpec);
        resetPasswordView.tvQuestion.measure(wSpec, hSpec);
        resetPasswordView.answer.measure(wSpec, hSpec);
        newPassword.measure(wSpec, hSpec);
        confirmPassword.measure(wSpec, hSpec);
        resetPasswordView.sendEmail.measure(wSpec, hSpec);

        fitButtonsWidth(getResources(), submit, cancel, measureWidth, margin);

        // Reports the full size offered by the parent; the content height used for layout comes
        // from getViewHeight instead.
        setMeasuredDimension(width, height);
    }
}

/*
 * Builds a scrolling forgot-password dialog: the outer ScrollView sizes and positions one inner
 * panel holding a title, subtitle, email field and submit and cancel buttons. Measuring runs outer
 * first: the outer view fixes the panel's width at a capped dialog width and lets the panel
 * measure its children. Layout then centers the panel on tablets and pins it to the top-left on
 * phones. The panel's height comes from getViewHeight, which sums child heights from the last
 * measure pass, so it is only meaningful once measure has run.
 */
package bn.ereader.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class ForgotPasswordView extends ScrollView {
	private ForgotPasswordContentView m_contentView;
	
	public EditText email;

	public ForgotPasswordView(Context context) {
		super(context);
	    // Tablets use color 0, which is fully transparent; phones get opaque white.
	    setBackgroundColor(EReaderApp.isTablet ? 0 : 0xFFFFFFFF);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		m_contentView = new ForgotPasswordContentView(context);
		
        addView(m_contentView);
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int selfW = r - l;
		int selfH = b - t;
		
		int viewW = m_contentView.getMeasuredWidth();
		// The panel's measured height is just the height spec it was given, so the real content
		// height is taken from getViewHeight instead.
		int viewH = m_contentView.getViewHeight();

        // On tablets the panel is centered, e.g. a 1200 wide view and a 600 wide panel give
        // offsetX 300; a panel taller than this view gives a negative offsetY. On phones both
        // offsets are 0.
        int offsetX = (EReaderApp.isTablet) ? (selfW - viewW) / 2 : 0;
        int offsetY = (EReaderApp.isTablet) ? (selfH - viewH) / 2 : 0;

        m_contentView.layout(offsetX, offsetY, offsetX + viewW, offsetY + viewH);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// The panel is measured at exactly this width, derived from the dialog width dimension
		// through CommonUI.getViewMaxWidth.
		int maxW = CommonUI.getViewMaxWidth(getResources().getDimensionPixelSize(
				R.dimen.authenticate_dialog_width), true);
        
        // The height spec is AT_MOST this view's height, and the panel's onMeasure reports that
        // full size rather than its content height.
        m_contentView.measure(
        		MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.EXACTLY),
        		MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        
        // Width is never below maxW, so the panel's fixed width always fits inside this view;
        // height is taken straight from the spec.
        setMeasuredDimension(Math.max(width, maxW), height);
	}

	/**
	 * A non-static inner class, so its constructor can assign the outer view's public email field;
	 * title, submit, cancel, margin and the font sizes come from DialogContentView.
	 */
	public class ForgotPasswordContentView extends DialogContentView {
		private TextView     subtitle;
		
		public ForgotPasswordContentView(Context context) {
			super(context);
	        
	        // create dialog children views
	        title = createTextView(context, R.string.signin_forgotpassword_title, titleFontSize);
	        addView(title);

	        subtitle = createTextView(context, R.string.forgot_password_subtitle, fontSize);
	        subtitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        addView(subtitle);
	        
	        // Set up for email-address input with a Done IME action, and stored in the outer
	        // class's email field.
	        email = createEditText(context, R.id.account_email_edittext, R.string.signup_email_textview_hint, fontSize,
	                EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_DONE, 0);
	        addView(email);

	        submit = createPositiveButton(context, R.id.submit, R.string.submit, buttonFontSize);
	        addView(submit);
	        
	        cancel = createNegativeButton(context, R.id.cancel, R.string.cancel, buttonFontSize);
	        addView(cancel);
		}
		
		/**
		 * Adds margins and child heights in the same order onLayout stacks them, then caps the
		 * total at the screen height on tablets or 95% of it on phones, e.g. a 2000 px screen caps
		 * a phone panel at 1900.
		 */
		public int getViewHeight() {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			return Math.min(
					margin 
					+ getHeaderHeight() 
					+ margin/2
					+ subtitle.getMeasuredHeight()
					+ margin/2
					+ email.getMeasuredHeight()		
					+ margin 
					+ getButtonHeight()
					+ margin,
					EReaderApp.isTablet ? dm.heightPixels : dm.heightPixels * 95 / 100);
		}
		
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int contentLeft = margin;
			// Content starts below the header plus half a margin, matching the sum in
			// getViewHeight.
			int contentTop = margin + getHeaderHeight() + margin/2;

			subtitle.layout(contentLeft, contentTop,
					contentLeft + subtitle.getMeasuredWidth(),
					contentTop + subtitle.getMeasuredHeight());

			contentTop += subtitle.getMeasuredHeight() + margin/2;
			email.layout(contentLeft, contentTop,
					contentLeft + email.getMeasuredWidth(),
					contentTop + email.getMeasuredHeight());

			// The button row starts one margin below the email field's bottom, which is only valid
			// after email.layout above has set it.
			contentTop = email.getBottom() + margin;
	        cancel.layout(contentLeft, contentTop,
	        		contentLeft + cancel.getMeasuredWidth(),
	        		contentTop + cancel.getMeasuredHeight());

	        // Submit is right-aligned against the panel's own width (r - l) and cancel
	        // left-aligned, both on the same row.
	        submit.layout(r - l - margin - submit.getMeasuredWidth(), contentTop,
	        		r - l - margin,
	        		contentTop + submit.getMeasuredHeight());		
		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        int width = MeasureSpec.getSize(widthMeasureSpec);
	        int height = MeasureSpec.getSize(heightMeasureSpec);

	        measureHeader(width);

	        int contentWidth = width - margin * 2;
	        int contentWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
	        
	        // Subtitle and email get the exact content width but an unbounded height, so each
	        // takes its natural height; fitButtonsWidth then sizes both buttons within the content
	        // width.
	        subtitle.measure(contentWidthSpec, MeasureSpec.UNSPECIFIED);
	        email.measure(contentWidthSpec, MeasureSpec.UNSPECIFIED);
	        fitButtonsWidth(getResources(), submit, cancel, contentWidth, margin);
	        
	        // The reported height is the spec size, not the content height; callers needing the
	        // content height use getViewHeight.
	        setMeasuredDimension(width, height);
		}
		
	}

}

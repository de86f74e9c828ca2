/*
 * Shows a centred credentials form inflated from a layout with name, card-number and password
 * fields, plus cancel and unlock buttons. The three update methods switch between password-only,
 * name-plus-card and name-plus-password layouts. The keyboard is then raised on the first visible
 * field. Attaching to a window always resets to the name-plus-card layout, so another layout must
 * be chosen after attachment. Entered text is read through the getters and wiped by clearData.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CredCheckerView extends FrameLayout 
{
	private final static String TAG = CredCheckerView.class.getSimpleName();
	private EditText mEditTextUserName;
	private EditText mEditTextCC;
	private EditText mEditTextPassword;
	private TextView mLabel;
	private Button mButtonCancel;
	private Button mButtonUnlock;
	private Context mContext;

	public CredCheckerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		init();
	}

	public CredCheckerView(Context context) 
	{
		super(context);
		mContext = context;
		init();
	}

	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The width is the
	 * smaller of 95% of the visible frame width and the dialog dimension: for a frame of 800 and a
	 * dimension of 600 this gives min(760, 600) = 600.
	 */
	private void init()
	{
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		Activity activity = (Activity) getContext();
		Rect r = new Rect();
		View decorView = activity.getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(r);

		int w = Math.min(r.width() * 95 / 100, getResources().getDimensionPixelSize(R.dimen.credit_check_dialog_width));
		lp.width = w;
		
		setLayoutParams(lp);
		
		FrameLayout myContainer = new FrameLayout(mContext);
		addView(myContainer, lp);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root drops the layout root's own layout attributes. The fields are
		// then found inside this inflated tree.
		myContainer.addView(inflater.inflate(R.layout.user_credentials_layout, null));
		
		mEditTextUserName = (EditText) findViewById(R.id.user_name_edit_text);
		mEditTextCC = (EditText) findViewById(R.id.user_creditcard_edit_text);
		mEditTextPassword = (EditText) findViewById(R.id.user_password_edit_text);
		mLabel = (TextView) findViewById(R.id.user_credential_lbl_text);
		mButtonCancel = (Button) findViewById(R.id.user_credentials_button_cancel);
		mButtonUnlock = (Button) findViewById(R.id.user_credentials_button_unlock);
	}

	public void showSoftKeyboard(boolean password)
	{
		if(password)
		{
			mEditTextPassword.requestFocus();
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example with
			// hideSoftKeyboard.
			imm.showSoftInput(mEditTextPassword, InputMethodManager.SHOW_FORCED);
		}
		else
		{
			mEditTextUserName.requestFocus();
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditTextUserName, InputMethodManager.SHOW_FORCED);
		}
	}

	/** Hides the keyboard that showSoftKeyboard opened for the same field. */
	public void hideSoftKeyboard(boolean password)
	{
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow((password ? mEditTextPassword : mEditTextUserName).getWindowToken(), 0);
	}

	/** The width that init gives, taken again from the window's frame in the new orientation. */
	public void onOrientationUpdate(int orientation)
	{
		Rect r = new Rect();
		((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		android.view.ViewGroup.LayoutParams lp = getLayoutParams();
		// If no layout params are set yet, nothing changes.
		if (lp != null)
		{
			lp.width = Math.min(r.width() * 95 / 100, getResources().getDimensionPixelSize(R.dimen.credit_check_dialog_width));
			setLayoutParams(lp);
		}
	}

	public void updateLayoutUI(boolean isPasswordOnly)
	{
		// Only the password-only layout raises the keyboard here. The name-plus-card layout relies
		// on onVisibilityChanged or showSoftKeyboard.
		if(isPasswordOnly)
		{
			mEditTextPassword.setVisibility(View.VISIBLE);
			mLabel.setText(mContext.getString(R.string.user_credentials_lbl_text_pwd));
			mEditTextUserName.setVisibility(View.GONE);
			mEditTextCC.setVisibility(View.GONE);
			mEditTextPassword.setHint("");
			showSoftKeyboard(isPasswordOnly);
		}
		else
		{
			mLabel.setText(mContext.getString(R.string.user_credentials_lbl_text_cc));
			mEditTextUserName.setVisibility(View.VISIBLE);
			mEditTextCC.setVisibility(View.VISIBLE);
			mEditTextPassword.setVisibility(View.GONE);
			mEditTextUserName.setHint(mContext.getString(R.string.user_credentials_name_hint));
			mEditTextCC.setHint(mContext.getString(R.string.user_credentials_cc_hint));			
		}
	}
	
	public void updateLayoutForAdobeCredentials()
	{
		mLabel.setText(mContext.getString(R.string.user_credentials_lbl_text_adobe));
		mEditTextUserName.setVisibility(View.VISIBLE);
		mEditTextCC.setVisibility(View.GONE);
		mEditTextPassword.setVisibility(View.VISIBLE);
		mEditTextUserName.setHint(mContext.getString(R.string.user_credentials_name_hint));
		mEditTextPassword.setHint("");
	}
	
	/**
	 * Returns an empty string when nothing is typed. Text is read even from hidden fields.
	 */
	public String getCreditCardNumber() 
	{
		return mEditTextCC.getText().toString();
	}

	public String getUserName() 
	{
		return mEditTextUserName.getText().toString();
	}

	public String getPasswordText() 
	{
		return mEditTextPassword.getText().toString();
	}

	public void clearData()
	{
		mEditTextUserName.setText("");
		mEditTextCC.setText("");
		mEditTextPassword.setText("");
	}
	
	/**
	 * One listener serves both buttons, so it must tell them apart by the clicked view.
	 */
	public void setButtonOnclickListener(View.OnClickListener onClickListener)
	{
		mButtonCancel.setOnClickListener(onClickListener);
		mButtonUnlock.setOnClickListener(onClickListener);
	}

	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// Resets to the name-plus-card layout on every attach, overriding any earlier layout
		// choice.
		updateLayoutUI(false);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) 
	{
		if(visibility == View.VISIBLE)
		{
			// isShown needs the field and all its ancestors to be visible. In the password-only
			// layout both name and card are gone, so the password field gets focus.
			if(mEditTextCC.isShown() || mEditTextUserName.isShown())
			{
				mEditTextUserName.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditTextUserName, InputMethodManager.SHOW_FORCED);
			}
			else
			{
				mEditTextPassword.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditTextPassword, InputMethodManager.SHOW_FORCED);
			}
		}			
		super.onVisibilityChanged(changedView, visibility);
	}
}

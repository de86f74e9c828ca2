/*
 * A sign-in panel that inflates its layout into itself and exposes the user name and password
 * fields, an error label, a heading label and a button bar to its host. The host wires the button
 * bar through setButtonOnclickListener, reads the typed values with getUserName and getPassword,
 * and toggles the error label after each attempt. init runs from both constructors, so every field
 * is bound before any public method can be called. The keyboard methods cast the constructor
 * context to Activity, so the view must be built with an Activity context.
 */
package com.bn.nook.reader.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.view.NookButtonBar;

public class AdeActivationView extends RelativeLayout
{
    private static final String TAG = AdeActivationView.class.getSimpleName();

    private Context mContext;
    private EditText mEditTextUserName;
    private EditText mEditTextPassword;
    private NookButtonBar mNookButtonBar;
    private LinearLayout mLayout;
    private RelativeLayout.LayoutParams lp;
    private TextView mActivationErrorLabel;
    private TextView mActivationLabel;

    public AdeActivationView(Context context)
    {
        super(context);

        mContext = context;
        init();
    }

    public AdeActivationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;
        init();
    }

    /**
     * Empties both fields so a retried or dismissed sign-in never shows the previous credentials.
     */
    public void clearData()
    {
        mEditTextUserName.setText("");
        mEditTextPassword.setText("");
    }

    public String getPassword()
    {
        return mEditTextPassword.getText().toString();
    }

    public String getUserName()
    {
        return mEditTextUserName.getText().toString();
    }

    /**
     * Focus moves to the user name field first so the forced soft keyboard types into that field
     * rather than whichever view held focus.
     */
    public void showSoftKeyboard()
    {
        mEditTextUserName.requestFocus();

        InputMethodManager imm = (InputMethodManager) ((Activity) mContext).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditTextUserName, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hiding uses the user name field's window token, which works only while the view is attached
     * to a window.
     */
    public void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) ((Activity) mContext).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextUserName.getWindowToken(), 0);
    }

    /**
     * Sets a 10-pixel top margin on the inner layout for either orientation, then reapplies the
     * params so the layout picks up the change; the null check covers any call made before init
     * has captured them.
     */
    public void onOrientationUpdate(int orientation)
    {
        if (lp != null)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                lp.topMargin = 10;
            }
            else
            {
                lp.topMargin = 10;
            }
            mLayout.setLayoutParams(lp);
        }
    }

    /**
     * Both buttons share one listener, so the listener must tell positive from negative by the
     * clicked view.
     */
    public void setButtonOnclickListener(OnClickListener l)
    {
        mNookButtonBar.setButtonPositiveOnClickListener(l);
        mNookButtonBar.setButtonNegativeOnClickListener(l);
    }

    public void showErrorLabel()
    {
        mActivationErrorLabel.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space, so the fields do not shift when the
     * error appears or clears.
     */
    public void hideErrorLabel()
    {
        mActivationErrorLabel.setVisibility(View.INVISIBLE);
    }

    public void updateActivationLabel()
    {
        mActivationLabel.setText(R.string.ade_activation_new_user_lbl_text);
    }

    /**
     * Inflation must come before the lookups, because every findViewById here searches the
     * children that inflate just attached to this view.
     */
    private void init()
    {
        inflate(getContext(), R.layout.ade_activation_layout, this);

        mLayout = (LinearLayout) findViewById(R.id.ade_activation_layout);
        mActivationLabel = (TextView) findViewById(R.id.ade_activation_lbl);
        mActivationErrorLabel = (TextView) findViewById(R.id.ade_activation_error_lbl);
        mEditTextUserName = (EditText) findViewById(R.id.ade_user_name_edit_text);
        mEditTextPassword = (EditText) findViewById(R.id.ade_user_password_edit_text);
        mNookButtonBar = (NookButtonBar) findViewById(R.id.nook_button_bar);
        
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The cast holds because the inner layout sits directly inside a RelativeLayout; centring
        // is added once here, and later orientation updates change only the margin.
        lp = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Applies the current orientation at construction so the margin is right before the first
        // configuration change.
        onOrientationUpdate(mContext.getResources().getConfiguration().orientation);
    }
}

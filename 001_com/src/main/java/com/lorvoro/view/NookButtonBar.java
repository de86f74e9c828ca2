/*
 * Builds a horizontal bar of three buttons (negative, neutral, positive) from a layout, with
 * labels taken from XML attributes or from setters. Giving a button a label shows it, while a null
 * label or a zero resource id hides it. Every show or hide goes through setButtonVisibility, which
 * also keeps mVisibleButtons in step. Listeners and enabled state go straight to the buttons. In
 * appliance mode the dividers are drawn in black.
 */
package com.lorvoro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.ArrayList;

public class NookButtonBar extends LinearLayout {
	
	private Button mButtonNegative;
	private Button mButtonNeutral;
	private Button mButtonPositive;

	/**
	 * Holds the buttons that are currently VISIBLE, with no duplicates, and is changed only by
	 * setButtonVisibility.
	 */
	private ArrayList<Button> mVisibleButtons = new ArrayList<Button>();

	public NookButtonBar(Context context) {
		super(context);
		init(null);
	}

	public NookButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public NookButtonBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * All three constructors share this method; attrs is null only for the code-only constructor,
	 * so then just inflation, button lookup and appliance-mode styling run.
	 */
	private void init(AttributeSet attrs) {

		Context context = getContext();

		// Attaching to this bar puts the buttons under it, so the findViewById calls below can
		// find them; no setter may run before this line.
		LayoutInflater.from(context).inflate(R.layout.nook_button_bar, this, true);

		mButtonNegative = (Button) findViewById(R.id.button_negative);
		mButtonNeutral = (Button) findViewById(R.id.button_neutral);
		mButtonPositive = (Button) findViewById(R.id.button_positive);

		if (attrs != null)
		{
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NookButtonBar);
			// Only attributes present in the XML are visited, so a missing text attribute leaves
			// its button as the layout defines it instead of hiding it.
			for (int i = 0, l = ta.getIndexCount(); i < l; ++i)
			{
				int attr = ta.getIndex(i);
				if (attr == R.styleable.NookButtonBar_buttonNegativeText)
                    setButtonNegative(ta.getString(attr));
				else if (attr == R.styleable.NookButtonBar_buttonNeutralText)
                    setButtonNeutral(ta.getString(attr));
				else if (attr == R.styleable.NookButtonBar_buttonPositiveText)
                    setButtonPositive(ta.getString(attr));
			}
			// The TypedArray goes back to the system here, so every read must come before this
			// line.
			ta.recycle();
		}
        // In appliance mode the top divider and the dividers between buttons are switched to
        // black.
        if (EpdUtils.isApplianceMode()) {
            int color = getResources().getColor(android.R.color.black);
            findViewById(R.id.top_divider).setBackgroundColor(color);

            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.button_layout);
            buttonLayout.setDividerDrawable(getResources().getDrawable(R.drawable.vertical_divider_black));
        }
	}

	public void setButtonNegative(int resid) {
		updateButton(mButtonNegative, resid);
	}
	
	public void setButtonNegative(String text) {
		updateButton(mButtonNegative, text);
	}

	public void setButtonNeutral(int resid) {
		updateButton(mButtonNeutral, resid);
	}
	
	public void setButtonNeutral(String text) {
		updateButton(mButtonNeutral, text);
	}

	public void setButtonPositive(int resid) {
		updateButton(mButtonPositive, resid);
	}
	
	public void setButtonPositive(String text) {
		updateButton(mButtonPositive, text);
	}


	public void setButtonNegativeOnClickListener(OnClickListener listener) {
	    mButtonNegative.setOnClickListener(listener);
	}
	
	public void setButtonNeutralOnClickListener(OnClickListener listener) {
	    mButtonNeutral.setOnClickListener(listener);
	}
	
	public void setButtonPositiveOnClickListener(OnClickListener listener) {
	    mButtonPositive.setOnClickListener(listener);
	}

	/**
	 * Any value other than VISIBLE, including INVISIBLE, ends up as GONE.
	 */
	public void setButtonNegativeVisibility(int visibility) {
	    setButtonVisibility(mButtonNegative, visibility);
	}
	
	public void setButtonNeutralVisibility(int visibility) {
	    setButtonVisibility(mButtonNeutral, visibility);
	}
	
	public void setButtonPositiveVisibility(int visibility) {
	    setButtonVisibility(mButtonPositive, visibility);
	}
	
	
	public void setButtonNegativeEnabled(boolean enabled) {
		mButtonNegative.setEnabled(enabled);
	}

	public void setButtonNeutralEnabled(boolean enabled) {
		mButtonNeutral.setEnabled(enabled);
	}

	public void setButtonPositiveEnabled(boolean enabled) {
		mButtonPositive.setEnabled(enabled);
	}


    /**
     * A zero id stands for no text and becomes null, so for example setButtonPositive(0) hides the
     * positive button.
     */
    private void updateButton(Button btn, int textId)
    {
        String text = textId != 0 ? getContext().getString(textId) : null;
        updateButton(btn, text);
    }
    
	private void updateButton(Button btn, String text)
	{
		// Only null hides the button; an empty string still shows it with a blank label.
		if (text != null)
		{
			btn.setText(text);
			setButtonVisibility(btn, View.VISIBLE);
		}
	    else
		{
	        setButtonVisibility(btn, View.GONE);
		}
	}
	
    /**
     * Any state other than VISIBLE is turned into GONE, so a hidden button takes no space in the
     * bar.
     */
    private void setButtonVisibility(Button btn, int visibility)
    {
        if (visibility == View.VISIBLE)
        {
            btn.setVisibility(View.VISIBLE);
            // The contains check stops repeated shows from adding the same button twice; removing
            // a button that is not in the list does nothing.
            if (!mVisibleButtons.contains(btn))
                mVisibleButtons.add(btn);
        }
        else
        {
            btn.setVisibility(View.GONE);
            mVisibleButtons.remove(btn);
        }
    }
	
}

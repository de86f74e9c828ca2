/*
 * Overlay that shows the right-to-left reading tip. init inflates the tip layout into this
 * FrameLayout and routes touches on both the message text and the touch area to onTouch. While
 * enabled, a touch is consumed and reported to the interface as the tip being done; while
 * disabled, touches pass through. The constructor's visibility flag sets the starting state, and
 * enable() turns it on later.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.EPubOobeInterface;

public class EPubRightToLeftTipsView extends FrameLayout implements View.OnTouchListener {
    private boolean mEnable = true;
    private View mTouchLayout;
    private TextView mMsgText;
    private EPubOobeInterface mOobeInterface;

    public EPubRightToLeftTipsView(Context context, EPubOobeInterface oobeInterface, boolean isVisible) {
        super(context);
        mOobeInterface = oobeInterface;
    	init(isVisible);        
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Consuming the down event makes the rest of the gesture arrive here too, so
    	// notifyRTLTipDone can be called once per move and up event.
    	if (mEnable) {
        	mOobeInterface.notifyRTLTipDone();    	
        	return true;
    	}
    	else {
    		return false;
    	}
    }

    private void init(boolean isVisible) {
    	inflate(getContext(), R.layout.reader_oobe_rtl_tips_layout, this);
    	mEnable = isVisible;
        
        mMsgText = (TextView)findViewById(R.id.reader_oobe_tips);
        mMsgText.setOnTouchListener(this);  
        mTouchLayout = findViewById(R.id.reader_oobe_touch_layout);
        mTouchLayout.setOnTouchListener(this);
    }

	public void enable() {
		mEnable = true;		
	}

}

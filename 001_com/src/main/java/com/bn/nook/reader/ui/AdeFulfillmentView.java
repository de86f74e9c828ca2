/*
 * A fulfillment panel that inflates its layout into itself and keeps the inner LinearLayout and
 * its OK and Cancel buttons. It centres that layout horizontally, with a top margin applied on
 * creation and on each orientation change. Both buttons report to one click listener supplied by
 * the caller.
 */
package com.bn.nook.reader.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvoro.app.lib.R;

public class AdeFulfillmentView extends RelativeLayout {
    @SuppressWarnings("unused")
	private static final String TAG = AdeFulfillmentView.class.getSimpleName();
    private LinearLayout mLayout;
    private Button mButtonCancel, mButtonOK;
    private Context mContext;
    private LayoutParams lp;

    public AdeFulfillmentView(Context context) {
        super(context);
        mContext = context;
        this.init();
    }

    public AdeFulfillmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
        this.init();
    }

    /**
     * Both orientations get a top margin of 10, so the orientation value does not change the
     * result; lp is null only before init has stored it.
     */
    public void onOrientationUpdate(int orientation) {
        if (lp != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.topMargin = 10;
            } else {
                lp.topMargin = 10;
            }
            mLayout.setLayoutParams(lp);
        }
    }
    
    /**
     * The same listener serves both buttons, so it must tell them apart by view id.
     */
    public void setButtonOnclickListener(View.OnClickListener l)
    {
    	mButtonCancel.setOnClickListener(l);
    	mButtonOK.setOnClickListener(l);
    	
    }
    
    private void init() {
        
        inflate(getContext(), R.layout.ade_fulfillment_layout, this);
        mLayout = (LinearLayout) this.findViewById(R.id.ade_fulfillment_layout);
        mButtonCancel = (Button) this.findViewById(R.id.ade_fulfillment_button_cancel);
        mButtonOK =(Button) this.findViewById(R.id.ade_fulfillment_button_ok);

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The cast holds because inflating with this view as the root gives the inner layout
        // RelativeLayout parameters; the centring rule and the margin are set on that same object
        // and reapplied by onOrientationUpdate.
        lp= (LayoutParams) mLayout.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.onOrientationUpdate(mContext.getResources().getConfiguration().orientation);
    }
}

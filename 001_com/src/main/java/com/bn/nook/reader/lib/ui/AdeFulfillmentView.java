/*
 * A confirmation panel with Cancel and OK buttons that inflates its layout into itself, centres
 * the inner layout horizontally and keeps a top margin on it. The host passes one click listener
 * for both buttons and calls onOrientationUpdate when the configuration changes. init runs from
 * both constructors, so the buttons and layout params are bound before any public call.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvoro.app.lib.R;

public class AdeFulfillmentView extends RelativeLayout
{
    private static final String TAG = AdeFulfillmentView.class.getSimpleName();

    private Context mContext;
    private Button mButtonCancel;
    private Button mButtonOK;
    private LinearLayout mLayout;
    private RelativeLayout.LayoutParams lp;

    public AdeFulfillmentView(Context context)
    {
        super(context);

        mContext = context;
        init();
    }

    public AdeFulfillmentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;
        init();
    }
    
    /**
     * Writes a 10-pixel top margin for both orientations and reapplies the params so the change
     * takes effect; lp is null only if init has not run.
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
     * One listener serves both buttons, so it has to check which button was clicked.
     */
    public void setButtonOnclickListener(View.OnClickListener l)
    {
        mButtonCancel.setOnClickListener(l);
        mButtonOK.setOnClickListener(l);
    }

    private void init()
    {
        inflate(getContext(), R.layout.ade_fulfillment_layout, this);

        mLayout = (LinearLayout) findViewById(R.id.ade_fulfillment_layout);
        mButtonCancel = (Button) findViewById(R.id.ade_fulfillment_button_cancel);
        mButtonOK = (Button) findViewById(R.id.ade_fulfillment_button_ok);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The params belong to the inflated inner layout; the horizontal-centre rule is added
        // once, and orientation updates change only the margin afterwards.
        lp = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        onOrientationUpdate(mContext.getResources().getConfiguration().orientation);
    }
}

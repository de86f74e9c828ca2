/*
 * A RelativeLayout that inflates cnp_navbar_layout into itself and sizes itself to wrap its
 * content. It registers itself as its own click listener, and its onClick and onMeasure add no
 * behaviour of their own beyond that.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class CNPNavbarView extends RelativeLayout implements View.OnClickListener{
	private Context mContext;

	
	public CNPNavbarView(Context ctx) {
        super(ctx);
        this.mContext = ctx;
        this.InflateView();
	
        }
	public CNPNavbarView(Context ctx, AttributeSet attrs){
        super(ctx, attrs);
        this.mContext = ctx;
        this.InflateView();

	}
    private void InflateView( )
    {
            LayoutInflater inflater = (LayoutInflater) getContext( ).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            inflater.inflate( R.layout.cnp_navbar_layout, this, true );
            // The params are FrameLayout params, set on this view itself, with both width and
            // height at wrap-content.
            android.widget.FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            
            this.setLayoutParams(params );
            
            
            // Setting a listener makes the view clickable, so taps on the bar are taken by the
            // empty onClick below and not passed to views beneath it.
            this.setOnClickListener(this);
            
            
    }
	public void onClick(View v) {
		
	}
	
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

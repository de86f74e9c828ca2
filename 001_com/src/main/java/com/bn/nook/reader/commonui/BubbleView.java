/*
 * Pops up a bubble, a content frame with a pointer tip, over an anchor rectangle passed to
 * onBoundsChanged. It measures the bubble and limits its height to the last height offered in
 * onMeasure. It then centers the bubble over the anchor within the screen width and moves the tip
 * to point at the anchor's center. The applied left edge and tip offset are cached in leftEdge and
 * tipOffset, so layout is requested only when one of them changes.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BubbleView extends FrameLayout implements FrameLayoutV2.OnBoundsChangedListener {
	
    private ImageView bubble_tip;
    private FrameLayout bubble_content; 
    private View content_view;

    /**
     * -1 matches no computed position, so the first bounds change always applies both margins.
     */
    private int leftEdge = -1;
    private int tipOffset = -1;
    /**
     * Set in onMeasure to the offered height when that is below the screen height. Until then it
     * stays WRAP_CONTENT, a negative value, which turns the height limit off.
     */
    private int heightConstraint = ViewGroup.LayoutParams.WRAP_CONTENT;

    public BubbleView(Context context) {
        super(context);
        init();
    } 
    
    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }    
    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }      

    private void init() {
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT));
    	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bubble_layout, this, true);
        bubble_tip = (ImageView)findViewById(R.id.bubble_tip);
        bubble_content = (FrameLayout)findViewById(R.id.bubble_content);
    }
    
    public View getContentView() {
		return content_view;
	}

	public void onBoundsChanged(Rect bounds) {
    	int left = bounds.left;
    	int w = bounds.width();

    	measure(ViewGroup.LayoutParams.WRAP_CONTENT, 
    			ViewGroup.LayoutParams.WRAP_CONTENT);
    	int popWidth = getMeasuredWidth();    	
    	int popHeight = getMeasuredHeight();   
    	
    	// Only when a limit is known and the natural height exceeds it is the bubble measured
    	// again with that height as its maximum.
    	if (heightConstraint > 0 && popHeight > heightConstraint) {
    		measure(ViewGroup.LayoutParams.WRAP_CONTENT, 
        			MeasureSpec.makeMeasureSpec(heightConstraint, MeasureSpec.AT_MOST));
    		popHeight = getMeasuredHeight();
    	}
    	
    	// center the popup relative to the anchor, limited to screen bounds
    	int edgeLeft = left + (w - popWidth) / 2;
    	// For an anchor at 400 that is 60 wide, a 300 px bubble and a 480 px screen, the left edge
    	// is 280 and the right edge 580. The bubble shifts left by 100 to 180, and the tip offset
    	// becomes 430 - 180 = 250. The zero clamp runs last, so a bubble wider than the screen
    	// starts at 0.
    	int edgeRight = left + (w + popWidth) / 2;
    	int screenWidth = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    	if (edgeRight > screenWidth) {
    		edgeLeft -= (edgeRight - screenWidth);
    	}
    	edgeLeft = (edgeLeft < 0) ? 0 : edgeLeft;
    	
    	if (leftEdge != edgeLeft) {
    		// Placement uses the leftMargin of the FrameLayout params set in init.
    		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        	lp.leftMargin = edgeLeft;
        	setLayoutParams(lp);
    	}
    	
    	// keep the tip pointed at the anchor center
    	int offset = left + w / 2 - edgeLeft;
    	if (tipOffset != offset) {
    		bubble_tip.measure(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);   		
	    	LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)bubble_tip.getLayoutParams();
	    	// Subtracting half the tip's measured width puts its center, not its left edge, on the
	    	// anchor center. The cast means the tip's parent in the layout is a LinearLayout.
	    	llp.leftMargin = offset - bubble_tip.getMeasuredWidth()/2;
	    	bubble_tip.setLayoutParams(llp);
    	}
    	
    	// forceLayout drops the cached measurement so the new margins take effect on the next
    	// layout pass.
    	if (leftEdge != edgeLeft || tipOffset != offset) {
    		leftEdge = edgeLeft;
    		tipOffset = offset;
    		forceLayout();
    		requestLayout();
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int newWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int newHeight = MeasureSpec.getSize(heightMeasureSpec);
    	int screenHeight = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    	// Only heights below the screen height count as a limit, so a full-screen offer does not
    	// cap the bubble.
    	if (newHeight < screenHeight) {
    		heightConstraint = newHeight;
    	}
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Replaces earlier content by removing every child of the content frame before adding the new
     * view; does nothing if the frame was not found in the layout.
     */
    public void  setContent(View content) {
    	if (bubble_content != null) {
    		if (content_view != null) {
    			bubble_content.removeAllViews();
    			content_view = null;
    		}
    		
    		content_view = content;
    		bubble_content.addView(content);
    	}
    }
    
    public void setContentBackground(int resId) {
    	if (bubble_content != null) {
    		bubble_content.setBackgroundResource(resId);
    	}
    }
    
    public void setTipBackground(int resId) {
    	if (bubble_tip != null) {
    		bubble_tip.setImageResource(resId);
    	}
    }
}

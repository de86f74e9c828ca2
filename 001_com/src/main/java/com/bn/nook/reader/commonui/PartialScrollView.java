/*
 * ScrollView that leaves a fling to its children when the gesture starts, ends or crosses a
 * registered, visible view. Each intercept call sends the touch through the normal ScrollView
 * logic and through a gesture detector. The detector's listener checks any fling against the
 * registered views.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartialScrollView extends ScrollView {   

    List ignoredViews = new ArrayList();  
    private GestureDetector gestureDetector;

    public PartialScrollView(Context context, AttributeSet attributeSet) {  
        super(context, attributeSet);  
        gestureDetector = new GestureDetector(new MediaScanTask());  
    } 
    
    public void addIgnoredView(View view) {
    	ignoredViews.add(view);
    }

    /**
     * Both calls run on every event, so the ScrollView and the detector keep consistent state. The
     * ScrollView's intercept result counts only on an event where the detector reports a handled
     * gesture. onFling is the only overridden callback, and the others keep the default false.
     */
    @Override  
    public boolean onInterceptTouchEvent(MotionEvent me) {  

        boolean touchHandled = super.onInterceptTouchEvent(me);  
        boolean gestureHandled = gestureDetector.onTouchEvent(me);
        return gestureHandled ? touchHandled: false;  
    }  

    private class MediaScanTask extends GestureDetector.SimpleOnGestureListener {  
        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
        	boolean handled = true;
	        Iterator it = ignoredViews.iterator();
	        while (it.hasNext()) {
	        	View v = (View)it.next();
	        	if(v.isShown()) {
		        	// Bounds are in the parent's coordinates, while touch Y is relative to the
		        	// scroll view, so getScrollY is added. Example: scrollY 400, bounds x 0-300
		        	// and y 500-700, fling from (100,150) to (100,250). That gives content Y 550
		        	// and 650, inside the view, so the fling is not handled.
		        	int left = v.getLeft();
		        	int right = v.getRight();
		        	int top = v.getTop();
		        	int bottom = v.getBottom();
		        	//handle events in the region when either start point or stop point is within the region
		        	if((left <= e1.getX() && e1.getX()<=right) && (top <= e1.getY()+getScrollY() && e1.getY()+getScrollY()<=bottom)
		        			||(left <= e2.getX() && e2.getX()<=right) && (top <= e2.getY()+getScrollY() && e2.getY()+getScrollY()<=bottom)	
		        			||(e1.getY()+getScrollY() <= top && top <= e2.getY()+getScrollY()) && (left <= e2.getX() && e2.getX()<=right)
		        			||(bottom <= e1.getY()+getScrollY() && e2.getY()+getScrollY()<=bottom) && (left <= e2.getX() && e2.getX()<=right))
		        	{	        		
		        		handled = false;
		        		break;
		        	}
	        	}        	
	        }    
            return handled;  
        }  
    }  
}

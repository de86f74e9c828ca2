/*
 * Shows the page-turn animation choice as a radio group, where index 0 means no animation, 1 means
 * slide and 2 means curl. index and showNoAnimationOption are kept in fields, so callers can set
 * them before any view exists and each getView applies them to the new radio group. A user choice
 * updates index and reports it through callChangeListener.
 */
package com.bn.nook.reader.lib.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

public class PageTurnPreference extends Preference {
	
	private RadioGroup radioGroup;
	private boolean showNoAnimationOption;
	private int index;
	
	/**
	 * Constructor with the context and the attributes from XML
	 */
	protected PageTurnPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    /**
     * @see android.preference.Preference#getView(android.view.View, android.view.ViewGroup)
     */
	 @Override
	 public View getView(View convertView, ViewGroup parent) 
	 {
	        
			// Each call inflates a fresh layout, ignoring convertView, and replaces radioGroup
			// with the new group.
			ViewGroup vg = (ViewGroup) ViewGroup.inflate(parent.getContext(), R.layout.page_turn_preference_layout, null);
			radioGroup = (RadioGroup)vg.findViewById(R.id.radioGroup);
		    // The stored index is applied before the listener is attached, so restoring the
		    // selection does not call the change listener.
		    setValueIndex(index);
			
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    		@Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	    			if(checkedId == R.id.curl_animation)
	    			{
	    				index = 2;
	    			}
	    			else if(checkedId == R.id.slide_animation)
	    			{
	    				index = 1;
	    			}
	    			else if (checkedId == R.id.no_animation)
	    			{
	    			  index = 0;
	    			}
	    	        // The listener gets the new index, and its result is not used, so index keeps
	    	        // the new value either way.
	    	        callChangeListener(index);
	    		}
	    	});
	    	
			showNoneOption(showNoAnimationOption);
	        
	        TextView tv = (TextView)vg.findViewById(R.id.title);
	        tv.setText(getTitle());
			
	    	return vg;
	    };
  
	/**
	 * Sets whether or not the No Animation choice is shown.
	 * 
	 * @param show
	 */
    public void showNoneOption(boolean show) {
    	showNoAnimationOption = show;
    	// radioGroup is null until getView runs, and the stored flag is applied to the next
    	// inflated group.
    	if(radioGroup != null)
    	{
    		radioGroup.findViewById(R.id.no_animation).setVisibility(showNoAnimationOption ? View.VISIBLE : View.GONE);
    	}
    };
    
    /**
     * Sets the value index to show the selected item.
     * 
     * @param index
     */
    public void setValueIndex(int index) {

    	this.index = index;

    	if(radioGroup != null)
    	{
    		int resId;
    		// Any index other than 1 or 2 selects no animation, for example -1 or 3.
    		if(index == 2){
    			resId = R.id.curl_animation;
    		}
    		else if (index == 1) {
    			resId = R.id.slide_animation;
			} else {
				resId = R.id.no_animation;
			}
    		radioGroup.check(resId);
    	}
    };
}

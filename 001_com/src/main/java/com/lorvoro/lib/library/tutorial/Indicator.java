/*
 * A row of five dots, inflated from a layout, that marks one position as current. setIndicator
 * gives the dot at that index the deep drawable and every other dot the light one.
 */
package com.lorvoro.lib.library.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.lorvoro.app.lib.R;

public class Indicator extends LinearLayout{

    /**
     * Ids of the dots in the inflated layout, in position order. The array length sets the range
     * of valid positions.
     */
    private int[] dots = {
            R.id.dot0,
            R.id.dot1,
            R.id.dot2,
            R.id.dot3,
            R.id.dot4,
    };
    public Indicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(context);
    }

    public Indicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root adds the dots as its children, which lets setIndicator
        // find them by id.
        layoutInflater.inflate(R.layout.indicator, this);
    }



    public void setIndicator(int position) {

        // An out-of-range position, such as -1 or 5, leaves every dot as it is.
        if(position<0 || position>=dots.length)
            return;

        for(int i=0; i< dots.length; i++) {

            View v = (ImageView)(findViewById(dots[i]));

            if(i==position)
                v.setBackgroundResource(R.drawable.indicator_deep_dot);
            else
                v.setBackgroundResource(R.drawable.indicator_light_dot);
        }
    }
}

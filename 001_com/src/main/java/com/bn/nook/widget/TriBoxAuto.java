/*
 * Subclass of TriBox that only passes the context and XML attributes to its constructor.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class TriBoxAuto extends TriBox {
	private List<Object> myCheckables = new ArrayList<Object>();

	public TriBoxAuto(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

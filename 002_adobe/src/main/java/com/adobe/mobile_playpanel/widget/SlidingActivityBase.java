/*
 * Contract for an activity hosting a SlidingMenu: set the view shown behind the content by view or
 * by int id, and show, hide or toggle the menus.
 */
package com.adobe.mobile_playpanel.widget;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {

	void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	public void setBehindContentView(View v);

	public void setBehindContentView(int id);

	public SlidingMenu getSlidingMenu();

	public void toggle();

	public void showContent();

	public void showMenu();

	public void showSecondaryMenu();
	
	public void setSlidingActionBarEnabled(boolean enabled);
}

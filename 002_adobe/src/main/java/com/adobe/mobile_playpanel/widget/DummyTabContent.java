/*
 * Supplies a TabHost with tab content: every tag, whatever its value, gets a new empty View built
 * from the stored context.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.adobe.mobile_playpanel.R;

public class DummyTabContent implements TabHost.TabContentFactory{

	private Context mContext;
	
	public DummyTabContent(Context context){
		mContext = context;
	}
	@Override
	public View createTabContent(String tag) {
		View tabTextView = new View(mContext);
		LayoutInflater.from(mContext).inflate(R.layout.tab_item_view, null);
		return tabTextView;
	}

}

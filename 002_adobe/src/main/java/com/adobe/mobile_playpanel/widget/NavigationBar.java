/*
 * A vertical bar of five radio-button tabs inflated from a layout, all handled by one click
 * listener. Tabs 1 to 4, once checked, log a tracking event, record themselves in last and post a
 * message with what 27 and a "tabId" extra to the handler given to setMainHandler. Tab 0 toggles
 * the MainActivity menu. setSelectTab checks a tab from code without posting anything, and
 * recoverTab uses it to return to the last recorded tab.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.adobe.mobile_playpanel.MainActivity;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.TrackingUtil;

public class NavigationBar extends LinearLayout {

	RadioButton rb_menu;
	RadioButton rb_home;
	RadioButton rb_featured;
	RadioButton rb_trending;
	RadioButton rb_seach;

	Handler mainHandler;

	/**
	 * Last content tab selected, 1 to 4; 0 means none has been recorded yet.
	 */
	int last = 0;

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);

		View view = LayoutInflater.from(context).inflate(R.layout.tabnavigation, null, false);
		addView(view);

		rb_menu = (RadioButton) findViewById(R.id.radio0);
		rb_home = (RadioButton) findViewById(R.id.radio1);
		rb_featured = (RadioButton) findViewById(R.id.radio2);
		rb_trending = (RadioButton) findViewById(R.id.radio3);
		rb_seach = (RadioButton) findViewById(R.id.radio4);

		// 监听
		RadioButtonListner listener = new RadioButtonListner();
		rb_menu.setOnClickListener(listener);
		rb_home.setOnClickListener(listener);
		rb_featured.setOnClickListener(listener);
		rb_trending.setOnClickListener(listener);
		rb_seach.setOnClickListener(listener);

	}

	public NavigationBar(Context context) {
		this(context, null);
	}

	public void recoverTab() {
		// With nothing recorded there is no tab to return to, so the call does nothing.
		if (last != 0)
			setSelectTab(last);
	}

	public void sendMessageToMainActivity(Bundle bundle) {
		Message msg = new Message();
		msg.what = 27;
		msg.setData(bundle);
		// The message is dropped when no handler has been set.
		if (mainHandler != null)
			mainHandler.sendMessage(msg);
	}

	/**
	 * 
	 * @param mainHandler
	 *            主函数的handler
	 */
	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}

	/**
	 * Checks the given tab only if it is not already checked; any id outside 1 to 4 checks the
	 * menu tab and leaves last unchanged.
	 */
	public void setSelectTab(int tabId) {
		switch (tabId) {
			case 1:
				if (!rb_home.isChecked()) {
					last = tabId;
					rb_home.setChecked(true);
				}
				break;
			case 2:
				if (!rb_featured.isChecked()) {
					rb_featured.setChecked(true);
					last = tabId;
				}
				break;
			case 3:
				if (!rb_trending.isChecked()) {
					rb_trending.setChecked(true);
					last = tabId;
				}
				break;
			case 4:
				if (!rb_seach.isChecked()) {
					last = tabId;
					rb_seach.setChecked(true);
				}
				break;
			default:
				if (!rb_menu.isChecked())
					rb_menu.setChecked(true);
				break;
		}
	}

	// 切换tab的监听类RadioButtonListner实现了View.OnClickListener接口
	private class RadioButtonListner implements OnClickListener {
		// 切换tab之后向MainActivity发送信息
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			int id = v.getId();
			// When the menu tab is checked it toggles MainActivity, so the bar's context must be
			// that activity; otherwise the previous tab is checked again.
			if (id == R.id.radio0) {
				if (rb_menu.isChecked())
					((MainActivity) getContext()).toggle();
				else
					setSelectTab(last);
			} else if (id == R.id.radio1) {
				// Each content tab acts only when the click left it checked, then records itself
				// so recoverTab and the menu branch can return to it.
				if (rb_home.isChecked()) {
					TrackingUtil.track("Nav", "Home");
					bundle.putInt("tabId", 1);
					last = 1;
					sendMessageToMainActivity(bundle);
				}
			} else if (id == R.id.radio2) {
				if (rb_featured.isChecked()) {
					TrackingUtil.track("Nav", "FeaturedGames");
					bundle.putInt("tabId", 2);
					last = 2;
					sendMessageToMainActivity(bundle);
				}
			} else if (id == R.id.radio3) {
				if (rb_trending.isChecked()) {
					TrackingUtil.track("Nav", "TrendingGames");
					bundle.putInt("tabId", 3);
					last = 3;
					sendMessageToMainActivity(bundle);
				}
			} else if (id == R.id.radio4) {
				if (rb_seach.isChecked()) {
					TrackingUtil.track("Nav", "MyGames");
					bundle.putInt("tabId", 4);
					last = 4;
					sendMessageToMainActivity(bundle);
				}
			}

		}

	}
}

/*
 * Builds a settings screen with three check boxes backed by one UserSettingItem, plus a logout
 * button. When the activity is created, the stored item (or a fresh one) is copied into the boxes.
 * Each click flips its box, writes the new value back into the item, stores the item through
 * AppManager and uploads it on a background task. Logout runs off the UI thread behind a progress
 * dialog. On success it clears the session, user, cookies and cached feeds and opens the login
 * screen; on failure it shows a toast.
 */
package com.adobe.mobile_playpanel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.adobe.app.AppManager;
import com.adobe.core.entity.UserSettingItem;
import com.adobe.core.webapis.AuthService;
import com.adobe.core.webapis.UserService;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.widget.AbsFragment;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SettingFragment extends AbsFragment {
	CheckedTextView ctv_allowNotification, ctv_allowActivityShare,
			ctv_allowUpdateGame;
	ListView listView;
	ProgressDialog pd;
	UserSettingItem userSettingItem;
	boolean settingChanged = false;
	Lock lock = new ReentrantLock();
	public static String ALLOW_UPDATE_GAME = "AllowUpdateGame";

	/**
	 * This instance is never executed; it exists so the first RunSubmitSetting call can cancel
	 * something without a null check.
	 */
	SaveSettingAsynTask saveSettingAsynTask = new SaveSettingAsynTask();

	/**
	 * An AsyncTask runs only once, so each save needs a new instance. Cancelling the previous one
	 * first means that after rapid toggles only the latest item is submitted.
	 */
	private void RunSubmitSetting(UserSettingItem settingItem) {
		saveSettingAsynTask.cancel(true);
		saveSettingAsynTask = new SaveSettingAsynTask();
		saveSettingAsynTask.execute(settingItem);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		userSettingItem = AppManager.getUserSettingItem();
		View view = getActivity().findViewById(R.id.setting_setspanel);
		// Falls back to a default item, so the listeners below always have a non-null item to
		// write into.
		if (userSettingItem == null) {
			userSettingItem = new UserSettingItem();
		}
		ctv_allowNotification = (CheckedTextView) view
				.findViewById(R.id.ctv_allowNotification);

		ctv_allowActivityShare = (CheckedTextView) view
				.findViewById(R.id.ctv_allowActivityShare);
		ctv_allowUpdateGame = (CheckedTextView) view
				.findViewById(R.id.ctv_allowUpdateGame);
		// change fonts style
		FontManager.changeViewFont(ctv_allowActivityShare, FontManager.ROBOTO_LIGHT);
		FontManager.changeViewFont(ctv_allowNotification, FontManager.ROBOTO_LIGHT);
		FontManager.changeViewFont(ctv_allowUpdateGame, FontManager.ROBOTO_LIGHT);

		// The update-game box shows and writes the item's allow-notification flag, while the
		// notification box uses receive-local-notifications.
		ctv_allowUpdateGame.setChecked(userSettingItem.isAllowNotification());
		ctv_allowActivityShare.setChecked(userSettingItem
				.isAllowActivityShare());
		ctv_allowNotification.setChecked(userSettingItem.getReceiveLocalNotifications());

		ctv_allowUpdateGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggling before reading isChecked makes the stored flag match the box's new
				// state.
				ctv_allowUpdateGame.toggle();
				userSettingItem.setAllowNotification(ctv_allowUpdateGame
						.isChecked());
				settingChanged = true;
				AppManager.setUserSettingItem(userSettingItem);
				RunSubmitSetting(userSettingItem);
			}
		});

		ctv_allowActivityShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ctv_allowActivityShare.toggle();
				userSettingItem.setAllowActivityShare(ctv_allowActivityShare
						.isChecked());
				settingChanged = true;
				PanelLog.d("dev_user", "share");
				AppManager.setUserSettingItem(userSettingItem);
				RunSubmitSetting(userSettingItem);
			}
		});
		ctv_allowNotification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ctv_allowNotification.toggle();
				userSettingItem.setReceiveLocalNotifications(ctv_allowNotification
						.isChecked());
				settingChanged = true;
				AppManager.setUserSettingItem(userSettingItem);
				// This listener starts its own task rather than going through RunSubmitSetting, so
				// a save already under way is not cancelled.
				new SaveSettingAsynTask().execute(userSettingItem);
			}
		});

		// The view is looked up in the activity, so the inflated fragment layout must already be
		// attached.
		Button bt_logout = (Button) getActivity().findViewById(
				R.id.setting_bt_logout);

		// change fonts style
		FontManager.changeViewFont(bt_logout, FontManager.ROBOTO_BOLD);

		bt_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQuitDialog();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	private class SaveSettingAsynTask extends
			AsyncTask<UserSettingItem, Void, Void> {

		@Override
		protected Void doInBackground(UserSettingItem... item) {
			UserSettingItem setting = item[0];
			try {
				// Only these two flags are uploaded. Any failure is logged and swallowed, so the
				// locally stored item keeps the new values and the user sees nothing.
				UserService.setSettings(setting.isAllowNotification(),
						setting.isAllowActivityShare());
			} catch (Exception e) {
				PanelLog.e("SettingFragment", "Save Setting error");
			}
			return null;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	protected void showQuitDialog() {
		new AsyncQuitTask().execute();
	}

	private class AsyncQuitTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception from logout becomes false, which onPostExecute turns into the error
			// toast.
			try {
				AuthService.Logout();
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// pd was created in onPreExecute on the UI thread before the background work started,
			// so it is set here.
			pd.dismiss();
			if (result) {
				AppManager.clearSession();
				AppManager.setUser(null);
				pd.dismiss();
				// reset cookies
				CookieSyncManager.createInstance(getActivity());
				CookieManager.getInstance().removeAllCookie();

				AppManager.getInstance().setLiveFeeds(null);

				// Stores -1 under the home screen's update-time key so its last-refresh time is
				// cleared.
				AppManager.setLastUpdateTime("HomeScreenTime_update_time", -1);
				Intent intent = new Intent();
				// An implicit intent by action string: some activity must declare a matching
				// filter, or startActivity throws ActivityNotFoundException.
				intent.setAction("COM.ADOBE.LOGIN_ACTIVITY.ACTION");
				startActivity(intent);
				// Finishing the host activity keeps Back from returning to the logged-out settings
				// screen.
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.playpanel_logoutErrTips),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, which blocks input until logout
			// finishes.
			pd = ProgressDialog.show(
					getActivity(),
					null,
					getString(R.string.playpanel_LogoutText),
					true,
					false);
			super.onPreExecute();
		}
	}
}

/*
 * Shows the login screen with Facebook, Adobe ID and dummy test buttons, then listens for
 * broadcasts on the COM.ADOBE.MOBILE_PLAYPANEL.LOGIN action. The Facebook and Adobe ID buttons
 * switch AppManager to production and open a LoginHelper dialog. The dummy button stores a fake
 * session and broadcasts the login itself. A login code of 20 starts AsynLoadUser, whose result
 * goes to DoLogin. The task can finish while the activity is stopped, so the three Boolean flags
 * let onStart replay the stored result.
 */
package com.adobe.mobile_playpanel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adobe.app.AppManager;
import com.adobe.app.EnvEnum;
import com.adobe.app.LoginType;
import com.adobe.core.entity.UserItem;
import com.adobe.core.entity.UserSettingItem;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.exception.NoConnectionException;
import com.adobe.core.exception.TimeOutException;
import com.adobe.core.webapis.UserService;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.LoginHelper;
import com.adobe.mobile_playpanel.util.PanelLog;

/**
 * <p>
 * Login Interface
 * </p>
 * 
 */

public class ShowLoginActivity extends FragmentActivity {

	LinearLayout facebook, adobeid;
	/**
	 * Tab index forwarded to the login dialog and the broadcast. It is set in onCreate after
	 * bind(), which is fine because the listeners read it only when clicked.
	 */
	int tabId;
	/**
	 * Filled by bind() from AppManager, with a new default object when none is stored, so it is
	 * not null once bind() has run.
	 */
	UserSettingItem userSettingItem;
	BroadcastReceiver mReceiver;
	View baseView;
	CheckedTextView ctv_allowActivityShare;
	CheckedTextView ctv_allowNotification;
	CheckedTextView ctv_allowUpdateGame;
	LinearLayout ll_allowActivityShare;
	LinearLayout ll_allowNotification;
	LinearLayout ll_allowUpdateGame;

	@SuppressLint("ResourceAsColor")
	private void bind() {

		// Test login against the fake environment
		dummyLogin = this.findViewById(R.id.btn_dummy);
		// Builds a complete fake login without the network. It switches to the fake environment,
		// resets the main screen update time to 0, stores a test session and broadcasts the action
		// this activity's receiver listens for, so the normal result path runs.
		dummyLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppManager.setDefaultEnv(EnvEnum.Fake);
				AppManager.setLastUpdateTime("MainActivityUpdateTime", 0L);
				Message msg = new Message();
				msg.what = 20;
				Bundle b = new Bundle();
				b.putString("userid", "testUser");
				b.putString("token", "testToken");
				AppManager.setSession("testUser", "testToken",
						LoginType.Facebook);

				b.putInt("tabId", tabId);
				b.putInt("login", LoginFragment.LOGIN_SUCCESS_CODE);
				msg.setData(b);
				Intent intent = new Intent("COM.ADOBE.MOBILE_PLAYPANEL.LOGIN");
				intent.putExtras(b);

				sendBroadcast(intent);
			}

		});
		userSettingItem = AppManager.getUserSettingItem();
		if (userSettingItem == null) {
			userSettingItem = new UserSettingItem();
		}

		View facebook_view = findViewById(R.id.login_button_facebook);

		facebook = (LinearLayout) facebook_view
				.findViewById(R.id.showlogin_button);
		facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppManager.setDefaultEnv(EnvEnum.Production);

				LoginHelper.showLoginDialog(getSupportFragmentManager(), null,
						tabId, false, LoginType.Facebook);

			}
		});

		adobeid = (LinearLayout) findViewById(R.id.login_button_adobeid);
		// The outer view is only used to locate the inner clickable layout, which is what the
		// field ends up holding.
		adobeid = (LinearLayout) adobeid
				.findViewById(R.id.showlogin_button_adobeid);
		adobeid.setVisibility(View.VISIBLE);

		adobeid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppManager.setDefaultEnv(EnvEnum.Production);
				LoginHelper.showLoginDialog(getSupportFragmentManager(), null,
						tabId, false, LoginType.AdobeID);
			}
		});
	}

	View dummyLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showlogin);
		// Must run after setContentView, because every findViewById in bind() needs the inflated
		// layout.
		bind();

		Bundle bundle = getIntent().getExtras();

		FontManager.changeViewFont(findViewById(R.id.login_tv_hint), FontManager.ROBOTO_LIGHT);

		if (null != bundle) {
			tabId = bundle.getInt("tabId", 2);
		} else {
			tabId = 2;
		}

		// Registered here and unregistered in onDestroy, pairing the receiver with this activity
		// instance.
		AddBroadcastReceviver();

	}

	public void AddBroadcastReceviver() {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context contex, Intent intent) {
				PanelLog.d("ShowLoginActivity",
						"On Recevive broadcast message");
				// Code 20 loads the user profile. Any other code re-enables both login buttons for
				// a retry, and 21 also shows a logout error toast.
				switch (intent.getIntExtra("login", -1)) {
				case 20:
					new AsynLoadUser().execute();
					break;
				case 21:
					Toast.makeText(getApplicationContext(),
							getString(R.string.playpanel_logoutErrTips),
							Toast.LENGTH_SHORT).show();
				default:
					facebook.setEnabled(true);
					adobeid.setEnabled(true);
					break;
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter("COM.ADOBE.MOBILE_PLAYPANEL.LOGIN");
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Deliver a login result that arrived while the activity was stopped
		if (isActivityRestartBoolean && hasBackGroundTaskBoolean) {
			DoLogin(LoginResult);
			hasBackGroundTaskBoolean = false;
		}
		// Cleared so that later task results go straight to DoLogin instead of being parked.
		isActivityRestartBoolean = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Makes AsynLoadUser.onPostExecute store its result rather than act on it while the
		// activity is stopped.
		isActivityRestartBoolean = true;
	}

	Boolean isActivityRestartBoolean = false;
	Boolean LoginResult = false;
	Boolean hasBackGroundTaskBoolean = false;

	/**
	 * Dismisses the login dialog in both outcomes. On success it opens the main screen by intent
	 * action and finishes this activity; on failure it shows a toast and re-enables the buttons.
	 */
	public void DoLogin(Boolean result) {
		LoginHelper.dismissLoginFragment(getSupportFragmentManager());
		if (result) {
			Intent intent = new Intent();
			intent.setAction("COM.ADOBE.MAINACTIVITY.ACTION");
			startActivity(intent);
			finish();
			this.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		} else {
			// show error
			Toast.makeText(ShowLoginActivity.this,
					"Error in inital application,please try again.",
					Toast.LENGTH_SHORT).show();
			facebook.setEnabled(true);
			adobeid.setEnabled(true);
		}
	}

	public class AsynLoadUser extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			UserItem userItem = new UserItem();
			// Every exception from the fetch maps to false. Only a non-null user is stored in
			// AppManager and counts as success.
			try {
				userItem = UserService.getInfo();
			} catch (NoConnectionException e) {
				// error no network, return false;
				return false;
			} catch (TimeOutException e) {
				return false;
			} catch (ConnectionException e) {
				return false;
			} catch (Exception e2) {
				return false;
			}

			if (userItem == null) {
				return false;
			} else {
				AppManager.setUser(userItem);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// If onStop has run, the result is saved with the pending flag for onStart to deliver,
			// instead of dismissing fragments or starting an activity while stopped.
			if (isActivityRestartBoolean) {
				LoginResult = result;
				hasBackGroundTaskBoolean = true;
				return;
			}
			DoLogin(result);
		}
	}
}

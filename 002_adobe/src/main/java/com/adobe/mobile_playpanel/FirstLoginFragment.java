/*
 * A full-screen welcome dialog that greets the user by the first word of their name and is
 * dismissed by a touch. It also has a link that opens a learn-more web page. getInstance stores
 * the name both in the fragment's arguments and in a static fallback, and getUsername prefers the
 * arguments. When the dialog is destroyed, it saves a per-user preference flag set to false.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.ScreenUti;

public class FirstLoginFragment extends DialogFragment {
	/**
	 * Shared by every instance, so each getInstance call overwrites it; it is only read when the
	 * arguments lack the name.
	 */
	static String username = "";
	View view;
	private static FirstLoginFragment fragment = null;

	public static FirstLoginFragment getInstance(String uname) {
		fragment = new FirstLoginFragment();
		username = uname;
		Bundle args = new Bundle();
		args.putString("username", uname);
		fragment.setArguments(args);
		return fragment;
	}

	private String getUsername() {
		Bundle args = getArguments();
		// getString with a default returns the static name when the "username" key is absent.
		return args != null ? args.getString("username", username) : username;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the title bar and applies the welcome dialog style.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.welcome_dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_firstlogin, null);
		
		// Dismiss the dialog on touch unless the touched view is the learn link
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (v.getId() == R.id.fla_welcomelearn) {
					return true;
				}
				
				FirstLoginFragment.this.dismiss();
				
				return false;
			}
		});
		
		String welcometext = getString(R.string.playpanel_welcome_text);
		// Takes the text before the first space, so "first second" gives "first"; an empty name or
		// one that starts with a space gives an empty string.
		String shortname = getUsername().split(" ")[0];
		String showString = "";
		// A name of 20 or more characters replaces the formatted greeting with the fixed text
		// "Welcome.".
		if(shortname.length() < 20)
			showString = String.format(welcometext, shortname);
		else
			showString = "Welcome.";
		
		TextView title = (TextView)view.findViewById(R.id.fla_welcometitle);
		title.setText(showString);
		
		TextView learn = (TextView)view.findViewById(R.id.fla_welcomelearn);
		TextView slogan = (TextView)view.findViewById(R.id.fla_welcomeslogan);
		TextView dismiss = (TextView)view.findViewById(R.id.fla_dismiss);
		TextView text = (TextView)view.findViewById(R.id.fla_welcometext);
		
		FontManager.changeViewFont(title, FontManager.ADOBE_CLEAN_BOLD);
		FontManager.changeViewFont(learn, FontManager.ADOBE_CLEAN_BOLD_ITALIC);
		FontManager.changeViewFont(slogan, FontManager.ADOBE_CLEAN_LIGHT);
		FontManager.changeViewFont(dismiss, FontManager.ADOBE_CLEAN_BOLD_ITALIC);
		FontManager.changeViewFont(text, FontManager.ADOBE_CLEAN_LIGHT);
		
		learn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the page address to whatever app handles ACTION_VIEW for it.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("http://www.adobe.com/products/playpanel/learn-more.html");
				intent.setData(content_url);
				startActivity(intent);
			}
		});
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The key joins "FirstLogin" with the full name, so each user name has its own flag;
		// commit writes it synchronously before the fragment finishes being destroyed.
		settings.edit().putBoolean("FirstLogin" + getUsername(), false).commit();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Window window = getDialog().getWindow();

		DisplayMetrics metrics = ScreenUti.getScreenMetrics(getActivity());
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Makes the dialog window fill the screen in both directions.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.CENTER);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}

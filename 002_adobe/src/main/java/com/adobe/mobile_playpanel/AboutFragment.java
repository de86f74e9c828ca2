/*
 * Shows the about screen. It inflates a fixed layout and, once the activity exists, fills in the
 * version line and the what's-new title from the installed package's version name. It also applies
 * Roboto fonts and makes the compensation text's links clickable. An analytics state is recorded
 * on each resume, but only while the activity's main_rl view is visible.
 */
package com.adobe.mobile_playpanel;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.widget.AbsFragment;

public class AboutFragment extends AbsFragment {

	TextView tv_version;
	TextView tv_detail;
	TextView tv_date;
	TextView tv_whatnewtitle;
	TextView tv_whatnewcontent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}
   
	@Override
	public void onResume(){
		super.onResume();
		// Tracking depends on the activity's main_rl visibility, not the fragment's, so resuming
		// behind a hidden main layout records nothing.
		if(getActivity().findViewById(R.id.main_rl).getVisibility() == View.VISIBLE){
            Analytics.trackState("mobile_playpanel_State_fragment_ABOUT", null);
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are searched in the whole activity hierarchy rather than in the fragment's own
		// root.
		tv_version = (TextView) getActivity().findViewById(R.id.about_game_version);
        tv_detail = (TextView) getActivity().findViewById(R.id.about_detail);
        tv_date = (TextView) getActivity().findViewById(R.id.activity_tv_date);
        tv_whatnewtitle = (TextView) getActivity().findViewById(R.id.about_tv_whatnewtitle);
        tv_whatnewcontent = (TextView) getActivity().findViewById(R.id.about_tv_whatnewcontent);
        TextView compensationView = (TextView) getActivity().findViewById(R.id.about_compensation);
        // LinkMovementMethod lets links inside the compensation text respond to taps.
        compensationView.setMovementMethod(LinkMovementMethod.getInstance());
        
        FontManager.changeViewFont(tv_version, FontManager.ROBOTO_BOLD);
        FontManager.changeViewFont(tv_detail, FontManager.ROBOTO_LIGHT);
        FontManager.changeViewFont(tv_date, FontManager.ROBOTO_LIGHT);
        FontManager.changeViewFont(tv_whatnewtitle, FontManager.ROBOTO_BOLD);
        FontManager.changeViewFont(tv_whatnewcontent, FontManager.ROBOTO_LIGHT);
        FontManager.changeViewFont(compensationView, FontManager.ROBOTO_LIGHT);
        
        PackageManager pm = getActivity().getPackageManager();
    	PackageInfo info = null;
        
        String versionString;
        String currentBuild;
        String whatnewString;
        
    	// Both resource strings are format patterns that take the version name: a pattern "Version
    	// %s" with versionName "2.1" gives "Version 2.1". Any failure is logged and leaves the
    	// layout's own text in place.
    	try {
			info = pm.getPackageInfo(getActivity().getPackageName(), 0);
			versionString = info.versionName;
			currentBuild = getString(R.string.playpanel_Version);
			whatnewString = getString(R.string.playpanel_whatNewTitle);
	        tv_version.setText(String.format(currentBuild, versionString));
	        tv_whatnewtitle.setText(String.format(whatnewString, versionString));
		} catch (Exception e) {
			PanelLog.printStackTrace(e);
		}
	}	
}

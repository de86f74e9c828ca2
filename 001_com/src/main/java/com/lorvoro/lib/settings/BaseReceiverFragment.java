/*
 * A base fragment that listens for the action_ctm_mode_CHANGE broadcast while attached and passes
 * each one to onCTMModeChange, an empty hook for subclasses. It registers the receiver on attach
 * and unregisters it on destroy or detach; the null checks make repeated calls do nothing. On
 * every resume it also sets the activity title from getTitleId.
 */
package com.lorvoro.lib.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;

import com.lorvoro.app.lib.R;

public class BaseReceiverFragment extends Fragment {


    /**
     * SimpleDateFormat pattern for a 12-hour clock with an AM/PM marker.
     */
    public final static String DATE_FORMAT_AM = "hh:mm a";
    /**
     * Non-null exactly while registered with the activity; both registerReceiver and
     * unregisterReceiver rely on this.
     */
    protected BroadcastReceiver mReceiver;
	
    protected void onCTMModeChange(Intent i) {
    }
    
    /**
     * Subclasses override this to supply their own title; the default is the glow light settings
     * title.
     */
    protected int getTitleId() {
        return R.string.settings_glow_light_title;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        registerReceiver();
    }
    
    /**
     * If both onAttach variants run, the second registerReceiver call finds mReceiver already set
     * and registers nothing.
     */
    public void onAttach(Activity activity){
        super.onAttach(activity);
        
        registerReceiver();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        // onDestroy runs first and has already cleared mReceiver, so this call normally finds it
        // null and does nothing.
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        Activity activity = getActivity();
        if(activity != null){
            getActivity().setTitle(getTitleId());
        }
    }

    protected void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only this one action is forwarded; the filter below registers nothing else.
                    if(intent.getAction().equals("action_ctm_mode_CHANGE")) {
                        onCTMModeChange(intent);
                    } 
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_ctm_mode_CHANGE");
            getActivity().registerReceiver(mReceiver, filter);
        }
    }

    protected void unregisterReceiver() {
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    
}

/*
 * Shows the navigation drawer: a list of targets from ListConfiguration plus the current profile's
 * name and avatar, which both open profile management. onCreate builds the adapter and a
 * new-message receiver, onActivityCreated wires the views through init, and onResume registers the
 * receiver, fills in the profile and rebuilds the list until onPause unregisters it. Item clicks
 * launch through TargetConfiguration, and currentTarget decides which item is checked and whether
 * the host activity finishes.
 */
package com.lorvoro.lib.globalnav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.widget.LinearListView;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.hub.HubActivityInterface;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;

import java.lang.reflect.Field;

public class GlobalNavFragment extends NavFragment implements View.OnClickListener {

    private static final String TAG = GlobalNavFragment.class.getSimpleName();

    private TargetConfiguration mTargetConfiguration = null;
    private ListConfiguration mListConfiguration = ListConfiguration.getInstance();
    private GlobalNavListAdapter mGlobalNavListAdapter = null;
    private LinearListView mListView = null;
    private View mRootLayout = null;
    private View rootView = null;
    
    private TextView mProfileAvatar = null;
    private TextView mProfileFirstName = null;
    private Activity activity;
    private IntentFilter mMessagesReceiverIntentFilter;
    private BroadcastReceiver mMessagesReceiver;

    private TargetConfiguration.Target currentTarget;

    private LinearListView.OnItemClickListener mOnItemClickListener = new LinearListView.OnItemClickListener() {
		@Override
		public void onItemClick(LinearListView parent, View view, int position,
				long id) {
			TargetConfiguration.Target target = mGlobalNavListAdapter.getTarget(position);
			
			// A child profile choosing messages gets a dialog instead; every other case launches
			// the target.
			final boolean  isChild = Profile.getCurrentProfileInfo(activity.getContentResolver()).isChild();
            if (isChild && (target == TargetConfiguration.Target.MESSAGES)) {
				
                if (activity != null && !activity.isFinishing()) {					
					AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(activity);
					builder.setTitle(R.string.action_not_allowed);
					builder.setMessage(R.string.switch_to_adult_profile_to_view_massages);
					builder.setNegativeButton(activity.getResources().getString(R.string.ok), null);				
					builder.create();
					builder.show();					
                }
            } else {
                // The report is sent only when leaving home for a different target.
                if (currentTarget == TargetConfiguration.Target.HOMEHUB_HOME && target != TargetConfiguration.Target.HOMEHUB_HOME) {
                    LocalyticsUtils.reportYourNookToday(false, null); 
                }
                mTargetConfiguration.launchTarget(activity, target, false);
                // The activity finishes only if the target changed and canSetDefault rejects the
                // target being left; leaving a defaultable target keeps the activity.
                if (target != currentTarget && !TargetConfiguration.canSetDefault(currentTarget)) {
                    activity.finish();
                }
            }
			// Runs after either branch, so the drawer also closes when the child dialog is shown.
			if (activity != null && activity instanceof HubActivityInterface) {
                ((HubActivityInterface) activity).getHubHelper().closeNavigationDrawer();
            }
		}
	};
		
	/**
	 * Needs the adapter and the list view, so it belongs between init and onDestroyView. A target
	 * not in the list, at a negative position, changes nothing, and feature 24 skips everything; a
	 * defaultable target is also saved for the current or deferred sign-in profile.
	 */
	public void setCurrentTarget(TargetConfiguration.Target target) {
	    if(NookApplication.hasFeature(24)) {
	        return;
	    }
		int i = mGlobalNavListAdapter.getPosition(target);
		if (i >= 0) {
		    if (TargetConfiguration.canSetDefault(target)) {
		        // Saved by ordinal, so reordering the Target enum changes what a stored value
		        // points to.
		        Preferences.put(NookApplication.getContext(), "defaultTarget", target.ordinal(), 
                    Profile.getCurrentProfileIdOrDeferredSigninProfileId(NookApplication.getContext()), null);
		    }
		    mListView.setItemChecked(i, true);
		    currentTarget = target;
		}
	}

	/**
	 * Does nothing while detached; otherwise opens the storefront or library, then finishes the
	 * activity unless feature 23 is present or currentTarget can be a default.
	 */
	public void onBackToDefault(String launchFrom) {
	    if (isAdded()) {		    
	        CommonLaunchUtils.openStorefrontOrLibrary(getActivity(), launchFrom);
	        if (!NookApplication.hasFeature(23) && !TargetConfiguration.canSetDefault(currentTarget)) {
	            getActivity().finish();
	        }
	    }
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        
        mItemTextColor = activity.getResources().getColor(R.color.nook_ux_globalnav_listitem_text); 
    } 
    
    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the child fragment manager so a detached fragment does not keep a stale one
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            Log.d(TAG, "Error getting mChildFragmentManager field");
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Error setting mChildFragmentManager field");
        }
    }	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		mTargetConfiguration = TargetConfiguration.getInstance(getActivity());
		mGlobalNavListAdapter = new GlobalNavListAdapter(getActivity());
		mGlobalNavListAdapter.setNavItems(mListConfiguration.getNavItems(getActivity()));
		
        mMessagesReceiverIntentFilter = new IntentFilter("com.lorvoro.action.NEW_MESSAGE");
        // Each new-message broadcast rebuilds the whole list, which recomputes the messages badge
        // count.
        mMessagesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConfigurationList();
            }
        };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.nook_globalnav_f_globalnav, container, false);
		// setOnClickListener also makes the root clickable, which is what lets the empty onClick
		// below consume touches.
		rootView.setOnClickListener(this);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init runs here because it needs rootView from onCreateView and the adapter from
		// onCreate.
		init();
	}

	@Override
	public void onClick(View v) {
		// Do nothing. Just to trap the events so nothing goes through.
	}

	private void init() {		
		mRootLayout = rootView.findViewById(R.id.root_layout);
		mListView = (LinearListView) rootView.findViewById(R.id.listview);
		mListView.setAdapter(mGlobalNavListAdapter);		
		mListView.setOnItemClickListener(mOnItemClickListener);
		
		// The list gets mTopMargin as it is at this point; later setTopMargin calls change the
		// root layout's margin, not the list's.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mListView.getLayoutParams();
        params.topMargin = mTopMargin;
        mListView.setLayoutParams(params);
        
		mProfileAvatar = (TextView) rootView.findViewById(R.id.profile_avatar);
        mProfileFirstName = (TextView) rootView.findViewById(R.id.profile_first_name);
       
        mProfileFirstName.setTextColor(mItemTextColor);
        
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                  ProfileUtils.onManageProfiles(getActivity(), true);
            }
        };
        
        View.OnClickListener avatarImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // avatarId 0 is the case where setCurrentProfile may have put edit text and 0.8
                // alpha on the avatar; the tap clears that overlay before opening profile
                // management.
                if(avatarId == 0){
                    mProfileAvatar.setText("");
                    mProfileAvatar.setAlpha(1);
                }
                ProfileUtils.onManageProfiles(getActivity(), true);
            }
        };
        
        mProfileFirstName.setOnClickListener(listener);
        
        mProfileAvatar.setOnClickListener(avatarImageListener);

        Typeface face = NookStyle.createTypeface("mundo_sans", Typeface.NORMAL);
        mProfileFirstName.setTypeface(face);
	}
	
	/**
	 * Only a nonzero profile id updates the views; with id 0, or with a null first name, they keep
	 * what they showed before.
	 */
	private void setCurrentProfile() {
	    Profile.ProfileInfo currentProfileInfo = Profile.getCurrentProfileInfo(activity.getContentResolver());
        if (currentProfileInfo.getId() != 0) {
            if (currentProfileInfo.getFirstName() != null) {
                mProfileFirstName.setText(currentProfileInfo.getFirstName());
            }
            
            avatarId = Profile.getAvatarId(currentProfileInfo.getId(), activity.getContentResolver());
            mProfileAvatar.setBackground(
                    new BitmapDrawable(getResources(), ProfileUtils.getAvatarBitmap(currentProfileInfo, activity)));
            
            // The edit overlay needs avatarId 0 and an avatar URL that does not contain
            // SOCIAL_AVATAR_PATH; a null URL gets no overlay.
            if (avatarId == 0 &&
                    currentProfileInfo.getAvatarUrl() != null &&
                    !currentProfileInfo.getAvatarUrl().contains(Profile.SOCIAL_AVATAR_PATH)) {
                mProfileAvatar.setAlpha(0.8f);
                mProfileAvatar.setText(R.string.edit_msg);
            }
        }
	}
	
    private int mItemTextColor;
    /**
     * Kept so that a margin set before init reaches the list when init runs.
     */
    private int mTopMargin = 0;
	
	/**
	 * Rebuilds the items, re-attaches the adapter and re-checks currentTarget at its new position,
	 * because items come and go with the profile: switching from a signed-in adult to a child
	 * drops home, so library moves from position 3 to 2.
	 */
	private void updateConfigurationList() {			    
        mGlobalNavListAdapter.setNavItems(mListConfiguration.getNavItems(activity));
        mGlobalNavListAdapter.notifyDataSetChanged();
        mListView.setAdapter(mGlobalNavListAdapter);
        
        if (currentTarget != null) {
            int i = mGlobalNavListAdapter.getPosition(currentTarget);
            if (i >= 0) {
                mListView.setItemChecked(i, true);
            }
        }
	}
	
    private int avatarId = 0;
	@Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; the receiver is live only while the fragment is
        // resumed.
        activity.registerReceiver(mMessagesReceiver, mMessagesReceiverIntentFilter);
        setCurrentProfile();
        updateConfigurationList();
        
    }
	
	@Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(mMessagesReceiver);
        
    }
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Release the adapter so the list does not keep references to old views.
        mListView.setAdapter(null);
        // setCurrentTarget and updateConfigurationList dereference mListView, so they must not run
        // until init sets it again.
        mListView = null;
    }
	
	@Override
    public void setTopMargin(int marginTop) {
        mTopMargin = marginTop;
        if (mRootLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mRootLayout.getLayoutParams();
            params.topMargin = mTopMargin;
            mRootLayout.setLayoutParams(params);
        }
        
    }
}

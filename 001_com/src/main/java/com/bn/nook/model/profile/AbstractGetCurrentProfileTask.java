package com.bn.nook.model.profile;

import android.content.Context;
import android.os.AsyncTask;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile.PermissionsAndPreferences;
import com.bn.nook.model.profile.Profile.ProfileInfo;

/**
 * Task to load the current profile data.
 * <p>
 * To use, create subclass of this class.
 * <p>
 * 
 * @see AbstractGetProfilesDataTask
 *
 */
public abstract class AbstractGetCurrentProfileTask extends AsyncTask<Void, Void, AbstractGetCurrentProfileTask.Holder> {
	private final static String TAG = AbstractGetCurrentProfileTask.class.getSimpleName();
	
	protected final Context mContext;
	
	
	@SuppressWarnings("unused") // can be extended and implemented to use data after load 
	public static class Holder {
		public ProfileInfo profileInfo;
		public PermissionsAndPreferences perms;
		public Holder(ProfileInfo profileInfo, PermissionsAndPreferences perms) {
			this.profileInfo = profileInfo;
			this.perms = perms;
		}
	}
	
	
	public AbstractGetCurrentProfileTask(Context context) {
		mContext = context;
	}
	
	/**
	 * Final, so subclasses cannot replace the load. They receive the result through the usual
	 * AsyncTask callbacks on the UI thread.
	 */
	@Override
	final protected Holder doInBackground(Void... params) {
		Log.d(TAG, "AbstractGetCurrentProfileTask");
		ProfileInfo p = Profile.getCurrentProfileInfo(mContext.getContentResolver());
		// A profile id of 0 is treated as no profile. The task then yields null without loading
		// perms, so the result handler must accept null.
		if (p.getId() == 0)
			return null;
		// The blocking load is acceptable here because doInBackground runs off the UI thread.
		PermissionsAndPreferences perms = Profile.loadPermsAndPrefsBlocking(mContext, p.getId());
		Log.d(TAG, "AbstractGetCurrentProfileTask profile=" + p + ", perms=" + perms);
		return new Holder(p, perms);
	}
	
	
}

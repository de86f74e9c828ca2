package com.bn.nook.model.profile;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile.PermissionsAndPreferences;
import com.bn.nook.model.profile.Profile.ProfileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Task to load the perms, prefs, and entitlements for a list of profiles, and the current profile.
 * <p>
 * To use, create subclass of this class 
 * and override the bkgd_onDataLoaded() method.
 * The bkgd_onDataLoaded method is called on the background (data) thread.
 * <p>
 * It's up to the client to call the close method on the Holder.
 *
 */
public abstract class AbstractGetProfilesDataTask extends AsyncTask<Void, Void, AbstractGetProfilesDataTask.Holder> {
	private final static String TAG = AbstractGetProfilesDataTask.class.getSimpleName();
	
	protected Context mContext;
	protected String mEan;
	
	@SuppressWarnings("unused") // can be extended and implemented to use data after load
	public static class Holder {
		public ProfileInfo currentProfile;
		public List<ProfileInfo> profileList;
		public List<Long> entitlementsProfileList;
		public List<PermissionsAndPreferences> profilePermsList;
		
		public Holder(ProfileInfo currentProfile, List<ProfileInfo> profileList, List<Long> epList, List<PermissionsAndPreferences> ppList) {
			this.currentProfile = currentProfile;
			this.profileList = profileList;
			this.entitlementsProfileList = epList;
			this.profilePermsList = ppList;
		}
		/**
		 * Empties the lists in place but keeps the references, so any other holder of these lists
		 * sees them emptied too.
		 */
		public void close() {
			if (profileList != null)
				profileList.clear();
			if (entitlementsProfileList != null)
				entitlementsProfileList.clear();
			if (profilePermsList != null)
				profilePermsList.clear();
		}
		public boolean hasMultipleProfiles() {
			return ((profileList != null) && (profileList.size() > 1));
		}
		public int getProfileCount() {
			return (profileList != null) ? profileList.size() : 0;
		}
		
		/**
		 * Returns null when the perms list is null or no entry matches. currentProfile must be
		 * non-null whenever the perms list is non-null.
		 */
		public PermissionsAndPreferences getCurrentProfilePermissions() {
			if (profilePermsList != null) {
				for (PermissionsAndPreferences pnp : profilePermsList) {
					if (pnp.getProfileId() == this.currentProfile.getId())
						return pnp;
				}
			}
			return null;
		}
	}
	
	public AbstractGetProfilesDataTask(Context context, String ean) {
		mContext = context;
		mEan = ean;
	}
	
	@Override
	final protected Holder doInBackground(Void... params) {
		Log.d(TAG, getClass() + ", doInBackground+ ean=" + mEan);
		Cursor c;
		List<ProfileInfo> profileList = new ArrayList<ProfileInfo>();
		// Sorted by type, then firstName. Both lists below are filled in cursor order, so index i
		// of profileList and of profilePermsList refers to the same profile.
		c = mContext.getContentResolver().query(
				Profiles.CONTENT_URI_CLIENT,
				Profiles.DEFAULT_PROFILE_PROJECTION, 
				null, null, 
				"type ASC, firstName ASC");
		
		// These stay null when no rows are found or the ean is empty. profileList is then empty
		// rather than null.
		List<Long> entitlementsProfileList = null;
		List<PermissionsAndPreferences> profilePermsList = null;
		if (c != null) {
			if (c.moveToFirst()) {
				// These columns must be in DEFAULT_PROFILE_PROJECTION, because getColumnIndex
				// returns -1 for a missing column.
				final int idCol = c.getColumnIndex("profileId");
				final int typeCol = c.getColumnIndex("type");
				final int firstNameCol = c.getColumnIndex("firstName");
				profilePermsList = new ArrayList<PermissionsAndPreferences>(c.getCount());
				do {
					ProfileInfo pi = new ProfileInfo();
					pi.id = c.getInt(idCol);					
					pi.type = c.getInt(typeCol);
					pi.firstName = c.getString(firstNameCol);
					profileList.add(pi);
					Log.d(TAG, getClass() + ", doInBackground ean=" + mEan + ", loading permissions for profile: " + pi.id);
					// One blocking load per profile, so total time grows with the number of
					// profiles.
					PermissionsAndPreferences pnp = Profile.loadPermsAndPrefsBlocking(mContext, pi.id);
					profilePermsList.add(pnp);
				} while (c.moveToNext());
			}
			c.close();
		}
		
		if (!TextUtils.isEmpty(mEan))
			entitlementsProfileList = Entitlements.queryEntitlements(mContext.getContentResolver(), mEan);
		
		ProfileInfo currentProfile = Profile.getCurrentProfileInfo(mContext.getContentResolver());
		Log.d(TAG, getClass() + ", doInBackground- ean=" + mEan);
		Holder holder = new Holder(currentProfile, profileList, entitlementsProfileList, profilePermsList);
		// Runs on the background thread before the holder is returned, so overrides must not touch
		// UI.
		bkgd_onDataLoaded(holder);
		return holder;
	}
	protected void bkgd_onDataLoaded(Holder holder) {
		// can be overridden to use the loaded data on the background thread
	}

}

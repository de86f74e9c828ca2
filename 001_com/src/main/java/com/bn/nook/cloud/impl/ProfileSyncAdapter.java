/*
 * Synchronizes user profiles between sync items and the local profile content provider, in both
 * directions. Incoming add, update and conflict items carry serialized AccountProfileV1 messages.
 * getProfileValues splits their typed key/value entries into attribute, permission and preference
 * rows through the static key-to-column maps, and interests and wishlist EANs are stored as
 * separate rows. Outgoing updates walk the same maps in reverse to rebuild those messages from the
 * database, and outgoing deletes send only luids. Incoming deletes remove provider rows and
 * sync-manager data, and clear all application data when they hit the current profile. The add,
 * update and delete paths mark the USERPROFILES category synced only when at least one row
 * changed.
 */
package com.bn.nook.cloud.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.profile.GpbProfile.AccountProfileInfoV1;
import com.bn.gpb.profile.GpbProfile.AccountProfileInterestInfoV1;
import com.bn.gpb.profile.GpbProfile.AccountProfileV1;
import com.bn.gpb.profile.GpbProfile.InterestInfoTypeV1;
import com.bn.gpb.profile.GpbProfile.ProfileInfoTypeV1;
import com.bn.gpb.profile.GpbProfile.WishListV1;
import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.gpb.sync.SyncGPB.SyncItem.Builder;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.encore.D;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * All provider access goes through getContentResolver; the add path uses it without a null check,
 * while the update, delete, ack and gather paths return early when it is null.
 */
public class ProfileSyncAdapter extends SyncAdapter
{

	private static final String TAG = ProfileSyncAdapter.class.getSimpleName();

	/**
	 * Staging buffer for one batch of profiles: the three arrays hold one ContentValues per
	 * accepted profile, while interests and wishlists are flat lists whose rows each carry their
	 * own profileId, so rows of several profiles can mix in them.
	 */
	private class ProfileValues
	{
		/**
		 * The same index in all three arrays belongs to the same profile; that index is the count
		 * of items accepted before it.
		 */
		ContentValues[] m_attributes;
		ContentValues[] m_preferences;
		ContentValues[] m_permissions;

		/**
		 * These lists only grow; rows are appended in item order and never tied to an array slot.
		 */
		ArrayList<ContentValues> m_interests;
		ArrayList<ContentValues> m_wishlists;

		/**
		 * Sizing every array by the item count leaves room for the case where all items are valid;
		 * slots past the accepted count stay null.
		 */
		ProfileValues(int cnt)
		{
			m_attributes = new ContentValues[cnt];
			m_preferences = new ContentValues[cnt];
			m_permissions = new ContentValues[cnt];

			m_interests = new ArrayList<ContentValues>();
			m_wishlists = new ArrayList<ContentValues>();
		}
	}

	/**
	 * Binds this adapter to the USERPROFILES category and hands the manager to the base class,
	 * from which getSyncManager returns it.
	 */
	public ProfileSyncAdapter(SyncManagerIface smgr)
	{
		super(SyncCategoryType.USERPROFILES, smgr);
	}

	/**
	 * These maps are used to create data for (and update data) for profiles creation. Values are database column names.
	 */
	private static final HashMap<String, String> s_attributeColumnMap;
	/**
	 * Maps permission keys in the sync message to permission-table columns; several names differ,
	 * e.g. purchaseMagazine is stored as purchaseMag, so both parsing and buildProfileInfo must go
	 * through this map.
	 */
	private static final HashMap<String, String> s_permissionTypeColumnMap;
	/**
	 * Maps preference keys to preference columns, e.g. avatar to avatarId;
	 * getDefaultPreferencesValues also iterates its column values to pick dependent defaults.
	 */
	private static final HashMap<String, String> s_perferenceKeyColumnMap;
	/**
	 * Keyed by column name rather than message key; it is consulted only by
	 * getDefaultPreferencesValues for dependent (type 2) profiles.
	 */
	private static final HashMap<String, Boolean> s_kidsProfileDefaultPerferencesColumnValueMap;

	/**
	 * Keys are the names used in ProfileInfoTypeV1 entries and values are provider columns.
	 * Parsing looks each incoming key up here, and buildProfileInfo reads every listed column and
	 * sends it under its key, so a new synced field needs one entry here and a matching column in
	 * the queried tables.
	 */
	static
	{
		s_attributeColumnMap = new HashMap<String, String>();
		s_attributeColumnMap.put("birthDate", "birthDate");
		s_attributeColumnMap.put("firstName", "firstName");
		s_attributeColumnMap.put("lastName", "lastName");
		s_attributeColumnMap.put("gender", "gender");
		s_attributeColumnMap.put("nickName", "nickName");
		s_attributeColumnMap.put("password", "password");
		s_attributeColumnMap.put("pin", "pin");
		// profileType is stored in column type, which processIncomingAdds reads back both to
		// validate an item and to branch on the profile kind.
		s_attributeColumnMap.put("profileType", "type");
		s_attributeColumnMap.put("username", "username");

		s_permissionTypeColumnMap = new HashMap<String, String>();
		s_permissionTypeColumnMap.put("shop", "shop");
		s_permissionTypeColumnMap.put("purchase", "purchase");
		s_permissionTypeColumnMap.put("purchaseBook", "purchaseBook");
		s_permissionTypeColumnMap
				.put("purchaseMagazine", "purchaseMag");
		s_permissionTypeColumnMap.put("purchaseNews", "purchaseNP");
		s_permissionTypeColumnMap.put("purchaseVideo", "purchaseVideo");
		s_permissionTypeColumnMap.put("purchaseNookExtra", "purchaseApp");
		s_permissionTypeColumnMap.put("purchaseCatalog", "purchaseCatalog");
		s_permissionTypeColumnMap.put("rate", "rate");
		s_permissionTypeColumnMap.put("recommend", "recommend");
		s_permissionTypeColumnMap.put("review", "review");
		s_permissionTypeColumnMap.put("share", "share");
		s_permissionTypeColumnMap.put("readInStore", "readInStore");
		s_permissionTypeColumnMap.put("useWebBrowser", "useBrowser");
		s_permissionTypeColumnMap.put("useLending", "lending");
		s_permissionTypeColumnMap.put("useSocial", "social");
		s_permissionTypeColumnMap.put("editSettings", "settings");
		s_permissionTypeColumnMap.put("viewSideLoaded", "viewSideloaded");
		s_permissionTypeColumnMap.put("viewKidsContent", "viewKidsContentOnly");

		s_perferenceKeyColumnMap = new HashMap<String, String>();
		s_perferenceKeyColumnMap.put("avatar", "avatarId");
		s_perferenceKeyColumnMap.put("needPasswordToPurchase",
				"passwordProtectPurchase");
		s_perferenceKeyColumnMap.put("entitleBooks", "entitleBooks");
		s_perferenceKeyColumnMap.put("entitleMagazines", "entitleMagazines");
		s_perferenceKeyColumnMap.put("entitleNewspapers", "entitleNewspapers");
		s_perferenceKeyColumnMap.put("entitleExtras", "entitleExtras");
		s_perferenceKeyColumnMap.put("entitleVideos", "entitleVideos");
		s_perferenceKeyColumnMap.put("entitleVideoPG", "entitleVideoRatedPG");
		s_perferenceKeyColumnMap.put("entitleVideoPG13",
				"entitleVideoRatedPG13");
		s_perferenceKeyColumnMap.put("entitleVideoTVY", "entitleVideoRatedTVY");
		s_perferenceKeyColumnMap
				.put("entitleVideoTVY7", "entitleVideoRatedTVY7");
		s_perferenceKeyColumnMap.put("entitleVideoTVG", "entitleVideoRatedTVG");
		s_perferenceKeyColumnMap
				.put("entitleVideoTV14", "entitleVideoRatedTV14");
		s_perferenceKeyColumnMap.put("entitleVideoTVUKU",
				"entitleVideoUKRatedU");
		s_perferenceKeyColumnMap.put("entitleVideoTVUKPG",
				"entitleVideoUKRatedPG");
		s_perferenceKeyColumnMap.put("entitleVideoTVUK12",
				"entitleVideoUKRated12");
		s_perferenceKeyColumnMap.put("entitleVideoTVUK12A",
				"entitleVideoUKRated12A");
		s_perferenceKeyColumnMap.put("entitleVideoTVUK15",
				"entitleVideoUKRated15");
		s_perferenceKeyColumnMap.put("entitleGames", "entitleGames");
		s_perferenceKeyColumnMap.put("unpickedTopics", "unpickedTopics");

		s_kidsProfileDefaultPerferencesColumnValueMap = new HashMap<String, Boolean>();
		s_kidsProfileDefaultPerferencesColumnValueMap.put("avatarId", false);
		// passwordProtectPurchase is the only preference that dependent profiles get as true by
		// default.
		s_kidsProfileDefaultPerferencesColumnValueMap.put("passwordProtectPurchase", true);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleBooks", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleMagazines", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleNewspapers", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleExtras", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideos", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoRatedG", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoRatedPG", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoRatedPG13", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoRatedTVY", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoRatedTVY7", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoRatedTVG", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoRatedTV14", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoUKRatedU", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoUKRatedPG", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoUKRated12", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoUKRated12A", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleVideoUKRated15", false);
		s_kidsProfileDefaultPerferencesColumnValueMap.put("entitleGames", false);
	}

	/**
	 * Parses each added item, stages its rows in one ProfileValues, then writes preferences,
	 * permissions, interests, wishlists and finally attributes. Accepted items fill slots 0 to
	 * addedCount-1 in order, and a rejected item's slot is cleared and reused. Example: items A, B
	 * (bad), C put A in slot 0, stage B in slot 1 and clear it, then put C in slot 1, so
	 * addedCount is 2 and Arrays.copyOf(..., 2) passes exactly A and C. Returns true; per-item
	 * failures go through reportLuidProcessingError.
	 */
	@Override
	protected boolean processIncomingAdds(List<SyncItem> items, boolean continuationRequired)
	{
		int addedCount;

		if (D.D)
		{
			Log.d(TAG, items.size() + " added items to process" + "...continuationRequired = " + continuationRequired);
		}

		SyncManagerIface smgr = getSyncManager();
		int insertCnt = items.size();
		ProfileValues pvs = new ProfileValues(insertCnt);

		addedCount = 0;
		for (SyncItem item : items)
		{
			String luid = item.getLuid();

			boolean gotValidItem = true;
			try
			{
				// A parse failure jumps to the catch below, so nothing else is staged for this
				// item.
				AccountProfileV1 profile = AccountProfileV1.parseFrom(item.getData());
				long profileId = profile.getProfileid();
				// The profile id is registered with the sync manager right after parsing, before
				// validation, so items rejected later are still registered.
				smgr.addIncomingProfile(profileId);
				if (D.D)
				{
					Log.d(TAG,
							"processIncomingAdds: " + "guid = " + item.getGuid() + " luid = " + luid + " profileId = "
									+ profileId);
				}

				// An item is accepted only if it has profile info with at least one entry and
				// parsing yields a type attribute; each failing branch logs and clears
				// gotValidItem.
				if (profile.hasProfileInfo())
				{
					AccountProfileInfoV1 pi = profile.getProfileInfo();
					// Using the presence of the attributes to assure that a
					// profile is being added.
					int itemCount = pi.getProfileInfoTypeCount();
					if (itemCount > 0)
					{
						// Fills slot addedCount; if a later check fails, the slot is cleared and
						// overwritten by the next item.
						getProfileValues(pvs, addedCount, pi.getProfileInfoTypeList(), luid, profileId);

						// getAsInteger returns null when type is absent or not a number. An item
						// with only preferences can still get an attributes row (avatarLocalUrl,
						// profileId, luid) but no type, so it is rejected here.
						if (pvs.m_attributes[addedCount] == null || pvs.m_attributes[addedCount].getAsInteger("type") == null)
						{
							Log.e(TAG,
									"processIncomingAdds: "
											+ "AccountProfileV1 has no profile attributes !!!!!!!!!!!!!");
							gotValidItem = false;
						}

					}
					else
					{
						Log.e(TAG, "processIncomingAdds: "
								+ "AccountProfileV1 has no profile info !!!!!!!!!!!!!");
						gotValidItem = false;
					}
				}
				else
				{
					Log.e(TAG, "processIncomingAdds: "
							+ "AccountProfileV1 has no profile !!!!!!!!!!!!!");

					gotValidItem = false;
				}

				if (gotValidItem)
				{
					// Cannot be null here, because items without an integer type were rejected
					// above.
					int profileType = pvs.m_attributes[addedCount].getAsInteger("type");

					// type 0 is the primary profile
					if (profileType == 0)
					{
						if (D.D)
						{
							Log.d(TAG, "processIncomingAdds: Sending Video Authorize intent since Primary Profile has been created");
						}

						//send updated profileType to localytics
						LocalyticsUtils.setCustomDimensionProfileIDANDProfileType(NookApplication.getContext(), profileId, profileType);
					}

					// Items without permission entries get type-based defaults: every permission
					// "false" for dependent type 2, only useBrowser "true" otherwise.
					if (pvs.m_permissions[addedCount] == null)
					{
						if (D.D)
						{
							Log.d(TAG, "processIncomingAdds: "
									+ "AccountProfileV1 has no profile permissions values "
									+ "for profileId = " + profileId + " - assigning defaults for type = "
									+ profileType);
						}
						pvs.m_permissions[addedCount] = getDefaultPermissionValues(profileId, profileType);
					}

					// Same fallback for preferences; after this both slots are non-null, which the
					// avatar lookup below relies on.
					if (pvs.m_preferences[addedCount] == null)
					{
						if (D.D)
						{
							Log.d(TAG, "processIncomingAdds: "
									+ "AccountProfileV1 has no profile preference values "
									+ "for profileId = " + profileId + " - assigning defaults for type = "
									+ profileType);
						}
						pvs.m_preferences[addedCount] = getDefaultPreferencesValues(profileId, profileType);
					}

					// fall back to the default avatar when no avatar id is set
					Integer avatarId = pvs.m_preferences[addedCount].getAsInteger("avatarId");
					// An avatarId of 0 or none replaces any avatarLocalUrl that getProfileValues
					// set with the default drawable for this profile type.
					if (avatarId == null || avatarId == 0)
					{
						String defaultAvatar = Profile.getDefaultAvatarUriFromDrawable(profileType);
						pvs.m_attributes[addedCount].put("avatarLocalUrl", defaultAvatar);
					}
					if (profile.hasProfileInterest())
					{
						if (D.D)
						{
							Log.d(TAG, "processIncomingAdds: calling getInterestValues for profileId = " + profileId);
						}
						// Interest rows from all items accumulate in the same list, each tagged
						// with its profileId.
						pvs.m_interests = getInterestValues(pvs.m_interests, profile.getProfileInterest()
								.getInterestInfoTypeList(), profileId);
						if (D.D)
						{
							Log.d(TAG, "got interestValues.size() = " + pvs.m_interests.size()
									+ " for profileId = " + profileId);
						}
					}
					else
					{
						if (D.D)
						{
							Log.d(TAG, "processIncomingAdds: "
									+ "profile.hasProfileInterest - no interests were received for profile");
						}
					}
					// Wishlist rows start with markForDeletion 0, the value that
					// updateWishListValues and buildWishList treat as a live row.
					if (profile.hasWishList())
					{
						List<String> eans = profile.getWishList().getEanList();
						for (String ean : eans)
						{
							ContentValues values = new ContentValues();

							if (D.D)
							{
								Log.d(TAG, "processIncomingAdds: wishlist to add ean = " + ean);
							}
							values.put("ean", ean);
							values.put("profileId", profileId);
							values.put("markForDeletion", 0);
							pvs.m_wishlists.add(values);
						}
						if (D.D)
						{
							Log.d(TAG, "processIncomingAdds: wishlist count = " + pvs.m_wishlists.size()
									+ " for profileId = " + profileId);
						}
					}

					// type 2 is a dependent profile
					if (profileType != 2)
					{
						if (D.D)
						{
							Log.d(TAG, "processIncomingAdds: creating entitlements for bundled apps & shop & chrome");
						}
						// Only non-dependent profiles get bundled-product and shop entitlements;
						// the last argument is true only for the primary profile (type 0).
						EntitlementSyncAdapter.createEntitlementsForBundledProducts(smgr, getContentResolver(),
								profileId, profileType == 0);
						EntitlementSyncAdapter.createEntitlementsForShop(smgr, getContentResolver(), profileId);
					}
					else
					{
						if (D.D)
						{
							Log.d(TAG, "processIncomingAdds: "
									+ "not creating entitlements for bundled apps & shop as profile type is dependent");
						}
					}
					// Sideloaded-content and library entitlements are created for every accepted
					// profile, dependent ones included, before any profile row is inserted below.
					EntitlementSyncAdapter.createEntitlementsForSideloadedContent(getContentResolver(), profileId);
					EntitlementSyncAdapter.createEntitlementsForLibrary(smgr, getContentResolver(), profileId);
				}
			}
			catch (InvalidProtocolBufferException e)
			{
				// Marks the item invalid; the check after the try then reports its luid and clears
				// its slot.
				gotValidItem = false;
				if (D.D)
				{
					Log.e(TAG, "processIncomingAdds caught exception when parsing " + "AccountProfileV1", e);
				}

				e.printStackTrace();
			}

			if (gotValidItem)
			{
				addedCount += 1;
			}
			else
			{
				Log.e(TAG, "processIncomingAdds: " + "profile will not be added for luid = "
						+ luid + "!!!!!!!!!!!!!!!");
				reportLuidProcessingError(item.getLuid(), SyncAction.ADD);
				// Clearing lets the next item reuse index addedCount; the arrays are only read up
				// to addedCount, so nothing cleared here is inserted.
				pvs.m_attributes[addedCount] = null;
				pvs.m_permissions[addedCount] = null;
				pvs.m_preferences[addedCount] = null;
			}
		}

		// When no item was accepted, nothing is written and the category is not marked synced.
		if (addedCount > 0)
		{
			int inserted, totalInserted;
			totalInserted = 0;

			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds: going to insert preferencesValues for " + pvs.m_preferences.length);
			}

			// Arrays.copyOf trims to the accepted slots, so bulkInsert never receives the trailing
			// null entries.
			inserted = getContentResolver().bulkInsert(Profiles.CONTENT_URI_PREFS, Arrays.copyOf(pvs.m_preferences, addedCount));
			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds inserted = " + inserted + " preferencesValues");
			}

			totalInserted += inserted;

			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds: going to insert permissionValues for " + pvs.m_permissions.length);
			}

			inserted = getContentResolver().bulkInsert(Profiles.CONTENT_URI_PERMISSIONS, Arrays.copyOf(pvs.m_permissions, addedCount));
			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds inserted = " + inserted + " permissionValues");
			}

			totalInserted += inserted;

			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds: going to insert interestValues: size = " + pvs.m_interests.size());
			}

			int interstedInserted = 0;
			int interestCount = pvs.m_interests.size();
			// Interests are inserted one row at a time so that one failing row, by exception or by
			// a null Uri, does not stop the rest; a failure is reported with the row's profileId
			// string as the luid.
			for (int i = 0; i < interestCount; i++)
			{
				if (pvs.m_interests.get(i) != null)
				{
					Uri uri = null;
					try
					{
						uri = getContentResolver().insert(Profiles.CONTENT_URI_INTERESTS, pvs.m_interests.get(i));
					}
					catch (Throwable th)
					{
						Log.e(TAG, "processIncomingAdds: "
								+ " caught exception during insert of interests", th);
					}

					if (uri == null)
					{
						String profileId = pvs.m_interests.get(i).getAsString("profileId");
						Log.e(TAG, "processIncomingAdds: "
								+ " insert of interests returned null uri for luid (profileId)="
								+ profileId + " !!!!!!!!!!!!!!!");
						reportLuidProcessingError(profileId, SyncAction.ADD);
					}
					else
					{
						interstedInserted += 1;
					}
				}
			}
			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds: inserted interestValues size = " + interstedInserted);
			}
			totalInserted += interstedInserted;

			if (D.D)
			{
				Log.e(TAG, "processIncomingAdds: going to insert wishlistValues: size = " + pvs.m_wishlists.size());
			}

			int wishlistInserted = 0;
			if (pvs.m_wishlists.size() > 0)
			{
				int bookCount = pvs.m_wishlists.size();
				// Same per-row insert and error reporting as the interest loop above, applied to
				// wishlist rows.
				for (int i = 0; i < bookCount; i++)
				{
					if (pvs.m_wishlists.get(i) != null)
					{
						Uri uri = null;
						try
						{
							uri = getContentResolver().insert(Profiles.CONTENT_URI_WISHLIST, pvs.m_wishlists.get(i));
						}
						catch (Throwable th)
						{
							Log.e(TAG, "processIncomingAdds: "
									+ " caught exception during insert of wishlist items", th);
						}

						if (uri == null)
						{
							String profileId = pvs.m_wishlists.get(i).getAsString("profileId");
							Log.e(TAG, "processIncomingAdds: "
									+ " insert of wishlist items returned null uri for " + "profileId="
									+ profileId + " !!!!!!!!!!!!!!!");
							reportLuidProcessingError(profileId, SyncAction.ADD);
						}
						else
						{
							wishlistInserted += 1;
						}
					}
				}
			}

			totalInserted += wishlistInserted;

			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds: going to insert attributeValues for " + pvs.m_attributes.length);
			}

			// Attribute rows go in last, through the sync-in URI, after all other rows that carry
			// the same profileId.
			inserted = getContentResolver().bulkInsert(Profiles.CONTENT_URI_SYNC_IN, Arrays.copyOf(pvs.m_attributes, addedCount));
			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds inserted = " + inserted + " attributeValues");
			}

			totalInserted += inserted;

			if (D.D)
			{
				Log.d(TAG, "processIncomingAdds: inserted size = " + inserted);
			}

			// totalInserted sums preference, permission, interest, wishlist and attribute rows, so
			// any single successful table marks the category synced.
			if (totalInserted > 0)
			{
				if (D.D)
				{
					Log.d(TAG, "processIncomingAdds: inserted (att, pref, perm) = "
							+ totalInserted + " so setting category synced");
				}

				getSyncManager().setCategorySynced(SyncCategoryType.USERPROFILES.getNumber());
			}
		}

		return true;
	}

	/**
	 * Applies each item as updates keyed by profileId: permissions, preferences, interests
	 * (replaced), wishlist (merged) and attributes. The updated count tracks successful table
	 * writes, not items, so one item can add up to five. A missing resolver aborts with false;
	 * otherwise it returns true even when items fail.
	 */
	@Override
	protected boolean processIncomingUpdates(List<SyncItem> items, boolean continuationRequired)
	{
		if (D.D)
		{
			Log.d(TAG, " ProfileSyncAdapter.processIncomingUpdates " + items.size() + " updated items to process");
		}

		ContentResolver cr = getContentResolver();
		if (cr == null)
		{
			Log.e(TAG, "processIncomingUpdates: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");

			return false;
		}

		long updated = 0;
		for (SyncItem item : items)
		{
			String luid = item.getLuid();
			if (D.D)
			{
				Log.d(TAG, "updating item with luid: " + luid);
			}

			try
			{
				AccountProfileV1 profile = AccountProfileV1.parseFrom(item.getData());
				long profileId = profile.getProfileid();

				luid = item.getLuid();
				if (D.D)
				{
					Log.d(TAG, "updating item with luid: " + luid + " profileId = " + profileId);
				}

				// A single-slot buffer per item; only index 0 is used.
				ProfileValues pvs = new ProfileValues(1);
				if (profile.hasProfileInfo())
				{
					AccountProfileInfoV1 pi = profile.getProfileInfo();
					int itemCount = pi.getProfileInfoTypeCount();
					if (itemCount > 0)
					{
						if (D.D)
						{
							Log.d(TAG, "item has ProfileInfoTypeCount = " + pi.getProfileInfoTypeCount());
						}

						// Leaves a slot null when the message has no known key of that group, so
						// each group below is updated only if it was sent.
						getProfileValues(pvs, 0, pi.getProfileInfoTypeList(), luid, profileId);

						// Update the permissions
						if (pvs.m_permissions[0] != null)
						{
							Log.e(TAG, "Updating permissions");
							// The browser entitlement changes below run whether or not this update
							// matched any row; only the row count decides the error report.
							long rows = cr.update(Profiles.CONTENT_URI_PERMISSIONS, pvs.m_permissions[0],
									"profileId=?", new String[] { String
											.valueOf(profileId) });

							try
							{
								if (pvs.m_permissions[0] == null
										|| !pvs.m_permissions[0].containsKey("useBrowser"))
								{
									if (D.D)
										Log.d(TAG, "Permissions does not contain useBrowser");
								}
								else
								{
									String val = pvs.m_permissions[0]
											.getAsString("useBrowser");
									// useBrowser arrives as a string: only "1" or "true", in any
									// case, enables it, and any other value, including "0",
									// disables it.
									boolean useBrowser = ("1".equalsIgnoreCase(val) || "true".equalsIgnoreCase(val)) ? true
											: false;

									if (D.D)
										Log.d(TAG, "updating browser entitlements ");
									// Both browser-related entitlement EANs are switched to 1 or 0
									// together so they follow the permission.
									EntitlementSyncAdapter.updateEntitlementsForEAN(cr, profileId,
											"com.android.chrome/com.google.android.apps.chrome.Main", useBrowser ? 1 : 0);
									EntitlementSyncAdapter.updateEntitlementsForEAN(cr, profileId,
											"-1008", useBrowser ? 1 : 0);
								}
							}
							catch (Exception e)
							{
								// ignore
								e.printStackTrace();
							}

							if (rows <= 0)
							{
								Log.e(TAG, "Update of profile permissions failed !!!!!!!!!!!");

								reportLuidProcessingError(luid, SyncAction.UPDATE);
							}
							else
							{
								updated += 1;
							}
						}
						else
						{
							if (D.D)
							{
								Log.d(TAG, "Profile did not contain permissions to update");
							}
						}

						// Update the preferences
						if (pvs.m_preferences[0] != null)
						{
							// Preferences are updated in place; a message that sends only some
							// preference keys changes only those columns.
							long rows = cr.update(Profiles.CONTENT_URI_PREFS, pvs.m_preferences[0],
									"profileId=?",
									new String[] { String.valueOf(profileId) });

							// keep the local avatar url in line with the synced avatar id
							if (pvs.m_preferences[0].containsKey("avatarId"))
							{
								Integer avatarId = pvs.m_preferences[0].getAsInteger("avatarId");
								// getProfileValues already sets this URL when the built-in lookup
								// succeeds, so this repeats it only for an existing attributes
								// row.
								if (avatarId != null && pvs.m_attributes[0] != null)
								{
									String defaultAvatar = Profile.getBuiltInAvatarDrawableUri(avatarId);
									pvs.m_attributes[0].put("avatarLocalUrl", defaultAvatar);
								}
							}

							if (rows <= 0)
							{
								Log.e(TAG, "Update of profile preferences failed !!!!!!!!!!!");

								reportLuidProcessingError(luid, SyncAction.UPDATE);
							}
							else
							{
								updated += 1;
								if (D.D)
								{
									Log.d(TAG, "updated " + pvs.m_preferences[0].size() + " preferences");
								}
							}
						}
						else
						{
							if (D.D)
							{
								Log.d(TAG, "Profile did not contain permissions to update");
							}
						}
					}
				}
				else
				{
					if (D.D)
					{
						Log.d(TAG, "processIncomingUpdates: "
								+ "AccountProfileV1 has no profile info - nothing to update for "
								+ "attributes, preferences & permissions");
					}
				}

				if (profile.hasProfileInterest())
				{
					if (D.D)
					{
						Log.d(TAG, "processIncomingUpdates: "
								+ "calling getInterestValues for profileId = " + profileId);
					}
					// pvs is new for this item, so the list holds only this profile's interests.
					pvs.m_interests = getInterestValues(pvs.m_interests, profile.getProfileInterest()
							.getInterestInfoTypeList(), profileId);
					if (D.D)
					{
						Log.d(TAG, "got interestValues.size() = " + pvs.m_interests.size()
								+ " for profileId = " + profileId);
					}

					int interestCount = pvs.m_interests.size();
					ContentValues[] values = new ContentValues[interestCount];
					for (int i = 0; i < interestCount; i++)
					{
						values[i] = pvs.m_interests.get(i);
					}
					// Replaces all stored interests for the profile, leaving none when the message
					// has an interest block with no entries.
					if (updateInterestValues(profileId, values) > 0)
					{
						updated += 1;
					}
				}
				if (profile.hasWishList())
				{
					if (D.D)
					{
						Log.d(TAG, "processIncomingUpdates: wishList size = "
								+ profile.getWishList().getEanCount() + " for profileId = " + profileId);
					}
					// Merges EANs through updateWishListValues; a result of 0 adds nothing to
					// updated.
					if (updateWishListValues(profileId, profile.getWishList().getEanList()) > 0)
					{
						updated += 1;
					}
				}

				// The attributes update always runs, with empty values when none were parsed; a
				// zero row count reports the luid and skips the increment.
				if (pvs.m_attributes[0] == null)
				{
					pvs.m_attributes[0] = new ContentValues();
				}
				long rows = cr.update(Profiles.CONTENT_URI_SYNC_IN, pvs.m_attributes[0],
						"profileId=?",
						new String[] { String.valueOf(profileId) });

				if (rows <= 0)
				{
					Log.e(TAG, "Update of profile attributes failed !!!!!!!!!!!");

					reportLuidProcessingError(luid, SyncAction.UPDATE);
					continue;
				}
				updated += 1;
				if (D.D)
				{
					Log.d(TAG, "updated " + pvs.m_attributes[0].size() + " attributes");
				}
			}
			catch (InvalidProtocolBufferException e)
			{
				e.printStackTrace();
				// Data that cannot be parsed is reported as an UPDATE failure for the item's luid.
				reportLuidProcessingError(luid, SyncAction.UPDATE);
			}
		}

		if (updated > 0)
		{
			if (D.D)
			{
				Log.d(TAG, "processIncomingUpdates: updated = " + updated + " so setting category synced");
			}

			getSyncManager().setCategorySynced(SyncCategoryType.USERPROFILES.getNumber());
		}

		return true;
	}

	/**
	 * Deletes profile rows by luid after clearing their sync-manager data. If an item targets the
	 * profile in use, all application data is cleared and the method returns at once, leaving
	 * later items unprocessed and the category unmarked. Returns false if the resolver, manager or
	 * context is missing.
	 */
	@Override
	protected boolean processIncomingDeletes(List<SyncItem> items, boolean continuationRequired)
	{
		if (D.D)
		{
			Log.d(TAG, items.size() + " deleted items to process");
		}

		SyncManagerIface smgr = getSyncManager();
		ContentResolver cr = getContentResolver();
		Context context = getContext();
		if (cr == null || smgr == null || context == null)
		{
			Log.e(TAG, "processIncomingDeletes: " + "cr = " + cr + " syncManager = "
					+ smgr + " context = " + context + " - ABORTING !!!!!!!!!!!!!!!");

			return false;
		}

		String currentProfileLuid = null;
		Profile currProfile = null;

		try
		{
			// If loading the current profile throws, the master profile's luid is used for the
			// current-profile check instead.
			currProfile = Profile.loadCurrentProfileBlocking(getContext());
		}
		catch (Exception e)
		{
			currProfile = Profile.loadMasterProfile(getContext());
		}

		if (currProfile != null)
		{
			currentProfileLuid = currProfile.getLuid();
			// Only the luid is needed, so the backing cursor is closed right away.
			currProfile.closeBackingCursor();
		}

		long deleted = 0;
		long profileId;
		for (SyncItem item : items)
		{
			String luid = item.getLuid();
			profileId = item.getProfileId();

			if (currentProfileLuid != null && currentProfileLuid.equals(luid))
			{
				/*
				 * current profile is being deleted, so clear all data and trigger OOBE
				 */
				if (D.D)
				{
					Log.d(TAG, "processIncomingDeletes: " + "Current profile is being deleted, trigger Oobe");
				}

				NookApplication.clearApplicationDataAndLaunchOobe(context);
				return true;
			}

			if (D.D)
			{
				Log.d(TAG, "processIncomingDeletes: deleting profile, " + "luid = " + luid + ", profile ID = " + profileId);
			}

			// A non-positive id from the cloud is replaced by the luid parsed as an int, e.g. luid
			// "17" gives 17; a non-numeric luid keeps the original id, and removeProfileData still
			// runs with it.
			if (profileId <= 0)
			{
				Log.w(TAG, "processIncomingDeletes: Invalid profile ID from cloud, ID = " + profileId);
				Log.i(TAG, "processIncomingDeletes: Replace profileId to luid = " + luid);
				try
				{
					profileId = Integer.parseInt(luid);
				}
				catch (NumberFormatException e)
				{
					Log.e(TAG, "processIncomingDeletes", e);
				}
			}
			smgr.removeProfileData(profileId);

			// Row deletion matches on luid, not profileId, so it does not depend on the id
			// recovery above.
			long rows = cr.delete(Profiles.CONTENT_URI_SYNC_IN, "luid=?",
					new String[] { String.valueOf(luid) });

			if (rows <= 0)
			{
				Log.e(TAG, "processIncomingDeletes: Could not delete profile " + "for luid = " + luid);
			}
			else
			{
				deleted += 1;

				if (D.D)
				{
					Log.d(TAG, "Deleted profile, " + "luid = " + luid + " profile ID = " + profileId);
				}
			}
		}

		if (deleted > 0)
		{
			if (D.D)
			{
				Log.d(TAG, "processIncomingDeletes: No. rows deleted: " + deleted);
			}

			getSyncManager().setCategorySynced(SyncCategoryType.USERPROFILES.getNumber());
		}

		return true;
	}

	/**
	 * Conflicts are settled by applying the incoming version exactly as an update.
	 */
	@Override
	protected boolean processIncomingConflicts(List<SyncItem> items, boolean continuationRequired)
	{
		return processIncomingUpdates(items, continuationRequired);
	}

	/**
	 * For each acknowledged delete, clears sync-manager data and then deletes the matching row
	 * through the ack URI. Each luid must be a decimal long, because Long.valueOf throws
	 * NumberFormatException otherwise and that ends the method.
	 */
	@Override
	public void processDeleteAcks(List<String> luids)
	{
		ContentResolver cr = getContentResolver();
		if (cr == null)
		{
			Log.e(TAG, "processDeleteAcks: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");

			return;
		}

		if (D.D)
		{
			Log.d(TAG, "processDeleteAcks: acks size = " + luids.size());
		}
		for (String id : luids)
		{
			getSyncManager().removeProfileData(Long.valueOf(id));

			if (D.D)
			{
				Log.d(TAG, "calling provider to delete for luid = " + id);
			}

			long rows = cr.delete(Profiles.CONTENT_URI_SYNC_ACK, "luid=?",
					new String[] { id });

			if (rows <= 0)
			{
				Log.e(TAG, "processDeleteAcks: " + " delete failed for luid = " + id + " !!!!!!!!!!!!!!!");
			}
		}
	}

	/**
	 * Handles conflict acks exactly like success acks, then raises the flag returned by
	 * isConflictAcks; only setConflictAcks lowers it again.
	 */
	@Override
	public void processConflictAcks(List<String> luids)
	{
		Log.d(TAG, "processConflictAcks received for USERPROFILE sync request");

		processSuccessAcks(luids);

		k_conflictAcks = true;
	}

	/**
	 * Builds one SyncItem per row of the outgoing-updates query, keyed by the row's luid, whose
	 * data is an AccountProfileV1 with profile info, interests and, if live EANs exist, a
	 * wishlist. Returns null rather than an empty list when the resolver or cursor is missing or
	 * the cursor has no rows. The row count is added to the usage statistics counter before any
	 * item is built.
	 */
	@Override
	public List<Builder> gatherOutgoingUpdates()
	{
		List<Builder> gatherOutgoingUpdates = null;

		ContentResolver cr = getContentResolver();
		if (cr == null)
		{
			Log.e(TAG, "gatherOutgoingUpdates: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");

			return gatherOutgoingUpdates;
		}

		if (D.D)
		{
			Log.d(TAG, "gatherOutgoingUpdates called");
		}

		Cursor c = null;
		try
		{
			// Each row is read by column name: profileId and luid here, and every attribute column
			// in buildProfileInfo.
			c = getContentResolver().query(Profiles.CONTENT_URI_SYNC_OUT_UPDATES, null, null, null, null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "## gatherOutgoingUpdates() failed for profiles", e);
		}
		if (c == null)
		{
			Log.e(TAG, "gatherOutgoingUpdates: cursor for CONTENT_URI is null " + "- no items to update !!!!!!!!!!!!!!!!!!!");
			return null;
		}
		int count = c.getCount();
		// localytics
		LocalyticsUtils.getInstance().syncData.profileCount += count;
		if (count != 0)
		{
			// valid stops the loop if cursor movement fails early; moveToNext is not called after
			// the last row.
			boolean valid = c.moveToFirst();
			for (int i = 0; i < count; i++)
			{
				if (!valid)
				{
					break;
				}

				if (D.D)
				{
					Log.d(TAG, "gatherOutgoingUpdates: " + "gotItem: count = " + count + " index = " + i);
				}

				int profileIdIndex = c.getColumnIndex("profileId");
				long profileId = c.getLong(profileIdIndex);

				int luidIndex = c.getColumnIndex("luid");
				String luid = c.getString(luidIndex);

				AccountProfileV1.Builder profile = AccountProfileV1.newBuilder();
				profile.setProfileid(profileId);

				if (D.D)
				{
					Log.d(TAG, "gatherOutgoingUpdates: " + "found item with "
							+ "luid = " + luid + " profileId = " + profileId);
				}

				// Attributes come from the current row of c, while buildProfileInfo queries
				// permissions and preferences itself.
				AccountProfileInfoV1.Builder profileInfo = buildProfileInfo(c, profileId);
				profile.setProfileInfo(profileInfo);

				AccountProfileInterestInfoV1.Builder profileInterests = buildProfileInterests(profileId);
				// buildProfileInterests always returns a builder, so an interest block, possibly
				// empty, is always set.
				if (profileInterests != null)
				{
					profile.setProfileInterest(profileInterests);
				}

				// buildWishList returns null when there are no live rows, which leaves the
				// wishlist field unset.
				WishListV1.Builder wishList = buildWishList(profileId);
				if (wishList != null)
				{
					profile.setWishList(wishList);
				}

				if (D.D)
				{
					Log.d(TAG, "gatherOutgoingUpdates: "
							+ "adding sync item for profile with " + "profileId = " + profileId);
				}

				if (gatherOutgoingUpdates == null)
				{
					gatherOutgoingUpdates = new ArrayList<Builder>();
				}

				SyncItem.Builder item = SyncItem.newBuilder();
				item.setLuid(luid);
				item.setData(profile.build().toByteString());

				gatherOutgoingUpdates.add(item);
				if (i < count - 1)
				{
					valid = c.moveToNext();
				}
			}
		}
		else
		{
			if (D.D)
			{
				Log.d(TAG, "gatherOutgoingUpdates: cursor count for " + "Profiles.CONTENT_URI = 0");
			}
			// The cursor is closed before the empty-result return as well as after the loop.
			c.close();
			return null;
		}
		c.close();

		return gatherOutgoingUpdates;
	}

	/**
	 * This adapter sends no outgoing adds; profiles go out only as updates and deletes.
	 */
	@Override
	public List<Builder> gatherOutgoingAdds()
	{
		return null;
	}

	/**
	 * Turns the luid of each row from the outgoing-deletes query into a SyncItem with no data.
	 * Returns null on a missing resolver, a failed query or an empty cursor, and adds the row
	 * count to the usage statistics counter.
	 */
	@Override
	public List<Builder> gatherOutgoingDeletes()
	{
		List<Builder> items;

		ContentResolver cr = getContentResolver();
		if (cr == null)
		{
			Log.e(TAG, "gatherOutgoingDeletes: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");

			return null;
		}

		if (D.D)
		{
			Log.d(TAG, "gatherOutgoingDeletes called");
		}

		Cursor c = null;
		try
		{
			// Only the luid column is projected, which is why it is read below as column 0.
			c = getContentResolver().query(Profiles.CONTENT_URI_SYNC_OUT_DELETES,
					new String[] { "luid" }, null, null, null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "## gatherOutgoingUpdates() failed for profiles", e);
		}
		if (c == null)
		{
			return null;
		}
		int count = c.getCount();
		// localytics
		LocalyticsUtils.getInstance().syncData.profileCount += count;
		if (count != 0)
		{
			boolean valid = c.moveToFirst();
			items = new ArrayList<Builder>(c.getCount());
			for (int i = 0; i < count; i++)
			{
				if (!valid)
				{
					break;
				}

				if (D.D)
				{
					Log.d(TAG, "gatherOutgoingDeletes: " + "gotItem: count = " + count + " index = " + i);
				}

				SyncItem.Builder item = SyncItem.newBuilder();
				item.setLuid(c.getString(0));
				items.add(item);
				if (i < count - 1)
				{
					valid = c.moveToNext();
				}
			}
		}
		else
		{
			c.close();

			if (D.D)
			{
				Log.d(TAG, "gatherOutgoingDeletes - no items to be deleted");
			}

			return null;
		}

		c.close();

		if (D.D)
		{
			Log.d(TAG, "gatherOutgoingDeletes: items size = " + items.size());
		}

		return items;
	}

	/**
	 * Performs only the resolver check; no rows are changed here.
	 */
	@Override
	public void removeAllLocalData()
	{
		ContentResolver cr = getContentResolver();
		if (cr == null)
		{
			Log.e(TAG, "removeAllLocalData: " + " CR is null - ABORTING !!!!!!!!!!!!!!!");

			return;
		}
	}

	/**
	 * Supplies the acknowledged-sync URI, the same one processDeleteAcks deletes from.
	 */
	@Override
	protected Uri getSyncAckUri()
	{
		return Profiles.CONTENT_URI_SYNC_ACK;
	}

	/**
	 * Sorts info entries by type into attribute, permission and preference values, writes them
	 * into slot index of pvs and returns that same pvs. Entries of other types and keys missing
	 * from the maps are dropped, and a later entry with the same key overwrites an earlier one.
	 * Each non-null group gets profileId, and attributes also get luid. A group with no known
	 * entries leaves its slot untouched, so callers test it for null.
	 */
	private ProfileValues getProfileValues(ProfileValues pvs, int index, List<ProfileInfoTypeV1> infoList, String luid,
			long profileId)
	{
		if (D.D)
		{
			Log.d(TAG, "getProfileValues called for profileId = " + profileId);
		}

		int size = infoList.size();
		if (infoList != null && size > 0)
		{
			if (D.D)
			{
				Log.d(TAG, "getProfileValues : info list size = " + size);
			}

			ContentValues attValue = null;
			ContentValues permValue = null;
			ContentValues prefValue = null;
			for (int i = 0; i < size; i++)
			{
				ProfileInfoTypeV1 info = infoList.get(i);

				if (D.D)
				{
					Log.d(TAG, "getProfileValues : got profile info type = " + info.getType()
							+ " key = " + info.getKey());
				}

				String type = info.getType();
				if (type.equals("baseAttributes"))
				{
					attValue = getProfileAttributeValue(attValue, info.getKey(), info.getValue());
				}
				else if (type.equals("permissions"))
				{
					permValue = getProfilePermissionValue(permValue, info.getKey(), info.getValue());
				}
				else if (type.equals("preferences"))
				{
					prefValue = getProfilePreferencesValue(prefValue, info.getKey(), info.getValue());
				}
			}
			if (permValue != null)
			{
				permValue.put("profileId", profileId);
				pvs.m_permissions[index] = permValue;
			}

			if (prefValue != null)
			{
				prefValue.put("profileId", profileId);
				pvs.m_preferences[index] = prefValue;

				// Example: a preference entry avatar="3" is stored as avatarId "3", read back here
				// as 3 and turned into a built-in drawable URI; a null URI adds nothing.
				Integer avatarPropertyId = prefValue.getAsInteger("avatarId");
				if (avatarPropertyId != null)
				{
					String avatarUri = Profile.getBuiltInAvatarDrawableUri(avatarPropertyId);
					if (avatarUri != null)
					{
						if (attValue == null)
						{
							attValue = new ContentValues();
						}

						attValue.put("avatarLocalUrl", avatarUri);
					}
				}
			}

			if (attValue != null)
			{
				attValue.put("profileId", profileId);
				attValue.put("luid", luid);
				pvs.m_attributes[index] = attValue;
			}
		}

		return pvs;
	}

	/**
	 * Values keep the raw strings from the message, and conversion is left to readers such as
	 * getAsInteger. The ContentValues is created on the first known key, so null is returned until
	 * one is found.
	 */
	private ContentValues getProfileAttributeValue(ContentValues values, String key, String value)
	{
		String column = s_attributeColumnMap.get(key);
		if (column != null)
		{
			if (values == null)
			{
				values = new ContentValues();
			}

			values.put(column, value);
		}
		else
		{
			if (D.D)
			{
				Log.d(TAG, "getProfileAttributeValue : " + "got unknown info key = " + key
						+ " ignoring");
			}
		}

		return values;
	}

	/**
	 * Same lazy creation and raw-string storage as the attribute variant, using the permission
	 * map.
	 */
	private ContentValues getProfilePermissionValue(ContentValues values, String key, String value)
	{
		String column = s_permissionTypeColumnMap.get(key);
		if (column != null)
		{
			if (D.D)
			{
				Log.d(TAG, "getProfilePermissionValue : got unknown permission key = " + key
						+ " column " + column + " value " + value);
			}

			if (values == null)
			{
				values = new ContentValues();
			}
			values.put(column, value);
		}
		else
		{
			if (D.D)
			{
				Log.d(TAG, "getProfilePermissionValue : got unknown permission key = "
						+ key + " ignoring");
			}
		}

		return values;
	}

	/**
	 * Same lazy creation and raw-string storage, using the preference map.
	 */
	private ContentValues getProfilePreferencesValue(ContentValues values, String key, String value)
	{
		String column = s_perferenceKeyColumnMap.get(key);
		if (column != null)
		{
			if (values == null)
			{
				values = new ContentValues();
			}
			values.put(column, value);
		}
		else
		{
			if (D.D)
			{
				Log.d(TAG, "getProfilePreferencesValue : got unknown preference key = "
						+ key + " ignoring");
			}
		}

		return values;
	}

	/**
	 * Appends one row per interest to the given list and returns that same list, so rows from
	 * earlier calls are kept.
	 */
	private ArrayList<ContentValues> getInterestValues(ArrayList<ContentValues> values,
			List<InterestInfoTypeV1> interestInfo, long profileId)
	{
		if (D.D)
		{
			Log.d(TAG, "getInterestValues called: profileId = " + profileId + " with list size = "
					+ interestInfo.size());
		}
		for (InterestInfoTypeV1 info : interestInfo)
		{
			ContentValues value = new ContentValues();
			value.put("interestID", info.getId());
			value.put("title", info.getTitle());
			value.put("description", info.getDescription());
			value.put("imageURL", info.getImageUrl());
			value.put("profileId", profileId);

			values.add(value);
		}

		return values;
	}

	/**
	 * Merges incoming EANs with local state: live rows (markForDeletion 0) are deleted, EANs of
	 * rows still marked 1 are dropped from the incoming set, and the rest are bulk-inserted as
	 * live rows. Example: incoming {A, B, C} with a marked row for A inserts B and C and returns
	 * 2. Duplicate EANs collapse in the HashSet, and nothing is inserted when the set ends up
	 * empty.
	 */
	private int updateWishListValues(long profileId, List<String> eans)
	{
		ContentResolver cr = getContentResolver();
		int deleted = cr.delete(Profiles.CONTENT_URI_WISHLIST, "profileId=? AND markForDeletion=?",
				new String[] { String.valueOf(profileId), "0" });

		if (D.D)
		{
			Log.d(TAG, "updateWishListValues: removed items for " + "profileId = " + profileId
					+ " deleted = " + deleted);
		}

		Cursor c = cr.query(Profiles.CONTENT_URI_WISHLIST, new String[] { "ean" },
				"profileId=? AND markForDeletion=?",
				new String[] { String.valueOf(profileId), "1" }, null);

		HashSet<String> set = new HashSet<String>(eans);
		if (c != null && c.moveToFirst())
		{
			int eanIdx = c.getColumnIndex("ean");
			do
			{
				String ean = c.getString(eanIdx);

				set.remove(ean);
			}
			while (c.moveToNext());
		}
		if(c!=null)
		{
			c.close();
		}
		int count = set.size();
		if (count == 0)
		{
			return 0;
		}

		ContentValues[] values = new ContentValues[count];
		int index = 0;
		for (String ean : set)
		{
			ContentValues value = new ContentValues();

			if (D.D)
			{
				Log.d(TAG, "updateWishListValues to add ean = " + ean);
			}

			value.put("ean", ean);
			value.put("profileId", profileId);
			value.put("markForDeletion", 0);
			values[index] = value;
			index += 1;
		}

		int inserted = getContentResolver().bulkInsert(Profiles.CONTENT_URI_WISHLIST, values);
		if (D.D)
		{
			Log.d(TAG, "storeWishListValues: inserted wish list eans = " + inserted);
		}
		return inserted;
	}

	/**
	 * Replace-all: deletes every interest row of the profile, then bulk-inserts the new set and
	 * returns the insert count; an empty array leaves the profile with no interests.
	 */
	private int updateInterestValues(long profileId, ContentValues[] values)
	{
		ContentResolver cr = getContentResolver();
		int deleted = cr.delete(Profiles.CONTENT_URI_INTERESTS, "profileId=?",
				new String[] { String.valueOf(profileId) });

		if (D.D)
		{
			Log.d(TAG, "updateInterestValues: removed items for " + "profileId = " + profileId
					+ " deleted = " + deleted);
		}

		int inserted = getContentResolver().bulkInsert(Profiles.CONTENT_URI_INTERESTS, values);
		if (D.D)
		{
			Log.d(TAG, "updateInterestValues: " + "inserted interest values = " + inserted);
		}
		return inserted;
	}

	/**
	 * Builds the info list from the attribute columns of the current row of c and from the first
	 * row of the permission and preference tables for profileId. Each non-null column becomes an
	 * entry typed baseAttributes, permissions or preferences under its message key, e.g. column
	 * type goes out as key profileType. Query failures are logged and whatever was gathered is
	 * returned. HashMap iteration leaves entry order unspecified.
	 */
	private AccountProfileInfoV1.Builder buildProfileInfo(Cursor c, long profileId)
	{
		if (D.D)
		{
			Log.d(TAG, "buildProfileInfo called for profileId = " + profileId);
		}

		AccountProfileInfoV1.Builder profileVersion = AccountProfileInfoV1.newBuilder();
		// add the attributes
		for (Map.Entry<String, String> entry : s_attributeColumnMap.entrySet())
		{
			String column = entry.getValue();

			int dataIndex = c.getColumnIndex(column);
			String value = c.getString(dataIndex);

			if (D.D)
			{
				Log.d(TAG, "buildProfileInfo: db value for " + column + " is " + (value != null ? "set" : "null"));
			}

			if (value != null)
			{
				ProfileInfoTypeV1.Builder infoBuilder = ProfileInfoTypeV1.newBuilder();
				infoBuilder.setType("baseAttributes");
				infoBuilder.setKey(entry.getKey());
				infoBuilder.setValue(value);
				profileVersion.addProfileInfoType(infoBuilder);
			}
		}

		// The same variable is reused for both queries; each finally block closes its cursor
		// before the next query.
		Cursor cursor = null;
		try
		{
			cursor = getContentResolver().query(Profiles.CONTENT_URI_PERMISSIONS, null,
					"profileId=?",
					new String[] { String.valueOf(profileId) }, null);
			if (cursor == null)
			{
				Log.e(TAG, "buildProfileInfo: cursor for "
						+ "Profiles.CONTENT_URI_PERMISSIONS is null - !!!!!!!!!!!!!!!!!!!");
			}
			else
			{
				if (D.D)
				{
					Log.d(TAG, "buildProfileInfo: found cursor for " + "CONTENT_URI_PERMISSIONS"
							+ " cursor.count = " + cursor.getCount());
				}

				// Only the first row is read, on the basis that there is one permission row per
				// profileId.
				if ((cursor.getCount() > 0) && cursor.moveToFirst())
				{
					// add the permissions
					for (Map.Entry<String, String> entry : s_permissionTypeColumnMap.entrySet())
					{
						String column = entry.getValue();

						int dataIndex = cursor.getColumnIndex(column);
						String value = cursor.getString(dataIndex);

						if (D.D)
						{
							Log.d(TAG, "buildProfileInfo: db value for " + column + " = " + value);
						}

						if (value != null)
						{
							ProfileInfoTypeV1.Builder infoBuilder = ProfileInfoTypeV1.newBuilder();
							infoBuilder.setType("permissions");
							infoBuilder.setKey(entry.getKey());
							infoBuilder.setValue(value);
							profileVersion.addProfileInfoType(infoBuilder);
						}
					}
				}
				else
				{
					Log.e(TAG, "buildProfileInfo: permissionsCursor count = 0 or "
							+ "moveToFirst returned false !!!!!!!!!!!!!!!!!!!");
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "buildProfileInfo: query failed for Profiles.CONTENT_URI_PERMISSIONS", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		try
		{
			cursor = getContentResolver().query(Profiles.CONTENT_URI_PREFS, null,
					"profileId=?",
					new String[] { String.valueOf(profileId) }, null);
			if (cursor == null)
			{
				Log.e(TAG, "buildProfileInfo: cursor for "
						+ "Profiles.CONTENT_URI_PREFS is null - no items to "
						+ "update !!!!!!!!!!!!!!!!!!!");
			}
			else
			{
				if (D.D)
				{
					Log.d(TAG, "buildProfileInfo: found cursor for " + "CONTENT_URI_PREFS" + " cursor.count = "
							+ cursor.getCount());
				}

				// As with permissions, only the first preference row for the profile is sent.
				if ((cursor.getCount() > 0) && cursor.moveToFirst())
				{
					// add the preferences
					for (Map.Entry<String, String> entry : s_perferenceKeyColumnMap.entrySet())
					{
						String column = entry.getValue();

						int dataIndex = cursor.getColumnIndex(column);
						String value = cursor.getString(dataIndex);

						if (D.D)
						{
							Log.d(TAG, "buildProfileInfo: db value for " + column + " = " + value);
						}

						if (value != null)
						{
							ProfileInfoTypeV1.Builder infoBuilder = ProfileInfoTypeV1.newBuilder();
							infoBuilder.setType("preferences");
							infoBuilder.setKey(entry.getKey());
							infoBuilder.setValue(value);
							profileVersion.addProfileInfoType(infoBuilder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "buildProfileInfo: query failed for " + "Profiles.CONTENT_URI_PREFS", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return profileVersion;
	}

	/**
	 * Sends only interest ids; the locally stored title, description and image URL are not read.
	 * Returns the builder, possibly empty, even when the query fails.
	 */
	private AccountProfileInterestInfoV1.Builder buildProfileInterests(long profileId)
	{
		AccountProfileInterestInfoV1.Builder profileVersion = AccountProfileInterestInfoV1.newBuilder();
		String[] projection = new String[] { "interestID" };

		Cursor cursor = null;
		try
		{
			cursor = getContentResolver().query(Profiles.CONTENT_URI_INTERESTS, projection,
					"profileId=?", new String[] { String.valueOf(profileId) }, null);
			if (cursor == null)
			{
				Log.e(TAG, "buildProfileInterests: cursor for "
						+ "Profiles.CONTENT_URI_INTERESTS is null - no interests " + "will be added to update !!!!!!!!!!!!!!!!!!!");
			}
			else
			{
				if (D.D)
				{
					Log.d(TAG, "buildProfileInterests: found cursor for " + "CONTENT_URI_INTERESTS"
							+ " cursor.count = " + cursor.getCount());
				}

				int rows = cursor.getCount();
				boolean valid = cursor.moveToFirst();
				for (int i = 0; i < rows; i++)
				{
					if (!valid)
					{
						break;
					}

					InterestInfoTypeV1.Builder infoBuilder = InterestInfoTypeV1.newBuilder();
					// The projection holds only interestID, so column 0 is that id.
					String key = cursor.getString(0);

					if (D.D)
					{
						Log.d(TAG, "buildProfileInterests: " + "found interest with id = " + key + " index = "
								+ i + " count = " + rows);
					}

					infoBuilder.setId(key);

					profileVersion.addInterestInfoType(infoBuilder);
					if (i < rows - 1)
					{
						valid = cursor.moveToNext();
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "gatherOutgoingUpdates: query failed for " + "Profiles.CONTENT_URI_INTERESTS", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return profileVersion;
	}

	/**
	 * Collects live EANs (markForDeletion 0) for the profile; the builder is created on the first
	 * EAN, so an empty result returns null.
	 */
	private WishListV1.Builder buildWishList(long profileId)
	{
		if (D.D)
		{
			Log.d(TAG, "buildWishList: profileId = " + profileId);
		}
		WishListV1.Builder wishList = null;

		String[] projection = new String[] { "ean" };
		String selection = "profileId=? AND markForDeletion=?";
		String[] selectionArgs = new String[] { String.valueOf(profileId), "0" };

		Cursor c = getContentResolver().query(Profiles.CONTENT_URI_WISHLIST, projection, selection, selectionArgs,
				null);

		if (c != null)
		{
			if (D.D)
			{
				Log.d(TAG, "buildWishList: got cursor with count = " + c.getCount());
			}
			boolean valid = c.moveToFirst();
			while (valid)
			{
				String ean = c.getString(0);
				if (D.D)
				{
					Log.d(TAG, "buildWishList: got ean = " + ean);
				}

				if (wishList == null)
				{
					wishList = WishListV1.newBuilder();
				}
				wishList.addEan(ean);
				valid = c.moveToNext();
			}
			c.close();
		}
		else
		{
			Log.e(TAG,
					"null cursor for wishlist for profileId = " + profileId + " !!!!!!!!!!!!!!!!!!!!");
		}

		return wishList;
	}

	/**
	 * Defaults for a profile that arrived without permissions: type 2 gets every mapped permission
	 * column set to "false", and any other type gets only useBrowser "true" with no other
	 * permission column set.
	 */
	private ContentValues getDefaultPermissionValues(long profileId, int profileType)
	{
		ContentValues values = new ContentValues();

		if (D.D)
		{
			Log.d(TAG, "getDefaultPermissionValues: creating for profileId = " + profileId);
		}

		// type 2 is a dependent profile
		if (profileType == 2)
		{
			int count = 0;
			for (String column : s_permissionTypeColumnMap.values())
			{
				values.put(column, "false");
				count += 1;
			}
			if (D.D)
			{
				Log.d(TAG, "getDefaultPermissionValues: "
						+ "assigned dependent defaults for count = " + count);
			}
		}
		else
		{
			values.put("useBrowser", "true");
		}

		values.put("profileId", profileId);

		return values;
	}

	/**
	 * Defaults for preferences: type 2 gets every mapped preference column from the dependent map,
	 * where a column with no entry, such as unpickedTopics, is put as null; other types get only
	 * profileId.
	 */
	private ContentValues getDefaultPreferencesValues(long profileId, int profileType)
	{
		ContentValues values = new ContentValues();

		if (D.D)
		{
			Log.d(TAG, "getDefaultPermissionValues: creating for profileId = " + profileId);
		}

		// type 2 is a dependent profile
		if (profileType == 2)
		{
			int count = 0;
			for (String column : s_perferenceKeyColumnMap.values())
			{
				values.put(column, s_kidsProfileDefaultPerferencesColumnValueMap.get(column));
				count += 1;
			}
			if (D.D)
			{
				Log.d(TAG, "getDefaultPreferencesValues: " + "assigned dependent defaults for count = " + count);
			}
		}

		values.put("profileId", profileId);

		return values;
	}

	/**
	 * Reports the flag raised by processConflictAcks.
	 */
	@Override
	public boolean isConflictAcks()
	{
		return k_conflictAcks;
	}

	/**
	 * Lets callers set or clear the conflict-ack flag directly.
	 */
	public void setConflictAcks(boolean conflictAcks)
	{
		k_conflictAcks = conflictAcks;
	}
}

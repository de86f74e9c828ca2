/*
 * Lets a user review and change a profile's permissions, preferences and video-rating choices,
 * then saves them and recomputes the profile's entitlements. onCreate loads the profile, its
 * stored values and its entitled EANs on a background handler, then builds one checkable row or
 * rating tile per PermPref on the UI thread. Two maps keyed by PermPref hold the loaded state and
 * the user's current choices. Every toggle goes through updateCheckableView, which also shows or
 * hides dependent rows. Pressing the button writes the values per content URI and updates
 * entitlements in the background, then handleEntitlementsSet finishes or moves on to the
 * creation-done screen.
 */
package com.lorvoro.app.profiles;

import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.lorvoro.app.lib.R;
import com.lorvoro.library.common.EntitlementsHelper;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.styleutils.NookStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProfilePermissionsActivity extends Activity {
	
	final static private String TAG = ProfilePermissionsActivity.class.getSimpleName();
	
	/**
	 * Built in onCreate and used on the background handler in updateEntitlementsBlocking to turn
	 * media types and EANs into entitlement sets.
	 */
	private EntitlementsHelper mEntitlementsHelper;
	/**
	 * Set by handleEntitlementsSet, so onResume brings the main view back instead of leaving the
	 * working view shown.
	 */
	private boolean mUserCompleted;
	/**
	 * Read from the "profileId" extra; Long.MIN_VALUE is the fallback if no long value is found
	 * there.
	 */
	private long mProfileId;
	/**
	 * Filled on the UI thread after loading; during creation it decides which rating tiles start
	 * checked.
	 */
	private int mProfileAgeInYears;
	private String mProfileName;
	private ProfileBehavior mProfileBehavior;
	private ViewGroup mPermissionItemsGroup;
	/**
	 * Initial state of every PermPref in mPermPrefList, including rows hidden by feature checks;
	 * after a save it is replaced by the outgoing choices.
	 */
	private final Map<PermPref, Boolean> mChoiceMapIncoming = new HashMap<PermPref, Boolean>();
	/**
	 * Current choices, seeded from the incoming map and then updated by every updateCheckableView
	 * call. PermPref does not override equals or hashCode, so both maps key on the exact instance.
	 */
	private final Map<PermPref, Boolean> mChoiceMapOutgoing = new HashMap<PermPref, Boolean>();
	/**
	 * Maps a rating drawable to its accessibility string; handlePermsAndPrefsLoaded looks up every
	 * rating tile's drawable here, so each rating PermPref needs an entry.
	 */
	private final Map<Integer, Integer> mRatingNames = new HashMap<Integer, Integer>();
	private final ArrayList<PermPref> mPermPrefList = new ArrayList<PermPref>();
	{
		// The enum rows come first, so ENTITLE_VIDEOS is inflated, and its rating subgroup
		// created, before any rating tile below needs that subgroup.
		for (PermPrefInternational ppi : PermPrefInternational.values()) {
			mPermPrefList.add(ppi.info);
		}
		
		// The first argument is the minimum age in years for a tile to start checked when a
		// profile is created, e.g. 13 for PG13.
		mPermPrefList.add(new PermPref(0, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_rate_g, "entitleVideoRatedG"));
		mPermPrefList.add(new PermPref(10, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_rate_pg, "entitleVideoRatedPG"));
		mPermPrefList.add(new PermPref(13, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_rate_pg13, "entitleVideoRatedPG13"));
		mPermPrefList.add(new PermPref(0, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_rate_tvy, "entitleVideoRatedTVY"));
		mPermPrefList.add(new PermPref(7, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_rate_tvy7, "entitleVideoRatedTVY7"));
		mPermPrefList.add(new PermPref(7, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_rate_tvg, "entitleVideoRatedTVG"));
		mPermPrefList.add(new PermPref(14, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_rate_tv14, "entitleVideoRatedTV14"));
		
		mRatingNames.put(R.drawable.bn_ic_profile_kids_rate_g, R.string.profile_rate_accessibility_g);
		mRatingNames.put(R.drawable.bn_ic_profile_kids_rate_pg, R.string.profile_rate_accessibility_pg);
		mRatingNames.put(R.drawable.bn_ic_profile_kids_rate_pg13, R.string.profile_rate_accessibility_pg13);
		mRatingNames.put(R.drawable.bn_ic_profile_kids_rate_tvy, R.string.profile_rate_accessibility_tvy);
		mRatingNames.put(R.drawable.bn_ic_profile_kids_rate_tvy7, R.string.profile_rate_accessibility_tvy7);
		mRatingNames.put(R.drawable.bn_ic_profile_kids_rate_tvg, R.string.profile_rate_accessibility_tvg);
		mRatingNames.put(R.drawable.bn_ic_profile_kids_rate_tv14, R.string.profile_rate_accessibility_tv14);
	}
	
	/**
	 * Parent PermPref to the views that are visible only while the parent is checked: the
	 * PASSWORD_PROTECT_PURCHASES and KID_SAFE_SHOP rows under SHOP, and the rating subgroup under
	 * ENTITLE_VIDEOS.
	 */
	private Map<PermPref, Set<View>> mParentToChildViewsMap = new HashMap<PermPref, Set<View>>();

	/**
	 * Registered only for the span of an entitlement insert in updateEntitlementsBlocking.
	 */
	private final IntentFilter mEntitlementsAddedFilter = new IntentFilter("com.bn.nook.intent.action.add.entitlements.done");
	private final BroadcastReceiver mEntitlementsAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context theContext, Intent theIntent) {
			// A receiver registered without a handler runs on the main thread, so the UI work in
			// handleEntitlementsSet is done there.
			handleEntitlementsSet();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEntitlementsHelper = new EntitlementsHelper(this, new LibraryDao(this, false));
		
		// Apply the Nook style to this activity.
		NookStyle.apply(this);

		setContentView(R.layout.profile_normal_screen);
		
		
		Space headerSpace = (Space) this.findViewById(R.id.header_space);
		headerSpace.setVisibility(View.VISIBLE);
		// Have the "working" and "main" views instantly ready.
		mProfileBehavior = new ProfileBehavior(this,
				ProfileBehavior.ScreenType.FULL_SCREEN,
				R.layout.profile_permissions_layout);
		
		if (!mProfileBehavior.inOobe()) {
			

			// Ensure the action bar is shown with the title for the current use-case.
			ActionBar actionBar = getActionBar(); 
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				// Creation and editing share this screen; here only the title differs.
				if (mProfileBehavior.isCreation()) {
					actionBar.setTitle(R.string.add_child_profile);
				} else {
					actionBar.setTitle(R.string.set_permissions);
				}
			}
		} else {
			// No action bar during OOBE.
			getActionBar().hide();
		}
		
		// Make sure we're ready for some action!
		mProfileBehavior.switchToWorkingView();
		
		// Determine the profile we are manipulating.
		Intent intent = getIntent();
		ProfileBehavior.throwIfMissingExtras(intent, "profileId");
		mProfileId = intent.getLongExtra("profileId", Long.MIN_VALUE);
		
		// Collect our item container.
		mPermissionItemsGroup = (ViewGroup) ProfilePermissionsActivity.this.findViewById(R.id.permission_items_group);
		
		// On a background thread, gather the information needed to build up the screen.
		// This info will be handed to the UI thread once we are complete.
		mProfileBehavior.postOnBgHandler(new Runnable() {
			@Override
			public void run() {
				
				// Load up profile first name and age, which are informative pieces for building the UI.
				Profile profile = Profile.loadProfileBlocking(ProfilePermissionsActivity.this, mProfileId);
				// Name and age are copied out before closeBackingCursor, so the UI runnable never
				// touches the closed profile.
				final String firstName = profile.getFirstName();
				final int ageInYears = profile.getAgeInYears();
				profile.closeBackingCursor();
				
				// Do we have permissions to load (will be null if this is a "creation" use-case).
				final Profile.PermissionsAndPreferences incomingPermsAndPrefs = 
						(mProfileBehavior.isCreation()?
								null:
									Profile.loadPermsAndPrefsBlocking(ProfilePermissionsActivity.this, mProfileId));
				
				// Load up all of the EANs that this user is entitled to.
				final Set<String> entitledAppEans = loadEntitledAppEans();
				
				// Now - back to the main thread to process, at which time we need to do these simple main-thread operations.
				mProfileBehavior.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// remember the info we need (age makes our choices smarter for kids)
						mProfileAgeInYears = ageInYears;
						mProfileName = firstName;
						
						// name the button for the current screen phase.
						Button ok = (Button) ProfilePermissionsActivity.this.findViewById(R.id.middle_button);
						// Creation continues to a further step, so the button takes the next
						// label; editing ends here with the done label.
						int buttonMessageId = mProfileBehavior.isCreation()?R.string.next:R.string.done_msg;
						ok.setText(buttonMessageId);
						ok.setVisibility(View.VISIBLE);
						// The listener is attached only after loading, so a save cannot start
						// before the choice maps are filled.
						ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								finishPermsAndPrefsChosen();
							}
						});
						
						// name the screen for the current phase.
						mProfileBehavior.setTitle(getString(R.string.perm_subtitle, firstName.toUpperCase()));
	
						// show the main view, into which the permission widgets are loaded.
						mProfileBehavior.switchToMainView();
						
						// now handle all of the information we've gathered.
						handlePermsAndPrefsLoaded(incomingPermsAndPrefs, entitledAppEans);
						
						// enable the cool animations when we move stuff around in there.
						mPermissionItemsGroup.setLayoutTransition(new LayoutTransition());
					}
				});
			}
		});
	}
	
	/**
	 * Collects the EAN of every PermPref that has one and asks Entitlements which of them this
	 * profile already holds. An empty cursor yields an empty set. It runs on the background
	 * handler, and the result feeds isInitiallySet for EAN-only rows.
	 */
	private Set<String> loadEntitledAppEans() {
		Log.d(TAG, "loadEntitledAppEans");
		ArrayList<String> listAppEans = new ArrayList<String>();
		for (PermPref pp : mPermPrefList) {
			if (pp.ean != null) {
				listAppEans.add(pp.ean);
			}
		}
		Set<String> entitledAppEans = new HashSet<String>();
		Cursor cursor = Entitlements.queryEntitlementsByProfilesAndEans(getContentResolver(), mProfileId, listAppEans);
		if (cursor.moveToFirst()) {
			final int eanIndex = cursor.getColumnIndex("ean");
			do {
				String ean = cursor.getString(eanIndex);
				entitledAppEans.add(ean);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return entitledAppEans;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// If we've completed setting up permissions already,
		// re-enable the UI when we come back.
		if (mUserCompleted) {
			// Reached only after a save; while loading or saving, the working view stays up.
			mProfileBehavior.switchToMainView();
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver may still be registered if the screen goes before the broadcast arrives.
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException.
			// That exception is swallowed here and in handleEntitlementsSet, because either path
			// may have unregistered it first.
			unregisterReceiver(mEntitlementsAddedReceiver);
		} catch (Exception e) {}
		super.onDestroy();
	}

	/**
	 * Builds the widgets in mPermPrefList order and records each initial value in
	 * mChoiceMapIncoming, even when its row is not shown. It must run on the UI thread after
	 * mProfileAgeInYears is set.
	 */
	private void handlePermsAndPrefsLoaded(Profile.PermissionsAndPreferences incomingPermsPrefs, Set<String> entitledAppEans) {
		Log.d(TAG, "handlePermsAndPrefsLoaded");
		
		// Do all of our inflating!
		LinearLayout videoRatingGroup = null;
		// Order matters: setupCheckableView writes each parent's choice to mChoiceMapOutgoing
		// before its children are inflated, since setInitialChildVisibility reads that entry.
		for (PermPref pp : mPermPrefList) {
			boolean settingIsSet = isInitiallySet(incomingPermsPrefs, entitledAppEans, mProfileAgeInYears, pp);
			mChoiceMapIncoming.put(pp, settingIsSet);
			if (pp.isVideoRatingChoice()) {
				// videoRatingGroup was set when ENTITLE_VIDEOS was inflated earlier in this loop;
				// weight 1 shares the row width evenly among the tiles.
				View childView = inflateAndAdd(R.layout.profile_permission_rating_item_layout, videoRatingGroup);
				((LinearLayout.LayoutParams)childView.getLayoutParams()).weight = 1.0f;
				
				ImageView ratingImage = (ImageView)childView.findViewById(R.id.rating_image);
				ratingImage.setImageResource(pp.drawableId);
				
				// setupCheckableView runs before the tag is set, so its first update skips the
				// description; the description is set directly just below.
				setupCheckableView(childView, pp, settingIsSet);
				
				String rating = getString(mRatingNames.get(pp.drawableId));
				String ratingContentDescription = getString(settingIsSet?R.string.rating_accessibility_checked:R.string.rating_accessibility_not_checked, rating);
				childView.setContentDescription(ratingContentDescription);
				// The tag holds the readable rating name, which updateCheckableView uses to
				// refresh the description on each toggle; standard rows carry no tag.
				childView.setTag(rating);

			} else {
				// Sideloaded content needs feature 256, apps and games need feature 4.
				if (   (  pp != PermPrefInternational.VIEW_SIDELOADED.info
						|| NookApplication.hasFeature(256)
						)
					&& (  
							   pp != PermPrefInternational.ENTITLE_APPS.info
							&& pp != PermPrefInternational.ENTITLE_GAMES.info
							|| NookApplication.hasFeature(4)
							)
					) {
					// A row skipped by the feature check still has its initial value in both maps,
					// so it is saved unchanged.
					View childView = inflateAndAddStandardPermPref(pp);
					setupCheckableView(childView, pp, settingIsSet);

					if (pp == PermPrefInternational.ENTITLE_VIDEOS.info) {
						// The rating subgroup is itself a child of ENTITLE_VIDEOS, so unchecking
						// videos hides all rating tiles at once.
						View videoRatingReplacementGroup = inflateAndAdd(R.layout.profile_permission_video_subgroup_item_layout, mPermissionItemsGroup);
						videoRatingGroup = (LinearLayout) videoRatingReplacementGroup.findViewById(R.id.video_rating_group);
						addChildViewToMap(pp, videoRatingReplacementGroup);
					}
				}
			}
		}
		
		// Start the outgoing choices from the initial settings; user changes are
		// recorded on top of them.
		mChoiceMapOutgoing.putAll(mChoiceMapIncoming);
	}

	/**
	 * Inflates a row with an icon and an HTML-formatted label into the main group. It registers
	 * the row under its parent PermPref, if any, which also sets its initial visibility.
	 */
	private View inflateAndAddStandardPermPref(PermPref pp) {
		Log.d(TAG, "inflateAndAddStandardPermPref");
		View childView = inflateAndAdd(R.layout.profile_permission_item_layout, mPermissionItemsGroup);

		ImageView image = (ImageView)childView.findViewById(R.id.permission_icon);
		TextView text = (TextView)childView.findViewById(R.id.permission_text);
		
		image.setImageResource(pp.drawableId);
		text.setText(Html.fromHtml(this.getString(pp.stringId)));
		
		addChildViewToMap(pp.getParentPermPref(), childView);
		return childView;
	}

	/**
	 * A null parent means the view is always visible, so nothing is recorded.
	 */
	private void addChildViewToMap(PermPref parentPermPref, View childView) {
		Log.d(TAG, "addChildViewToMap");
		if (parentPermPref != null) {
			Set<View> childSet = mParentToChildViewsMap.get(parentPermPref);
			if (childSet == null) {
				childSet = new HashSet<View>();
				mParentToChildViewsMap.put(parentPermPref, childSet);
			}
			childSet.add(childView);
			setInitialChildVisibility(childView, parentPermPref);
		}
	}

	/**
	 * The CheckBox is made non-clickable so taps land on the whole row. The row's activated state
	 * is the source of truth, and the CheckBox only mirrors it.
	 */
	private void setupCheckableView(final View permissionView, final PermPref ppi, boolean isActivated) {
		Log.d(TAG, "setupCheckableView");
		final CheckBox permCheck = (CheckBox) permissionView.findViewById(R.id.permission_checkbox);
		if (permCheck != null) {
			permCheck.setClickable(false);
		}
		
		updateCheckableView(permissionView, permCheck, ppi, isActivated);

		permissionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The view's activated flag is the current state, so a tap asks for its opposite.
				boolean newIsChecked = !view.isActivated();
				
				Pair<Integer, Integer> popOverTitleMsgIds = (newIsChecked? 
																ppi.getPopOverTitleMsgOnChecked(): 
																	ppi.getPopOverTitleMsgOnUnchecked());
				// Only PASSWORD_PROTECT_PURCHASES and KID_SAFE_SHOP define a pop-over, and only
				// for unchecking; the title string takes the profile name as its argument.
				if (popOverTitleMsgIds != null) {
					final boolean checked = newIsChecked;
					
					new AlertDialog.Builder(ProfilePermissionsActivity.this)
					.setTitle(
							ProfilePermissionsActivity.this.getString(
									popOverTitleMsgIds.first,
									mProfileName))
									.setMessage(popOverTitleMsgIds.second)
									.setNegativeButton(R.string.allow, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The allow button, set as the negative button, is the
											// one that applies the change.
											updateCheckableView(permissionView, permCheck, ppi, checked);
											dialog.dismiss();
										}
									})
									.setPositiveButton(R.string.dont_allow, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Dismissing without an update keeps both the view and
											// mChoiceMapOutgoing at the old value.
											dialog.dismiss();
										}
									})
									.show();
				} else {
					// Simply handle the new checked state immediately.
					updateCheckableView(permissionView, permCheck, ppi, newIsChecked);
				}
			}
		});
	}

	/**
	 * The single place where a choice changes: it toggles child visibility, the activated flag and
	 * CheckBox, and the rating description, then records the value in mChoiceMapOutgoing.
	 */
	private void updateCheckableView(View permissionView, final CheckBox permCheck, final PermPref ppi, boolean isActivated) {
		Log.d(TAG, "updateCheckableView");
		Set<View> childrenViews = mParentToChildViewsMap.get(ppi);
		if (childrenViews != null) {
			for (View childView: childrenViews) {
				// GONE rather than INVISIBLE collapses the space, which the layout transition then
				// animates.
				childView.setVisibility(isActivated?View.VISIBLE:View.GONE);
			}
		}
		
		permissionView.setActivated(isActivated);
		if (permCheck != null) {
			permCheck.setChecked(isActivated);
		}
		
		String rating = (String) permissionView.getTag();
		if (rating != null) {
			String ratingContentDescription = getString(isActivated?R.string.rating_accessibility_checked:R.string.rating_accessibility_not_checked, rating);
			permissionView.setContentDescription(ratingContentDescription);
		}
		
		mChoiceMapOutgoing.put(ppi, isActivated);
	}

	/**
	 * Reads the parent's outgoing value, which setupCheckableView has already recorded; the parent
	 * must be set up first, since the entry is unboxed.
	 */
	private void setInitialChildVisibility(View childView, PermPref parentPermPref) {
		Log.d(TAG, "setInitialChildVisibility");
		if (parentPermPref != null) {
			boolean activated = mChoiceMapOutgoing.get(parentPermPref);
			childView.setVisibility(activated?View.VISIBLE:View.GONE);
		}
	}

	/**
	 * On creation, a rating starts checked when the age reaches its limit, e.g. age 9 checks G,
	 * TVY, TVY7 and TVG but not PG (10), PG13 (13) or TV14 (14); other rows take their default.
	 * When editing, a PermPref with an EAN and no content URI is checked by entitlement, and the
	 * rest read stored values.
	 */
	private boolean isInitiallySet(Profile.PermissionsAndPreferences incomingPermsPrefs, Set<String> entitledAppEans, int profileAge, PermPref ppi) {
		boolean isSet = false;
		Log.d(TAG, "isInitiallySet");
		if (mProfileBehavior.isCreation()) {
			// This is a simple profile creation: ratings follow the profile age,
			// everything else uses its default value.
			if (ppi.isVideoRatingChoice()) {
				isSet = (profileAge >= ppi.ageLimit);
			} else {
				isSet = ppi.defaultValue;
			}
		} else {
			if (ppi.isOnlyEanEntitlement()) {
				// We have an EAN without a permission (we have different checks/logic to determine this setting).
				isSet = entitledAppEans.contains(ppi.ean);
			} else {
				// We have a value from the database that we can re-use.
				isSet = incomingPermsPrefs.isSet(ppi.columnNames[0]);
			}
		}
		return isSet;
	}

	/**
	 * Inflating against the group with attachToRoot false gives the child the group's layout
	 * params, which handlePermsAndPrefsLoaded casts to LinearLayout params to set the weight.
	 */
	private View inflateAndAdd(int layoutId, ViewGroup group) {
		View childView = LayoutInflater.from(this).inflate(layoutId, group, false);
		group.addView(childView);
		return childView;
	}

	/**
	 * Runs on the UI thread. The values map is built here from the choice maps and then stored and
	 * turned into entitlements on the background handler. Meanwhile the working view blocks
	 * further input.
	 */
	private void finishPermsAndPrefsChosen() {
		Log.d(TAG, "finishPermsAndPrefsChosen");
		mProfileBehavior.switchToWorkingView();
		
		final HashMap<Uri, ContentValues> valuesMap = buildValuesToUpdate();
		mProfileBehavior.postOnBgHandler(new Runnable() {
			public void run() {
				storePermsAndPrefsBlocking(valuesMap);
				updateEntitlementsBlocking(valuesMap);
				Profile.ProfileInfo pi = Profile.getProfileFromProfileId(ProfilePermissionsActivity.this, mProfileId);
				// The toast is shown only for child profiles on devices without feature 256.
				if(ProfileUtils.isChild(pi.getType()) && !NookApplication.hasFeature(256)) {
					Toast.makeText(ProfilePermissionsActivity.this, R.string.kids_permissions_change_msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Reached either from the broadcast receiver or, when insertEntitlements reports that no
	 * broadcast will come, by a post to the UI thread. It requests a sync of profiles and
	 * entitlements, then leaves the screen.
	 */
	private void handleEntitlementsSet() {
		CloudUtils.syncUserProfilesCategory(this);
		CloudUtils.syncEntitlementsCategory(this);
		
		mUserCompleted = true;
		mChoiceMapIncoming.clear();
		// Copying outgoing into incoming makes the saved choices the new baseline.
		mChoiceMapIncoming.putAll(mChoiceMapOutgoing);
		try {
			unregisterReceiver(mEntitlementsAddedReceiver);
		} catch (Exception e) {}
		if (mProfileBehavior.isCreation()) {
			mProfileBehavior.startProfileCreationDoneActivity(mProfileId);
		} else {
			finish();
		}
	}

	/**
	 * Groups the outgoing choices by content URI, so each URI gets one upsert. Every column of a
	 * PermPref gets the same value, e.g. unchecking ENTITLE_READS puts entitleBooks=false and
	 * entitleMagazines=false into the prefs values. EAN-only PermPrefs are left to the entitlement
	 * step.
	 */
	private HashMap<Uri, ContentValues> buildValuesToUpdate() {
		Log.d(TAG, "buildValuesToUpdate");
		final HashMap<Uri, ContentValues> valuesMap = new HashMap<Uri, ContentValues>();
		final HashMap<PermPref, Boolean> analyticsMap = new HashMap<PermPref, Boolean>();
		for (PermPref pp: mChoiceMapOutgoing.keySet()) {
			if (!pp.isOnlyEanEntitlement()) {
				// Comparing with Boolean.TRUE treats a missing entry as false instead of unboxing
				// null.
				boolean priorValue = (Boolean.TRUE == mChoiceMapIncoming.get(pp));
				boolean newValue = (Boolean.TRUE == mChoiceMapOutgoing.get(pp));
				
				if (!mProfileBehavior.isCreation() && (newValue == priorValue)) {
					// Unchanged values are written as well.
				}
				ContentValues values = valuesMap.get(pp.contentUri);
				if (values == null) {
					values = new ContentValues();
					valuesMap.put(pp.contentUri, values);
				}
				
				for (String cName : pp.columnNames) {
					values.put(cName, newValue);
				}
				analyticsMap.put(pp, newValue);
			}
		}
		return valuesMap;
	}

	/**
	 * One blocking upsert for each content URI in the map, all for mProfileId.
	 */
	private void storePermsAndPrefsBlocking(HashMap<Uri, ContentValues> valuesMap) {
		Log.d(TAG, "storePermsAndPrefsBlocking");
		
		for (Uri contentUri : valuesMap.keySet()) {
			mProfileBehavior.upsertForProfileBlocking(mProfileId, contentUri, valuesMap.get(contentUri));
		}
	}
	
	/**
	 * Turns the saved values into entitlement changes, running on the background handler. Media
	 * types come from entitlement PermPrefs, and EANs from PermPrefs that carry one plus the shop
	 * and browser components. Matching entitlements are deleted, then the new set is inserted for
	 * the profile.
	 */
	private void updateEntitlementsBlocking(HashMap<Uri, ContentValues> valuesMap) {
		Log.d(TAG, "updateEntitlementsBlocking");

        // Collect the media types to entitle and to remove, based on the chosen values.
        ArrayList<LibraryDao.DaoExtraFilter> xs = new ArrayList<LibraryDao.DaoExtraFilter>();
		xs.add(LibraryDao.DaoExtraFilter.WITH_SUBSCRIPTION_PARENTS);

		final ArrayList<LibraryDao.DaoMediaType> typesToInsert = new ArrayList<LibraryDao.DaoMediaType>();
		final ArrayList<LibraryDao.DaoMediaType> typesToDelete = new ArrayList<LibraryDao.DaoMediaType>();
		// In the enum, only ENTITLE_READS, ENTITLE_VIDEOS, ENTITLE_APPS and ENTITLE_GAMES return
		// media types.
		for (PermPref pp: mPermPrefList) {
			if (pp.isEntitlementChoice()) {
				populateMediaTypes(pp, valuesMap, typesToInsert, typesToDelete);
			}
		}
		
		// Perform the request for the profile for entitlements computations.
		final Profile profile = Profile.loadProfileBlocking(this, mProfileId);
		// Registered before the insert, so a completion broadcast sent during it is not missed.
		// handleEntitlementsSet unregisters it on both paths, including when no broadcast comes,
		// and onDestroy unregisters it if the screen goes first.
		registerReceiver(mEntitlementsAddedReceiver, mEntitlementsAddedFilter);

		// Prepare all of our in-memory eans.
		final Set<String> eansToInsert = new HashSet<String>();
		final Set<String> eansToDelete = new HashSet<String>();
		for (PermPref pp: mPermPrefList) {
			if (pp.hasEan()) {
				// Every list entry has a choice after loading, so this unboxing has a value; e.g.
				// SHOP checked puts its EAN into eansToInsert, and unchecked puts it into
				// eansToDelete.
				boolean isSet = mChoiceMapOutgoing.get(pp);
				if (isSet) {
					eansToInsert.add(pp.ean);
				} else {
					eansToDelete.add(pp.ean);
				}
			}
		}
		
		if (valuesMap != null && valuesMap.size() > 0) {
			// Stops at the first URI whose values hold either "shop" or "useBrowser", so at most
			// one of the two components is handled per save.
			Iterator<Map.Entry<Uri, ContentValues>> it = valuesMap.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry<Uri, ContentValues> pairs = it.next();
	            ContentValues cv=pairs.getValue();
		        if(cv.containsKey("shop")){
		        	if(cv.getAsBoolean("shop")){
		        		eansToInsert.add("com.lorvoro.lib.shop/com.lorvoro.lib.shop.WebStorefrontActivity");
		        	} else {
		        		eansToDelete.add("com.lorvoro.lib.shop/com.lorvoro.lib.shop.WebStorefrontActivity");
		        	}
		        	break;
		        } else if(cv.containsKey("useBrowser")){
		        	String sPermissionValue = cv.getAsString("useBrowser");
		        	// Accepts "1" or "true" in any case, since getAsString renders a stored number
		        	// as "1" and a stored boolean as "true".
		        	if(("1".equalsIgnoreCase(sPermissionValue) || "true".equalsIgnoreCase(sPermissionValue))) {
		        		Log.d(TAG, "adding entitlement for useBrowser");
			        	eansToInsert.add("com.android.chrome/com.google.android.apps.chrome.Main");
			        } else {
			        	// Delete entitlement if the permission is not 1 or "true"
			    		Log.d(TAG, "Deleting entitlement for useBrowser");
			    		eansToDelete.add("com.android.chrome/com.google.android.apps.chrome.Main");
			    	}
			        break;
		        }
	        }
	    }
		
		// At this point we have our deletion EANs.
		eansToDelete.addAll(mEntitlementsHelper.buildEanSetBlocking(typesToDelete, eansToInsert));

		// Delete all of the entitlements at once.
		Entitlements.deleteEntitlements(getContentResolver(), mProfileId, eansToDelete);
		
		// Entitle everything chosen by EAN and everything derived from a selected media-type.
		final Set<SyncManagerIface.EntitlementInfo> entitlementsToInsert = mEntitlementsHelper.buildEntitlementsByEanBlocking(profile, eansToInsert);
		entitlementsToInsert.addAll(mEntitlementsHelper.buildEntitlementsBlocking(profile, typesToInsert, xs, eansToDelete));
		
		// Insert the calculated entitlements for this profile; if no broadcast is expected, finish right away.
		boolean waitForBroadcast = Entitlements.insertEntitlements(this, entitlementsToInsert);
		// The profile is used by both build calls, so its cursor is closed only after them.
		profile.closeBackingCursor();
		
		// With no broadcast to wait for, handleEntitlementsSet is posted to the UI thread
		// directly, and it unregisters the receiver registered above.
		if (!waitForBroadcast) {
			mProfileBehavior.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleEntitlementsSet();
				}});
		}
	}
	
	/**
	 * Only entitlement PermPrefs whose first column is in the values map take part; e.g.
	 * ENTITLE_VIDEOS saved as true adds MOVIES and TVSHOWS to typesToInsert, and saved as false
	 * adds them to typesToDelete.
	 */
	private static void populateMediaTypes(PermPref pp, HashMap<Uri, ContentValues> valuesMap, ArrayList<LibraryDao.DaoMediaType> typesToInsert, ArrayList<LibraryDao.DaoMediaType> typesToDelete) {
		Log.d(TAG, "populateMediaTypes");
		if (valueSet(pp, valuesMap)) {
			ArrayList<LibraryDao.DaoMediaType> typesToLoad = (isTrue(pp, valuesMap)?typesToInsert:typesToDelete);
			LibraryDao.DaoMediaType[] entitlemTypes = pp.getEntitlementMediaTypes();
			Collections.addAll(typesToLoad, entitlemTypes);
		}
	}

	/**
	 * Called only after valueSet, so the values for the URI exist.
	 */
	private static boolean isTrue(PermPref pp, HashMap<Uri, ContentValues> valuesMap) {
		ContentValues values = valuesMap.get(pp.contentUri);
		return values.getAsBoolean(pp.columnNames[0]);
	}

	private static boolean valueSet(PermPref pp, HashMap<Uri, ContentValues> valuesMap) {
		// Check for the value, and return true if it's present.
		ContentValues values = valuesMap.get(pp.contentUri);
		return (values != null && values.containsKey(pp.columnNames[0]));
	}

	/**
	 * Describes one row or rating tile: its storage (content URI and columns), icon, label and
	 * optional EAN. Subclasses override its hooks to supply a parent row, a confirmation pop-over
	 * or entitlement media types.
	 */
	static public class PermPref {
		private final int drawableId;
		/**
		 * For toggle rows, defaultValue is used on creation, and isVideoRatingChoice stays false.
		 */
		PermPref(boolean defaultValue, Uri contentUri, int entImageResId, int entStringResId, String... columnNames) {
			this.defaultValue = defaultValue;
			this.contentUri = contentUri;
			this.drawableId = entImageResId;
			this.stringId = entStringResId;
			this.columnNames = columnNames;
		}
		/**
		 * For rating tiles there is no label string or default; the age limit decides the initial
		 * value on creation.
		 */
		PermPref(int ageLimit, Uri contentUri, int entImageResId, String... columnNames) {
			this.contentUri = contentUri;
			this.drawableId = entImageResId;
			this.columnNames = columnNames;
			this.ageLimit = ageLimit;
			this.isVideoRatingChoice = true;
		}
		/**
		 * Returns this so it can be chained inside the enum constants.
		 */
		public PermPref setEan(String ean) {
			this.ean = ean;
			return this;
		}
		/**
		 * True only with an EAN and no content URI; such a PermPref is read from entitlements and
		 * skipped by buildValuesToUpdate.
		 */
		public boolean isOnlyEanEntitlement() {
			return (ean != null && contentUri == null);
		}
		public boolean hasEan() {
			return (ean != null);
		}
		public boolean isEntitlementChoice() {
			return (getEntitlementMediaTypes() != null);
		}
		public boolean isVideoRatingChoice() {
			return isVideoRatingChoice;
		}
		public Pair<Integer, Integer> getPopOverTitleMsgOnUnchecked() {
			return null;
		}
		public Pair<Integer, Integer> getPopOverTitleMsgOnChecked() {
			return null;
		}
		public PermPref getParentPermPref() {
			return null;
		}
		public LibraryDao.DaoMediaType[] getEntitlementMediaTypes() {
			return null;
		}
		private boolean defaultValue;
		private String[] columnNames;
		private Uri contentUri;
		private int stringId;
		private String ean;
		private int ageLimit;
		private boolean isVideoRatingChoice;
	}
	
	/**
	 * The values() order sets where the rows appear on screen.
	 */
	static private enum PermPrefInternational {
		// Each constant wraps a PermPref, so the constants can be handled like any other PermPref.
		SHOP(new PermPref(true, Profiles.CONTENT_URI_PERMISSIONS, R.drawable.bn_ic_profile_kids_shop, R.string.perm_shop_browse, "shop").setEan("-1012")),
		/**
		 * A child of SHOP that asks for confirmation before unchecking; its value goes to the
		 * prefs URI, while SHOP's goes to the permissions URI.
		 */
		PASSWORD_PROTECT_PURCHASES(new PermPref(true, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_shop_protect, R.string.perm_shop_protect, "passwordProtectPurchase") {
			@Override
			public PermPref getParentPermPref() {
				return SHOP.info;
			}
			@Override
			public Pair<Integer, Integer> getPopOverTitleMsgOnUnchecked() {
				return new Pair<Integer, Integer>(R.string.kids_protect_shop_popover_title, R.string.kids_protect_shop_popover_msg);
			}
		}),
		KID_SAFE_SHOP(new PermPref(true, Profiles.CONTENT_URI_PERMISSIONS, R.drawable.bn_ic_profile_kids_shop_safe, R.string.perm_shop_kf, "viewKidsContentOnly") {
			@Override
			public PermPref getParentPermPref() {
				return SHOP.info;
			}
			@Override
			public Pair<Integer, Integer> getPopOverTitleMsgOnUnchecked() {
				return new Pair<Integer, Integer>(R.string.kids_entire_shop_popover_title, R.string.kids_entire_shop_popover_msg);
			}
		}),
		VIEW_SIDELOADED(new PermPref(false, Profiles.CONTENT_URI_PERMISSIONS, R.drawable.bn_ic_profile_kids_apps, R.string.perm_library_my_files, "viewSideloaded")),
		/**
		 * Two columns, so one toggle sets books and magazines together.
		 */
		ENTITLE_READS(new PermPref(true, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_reads, R.string.perm_entitle_kf_reads, "entitleBooks", "entitleMagazines") {
			@Override
			public LibraryDao.DaoMediaType[] getEntitlementMediaTypes() {
				return new LibraryDao.DaoMediaType[] {LibraryDao.DaoMediaType.BOOKS, LibraryDao.DaoMediaType.MAGAZINES};
			}
		}),
		/**
		 * Parent of the rating subgroup added in handlePermsAndPrefsLoaded.
		 */
		ENTITLE_VIDEOS(new PermPref(true, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_videos, R.string.perm_entitle_video, "entitleVideos") {
			@Override
			public LibraryDao.DaoMediaType[] getEntitlementMediaTypes() {
				return new LibraryDao.DaoMediaType[] {LibraryDao.DaoMediaType.MOVIES, LibraryDao.DaoMediaType.TVSHOWS};
			}
		}),
		ENTITLE_APPS(new PermPref(true, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_apps, R.string.perm_entitle_kf_apps, "entitleExtras") {
			@Override
			public LibraryDao.DaoMediaType[] getEntitlementMediaTypes() {
				return new LibraryDao.DaoMediaType[] {LibraryDao.DaoMediaType.APPS};
			}
		}),
		ENTITLE_GAMES(new PermPref(true, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_games, R.string.perm_entitle_kf_games, "entitleGames") {
			@Override
			public LibraryDao.DaoMediaType[] getEntitlementMediaTypes() {
				return new LibraryDao.DaoMediaType[] {LibraryDao.DaoMediaType.GAMES};
			}
		});

		final PermPref info;
		
		PermPrefInternational(PermPref info) {
			this.info = info;
		}
	}
}

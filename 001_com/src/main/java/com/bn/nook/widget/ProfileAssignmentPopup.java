/*
 * A full-screen, dimmed popup lets the user tick which profiles a product is assigned to. prepare
 * copies the product and starts a background load; when the load finishes, its result fills a
 * working selection and a baseline copy and builds one checkbox row per profile. Checkbox clicks
 * edit the working set. Save hands a copy to UpdateEntitlementsTask, which deletes removed profile
 * ids and adds new ones, either locally for side-loaded items or through the cloud. On the cloud
 * path the popup stays open until a completion broadcast arrives. dismiss reports any change to
 * the listeners and then makes the working set the new baseline; release closes the loaded data
 * and cancels loading.
 */
package com.bn.nook.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.AbstractGetProfilesDataTask;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.view.NookButtonBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileAssignmentPopup extends PopOver{
	private static final String TAG = ProfileAssignmentPopup.class.getSimpleName();

	private final Context mContext;
	private View mContentView;
	private TextView mTitleView;
	private TextView mMessageView;
	private LinearLayout mProfileLists;
	private NookButtonBar mButtonBar;
	private OnSavedListener mOnSavedListener;
	private OnLoadedListener mOnLoadedListener;
	/**
	 * Set by UpdateEntitlementsTask just before it registers the receiver, and cleared wherever
	 * the receiver is unregistered, so a second unregister call is skipped.
	 */
	private boolean mReceiverRegistered;
	/**
	 * Once true, prepare and the layout setup return early, and a load that completes afterwards
	 * closes its result instead of keeping it.
	 */
	private boolean mReleased;
	private ProfileAdapter mProfileAdapter;
	private View mSaving;
	private Product mProduct;

	/**
	 * to store a list of profiles data
	 */
	private AbstractGetProfilesDataTask.Holder mProfileData;

	/**
	 * task to get profile and entitlements data
	 */
	private GetProfileDataTask mProfileDataTask;

	/**
	 * Working selection of profile ids, edited directly by the checkbox listeners and copied by
	 * UpdateEntitlementsTask when a save starts.
	 */
	private Set<Long> mEntitlementsSet = new HashSet<Long>();
	/**
	 * Baseline selection as loaded or as last dismissed; comparing it with mEntitlementsSet
	 * decides whether anything changed, and Cancel restores the working set from it.
	 */
	private Set<Long> mPrevEntitlementSet = new HashSet<Long>();

	public interface OnSavedListener {
		public void onSaved(String ean, int entitlementCount, boolean assigned);
	}

	public interface OnLoadedListener {
		public void onLoaded(String ean, int entitlementCount);
	}

	public ProfileAssignmentPopup(Context context) {
		super(context, 1, Type.MAIN);
		mContext = context;
		mReleased = false;

		setContentView(R.layout.profile_assign_popup);
		mContentView = getContentView();

		mTitleView = (TextView) mContentView.findViewById(R.id.profile_selection_title);
		mMessageView = (TextView) mContentView.findViewById(R.id.profile_selection_msg);
		mProfileLists = (LinearLayout) mContentView.findViewById(R.id.profile_list);

		mButtonBar = (NookButtonBar) mContentView.findViewById(R.id.button_bar);
		mButtonBar.setButtonPositiveOnClickListener(mButtonOnClickListener);
		mButtonBar.setButtonNegativeOnClickListener(mButtonOnClickListener);
		mSaving = mContentView.findViewById(R.id.saving);
		setOutsideTouchable(true);
		setTouchable(true);
		setFocusable(true);
		setShowArrow(false);
		setPopupWindowTouchModal(true);

		makePopupWindowCenterAndSetBackground(context);
	}

	private void makePopupWindowCenterAndSetBackground(Context context) {
		if (mReleased) return;

		// The window matches its parent so the dim background covers the whole screen, while the
		// parent container's own background is cleared.
		setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.dim_background)));

		ViewGroup viewGroup = (ViewGroup) mContentView.getParent();
		viewGroup.setBackground(null);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		ViewGroup rootView = (ViewGroup) mContentView.findViewById(R.id.assign_to_profile_root);
		// If the layout has no view with that id but the content has exactly one child, that child
		// is used as the root.
		if (rootView == null &&  ((ViewGroup) mContentView).getChildCount() == 1) {
			rootView = (ViewGroup) ((ViewGroup) mContentView).getChildAt(0);
		}

		if (rootView != null) {
			// Assumes the root's layout params are FrameLayout params; they are given CENTER
			// gravity and applied to the content view.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
			params.gravity = Gravity.CENTER;
			mContentView.setLayoutParams(params);
		}

		// The content's minimum size is set to the display size so it fills the screen around the
		// centred root.
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		mContentView.setMinimumWidth(size.x);
		mContentView.setMinimumHeight(size.y);
	}

	public void prepare(Product product) {
		if (mReleased) return;
		try {
			// If copying the product or setting the texts throws, the method returns before any
			// load is started.
			mProduct = ParcelableProduct.copyOf(product);
			// revisit title and msg text
			mTitleView.setText(R.string.profile_selection_for_locker_item_title);
			mMessageView.setText(R.string.profile_selection_for_locker_item_msg);
		} catch (Exception e){
			Log.w(TAG, "prepare failed. " + e.getMessage());
			return;
		}
		// An earlier load is cancelled; a cancelled AsyncTask runs onCancelled instead of
		// onPostExecute, so its result cannot replace the data for the new product.
		if (mProfileDataTask != null) {
			mProfileDataTask.cancel(true);
			mProfileDataTask = null;
		}
		// side-loaded items are looked up by their own EAN, others by the locker EAN
		if (mProduct.isSideloaded()) {
			mProfileDataTask = new GetProfileDataTask(mProduct.getEan());
		} else {
			mProfileDataTask = new GetProfileDataTask();
		}
		mProfileDataTask.execute();
	}

	/**
	 * Counts the working selection, so ticks that are not yet saved are included.
	 */
	public int getEntitlementCount(){
		return mEntitlementsSet.size();
	}

	/**
	 * Rebuilds every row without view reuse, so each checkbox shows the current contents of
	 * mEntitlementsSet; any exception leaves the list as far as it got.
	 */
	private void updateAdapterView(){
		try {
			mProfileLists.removeAllViews();
			for (int i = 0; i < mProfileAdapter.getCount(); i++) {
				mProfileLists.addView(mProfileAdapter.getView(i, null, mProfileLists));
			}
		} catch (Exception e) {}
	}

	/**
	 * Needs mProfileData to be set; it is called only from onPostExecute after the holder is
	 * stored.
	 */
	private void createProfileSelection() {
		// generate the profile lists.
		mProfileAdapter = new ProfileAdapter(mContext, mProfileData.profileList);
		updateAdapterView();
	}

	@Override
	public void dismiss() {
		// Returns early when the popup is not showing, so a late call does not report the change a
		// second time.
		if (!isShowing()) return;
		Log.d(TAG, "Profile assignment dismiss process start");
		// When a switch listener is set, only it is told, always with canAccessProfile true; the
		// hash is 0 when the locker EAN is null.
		if (mProduct != null && !mPrevEntitlementSet.equals(mEntitlementsSet)) {
			String ean = mProduct.getLockerEan();
			int parentHash = ean == null ? 0 : ean.hashCode();
			if (mOnProfileSwitchListener != null) {
				mOnProfileSwitchListener.onProfileSwitch(ean, parentHash, true);
			} else if (mOnProfileSelectedListener != null) {
				mOnProfileSelectedListener.onProfileSelected(ean, parentHash);
			}
		}
		// onSaved is called even when nothing changed, with assigned false in that case.
		if (mOnSavedListener != null && mProduct != null) {
			mOnSavedListener.onSaved(
					mProduct.getLockerEan(),
					mEntitlementsSet.size(),
					!mPrevEntitlementSet.equals(mEntitlementsSet));
		}
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(mEntitlementsCompleteReceiver);
			mReceiverRegistered = false;
		}
		// Undoes what UpdateEntitlementsTask.onPreExecute hid and showed.
		mSaving.setVisibility(View.GONE);
		mButtonBar.setVisibility(View.VISIBLE);
		// Runs after the listeners so they see the old comparison; the next open then compares
		// against what was just kept.
		mPrevEntitlementSet.clear();
		mPrevEntitlementSet.addAll(mEntitlementsSet);
		Log.d(TAG, "Profile assignment dismiss process end");
		super.dismiss();
	}

	/**
	 * Any load that completes later sees mReleased and closes its own holder.
	 */
	public void release() {
		mReleased = true;
		if (mProfileData != null) {
			mProfileData.close();
			mProfileData = null;
		}

		if (mProfileDataTask != null) {
			mProfileDataTask.cancel(true);
			mProfileDataTask = null;
		}
	}

	/**
	 * An update runs only for locker or side-loaded items whose data has multiple profiles;
	 * otherwise the popup dismisses at once, and dismiss still reports the difference. The task
	 * gets a copy so later clicks cannot change what is saved.
	 */
	private void handleSaveClicked() {
		boolean needUpdate = false;
		if ((mProduct.isInLocker() || mProduct.isSideloaded())
				&& mProfileData != null
				&& mProfileData.hasMultipleProfiles()) {
			needUpdate = true;
			UpdateEntitlementsTask mUpdateTask = new UpdateEntitlementsTask(new HashSet<Long>(mEntitlementsSet));
			mUpdateTask.execute();
		}
		if (!needUpdate) {
			dismiss();
		}
	}

	/**
	 * Broadcast Receiver that dismisses the popup when an add entitlement has completed
	 */
	private BroadcastReceiver mEntitlementsCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "received action: "+intent.getAction()+", dismissing...");
			// dismiss unregisters the receiver only while the popup is showing; the check below
			// covers the case where it had already been dismissed.
			dismiss();
			if (mReceiverRegistered) {
				mContext.unregisterReceiver(mEntitlementsCompleteReceiver);
				mReceiverRegistered = false;
			}
		}
	};

	private class GetProfileDataTask extends AbstractGetProfilesDataTask {

		private GetProfileDataTask() {
			// Looks up by the locker EAN, so mProduct must already be set, as prepare does before
			// creating the task.
			super(ProfileAssignmentPopup.this.mContext, mProduct.getLockerEan());
		}

		private GetProfileDataTask(String ean) {
			super(ProfileAssignmentPopup.this.mContext, ean);
		}

		@Override
		protected void bkgd_onDataLoaded(Holder holder) {
			// The entitlements sets are initialized on the UI thread in onPostExecute.
		}

		@Override
		protected void onPostExecute(Holder holder) {
			Log.d(TAG, "GetProfileDataTask " + this + ", onPostExecute+ ean=" + mEan);
			if (mProfileData != null) {
				mProfileData.close();
			}
			if (mReleased) {
				holder.close();
			} else {
				mProfileData = holder;

				if (mProfileData != null) {
					List<Long> entitlementsProfileList = holder.entitlementsProfileList;
					/* initialize the entitlements set for current content */
					if (mProduct != null && (mProduct.isInLocker() || mProduct.isSideloaded())) {
						if (entitlementsProfileList != null) {
							mEntitlementsSet.clear();
							mPrevEntitlementSet.clear();

							if (!entitlementsProfileList.isEmpty()) {
								mEntitlementsSet.addAll(entitlementsProfileList);
							}
						}
					}
					if (!mEntitlementsSet.isEmpty()) {
						mPrevEntitlementSet.addAll(mEntitlementsSet);
					}
					createProfileSelection();
				}

				// notify the availability of profile data
				if (mOnLoadedListener != null) {
					// The count is the selection loaded above.
					mOnLoadedListener.onLoaded(mEan, mEntitlementsSet.size());
				}
			}
			Log.d(TAG, "GetProfileDataTask " + this + ", onPostExecute- ean=" + mEan);
		}
	}

	private class ProfileAdapter extends ArrayAdapter<Profile.ProfileInfo> {
		private LayoutInflater mLayoutInflater;

		public ProfileAdapter(Context context, List<Profile.ProfileInfo> objects) {
			super(context, R.layout.profile_assign_popup_item, objects);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// updateAdapterView always passes null here, so each row is inflated fresh.
			if (convertView == null) {
				view = mLayoutInflater.inflate(R.layout.profile_assign_popup_item, parent, false);
			} else {
				view = convertView;
			}
			Profile.ProfileInfo item = getItem(position);
			long profileId = item.getId();
			boolean checked = mEntitlementsSet.contains(profileId) ? true : false;
			String name = item.getFirstName();
			CheckBox chk = (CheckBox) view.findViewById(R.id.profile_name);
			if (chk != null) {
				chk.setText(name);
				// The click handler reads the profile id from the tag of the view that was
				// clicked.
				chk.setTag(Long.valueOf(profileId));
				chk.setChecked(checked);
				chk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Long profileId = (Long) v.getTag();
						// The checkbox has already toggled when onClick runs, so isChecked gives
						// the new state.
						if (((CheckBox) v).isChecked()) {
							mEntitlementsSet.add(profileId);
						} else {
							mEntitlementsSet.remove(profileId);
						}
					}
				});
			}
			return view;
		}
	}

	/**
	 * The fields shadow the outer sets and hold copies taken on the UI thread.
	 */
	private class UpdateEntitlementsTask extends AsyncTask<Void, Void, Boolean> {
		private final Set<Long> mEntitlementsSet;
		private final Set<Long> mPrevEntitlementSet;

		public UpdateEntitlementsTask(Set<Long> entitlementsSet) {
			super();
			mEntitlementsSet = entitlementsSet;
			// The baseline is copied at construction on the UI thread, before the background work
			// changes anything.
			mPrevEntitlementSet = new HashSet<Long>(ProfileAssignmentPopup.this.mPrevEntitlementSet);
		}

		@Override
		protected void onPreExecute() {
			// A saving indicator replaces the buttons until dismiss restores them.
			mSaving.setVisibility(View.VISIBLE);
			mButtonBar.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d(TAG, "updateEntitlementsTask background starts");
			boolean askCloudToUpdate = false;
			// Side-loaded items are handled locally under their own EAN; other items go through
			// the cloud under the locker EAN.
			boolean askCloud = !mProduct.isSideloaded();
			String ean = null;
			if (askCloud) {
				ean = mProduct.getLockerEan();
			} else {
				ean = mProduct.getEan();
			}

			// With an empty EAN or no change nothing is sent, and false is returned so
			// onPostExecute dismisses.
			if (!TextUtils.isEmpty(ean)
					&& !mPrevEntitlementSet.equals(mEntitlementsSet)) {
				long deliveryId = mProduct.getLockerDeliveryId();
				int productType = mProduct.getProductType();

				// Example: baseline {1,2,3}, selection {2,3,4}: oldSet becomes {2,3}, the baseline
				// copy becomes {1} (to delete), and newSet becomes {4} (to add).
				Set<Long> oldSet = new HashSet<Long>(mEntitlementsSet);
				oldSet.retainAll(mPrevEntitlementSet);
				// The task's copy of mPrevEntitlementSet is mutated here and holds only
				// deletions.
				mPrevEntitlementSet.removeAll(oldSet);
				Set<Long> newSet = new HashSet<Long>(mEntitlementsSet);
				newSet.removeAll(oldSet);

				Log.d(TAG, "delete entitlements start, count:"+mPrevEntitlementSet.size());
				int prevEntitlementsCount = mPrevEntitlementSet.size();
				if (prevEntitlementsCount > 0) {
					Entitlements.deleteEntitlements(mContext, mPrevEntitlementSet, ean);
				}
				Log.d(TAG, "delete entitlements end");

				if (!newSet.isEmpty()) {
					if (!askCloud) {
						// The local path leaves askCloudToUpdate false, so the popup dismisses
						// right after the task finishes.
						Entitlements.updateSideLoadedEntitlements(mContext, newSet, ean, 1);
					} else {
						askCloudToUpdate = true;
						ArrayList<SyncManagerIface.EntitlementInfo> result = new ArrayList<SyncManagerIface.EntitlementInfo>(newSet.size());

						Log.d(TAG, "add entitlements start, count:"+newSet.size());
						SyncManagerIface.EntitlementInfo info;
						for (Long profileId : newSet) {
							// There is one entry per added profile, all sharing the product's
							// delivery id, EAN and product type.
							info = new SyncManagerIface.EntitlementInfo(deliveryId, ean, profileId, productType);
							result.add(info);
						}
						Log.d(TAG, "add entitlements end");

						// The receiver is registered before the request is sent, so the done
						// broadcast is not missed.
						mReceiverRegistered = true;
						// Wait for the broadcast that signals completion
						mContext.registerReceiver(mEntitlementsCompleteReceiver,
								new IntentFilter("com.bn.nook.intent.action.add.entitlements.done"));
						Log.d(TAG, "Ask cloud to add entitlements start");
						CloudUtils.addEntitlements(mContext, result, false, false);
						Log.d(TAG, "Ask cloud to add entitlements end");
					}
				}
			}
			Log.d(TAG, "updateEntitlementsTask background finish");
			return Boolean.valueOf(askCloudToUpdate);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// True means a cloud request is pending, and the receiver will dismiss the popup when
			// the done broadcast arrives.
			if (!result.booleanValue()) {
				dismiss();
			}
		}
	}

	/** Told which title was assigned, and whether the current profile may still open it. */
	public interface OnProfileSwitchListener {
		void onProfileSwitch(String ean, int parentProductIdHash, boolean canAccessProfile);
	}

	/** Told which title the profiles were chosen for. */
	public interface OnProfileSelectedListener {
		void onProfileSelected(String ean, int parentProductIdHash);
	}

	private OnProfileSwitchListener mOnProfileSwitchListener;
	private OnProfileSelectedListener mOnProfileSelectedListener;

	public void setOnProfileSwitchListener(OnProfileSwitchListener li) {
		mOnProfileSwitchListener = li;
	}

	public void setOnProfileSelectedListener(OnProfileSelectedListener li) {
		mOnProfileSelectedListener = li;
	}

	/**
	 * Same as prepare.
	 */
	public void setProduct(Product product) {
		prepare(product);
	}

	public void showAnchored(View anchor) {
		show(anchor, null);
	}

	public void setOnSavedListener(OnSavedListener li) {
		mOnSavedListener = li;
	}

	public void setOnLoadedListener(OnLoadedListener li) {
		mOnLoadedListener = li;
	}

	@Override
	public void show(View anchor, Rect anchorRect) {
		// The anchor only supplies the window; anchorRect is ignored and the popup is always
		// centred with no offset.
		if(mContentView == null) throw new NullPointerException();
		showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	private final View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any other button is treated as Cancel: the baseline is restored and the rows are
			// redrawn before dismissing, so nothing counts as changed.
			if (v.getId() == R.id.button_positive) {
				handleSaveClicked();
			} else { //if not saved, restore the previous entitlements selection
				mEntitlementsSet.clear();
				mEntitlementsSet.addAll(mPrevEntitlementSet);
				if (mProfileAdapter != null) {
					updateAdapterView();
				}
				dismiss();
			}
		}
	};
}

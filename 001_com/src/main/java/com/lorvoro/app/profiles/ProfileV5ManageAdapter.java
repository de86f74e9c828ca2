/*
 * Turns a cursor of profiles into list rows for a profile management screen and sends row clicks
 * to a host-supplied ProfileManageInfo callback. getView moves the cursor to the row, inflates or
 * reuses a row view, then calls the private four-argument bindView. That method builds a Profile
 * from the row and fills in the name, avatar, selected marker and an item count that loads in the
 * background. It also uses the viewer's role from ProfileManageInfo to decide which popup actions
 * the edit control offers. The static mSelectedProfileID is shared by every instance and is
 * rewritten on each avatar click.
 */
package com.lorvoro.app.profiles;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.SmartProfileCursor;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.lang.ref.WeakReference;

public class ProfileV5ManageAdapter extends CursorAdapter {
    /**
     * Static, so it is shared by all adapters; it holds the current profile's id as a decimal
     * string and is compared with the clicked row's id in the avatar click handler.
     */
    public static String mSelectedProfileID = "";

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private int mCurrentCount;
    /**
     * -1 means no selection; only the setter and getter touch this value, and row binding never
     * reads it.
     */
    private int mSelectedItemPosition = -1;
    private Profile.ProfileInfo mCurrentSelectedProfileInfo;

    public ProfileV5ManageAdapter(Context context, Cursor cursor,
                                  ProfileManageInfo info) {
        // Passing false means the cursor is not requeried automatically when its data changes.
        super(context, cursor, false);
        init(context);
        mInfo = info;
    }

    private ProfileManageInfo mInfo;

    /**
     * The host reports the viewing profile's role, and it carries out the avatar, popup and switch
     * actions the rows request.
     */
    public interface ProfileManageInfo {

        boolean isPrimary();

        boolean isNonPrimaryAdult();

        boolean isChild();

        // when the edit icon is clicked, the flags decide which popup actions are offered
        void showPopupActions(final boolean add2Self, final boolean makeChild,
                              final boolean remove, final boolean photo,
                              final boolean switchProfile, final long profileId,
                              final int position, String name, View view);

        // only for the profile avatar image
        void showAvatarPickerDialog(Profile profile);

        void switchProfile(long id);

    }

    public void init(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void setItemSelection(int position) {
        mSelectedItemPosition = position;
    }

    public int getSelection() {
        return mSelectedItemPosition;
    }

    /**
     * Overridden so the private bindView can receive the row position; the inherited
     * three-argument bindView throws, so every row must be bound through this method.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (mCurrentCount != getCount()) {
            mCurrentCount = getCount();
        }

        View v;
        Cursor c = getCursor();
        // only reposition within the cursor's range
        if (c != null) {
            if (position < c.getCount()) {
                if (!c.moveToPosition(position))
                    throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }

        if (convertView == null) {
            v = newView(mContext, c, parent);
        } else {
            v = convertView;
        }
            // Every returned row is forced visible, whatever state a recycled view was left in.
            v.setVisibility(View.VISIBLE);
        bindView(v, mContext, c, position);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int layout_id = R.layout.profile_v5_manage_item;
        return mLayoutInflater.inflate(layout_id, parent, false);
    }

    /**
     * Decides the popup flags from the viewer's role and whether this row is the current profile
     * or a child profile. For example, a primary viewer looking at a child row that is not current
     * gets all five flags set.
     */
    private void bindView(View view, Context context, Cursor c, final int position) {
        final boolean isPrimary = mInfo.isPrimary();
        final boolean isChild = mInfo.isChild();
        final boolean isNonPrimaryAdult = mInfo.isNonPrimaryAdult();

        // The cast requires a SmartProfileCursor, and Profile reads the row at the given position.
        final Profile profile = new Profile((SmartProfileCursor) c, position);
        final String name = profile.getFirstName();
        // Despite its name, adultColumn holds profile.isChild(), so it is true for child rows.
        final boolean adultColumn = profile.isChild();
        final boolean selectedProfile = profile.isCurrentProfile();
        // selected profile id for current cursor

        boolean addToSelf = false;
        boolean makeChild = false;
        boolean remove = false;
        boolean upDateAvatar = false;
        boolean switchProfile;

        final long profileId = profile.getProfileId();
        final ContentResolver resolver = context.getContentResolver();
        // An avatar id of 0 is treated below as "no avatar chosen yet".
        final int isSelectedAvatar = Profile.getAvatarId(profileId, resolver);

        TextView t = view.findViewById(R.id.name);
        t.setText(name);
            // Tapping anywhere on the row switches to this profile, but only when profiles are
            // switchable.
            setSwitchableview(context, view, profileId);

        ImageView avatarView = (ImageView) view.findViewById(R.id.profile_avatar);

            Profile.ProfileInfo profileInfo = Profile.getProfileFromProfileId(context, profileId);

            // Only the current profile's avatar gets a border colour; other rows pass null.
            String borderColor = selectedProfile ?
                    context.getString(R.color.nook_v5_secondary_color_2) : null;
            ProfileUtils.setCircleProfileImage(context, avatarView, profileInfo, 1, borderColor);

        // show Y-text for avatar who's avatar is not selected yet
        final TextView avatarTextView = (TextView) view.findViewById(R.id.profile_avatar_text);
        // The prompt text and dimmed avatar appear only when no avatar id is set and a local
        // avatar path exists outside the social avatar path.
        if (isSelectedAvatar == 0 && profile.getAvatarLocalPath() != null && !profile.getAvatarLocalPath().contains(Profile.SOCIAL_AVATAR_PATH)) {
            avatarTextView.setVisibility(View.VISIBLE);
            avatarView.setAlpha(0.5f);
        } else {
            avatarTextView.setVisibility(View.GONE);
            avatarView.setAlpha(1.0f);
        }

        avatarView.setOnClickListener(v -> {
            // when fast clicking, can not find targeted profile in the cursor
            if (profile.isBackingCursorClosed()) {
                return;
            }

            // The current profile is read again at click time rather than at bind time, so the
            // permission check reflects any switch made since the row was drawn.
            mCurrentSelectedProfileInfo = Profile.getCurrentProfileInfo(mContext.getContentResolver());
            mSelectedProfileID = Long.toString(mCurrentSelectedProfileInfo.getId());

            final long profileId12 = profile.getProfileId();
            // isSelectedAvatar was captured at bind time; the click clears the prompt immediately,
            // before any picker result arrives.
            if (isSelectedAvatar == 0) {
                avatarTextView.setVisibility(View.GONE);
                avatarView.setAlpha(1.0f);
            }
            boolean grantClick;
            final String targetProfileId = Long.toString(profileId12);
            // A non-primary adult may open the picker for child profiles and for their own
            // profile. A child may open it only for their own profile. Any other viewer, including
            // the primary one, may open it for every profile.
            if (mInfo.isNonPrimaryAdult()) {
                grantClick = profile.isChild() || mSelectedProfileID.equals(targetProfileId);
            } else if (mInfo.isChild()) {
                // grant click on own avatar under child profile
                grantClick = mSelectedProfileID.equals(targetProfileId);
            } else {
                grantClick = true;
            }

            if (!(grantClick)) {
                return;
            }
            getProfileManageInfo().showAvatarPickerDialog(profile);
        });

        TextView countTextView = (TextView) view.findViewById(R.id.count);
        EpdUtils.isApplianceMode();
        // A placeholder is shown until the background count arrives. The tag lets the task tell
        // whether this recycled TextView now belongs to another profile.
        countTextView.setText(R.string.loading);
        countTextView.setTag(R.id.selected_profile_id, profileId);
        new QueryEntitlementProductCountAsyncTask(
                mContext, profileId, countTextView).execute();

            //Selected profile indicator image
            View selectedImageV = view.findViewById(R.id.selected_profile);
            selectedImageV.setVisibility(selectedProfile ? View.VISIBLE : View.INVISIBLE);

        // The primary viewer gets add-to-self, avatar and switch on every row, make-child only on
        // child rows, and remove on every row except the current profile.
        if (isPrimary) {
            addToSelf = true;
            makeChild = adultColumn;
            remove = !selectedProfile;
            upDateAvatar = true;
            switchProfile = true;

        } else if (isNonPrimaryAdult) {
            // A non-primary adult gets actions only on their own row or on child rows; remove and
            // make-child are offered only on child rows.
            if (selectedProfile || adultColumn) {
                addToSelf = true;
                makeChild = adultColumn;
                remove = adultColumn;
                upDateAvatar = true;
                switchProfile = true;
            } else {
                switchProfile = false;
            }

        } else if (isChild) {
            // A child viewer is offered only the switch action, and only on their own row.
            if (selectedProfile) { //current active profile
                switchProfile = true;
            } else {
                switchProfile = false;
            }
        } else {
            switchProfile = false;
        }

        Profile.ProfileInfo currentInfo = Profile.getCurrentProfileInfo(mContext.getContentResolver());

        // A current profile id of 0 means no profile is active, so it overrides every role rule
        // above.
        if (currentInfo.getId() == 0L) {
            // no current profile: disable all actions
            remove = false;
            makeChild = false;
            upDateAvatar = false;
            addToSelf = false;
            switchProfile = false;
        }

        // show 3 dots view
        View v = view.findViewById(R.id.action_profile_edit);
        // Row data goes into view tags that the listener reads at click time, while the five flags
        // are captured as finals from this bind.
        if (makeChild || remove || upDateAvatar|| addToSelf|| switchProfile) {
            v.setTag(R.id.selected_profile_id, profileId);
            v.setTag(R.id.selected_profile_position, position);
            v.setTag(R.id.selected_profile_name, name);
            v.setTag(R.id.selected_profile_view, view);
            final boolean popupAddToSelf = addToSelf;
            final boolean popupMakeChild = makeChild;
            final boolean popupRemove = remove;
            final boolean popupUpDateAvatar = upDateAvatar;
            final boolean popupSwitchProfile = switchProfile;
            v.setOnClickListener(v12 -> {
                long pId = (long) v12.getTag(R.id.selected_profile_id);
                int pos = (int) v12.getTag(R.id.selected_profile_position);
                String pName = (String) v12.getTag(R.id.selected_profile_name);
                View pView = (View) v12.getTag(R.id.selected_profile_view);
                getProfileManageInfo().showPopupActions(popupAddToSelf, popupMakeChild, popupRemove, popupUpDateAvatar, popupSwitchProfile, pId, pos, pName, pView);
            });
            // In appliance mode the edit control stays in place and is only enabled or dimmed;
            // otherwise it is shown or hidden.
            if (EpdUtils.isApplianceMode()){
                v.setEnabled(true);
                v.setAlpha(1.0f);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        } else {
            if (EpdUtils.isApplianceMode()) {
                v.setEnabled(false);
                v.setAlpha(0.4f);
            } else {
            v.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void bindView(View v, Context c, Cursor cursor) {
        // Left unsupported so that the cursor-only binding path cannot be used; getView supplies
        // the position instead.
        throw new UnsupportedOperationException();
    }


    /**
     * Only the last row is checked, so this returns true only when the last profile is a child. It
     * also leaves the cursor on the last row, which getView corrects by moving the cursor before
     * each bind.
     */
    public boolean containsChild() {

        boolean containsChild = false;
        Cursor c = getCursor();
        if (c != null && !(c.isClosed())) {
            if (c.moveToLast()) {
                Profile p = new Profile((SmartProfileCursor) c, c.getPosition());
                if (p.isChild() == true) {
                    containsChild = true;
                }
            }
        }

        return containsChild;
    }



    private void setSwitchableview(Context context, View view, final long profileId) {
        // If profiles are not switchable, no click listener is set here, so a recycled row keeps
        // whatever listener it already had.
        if (SystemUtils.isProfileSwitchable(context)) {
            view.setTag(R.id.selected_profile_id, profileId);
            view.setOnClickListener(v -> {
                long pId = (long) v.getTag(R.id.selected_profile_id);
                getProfileManageInfo().switchProfile(pId);
            });
        }
    }


    /**
     * Static, and it holds the context weakly, so a pending count does not keep the adapter or
     * screen alive; it does hold the row's TextView strongly.
     */
    private static class QueryEntitlementProductCountAsyncTask
            extends AsyncTask<Void, Void, Integer> {
        private WeakReference<Context> mContext;
        private long mProfileId;
        private TextView mCountTextView;

        public QueryEntitlementProductCountAsyncTask(
                Context context, long id, TextView v) {
            mContext = new WeakReference<>(context);
            mProfileId = id;
            mCountTextView = v;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Context context = mContext.get();
            // The shown total is the profile's entitlement product count plus its sideloaded
            // count, both queried by the profile id as a string.
            return  Entitlements.queryEntitlementProductCount(
                        context.getContentResolver(), Long.toString(mProfileId))
                    + Entitlements.queryEntitlementSideloadedCount(
                        context.getContentResolver(), Long.toString(mProfileId));
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            Context context = mContext.get();
            // Make sure the TextView hasn't been taken by another profile,
            // when users quickly get into profile management.
            long profileId = (long)mCountTextView.getTag(R.id.selected_profile_id);
            // A recycled row may have been rebound to another profile while this task ran; the
            // count is written only if the tag still matches this task's profile.
            if (mProfileId == profileId) {
                mCountTextView.setText(context.getString(
                        R.string.profile_visble_items_count, count));
            }
        }

    }

    /**
     * Because the click listeners call getProfileManageInfo when clicked, rows that are already
     * bound also start using the new callback.
     */
    protected void setProfileManageInfo(ProfileManageInfo info) {
        mInfo = info;
    }

    private ProfileManageInfo getProfileManageInfo() {
        return mInfo;
    }

}

/*
 * Shows one row per profile from a SmartProfileCursor, with the name, the avatar, a count of
 * visible items loaded in the background, a marker for the logged-in profile, and an edit button.
 * Which popup actions the edit button offers depends on the viewer's role, which the
 * ProfileManageInfo host reports; all row clicks go back to that host. getView positions the
 * cursor and calls the private four-argument bindView, because the framework's three-argument
 * bindView throws. Every bind rewrites all row state so that recycled views keep nothing from an
 * earlier profile.
 */
package com.lorvoro.app.profiles;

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
import com.lorvoro.library.common.dao.LibraryDao;

public class ProfileManageAdapter extends CursorAdapter {
    private static final String TAG = ProfileManageAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private int mCurrentCount;
    private ProfileManageInfo mInfo;
    /**
     * Stays -1 until setItemSelection is called; the adapter only stores and returns it and never
     * uses it while binding.
     */
    private int mSelectedItemPosition = -1;
    private boolean mHasContent = false;

    /**
     * Implemented by the host screen: it supplies the role of the current viewer and receives
     * switch, avatar and popup-action requests.
     */
    public interface ProfileManageInfo {
        void switchProfile(long profileId);
        void showPopupActions(boolean manageContent, boolean parentalControls, boolean delete, boolean changeName, boolean changeProfileAvatar, long id, int position, String description, View v);
        void showAvatarPickerDialog(Profile profile);
        boolean isPrimary();
        boolean isChild();
        boolean isNonPrimaryAdult();
    }

    public ProfileManageAdapter(Context context, Cursor cursor, ProfileManageInfo info) {
        // Passing false turns off auto-requery, so the owner must swap or refresh the cursor
        // itself.
        super(context, cursor, false);
        init(context);
        mInfo = info;
    }

    public void init(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }
    public void setItemSelection(int pos){
        mSelectedItemPosition = pos;
    }
    public int getSelection(){
        return mSelectedItemPosition;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mCurrentCount != getCount()) {
            mCurrentCount = getCount();
        }
        Cursor cursor = getCursor();
        // The cursor is moved only for positions inside it. A failed move there means the list and
        // the cursor disagree, so it fails at once instead of binding the wrong profile.
        if (cursor != null && position < cursor.getCount() && !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // A recycled convertView is reused as is, which is why bindView resets every visibility,
        // alpha, tag and listener it touches.
        View v = (convertView == null) ? newView(mContext, cursor, parent) : convertView;
        v.setVisibility(View.VISIBLE);
        bindView(v, mContext, cursor, position);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mLayoutInflater.inflate(R.layout.profile_manage_item, parent, false);
        return v;
    }

    private void bindView(View v, final Context context, Cursor cursor, final int position) {
        final boolean currentIsPrimary = mInfo.isPrimary();
        final boolean currentIsChild = mInfo.isChild();
        final boolean currentIsNPAdult = mInfo.isNonPrimaryAdult();
        final Profile profile = new Profile((SmartProfileCursor) cursor, position);
        String name = profile.getFirstName();
        boolean isChild = profile.isChild();
        boolean isLoggedIn = profile.isCurrentProfile();
        long id = profile.getProfileId();
        // An avatarId of 0 with a local avatar path outside SOCIAL_AVATAR_PATH gets a
        // half-transparent avatar and the overlay text. The else branch resets both, because the
        // view may have been shown before in the dimmed state.
        final int avatarId = Profile.getAvatarId(id, context.getContentResolver());
        final int profileType = profile.getType();
        TextView nameView = (TextView) v.findViewById(R.id.name);
        nameView.setText(name);
        View content = v.findViewById(R.id.content);
        setSwitchableview(context, content, id); 
        final ImageView profileAvatar = (ImageView) v.findViewById(R.id.profile_avatar);
        profileAvatar.setImageBitmap(ProfileUtils.getAvatarBitmap(Profile.createInfoFromProfile(profile), context));
        final TextView profileAvatarText = (TextView)v.findViewById(R.id.profile_avatar_text);
        if ( (avatarId == 0) && (profile.getAvatarLocalPath() != null) && (!profile.getAvatarLocalPath().contains(Profile.SOCIAL_AVATAR_PATH))) { 
            profileAvatarText.setVisibility(View.VISIBLE);
            profileAvatar.setAlpha(0.5f);
        } else {
            profileAvatarText.setVisibility(View.GONE);
            profileAvatar.setAlpha(1.0f);
        }
        profileAvatar.setOnClickListener( new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                // The dimmed state is cleared before the picker opens, but only for the case that
                // set it up (avatarId 0).
                if (avatarId == 0) {
                    profileAvatarText.setVisibility(View.GONE);
                    profileAvatar.setAlpha(1.0f);
                }
                mInfo.showAvatarPickerDialog(profile);
            }
        });
        final TextView count = (TextView) v.findViewById(R.id.count);
        count.setAlpha(0.4f);
        count.setText(R.string.loading);
        // The profile id is stored on the count view so that the background result can check it
        // still belongs to this row.
        count.setTag(R.id.selected_profile_id, id);
        final long profileId = id; 
        // Runs off the UI thread and adds the profile's entitlement count to the library-wide
        // sideload count when the profile may see sideloads. For example, 12 entitlements and 3
        // sideloads show 15; without the permission the row shows 12. "Loading" stays at 0.4 alpha
        // until then.
        new AsyncTask<Void, Void, Integer>(){
            @Override
            protected Integer doInBackground(Void[] params) {
                int entitlementCount = Entitlements.queryEntitlementProductCount(context.getContentResolver(),Long.toString( profileId) );
                if(ProfileUtils.hasSideloadedPermission(context, profileId, profileType )){
                    entitlementCount += LibraryDao.getNumberOfSideloads(context.getContentResolver());
                }
                return entitlementCount;
            }
            @Override
            protected void onPostExecute(Integer count1){
                super.onPostExecute(count1);
                // The view may have been recycled for another profile meanwhile
                if(profileId == (Long)count.getTag(R.id.selected_profile_id)){
                    count.setText(context.getString(R.string.profile_visble_items_count, count1));
                }
            }
        }.execute();
        
        View selected = v.findViewById(R.id.selected_profile);
        selected.setVisibility(isLoggedIn ? View.VISIBLE : View.INVISIBLE);
        v.setBackgroundColor(isLoggedIn ? mContext.getResources().getColor(R.color.active_background)
                : mContext.getResources().getColor(R.color.inactive_background));

        boolean tmp_manageContent = false;
        boolean tmp_parentalControls = false;
        boolean tmp_delete = false;
        boolean tmp_changeName = false;
        boolean tmp_changeProfileAvatar = false;
        // Builds the action matrix from the viewer's role and this row. A primary viewer on a
        // logged-in child gets manage, rename, parental controls and avatar, but not delete,
        // because the row is logged in. A non-primary adult gets nothing on another adult who is
        // not logged in. A child viewer can change only the avatar of its own logged-in row.
        if (currentIsPrimary) {
            tmp_manageContent = true;
            tmp_changeName = true;
            tmp_parentalControls = isChild;
            tmp_delete = !isLoggedIn;
            tmp_changeProfileAvatar = true;
        } else if (currentIsNPAdult) {
            if (isLoggedIn || isChild) {
                tmp_manageContent = true;
                tmp_changeName = true;
                tmp_parentalControls = isChild;
                tmp_delete = isChild;
                tmp_changeProfileAvatar = true;
            }
        } else if (currentIsChild && isLoggedIn) {
            tmp_changeProfileAvatar = true;
        }
        
        // No actions are offered while the current profile id is 0
        if (Profile.getCurrentProfileInfo(mContext.getContentResolver()).getId() == 0L) {  
            tmp_manageContent = false;
            tmp_changeName = false;
            tmp_delete = false;
            tmp_parentalControls = false;
            tmp_changeProfileAvatar = false;
        }
        // These are copied into final locals because the anonymous click listener below captures
        // them.
        final boolean final_manageContent = tmp_manageContent;
        final boolean final_parentalControls = tmp_parentalControls;
        final boolean final_delete = tmp_delete;
        final boolean final_changeName = tmp_changeName;
        final boolean final_changeProfileAvatar = tmp_changeProfileAvatar;
        View editButton = v.findViewById(R.id.action_profile_edit);
        if (final_manageContent || final_parentalControls || final_delete || final_changeName || final_changeProfileAvatar) {
            // The row data travels in tags, so the click handler reads the values from the most
            // recent bind of this button.
            editButton.setTag(R.id.selected_profile_id, id);
            editButton.setTag(R.id.selected_profile_position, position);
            editButton.setTag(R.id.selected_profile_name, name);
            editButton.setTag(R.id.selected_profile_view, v);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = (Long) v.getTag(R.id.selected_profile_id);
                    int position = (Integer) v.getTag(R.id.selected_profile_position);
                    String name = (String) v.getTag(R.id.selected_profile_name);
                    View selectedProfileView = (View) v.getTag(R.id.selected_profile_view);
                    mInfo.showPopupActions(final_manageContent, final_parentalControls, final_delete, final_changeName, final_changeProfileAvatar, id, position, name, selectedProfileView);
                }
            });
            // In appliance mode the button stays in place, disabled and dimmed when there are no
            // actions; otherwise only its visibility changes.
            if (EpdUtils.isApplianceMode()) {
                editButton.setEnabled(true);
                editButton.setAlpha(1.0f);
            } else {
                editButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (EpdUtils.isApplianceMode()) {
                editButton.setEnabled(false);
                editButton.setAlpha(0.4f);
            } else {
                editButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // All binding goes through the private overload called from getView, which needs the row
        // position; this cursor-only form is never meant to be used.
        throw new UnsupportedOperationException();
    }

    public void setHasContent(boolean hasMoreContent) {
        mHasContent = hasMoreContent;
        // Forces every visible row to rebind.
        notifyDataSetChanged();
    }

    /**
     * Looks only at the last row: it returns true only when the last profile is a child, and false
     * for a null or empty cursor. It leaves the cursor at the last row, which is harmless because
     * getView moves it again before each bind.
     */
    public boolean containsChild() {
        Cursor cursor = getCursor();
        boolean containsChild = false;
        if (cursor != null) {
            if (cursor.moveToLast()) {
                Profile profile = new Profile((SmartProfileCursor) cursor, cursor.getPosition());
                if (profile.isChild()) {
                    containsChild = true;
                }
            }
        }
        return containsChild;
    }
    private void setSwitchableview(Context context, View view, long profileId) {
        // The click listener is attached only when profiles can be switched; the profile id is
        // read from the tag when the click happens.
        if (SystemUtils.isProfileSwitchable(context)) {
            view.setTag(R.id.selected_profile_id, profileId);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long profileId = (Long) v.getTag(R.id.selected_profile_id);
                    mInfo.switchProfile(profileId);
                }
            });
        }
    }
}

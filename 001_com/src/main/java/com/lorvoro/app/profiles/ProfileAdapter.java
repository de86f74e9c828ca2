/*
 * Backs a list of profile rows, each showing a name, an avatar, a check mark for the selected
 * profile, an item count filled in by a background task, and an edit button. The list comes from
 * the constructor or setProfiles. getView reuses or inflates a row, then bindView fills it and
 * works out which actions apply from the signed-in account's kind, as reported by the listener.
 * Avatar, row and edit clicks are filtered and passed to the ProfileActionListener, using values
 * stored in view tags during binding. saveSelectedId marks one profile whose newly bound count
 * shows a processing text, and refreshCount clears that mark, recounts one row and then rebinds
 * the list.
 */
package com.lorvoro.app.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.model.KidsMode;
import app.model.EntitlementChecker;
import com.lorvoro.app.profiles.Profile;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.AppSettingsUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.library.common.dao.LibraryDao;

import java.lang.ref.WeakReference;
import java.util.List;

import com.lorvoro.app.lib.R;

public class ProfileAdapter extends BaseAdapter {

    /**
     * May be null, which makes the adapter report zero rows.
     */
    private List profiles;
    /**
     * Starts at -1 and is only stored and returned here.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;
    private ProfileActionListener listener;
    /**
     * -1 means no profile is pending. Every count task started by bindView receives this value, so
     * it decides whether a row shows a number or the processing text.
     */
    private long pendingProfileId = -1;
    private boolean hasChanges = false;
    private int cachedCount;
    /**
     * Static and shared by all instances; onProfileClicked rewrites it from the account state on
     * each avatar click.
     */
    public static String activeProfileId ="";


    /**
     * The query methods describe the signed-in profile, not the row being bound; bindView and
     * onProfileClicked combine them with each row's own flags.
     */
    public interface ProfileActionListener {
        /**
         * Called when the profile's avatar is clicked.
         */
        void onAvatarClicked(Profile profile);

        /**
         * Called when a profile row is clicked.
         */
        void onProfileRowClicked(long profileId);

        /**
         * Called when the edit action of a profile is clicked.
         */
        void onProfileEditRequested(
                boolean profileEnabled,
                boolean profileViewSettingsVisible,
                boolean profileDeleteVisible,
                boolean profileRenameVisible,
                boolean profileSwitchVisible,
                boolean profileViewTimeLimitsVisible,
                long profileId,
                int selectedPosition,
                String selectedName,
                View view
        );

        /**
         * Is the current profile an adult profile?
         */
        boolean isAdultProfile();

        /**
         * Is the current profile a child profile?
         */
        boolean isChildProfile();

        /**
         * Checked before the adult and child queries in bindView, so a primary account gets the
         * primary permission set whatever the other two return.
         */
        boolean isPrimary();
    }

    /**
     * bindView and the click handlers dereference the listener on each call, so it must be
     * non-null before any row is bound.
     */
    protected void setListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    public ProfileAdapter(Context context, @Nullable List<Profile> profiles, ProfileActionListener listener) {
        initInflater(context);
        this.profiles = profiles;
        this.listener = listener;
    }

    /**
     * Return true if the last item in the list is a primary profile.
     */
    public boolean isLastItemPrimary() {
        // With a null or empty list the index becomes -1, getItem returns null and the result is
        // false. With 3 profiles, index 2 is checked.
        Profile profile = (Profile)getItem((profiles == null ? 0 : profiles.size()) - 1);
        return profile != null && profile.isPrimary();
    }

    @Override
    public int getCount() {
        return profiles == null ? 0 : profiles.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns null for a null list or an out-of-range position; getView passes the result to
        // bindView, which dereferences it, so pos must be below getCount.
        return (profiles == null || pos < 0 || profiles.size() <= pos) ? null : profiles.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the position, so ids follow the row order rather than the profile.
        return pos;
    }

    @Override
    @NonNull
    public View getView(int pos, View view, @NonNull ViewGroup parent) {
        if (cachedCount != getCount()) {
            cachedCount = getCount();
        }

        // A recycled row is rebound as is; a new one is inflated only when none is offered.
        if (view == null) {
            view = inflateItemView(parent);
        }
        view.setVisibility(View.VISIBLE);
        bindView(view, (Profile)getItem(pos), pos);
        return view;
    }

    /**
     * Used as the completion callback from refreshCount, so a finished recount rebinds every
     * visible row.
     */
    private static void refreshAdapter(final ProfileAdapter adapter){
        adapter.notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void initInflater(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public View inflateItemView(ViewGroup parent) {
        // attachToRoot is false because the list view attaches rows itself.
        return inflater.inflate(R.layout.profile_v5_manage_item, parent, false);
    }

    /**
     * The view must hold profile id and name tags and contain the count view. The completion
     * callback rebinds the list, and those binds start tasks with the cleared pending id.
     */
    public void refreshCount(View view){
        // Cleared before the task is built, so the task gets -1 as its previous id and shows a
        // number rather than the processing text.
        pendingProfileId = -1;
        long profileId = (long) view.getTag(R.id.selected_profile_id);
        String name = (String) view.getTag(R.id.selected_profile_name);
        new ProfileCountTask(view.getContext(), profileId ,name, view.findViewById(R.id.count), pendingProfileId,
                () -> refreshAdapter(ProfileAdapter.this)).execute();
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    public void saveSelectedId(View view) {
        // From now until refreshCount runs, binding this profile's row makes its count task show
        // the processing status.
        pendingProfileId = (long) view.getTag(R.id.selected_profile_id);
    }

    /**
     * Counts a profile's visible items off the main thread, then writes the result into the row's
     * count view. The context is held weakly; when it is gone, both steps do nothing useful and no
     * text is set.
     */
    private static class ProfileCountTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference contextRef;
        private long profileId;
        private String profileName;
        private TextView countView;
        private OnCountUpdatedListener countListener;
        /**
         * The adapter's pending id at creation, compared with profileId to choose between a number
         * and the processing text.
         */
        private long previousProfileId;

        public ProfileCountTask(Context context, long profileId, String profileName, TextView countView, long previous, OnCountUpdatedListener listener) {
            contextRef = new WeakReference(context);
            this.profileId = profileId;
            this.profileName = profileName;
            this.countView = countView;
            this.previousProfileId = previous;
            this.countListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Context context = (Context) contextRef.get();
            if (context != null) {
                // Profiles whose content is not visible count as 0 without querying the library.
                if (!KidsMode.isContentVisible(context, profileId)) {
                    return 0;
                }
                // Sideloaded items are always counted. Sideloaded-only profiles return that count
                // alone; others add entitlements, e.g. 4 entitlements plus 2 sideloaded gives 6.
                int sideloadedContentCount = LibraryDao.countSideloadedItems(context.getContentResolver(), profileId, true);
                if (KidsMode.isSideloadedOnly(context, profileId)) {
                    return sideloadedContentCount;
                }
                int entitlementContentCount = EntitlementChecker.countEntitlements(context.getContentResolver(), Long.toString(profileId));
                Log.d("ProfileV5ManageAdapter", "ProfileName: " + profileName + " EntitlementCount: " + entitlementContentCount + " Sideloaded Count: " + sideloadedContentCount);
                return (entitlementContentCount + sideloadedContentCount);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            Context context = (Context) contextRef.get();
            if (context != null) {
                // The count view may have been recycled for another profile while the task ran.
                // bindView re-tags it, so a late result for the old profile fails this check and
                // leaves the text alone.
                if (profileId == (long) countView.getTag(R.id.selected_profile_id)) {
                    if (previousProfileId != profileId) {
                        // Only counts of 1 (or negative values) use the singular string; 0 and
                        // anything above 1 use the plural.
                        if (count <= 1 && count != 0) {
                            countView.setText(context.getString(R.string.profile_visble_items_count_for_single_item, count));
                        } else {
                            countView.setText(context.getString(R.string.profile_visble_items_count, count));
                        }
                        // Non-null only for tasks started by refreshCount; tasks started by
                        // bindView get null, so binding never triggers another rebind.
                        if (countListener != null) {
                            countListener.onCountUpdated();
                        }
                    }
                }
                // This check also requires the count view's tag to hold this task's profile. A task
                // started with the pending id equal to its own profile shows the processing text
                // instead of a number.
                if (previousProfileId == profileId && profileId == (long) countView.getTag(R.id.selected_profile_id)) {
                    countView.setText(context.getString(R.string.profile_processing_status));
                    if (countListener != null) {
                        countListener.onCountUpdated();
                    }
                }
            }
        }
    }

    /**
     * The rebind starts a new count task for each row that is bound.
     */
    public void setProfiles(List<Profile> newProfiles) {
        this.profiles = newProfiles;
        notifyDataSetChanged();
    }

    /**
     * profile must be non-null, which holds while getView's position is in range.
     */
    private void bindView(View view, Profile profile, int position) {
        final Context context = view.getContext();
        // Current profile info
        final boolean isPrimary  = listener.isPrimary();
        final boolean isKid      = listener.isChildProfile();
        final boolean isAdult    = listener.isAdultProfile();
        // Selected profile info
        final String profileName = profile.getName();
        boolean isPrimaryProfile  = profile.isPrimary();
        final boolean isSelectedProfile = profile.isSelected();
        final long profileId = profile.getId();
        Profile.lookup(profileId, context.getContentResolver());

        // Profile name
        ((TextView) view.findViewById(R.id.name)).setText(profileName);
        setupCountClick(context, view, profileId);
        ImageView avatar = view.findViewById(R.id.profile_avatar);
        // The colour argument is given only for the selected profile; other rows pass null.
        KidsMode.loadAvatar(context, avatar, Profile.getAvatar(context, profileId), 1,
                !isSelectedProfile ? null : context.getString(R.color.nook_v5_secondary_color_2));

        // Avatar click
        avatar.setOnClickListener(vw -> onProfileClicked(context, profile, vw));
        // Show item count
        TextView count = view.findViewById(R.id.count);
        EpdUtils.isEpdDevice();
        // The tag is set before the task starts because onPostExecute compares it with the task's
        // profile; both run on the main thread.
        count.setText(R.string.loading);
        count.setTag(R.id.selected_profile_id, profileId);
        // The current pending id decides whether this row ends with a number or the processing
        // text.
        new ProfileCountTask(context, profileId, profileName,count, pendingProfileId, null).execute();

        // Check mark for current item
        view.findViewById(R.id.selected_profile)
                .setVisibility(isSelectedProfile ? View.VISIBLE : View.INVISIBLE);

        // Permissions for selected profile
        boolean enabled                 = false;
        boolean delete                  = false;
        boolean rename                  = false;
        boolean switchTo               = false;
        // A primary account can do everything, but delete only on rows that are not the selected
        // profile, e.g. the active row shows no delete option.
        if (isPrimary) {
            enabled = true;
            switchTo = true;
            rename = true;
            delete = !isSelectedProfile;
        } else if (isAdult) {
            // An adult account gets actions only on its own selected row or the primary row, and
            // never delete.
            if (isSelectedProfile || isPrimaryProfile) {
                enabled = true;
                switchTo = true;
                rename = true;
                delete = false;
            }
        } else {
            // Any other account can at most switch, on its own selected row. Clearing
            // isPrimaryProfile keeps the view-settings flag off.
            if (isKid && isSelectedProfile) {
                switchTo = true;
            }
            isPrimaryProfile = false;
        }

        Profile.AccountState state = Profile.getAccountState(context.getContentResolver());
        // An account state with profile id 0 turns every action off, so only the usage-stats
        // preference can still make the button active.
        if(state.getProfileId() == 0L) {
            enabled = delete = rename = switchTo = isPrimaryProfile = false;
        }
        // Enable/disable settings action
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This preference alone can make the edit button active even when every permission is
        // false.
        boolean usageStats = prefs.getBoolean("pref_usage_stats", false);
        View actionBtn = view.findViewById(R.id.action_profile_edit);
        if (enabled || isPrimaryProfile || delete || rename || switchTo || usageStats) {
            // onEditClicked reads these tags back. The row view is stored so the listener receives
            // the row, not the button.
            actionBtn.setTag(R.id.selected_profile_id, profileId);
            actionBtn.setTag(R.id.selected_profile_position, position);
            actionBtn.setTag(R.id.selected_profile_name, profileName);
            actionBtn.setTag(R.id.selected_profile_view, view);
            // Copies are needed because the originals are reassigned above and a lambda may
            // capture only effectively final locals.
            final boolean enabledFlag = enabled;
            final boolean primaryFlag = isPrimaryProfile;
            final boolean deleteFlag = delete;
            final boolean renameFlag = rename;
            final boolean switchFlag = switchTo;
            actionBtn.setOnClickListener(vw ->
                    onEditClicked(enabledFlag, primaryFlag, deleteFlag, renameFlag, switchFlag, usageStats, vw));
            // E-paper devices keep the button in place and show it disabled at 0.4 alpha; other
            // devices hide it with INVISIBLE, which keeps its layout space.
            if(EpdUtils.isEpdDevice()) {
                actionBtn.setEnabled(true);
                actionBtn.setAlpha(1f);
            } else {
                actionBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if(EpdUtils.isEpdDevice()) {
                actionBtn.setEnabled(false);
                actionBtn.setAlpha(0.4f);
            } else {
                actionBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private ProfileActionListener getListener() {
        return listener;
    }

    private Profile.AccountState profileAccountState;
    /**
     * Reads the account state again on every click instead of using values from binding, and
     * publishes its id in activeProfileId.
     */
    private void onProfileClicked(Context context,Profile profile, View view) {
        profileAccountState = Profile.getAccountState(context.getContentResolver());
        activeProfileId = Long.toString(profileAccountState.getProfileId());
        // Ids are compared as decimal strings, e.g. "42" against "42".
        String profileId = Long.toString(profile.getId());
        // Adult accounts reach the listener only for the primary row or their own row, child
        // accounts only for their own row, and any other account for every row.
        if(listener.isAdultProfile()) {
            if(profile.isPrimary() || activeProfileId.equals(profileId)){
                getListener().onAvatarClicked(profile);
            }
        } else if(listener.isChildProfile()){
            if(activeProfileId.equals(profileId)){
                getListener().onAvatarClicked(profile);
            }
        } else {
            getListener().onAvatarClicked(profile);
        }
    }

    private void onEditClicked(boolean enabled,
                               boolean isPrimaryProfile,
                               boolean delete,
                               boolean rename,
                               boolean switchTo,
                               boolean usageStats,
                               View view) {
        // The casts unbox tags set in bindView; a button that was never tagged would throw here.
        long profileId = (long)view.getTag(R.id.selected_profile_id);
        int pos= (int)view.getTag(R.id.selected_profile_position);
        String selectedProfileName = (String) view.getTag(R.id.selected_profile_name);
        View v= (View) view.getTag(R.id.selected_profile_view);

        // isPrimaryProfile fills the view-settings slot and usageStats the time-limits slot of the
        // listener method.
        getListener().onProfileEditRequested(enabled,isPrimaryProfile,delete, rename, switchTo, usageStats, profileId, pos, selectedProfileName, v);
    }

    private void onCountClicked(View view) {
        // The tag comes from setupCountClick.
        long profileId = (long)view.getTag(R.id.selected_profile_id);
        getListener().onProfileRowClicked(profileId);
    }

    private void setupCountClick(Context context, View view, long profileId ) {
        // The row is tagged and made clickable only when profile switching is allowed.
        if(AppSettingsUtils.isProfileSwitchAllowed(context)) {
            view.setTag(R.id.selected_profile_id, profileId);
            view.setOnClickListener(vw -> onCountClicked(vw));
        }
    }

    /**
     * Called on the main thread after a count task has written its text.
     */
    public interface OnCountUpdatedListener {
        void onCountUpdated();
    }
}

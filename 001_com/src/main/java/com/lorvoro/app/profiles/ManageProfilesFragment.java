/*
 * Shows the device's profiles in a list and lets the user add, rename, re-avatar, delete, switch
 * to and set controls for them, along with the child passcode. A view model shared by the host
 * activity supplies the current profile and the profile list. Their observers feed the adapter,
 * resize the list and refresh the menu, the security section and the invisible-item link. Row
 * actions come back through the adapter listener into a context menu whose choices open dialogs,
 * other screens or view model calls. The total item count and the pre-delete check run on
 * background threads and post results to the UI thread, while a broadcast receiver marks which
 * profile is syncing. Handlers rely on onCreate, onCreateView and onActivityCreated having run in
 * that order.
 */
package com.lorvoro.app.profiles;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.EntitlementChecker;
import app.model.KidsMode;
import app.model.ProfileHelper;
import async.Promise;
import config.SyncAction;
import com.lorvoro.app.lib.R;
import app.settings.SettingsHelper;
import tasks.DelayedAction;
import ui.FontLoader;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.MigrationUtil;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.VersionComparer;
import com.bn.nook.widget.ContextMenuDialog;
import com.bn.nook.widget.PasscodeDialog;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.view.NookDialog;
import com.lorvoro.view.SafeToast;
import com.lorvoro.view.SubActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds two kinds of state. View references are cleared in onDestroyView. State that outlives the
 * view includes the current account, the sync markers, the shared dialogs and the receiver
 * registered in onCreate.
 */
public class ManageProfilesFragment extends Fragment {
    private ListView profileListView;
    private ProfileAdapter profileAdapter;
    private CompoundButton passcodeSwitch;
    private View passcodeChangeView;
    private TextView passcodeDescView;
    private View bottomSpaceView;
    private View dividerView;
    private LinearLayout additionalProfileLayout;
    private TextView itemCountView;
    private TextView itemNotVisibleView;
    private NookDialog deleteDialog;
    /**
     * Only one passcode dialog may be open at a time. The passcode switch, the change-passcode row
     * and a profile switch each check that this is null before opening one, and clear it on
     * success or cancel.
     */
    private PasscodeDialog passcodeDialog;
    private MigrationUtil networkChecker;
    /**
     * Read from the host activity's intent in onActivityCreated. Together with being on an EPD
     * device, it decides whether switching a profile also finishes the audiobook player and the
     * reader.
     */
    private boolean launchedFromHubMenu;
    private boolean readerNeedsRestart;
    /**
     * Account state of the profile now signed in. Many methods dereference it, so it must be set
     * first, either by the current-profile observer or lazily in updateInvisibleItemCount.
     */
    private ProfileHelper.AccountState currentProfile;
    private ProfileViewModel profileViewModel;

    /**
     * Set in onActivityCreated from whether the layout has a detail container. When true,
     * sub-screens replace that container inside the parent fragment instead of starting a new
     * activity.
     */
    private boolean isTwoPane = false;

    /**
     * Id of the profile whose sync is running, or Long.MIN_VALUE when none is. It is paired with
     * syncIdle so the context menu can disable Manage Content for that one profile only.
     */
    private long syncingProfileId = Long.MIN_VALUE;
    private final static String TAG = "ProfileV5ManageFragment";
    private Menu optionsMenu;
    private SubActionBar subActionBar;
    private SwipeRefreshLayout refreshLayout;
    private SyncReceiver syncReceiver;
    private boolean syncIdle = true;

    /**
     * Receives the start_sync and end_sync broadcasts registered in onCreate and updates the row
     * of the profile named in the selected_profile_id extra.
     */
    class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without the extra yields Long.MIN_VALUE, the same value syncingProfileId
            // uses for no sync.
            long profileId = intent.getLongExtra("selected_profile_id", Long.MIN_VALUE);
            if (profileAdapter == null) return;
            // Walks every adapter position, not only the visible rows. Rows off screen come back
            // from getChildViewAt as freshly built views.
            for(int i=0; i < profileAdapter.getCount(); i++) {
                View container = getChildViewAt(i, profileListView);
                // After the view is destroyed, profileListView is null, so getChildViewAt returns
                // null and the whole loop ends without touching any row.
                if(container == null) return;
                // Every row must carry a Long under R.id.selected_profile_id. A row without that
                // tag would fail here.
                long currentId = (Long)container.getTag(R.id.selected_profile_id);
                if (profileId != currentId) continue;

                // Start marks this profile as syncing, saves its id on the row, starts a recount
                // and shows the processing text in place of the hidden-item count. End clears both
                // markers and refreshes the row's count. Only the first matching row is handled;
                // the outer break then ends the loop.
                switch (action) {
                    case "start_sync":
                        Log.d(TAG, "START_SYNC");
                        profileAdapter.saveSelectedId(container);
                        syncIdle = false;
                        syncingProfileId = profileId;
                        startCountThread();
                        updateInvisibleItemCount(true);
                        break;
                    case "end_sync":
                        Log.d(TAG, "END_SYNC");
                        profileAdapter.refreshCount(container);
                        syncIdle = true;
                        syncingProfileId = Long.MIN_VALUE;
                        updateInvisibleItemCount(false);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Counting queries the content provider, so it runs off the UI thread. Each call starts a new
     * thread, and the result comes back through updateItemCountInBackground.
     */
    private void startCountThread() {
        new Thread(
                () -> updateItemCountInBackground()
        ).start();
    }

    /**
     * Sums the items held by the current account with the shared items; for example, 12 personal
     * and 3 shared items show a total of 15. It reads currentProfile.accountId, so the current
     * profile must already be set when the thread runs.
     */
    private void updateItemCountInBackground() {
        if(itemCountView == null) return;
        Context context = NookApplication.getContext();
        ContentResolver cr = context.getContentResolver();
        // The schema is ensured before the counting queries run against it.
        LibraryDao.ensureSchema(cr);
        int personalItems = LibraryDao.countItemsForAccount(cr, currentProfile.accountId, false);
        int sharedItems = LibraryDao.countSharedItems(cr);

        int count = personalItems + sharedItems;
        // Copied to a local so the view checked for null is the same one posted to, even if
        // onDestroyView clears the field meanwhile. post hands the text update to the UI thread.
        TextView countView = itemCountView;
        if(countView != null)
            countView.post(() -> updateItemCount(count));
    }

    /**
     * Runs on the calling thread and opens its own DAO, which is closed at the end. When
     * currentProfile is missing or has no positive account id, it is reloaded from the content
     * resolver first.
     */
    private void updateInvisibleItemCount(boolean isSyncing) {
        LibraryDao dao = new LibraryDao(getActivity(), false);
        if(currentProfile == null || currentProfile.accountId <= 0)
            currentProfile = ProfileHelper.getCurrentAccountState(getActivity().getContentResolver());

        dao.setAccountIds(currentProfile.accountId, currentProfile.householdId);
        Set<Long> profileIds = ProfileHelper.getProfileIds(getActivity());
        // Counts the items made invisible for the set of profile ids, scoped to the account and
        // household set just above.
        int count = dao.countInvisibleItems(profileIds);
        // The link is hidden when nothing is invisible or in child mode. While syncing it shows a
        // processing status. Otherwise one of two strings is picked: 3 items take
        // invisible_items_count, and 1 item takes invisible_item_count.
        itemNotVisibleView.setVisibility(count <= 0 || currentProfile.isChildMode() ? View.GONE : View.VISIBLE);
        if (isSyncing) {
            itemNotVisibleView.setText(
                    NookApplication.getMainContext().getString(R.string.profile_processing_status));
        } else {
            itemNotVisibleView.setText(NookApplication.getMainContext().getString(
                    count > 1 ? R.string.invisible_items_count
                            : R.string.invisible_item_count, count));
        }

        dao.close();
    }

    /**
     * In child mode the link is always hidden. Otherwise it is shown and then recounted, which
     * hides it again when the count is zero.
     */
    private void updateItemNotVisibleVisibility() {
        if (currentProfile != null && currentProfile.isChildMode()) {
            itemNotVisibleView.setVisibility(View.GONE);
        } else {
            itemNotVisibleView.setVisibility(View.VISIBLE);
            updateInvisibleItemCount(false);
        }
    }

    /**
     * Sizes the list to hold every row so it does not scroll by itself. The first row is measured
     * unconstrained and its height is assumed for all rows. With 120 px rows, 3 profiles and a 2
     * px divider, the height is 120*3 + 2*2 = 364.
     */
    private void refreshListLayout() {
        if(profileAdapter == null)
            return;

        int height = 0;
        if (profileAdapter.getCount() > 0) {
            View view = profileAdapter.getView(0, null, profileListView);
            view.measure(0, 0);
            height = view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = profileListView.getLayoutParams();
        int totalHeight = height * profileAdapter.getCount() + profileListView.getDividerHeight()
                * (profileAdapter.getCount() - 1);
        params.height = totalHeight;
        profileListView.setLayoutParams(params);
        // With only one profile, the bottom spacer and the divider are hidden and the
        // add-another-profile prompt is shown; with more profiles, the reverse.
        if (profileAdapter.getCount() == 1) {
            if (bottomSpaceView != null) {
                bottomSpaceView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }
            additionalProfileLayout.setVisibility(View.VISIBLE);
        } else {
            if (bottomSpaceView != null) {
                bottomSpaceView.setVisibility(View.VISIBLE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
            }
            additionalProfileLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a restricted-access message with a single OK button that only dismisses. Manage
     * Content calls it instead of opening content when the profile lacks the entitleBooks feature.
     */
    private void showDeleteDialog() {
        new NookDialog.Builder(getActivity())
                .setTitle(R.string.access_read_restricted_title)
                .setMessage(R.string.access_read_restricted_message)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> dismissDialog(dialog, which))
                .create().show();
    }

    /**
     * Opens screen type 8 for the profile; a profile id of 0 is rejected with a warning. In
     * two-pane mode the screen replaces the detail container inside the parent fragment and goes
     * on the back stack, so Back returns to the previous detail. Otherwise an activity receives
     * the account state and the type as extras.
     */
    private void showAvatarPickerImpl(ProfileHelper profileHelper) {
        ProfileHelper.AccountState profileInfo = ProfileHelper.toAccountState(profileHelper);
        if (profileInfo.getProfileId() != 0) {
            Fragment f = null;
            int activeFragmentType = 8;

            if (isTwoPane) {
                f = ProfileMainFragment.createFragment(activeFragmentType, profileInfo);
                FragmentManager manager = getParentFragment().getChildFragmentManager();
                FragmentTransaction tx = manager.beginTransaction();
                tx.replace(R.id.details_container, f,
                        "ProfileV5SelectAvatarFragment");
                tx.addToBackStack("ProfileV5SelectAvatarFragment");
                tx.commit();
            } else {
                // This branch runs only when isTwoPane is false, so clazz is always the
                // single-pane activity.
                Class<?> clazz = isTwoPane ? ProfileV5Activity.class
                        : ProfileV5SinglePaneActivity.class;
                Intent intent = new Intent(getActivity(), clazz);
                intent.putExtra("profile_info", profileInfo);
                intent.putExtra("fragment_type", activeFragmentType);
                startActivity(intent);
            }
        } else {
            Log.w(TAG, "showAvatarPickerDialogImpl: Invalid profile ID!");
        }
    }

    /**
     * Prefills the name field, cut to the configured maximum, and selects all of it so typing
     * replaces it. With a maximum of 10, the 12-character name ABCDEFGHIJKL shows as ABCDEFGHIJ.
     * That cut text is what saveProfileName compares against.
     */
    private void showChangeNameDialogImpl(ProfileHelper profile) {
        View nameDialogView = View.inflate(getActivity(), R.layout.profile_edit_name_dialog, null);
        final int maxLength = getResources().getInteger(R.integer.profile_name_max_length);

        // Init name input field
        String name = profile.getName();
        if (name.length() > maxLength) {
            name = name.substring(0, maxLength);
        }
        final EditText nameInput = (EditText) nameDialogView.findViewById(R.id.name_input);
        nameInput.setText(name);
        nameInput.setSelection(0, name.length());
        final String currentName = name;

        // Show dialog
        new NookDialog.Builder(getActivity())
                .setTitle(R.string.menu_manage_change_name)
                .setView(nameDialogView)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> hideKeyboardAndDismiss(nameInput, dialog, which))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> saveProfileName(currentName, profile, dialog, which))
                .setCancelable(true)
                .show();
    }

    /**
     * Runs on the OK button. getInputText trims the text, so an input of only spaces becomes empty
     * and shows the no-name toast. An unchanged name does nothing. Any other name is checked after
     * a 500 ms delay and saved only if it is free.
     */
    private void saveProfileName(String name, ProfileHelper profile, DialogInterface dialog, int which) {
        String newName = getInputText(dialog, R.id.name_input);
        if (TextUtils.isEmpty(newName)) {
            SafeToast.createFromResource(getActivity(), R.string.input_error_no_name, Toast.LENGTH_LONG).show();
        } else if (!newName.equals(name)) {
            new DelayedAction(getActivity(), () -> checkNameThenSave(newName, profile))
                    .delay(500).start();
        }
    }

    /**
     * The existence check is asynchronous; onNameChecked runs when its promise resolves.
     */
    private void checkNameThenSave(String name, ProfileHelper profile) {
        checkProfileNameExists(name).then(exists -> onNameChecked(profile, name, exists));
    }

    /**
     * The check can finish after the fragment has left its activity, so a missing activity ends
     * here. A taken name shows a message and leaves the profile unchanged; a free one is renamed
     * through the shared view model.
     */
    private void onNameChecked(ProfileHelper profile, String name, Boolean exists) {
        if (getActivity() == null) {
            return;
        }
        if (exists) {
            new NookDialog.Builder(requireContext())
                    .setTitle(R.string.menu_manage_change_name)
                    .setMessage(R.string.profile_name_exists)
                    .show();
        } else {
            profileViewModel.renameProfile(profile, name);
        }
    }

    /**
     * With no internet, the Wi-Fi settings screen opens instead of the dialog. Otherwise the
     * position is stored in the adapter, where onDeleteConfirmed reads it back, and the single
     * dialog built in onActivityCreated is retitled with this profile's name.
     */
    private void showDeleteDialogImpl(int position, String profileName) {
        if (networkChecker.isInternetUnreachable()) {
            Log.d(TAG, "Internet is unreachable, showing wifi dialog");
            Intent intent = CommonLaunchUtils.createWifiSettingsIntent();
            startActivity(intent);
        } else {
            profileAdapter.setSelectedPosition(position);
            deleteDialog.setTitle(
                    NookApplication.getMainContext().getString(R.string.manage_dialog_delete_profile_title, profileName));
            // BadTokenException, thrown when the window has gone, is swallowed, so the dialog is
            // simply not shown.
            try {
                deleteDialog.show();
            } catch (WindowManager.BadTokenException ex) {
                // quietly
            }
        }
    }

    /**
     * Asks whether to remove entitlements before deleting, naming both the profile and the current
     * account. Both buttons delete the profile: Yes first removes the entitlements for the given
     * ids, while No deletes without removing them.
     */
    private void displayInvisibleItemsDialog(ProfileHelper profile, Set<String> ids) {
        String msg = getString(R.string.invisible_items_description,
                profile.getName(), currentProfile.getAccountName());
        new NookDialog.Builder(getActivity())
                .setTitle(R.string.invisible_item_dialog_title)
                .setMessage(msg)
                .setNegativeButton(R.string.no, (dialog, which) -> onChangeNameCancelled(profile, dialog, which))
                .setPositiveButton(R.string.yes, (dialog, which) -> onInvisibleItemsConfirmed(ids, profile, dialog, which))
                .create().show();
    }

    /**
     * Forwards the raw set read from the DAO to the typed method, which treats its members as
     * strings.
     */
    private void showInvisibleItemsDialog(ProfileHelper profile, Set blockingIds) {
        displayInvisibleItemsDialog(profile, blockingIds);
    }

    /**
     * Deletes the profile through the view model and closes the dialog, leaving entitlements
     * untouched.
     */
    private void onChangeNameCancelled(ProfileHelper profile, DialogInterface dialog, int which) {
        profileViewModel.deleteProfile(profile);
        dialog.dismiss();
    }

    /**
     * An empty id set skips the removal call. Otherwise the ids are joined into one value and
     * removed under the current profile's id, then the profile is deleted.
     */
    private void onInvisibleItemsConfirmed(Set<String> ids, ProfileHelper profile, DialogInterface dialog, int which) {
        if (!ids.isEmpty()) {
            EntitlementChecker.removeEntitlements(getActivity(), VersionComparer.joinIds(ids),
                    currentProfile.getProfileId());
        }
        profileViewModel.deleteProfile(profile);
        dialog.dismiss();
    }

    /**
     * isInQuickSettings is always false here, so that is the value KidsMode receives.
     */
    private void openManageContentImpl(long profileId) {
        KidsMode.openManageContent(getActivity(), profileId, isInQuickSettings());
    }

    private void openItemNotVisibleImpl(long accountId) {
        KidsMode.openItemNotVisible(getActivity(), accountId);
    }

    /**
     * Opens screen type 13 for a valid profile id. In two-pane mode it replaces the detail
     * container and sets the host's step to PERMISSION, which needs the host to be a
     * ProfileV5CreateBaseActivity. Otherwise an activity starts with the raw profile id and the
     * quick-settings flag as extras, not the account state the other screens receive.
     */
    private void showParentalControlsImpl(ProfileHelper profileHelper) {
        ProfileHelper.AccountState profileInfo = ProfileHelper.toAccountState(profileHelper);
        if (profileInfo.getProfileId() != 0) {
            if (isTwoPane) {

                int activeFragmentType = 13;
                Fragment f = ProfileMainFragment.createFragment(activeFragmentType, profileInfo);
                FragmentManager manager = getParentFragment().getChildFragmentManager();
                FragmentTransaction tx = manager.beginTransaction();
                tx.replace(R.id.details_container, f,
                        "ProfilePermissionsFragment");
                tx.addToBackStack("ProfilePermissionsFragment");
                tx.commit();

                ProfileV5CreateBaseActivity activity = (ProfileV5CreateBaseActivity) getActivity();
                activity.setStep(ProfileV5CreateBaseActivity.Step.PERMISSION);
            } else {
                Intent intent = new Intent(getActivity(),
                        isTwoPane ? ProfileV5Activity.class : ProfileV5SinglePaneActivity.class);
                intent.putExtra("profileId", profileHelper.getId());
                intent.putExtra("inQuickSettings", isInQuickSettings());
                startActivity(intent);
            }
        } else {
            Log.w(TAG, "showParentalControl: Invalid profile ID!");
        }
    }

    /**
     * Returns false in every case, so each caller passes false on.
     */
    private boolean isInQuickSettings() {
        return false;
    }

    /**
     * Builds a context menu holding only the flagged items, in a fixed order, and dispatches a
     * choice by the item's string resource id, so each string id doubles as its action key. The
     * profile is looked up from the adapter by position when an item is chosen, not when the menu
     * opens.
     */
    private void showContextMenuImpl(boolean showManageContent,
            boolean showParentalControls,
            boolean showDeleteProfile,
            boolean showChangeProfileName,
            boolean showChangeProfileAvatar,
            boolean showUsageStatistics,
            long profileId,
            int position,
            String profileName,
            View viewToBack) {
        List<ContextMenuDialog.ContextMenuItem> contents = new ArrayList<ContextMenuDialog.ContextMenuItem>();
        if (showManageContent) {
            ContextMenuDialog.ContextMenuItem item = new ContextMenuDialog.ContextMenuItem(
                    R.string.menu_manage_manage_content);
            // Disabled while this profile is syncing
            if (!syncIdle && profileId == syncingProfileId) item.setState(1);
            else item.setState(0);

            contents.add(item);
        }
        if (showParentalControls) {
            contents.add(new ContextMenuDialog.ContextMenuItem(
                    R.string.menu_manage_parental_controls));
        }
        if (showChangeProfileName) {
            contents.add(new ContextMenuDialog.ContextMenuItem(R.string.menu_manage_change_name));
        }
        if (showChangeProfileAvatar) {
            contents.add(new ContextMenuDialog.ContextMenuItem(
                    R.string.menu_manage_change_profile_avatar));
        }
        if (showDeleteProfile) {
            contents.add(new ContextMenuDialog.ContextMenuItem(R.string.menu_manage_delete_profiles));
        }
        if (showUsageStatistics) {
            contents.add(new ContextMenuDialog.ContextMenuItem(R.string.menu_manage_usage_statistics));
        }

        Dialog dialog = new ContextMenuDialog(getActivity(), contents,
                new ContextMenuDialog.ContextMenuListener() {
                    @Override
                    public void onItemSelected(View view, int stringResId) {
                        if (stringResId == R.string.menu_manage_manage_content) {
                            AnalyticsManager.getInstance().tagScreen(getActivity(), AnalyticsTypes.ScreenType.PROFILE_PROFILES_MANAGE);

                            // When parental controls are offered for a real profile that lacks the
                            // entitleBooks flag, the restricted-access message is shown instead of
                            // the content screen.
                            ProfileHelper.FeatureFlags flags = ProfileHelper.getFeatureFlags(getContext(), profileId);
                            if(showParentalControls && profileId != 0 && !flags.isEnabled("entitleBooks")) {
                                showDeleteDialog();
                            } else {
                                openManageContentImpl(profileId);
                            }
                        } else if (stringResId == R.string.menu_manage_parental_controls) {
                            ProfileHelper profile = (ProfileHelper) profileAdapter.getItem(position);
                            showParentalControlsImpl(profile);
                        } else if (stringResId == R.string.menu_manage_delete_profiles) {
                            showDeleteDialogImpl(position, profileName);
                        } else if (stringResId == R.string.menu_manage_change_name) {
                            ProfileHelper profile = (ProfileHelper) profileAdapter.getItem(position);
                            showChangeNameDialogImpl(profile);
                        } else if (stringResId == R.string.menu_manage_change_profile_avatar) {
                            ProfileHelper profile = (ProfileHelper) profileAdapter.getItem(position);

                            // The reset needs the row view; when viewToBack is null it is skipped
                            // and the picker still opens.
                            if (ProfileHelper.getAvatarState(profile.getId(), getActivity().getContentResolver())
                                    == 0 && viewToBack != null) {
                                // Reset the avatar views if no avatar has been selected yet
                                View chosenAvatarTextView = viewToBack
                                        .findViewById(R.id.profile_avatar_text);
                                chosenAvatarTextView.setVisibility(View.GONE);
                                View chosenAvatarImageView = viewToBack.findViewById(R.id.profile_avatar);
                                chosenAvatarImageView.setAlpha(1.0f);
                            }
                            showAvatarPickerImpl(profile);
                        } else if (stringResId == R.string.menu_manage_usage_statistics) {
                            ProfileHelper profile = (ProfileHelper) profileAdapter.getItem(position);
                            showUsageStatisticsImpl(profile);
                        } else {
                            // An id not added above means the menu and this dispatch disagree, so
                            // it fails loudly rather than doing nothing.
                            throw new RuntimeException("Unexpected context menu item");
                        }
                    }
                });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            // quietly
        }
    }

    /**
     * Opens screen type 9 the same way as the avatar picker, except that in two-pane mode with no
     * parent fragment it returns without showing anything.
     */
    private void showUsageStatisticsImpl(ProfileHelper profileHelper) {

        ProfileHelper.AccountState profileInfo = ProfileHelper.toAccountState(profileHelper);
        if (profileInfo.getProfileId() != 0) {
            if (isTwoPane) {

                int activeFragmentType = 9;
                Fragment f = ProfileMainFragment.createFragment(activeFragmentType, profileInfo);
                if (getParentFragment() == null) {
                    return;
                }
                FragmentManager manager = getParentFragment().getChildFragmentManager();
                FragmentTransaction tx = manager.beginTransaction();
                tx.replace(R.id.details_container, f,
                        "ProfileV5UsageStatisticsFragment");
                tx.addToBackStack("ProfileV5UsageStatisticsFragment");
                tx.commit();
            } else {
                int activeFragmentType = 9;
                Class<?> clazz = isTwoPane ? ProfileV5Activity.class
                        : ProfileV5SinglePaneActivity.class;
                Intent intent = new Intent(getActivity(), clazz);
                intent.putExtra("profile_info", profileInfo);
                intent.putExtra("fragment_type", activeFragmentType);
                startActivity(intent);
            }
        } else {
            Log.w(TAG, "showUsageStatisticsDialog: Invalid profile ID!");
        }
    }

    /**
     * Shows the create-profile fragment: in two-pane mode inside the parent fragment's detail
     * container, otherwise in the activity's fragment container. It goes on the back stack so Back
     * returns to this list. The host, which must be a ProfileV5CreateBaseActivity, moves to its
     * CREATE step.
     */
    private void startAddProfileImpl() {
        int resId = isTwoPane ? R.id.details_container : R.id.fragment_container;

        CreateProfileFragment fragment = CreateProfileFragment
                .newInstance(1);
        FragmentManager manager = isTwoPane ? getParentFragment().getChildFragmentManager()
                : getFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(resId, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        ProfileV5CreateBaseActivity activity = (ProfileV5CreateBaseActivity) getActivity();
        activity.setStep(ProfileV5CreateBaseActivity.Step.CREATE);
    }

    /**
     * Switches from the current profile to the given one through KidsMode, then records that a
     * switch happened. On devices with feature 23, the EPD user is set to the new account's name.
     */
    private void switchToProfileImpl(long profileId) {
        Context context = getActivity().getApplicationContext();
        SafeToast.createFromText(context, "Switching Profile", Toast.LENGTH_LONG).show();
        ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(getContext(), profileId);

        KidsMode.switchProfile(getContext(), currentProfile.getProfileId(),
                accountState);

        // Update Security group visibility after switching to a different profile
        updateSecuritySettingsVisibility();

        ConfigFlags.setProfileIdSwitched(getActivity(), true);
        if (NookApplication.hasFeature(23)) {
            EpdUtils.setEpdUser(0, accountState.getAccountName());
        }


        // Stop audiobook player and reader
        if (launchedFromHubMenu || EpdUtils.isEpdDevice()) {
            // Both finish requests go out as intents through ActivityHelper, and
            // readerNeedsRestart records that the reader was stopped.
            Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.finish_player");
            ActivityHelper.startActivity(getActivity(), intent);
            intent = new Intent("com.bn.intent.action.FINISH_READER");
            ActivityHelper.startActivity(getActivity(), intent);
            readerNeedsRestart = true;
        }
        // On non-EPD devices the reader is also finished and removed, but only in the com.lorvoro.app
        // package.
        if (!EpdUtils.isEpdDevice() && SyncAction.packageName.equals("com.lorvoro.app")) {
            ReaderUtils.finishAndRemoveReader(getActivity());
        }
    }

    /**
     * Brings the switch and the two passcode rows in line with the stored childPasscodeOn setting.
     * setChecked fires the switch listener when the state changes, but the new state then equals
     * the stored one, so no passcode dialog opens.
     */
    protected void updatePasscodeState() {
        boolean checked = SettingsHelper.getBoolean(getContext(), "childPasscodeOn",
                false);
        passcodeSwitch.setChecked(checked);
        passcodeChangeView.setVisibility(checked ? View.VISIBLE : View.GONE);
        passcodeDescView.setVisibility(checked ? View.GONE : View.VISIBLE);
    }

    /**
     * Wires the passcode switch and the change-passcode row. It needs getView, so it runs from
     * onActivityCreated after the view exists.
     */
    protected void setupPasscodeViews() {
        passcodeSwitch = (CompoundButton) getView().findViewById(R.id.enable_passcode);
        passcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    final boolean passcodeAdded) {
                // Runs on success: the rows follow the new state and the dialog slot is freed.
                Runnable dismiss = new Runnable() {
                    @Override
                    public void run() {
                        if (passcodeChangeView != null) {
                            passcodeChangeView
                                    .setVisibility(passcodeAdded ? View.VISIBLE : View.GONE);
                        }
                        if (passcodeDescView != null) {
                            passcodeDescView
                                    .setVisibility(passcodeAdded ? View.GONE : View.VISIBLE);
                        }

                        passcodeDialog = null;

                    }
                };
                DialogInterface.OnCancelListener cancelProc = dialog -> onPasscodeCancel(passcodeAdded, dialog);
                // The dialog opens only when the switch now differs from the stored setting, which
                // happens on a user toggle. With the setting off, turning the switch on gives true
                // == !false, so mode 1 opens. Turning it off while the setting is on opens mode 2.
                boolean dismissPasscode = passcodeAdded == !SettingsHelper.getBoolean(
                        getActivity(),
                        "childPasscodeOn", false);
                if (dismissPasscode && (passcodeDialog == null)) {
                    passcodeDialog = new PasscodeDialog(getContext(),
                            passcodeAdded ? 1 : 2,
                            dismiss, cancelProc);
                    try {
                        passcodeDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        // quietly ignore
                    }
                }
            }

            // Cancel puts the switch back, which fires the listener again with the stored state.
            // That fails the differs test, and passcodeDialog is still set at that moment, so no
            // second dialog opens.
            private void onPasscodeCancel(final boolean passcodeAdded, DialogInterface dialog) {
                if (passcodeSwitch != null) {
                    passcodeSwitch.setChecked(!passcodeAdded);
                }
                passcodeDialog = null;
            }
        });

        passcodeChangeView = (View) getView().findViewById(R.id.change_passcode);
        passcodeDescView = (TextView) getView().findViewById(R.id.tv_passcode_desc);
        // Opens a mode 1 passcode dialog to change the code, unless one is already showing.
        // Success and cancel both free the slot.
        passcodeChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passcodeDialog == null) {
                    DialogInterface.OnCancelListener cancelProc = dialog -> onPasscodeCancel(dialog);
                    passcodeDialog = new PasscodeDialog(getActivity(),
                            1, new Runnable() {
                                @Override
                                public void run() {
                                    passcodeDialog = null;
                                }
                            }, cancelProc);
                    try {
                        passcodeDialog.show();
                    } catch (WindowManager.BadTokenException ex) {
                        // quietly
                    }
                }
            }

            private void onPasscodeCancel(DialogInterface dialog) {
                passcodeDialog = null;
            }
        });
    }

    /**
     * Wraps the create-profile name check in a promise, which the task resolves with whether the
     * name is already taken.
     */
    private Promise<Boolean> checkProfileNameExists(String name) {
        Promise<Boolean> p = new Promise<>();
        new CreateProfileFragment.CheckNameTask(requireContext().getContentResolver(), name, p).execute();
        return p;
    }

    /**
     * Checks whether the profile owns items no other profile has, then deletes it.
     * The check runs on a background thread.
     *
     * @param profile The profile to check
     */
    private void checkUniqueProductsAndDelete(final ProfileHelper profile) {
        Log.d(TAG, "checkProfileUniqueProductsAndDelete: profile=" + profile.getId());
        new Thread(() -> deleteProfileInBackground(profile)).start();
    }

    /**
     * Reads back the position stored by showDeleteDialogImpl to find which profile the dialog was
     * for.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        int position = profileAdapter.getSelectedPosition();
        ProfileHelper profile = (ProfileHelper) profileAdapter.getItem(position);
        checkUniqueProductsAndDelete(profile);
    }

    private void onDeleteCancelled(DialogInterface dialog, int which) {
        deleteDialog.cancel();
    }

    /**
     * Maps an adapter position to its row view. With first visible position 8 and 4 children,
     * positions 8 to 11 map to children 0 to 3, so position 10 gives child 2. Position 3 is off
     * screen, so the adapter builds a new, unattached view for it.
     */
    private View getChildViewAt(int position, ListView list) {
        if(list == null)
            return null;

        int firstPosition = list.getFirstVisiblePosition();
        int wantedChild = position - firstPosition;
        int lastPosition = firstPosition + list.getChildCount() - 1;
        // Say, first visible position is 8, you are care about 8's subview,
        // so you should pass '0' to getChildAt
        if(position < firstPosition || position > lastPosition)
            return list.getAdapter().getView(position, null, list);

        return list.getChildAt(wantedChild);
    }

    /**
     * The mode queries read currentProfile at call time, so it must already be set. The
     * current-profile observer installs a fresh instance whenever the signed-in profile changes.
     */
    private ProfileAdapter.ProfileActionListener createProfileCallbacks() {
        return new ProfileAdapter.ProfileActionListener() {

            @Override
            public void onProfileSelected(ProfileHelper profile) {
                showAvatarPickerImpl(profile);
            }

            @Override
            public boolean isChildMode() {
                return currentProfile.isChildMode();
            }

            @Override
            public boolean isAdminMode() {
                return currentProfile.isAdminMode();
            }

            @Override
            public boolean isPrimary() {
                return currentProfile.isPrimary();
            }

            // Switches the device to the tapped profile; tapping the current one does nothing.
            // Leaving a child profile for a non-child one while the child passcode is on first
            // needs the passcode in mode 0, and only if no other passcode dialog is open.
            @Override
            public void onDeleteProfile(final long profileId) {
                if (currentProfile.getProfileId() == profileId) {
                    // already the current profile, nothing to do
                } else {
                    ProfileHelper.AccountState profile = ProfileHelper.getAccountState(getContext(),
                            profileId);

                    if (currentProfile.isChildMode()
                            && SettingsHelper.getBoolean(getContext(),
                                    "childPasscodeOn", false)
                            && !profile.isChildMode()) {

                        Runnable switchRunnable = new Runnable() {
                            @Override
                            public void run() {
                                switchToProfileImpl(profileId);
                                passcodeDialog = null;
                            }
                        };

                        if (passcodeDialog == null) {
                            DialogInterface.OnCancelListener cancelProc = dialog -> onPasscodeDismissed(dialog);
                            passcodeDialog = new PasscodeDialog(getContext(),
                                    0, switchRunnable, cancelProc);
                            try {
                                passcodeDialog.show();
                            } catch (WindowManager.BadTokenException ex) {
                                // quietly
                            }
                        }
                    } else {
                        switchToProfileImpl(profileId);
                    }
                }
            }

            // On cancel the adapter redraws its rows and the dialog slot is freed.
            private void onPasscodeDismissed(DialogInterface dialog) {
                profileAdapter.notifyDataSetChanged();

                passcodeDialog = null;
            }

            @Override
            public void onEditProfile(boolean showManageContent,
                    boolean showParentalControls,
                    boolean showDeleteProfile,
                    boolean showChangeName,
                    boolean showAvatar,
                    boolean showUsageStatistics,
                    long profileId,
                    int position,
                    String profileName,
                    View viewToBack) {
                // Passes every flag and the row details straight to the context menu builder.
                showContextMenuImpl(showManageContent,
                        showParentalControls,
                        showDeleteProfile,
                        showChangeName,
                        showAvatar,
                        showUsageStatistics,
                        profileId,
                        position,
                        profileName,
                        viewToBack);
            }
        };
    }

    /**
     * Reads the dialog's text field by id, so the dialog must be a Dialog that contains that
     * field. Returns null for empty text and the trimmed text otherwise, which can itself be
     * empty: three spaces become an empty string.
     */
    private static String getInputText(DialogInterface dialog, int nameInputResId) {
        Dialog dialogView = (Dialog) dialog;
        EditText nameInput = (EditText) dialogView.findViewById(nameInputResId);
        String input = nameInput.getText().toString();
        if (TextUtils.isEmpty(input)) {
            return null;
        } else {
            return input.trim();
        }
    }

    /**
     * Built once in onActivityCreated and reused for every delete; showDeleteDialogImpl sets its
     * title each time.
     */
    private NookDialog createDeleteDialog() {
        NookDialog dialog = new NookDialog.Builder(getActivity())
                .setIcon(0)
                .setMessage(R.string.manage_dialog_delete_profile_msg)
                .setPositiveButton(R.string.delete,
                        (dialog1, which) -> onDeleteConfirmed(dialog1, which))
                .setNegativeButton(android.R.string.cancel,
                        (dialog1, which) -> onDeleteCancelled(dialog1, which)).create();
        return dialog;
    }

    /**
     * Finds and deletes the given profile. Does database work, so it runs on
     * a separate thread.
     */
    private void deleteProfileInBackground(ProfileHelper profile) {

        // Scoped to the current account and household, like the other library counts.
        LibraryDao dao = new LibraryDao(getActivity(), false);
        dao.setAccountIds(currentProfile.accountId, currentProfile.householdId);
        try {

            // Blocking items are checked against every profile except the one being deleted. With
            // profiles 1, 2 and 3 and profile 2 being deleted, the check runs against {1, 3}.
            final Set<Long> allIds = ProfileHelper.getProfileIds(getActivity());
            allIds.remove(profile.getId());
            final int total = dao.countBlockingItems(allIds, profile.getId());
            if (total > 0) {
                // Items only owned by the deleted profile found, confirm
                // deletion
                final Set ids = dao.getBlockingItems(allIds, profile.getId());
                // The dialog must be built on the UI thread, so it is posted there. The
                // no-blocking path deletes straight from this background thread.
                getActivity().runOnUiThread(() -> showInvisibleItemsDialog(profile, ids));
            } else {
                // No items found so just proceed with delete
                profileViewModel.deleteProfile(profile);
            }
        } finally {
            // Closed in finally, so a failed query still releases the DAO.
            dao.close();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Hide the keyboard, then dismiss the current change name dialog
     */
    private void hideKeyboardAndDismiss(EditText inputField, DialogInterface dialog, int which) {
        // Any failure while hiding the keyboard, such as a context that is gone, is ignored so the
        // dialog is still dismissed.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
        dialog.dismiss();
    }


    /**
     * Starts with no profiles; the list arrives through the profile-list observer. It is protected
     * so a subclass can supply another adapter.
     */
    protected ProfileAdapter createAdapterForView() {
        return new ProfileAdapter(getActivity(), null, createProfileCallbacks());
    }

    /**
     * Runs after onCreateView, so the view and adapter exist. The order matters: isTwoPane is
     * known before the title or any navigation uses it, the delete dialog exists before a delete
     * can be chosen, and the passcode views are wired before onResume reads them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isTwoPane = ProfileLayoutUtils.isDetailContainerVisible(getView());
        subActionBar = (SubActionBar) getView().findViewById(R.id.sub_actionbar);

        if (!isTwoPane) {
            FontLoader.setActionBarTitle(
                    (AppCompatActivity) getActivity(),
                    NookApplication.getMainContext().getString(R.string.manage_profiles));
            subActionBar.setVisibility(View.GONE);
        } else {
            subActionBar.setSubActionBarTitle(
                    NookApplication.getMainContext().getString(R.string.manage_profiles));
        }

        networkChecker = new MigrationUtil(getActivity());
        deleteDialog = createDeleteDialog();

        launchedFromHubMenu = getActivity().getIntent().getBooleanExtra("launched_from_hub_menu",
                false);

        setupPasscodeViews();

        // Scoped to the activity, so other fragments of the same activity share this view model
        // and its data. The observers are attached only after it is obtained.
        profileViewModel = ViewModelProviders.of(getActivity()).get(ProfileViewModel.class);
        observeProfileChanges();
        observeProfileList();

        ProfileV5CreateBaseActivity activity = (ProfileV5CreateBaseActivity) getActivity();
        // The host must be a ProfileV5CreateBaseActivity, or this cast fails.
        activity.initScreen();
    }

    /**
     * Turns on options menu handling and registers the sync receiver on the application context
     * for the fragment's whole life, not just its view. onDestroy unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager mAm = (ActivityManager) getActivity().getSystemService(
                Context.ACTIVITY_SERVICE);
        // Passes whether the device is not a low-RAM device.
        ConfigFlags.restartIfNotProvisioned(getActivity(),
                getActivity(), !mAm.isLowRamDevice());
        setHasOptionsMenu(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("start_sync");
        filter.addAction("end_sync");
        syncReceiver = new SyncReceiver();
        ActivityHelper.registerReceiver(NookApplication.getContext(), syncReceiver, filter);

    }

    /**
     * Drops earlier observers first, so a repeat call does not add a second one. The emitted value
     * is not used: the current state is reread from the content resolver. Only when its profile id
     * differs from the one held does the adapter get new callbacks, the security section update
     * and the total get recounted.
     */
    private void observeProfileChanges() {
        // Get the currently logged in profile
        profileViewModel.getCurrentProfile().removeObservers(this);
        profileViewModel.getCurrentProfile().observe(this, new Observer<ProfileHelper.AccountState>() {
            @Override
            public void onChanged(@Nullable ProfileHelper.AccountState profile) {
                ContentResolver cr = getActivity().getContentResolver();
                ProfileHelper.AccountState accountState = ProfileHelper.getCurrentAccountState(cr);
                if(currentProfile != null && currentProfile.getProfileId() == accountState.getProfileId()) {
                    // ignore, current account doesnt change
                } else {
                    currentProfile = accountState;

                    // Swap the adapter's listener for the new current profile
                    profileAdapter.setListener(createProfileCallbacks());

                    updateSecuritySettingsVisibility();

                    startCountThread();

                }
            }
        });
    }

    /**
     * Bound to the view lifecycle, so updates stop when the view is destroyed. The adapter gets
     * the list first, because the list height, the security section, the add button and the
     * invisible-item link all read from it.
     */
    private void observeProfileList() {
        profileViewModel.getProfiles().removeObservers(this);
        profileViewModel.getProfiles().observe(getViewLifecycleOwner(),  new Observer<List<ProfileHelper>>() {
            @Override
            public void onChanged(List<ProfileHelper> profiles) {
                // Update the cached copy of the profiles in the adapter.
                profileAdapter.setProfiles(profiles);
                updateSecuritySettingsVisibility();
                refreshListLayout();

                // Update the action bar
                updateMenuAndActionBar();
                updateItemNotVisibleVisibility();
            }
        });
    }

    /**
     * The add button needs a non-child current profile, fewer than six profiles and profile
     * switching allowed; with six profiles it is hidden. The menu item shows only in single pane,
     * and the sub action bar button only where that bar exists. Both still refuse to add a profile
     * before the first sync has finished.
     */
    protected void updateMenuAndActionBar() {
        boolean showAddProfileButton = false;

        if(currentProfile != null && !currentProfile.isChildMode()
                && profileAdapter.getCount() < 6
                && ConfigFlags.isProfileSwitchAllowed(getActivity())) {
            showAddProfileButton = true;
        }

        if(optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_add_new_profile);
            if(menuItem != null)
                menuItem.setVisible(showAddProfileButton && !isTwoPane);
        }

        if(subActionBar != null) {
            if(showAddProfileButton) {
                subActionBar.setAction(ContextCompat.getDrawable(getActivity(), R.drawable.ic_dark_add_new), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ConfigFlags.isInitialSyncCompleted(getActivity().getApplicationContext())) {
                            startAddProfileImpl();
                        } else {
                            String toastMessage = NookApplication.getMainContext().getString(R.string.profile_cannot_be_added_before_sync_finished_message);
                            SafeToast.createFromText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                subActionBar.setAction(null, null);
            }
        }
    }

    /**
     * Needs getView and currentProfile to be set. The section shows only outside child mode, when
     * switching is allowed and the adapter's last profile is the primary one.
     */
    protected void updateSecuritySettingsVisibility() {
        // Security group should not be visible when in Child mode, only show if profile switching is allowed
        View securityGroup = getView().findViewById(R.id.profile_security_settings);
        boolean profileSwitchAllowed = currentProfile.isChildMode() == false && ConfigFlags.isProfileSwitchAllowed(getActivity()) &&
                profileAdapter != null && profileAdapter.isLastItemPrimary();
        securityGroup.setVisibility(profileSwitchAllowed ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates the layout, wires the add-profile prompt and pull-to-refresh, and builds the
     * adapter. The hidden-items link is underlined in red and opens that screen for the current
     * account.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(
                R.layout.profile_v5_manage_fragment, container, false);
        bottomSpaceView = v.findViewById(R.id.profile_page_empty_space_bottom);
        dividerView = v.findViewById(R.id.profile_page_divider);
        additionalProfileLayout = (LinearLayout) v
                .findViewById(R.id.additional_profile);
        profileListView = (ListView) v
                .findViewById(R.id.gallery);
        profileListView
                .setDividerHeight(getResources().getDimensionPixelSize(
                        R.dimen.profile_title_divider_height));
        itemCountView = v.findViewById(R.id.count);
        itemCountView.setText(R.string.loading);

        refreshLayout = v.findViewById(R.id.pull_to_refresh);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(() -> onRefresh());
        }

        TextView addAnotherProfile = (TextView) v
                .findViewById(R.id.add_another_profile);
        addAnotherProfile.setOnClickListener(this::onAddProfileClicked);
        itemNotVisibleView = v.findViewById(R.id.item_not_visible);

        itemNotVisibleView.setPaintFlags(itemNotVisibleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        itemNotVisibleView.setTextColor(Color.RED);
        itemNotVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemNotVisibleImpl(currentProfile.accountId);
            }
        });

        profileAdapter = createAdapterForView();
        profileListView.setAdapter(profileAdapter);

        // On an EpdListView, its own scroll handling is turned off and the list is made
        // non-clickable.
        if(profileListView instanceof EpdListView) {
            ((EpdListView)profileListView).setNoScroll(false);
            ((EpdListView)profileListView).disableEpdScroll();
            profileListView.setClickable(false);
        }

        return v;
    }

    /**
     * Ends the receiver registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NookApplication.getContext().unregisterReceiver(syncReceiver);
    }

    /**
     * Clears view references so the background count and the receiver, which check for null, stop
     * touching views that are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        profileListView = null;
        passcodeSwitch = null;
        passcodeChangeView = null;
        itemCountView = null;
        itemNotVisibleView = null;
        subActionBar = null;
        additionalProfileLayout = null;
    }

    /**
     * Returns false when adding is refused before the first sync, after showing why.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_new_profile) {
            if (ConfigFlags.isInitialSyncCompleted(getActivity().getApplicationContext())) {
                startAddProfileImpl();
                return true;
            } else {
                String toastMessage = NookApplication.getMainContext().getString(R.string.profile_cannot_be_added_before_sync_finished_message);
                SafeToast.createFromText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the item if the menu does not have it yet. It keeps the menu so updateMenuAndActionBar
     * can show or hide the item later, and applies that rule now.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Add Profile icon
        MenuItem addNewProfile = menu.findItem(R.id.action_add_new_profile);
        if (addNewProfile == null)
            addNewProfile = menu.add(0, R.id.action_add_new_profile, 0,
                    R.string.add_new_profile);
        addNewProfile
                .setIcon(R.drawable.ic_dark_add_new);
        addNewProfile.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        optionsMenu = menu;
        updateMenuAndActionBar();

        super.onPrepareOptionsMenu(menu);
    }

    private void onAddProfileClicked(View v) {
        if (ConfigFlags.isInitialSyncCompleted(getActivity().getApplicationContext())) {
            startAddProfileImpl();
        } else {
            String toastMessage = NookApplication.getMainContext().getString(R.string.profile_cannot_be_added_before_sync_finished_message);
            SafeToast.createFromText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On each return to the screen, rereads the passcode state, redraws the rows and recounts both
     * totals, so values changed while the screen was hidden show up.
     */
    @Override
    public void onResume() {
        super.onResume();

        updatePasscodeState();
        profileAdapter.notifyDataSetChanged();
        AnalyticsManager.getInstance().tagScreen(getActivity(), AnalyticsTypes.ScreenType.PROFILE_PROFILES);

        // for total count
        startCountThread();

        updateInvisibleItemCount(false);
        updateItemNotVisibleVisibility();
    }

    /**
     * Stops the spinner right away rather than waiting, then asks the view model to sync the
     * profiles.
     */
    private void onRefresh() {
        refreshLayout.setRefreshing(false);
        profileViewModel.ensureProfilesSynced();
    }

    /**
     * Exactly 1 takes the singular string. 0 and 2 or more use the plural one; for example, 0
     * shows the plural text with 0.
     */
    private void updateItemCount(int itemCount) {
        if(itemCountView == null) return;

        if (itemCount <= 1 && itemCount != 0) {
            itemCountView.setText(NookApplication.getMainContext().getString(
                    R.string.profile_total_items_count_for_single_item, itemCount));
        } else {
            itemCountView.setText(NookApplication.getMainContext().getString(R.string.profile_total_items_count,
                    itemCount));
        }
    }
}

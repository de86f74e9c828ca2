/*
 * Builds the account menu pane, whose clickable rows are keyed by integer section codes: 1 manage
 * profiles, 2 account info, 3 settings, 4 wish list, 5 audiobooks, 6 trends, 8 avatar, 10
 * notifications, 11 favorites and 12 payment. A row click goes through navigateToSection. In
 * two-pane layout it clears the parent back stack and swaps the matching fragment into the details
 * container. In single-pane layout it starts a separate activity carrying the section code. The
 * static createFragmentWithArgs turns a code into a fragment and records that code in a static
 * field. The shared ProfileViewModel supplies the current profile and the profile list, and a
 * back-stack listener keeps the highlighted row matched to the fragment on screen.
 */
package com.lorvoro.app.profiles;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.model.KidsMode;
import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.oobe.SRedeemAccessCodeManage;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.settings.AccountPaymentFragment;
import com.lorvoro.lib.settings.AudiobookChangeSubscriptionFragment;
import com.lorvoro.lib.settings.AudiobookResultsFragment;
import com.lorvoro.lib.settings.AudiobookSettingsFragment;
import com.lorvoro.lib.settings.FavoritesFragment;
import com.lorvoro.lib.settings.SettingsEpdFragment;
import com.lorvoro.lib.settings.SettingsHeaderFragment;
import com.lorvoro.lib.settings.TrendsFragment;
import com.lorvoro.lib.shop.V2.WishListFragment;
import com.lorvoro.lib.widget.TrendProgressView;
import com.lorvoro.view.DialogBuilder;

import ui.FontLoader;

import java.util.HashMap;
import java.util.Map;

import config.AppConfig;

import notification.NotificationSettingsFragment;

import passcode.PasscodePrefs;

import com.lorvoro.app.lib.R;

public class ProfileMainFragment extends Fragment implements AudiobookSettingsFragment.Listener, AudiobookChangeSubscriptionFragment.Listener, AudiobookResultsFragment.Listener {

    private boolean isTabletLayout;

    private View rootView;

    private TrendProgressView ebookTrends;
    private TrendProgressView audiobookTrends;
    private TextView snapshotMonth;
    private TextView seeAllTrends;
    private View signOutButton;
    private ImageView avatarImage;
    private TextView profileTitle;

    private View multiProfileArea;
    private View profileLimitArea;
    private TextView passcodeText;
    private TextView profileSubtitle;
    private ProfileViewModel viewModel;
    private ProfileHelper.AccountState profileInfo;

    private int profileCount;

    /**
     * Maps a section code to its row view. It is filled once in onCreateView, and codes 7, 9 and
     * 13 never get a row.
     */
    HashMap<Integer, View> sectionViews = new HashMap<>();
    /**
     * Time of the last accepted navigation, used by the 500 ms double-click guard in
     * navigateToSection.
     */
    private long lastNavigationTime = 0;

    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Finds the row to highlight for a detail fragment. Create-profile shares row 1 with
     * manage-profiles. Fragments with no row, such as usage statistics or profile summary, give
     * null, and callers then leave the highlight as it was.
     */
    private View getSectionView(Fragment frag){
        View view = null;
        if(frag instanceof ManageProfilesFragment || frag instanceof CreateProfileFragment){
            view = sectionViews.get(1);
        }else if (frag instanceof AccountInfoFragment) {
            view = sectionViews.get(2);
        } else if(frag instanceof SettingsHeaderFragment || frag instanceof SettingsEpdFragment){
            view = sectionViews.get(3);
        }else if(frag instanceof WishListFragment){
            view = sectionViews.get(4);
        }
        else if(frag instanceof AudiobookSettingsFragment){
            view = sectionViews.get(5);
        }
        else if(frag instanceof TrendsFragment){
            view = sectionViews.get(6);
        }
        else if(frag instanceof NotificationSettingsFragment){
            view = sectionViews.get(10);
        }
        else if(frag instanceof FavoritesFragment){
            view = sectionViews.get(11);
        }
        else if(frag instanceof AccountPaymentFragment){
            view = sectionViews.get(12);
        }
        else if (frag instanceof AvatarPickerFragment)
            view = sectionViews.get(8);
        return view;
    }

    /**
     * Compares simple class names case-insensitively, so it can test whatever fragment currently
     * sits in the container. Code 3 checks the EPD or the regular settings class depending on the
     * device. Unknown codes fall back to ManageProfilesFragment, matching the default branch of
     * createFragmentWithArgs.
     */
    private boolean isSectionFragment(int fragmentType, String fragClassName){
        switch (fragmentType){
            case 2:
                return AccountInfoFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 9:
                return UsageStatisticsFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 3:
                if(EpdUtils.isEpdDevice()){
                    return SettingsEpdFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
                }
                return SettingsHeaderFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 4:
                return WishListFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 5:
                return AudiobookSettingsFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 6:
                return TrendsFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 10:
                return NotificationSettingsFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 11:
                return FavoritesFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 12:
                return AccountPaymentFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 7:
                return CreateProfileFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 13:
                return ProfileSummaryFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 8:
                return AvatarPickerFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            case 1:
                return ManageProfilesFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
            default:
                return ManageProfilesFragment.class.getSimpleName().equalsIgnoreCase(fragClassName);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The entry key is the boxed section code from sectionViews, unboxed here.
     */
    private void onSectionClicked(Map.Entry entry, View v){
        int section = (int) entry.getKey();
        selectSection(section);
    }

    /**
     * Static, so it is shared by every instance and outlives the fragment. It starts at 6 (trends)
     * and is overwritten by each createFragmentWithArgs call.
     */
    private static int currentFragmentType = 6;

    private void onSignOutClicked(View v){
        if(viewModel != null){
            viewModel.signOut(getActivity());
        }
    }

    @Override
    public void onSubscriptionEvent(Bundle msg) {
            // not used callback
    }

    /**
     * Called on every parent back-stack change. It lets a redeem-code screen know that it is
     * visible again, then moves the highlight to the row of the fragment now in the details
     * container. When that fragment has no row, the old highlight stays.
     */
    private void updateSectionSelection() {
        FragmentManager fragMgr = getParentFragmentManager();
        Fragment frag = fragMgr.findFragmentById(R.id.details_container);
        if (frag != null) {
            if (frag instanceof SRedeemAccessCodeManage) {
                ((SRedeemAccessCodeManage) frag).onShownFromBackStack();
            }
            View v = getSectionView(frag);
            //deselect other view then select current view
            if(v!=null){
                for(View section: sectionViews.values()){
                    section.setActivated(false);
                    section.setSelected(false);
                }
                v.setActivated(true);
                v.setSelected(true);
            }
        }
    }

    /**
     * Static factory to create sub-fragment by {@code fragmentType}
     */
    public static Fragment createFragment(int fragmentType, ProfileHelper.AccountState profileInfo) {
        return createFragmentWithArgs(fragmentType, null, profileInfo);
    }

    /**
     * preferenceKey is used only by code 3, where it is stored under "selected_preference" and may
     * be null. Codes 8 and 9 parcel profileInfo into their arguments. Code 13 reads
     * profileInfo.id, so profileInfo must be non-null for that code.
     */
    public static Fragment createFragmentWithArgs(int fragmentType, String preferenceKey, ProfileHelper.AccountState profileInfo) {
        Fragment fragment;
        // Recorded before the switch, so an unknown code such as 99 is stored as 99 even though a
        // ManageProfilesFragment is built.
        currentFragmentType = fragmentType;

        switch (fragmentType) {
            case 1:
                fragment = new ManageProfilesFragment();
                break;
            case 2:
                fragment = new AccountInfoFragment();
                break;
            case 10:
                fragment = NotificationSettingsFragment.Companion.create();
                break;
            case 3:
                if(EpdUtils.isEpdDevice()){
                    fragment = new SettingsEpdFragment();
                }else {
                    fragment = new SettingsHeaderFragment();
                }
                Bundle args = new Bundle();
                args.putString("selected_preference", preferenceKey);
                fragment.setArguments(args);
                break;
            case 6:
                fragment = new TrendsFragment();
                break;
            case 4:
                fragment = new WishListFragment();
                break;
            case 5:
                fragment = new AudiobookSettingsFragment();
                break;
            case 12:
                fragment = new com.lorvoro.lib.settings.AccountPaymentFragment();
                break;
            case 9:
                fragment = new UsageStatisticsFragment();
                Bundle statsArgs = new Bundle();
                statsArgs.putParcelable("profile_info", profileInfo);
                fragment.setArguments(statsArgs);
                break;
            case 7:
                fragment = CreateProfileFragment.newInstance(1);
                break;
            case 8:
               fragment = new AvatarPickerFragment();
               Bundle args2 = new Bundle();
               args2.putParcelable("profile_info",profileInfo);
               fragment.setArguments(args2);
               break;
            case 11:
                fragment = new FavoritesFragment();
                break;
            case 13:
                fragment = new ProfileSummaryFragment();
                Bundle args3 = new Bundle();
                args3.putLong("profileId", profileInfo.id);
                fragment.setArguments(args3);
                break;
            default:
                fragment = new ManageProfilesFragment();
                break;
        }
        return fragment;
    }

    public static int getCurrentFragmentType(){
        return currentFragmentType;
    }

    protected void selectSection(int section) {
        navigateToSection(section, null);
    }

    protected void navigateToSection(int section, String preferenceKey) {
        // prevent dual clicking
        long now = System.currentTimeMillis();
        if (now - lastNavigationTime < 500) {
            return;
        }
        lastNavigationTime = now;

        // Nothing happens until the observer has stored a profile with a non-zero id, so clicks
        // made before the profile loads are silently dropped after passing the time guard.
        final ProfileHelper.AccountState profileInfo = this.profileInfo;
        if (profileInfo != null && profileInfo.getId() != 0) {
            boolean isKidsProfile = profileInfo.isKidsProfile();
            // Kids profiles are blocked from the audiobook section with an error dialog. The time
            // guard has already been updated, so clicks within the next 500 ms are also ignored.
            if(isKidsProfile && section == 5) {
                DialogBuilder errorDialog = new DialogBuilder.Builder(getActivity()).build();
                errorDialog.setTitle(R.string.message_tab_permission_denied_title);
                errorDialog.setMessage(getResources().getString(R.string.error_message_kids_profile));
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
                        (dialog, which) -> dismissDialog(dialog, which)
                );
                errorDialog.show();
                return;
            }
            if (isTabletLayout) {
                // Null for codes that have no row, which forces a replace below.
                View sectionView = sectionViews.get(section);
                FragmentManager fMgr = getParentFragmentManager();
                Fragment currFrag = fMgr.findFragmentById(R.id.details_container);

                // Pass the preference key on to an open settings fragment
                if (currFrag instanceof SettingsHeaderFragment) {
                    ((SettingsHeaderFragment) currFrag).clickPreference(preferenceKey);
                } else if (currFrag instanceof SettingsEpdFragment) {
                    ((SettingsEpdFragment) currFrag).clickPreference(preferenceKey);
                }

                boolean currentSection = false;
                if (currFrag != null) {
                    currentSection = isSectionFragment(section, currFrag.getClass().getSimpleName());
                }

                // If the section has changed figure out which section is active and create the appropriate child fragment
                if (sectionView == null || !sectionView.isActivated() || !currentSection) {
                    Fragment nextFragment = createFragmentWithArgs(section, preferenceKey, this.profileInfo);

                    // Pops every entry synchronously so that the replace applies to the root
                    // state. Each pop fires the back-stack listener, which re-runs
                    // updateSectionSelection.
                    while(fMgr.getBackStackEntryCount() > 0){
                        fMgr.popBackStackImmediate();
                    }
                    FragmentTransaction trxn = fMgr.beginTransaction();
                    // The simple class name doubles as the fragment tag, the same name
                    // isSectionFragment compares against.
                    trxn.replace(R.id.details_container, nextFragment, nextFragment.getClass().getSimpleName());
                    trxn.commit();

                    // Highlights the row right away because a replace without addToBackStack does
                    // not change the back stack, so the listener would not fire for it.
                    View v = getSectionView(nextFragment);
                    if(v!=null){
                        //deselect other view then select current view
                        for(View section_selected:sectionViews.values() ){
                            section_selected.setActivated(false);
                            section_selected.setSelected(false);
                        }
                        v.setActivated(true);
                        v.setSelected(true);
                    }
                }
            } else {
                // Single-pane path: the section code travels as "fragment_type". Only the avatar
                // section (8) also gets the profile, and preferenceKey is not passed on.
                Intent intent = new Intent();
                intent.setClass(getContext(), ProfileV5SinglePaneActivity.class);
                intent.putExtra("fragment_type", section);
                if (section == 8) {
                    intent.putExtra("profile_info", profileInfo);
                }
                getContext().startActivity(intent);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       if (AppConfig.DEBUG) {
           Log.d("ProfileV5MainFragment", "onCreateView");
       }
        rootView = inflater.inflate(R.layout.profile_v5_main_fragment, container, false);

        sectionViews.put(8, rootView.findViewById(R.id.avatar_area));
        sectionViews.put(2, rootView.findViewById(R.id.account_setting_area));
        sectionViews.put(4, rootView.findViewById(R.id.wishlist_area));
        sectionViews.put(3, rootView.findViewById(R.id.app_setting_area));
        sectionViews.put(5, rootView.findViewById(R.id.audiobook_subscription_area));
        sectionViews.put(6, rootView.findViewById(R.id.trends_area_tablet));
        sectionViews.put(10, rootView.findViewById(R.id.notification_area));
        sectionViews.put(11, rootView.findViewById(R.id.favorite_area));
        sectionViews.put(12, rootView.findViewById(R.id.account_payment_area));
        sectionViews.put(1, rootView.findViewById(R.id.manage_profiles_area));
        // Each lambda captures its own entry, so a click reports that row's code.
        for(Map.Entry entry: sectionViews.entrySet()){
            ((View)entry.getValue()).setOnClickListener((v)-> {
                onSectionClicked(entry, v);
            });
        }
        avatarImage = rootView.findViewById(R.id.avatar_image);
        profileTitle = rootView.findViewById(R.id.profile_title);
        signOutButton = rootView.findViewById(R.id.button_signout);
        ebookTrends = rootView.findViewById(R.id.ebook_trends);
        audiobookTrends = rootView.findViewById(R.id.audiobook_trends);
        snapshotMonth = rootView.findViewById(R.id.snapshot_month);
        snapshotMonth.setText(String.format(getString(R.string.snapshot_month), DateUtils.getSnapshotMonth()));
        seeAllTrends = rootView.findViewById(R.id.see_all_trends);

        signOutButton.setOnClickListener((v)->onSignOutClicked(v));

        configureDisplay(rootView);

        // The parent must be a ProfilesHostFragment. Any other parent throws a ClassCastException,
        // and a missing parent causes a NullPointerException on the next line.
        ProfilesHostFragment profilesHostFragment = (ProfilesHostFragment) getParentFragment();
        isTabletLayout = profilesHostFragment.isTwoPane();
        if (isTabletLayout) {
            Bundle args = getArguments();
            // -1 means no tab was requested. It matches none of the codes checked below, so trends
            // (6) is chosen unless the current fragment decides otherwise.
            int selectedTab = args != null ? args.getInt("selected_tab", -1) : -1;
            FragmentManager frgMgr = getParentFragmentManager();
            Fragment currentSectionFragment = frgMgr.findFragmentById(R.id.details_container);
            // For rows 1, 11 and 4, the fragment already in the container wins as well as the
            // requested tab. Rows 2, 12, 5 and 3 are picked only from the argument, and everything
            // else falls through to trends.
            if (currentSectionFragment instanceof ManageProfilesFragment || selectedTab == 1) {
                sectionViews.get(1).setActivated(true);
                sectionViews.get(1).setSelected(true);
            } else if (currentSectionFragment instanceof FavoritesFragment || selectedTab == 11) {
                sectionViews.get(11).setActivated(true);
                sectionViews.get(11).setSelected(true);
            } else if (currentSectionFragment instanceof WishListFragment || selectedTab == 4){
                sectionViews.get(4).setActivated(true);
                sectionViews.get(4).setSelected(true);
            } else if (selectedTab == 2) {
                sectionViews.get(2).setActivated(true);
                sectionViews.get(2).setSelected(true);
            } else if (selectedTab == 12){
                sectionViews.get(12).setActivated(true);
                sectionViews.get(12).setSelected(true);
            } else if (selectedTab == 5) {
                sectionViews.get(5).setActivated(true);
                sectionViews.get(5).setSelected(true);
            } else if (selectedTab == 3) {
                sectionViews.get(3).setActivated(true);
                sectionViews.get(3).setSelected(true);
            } else {
                sectionViews.get(6).setActivated(true);
                sectionViews.get(6).setSelected(true);
            }
            // Registered on the parent manager, which outlives this view. onDestroyView must
            // remove it so it never runs against released views.
            backStackListener = () -> {
                updateSectionSelection();
            };
            frgMgr.addOnBackStackChangedListener(backStackListener);
        }

        // flip the visibility of the Action Bar for EPD
        if (EpdUtils.isEpdDevice()) {
            FontLoader.setActionBarVisible((AppCompatActivity)getActivity(), true);
            FontLoader.setActionBarTitle((AppCompatActivity)getActivity(), getString(R.string.account_account_title));
        }

        // Scoped to the activity, so the same ViewModel instance and its LiveData are shared with
        // other fragments of that activity.
        viewModel = new ViewModelProvider(getActivity()).get(ProfileViewModel.class);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (backStackListener != null) {
            getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        avatarImage = null;
        profileTitle = null;
        profileSubtitle = null;
        this.signOutButton = null;
        this.multiProfileArea = null;
        this.profileLimitArea = null;
        this.passcodeText = null;
    }

    private void configureDisplay(View v) {
        EpdUtils.isEpdDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are re-attached on every resume. Each observe method first removes this
        // fragment's old observers so that only one callback per LiveData stays active.
        observeProfile();
        if (profileLimitArea != null){
            observeProfileList();
        }
        observeAccountState();

        if (passcodeText != null) {
            passcodeText.setText(PasscodePrefs.isPasscodeEnabled() ? R.string.purchase_passcode_on : R.string.purchase_passcode_off);
        }
        //hide Notifications section
        rootView.findViewById(R.id.notification_area).setVisibility(View.GONE);
        rootView.findViewById(R.id.account_setting_area_divider).setVisibility(View.GONE);

        rootView.findViewById(R.id.trends_area_phone).setVisibility(isTabletLayout ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.trends_area_tablet).setVisibility(isTabletLayout ? View.VISIBLE : View.GONE);

        // Date keys for today, day of month and week select the stored trend counts. Profile id 0
        // is used while no profile has been observed.
        String todayKey = DateUtils.formatDate(System.currentTimeMillis());
        String monthKey = DateUtils.getDayOfMonth(System.currentTimeMillis()).toString();
        String weekKey = DateUtils.getWeekKey(System.currentTimeMillis());

        HashMap<String, Integer> trend = ProfileHelper.getTrendStats(getActivity(), profileInfo == null ? 0 : profileInfo.id, todayKey, monthKey, weekKey);
        if (!EpdUtils.isEpdDevice()) {
            ebookTrends.setDaysReading(trend.get("ebook"));
            audiobookTrends.setDaysListening(trend.get("audiobook"));
        } else {
            rootView.findViewById(R.id.trends_area_phone).setVisibility(View.GONE);
            rootView.findViewById(R.id.trends_area_tablet).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.trends_area_tablet_divider).setVisibility(View.VISIBLE);
        }
        // Off unless the preference has been set to true.
        boolean enableSeeAllTrends = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_see_all_trends", false);
        seeAllTrends.setVisibility(enableSeeAllTrends ? View.VISIBLE : View.GONE);

        //Audiobook subscription
        if(DeviceUtils.purchaseDisabled() || !NookApplication.hasFeature(77)){
            rootView.findViewById(R.id.audiobook_subscription_area_divider).setVisibility(View.GONE);
            rootView.findViewById(R.id.audiobook_subscription_area).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.audiobook_subscription_area_divider).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.audiobook_subscription_area).setVisibility(View.VISIBLE);
        }

    }

    private void observeAccountState() {
        // Observes with the fragment itself as lifecycle owner, not its view lifecycle, so the
        // remove-then-observe pair is what keeps the number of observers at one.
        viewModel.getStatus().removeObservers(this);
        viewModel.getStatus().observe(this, status -> {
        });
    }

    private void observeProfileList() {
        viewModel.getProfiles().removeObservers(this);
        viewModel.getProfiles().observe(this, kidsModeAccountStates -> {
            // The list size becomes profileCount, which the limit and multi-profile visibility
            // rules read right after.
            setProfileCount(kidsModeAccountStates.size());
            refreshProfileLimit();
            refreshMultiProfile();
        });
    }

    private void observeProfile(){
        viewModel.getCurrentProfile().removeObservers(this);
        viewModel.getCurrentProfile()
            .observe(this, currentState -> {
                // Null or id-0 states are skipped, so profileInfo keeps its previous value and
                // navigation stays blocked until a real profile arrives.
                if (currentState == null || currentState.getId() == 0) return;

                // Storing the profile is what enables navigateToSection and
                // updateProfileLimitVisibility.
                setProfileInfo(currentState);

                KidsMode
                    .loadAvatar(getContext(), getAvatarImage(), currentState, 1, null);

                // Set visibility after loading Avatar
                EpdUtils.setVisible(getAvatarImage(), true);

                var profileName = String
                    .format(getString(R.string.account_profile_name), currentState.getName());

                getProfileTitle().setText(profileName);

                // Payment is hidden for kids profiles without feature 6, and sign-out also needs
                // feature 12. For example, a kids profile lacking feature 6 loses both the payment
                // row and sign-out, even when feature 12 is present.
                var hidePayment = currentState.isKidsProfile() && !NookApplication.hasFeature(6);
                var showSignOut = NookApplication.hasFeature(12) && !hidePayment;

                rootView.findViewById(R.id.notification_area).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_payment_area).setVisibility(hidePayment ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.account_payment_area_divider).setVisibility(hidePayment ? View.GONE : View.VISIBLE);
                getSignOutButton().setVisibility(showSignOut ? View.VISIBLE : View.GONE);
                refreshProfileLimit();
            });
    }

    private void updateProfileLimitVisibility(){
        // Needs both the area and a stored profile. The area shows only for non-kids profiles with
        // fewer than 6 profiles when profile switching is allowed. For example, 5 profiles gives
        // VISIBLE and 6 gives GONE.
        if (this.profileLimitArea != null && this.profileInfo != null){
            boolean isKidsProfile = this.profileInfo.isKidsProfile();
            final int visibility = !isKidsProfile && profileCount < 6 && AppSettingsUtils.isProfileSwitchAllowed(getActivity()) ? View.VISIBLE : View.GONE;
            profileLimitArea.setVisibility(visibility);
        }
    }

    private void updateMultiProfileVisibility(){
        // Applies only on EPD devices. A count of 0 or 1 hides the section, and 2 or more shows
        // it.
        if (!EpdUtils.isEpdDevice()){
            return;
        }
        if (this.profileCount <= 1){
            //only 1 profile created, hide multiProfile section
            this.multiProfileArea.setVisibility(View.GONE);
        }else {
            //multiple profile show
            this.multiProfileArea.setVisibility(View.VISIBLE);
        }
    }

    private View getSignOutButton() {
        return signOutButton;
    }

    private ImageView getAvatarImage() {
        return avatarImage;
    }

    private TextView getProfileTitle() {
        return profileTitle;
    }

    private void setProfileInfo(ProfileHelper.AccountState profileInfo) {
        this.profileInfo = profileInfo;
    }

    private void setProfileCount(int profileCount) {
        this.profileCount = profileCount;
    }

    private void refreshProfileLimit() {
        updateProfileLimitVisibility();
    }

    private void refreshMultiProfile() {
        updateMultiProfileVisibility();
    }
}

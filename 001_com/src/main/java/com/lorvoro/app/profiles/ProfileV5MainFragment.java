/*
 * Shows the account menu and opens the screen for a tapped row, either in the parent container's
 * details pane or, in single pane, in ProfileV5SinglePaneActivity with the row's mode as an intent
 * extra. onCreateView fills mViewMap (mode to row view) and routes every row click to itemClicked.
 * onActivityCreated reads the pane mode from the parent ProfileV5MainContainerFragment and gets
 * the activity-scoped view model. onResume registers observers whose first valid profile sets
 * mCurrentProfileInfo; until then clicks are ignored. In dual pane a back-stack listener keeps the
 * highlighted row in step with the details fragment.
 */
package com.lorvoro.app.profiles;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bn.authentication.UserData;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.SCreditCardAdd;
import com.lorvoro.app.oobe.SCreditCardManage;
import com.lorvoro.app.oobe.SGiftCardAdd;
import com.lorvoro.app.oobe.SGiftCardManage;
import com.lorvoro.app.oobe.SRedeemAccessCodeManage;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.styleutils.NookStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * This fragment will display all the menu items of the main account.
 * If the container is dual pane, then the target fragment opened when a menu item is clicked
 * will be displayed on container's details container.
 */
public class ProfileV5MainFragment extends Fragment {

    // menu item modes, also used as the fragment type passed to ProfileV5SinglePaneActivity
    private static final int MODE_MANAGE_PROFILE = 1;
    private static final int MODE_ACCOUNT_INFO = 2;
    private static final int MODE_MANAGE_CREDITCARDS = 3;
    private static final int MODE_MANAGE_GIFTCARDS = 4;
    private static final int MODE_PURCHASE_PASSCODE = 5;
    private static final int MODE_REDEEM_ACCESS_CODE = 6;
    /**
     * MODE_ADD_PROFILE has no row in mViewMap; only the add-profile button uses it, and that
     * button always starts the single-pane activity.
     */
    private static final int MODE_ADD_PROFILE = 7;
    private static final int MODE_AVATAR_SELECTION = 8;

    /**
     * FRAGMENT_TYPE_KEY is an intent extra; PROFILE_INFO_KEY names both the intent extra and the
     * argument key given to the avatar fragment.
     */
    private static final String FRAGMENT_TYPE_KEY = "fragment_type";
    private static final String PROFILE_INFO_KEY = "profile_info";

    /**
     * Filled in onCreateView with seven rows, one per mode except MODE_ADD_PROFILE, and read by
     * the click wiring, the dual-pane default highlight and the back-stack listener.
     */
    HashMap<Integer, View> mViewMap = new HashMap<>();

    private ProfileV5ViewModel mViewModel;
    private boolean mDualPane;
    private ImageView mProfileAvatarView;
    private TextView mProfileNameView;
    private TextView mAccountEmailView;
    private View mButtonSignOut;
    /**
     * This field and the next are assigned only in setupEPDComponents, so outside appliance mode
     * they stay null; the null checks in setAddProfileVisibility and onResume depend on that.
     */
    private View mAddProfileButton;
    private View mManageProfileButton;
    private TextView mPurcahsePasscodeValue;
    private Profile.ProfileInfo mCurrentProfileInfo;
    /**
     * Stays 0 until the profiles cursor observer delivers an open cursor.
     */
    private int mProfileCount;
    /**
     * Kept so onDestroyView removes the same listener instance that onActivityCreated added.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires this fragment to be hosted by ProfileV5MainContainerFragment. The
        // parent sets its flag before it executes the transaction that adds this fragment, so the
        // value read here is already final.
        mDualPane = ((ProfileV5MainContainerFragment)getParentFragment()).isDualPane();

        if (mDualPane) {
            // by default set the profile view as the selected one
            mViewMap.get(MODE_MANAGE_PROFILE).setActivated(true);

            // add listener to adjust activated state of items when the target fragment changes
            getFragmentManager().addOnBackStackChangedListener(mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // For a child fragment, getFragmentManager() is the parent's child manager,
                    // the same one itemClicked uses to replace the details container, so this sees
                    // each details change.
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.details_container);
                    if (fragment != null) {
                        // Each back-stack change that leaves the redeem screen in the details pane
                        // calls resetAndExecute on it.
                        if (fragment instanceof SRedeemAccessCodeManage) {
                            ((SRedeemAccessCodeManage)fragment).resetAndExecute();
                        }
                        // Null for a details fragment with no matching row, such as the avatar
                        // selector; the current highlight is then left as it is.
                        View view = getSelectedItemViewFromFragment(fragment);
                        if (view != null) {
                            // deactivated all views
                            for (View v : mViewMap.values()) {
                                v.setActivated(false);
                            }
                            view.setActivated(true);
                        }
                    }
                }
            });
        }

        if (EpdUtils.isApplianceMode()) {
            NookStyle.setDisplayHomeAsUpEnabled((AppCompatActivity) getActivity(), true);
            String title = getString(R.string.account_account_title);
            NookStyle.setTitle((AppCompatActivity) getActivity(), title);
        }

        // Scoped to the activity, so other fragments of the same activity get this same view model
        // instance.
        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileV5ViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the activity's inflater; attachToRoot is false because the fragment
        // manager adds the returned view.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.profile_v5_main_fragment, container, false);

        // get all of the list items to be displayed along with its corresponding mode to be reached
        // when clicked
        mViewMap.put(MODE_MANAGE_PROFILE, rootView.findViewById(R.id.profile_area));
        mViewMap.put(MODE_ACCOUNT_INFO, rootView.findViewById(R.id.account_area));
        mViewMap.put(MODE_MANAGE_CREDITCARDS, rootView.findViewById(R.id.credit_card_area));
        mViewMap.put(MODE_MANAGE_GIFTCARDS, rootView.findViewById(R.id.gift_card_area));
        mViewMap.put(MODE_PURCHASE_PASSCODE, rootView.findViewById(R.id.purchase_passcode_area));
        mViewMap.put(MODE_REDEEM_ACCESS_CODE, rootView.findViewById(R.id.redeem_access_code_area));
        mViewMap.put(MODE_AVATAR_SELECTION, rootView.findViewById(R.id.avatar_area));

        // assign click listeners for all the items
        for (Map.Entry<Integer, View> entry : mViewMap.entrySet()) {
            entry.getValue().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClicked(entry.getKey());
                }
            });
        }

        mProfileAvatarView = (ImageView) rootView.findViewById(R.id.avatar_image);

        // get references of title and value
        mProfileNameView = (TextView) rootView.findViewById(R.id.profile_content);
        mAccountEmailView = (TextView) rootView.findViewById(R.id.account_content);
        mButtonSignOut = rootView.findViewById(R.id.button_signout);

        // Looks up the same view already held in mButtonSignOut, typed as a Button for the click
        // listener.
        Button buttonSignOut = (Button) rootView.findViewById(R.id.button_signout);
        buttonSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mViewModel is set in onActivityCreated, so a tap before then does nothing.
                if (mViewModel != null) {
                    mViewModel.logout(getActivity());
                }
            }
        });

        // Adds the appliance-mode-only controls; in any other mode it returns without changes.
        setupEPDComponents(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }

    /**
     * Outside appliance mode this returns early, leaving mManageProfileButton, mAddProfileButton
     * and mPurcahsePasscodeValue null.
     */
    private void setupEPDComponents(View rootView) {
        if (!EpdUtils.isApplianceMode()) {
            return;
        }
        View settingsArea = rootView.findViewById(R.id.settings_area);
        if (settingsArea != null) {
            settingsArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonLaunchUtils.openSettings(getActivity());
                }
            });
        }

        // Change profile button
        mManageProfileButton = rootView.findViewById(R.id.button_manage_profile);
        mManageProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(MODE_MANAGE_PROFILE);
            }
        });

        // Add Profile Button
        mAddProfileButton = rootView.findViewById(R.id.button_add_profile);
        mAddProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Unlike the row clicks, adding a profile always opens the single-pane activity,
                // even in dual pane.
                intent.setClass(getContext(), ProfileV5SinglePaneActivity.class);
                intent.putExtra(FRAGMENT_TYPE_KEY, MODE_ADD_PROFILE);
                getContext().startActivity(intent);
            }
        });

        mPurcahsePasscodeValue = (TextView) rootView.findViewById(R.id.purchase_passcode_value);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume; each observe method first removes this fragment's earlier
        // observers, so they do not pile up across resumes.
        observeProfileInfo();
        observeProfileCount();
        observeAccountData();

        if (mPurcahsePasscodeValue != null) {
            // Read on each resume, so the on/off label follows changes made on the passcode
            // screen.
            boolean isPayProVersion = ShopPreferences.isPasswordProtectionEnabled();
            mPurcahsePasscodeValue.setText(isPayProVersion ? R.string.purchase_passcode_on
                    : R.string.purchase_passcode_off);
        }
    }

    /**
     * Open the target fragment indicated by the clicked mode.
     * If the container is dual pane then open it on details container,
     * otherwise open it on a new activity.
     *
     * @param type Type of clicked item
     */
    protected void itemClicked(int type) {
        // Clicks are ignored until the profile observer has stored a profile with a nonzero id.
        if (mCurrentProfileInfo == null || mCurrentProfileInfo.getId() == 0) {
            return;
        }
        // For a child profile, the credit card, gift card, passcode and redeem rows do nothing;
        // account info, manage profile and avatar still open.
        boolean disabled = mCurrentProfileInfo.isChild();
        if (disabled && (type == MODE_MANAGE_CREDITCARDS || type == MODE_MANAGE_GIFTCARDS
                || type == MODE_PURCHASE_PASSCODE || type == MODE_REDEEM_ACCESS_CODE)) {
            //Do nothing
        } else if (mDualPane) {
            Fragment fragment = getFragmentFromTypeId(type, mCurrentProfileInfo);
            FragmentTransaction fragmentTransition = getParentFragment().getChildFragmentManager().beginTransaction();
            // Tagged and pushed on the back stack by class simple name, so Back restores the
            // previous details screen and the listener re-highlights its row.
            fragmentTransition.replace(R.id.details_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransition.addToBackStack(fragment.getClass().getSimpleName());
            fragmentTransition.commit();

        } else {
            // in single paned ui, start an activity with required fragment
            Intent intent = new Intent();
            intent.setClass(getContext(), ProfileV5SinglePaneActivity.class);
            intent.putExtra(FRAGMENT_TYPE_KEY, type);
            // Only avatar selection needs the current profile; for the other modes the activity
            // receives just the mode.
            if (type == MODE_AVATAR_SELECTION) {
                intent.putExtra(PROFILE_INFO_KEY, mCurrentProfileInfo);
            }

            getContext().startActivity(intent);
        }
    }

    /**
     * Creates the corresponding fragment instance chosen by type.
     * @param type Type of the fragment, one of the available mode values.
     * @param info Content of the fragment, specially helpful for managing the avatar fragment.
     * @return Fragment instance selected.
     */
    public static Fragment getFragmentFromTypeId(int type, @Nullable Profile.ProfileInfo info) {
        // Static, so it can build a screen from a mode without an instance of this fragment.
        Fragment fragment;
        // select the fragment depending on the type of the clicked item
        switch (type) {
            case MODE_ACCOUNT_INFO:
                fragment = new ProfileV5AccountInfoFragment();
                break;

            case MODE_MANAGE_CREDITCARDS:
                fragment = new SCreditCardManage();
                break;

            case MODE_MANAGE_GIFTCARDS:
                fragment = new SGiftCardManage();
                break;

            case MODE_PURCHASE_PASSCODE:
                fragment = new ProfileV5PassCodeFragment();
                break;

            case MODE_REDEEM_ACCESS_CODE:
                fragment = new SRedeemAccessCodeManage();
                break;

            // The avatar case puts the profile into the arguments under PROFILE_INFO_KEY; info may
            // be null.
            case MODE_MANAGE_PROFILE:
                fragment = new ProfileV5ManageFragment();
                break;

            case MODE_AVATAR_SELECTION:
                fragment = new ProfileV5SelectAvatarFragment();
                Bundle arguments = new Bundle();
                arguments.putParcelable(PROFILE_INFO_KEY, info);
                fragment.setArguments(arguments);
                break;

            case MODE_ADD_PROFILE:
                fragment = new ProfileV5CreateFragment(1);
                break;
            // Any unknown type, for example 0, falls back to the manage-profile screen.
            default:
                // Defaults to Profile manage fragment
                fragment = new ProfileV5ManageFragment();
                break;
        }
        return fragment;
    }

    /**
     * Gets the selected item view from current fragment found on dual pane mode,
     * using the corresponding type of this fragment.
     * @param fragment Instance of the details fragment being shown.
     * @return View found or null
     */
    private View getSelectedItemViewFromFragment(Fragment fragment) {
        View view = null;
        // Add screens map to their manage row, so opening the add-card screen from the card list
        // keeps the credit card row highlighted.
        if (fragment instanceof ProfileV5ManageFragment || fragment instanceof ProfileV5CreateFragment) {
            view = mViewMap.get(MODE_MANAGE_PROFILE);
        } else if (fragment instanceof ProfileV5AccountInfoFragment) {
            view = mViewMap.get(MODE_ACCOUNT_INFO);
        } else if (fragment instanceof SCreditCardManage || fragment instanceof SCreditCardAdd) {
            view = mViewMap.get(MODE_MANAGE_CREDITCARDS);
        } else if (fragment instanceof SGiftCardManage || fragment instanceof SGiftCardAdd) {
            view = mViewMap.get(MODE_MANAGE_GIFTCARDS);
        } else if (fragment instanceof ProfileV5PassCodeFragment) {
            view = mViewMap.get(MODE_PURCHASE_PASSCODE);
        } else if (fragment instanceof SRedeemAccessCodeManage) {
            view = mViewMap.get(MODE_REDEEM_ACCESS_CODE);
        }
        return view;
    }

    /**
     * Observes for changes on profile object
     */
    private void observeProfileInfo() {
        // Removing first keeps a single observer from this fragment on the LiveData after repeated
        // onResume calls.
        mViewModel.getCurrentProfileInfoObservable().removeObservers(this);
        mViewModel.getCurrentProfileInfoObservable().observe(this, new Observer<Profile.ProfileInfo>() {
            @Override
            public void onChanged(Profile.ProfileInfo info) {
                // A null profile or one with id 0 is skipped, and the earlier mCurrentProfileInfo
                // and views stay as they were.
                if (info == null || info.getId() == 0) {
                    return;
                }
                // if profile has changed, display again anything requires update
                mCurrentProfileInfo = info;
                ProfileUtils.setCircleProfileImage(getContext(), mProfileAvatarView, info, 1, null);
                EpdUtils.fullRefresh(mProfileAvatarView, true);

                mProfileNameView.setText(info.getFirstName());
                // A child profile counts as restricted unless feature 9 is present; sign out is
                // shown only when feature 16 is present and the profile is not restricted.
                boolean profileRestricted = info.isChild() && !NookApplication.hasFeature(9);
                boolean showSignOutButton = NookApplication.hasFeature(16)
                        && !profileRestricted;
                mButtonSignOut.setVisibility(showSignOutButton ? View.VISIBLE : View.GONE);

                // Both this observer and the cursor observer refresh the add button, because
                // either the profile or the count may arrive first.
                setAddProfileVisibility();
            }
        });
    }

    private void observeAccountData() {
        mViewModel.getAccountData().removeObservers(this);
        mViewModel.getAccountData().observe(this, new Observer<UserData>() {
            @Override
            public void onChanged(UserData userData) {
                // A null account value leaves the previously shown email.
                if (userData != null) {
                    mAccountEmailView.setText(userData.getEmail());
                }
            }
        });
    }

    /**
     * Observes for profile count changes so we know when to hide or show ADD PROFILE button
     */
    private void observeProfileCount() {
        mViewModel.getProfilesCursor().removeObservers(this);
        mViewModel.getProfilesCursor().observe(this, new Observer<Cursor>() {
            @Override
            public void onChanged(Cursor cursor) {
                // A missing or closed cursor is skipped, and mProfileCount keeps its previous value.
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                // The number of cursor rows is taken as the number of profiles on the account.
                mProfileCount = cursor.getCount();
                setAddProfileVisibility();
                setChangeProfileButtonStateInEpd();
            }
        });
    }

    private void setChangeProfileButtonStateInEpd() {
        if (!EpdUtils.isApplianceMode()) {
            return;
        }
        // With one profile or none there is nothing to switch to, so the change-profile button is
        // hidden; with 2 or more it is shown.
        if (mProfileCount <= 1) {
            mManageProfileButton.setVisibility(View.GONE);
        } else {
            mManageProfileButton.setVisibility(View.VISIBLE);
        }
    }

    private void setAddProfileVisibility() {
        // Returns outside appliance mode, where the button is null, and before the first valid
        // profile has arrived.
        if (mAddProfileButton == null || mCurrentProfileInfo == null) {
            return;
        }
        boolean visible = false;
        // Account is not secondary,
        // and doesn't have the maximum count of profiles created,
        // and profile management is allowed
        if (!mCurrentProfileInfo.isChild()
                && mProfileCount < 6
                && SystemUtils.isProfileSwitchable(getActivity())) {
            visible = true;
        }
        mAddProfileButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}

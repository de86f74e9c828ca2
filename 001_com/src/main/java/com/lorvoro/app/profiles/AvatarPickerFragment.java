/*
 * Lets the user choose a profile avatar from a grid, or reset it to the default for the profile
 * type. It works either for a profile being created, when the arguments carry an avatar id and
 * type, or for an existing profile read from "profile_info". Choices go through saveAvatar to the
 * activity-scoped ProfileViewModel. While the view exists, the activity's screen is set to AVATAR,
 * and the earlier screen is restored in onDestroyView.
 */
package com.lorvoro.app.profiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.model.ProfileHelper;

import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.view.CustomGridView;
import com.lorvoro.view.SubActionBar;

import ui.FontLoader;

import com.lorvoro.app.lib.R;

public class AvatarPickerFragment extends Fragment {
    private boolean hasDetailsPane;
    /**
     * Zero or less means the default avatar is in use; grid picks store one-based ids.
     */
    private int selectedAvatarId = 0;
    private TextView resetAvatarButton;
    private int profileType = 0;
    private ProfileHelper.AccountState profileInfo;
    private ProfileViewModel viewModel;
    /**
     * Screen the activity showed before this fragment, restored when the view is destroyed.
     */
    private ProfileV5CreateBaseActivity.Screen previousMode;

    /**
     * If anything is on the back stack, a pick closes the picker by going back. Otherwise, in
     * two-pane mode only, the reset button is shown for a non-default avatar. In single-pane mode
     * with an empty back stack nothing changes.
     */
    private void updateResetVisibility() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            requireActivity().onBackPressed();
        } else if (hasDetailsPane) {
            if (selectedAvatarId > 0) {
                resetAvatarButton.setVisibility(View.VISIBLE);
            } else {
                resetAvatarButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An existing profile gets its avatar written through updateAvatar. Without profile info, as
     * during creation, the id goes to the ViewModel's setCount instead.
     */
    private void saveAvatar(int avatarId, boolean animate) {
        if (profileInfo != null) {
            viewModel.updateAvatar(profileInfo.getProfileId(), avatarId, animate);
        } else {
            viewModel.setCount(avatarId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AnalyticsManager.getInstance().tagScreen(getActivity(), AnalyticsTypes.ScreenType.PROFILE_AVATAR);

        ViewGroup parent = (ViewGroup)getView().getParent();
        final View detailsContainer = parent.findViewById(R.id.details_container);
        // Two-pane mode is detected from a details_container that is a sibling of this fragment's
        // view and is visible.
        hasDetailsPane = detailsContainer != null && detailsContainer.getVisibility() == View.VISIBLE;
        final SubActionBar subActionBar = getView().findViewById(R.id.sub_actionbar);
        if (!hasDetailsPane) {
            FontLoader.setActionBarTitle((AppCompatActivity)getActivity(), getString(R.string.avatar_picker_title));
            subActionBar.setVisibility(View.GONE);
        } else {
            subActionBar.setSubActionBarTitle(getString(R.string.avatar_picker_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        profileInfo = args.getParcelable("profile_info");

        ProfileV5CreateBaseActivity activity = (ProfileV5CreateBaseActivity)requireActivity();
        viewModel = (new ViewModelProvider(activity)).get(ProfileViewModel.class);
        previousMode = activity.getScreen();
        activity.setScreen(ProfileV5CreateBaseActivity.Screen.AVATAR);

        // A creation flow passes the avatar id and type directly. Otherwise both come from the
        // stored profile, which requires "profile_info" to be non-null.
        if (getArguments().containsKey("create_profile_avatar_id")) {
            this.selectedAvatarId = getArguments().getInt("create_profile_avatar_id");
            profileType = getArguments().getInt("create_profile_type");
        } else {
            this.selectedAvatarId = ProfileHelper.getAvatarId(profileInfo.getProfileId(), getActivity().getContentResolver());
            profileType = profileInfo.getProfileType();
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.profile_v5_select_avatar, container, false);

        resetAvatarButton = view.findViewById(R.id.reset_avatar);

        // With no chosen avatar and no CUSTOM_AVATAR flag, the default for the type is saved at
        // once without animation, so the profile always ends up with an avatar id.
        if (selectedAvatarId <= 0) {
            if (profileInfo == null || profileInfo.getFlags() == null || !profileInfo.getFlags().contains((ProfileHelper.CUSTOM_AVATAR))) {
                resetAvatarButton.setVisibility(View.GONE);
                saveAvatar(ProfileHelper.getDefaultAvatarId(profileType), false);
            } else {
                resetAvatarButton.setVisibility(View.VISIBLE);
            }
        } else {
            resetAvatarButton.setVisibility(View.VISIBLE);
        }

        CustomGridView avatarGrid = view.findViewById(R.id.avatar_grid);
        AvatarGridAdapter adapter = new AvatarGridAdapter(getActivity(), ProfileHelper.getAvatars(getActivity()));
        avatarGrid.setAdapter(adapter);
        avatarGrid.setExpanded(true);
        avatarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions are zero-based, so tapping position 0 selects avatar 1 and
                // position 4 selects avatar 5.
                selectedAvatarId = position + 1;   // Avatar IDs start with 1
                saveAvatar(selectedAvatarId, true);
                updateResetVisibility();
            }
        });

        resetAvatarButton.setOnClickListener(new View.OnClickListener() {

            /**
             * Resets the avatar to the default one for the profile type.
             */
            @Override
            public void onClick(View view) {
                int avatarId = ProfileHelper.getDefaultAvatarId(profileType);
                // Zero marks "default" for updateResetVisibility, even though the saved id is the
                // type's real default id.
                selectedAvatarId = 0;
                saveAvatar(avatarId, true);
                updateResetVisibility();

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ProfileV5CreateBaseActivity) getActivity()).setScreen(previousMode);
    }
}

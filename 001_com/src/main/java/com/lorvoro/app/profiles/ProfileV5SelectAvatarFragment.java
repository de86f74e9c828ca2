/*
 * Shows a grid of built-in avatars for either an existing profile or one being created, and writes
 * the choice through the activity-scoped view model. A "create_profile_avatar_id" argument means a
 * profile is being created; otherwise the starting avatar id and type come from the parcelled
 * profile info. Picking a cell or the reset option stores the avatar. closeFragment then pops the
 * back stack or finishes the activity, depending on the pane mode computed in onActivityCreated.
 */
package com.lorvoro.app.profiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.view.SubActionBar;

public class ProfileV5SelectAvatarFragment extends Fragment {
    /**
     * May be null. setAvatar chooses between updating a stored profile and recording an avatar for
     * a new one by whether this is present, not by the creation argument.
     */
    private Profile.ProfileInfo mInfo;
    private boolean mDualPane;

    private ProfileV5ViewModel mViewModel;

    /**
     * A value of zero or below counts as no custom avatar when deciding whether to show the reset
     * option.
     */
    private int mAvatarId = 0;
    private int mProfileType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // In the non-creation branch below, this must be non-null because its id and type are read
        // directly.
        mInfo = getArguments().getParcelable("profile_info");
        // Fetched before the avatar checks because the default-avatar branch calls setAvatar
        // during view creation.
        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileV5ViewModel.class);

        if (getArguments().containsKey(
                "create_profile_avatar_id")) {
            // Creating a new profile
            mAvatarId = getArguments().getInt(
                    "create_profile_avatar_id");
            mProfileType = getArguments().getInt(
                    "create_profile_type");
        } else {
            mAvatarId = Profile.getAvatarId(mInfo.getId(), getActivity().getContentResolver());
            mProfileType = mInfo.getType();
        }

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.profile_v5_select_avatar, container, false);

        TextView resetView = view.findViewById(R.id.reset_avatar);

        // Reset is offered when a custom avatar id is set, or when the avatar URL contains
        // Profile.SOCIAL_AVATAR_PATH. Otherwise reset is hidden and the type's default avatar is
        // stored at once, with no usage event reported.
        if (mAvatarId > 0) {
            resetView.setVisibility(View.VISIBLE);
        } else {
            if (mInfo != null && mInfo.getAvatarUrl() != null && 
                mInfo.getAvatarUrl().contains(Profile.SOCIAL_AVATAR_PATH)) {
                resetView.setVisibility(View.VISIBLE);
            } else {
                resetView.setVisibility(View.GONE);
                setAvatar(Profile.getDefaultAvatarId(mProfileType), /* localytics */ false);
            }
        }

        GridView gridView = view.findViewById(R.id.avatar_grid);
        ProfileAvatarAdapter adapter =
                new ProfileAvatarAdapter(getActivity(),
                        Profile.findBuiltinAvatarResIds(getActivity()));
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions start at 0 while avatar ids start at 1, so position 0 is stored
                // as id 1 and position 4 as id 5.
                setAvatar(position + 1, /* localytics */ true);
                closeFragment();
            }
        });

        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset always stores the default avatar for the profile type found above and
                // reports a usage event.
                int defaultAvatar = Profile.getDefaultAvatarId(mProfileType);
                setAvatar(defaultAvatar, /* localytics */ true);
                closeFragment();
            }
        });

        return view;
    }

    /**
     * Dual pane pops whenever the back stack has any entry. Single pane needs at least two
     * entries, so with 0 or 1 entry the activity is finished instead.
     */
    private void closeFragment() {
        if (mDualPane && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (!mDualPane && getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.PROFILE_AVATAR);
        // The pane mode comes from the visibility of a details container in the parent view, the
        // same test ProfileV5Utils.isDualPane makes.
        ViewGroup container = (ViewGroup) getView().getParent();
        View detailContainer =  container.findViewById(R.id.details_container);
        mDualPane = (detailContainer != null
                && detailContainer.getVisibility() == View.VISIBLE);

        SubActionBar subActionBar =
            (SubActionBar) getView().findViewById(R.id.sub_actionbar);

        if (!mDualPane) {
            NookStyle.setTitle((AppCompatActivity) getActivity(), 
                getString(R.string.avatar_picker_title));
            subActionBar.setVisibility(View.GONE);
        } else {
            subActionBar.setSubActionBarTitle(getString(R.string.avatar_picker_title));
            // In dual pane, the sub action bar's back button hands off to the activity's own back
            // handling.
            subActionBar.setBackButtonAction(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                }
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NookApplication.watchMemoryLeaks(this);
    }

    /**
     * Existing profiles are updated by id on the view model's background handler. Without profile
     * info, the id is only stored as the pending avatar for the profile being created.
     */
    private void setAvatar(int avatarId, boolean localytics) {
        if (mInfo != null) {
            mViewModel.setAvatar(mInfo.getId(), avatarId, localytics);
        } else {
            mViewModel.setCreateProfileAvatarId(avatarId);
        }
    }
}

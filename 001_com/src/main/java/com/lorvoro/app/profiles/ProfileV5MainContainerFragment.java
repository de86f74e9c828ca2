package com.lorvoro.app.profiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;

/**
 * This fragment is container and will have two fragments:
 * The Main Fragment with all the list menu items,
 * The profile manage fragment.
 */

public class ProfileV5MainContainerFragment extends Fragment {

    /**
     * Stays false until onActivityCreated runs, so isDualPane() is only meaningful after that
     * point.
     */
    private boolean mDualPane = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check if having the details container
        View detailsFrame = getView().findViewById(R.id.details_container);
        // Dual pane is decided by the inflated layout: only a layout variant that has a visible
        // details_container counts.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        // mDualPane must be set before this transaction runs, because ProfileV5MainFragment reads
        // isDualPane() in its own onActivityCreated.
        FragmentTransaction ft;
        if (savedInstanceState == null) {
            ft = getChildFragmentManager().beginTransaction();
            ProfileV5MainFragment mainFragment = new ProfileV5MainFragment();
            ft.replace(R.id.fragment_container, mainFragment);
            ft.commit();
        }
        // Runs the commit now so the main fragment is attached before the manage fragment is added
        // to the details pane.
        getChildFragmentManager().executePendingTransactions();

        Fragment details = getChildFragmentManager().findFragmentById(R.id.details_container);
        if (mDualPane && details == null) {
            ft = getChildFragmentManager().beginTransaction();
            ProfileV5ManageFragment manageFragment = new ProfileV5ManageFragment();
            ft.replace(R.id.details_container, manageFragment);
            ft.commit();
            getChildFragmentManager().executePendingTransactions();
        } else if (!mDualPane && details != null) {
            getChildFragmentManager().beginTransaction().remove(details).commit();
            getChildFragmentManager().executePendingTransactions();
        }
    }

    public ProfileV5MainContainerFragment() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.profile_v5_account_main, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy so the fragment is fully torn down before it is watched.
        NookApplication.watchMemoryLeaks(this);
    }


    /**
     * Validates if the container is in dual pane or not,
     * depending on that adjust the selected state of items from the main fragment
     *
     * @return true if this container has both, manage profiles and main details
     */
    public boolean isDualPane() {
        return mDualPane;
    }
}

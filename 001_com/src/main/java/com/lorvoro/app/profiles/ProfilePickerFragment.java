/*
 * Shows a one-column grid of profiles and reports the user's choice to the hosting
 * ProfileActivity. A CursorLoader reads the client profiles URI in the background and wraps the
 * result in a SmartProfileCursor, which onLoadFinished swaps into a ProfileSwitchAdapter. Tapping
 * an item highlights it, records its row id and enables the middle button. Pressing the button
 * calls stateComplete with either the chosen profile's id or, for an add entry, a profile type,
 * but an add entry first needs internet access. The grid is created in onCreateView and configured
 * in onActivityCreated, so the fragment lifecycle order matters here.
 */
package com.lorvoro.app.profiles;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.model.profile.SmartProfileCursor;
import com.bn.nook.util.ConnectivityWatcher;
import com.lorvoro.app.lib.R;

public class ProfilePickerFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ProfilePickerFragment.class
            .getSimpleName();

    /**
     * Long.MIN_VALUE means nothing has been clicked yet; onGalleryItemClick sets it to the adapter
     * row id, which the middle button then tests with isCursorItemId and isAddChildId.
     */
    private long mLastClickedItemId = Long.MIN_VALUE;
    /**
     * Profile id of the last clicked cursor row, set by profileClicked. Clicking an add entry does
     * not reset it, but the middle button only reads it when the last click was on a cursor row.
     */
    private long mLastProfileClickedId = Long.MIN_VALUE;
    private ProfileActivity mActivity;
    protected ConnectivityWatcher mConnectivityClient;
    protected Button mNextButton;
    protected GridView mProfileGallery;

    protected ProfileSwitchAdapter mProfileAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a ProfileActivity, because the middle button reports its result through
        // stateComplete on it.
        mActivity = (ProfileActivity) getActivity();
        mConnectivityClient = new ConnectivityWatcher(mActivity);
        // The adapter is built with a null cursor and gets data only when onLoadFinished runs.
        mProfileAdapter = getProfileAdapter();

        mProfileGallery.setAdapter(mProfileAdapter);
        mProfileGallery.setNumColumns(1);
        mProfileGallery.setVerticalSpacing(0);
        // The grid keeps its existing top and bottom padding and uses
        // profile_body_margin_horizontal on both sides.
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.profile_body_margin_horizontal);
        mProfileGallery.setPadding(paddingLeft, mProfileGallery.getPaddingTop(),
                paddingLeft, mProfileGallery.getPaddingBottom());

        // initialize the loader to load the profiles from the database.
        getLoaderManager().initLoader(0 /* id */, null /* args */, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated with the activity's inflater, and it is not attached to the
        // container.
        LayoutInflater factory = getActivity().getLayoutInflater();
        View view = factory.inflate(R.layout.profile_picker_layout, container,
                false);
        mNextButton = (Button) view.findViewById(R.id.middle_button);
        // Setup NEXT button
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                onMiddleButtonClick(clickedView);
            }
        });
        mNextButton.setEnabled(false); // wait for Profile selected

        mProfileGallery = (GridView) view.findViewById(R.id.gallery);
        mProfileGallery
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        onGalleryItemClick(parent, view, position, id);
                    }

                });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter's cursor when the fragment is destroyed, before the memory-leak check
        // runs.
        mProfileAdapter.changeCursor(null);

        NookApplication.watchMemoryLeaks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rereads the dimension resources after a rotation so that the header height and grid
        // padding use the new configuration's values. Any exception is printed instead of
        // crashing, for example when getView() returns null.
        try {
            final View layout = getView().findViewById(
                    R.id.header_interest);
            final ViewGroup.LayoutParams layoutParams = layout
                    .getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelSize(
                    R.dimen.profile_header_margin_top);
            layout.requestLayout();

            final int paddingToSet = getResources().getDimensionPixelSize(
                    R.dimen.profile_grid_margin_top_bottom);
            final int horiPaddingToSet = getResources().getDimensionPixelSize(
                    R.dimen.profile_grid_margin_horizontal);
            View grid = getView().findViewById(R.id.gallery);
            grid.setPadding(horiPaddingToSet, paddingToSet, horiPaddingToSet,
                    paddingToSet);
            grid.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, because only loader 0 is started, with null args.
        return getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap in the returned profile cursor
        mProfileAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clear reference to the loader's cursor. The adapter will close it.
        mProfileAdapter.changeCursor(null);
    }

    protected void onMiddleButtonClick(View view) {
        Bundle b = new Bundle();
        // A cursor row means an existing profile, so its id is passed on. Any other entry is an
        // add entry and becomes a profile type.
        if (mProfileAdapter.isCursorItemId(mLastClickedItemId)) {
            // Active profile selected
            b.putLong("profileId",
                    mLastProfileClickedId);
        } else {
            // Returns without calling stateComplete, so the selection stays in place and the user
            // can press the button again after connecting.
            if (mConnectivityClient.isInternetUnreachable()) {
                if (com.lorvoro.encore.D.D)
                    Log.d(TAG, "Internet is unreachable, showing wifi dialog");
                startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK")
                        .putExtra("extra_message", getString(R.string.create_profile_network_msg)));
                return;
            }

            // 2 = child profile, 1 = standard profile
            b.putInt("profileType", mProfileAdapter.isAddChildId(mLastClickedItemId) ?
                    2
                    : 1);
        }
        mActivity.stateComplete(b);
    }

    protected void onGalleryItemClick(AdapterView<?> parent, View v,
            int position, long id) {
        // Marks the clicked position as selected, then redraws so the highlight moves to it.
        mProfileAdapter.setItemSelection(position);
        mProfileAdapter.notifyDataSetChanged();

        mLastClickedItemId = id;
        mNextButton.setEnabled(true);
        // Only cursor rows map to a stored profile, so only they update mLastProfileClickedId.
        if (mProfileAdapter.isCursorItemId(id)) {
            profileClicked(position);
        }
    }

    protected ProfileSwitchAdapter getProfileAdapter() {
        // The adapter highlights the selection with the overlay drawable and shows add entries.
        // getCurrentProfile builds a Profile from row 0 of the current cursor, which under the
        // loader's "type ASC" order is a row with the smallest type.
        ProfileSwitchAdapter adapter = new ProfileSwitchAdapter(mActivity,
                null, new ProfileSwitchAdapter.ProfileAdapterInfo() {

                    @Override
                    public boolean highlightSelected() {
                        return true;
                    }

                    @Override
                    public int getOverlayResources() {
                        return R.drawable.bn_content_picker_profile_activated_stateful_color;
                    }

                    @Override
                    public boolean isProfileAddable() {
                        return true;
                    }

                    @Override
                    public boolean isPrimarySelectable() {
                        return false;
                    }

                    @Override
                    public Profile getCurrentProfile() {
                        // In this case we rely on the adapter to give us the
                        // current profile info
                        return new Profile((SmartProfileCursor) mProfileAdapter
                                .getCursor(), 0);
                    }

                });
        return adapter;
    }

    protected Loader<Cursor> getCursorLoader() {
        // Queries with the default projection and no selection, sorted by type and then first
        // name. The loaded cursor is wrapped in a SmartProfileCursor so that the adapter and
        // getCurrentProfile can read it as one.
        final CursorLoader cursorLoader = new CursorLoader(
                mActivity, Profiles.CONTENT_URI_CLIENT,
                Profiles.DEFAULT_PROFILE_PROJECTION, null, null,
                "type ASC, firstName ASC") {
            @Override
            public SmartProfileCursor loadInBackground() {
                if (com.lorvoro.encore.D.D)
                    Log.d(TAG, "Loading profiles from provider...");
                Cursor cursor = super.loadInBackground();
                return new SmartProfileCursor(
                        cursor,
                        Profiles.DEFAULT_PROFILE_PROJECTION);
            }
        };
        // Content changes that arrive within 500 ms of the last load trigger only one reload.
        int THROTTLE_INTERVAL = 500;
        cursorLoader.setUpdateThrottle(THROTTLE_INTERVAL);
        return cursorLoader;
    }

    private void profileClicked(int position) {
        // Builds a Profile from the adapter row at the clicked position, only to read its id.
        Profile p = Profile.loadProfileFromAdapter(mProfileAdapter, position);
        mLastProfileClickedId = p.getProfileId();
    }
}

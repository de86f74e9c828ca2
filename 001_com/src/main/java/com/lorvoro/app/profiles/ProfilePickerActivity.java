/*
 * Shows the existing profiles plus the adapter's add entries in a one-column grid fed by a cursor
 * loader, and routes the Next button from the current selection. A gallery click records the
 * adapter item id and, for a real profile row, that profile's id. Next then either passes the
 * chosen profile to updateProfileBlocking on the background handler and opens the creation-done
 * screen, or sends the user to the Wi-Fi picker when the internet is unreachable, or opens profile
 * creation with type 2 for the add-child entry and 1 otherwise. Next stays disabled until the
 * first click, so the selection fields are set before it can run.
 */
package com.lorvoro.app.profiles;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Space;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.model.profile.SmartProfileCursor;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.ConnectivityWatcher;
import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;

/**
 * Lets the user pick an existing profile or start adding a new one
 */
public class ProfilePickerActivity extends Activity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ProfilePickerActivity.class.getSimpleName();

    // ---------------------------------------------------------------------------------------
    // DATA
    // ---------------------------------------------------------------------------------------

    private long mLastClickedItemId = Long.MIN_VALUE;
    /**
     * Set only when the clicked item is a cursor row; Long.MIN_VALUE means no profile has been
     * clicked yet.
     */
    private long mLastProfileClickedId = Long.MIN_VALUE;
    // ---------------------------------------------------------------------------------------
    // WIDGETS
    // ---------------------------------------------------------------------------------------

    protected ProfileBehavior mProfileBehavior;

    // the next button
    protected Button mNextButton;

    // the adapter to display the content in the gallery
    protected ProfileSwitchAdapter mProfileAdapter;

    // the view displaying profiles
    protected GridView mProfileGallery;

    // a way to check if network connectivity is available
    protected ConnectivityWatcher mConnectivityClient;

    // ---------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    // ---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NookStyle.apply(this);

        setContentView(R.layout.profile_normal_screen);
        // Keeps the screen on while this picker is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // the profile behavior initialized here
        mProfileBehavior = new ProfileBehavior(this, ProfileBehavior.ScreenType.FULL_SCREEN, R.layout.profile_picker_layout);
        mProfileBehavior.switchToMainView();

        // add some spacing to the header
        Space interest = (Space) findViewById(R.id.header_interest);
        interest.setVisibility(View.VISIBLE);

        mConnectivityClient = new ConnectivityWatcher(this);

        // the next button, enabled once an item is selected
        mNextButton = (Button) findViewById(R.id.middle_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMiddleButtonClick(v);
            }
        });
        
        mProfileGallery = (GridView) findViewById(R.id.gallery);
        // Gallery clicks are routed through onGalleryItemClick, which also enables the Next
        // button.
        mProfileGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onGalleryItemClick(parent, v, position, id);
            }
        });
        // pull the current profiles category in the background
        CloudUtils.syncUserProfilesCategory(this);

        // init the adapter
        mProfileAdapter = getProfileAdapter();
        mProfileGallery.setAdapter(mProfileAdapter);

        // init the gallery
        mProfileGallery.setNumColumns(1);
        mProfileGallery.setVerticalSpacing(0);
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.profile_body_margin_horizontal);
        // Only the horizontal padding is replaced; the layout's top and bottom padding are read
        // back and kept.
        mProfileGallery.setPadding(horizontalPadding, mProfileGallery.getPaddingTop(), horizontalPadding, mProfileGallery.getPaddingBottom());
        
        // creates the loader (and calls onCreateLoader and onLoadFinished)
        getLoaderManager().initLoader(0, null, this);

        // set the title and subtitle
        mProfileBehavior.setTitleSubtitle(getString(R.string.picker_title) ,getString(R.string.picker_subtitle));

        mNextButton.setText(R.string.next);
        mNextButton.setVisibility(View.VISIBLE);
        // Starts disabled because the selection fields still hold their Long.MIN_VALUE defaults
        // until an item is clicked.
        mNextButton.setEnabled(false);

        PlatformIface.disableMultiWindow(this);
    }

    /**
     * Overrides without calling super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is built with a null cursor and only gets rows here, once the loader
        // delivers its SmartProfileCursor.
        mProfileAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset, so the adapter no longer reads from
        // it.
        mProfileAdapter.swapCursor(null);
    }

    // ---------------------------------------------------------------------------------------
    // UI ACTION METHODS
    // ---------------------------------------------------------------------------------------

    protected void onMiddleButtonClick(View v) {
        // An existing profile is chosen without any network check; connectivity matters only when
        // a new profile would be created.
        if (mProfileAdapter.isCursorItemId(mLastClickedItemId)) {
            // an existing profile was chosen
            chooseProfile();
        } else if (mConnectivityClient.isInternetUnreachable()) {
            // jump to the wifi network picker and show a message
            startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK").putExtra
                    ("extra_message", getString(R.string.create_profile_network_msg)));
        } else {
            // we're creating a child or an adult
            startProfileAddActivity(mProfileAdapter.isAddChildId(mLastClickedItemId) ? 2
                    : 1);
        }
    }

    protected void onGalleryItemClick(AdapterView<?> parent, View v, int position, long id) {
        // select the item on touch and update internal state
        mProfileAdapter.setItemSelection(position);
        mProfileAdapter.notifyDataSetChanged();
        // The id is the adapter's item id, which onMiddleButtonClick later checks against cursor
        // rows and the add-child entry.
        mLastClickedItemId = id;

        mNextButton.setEnabled(true);

        if (mProfileAdapter.isCursorItemId(id)) {
            // Only real profile rows load a Profile; the add entries leave mLastProfileClickedId
            // unchanged.
            profileClicked(position);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HELPER METHODS
    // ---------------------------------------------------------------------------------------

    /**
     * Generates a null-cursor adapter to hydrate with profile data when the loader is turned on
     * 
     * @return {@link ProfileSwitchAdapter} a loaded adapter
     */
    protected ProfileSwitchAdapter getProfileAdapter() {
        return new ProfileSwitchAdapter(this, null, new ProfileSwitchAdapter.ProfileAdapterInfo() {
            @Override
            public Profile getCurrentProfile() {
               	// Builds a Profile from the adapter's current cursor with 0; because the loader
               	// sorts by type ascending, the lowest-type row comes first in that cursor.
               	return new Profile((SmartProfileCursor) mProfileAdapter.getCursor(), 0);

            }
            @Override
            public boolean isProfileAddable() {
                return true;
            }
            @Override
            public int getOverlayResources() {
                return R.drawable.bn_content_picker_profile_activated_stateful_color;
            }
            @Override
            public boolean highlightSelected() {
                return true;
            }

			@Override
			public boolean isPrimarySelectable() {
				// Tells the adapter that a primary profile cannot be selected in this picker.
				return false;
			}
        });
    }

    /**
     * Returns the cursor loader used by this activity
     * 
     * @return {@link Loader<Cursor>} the loader populating the profile data
     */
    protected Loader<Cursor> getCursorLoader() {
        CursorLoader loader = new CursorLoader(ProfilePickerActivity.this, Profiles.CONTENT_URI_CLIENT,
                Profiles.DEFAULT_PROFILE_PROJECTION, null, null, "type ASC, _id ASC") {

            @Override
            public SmartProfileCursor loadInBackground() {
                // Wraps the provider's plain cursor so the adapter and Profile code receive a
                // SmartProfileCursor over the default projection.
                return new SmartProfileCursor(super.loadInBackground(),Profiles.DEFAULT_PROFILE_PROJECTION);
            }
        };
        // When the profile data changes repeatedly, reloads are spaced at least 500 ms apart.
        loader.setUpdateThrottle(500L);

        return loader;
    }

    private void profileClicked(int position) {
        // Reads the profile at the clicked grid position from the adapter's cursor, so the cursor
        // must already be loaded.
        Profile clickedProfile = Profile.loadProfileFromAdapter(mProfileAdapter, position);
        mLastProfileClickedId = clickedProfile.getProfileId();
    }

    private void startProfileAddActivity(int profileType) {
        Intent intent = mProfileBehavior.createTransitionActivityIntent(ProfileCreateActivity.class)
                .putExtra("profileType", profileType);
        // Starts profile creation with the requested type (2 for a child, 1 otherwise) through the
        // behavior's transition intent.
        mProfileBehavior.startActivityAndShowBack(intent);
    }
    
    private void chooseProfile() {
        // Copied into a final local so the background task uses the id chosen at click time, even
        // if a later click changes the field.
        final long profileId = mLastProfileClickedId;
        mProfileBehavior.postOnBgHandler(new Runnable() {
            @Override
            public void run() {
                mProfileBehavior.updateProfileBlocking(profileId);
                // The blocking update runs on the background handler, and only after it returns is
                // the next screen started on the UI thread.
                mProfileBehavior.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProfileBehavior.startProfileCreationDoneActivity(profileId); 
                    }
                });
            }
        });
    }
}

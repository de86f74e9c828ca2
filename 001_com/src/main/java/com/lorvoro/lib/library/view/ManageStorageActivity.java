/*
 * Hosts the storage-management screen as tabs, each backed by an edit-mode handler. "Remove from
 * device" is always present, and "move to SD card" and "move from SD card" are added only when an
 * SD card path exists. A mode from the "manage_storage" extra picks the starting tab. Each tab
 * selection builds a new handler and a new MainFragment, which replaces the content container. The
 * ContentManager callbacks are no-ops or return zero or null, except refreshMainView, which
 * forwards to the current fragment.
 */
package com.lorvoro.lib.library.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.MoveFilesManager;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.controller.Communicator;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.controller.InputHandler;
import com.lorvoro.lib.library.controller.ShelvesHandler;
import com.lorvoro.lib.library.controller.TouchHandler;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.styleutils.NookStyle;

public class ManageStorageActivity extends AppCompatActivity implements ContentManager {
    private static final String TAG = ManageStorageActivity.class.getSimpleName();
    private MainFragment mainFragment;
    /**
     * This default applies when the intent carries no mode extra; otherwise the extra replaces it.
     */
    private LibraryConstants.RUNNING_MODE manageType = LibraryConstants.RUNNING_MODE.REMOVE_FROM_DEVICE;
    /**
     * Replaced each time a tab builds its fragment.
     */
    private MainFragment.RunningModeInterface mRunningModeInterface = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied before the layout is inflated.
        NookStyle.apply(this);
        setContentView(R.layout.activity_manage_storage);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.remove_from_device)));
        // Without an SD path there is one tab, so positions 1 and 2 do not exist.
        if (LaunchUtils.hasSdCardPath(this)) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.move_to_sd_card)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.move_from_sd_card)));
        }
        if (getIntent() != null && getIntent().getExtras() != null) {
            // When present, the "manage_storage" extra is the starting mode, and the tab at its
            // position is selected.
            LibraryConstants.RUNNING_MODE extraType = (LibraryConstants.RUNNING_MODE) getIntent().getSerializableExtra("manage_storage");
            if (extraType != null) {
                manageType = extraType;
            }
            // The fragment is built directly because the tab listener is attached only later, so
            // select() below does not build it a second time.
            setCurrentTabFragment(manageType);
            int position = getTabPosition(manageType);
            tabLayout.getTabAt(position).select();
        } else {
            setCurrentTabFragment(manageType);
        }

        // Attached after the initial selection, so only user tab changes reach it.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG,"onTabSelected");
                // Each selection creates a fresh handler and fragment, discarding the previous
                // one.
                setCurrentTabFragment(getManageType(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG,"onTabUnselected");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(TAG,"onTabReselected");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks MoveFilesManager to show its move progress dialog again when it judges one is
        // needed.
        MoveFilesManager.getInstance().showMovingProgressDialogIfNecessary();
    }

    /**
     * Maps 1 to MOVE_TO_EXTERNAL and 2 to MOVE_TO_INTERNAL; any other position means remove. This
     * is the inverse of getTabPosition.
     */
    private LibraryConstants.RUNNING_MODE getManageType(int position) {
        LibraryConstants.RUNNING_MODE type;
        switch (position) {
            case 1:
                type = LibraryConstants.RUNNING_MODE.MOVE_TO_EXTERNAL;
                break;
            case 2:
                type = LibraryConstants.RUNNING_MODE.MOVE_TO_INTERNAL;
                break;
            default:
                type = LibraryConstants.RUNNING_MODE.REMOVE_FROM_DEVICE;
                break;
        }
        return type;
    }

    /**
     * REMOVE_FROM_DEVICE and any other mode map to position 0.
     */
    private int getTabPosition(LibraryConstants.RUNNING_MODE type) {
        int position = 0;
        switch (type) {
            case MOVE_TO_EXTERNAL:
                position = 1;
                break;
            case MOVE_TO_INTERNAL:
                position = 2;
                break;
        }
        return position;
    }

    /**
     * Passes the mode to the fragment under the "mode" argument and replaces whatever sits in the
     * content container under the "FRAG_MAIN" tag.
     */
    private void setCurrentTabFragment(LibraryConstants.RUNNING_MODE type) {
        mRunningModeInterface = createRunningModeInterface(type);
        mainFragment = new MainFragment(mRunningModeInterface);
        Bundle bundle = new Bundle();
        bundle.putSerializable("mode", type);
        mainFragment.setArguments(bundle);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction mTransaction = fragmentManager.beginTransaction();
        mTransaction.replace(R.id.content, mainFragment, "FRAG_MAIN");
        mTransaction.commit();
    }

    /**
     * Returns null for modes other than the three handled cases.
     */
    private MainFragment.RunningModeInterface createRunningModeInterface(LibraryConstants.RUNNING_MODE mode) {
        EditModeHandler editMode = null;
        switch (mode) {
            case REMOVE_FROM_DEVICE:
                editMode = new RemoveItemsModeHandler();
                ((RemoveItemsModeHandler) editMode).addSuggestedFiles(getIntent().getStringArrayListExtra("extraSuggestedFiles"));
                break;
            case MOVE_TO_EXTERNAL:
                // The boolean picks the direction: true moves to external storage, false moves to
                // internal.
                editMode = new MoveExternalModeHandler(true);
                break;
            case MOVE_TO_INTERNAL:
                editMode = new MoveExternalModeHandler(false);
                break;
        }
        return editMode;
    }

    /**
     * The library navigation callbacks do nothing on this screen.
     */
    @Override
    public void onSeeAll(LibraryConstants.MediaType mediaType) {
    }

    @Override
    public void onSelect(LibraryConstants.MediaType mediaType, ItemKey rk) {
    }

    @Override
    public void onAppInitiatedSync() {
    }

    @Override
    public void onManageShelfContent(ShelfKey key, boolean newShelf) {
    }

    /**
     * Refreshes the current fragment with refreshView(true); nothing happens before the first
     * fragment exists.
     */
    @Override
    public void refreshMainView() {
        if (mainFragment != null) {
            mainFragment.refreshView(true);
        }
    }

    /**
     * Reports profile id 0 and profile type 0.
     */
    @Override
    public long getProfileId() {
        return 0;
    }

    @Override
    public int getProfileType() {
        return 0;
    }

    @Override
    public boolean isAppsOnly() {
        return false;
    }

    /**
     * The remaining getters return null, so callers must not depend on them here.
     */
    @Override
    public LibraryConstants.LocationType getLocationType() {
        return null;
    }

    @Override
    public LibraryConstants.StorageType getStorageType() {
        return null;
    }

    @Override
    public ContentContainer getContentContainer() {
        return null;
    }

    @Override
    public InputHandler getInputHandler() {
        return null;
    }

    @Override
    public TouchHandler getTouchHandler() {
        return null;
    }

    @Override
    public ShelvesHandler getShelvesHandler() {
        return null;
    }

    @Override
    public Communicator getCommunicator() {
        return null;
    }
}

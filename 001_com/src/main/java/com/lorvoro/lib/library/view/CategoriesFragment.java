/*
 * Shows the library's categories in a ListView and keeps that list current as the profile and
 * database change. updateView works out three flags from the active profile off the UI thread
 * (kids category shown, My Files enabled, Shop enabled), then builds a new CategoriesAdapter on
 * the UI thread and restores the saved scroll position. refreshView compares the DAO's provider
 * change count with the last one seen and either refreshes at once or, when the fragment is not
 * resumed, sets refreshNeeded so onResume does it. The host Activity must implement
 * ContentManager, and onCreateView must run before onStart, which uses lstCategories.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.model.ItemKey;
import com.lorvoro.library.common.dao.LibraryDao;

public class CategoriesFragment extends Fragment implements ContentContainer, GetNumberOfItemsInterface {

    private final static String TAG = "Lib_" + CategoriesFragment.class.getSimpleName();

    /**
     * Host Activity saved in onAttach and handed to each new CategoriesAdapter as its context.
     */
    private Activity context;
    private ListView lstCategories;

    /**
     * Null until the first updateView result reaches runOnUi; refreshOrCreateAdapters uses this to
     * choose between a full rebuild and an in-place child refresh.
     */
    private CategoriesAdapter adapter;

    /**
     * The same object as context, cast in onAttach; supplies the profile id and profile type used
     * by updateView.
     */
    private ContentManager contentManager;

    /**
     * refreshNeeded records a refresh asked for while not resumed and is consumed in onResume;
     * viewCreated is set by onCreateView so onStart builds the adapter once per new view.
     */
    private boolean refreshNeeded, viewCreated;
    /**
     * First visible row captured before a rebuild and passed to setSelection once the new adapter
     * is attached.
     */
    private int preRefreshPosition;

    /**
     * Last provider change count seen by refreshView; it starts at 0, so the first unforced call
     * refreshes unless the DAO also reports 0.
     */
    private int databaseChangeCount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (LibraryConstants.D_2) Log.d(TAG, "onAttach");
        // Throws ClassCastException if the host Activity does not implement ContentManager.
        contentManager = (ContentManager) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LibraryConstants.D_2) Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LibraryConstants.D_2) Log.d(TAG, "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (LibraryConstants.D_2) Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.cv_frag_categories, container, false);
        lstCategories = (ListView) view.findViewById(R.id.elst_categories);
        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (LibraryConstants.D_2) Log.d(TAG, "onDestroyView");
        if (LibraryConstants.D_2) Log.d(TAG, "Closing category cursors & clearing category adapters");
        // Only the child category adapters are cleared; the adapter field keeps its reference.
        clearAdapters();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (LibraryConstants.D_2) Log.d(TAG, "onStart");
        // Only the first onStart after a new view rebuilds the adapter; a later start after onStop
        // keeps the existing one.
        if (viewCreated) {
            if (LibraryConstants.D_2) Log.d(TAG, "Views (re)created. Refreshing...");
            updateView();
            viewCreated = false;
        }
        // The list is hidden in onStop and shown again here.
        lstCategories.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LibraryConstants.D_2) Log.d(TAG, "onResume");
        // Runs the refresh that refreshView deferred while the fragment was not resumed.
        if (refreshNeeded) {
            if (LibraryConstants.D_2) Log.d(TAG, "Refresh needed. Refreshing...");
            refreshOrCreateAdapters();
            refreshNeeded = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LibraryConstants.D_2) Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (LibraryConstants.D_2) Log.d(TAG, "onStop");
        lstCategories.setVisibility(View.GONE);
    }

    public void clearAdapters() {
        if (LibraryConstants.D_2) Log.d(TAG, "clearAdapters");
        // Does nothing before the first adapter has been built.
        if (adapter != null)
            adapter.clearChildCategoryAdapters();
    }

    /**
     * Rebuilds the adapter in two phases: profile checks in runInBg, then adapter creation and
     * scroll restore in runOnUi.
     */
    private void updateView() {
        LibraryApplication.BgUiTask<Void, boolean[]> task = new LibraryApplication.BgUiTask<Void, boolean[]>() {
            @Override
            protected boolean[] runInBg(Void param, LibraryDao dao) {
                final long profileId = contentManager.getProfileId();
                boolean showKids = true;
                boolean enableMyFilesCategory = true;
                boolean enableShopAccess = true;
                // A child profile hides the kids category and has My Files and Shop decided by its
                // stored permissions; any other profile gets all three flags true.
                if (ProfileUtils.isChild(contentManager.getProfileType())) {
                    showKids = false;
                    if (LibraryConstants.D_2)
                        Log.d(TAG, "Checking if My Files category should be enabled for profile with Id " + profileId);
                    // Check the sideload capability before checking the permission
                    if (NookApplication.hasFeature(8)) {
                        // These permission reads are blocking calls, which is why they run in
                        // runInBg rather than on the UI thread.
                        enableMyFilesCategory = Profile.isSetPermOrPrefBlocking(getActivity(),
                                profileId, Profiles.CONTENT_URI_PERMISSIONS, "viewSideloaded");
                    }
                    //
                    // Getting the enable/disable settings for Shop access according to child profile permissions.
                    //
                    if (LibraryConstants.D_2)
                        Log.d(TAG, "Checking if Shop access should be allowed for profile with Id " + profileId);
                    enableShopAccess = Profile.isSetPermOrPrefBlocking(getActivity(),
                            profileId, Profiles.CONTENT_URI_PERMISSIONS, "shop");
                }
                if (LibraryConstants.D_2)
                    Log.d(TAG, "Enable My Files = " + enableMyFilesCategory + " Shop access = " + enableShopAccess);
                // Index 0 is showKids, 1 is My Files and 2 is Shop; runOnUi reads them in that
                // same order into the CategoriesAdapter constructor.
                return new boolean[] {showKids, enableMyFilesCategory, enableShopAccess};
            }

            @Override
            protected void runOnUi(Void param, boolean[] result) {
                adapter = new CategoriesAdapter(context, contentManager, result[0], result[1], result[2]);
                lstCategories.setAdapter(adapter);
                if (LibraryConstants.D_2)
                    Log.d(TAG, "Restoring scroll position " + preRefreshPosition);
                // Puts the list back at the row saved by refreshOrCreateAdapters, or 0 if none was
                // saved.
                lstCategories.setSelection(preRefreshPosition);
            }
        };

        // The task is executed with this fragment passed alongside it.
        LibraryApplication.execute(task, this);
    }

    @Override
    public void refreshView(boolean forceRefresh) {
        // A forced refresh skips the change-count comparison and never updates
        // databaseChangeCount.
        boolean needRefresh = forceRefresh;
        if (!forceRefresh) {
            // Example: last seen 5, DAO now reports 7, so 7 is stored and a refresh happens; a
            // second call while the DAO still reports 7 does nothing.
            int providerChangeCount = LibraryApplication.getDao().queryProviderChangeCount();
            if (providerChangeCount != databaseChangeCount) {
                databaseChangeCount = providerChangeCount;
                if (LibraryConstants.D_2) Log.d(TAG, "DB change, need refresh");
                needRefresh = true;
            }
        }
        if (needRefresh) {
            // Refreshes immediately only while resumed; otherwise the flag defers it to onResume.
            if (isResumed()) { // The view is visible and active
                if (LibraryConstants.D_2) Log.d(TAG, "Main view visible/active so proceeding with refresh");
                refreshOrCreateAdapters();
            } else {
                if (LibraryConstants.D_2) Log.d(TAG, "Main view hidden/inactive so scheduling a refresh upon restart");
                refreshNeeded = true;
            }
        }
    }

    private void refreshOrCreateAdapters() {
        // Without an adapter the list is rebuilt, with the profile checks run again, and its
        // scroll position saved first; with one, only the child adapters are refreshed in place.
        if (adapter == null) {
            if (LibraryConstants.D_2) android.util.Log.d(TAG, "Refreshing content view...");
            preRefreshPosition = lstCategories.getFirstVisiblePosition();
            if (LibraryConstants.D_2) Log.d(TAG, "Saving scroll position " + preRefreshPosition);
            updateView();
        } else {
            adapter.refreshChildCategoryAdapters();
        }
    }

    /**
     * Always rebuilds, and unlike refreshOrCreateAdapters saves no scroll position, so the
     * previously saved preRefreshPosition is reused.
     */
    public void recreateView() {
        clearAdapters();
        updateView();
    }

    @Override
    public LibraryConstants.MediaType getMediaType() {
        // The fragment covers every media type, so setMediaType ignores its argument and
        // getItemKey returns null.
        return LibraryConstants.MediaType.ALL;
    }

    @Override
    public void setMediaType(LibraryConstants.MediaType mediaType) {
    }

    @Override
    public ItemKey getItemKey() {
        return null;
    }

    @Override
    public String getTitle() {
        return getString(R.string.app_label_library);
    }
}

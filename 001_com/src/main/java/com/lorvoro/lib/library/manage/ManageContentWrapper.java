/*
 * Serves as a LibraryDataSource for the manage screens by mirroring the LiveData of one
 * ContentController at a time and forwarding selection queries to it. setSource swaps the
 * controller, detaching the mediators from the old one before attaching them to the new one. The
 * getters hand out the mediators themselves, so observers stay subscribed across swaps. A storage
 * state integer is computed on first request from the mode, SD card presence and a download
 * preference, then updated by a media broadcast receiver tied to the observed lifecycle. The mode
 * must be set before getStorageState is first read, since that value is not recomputed later.
 */
package com.lorvoro.lib.library.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.preference.PreferenceManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.LibraryViewType;

import app.library.base.CountState;
import app.library.base.LibraryDataSource;

import java.util.List;

public class ManageContentWrapper extends LibraryDataSource implements LifecycleObserver {
    /**
     * These mediators are final and returned by the getters, so consumers observe them once and
     * keep receiving values from whichever controller is bound.
     */
    private final MediatorLiveData<LibrarySection> itemLiveData = new MediatorLiveData<>();
    private final MediatorLiveData<LibrarySortType> shelfLiveData = new MediatorLiveData<>();
    private final MediatorLiveData<LibraryViewType> groupLiveData = new MediatorLiveData<>();
    private final MediatorLiveData<List<LibrarySection>> selectedItemsLive = new MediatorLiveData<>();
    private final MediatorLiveData<List<LibrarySection>> itemListLive = new MediatorLiveData<>();
    /**
     * Holds whatever getSortList returned when a controller was bound; it is set once per bind,
     * not mirrored.
     */
    private final MutableLiveData<Object> sourceState = new MutableLiveData<>();
    private final MediatorLiveData<Boolean> busyLive = new MediatorLiveData<>();
    /**
     * Null until getStorageState first computes it.
     */
    private final MutableLiveData<Integer> storageStateLive = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectedCountLive = new MutableLiveData<>();

    private ContentController source;

    private ManageIntentHelper.ActionType mode;

    /**
     * Each mediator copies its controller source's values unchanged; the controller's getters are
     * called with a null tag.
     */
    private void bindSource(ContentController source) {
        itemLiveData.addSource(source.getItemLive(null),
            itemLiveData::setValue);
        shelfLiveData.addSource(source.getCollectionLive(null),
            shelfLiveData::setValue);
        groupLiveData.addSource(source.getGroupLive(null),
            groupLiveData::setValue);
        selectedItemsLive.addSource(source.getItemList(),
            selectedItemsLive::setValue);
        itemListLive.addSource(source.getSelectedItems(),
            itemListLive::setValue);
        busyLive.addSource(source.getRefreshing(),
            busyLive::setValue);
        sourceState.setValue(source.getSortList());
    }

    /**
     * removeSource only detaches a LiveData that was added, so this takes effect only if the
     * controller returns the same LiveData objects from these getters as it did in bindSource.
     */
    private void unbindSource(ContentController source) {
        itemLiveData.removeSource(source.getItemLive(null));
        shelfLiveData.removeSource(source.getCollectionLive(null));
        groupLiveData.removeSource(source.getGroupLive(null));
        selectedItemsLive.removeSource(source.getItemList());
        itemListLive.removeSource(source.getSelectedItems());
        busyLive.removeSource(source.getRefreshing());
    }

    /**
     * Ignored while no controller is bound.
     */
    @Override
    public void setSelectionMode(boolean selectionMode) {
        if (source != null) {
            source.setSelectionMode(selectionMode);
        }
    }

    /**
     * This and the next two queries answer false while no controller is bound.
     */
    @Override
    public boolean isShelfSelectable(LibrarySortType type, TitlesType tag) {
        return source != null && source.isShelfSelectable(type, tag);
    }

    @Override
    public boolean isGroupSelectable(LibraryViewType type, TitlesType tag) {
        return source != null && source.isGroupSelectable(type, tag);
    }

    @Override
    public boolean canSelectItem(LibrarySection libraryType,TitlesType tag) {
        return source != null && source.canSelectItem(libraryType,tag);
    }
    @Override
    public boolean isPageEnabled(int position, TitlesType tag) {
        return false;
    }

    @Override
    public LiveData<LibrarySection> getItemLive(TitlesType tag) {
        return itemLiveData;
    }

    @Override
    public LiveData<LibrarySortType> getCollectionLive(TitlesType tag) {
        return shelfLiveData;
    }

    @Override
    public LiveData<LibraryViewType> getGroupLive(TitlesType tag) {
        return groupLiveData;
    }

    @Override
    public LiveData<List<LibrarySection>> getItemList() {
        return selectedItemsLive;
    }

    @Override
    public LiveData<Integer> getCountLive(TitlesType tag) {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public LiveData<Boolean> getLoadingState() {
        return null;
    }

    @Override
    public LiveData<CountState> getShelfInfoLive(TitlesType tag) {
        return null;
    }

    @Override
    public void onPageSelected(int position) {

    }

    public ContentController getSource() {
        return source;
    }

    public LiveData<Boolean> isBusy() {
        return busyLive;
    }

    /**
     * Computed once, on the first call. ManageStorage mode gives 4 with an SD card path and
     * downloads enabled, 3 with the path only, 2 with downloads only, and 1 with neither.
     * ManageArchive and ManageProgress give 2, and any other mode, including null, gives 1. Later
     * changes come only from storageReceiver.
     */
    public LiveData<Integer> getStorageState() {
        if (storageStateLive.getValue() == null) {
            com.bn.nook.cloud.iface.Log.d("ManageContentWrapper", "ManageStorage : " + mode);
            if (mode == ManageIntentHelper.ActionType.ManageStorage) {
                if (LaunchUtils.hasSdCardPath(NookApplication.getContext())) {
                    if (isManageDownloadEnabled()) {
                        storageStateLive.setValue(4);
                    } else {
                        storageStateLive.setValue(3);
                    }
                } else {
                    if (isManageDownloadEnabled()) {
                        storageStateLive.setValue(2);
                    } else {
                        storageStateLive.setValue(1);
                    }
                }
            } else if (mode == ManageIntentHelper.ActionType.ManageArchive ||
                    mode == ManageIntentHelper.ActionType.ManageProgress) {
                storageStateLive.setValue(2);
            } else {
                storageStateLive.setValue(1);
            }
        }
        return storageStateLive;
    }

    /**
     * Returns 0 until setSelectedCount has been called.
     */
    public int getSelectedCount() {
        return selectedCountLive.getValue() != null ? selectedCountLive.getValue() : 0;
    }

    /**
     * A debug build always enables the download interface, whatever the preference says. Otherwise
     * the stored pref_enable_download_interface value is used, and a missing preference means
     * disabled. For example, a release build with the preference set to true returns true, and one
     * with no preference stored returns false.
     */
    public boolean isManageDownloadEnabled() {
        com.bn.nook.cloud.iface.Log.d("ManageContentWrapper", "isManageDownloadInterfaceEnabled");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext());
        boolean isDebugBuild = DeviceUtils.isDebugBuild(NookApplication.getContext());
        com.bn.nook.cloud.iface.Log.d("ManageContentWrapper", "isManageDownloadInterface Pref contains : "
                + sharedPrefs.contains("pref_enable_download_interface") + " isDebug Build: " + isDebugBuild);
        boolean enableDownloadInterface = isDebugBuild;
        if (sharedPrefs.contains("pref_enable_download_interface") && !isDebugBuild) {
            enableDownloadInterface = sharedPrefs.getBoolean("pref_enable_download_interface", false);
        }
        return enableDownloadInterface;
    }

    public void reselectGroup() {
        if (source != null) {
            isGroupSelectable(source.getGroupLive(null).getValue(), null);
        }
    }

    /**
     * The early return for the same controller avoids adding its LiveData to the mediators a
     * second time; MediatorLiveData throws when a LiveData already added with one observer is
     * added again with another.
     */
    public void setSource(ContentController controller) {
        if (source == controller) {
            return;
        }
        if (source != null) {
            unbindSource(source);
        }
        // The controller must not be null, because bindSource calls its getters directly.
        bindSource(controller);
        source = controller;
    }

    public void setMode(ManageIntentHelper.ActionType mode) {
        this.mode = mode;
    }

    /**
     * Runs when the observed lifecycle reaches ON_CREATE, so the wrapper must be added as an
     * observer of that lifecycle for the receiver to be registered.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void registerReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file URI as their data, and an IntentFilter with no data scheme
        // would not match them.
        iFilter.addDataScheme("file");
        ActivityHelper.registerReceiver(NookApplication.getContext(), storageReceiver, iFilter);
    }

    /**
     * Reacts only in ManageStorage mode. A mount sets 4 or 3, depending on the download setting,
     * only if an SD card path is then found; otherwise the state is left alone. A removal or bad
     * removal sets 2 or 1, depending on the download setting.
     */
    BroadcastReceiver storageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ManageContentWrapper", "onReceived " + intent);
            if (mode != ManageIntentHelper.ActionType.ManageStorage) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                if (LaunchUtils.hasSdCardPath(context)) {
                    if (isManageDownloadEnabled())
                        storageStateLive.setValue(4);
                    else
                        storageStateLive.setValue(3);
                }
            } else if (Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                if (isManageDownloadEnabled()) {
                    storageStateLive.setValue(2);
                } else {
                    storageStateLive.setValue(1);
                }
            }
        }

    };

    /**
     * Skips setValue when the count is unchanged so observers are not notified again for the same
     * number. The first call always sets, because the stored value starts null and never equals a
     * boxed count.
     */
    public void setSelectedCount(int count) {
        if (Integer.valueOf(count).equals(selectedCountLive.getValue())) {
            return;
        }
        selectedCountLive.setValue(count);
    }

    /**
     * Returns the mediator fed by the controller's getSelectedItems, just as getItemList returns
     * the one fed by the controller's getItemList.
     */
    @Override
    public LiveData<List<LibrarySection>> getSelectedItems() {
        return itemListLive;
    }

    /**
     * Pairs with registerReceiver and runs when the observed lifecycle reaches ON_DESTROY.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void unRegisterReceiver() {
        NookApplication.getContext().unregisterReceiver(storageReceiver);
    }
}

/*
 * Acts as a ContentManager by forwarding to a swappable ContentSource delegate. Its list, count,
 * filter and download LiveData are mediators that mirror the delegate's, so observers keep the
 * same objects when setSource swaps sources. Actions such as filtering, toggling, counting and
 * select-all go to the delegate and return false or do nothing while none is set. It also keeps an
 * integer storage state, computed once by loadStorageState from the mode set by setMode and then
 * updated by a media broadcast receiver. That receiver is registered on ON_CREATE and unregistered
 * on ON_DESTROY of the lifecycle this object observes.
 */
package com.lorvoro.lib.library.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.preference.PreferenceManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.AppUtils;
import com.bn.nook.util.BroadcastUtils;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.lib.library.ContentCounts;
import com.lorvoro.lib.library.ContentFilter;
import com.lorvoro.lib.library.ContentItem;

import java.util.List;

import qc.ContentInfo;
import qc.ContentManager;

public class ManageContentWrapperViewModel extends ContentManager implements LifecycleObserver {
    private ContentSource delegate;
    private final MediatorLiveData contentItems = new MediatorLiveData();
    private final MediatorLiveData contentCounts = new MediatorLiveData();
    private final MediatorLiveData filterItems = new MediatorLiveData();
    private final MediatorLiveData itemList = new MediatorLiveData();
    private final MediatorLiveData itemListAll = new MediatorLiveData();
    /**
     * Holds a single snapshot of the delegate's status taken in bindSource; later status changes
     * are not forwarded.
     */
    private final MutableLiveData sourceStatus = new MutableLiveData();
    private final MediatorLiveData downloadEnabled = new MediatorLiveData();
    /**
     * Filled the first time loadStorageState runs and afterwards only by mediaReceiver.
     */
    private final MutableLiveData storageState = new MutableLiveData();
    private final MutableLiveData selectedCount = new MutableLiveData();
    private ManageContent.Mode manageMode;
    /**
     * Ignores every broadcast unless the mode is ManageStorage. A mount broadcast sets 4 or 3
     * depending on the download interface, and only if storage is really mounted; a removal sets 2
     * or 1 in the same way.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            android.util.Log.d("ManageContentWrapper", "onReceived " + intent);
            if(manageMode != ManageContent.Mode.ManageStorage){
                return;
            }

            String action = intent.getAction();
            if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                if (AppUtils.isStorageMounted(context)) {
                    if(isManageDownloadInterfaceEnabled()) {
                        storageState.setValue(4);
                    }else{
                        storageState.setValue(3); // Storage is mounted
                    }

                }
            } else if(Intent.ACTION_MEDIA_REMOVED.equals(action)
                    || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)){
                if(isManageDownloadInterfaceEnabled()) {
                    storageState.setValue(2);
                }else {
                    storageState.setValue(1); // Storage is not mounted
                }
            }
        }
    };
    /**
     * Each mediator copies every value its source emits, so observers of this object see the
     * delegate's data.
     */
    private void bindSource(ContentSource src) {
        contentItems.addSource(src.getContentItems(null), contentItems::setValue);
        contentCounts.addSource(src.getContentCounts(null), contentCounts::setValue);
        filterItems.addSource(src.getFilterItems(null), filterItems::setValue);
        itemList.addSource(src.getItemList(), itemList::setValue);
        itemListAll.addSource(src.getItemListAll(), itemListAll::setValue);
        downloadEnabled.addSource(src.isDownloadEnabled(), downloadEnabled::setValue);
        // Read once; the delegate's status is not observed afterwards.
        sourceStatus.setValue(src.getSourceStatus());
    }

    /**
     * removeSource only detaches the same LiveData instance that was added, so this relies on the
     * delegate returning the same objects here as it did in bindSource.
     */
    private void unbindSource(ContentSource src) {
        contentItems.removeSource(src.getContentItems(null));
        contentCounts.removeSource(src.getContentCounts(null));
        filterItems.removeSource(src.getFilterItems(null));
        itemList.removeSource(src.getItemList());
        itemListAll.removeSource(src.getItemListAll());
        downloadEnabled.removeSource(src.isDownloadEnabled());
    }

    @Override
    public boolean applyCounts(ContentCounts contentCounts, RequestParams p) {
        // False while no delegate has been set.
        return delegate != null && delegate.applyCounts(contentCounts, p);
    }

    public ContentSource getDelegate() {
        return this.delegate;
    }

    @Override
    public LiveData<Boolean> isLoading() {
        return null;
    }

    public LiveData<Boolean> getDownloadEnabled(){
        return this.downloadEnabled;
    }

    @Override
    public LiveData<List<ContentItem>> getItemList() {
        return itemList;
    }

    @Override
    public LiveData<List<ContentItem>> getItemListAll() {
        return itemListAll;
    }

    @Override
    public void setPosition(int position) {}

    @Override
    public LiveData<ContentInfo> getContentInfo(RequestParams params) {
        return null;
    }

    @Override
    public LiveData<ContentFilter> getFilterItems(RequestParams params) {
        return filterItems;
    }

    @Override
    public LiveData<Integer> getCount(RequestParams params) {
        return null;
    }

    @Override
    public LiveData<ContentCounts> getContentCounts(RequestParams params) {
        return contentCounts;
    }

    @Override
    public LiveData<ContentItem> getContentItems(RequestParams params) {
        return contentItems;
    }

    /**
     * Computes a value only when none exists yet, e.g. ManageArchive gives 2, and ManageStorage
     * with storage unmounted and the download interface disabled gives 1. With no mode set, the
     * final else gives 1, so setMode should come first.
     */
    public LiveData<Integer> loadStorageState() {
        if(storageState.getValue() == null) {
            Log.d("ManageContentWrapper", "ManageStorage : " + manageMode);
            if(manageMode == ManageContent.Mode.ManageStorage) {
                if (AppUtils.isStorageMounted(NookApplication.getContext())) {
                    if(isManageDownloadInterfaceEnabled()) {
                        storageState.setValue(4);
                    }else {
                        storageState.setValue(3);
                    }
                } else {
                    if(isManageDownloadInterfaceEnabled()) {
                        storageState.setValue(2);
                    }else{
                        storageState.setValue(1);
                    }
                }
            }else if(manageMode == ManageContent.Mode.ManageArchive || manageMode == ManageContent.Mode.ManageProgress){
                storageState.setValue(2);
            } else{
                storageState.setValue(1);
            }
        }

        return storageState;
    }

    public int getSelectedCount() {
        // 0 until setSelectedCount has been called.
        return selectedCount.getValue() != null ? (int) selectedCount.getValue() : 0;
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
    public boolean applyFlags(int flags, RequestParams p) {
        return false;
    }

    @Override
    public boolean toggleItem(ContentItem content, RequestParams p) {
        return delegate != null && delegate.toggleItem(content, p);
    }

    /*
     * Need to set the source first to make this function work
     */

    @Override
    public boolean applyFilter(ContentFilter filter, RequestParams p) {
        return delegate != null && delegate.applyFilter(filter, p);
    }

    @Override
    public void setSelectAll(boolean selectAll) {
        if (delegate != null) {
            delegate.setSelectAll(selectAll);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void registerReceiver() {
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addDataScheme("file");
        BroadcastUtils.registerReceiverSafely(NookApplication.getContext(), mediaReceiver, mediaFilter);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void unRegisterReceiver() {
        NookApplication.getContext().unregisterReceiver(mediaReceiver);
    }

    /**
     * Debug builds always return true. Other builds return the stored preference if it exists, and
     * otherwise false, which is the isDebug value in that case.
     */
    public boolean isManageDownloadInterfaceEnabled(){
        Log.d("ManageContentWrapper", "isManageDownloadInterfaceEnabled");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext());
        boolean isDebug = DeviceUtils.isDebugBuild(NookApplication.getContext());
        Log.d("ManageContentWrapper", "isManageDownloadInterface Pref contains : "+ pref.contains("pref_enable_download_interface") +" isDebug Build: "+isDebug);

        if(pref.contains("pref_enable_download_interface") && !isDebug) {
            return pref.getBoolean("pref_enable_download_interface", false);
        }else{
            return isDebug;
        }
    }

    /**
     * Re-applies the delegate's current filter value through applyFilter; that value may be null
     * if the delegate has not published one.
     */
    public void refreshContent(){
        if(delegate != null)
            applyFilter((ContentFilter)delegate.getFilterItems(null).getValue(), null);
    }

    public void setSource(ContentSource newSource) {
        // Rebinding the same instance would call addSource again with new method-reference
        // observers, which MediatorLiveData rejects with an exception, so an unchanged source is
        // skipped. bindSource dereferences the new source, so it must be non-null.
        if(delegate == newSource) return;
        if (delegate != null) {
            unbindSource(delegate);
        }
        bindSource(newSource);
        // The old source is fully unbound before the new one is bound, so the mediators never
        // mirror two sources at once.
        delegate = newSource;
    }

    public void setMode(ManageContent.Mode mode){
        manageMode = mode;
    }

    public void setSelectedCount(int count){
        // An equal count is skipped so observers are not notified again with an unchanged value.
        if(Integer.valueOf(count).equals(selectedCount.getValue())) return;
        selectedCount.setValue(count);
    }
}

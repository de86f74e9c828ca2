package com.lorvoro.lib.shop;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.CloudRequestService;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.lib.search.SearchManager;

/**
 * The base of the shop's screens: it connects to the cloud request service while the screen
 * exists and tells the subclass once the connection is ready.
 */
public abstract class ShopCloudRequestActivity extends FragmentActivity implements CloudRequestService.ServiceListener {
    private static final String TAG = "ShopCloudRequestActivity";
    private CloudRequestService mCloudService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            CloudRequestService.requestHandler(this, this);
        } catch (Exception e) {
            Log.e(TAG, "cloud request service unavailable", e);
        }
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        if (isDestroyed()) {
            service.shutdown();
            return;
        }
        mCloudService = service;
        onCloudServiceReady();
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        mCloudService = null;
    }

    /** Called once the cloud request service is connected. */
    protected void onCloudServiceReady() {
    }

    /** The connected cloud request service, or null before it connects. */
    public CloudRequestService getCloudService() {
        return mCloudService;
    }

    public BnCloudRequestSvcManager getCloudRequestHandler() {
        return mCloudService;
    }

    public SearchManager getSearchManager() {
        return SearchManager.getInstance(this);
    }

    /** Opens the search screen for the shop, with the query in its box. */
    public void onSearchRequested(String query) {
        LaunchUtils.startSearchActivity(this, query, 1);
    }

    public boolean isInternetReachable() {
        return AppSettingsUtils.isNetworkAvailable(this);
    }

    @Override
    protected void onDestroy() {
        if (mCloudService != null) {
            mCloudService.shutdown();
            mCloudService = null;
        }
        super.onDestroy();
    }
}

/*
 * Shows the loading layout and, once its activity exists, runs the tab's loader off the UI thread,
 * then reports the outcome to the main handler. setMainHandler supplies the handler, tab id and
 * loader, and must be called before onActivityCreated because the background task reads those
 * fields. The message carries LOADING_DATA_COMPLETE or LOADING_DATA_ERROR with the tab id in its
 * data bundle. The task always returns null, so the outcome travels only by message.
 */
package com.adobe.mobile_playpanel;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.mobile_playpanel.imp.OnLoadingDataInterface;
import com.adobe.mobile_playpanel.util.AsyncTaskHelper;
import com.adobe.mobile_playpanel.util.PanelLog;

/**
 * Fragment class to deal with the case of when the tab/screen is selected for
 * data to be loaded.
 * 
 * The parent class doing the tab work should implement the interface
 * OnLoadingDataInterface
 * 
 * 
 */

public class LoadingFragment extends Fragment {

    Handler mainHandler;
    int tabId;
    OnLoadingDataInterface loadingDataInterface;

    // the parent activity
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    public void setMainHandler(Handler mainHandler, int tabId,
                               OnLoadingDataInterface loadingDataInterface) {
        this.mainHandler = mainHandler;
        this.tabId = tabId;
        this.loadingDataInterface = loadingDataInterface;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PanelLog.Debug("LoadingFragment", "AsyncLoadingTask start");
        activity = this.getActivity();
        AsyncLoadingTask loadingtask = new AsyncLoadingTask();
        AsyncTaskHelper.execute(loadingtask);
    }

    public class AsyncLoadingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The message is built and sent from this background thread. sendMessage queues it for
            // the handler's own looper thread, so the main side handles it there.
            Message msg = new Message();
            PanelLog.Debug("LoadingFragment", "LoadingData start. [tabid:" + tabId + "]" + "loadingDataInterface is null?"
                    + (loadingDataInterface == null));

            if ( loadingDataInterface == null) {
                // no loader set, so report the loading as failed
                msg.what = MainActivity.LOADING_DATA_ERROR;
            } else {
                Boolean loaded = loadingDataInterface.LoadingData();
                // A null result sends no message at all, unlike false, which sends
                // LOADING_DATA_ERROR.
                if (loaded == null) { // no result, so no message to the ui
                    return null;
                }
                if (loaded) {
                    msg.what = MainActivity.LOADING_DATA_COMPLETE;
                } else {
                    msg.what = MainActivity.LOADING_DATA_ERROR;
                }
            }

            PanelLog.Debug("LoadingFragment", "LoadingData result:" + (msg.what == MainActivity.LOADING_DATA_COMPLETE));

            Bundle data = new Bundle();
            data.putInt("tabId", tabId);
            msg.setData(data);
            // Sending is skipped when no handler was set, so the result is dropped instead of
            // throwing on the background thread.
            if (mainHandler != null) {
                mainHandler.sendMessage(msg);
            }
            return null;
        }
    }
}

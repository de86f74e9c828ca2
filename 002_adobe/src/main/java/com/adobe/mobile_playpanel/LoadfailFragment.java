/*
 * Shows the load-failure layout and turns a tap on its refresh button into a RELOAD_DATA_CODE
 * message sent to the handler given through setMainHandler. The message carries the tab id in its
 * data bundle. setMainHandler has to run before the button can be tapped, since the click listener
 * reads both fields.
 */
package com.adobe.mobile_playpanel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The Fragment when page load failed.
 */

public class LoadfailFragment extends Fragment {
    Handler mainHandler;
    int tabId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loadfail, container, false);
    }

    public void setMainHandler(Handler mainHandler, int tabId) {
        this.mainHandler = mainHandler;
        this.tabId = tabId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button is looked up through the activity rather than the inflated view, so the
        // layout must already be attached to it, which holds by the time onActivityCreated runs.
        Button bt_refresh = (Button) getActivity().findViewById(
                R.id.loadfail_bt_refresh);

        bt_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // notify main activity to refresh tab content.
                Message msg = new Message();
                msg.what = MainActivity.RELOAD_DATA_CODE;
                Bundle data = new Bundle();
                data.putInt("tabId", tabId);
                msg.setData(data);

                mainHandler.sendMessage(msg);

            }
        });
    }

}

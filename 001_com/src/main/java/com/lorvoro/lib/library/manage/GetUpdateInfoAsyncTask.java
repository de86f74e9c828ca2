package com.lorvoro.lib.library.manage;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This async task is called to get update info while performing edit operations.
 *
 */
public class GetUpdateInfoAsyncTask extends AsyncTask<Void, Void, Void> {
    private int count = 0;
    private String extraInfo;

    /**
     * Initially selected keys
     */
    private final Set<String> initSet;

    private HashMap<String, Object> editProducts;
    private OnGetUpdateInfoListener listener;
    private ManageContentInterface contentInterface;


    public interface OnGetUpdateInfoListener {
        /**
         * Invoke when async task is complete.
         * @param count number of changed items
         * @param extraInfo extra info from the content interface
         */
        void onGetUpdateInfo(int count, String extraInfo);
    }

    public GetUpdateInfoAsyncTask(ManageContentInterface contentInterface, Set<String> initSet, HashMap<String, Object> editProducts, OnGetUpdateInfoListener listener){
        this.contentInterface = contentInterface;
        this.editProducts = editProducts;
        this.initSet = initSet;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Both fields are set on the background thread and read in onPostExecute, which AsyncTask
        // runs after doInBackground completes.
        count = getUpdateCount();
        extraInfo = contentInterface.getExtraInfo(editProducts);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(listener != null){
            listener.onGetUpdateInfo(count, extraInfo);
        }
    }

    /**
     * A null initSet or null editProducts gives 0. An empty initSet counts every edit key.
     */
    private int getUpdateCount(){
        if(initSet != null && editProducts != null) {
            Set<String> editSet = editProducts.keySet();
            if(initSet.size() == 0){
                return editSet.size();
            }
            // For example, init {a,b,c} and edits {b,c,d,e} give deleteSet {d,e} and countBefore
            // 2. That makes count 4+3-4=3, which is a, d and e.
            Set<String> deleteSet = new HashSet<>(editSet);
            deleteSet.removeAll(initSet);
            int countBefore = editSet.size() - deleteSet.size();
            //number of keys in exactly one of the edited and initial sets
            int count = editSet.size() + initSet.size() - countBefore * 2;
            deleteSet.clear();
            return count;
        }
        return 0;
    }


}

package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.os.AsyncTask;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.lib.library.LibraryApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This async task is called at last stage(completion) of multiple selections.
 *
 */
public class EditProductsAsyncTask extends AsyncTask<Void, Void, Integer> {
    private final static String TAG = EditProductsAsyncTask.class.getSimpleName();

    private Context context;
    private ManageContentInterface contentInterface;
    private Profile.ProfileInfo profileInfo;

    private HashMap<String, Object> initMap;
    private HashMap<String, Object> editMap;
    private OnEditProductsCompleteListener listener;

    public interface OnEditProductsCompleteListener {
        /**
         *
         * Invoke when async task is complete.
         *
         * @param errorResult result returned by the edit operation
         */
        void onEditProductsComplete(int errorResult);
    }

    public EditProductsAsyncTask(Context context, ManageContentInterface contentInterface, Profile.ProfileInfo profileInfo, HashMap<String, Object> initMap, HashMap<String, Object> editMap, OnEditProductsCompleteListener listener){
        this.context = context;
        this.contentInterface = contentInterface;
        this.profileInfo = profileInfo;
        this.initMap = initMap;
        this.editMap = editMap;
        this.listener = listener;
    }

    /**
     * Keys in both maps are left out of both sets. For example, init {a,b} and edit {b,c} give add
     * {c} and delete {a}.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        final Set<String> addSet = getAdds();
        final Set<String> deleteSet = getDeletes();
        Log.d(TAG, "onSave: init " + initMap.size() + ", edit: " + editMap.size() + " adding " + addSet.size() + " deleting " + deleteSet.size());
        return contentInterface.executeEditInBackground(context, LibraryApplication.getDao(), profileInfo, initMap, editMap, addSet, deleteSet);
    }

    @Override
    protected void onPostExecute(Integer errorResult) {
        // The listener is optional, and the result is passed through unchanged.
        if(listener != null)
            listener.onEditProductsComplete(errorResult);
    }

    /**
     * Get the keys that are in the edit map but not in the initial map
     */
    private Set<String> getAdds(){
        // If either map is null, both the add and delete sets are empty.
        if(initMap != null && editMap != null){
            final Set<String> adds = new HashSet<>(editMap.keySet());
            adds.removeAll(initMap.keySet());
            return adds;
        } else
            return new HashSet<>();
    }

    /**
     * Get the keys that are in the initial map but not in the edit map
     */
    private Set<String> getDeletes(){
        if(initMap != null && editMap != null){
            final Set<String> deletes = new HashSet<>(initMap.keySet());
            deletes.removeAll(editMap.keySet());
            return deletes;
        } else
            return new HashSet<>();
    }
}

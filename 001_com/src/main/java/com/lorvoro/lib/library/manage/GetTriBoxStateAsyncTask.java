/*
 * Decides on a background thread whether all, none or some of the initially selected keys are
 * still among the edited keys, and passes that tri-box state to a listener on the main thread.
 */
package com.lorvoro.lib.library.manage;

import android.os.AsyncTask;

import com.bn.nook.widget.TriBox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This async task is called to get tri-box state.
 *
 */
public class GetTriBoxStateAsyncTask extends AsyncTask<Void, Void, TriBox.State> {

    /**
     * Selected ids
     */
    private final Set<String> initSet;
    private HashMap<String, Object> editProducts;
    private OnGetTriBoxStateListener listener;

    public interface OnGetTriBoxStateListener {
        /**
         * Invoke when async task is complete.
         *
         * @param triBoxState resulting tri-box state
         */
        void onGetTriBoxState(TriBox.State triBoxState);
    }

    public GetTriBoxStateAsyncTask(Set<String> initSet, HashMap<String, Object> editProducts, OnGetTriBoxStateListener listener){
        this.editProducts = editProducts;
        this.initSet = initSet;
        this.listener = listener;
    }

    @Override
    protected TriBox.State doInBackground(Void... voids) {
        // A null or empty initial set is reported unchecked, whatever editProducts holds.
        if (initSet == null || initSet.size() == 0) {
            return TriBox.State.UNCHECKED;
        } else {
            final Set<String> trimmedProductEans = new HashSet<>(editProducts.keySet());
            final int before = trimmedProductEans.size();
            trimmedProductEans.removeAll(initSet);
            final int after = trimmedProductEans.size();
            // before - after is how many initial keys remain in the edits. With initSet {a,b} and
            // edits {a,c}, before is 2 and after is 1, so 1 key remains. That is neither 2 nor 0,
            // so the result is MIDDLE.
            if (before - after == initSet.size()) {
                return TriBox.State.CHECKED;
            } else if (before == after) {
                return TriBox.State.UNCHECKED;
            } else {
                return TriBox.State.MIDDLE;
            }
        }
    }

    @Override
    protected void onPostExecute(TriBox.State state) {
        if(listener != null)
            listener.onGetTriBoxState(state);
    }
}

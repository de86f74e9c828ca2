/*
 * Keeps a Context and passes changes of the current target on to listeners.
 */
package com.lorvoro.lib.globalnav;

import android.content.Context;

import java.util.List;

public abstract class StateManager {

    public interface OnStateChangedListener {
        public void onCurrentTargetChanged(TargetConfiguration.Target target);
    };

    protected Context mContext = null;

    protected List<OnStateChangedListener> mOnStateChangedListeners = null;

    private static StateManager mInstance = null;

    public StateManager(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Calls each listener in list order with the new target; with a null list the call does
     * nothing, and no target is stored here.
     */
    public void setCurrentTarget(TargetConfiguration.Target target) {
        if (mOnStateChangedListeners != null) {
            for (OnStateChangedListener l : mOnStateChangedListeners) {
                l.onCurrentTargetChanged(target);
            }
        }
    }
}

/*
 * Runs at most one procedure at a time on a background thread. start is synchronized and skips the
 * call while s_runningInstance is set; calls made meanwhile are dropped, not queued. The worker
 * clears the field in finally, even if the procedure throws.
 */
package com.bn.cloud.diagnostics;

import android.util.Log;

public class SingletonExecutor implements Runnable {
    private volatile static SingletonExecutor s_runningInstance;
    
    // Starts the procedure on a new thread unless one is already running
    public static synchronized void start(Runnable procedure) {
        if (s_runningInstance == null) {
            try {
                s_runningInstance = new SingletonExecutor(procedure);
                new Thread(s_runningInstance).start();
            }
            catch (Throwable t) {
                Log.e("BnCloudReqSvc-SngltnExe", "Unexpected", t);
                s_runningInstance = null;
            }
        }
    }
    
    private Runnable m_procedure;
    
    private SingletonExecutor(Runnable procedure) {
        m_procedure = procedure;
    }
    
    @Override
    public void run() {
        try {
            m_procedure.run();
        }
        finally {
            s_runningInstance = null;
        }
    }
}

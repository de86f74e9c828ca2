package com.bn.nook.cloud.sync;

import android.os.SystemClock;

/**
 * A retry that runs on the sync manager's executor: it waits the given number of seconds, then
 * runs its action.
 */
public abstract class RetryTask implements Runnable {
    private final int m_delaySecs;

    protected RetryTask(int delaySecs) {
        m_delaySecs = delaySecs;
    }

    @Override
    public final void run() {
        if (m_delaySecs > 0) {
            SystemClock.sleep(m_delaySecs * 1000L);
        }
        runRetryAction();
    }

    public abstract void runRetryAction();
}

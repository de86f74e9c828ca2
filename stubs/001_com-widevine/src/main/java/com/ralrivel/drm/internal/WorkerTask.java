// Stand-in for the Widevine DRM engine's background task: start() runs the task on a thread of its own.
package com.ralrivel.drm.internal;

public abstract class WorkerTask implements Runnable {
    public void start() {
        new Thread(this, getClass().getSimpleName()).start();
    }
}

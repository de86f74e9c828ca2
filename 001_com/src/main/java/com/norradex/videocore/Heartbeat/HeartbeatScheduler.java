/*
 * Reports playback progress to a listener once a minute. start() creates a single-thread scheduler
 * that, while the VideoView is playing, passes its position in whole seconds to
 * IPlayerHeartbeat.onHeartbeat. The constructor requires both the listener and the player, and
 * stop() shuts the scheduler down, so start() must come first.
 */
package com.norradex.videocore.Heartbeat;

import android.widget.VideoView;

import com.bn.nook.cloud.iface.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HeartbeatScheduler {
    private ScheduledExecutorService exec;
    private IPlayerHeartbeat eventListener;
    private VideoView player;

    public HeartbeatScheduler(final com.norradex.videocore.Heartbeat.IPlayerHeartbeat ccEvent,
                              final VideoView player)
    {
        if ( ccEvent == null ){
            throw new IllegalArgumentException("There is no one to listen Closed Events. So not creating the Closed Caption Scheduler");
        } else {
            this.eventListener = ccEvent;
        }

        if ( player == null ) {
            throw new IllegalArgumentException("Please initialize the Player");
        } else {
            this.player = player;
        }
    }

    /**
     * Synchronized with stop(), so the executor field is not replaced while another thread is
     * shutting it down.
     */
    public synchronized void start(){
        this.exec = Executors.newSingleThreadScheduledExecutor();
        // A fixed delay is measured from the end of one run to the start of the next, so the first
        // beat comes 60000 ms after start() and a slow listener pushes later beats back.
        exec.scheduleWithFixedDelay(new Runnable(){
                                        @Override
                                        public void run() {
                                            try{
                                                if ( player.isPlaying() ){
                                                    // getCurrentPosition is in milliseconds, so 125400
                                                    // becomes 125.
                                                    eventListener.onHeartbeat(
                                                            (int)Math.floor(player.getCurrentPosition() / 1000));
                                                }
                                            } catch (Exception ex) {
                                                Log.e("HeartbeatScheduler", "An Error Occurred in the Scheduler");
                                                ex.printStackTrace();
                                            }
                                        }
                                    }, 60000, 60000, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public synchronized void stop(){
        // Clearing the field lets a later start() build a fresh executor.
        exec.shutdown();
        exec = null;
    }
}

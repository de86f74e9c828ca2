package com.norradex.videocore.ClosedCaption;

import android.widget.VideoView;

import com.bn.nook.cloud.iface.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the captions as per the given time & notifies the
 * IClosedCaptionEvent listener.
 */
public final class ClosedCaptionScheduler {
    /**
     * Executor Service for handling captions.
     */
    private ScheduledExecutorService exec;

    /**
     * Closed Caption Time Code Queue/Array.
     */
    private ClosedCaptionItem[] timeCodeQueue;

    /**
     * The index of the current caption.
     */
    private int currentIndex = -1;

    /**
     * Listener for handling closed caption events.
     */
    private IClosedCaptionEvent eventListener;

    /**
     * The player.
     */
    private VideoView player;

    /**
     * Creates an instance of the class.
     *
     * @param queue
     *            the data structure
     * @param ccEvent
     *            the event listener
     * @param player
     *            the player
     */
    public ClosedCaptionScheduler(final ClosedCaptionItem[] queue, final IClosedCaptionEvent ccEvent,
            final VideoView player) {
        // A null or empty queue, a null listener and a null player are all rejected. The array is
        // kept by reference and is not copied.
        if (queue != null && queue.length > 0) {
            timeCodeQueue = queue;
        } else {
            throw new IllegalArgumentException("The Queue Is Empty. The Closed Caption Scheduler cannot act on it");
        }

        if (ccEvent != null) {
            eventListener = ccEvent;
        } else {
            throw new IllegalArgumentException("There is no one to listen Closed Events. So not creating"
                    + " the Closed Caption Scheduler");
        }

        if (player != null) {
            this.player = player;
        } else {
            throw new IllegalArgumentException("Please initialize the Player");
        }
    }

    /**
     * Gets the index for the currrent position based on the timecodeQueue.
     *
     * @param timeCode
     *            TimeCode
     * @return The Caption Index
     */
    private int getIndexForTimeCode(final long timeCode) {
        int result;
        try {
            final int ccArrBound = timeCodeQueue.length - 1;

            int position;
            // The queue must be sorted ascending by start time. The result is the index i with
            // start(i) < timeCode <= start(i+1). For starts 0, 2000 and 5000: a time of 2000 gives
            // 0, 2001 gives 1, 6000 gives 2, and 0 gives -1.
            for (position = 0; position <= ccArrBound; position++) {
                // The last slot is tested first so that a one-item queue never reads position + 1.
                if (position == ccArrBound && timeCode > timeCodeQueue[position].getStartTime()) {

                    break;
                } else if (timeCode > timeCodeQueue[position].getStartTime()
                        && timeCode <= timeCodeQueue[position + 1].getStartTime()) {

                    break;
                }
            }

            if (position <= ccArrBound) {
                result = position;
            } else {
                result = -1;
            }

            return result;
        } catch (Throwable t) {
            // Any failure, such as a null item in the queue, yields -1, so that tick shows nothing
            // new.
            Log.e("ClosedCaptionScheduler", "Exception ", t);

            result = -1;

            return result;
        }

    }

    /**
     * Gets the string at the given index.
     *
     * @param index
     *            POSITION The index into the time code queue.
     * @return -Subtitle Text at that Index
     */
    private String getStringAtIndex(final int index) {
        // "Error" is returned when the index is out of range or the item is null.
        String result = "Error";

        try {
            result = timeCodeQueue[index].getText();
        } catch (Throwable ignore) {
            // fall back to the default text
        }

        return result;
    }

    /**
     * Creates a task to retrieve the caption, if a caption changes.
     *
     * @return The Thread that runs which captures the caption event.
     */
    private Runnable createCaptionTask() {
        return new Runnable() {
            @Override
            public void run() {

                /*
                 * Cheking on every tick if a new Caption has come up & excecuting it
                 */
                try {
                    // Captions advance only while playing. A paused player keeps the last caption
                    // on screen.
                    if (eventListener != null && player != null && player.isPlaying()) {
                        final int currPos = player.getCurrentPosition();
                        final int index = getIndexForTimeCode(currPos);
                        // The listener fires only when the index changes, not on every 100 ms
                        // tick. currentIndex survives stop(), so after a restart the same caption
                        // is not sent again.
                        if (index != -1 && index != currentIndex) {
                            currentIndex = index;
                            eventListener.onClosedCaptionEvent(getStringAtIndex(index));
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions are caught so the fixed-rate task keeps running. A task that
                    // throws out of run is never scheduled again.
                    Log.d("ClosedCaptionScheduler", "Exception in running the caption task ", ex);
                }
            }
        };
    }

    /**
     * Starts the Closed Caption Scheduler.
     */
    public synchronized void start() {
        // stop() must follow start(), because exec is null before start and after stop.
        exec = Executors.newSingleThreadScheduledExecutor();
        // The task polls every 100 ms with no initial delay, so a caption can appear up to about
        // 100 ms after its start time.
        exec.scheduleAtFixedRate(createCaptionTask(), 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the Closed Caption Scheduler.
     */
    public synchronized void stop() {
        // shutdown the executor
        exec.shutdown();
        try {
            // The caller blocks here for up to 60 s waiting for a running tick, and then the
            // thread is interrupted.
            if (!exec.awaitTermination(60, TimeUnit.SECONDS)) {
                exec.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.e("ClosedCaptionScheduler", "Interrupted during Executor shutdown....");
            exec.shutdownNow();
            e.printStackTrace();
        }

        // Clearing exec lets the next start() create a fresh executor. Calling stop() twice in a
        // row throws NullPointerException.
        exec = null;
    }
}

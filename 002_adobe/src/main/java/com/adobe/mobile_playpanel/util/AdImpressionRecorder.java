/*
 * Collects ad-impression strings and sends them in batches through
 * GamesService.adImpressionsComplete on a Timer thread. addImpression appends to the list and
 * starts a timer only when none is running. Each task run copies and clears the list under the
 * list's lock and sends the copy outside that lock. It then cancels its own timer and starts a
 * fresh one only if more impressions arrived in the meantime, so a batch leaves about 5 seconds
 * after its first entry.
 */
package com.adobe.mobile_playpanel.util;

import com.adobe.core.webapis.GamesService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdImpressionRecorder
{
    private static final long TIMER_START = 5000;  // starting a little after timer creation
    private static final long TIMER_PERIOD = 10000;  // every 10 seconds
    private static AdImpressionRecorder sAdImpressionsRecorder;

    /**
     * Single calls on this list are synchronized, but iterating it is not. The timer task
     * therefore locks the list itself while it copies and clears.
     */
    private List<String> mImpressionsList = Collections.synchronizedList(new ArrayList<String>());
    private Timer mImpressionsRecorderTimer;

    private AdImpressionRecorder()
    {
    }

    /**
     * Creates the one shared instance lazily on the first call.
     */
    public static AdImpressionRecorder getInstance()
    {
        if (sAdImpressionsRecorder == null)
            sAdImpressionsRecorder = new AdImpressionRecorder();
        return sAdImpressionsRecorder;
    }

    public synchronized void addImpression(String impressionStr)
    {
        mImpressionsList.add(impressionStr);
        if (mImpressionsList.size() > 0)
            startImpressionsRecorder();
    }

    public synchronized void startImpressionsRecorder()
    {
        // The null check keeps this method from creating a second timer, and an empty list starts
        // no timer at all.
        if (mImpressionsRecorderTimer == null && mImpressionsList.size() > 0)
        {
            // starting the timer task 5 seconds after the instanciation of the timer.  After that it runs every 10 seconds.
            mImpressionsRecorderTimer = new Timer();
            // Both branches of the task cancel this timer on its first run, so the 10-second
            // period is not reached in practice.
            mImpressionsRecorderTimer.schedule(new SendBatchedImpressionsTimerTask(), TIMER_START, TIMER_PERIOD);
        }
    }

    public synchronized void stopImpressionsRecorder()
    {
        if (mImpressionsRecorderTimer != null)
            mImpressionsRecorderTimer.cancel();
        mImpressionsRecorderTimer = null;
    }

    private class SendBatchedImpressionsTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            String[] newImpressionsToSend = null;
            // Holding the list's lock makes a concurrent add wait, so no impression lands between
            // the copy and the clear.
            synchronized (mImpressionsList)
            {
                int size = mImpressionsList.size();
                if (size == 0)
                {
                    stopImpressionsRecorder();
                } else
                {
                    newImpressionsToSend = new String[size];
                    int j = 0;
                    for (String impressionPing : mImpressionsList)
                        newImpressionsToSend[j++] = impressionPing;
                    mImpressionsList.clear();
                }
            }
            if (newImpressionsToSend != null)
            {
                // The send runs outside the list lock, so a slow network call does not block
                // addImpression.
                GamesService.adImpressionsComplete(newImpressionsToSend);
                stopImpressionsRecorder();  // stop the timer because we sent whatever there was at the time. If more show up come in, it will create a new timer.
                startImpressionsRecorder();
            }
        }
    }
}

/*
 * Holds one shared reader activity in a static field guarded by a lock. Its static methods hide
 * those of ReaderApplication that have the same names. It keeps a strong reference, separate from
 * that class's weak one.
 */
package com.bn.nook.reader.lib.util;

import android.app.Activity;

public abstract class ReaderActivityHolder extends ReaderApplication
{
    /**
     * A strong reference, so the activity stays reachable until it is cleared or replaced.
     */
    private static Activity readerActivity = null;

    private static final Object activityLock = new Object();

    public static void clearReaderActivity(Activity onResumeActivity)
    {
        synchronized (activityLock)
        {
            // An identity check: only the registered activity clears the slot, so a stale caller
            // cannot wipe out a newer one.
            if (readerActivity == onResumeActivity)
            {
                readerActivity = null;
            }
        }
    }

    public static Activity getReaderActivity()
    {
        synchronized (activityLock)
        {
            return readerActivity;
        }
    }

    public static void setReaderActivity(Activity activity)
    {
        if (readerActivity != null)
        {
            synchronized (activityLock)
            {
                readerActivity = activity;
            }
        }
        else
        {
            synchronized (activityLock)
            {
                readerActivity = activity;
            }
        }
    }

}

/*
 * A static access point for the reader. It tracks the current reader activity through a weak
 * reference guarded by a lock, owns a lazily created shared thread pool and keeps a one-time
 * initialization flag. It also reads and writes first-run tip flags in SharedPreferences.
 * getActivity and the view and navigation accessors use whatever setReaderActivity last stored.
 * They return null once that activity is cleared or collected, or if it is not a ReaderActivity.
 * Most other methods forward to NookApplication or to engine, factory and activation singletons.
 */
package com.bn.nook.reader.lib.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.display.FontNameResolver;
import app.provider.NativeReaderApi;

import com.bn.nook.app.NookApplication;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.activities.TheFactory;
import com.bn.nook.reader.adeactivation.AdeActivation;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.interfaces.AdeActivationInterface;
import com.bn.nook.reader.lib.interfaces.FactoryInterface;
import com.bn.nook.reader.ui.ReaderMainView;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.draverel.util.AdobeReaderEngine;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.lorvoro.lib.nookinterfaces.NookCoreContext;

public class ReaderApplication
{
    private static final String TAG = "ReaderApplication";

    private static ExecutorService sExecutor = null;

    /**
     * Set by setReaderProvider and null until then.
     */
    private static FontNameResolver sReaderProvider;

    private static final Object sActivityLock = new Object();

    private static final Object sInitializedLock = new Object();

    /**
     * Weak, so the registered activity can still be collected, after which get() returns null; it
     * starts out empty.
     */
    private static WeakReference<Activity> sActivityRef = new WeakReference<Activity>(null);

    private static boolean sInitialized = false;

    public static int sActivityCount = 0;

    public static void clearReaderActivity(Activity onResumeActivity)
    {
        synchronized (sActivityLock)
        {
            // Only the registered activity itself can clear the slot, so a late call from an older
            // activity leaves a newer one in place.
            if (sActivityRef.get() == onResumeActivity)
            {
                sActivityRef.clear();
            }
        }
    }

    private static String figureRawFingerprint()
    {
        return DeviceUtils.figureRawFingerprint(getContext());
    }

    private static String getAdobeDigitalPath()
    {
        return NookApplication.getAdobeDigitalPath();
    }

    public static Application getApplication()
    {
        return NookApplication.getApplication();
    }

    public static Context getContext()
    {
        return NookApplication.getContext();
    }

    public static NookCoreContext getCoreContext()
    {
        return NookApplication.getNookCoreContext(getContext());
    }

    public static SharedPreferences getEpubTipsSharedPreference(Context context, long bookEid)
    {
            // One preferences file per book: eid 42 uses "VIRGIN_RUN_FILE42", the same file that
            // the auto page turn methods use.
            return context.getSharedPreferences("VIRGIN_RUN_FILE" + bookEid, context.MODE_MULTI_PROCESS);
    }

    /**
     * Synchronized on the class, so only one pool is created; after shutdownExecutor, the next
     * call creates a new one.
     */
    public static synchronized Executor getExecutor()
    {
        if (sExecutor == null)
        {
            sExecutor = Executors.newCachedThreadPool();
        }

        return sExecutor;
    }

    private static String getFulfilledBookPath()
    {
        return NookApplication.getFulfilledBookPath();
    }

    private static String getPackageName()
    {
        return getContext().getPackageName();
    }

    private static String getRMSDKSaltFilePath()
    {
        return NookApplication.getRMSDKSaltFilePath();
    }

    public static Activity getReaderActivity()
    {
        synchronized (sActivityLock)
        {
            return sActivityRef.get();
        }
    }

    /**
     * The current reader activity as a plain activity (its resources and inflater).
     */
    public static Activity getAndroidActivity()
    {
        return getReaderActivity();
    }

    /**
     * The reader engine, the one that the reader screen's getReaderEngine returns.
     */
    public static NativeReaderApi getReaderEngineInterface()
    {
        return AdobeReaderEngine.getInstance();
    }

    public static FontNameResolver getReaderProvider()
    {
        return sReaderProvider;
    }

    public static boolean isNeedShowEpub3AutoPageTurnTip(Context context, long bookEid)
    {
        boolean ret = false;
        try {
             SharedPreferences prefs = context.getSharedPreferences("VIRGIN_RUN_FILE" + bookEid, context.MODE_MULTI_PROCESS);
             // The stored flag defaults to false, so a book that was never marked returns true,
             // while a failed read returns false.
             ret = prefs.getBoolean("AUTO_PAGE_TURN_VIRGIN_RUN_KEY", false);
        } catch(Exception e) {
            Log.e(TAG, "isNeedShowEpub3AutoPageTurnTip: " + e);
            return false;
        }
        // The result is the negation of what setEpub3AutoPageTurnTipShow stored, so storing true
        // means the tip is not needed.
        return !ret;
    }

    public static boolean isNeedShowEpubRTLTip(SharedPreferences prefs, String productId)
    {
        // The key is per product, for example "RTL_VIRGIN_RUN_KEY_abc", and this returns true
        // until setEpubRTLTipShow stores true.
        final boolean isNeed = prefs.getBoolean("RTL_VIRGIN_RUN_KEY_" + productId, false);
        return !isNeed;
    }

    public static boolean isNeedShowEpubTip(SharedPreferences prefs)
    {
        final int virginRun = prefs.getInt("VIRGIN_RUN_KEY", 0);
        // True while the stored int is 0, its default; setEpubTipShow(true) stores 1 and makes
        // this false.
        return virginRun == 0;
    }

    public static void setEpub3AutoPageTurnTipShow(Context context, long bookEid, boolean isNeeded)
    {
        try {
            // commit writes synchronously, and a failure is only logged.
            context.getSharedPreferences("VIRGIN_RUN_FILE" + bookEid, context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("AUTO_PAGE_TURN_VIRGIN_RUN_KEY", isNeeded).commit();
        } catch(Exception e) {
            Log.e(TAG, "setEpub3AutoPageTurnTipShow: " + e);
        }
    }

    public static void setEpubRTLTipShow(SharedPreferences prefs, String productId, boolean isNeeded)
    {
        prefs.edit().putBoolean("RTL_VIRGIN_RUN_KEY_" + productId,isNeeded).commit();
    }

    public static void setEpubTipShow(SharedPreferences prefs, boolean isNeeded)
    {
        prefs.edit().putInt("VIRGIN_RUN_KEY",isNeeded ? 1 : 0).commit();
    }

    /**
     * Replaces the current reader activity under the lock.
     */
    public static void setReaderActivity(Activity activity)
    {
        // Whichever branch runs, a new weak reference to the activity is installed under the lock.
        WeakReference<Activity> readerActivity = sActivityRef;
        if (readerActivity.get() != null)
        {
            synchronized (sActivityLock)
            {
                sActivityRef = new WeakReference<Activity>(activity);
            }
        }
        else
        {
            synchronized (sActivityLock)
            {
                sActivityRef = new WeakReference<Activity>(activity);
            }
        }
    }

    public static void setReaderProvider(FontNameResolver readerProvider)
    {
        sReaderProvider = readerProvider;
    }

    public static synchronized void shutdownExecutor()
    {
        if (sExecutor != null)
        {
            // shutdownNow interrupts running tasks and drops queued ones; the field is then set to
            // null so that getExecutor builds a new pool.
            sExecutor.shutdownNow();
            sExecutor = null;
        }
    }

    /**
     * Returns false to the first caller only and true to every later one; the test and the set
     * happen together under the lock, so two threads cannot both see false.
     */
    public static boolean testAndSetInitialized()
    {
        boolean initialized = true;

        synchronized (sInitializedLock)
        {
            if (sInitialized == false)
            {
                sInitialized = initialized;
                initialized = false;
            }
        }

        return initialized;
    }

    /** The open main reader screen, or null when the registered reader activity is none. */
    public static ReaderActivity getActivity()
    {
        // Read without sActivityLock; null if nothing is registered, if the activity was
        // collected, or if it is not a ReaderActivity.
        Activity activity = sActivityRef.get();
        return activity instanceof ReaderActivity ? (ReaderActivity) activity : null;
    }

    /** The open reader's page view. */
    public static ReaderMainView getReaderMainViewIface()
    {
        ReaderActivity activity = getActivity();
        return activity == null ? null : activity.getReaderMainView();
    }

    /** The open reader's navigation manager. */
    public static NavigationManager getNavigationManagerIface()
    {
        ReaderActivity activity = getActivity();
        return activity == null ? null : activity.getNavigationManager();
    }

    public static FactoryInterface getFactoryIface()
    {
        return TheFactory.getInstance();
    }

    public static AdeActivationInterface getAdeActivationInterface()
    {
        return AdeActivation.getInstance();
    }
}

/*
 * Mirrors each log call to android.util.Log and to a bounded in-memory deque of formatted lines,
 * where the oldest lines are dropped first; writeCachedLogToFile dumps that deque to a file. The
 * static synchronized methods cache and setLowRamDevice guard the deque with the class lock, and
 * writeCachedLogToFile copies it under the same lock before any file I/O. The Context-taking
 * report methods find the files folder and remember it in sFilesDir. file() uses that remembered
 * folder, so it only writes to disk after one of them has run. Each int-returning method returns
 * what the matching platform call returns.
 */
package com.bn.nook.cloud.iface;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * The app's logger: writes to the platform log and keeps the latest lines in memory for the
 * diagnostic report. debugFile and bugReport also append to report files under the app's files
 * folder, and file writes one file a day through LogFileManager.
 */
public final class Log {
    private static final int CACHE_LINES = 2000;
    private static final int CACHE_LINES_LOW_RAM = 200;
    private static final String BUG_REPORT_FILE = "bug_report.txt";
    private static final String DEBUG_REPORT_FILE = "debug_report.txt";
    private static final String LOG_FOLDER = "logs";

    private static final ArrayDeque<String> sCache = new ArrayDeque<>();
    /**
     * The current cap on cached lines: 2000 unless setLowRamDevice lowers it.
     */
    private static int sCacheLimit = CACHE_LINES;
    /**
     * Stays null until filesDir runs; while it is null, file() only logs and writes nothing to
     * disk.
     */
    private static String sFilesDir = null;

    private Log() {
    }

    /**
     * A low-RAM device keeps fewer lines in memory
     */
    public static synchronized void setLowRamDevice(boolean lowRam) {
        sCacheLimit = lowRam ? CACHE_LINES_LOW_RAM : CACHE_LINES;
        // Trims at once when the cap shrinks, e.g. 2000 cached lines become the newest 200.
        while (sCache.size() > sCacheLimit) {
            sCache.pollFirst();
        }
    }

    public static int v(String tag, String msg) {
        cache(android.util.Log.VERBOSE, tag, msg);
        return android.util.Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        // The message and stack trace are cached as one entry, so an exception counts as a single
        // line against the cap.
        cache(android.util.Log.VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
        return android.util.Log.v(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        cache(android.util.Log.DEBUG, tag, msg);
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        cache(android.util.Log.DEBUG, tag, msg + '\n' + getStackTraceString(tr));
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        cache(android.util.Log.INFO, tag, msg);
        return android.util.Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        cache(android.util.Log.INFO, tag, msg + '\n' + getStackTraceString(tr));
        return android.util.Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        cache(android.util.Log.WARN, tag, msg);
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        cache(android.util.Log.WARN, tag, msg + '\n' + getStackTraceString(tr));
        return android.util.Log.w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        cache(android.util.Log.WARN, tag, getStackTraceString(tr));
        return android.util.Log.w(tag, tr);
    }

    public static int e(String tag, String msg) {
        cache(android.util.Log.ERROR, tag, msg);
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        cache(android.util.Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
        return android.util.Log.e(tag, msg, tr);
    }

    /**
     * Trace lines: logged at debug level, marked in the cached log
     */
    public static int x(String tag, String msg) {
        // Only the cached copy gets the "[x] " mark; the platform log gets msg unchanged.
        cache(android.util.Log.DEBUG, tag, "[x] " + msg);
        return android.util.Log.d(tag, msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Logs and appends to the daily log files once a context has named the files folder
     */
    public static void file(String tag, String msg) {
        d(tag, msg);
        String dir = sFilesDir;
        if (dir != null) {
            // Writes into the logs subfolder of the remembered files folder.
            LogFileManager.writeToFile(dir + "/" + LOG_FOLDER, tag, msg);
        }
    }

    public static void debugFile(Context context, String tag, String msg) {
        d(tag, msg);
        append(getDebugReportPath(context), android.util.Log.DEBUG, tag, msg);
    }

    public static void debugFile(Context context, String tag, String msg, Throwable tr) {
        d(tag, msg, tr);
        append(getDebugReportPath(context), android.util.Log.DEBUG, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static void bugReport(Context context, String tag, String msg) {
        i(tag, msg);
        append(getBugReportPath(context), android.util.Log.INFO, tag, msg);
    }

    public static String getBugReportPath(Context context) {
        return filesDir(context) + "/" + BUG_REPORT_FILE;
    }

    public static String getDebugReportPath(Context context) {
        return filesDir(context) + "/" + DEBUG_REPORT_FILE;
    }

    /**
     * Appends the cached lines, oldest first, to the file at path
     */
    public static void writeCachedLogToFile(String path) {
        String[] lines;
        synchronized (Log.class) {
            // Takes a snapshot under the class lock so that logging on other threads is not
            // blocked while the file is written.
            lines = sCache.toArray(new String[0]);
        }
        // Append mode, so repeated dumps to the same path add up rather than replace each other.
        try (FileWriter writer = new FileWriter(path, true)) {
            for (String line : lines) {
                writer.write(line);
            }
        } catch (IOException e) {
            // Reported only to the platform log, so a failed dump does not add a line to the
            // cache.
            android.util.Log.w("Log", "writeCachedLogToFile: " + e);
        }
    }

    private static String filesDir(Context context) {
        String dir = context.getFilesDir().getAbsolutePath();
        // Every report path lookup also records the folder that file() writes under.
        sFilesDir = dir;
        return dir;
    }

    private static synchronized void cache(int level, String tag, String msg) {
        sCache.addLast(LogFileManager.formatLogMessage(level, tag, msg));
        // Keeps at most sCacheLimit lines by dropping from the oldest end.
        while (sCache.size() > sCacheLimit) {
            sCache.pollFirst();
        }
    }

    private static void append(String path, int level, String tag, String msg) {
        // The file is opened and closed on each call, so no handle stays open between calls; an
        // IOException is logged to the platform and the message is lost.
        try (FileWriter writer = new FileWriter(new File(path), true)) {
            writer.write(LogFileManager.formatLogMessage(level, tag, msg));
        } catch (IOException e) {
            android.util.Log.w("Log", "append " + path + ": " + e);
        }
    }
}

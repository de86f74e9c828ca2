/*
 * Collects analytics events sent by broadcast and writes them, one per line, to rotating log files
 * on a single background worker thread. onReceive handles two reset commands directly, queues
 * every other payload in a shared static list, and starts the worker if none is alive. The worker
 * first closes and zips any stale logs, then opens the current log and writes a header. It then
 * loops, draining the queue, writing events and rotating the log on a close or send command or
 * when it grows too large or old. Each rotation zips the finished file, opens the next one and
 * asks UploadScheduler to schedule an upload.
 */
package bn.ereader.analytics.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bn.ereader.app.EReaderApp;
import bn.ereader.config.Constants;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;

import com.lorvoro.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Receiver extends BroadcastReceiver implements Runnable {
    private static final String EMPTY_STRINGS[] = new String[0];
    /**
     * Queue of newline-terminated event strings shared by onReceive and the worker; its lock
     * guards every access, and notify wakes the worker from its timed wait.
     */
    private static final LinkedList pendingEvents = new LinkedList();
    private static Thread worker;

    public Receiver() {
    }

    private BufferedWriter openLogWriter(File file)
            throws IOException {
        // Existing logs are sorted in the comparator's order and their sizes summed in that order;
        // each file reached after the total passes the limit is deleted, including the one that
        // crosses it.
        File logFiles[] = AnalyticsStorage.logDirectory.listFiles(new LogFileFilter(this));
        java.io.FileWriter fileWriter;
        BufferedWriter writer;
        if (logFiles != null && logFiles.length > 0) {
            Arrays.sort(logFiles, new LogFileOrderComparator(this));
            // logs past a running total of 9 MB are deleted
            int totalSize = 0;
            int count = logFiles.length;
            for (int index = 0; index < count; index++) {
                File logFile = logFiles[index];
                totalSize = (int) ((long) totalSize + logFile.length());
                if ((long) totalSize > 9437184L)
                    AnalyticsStorage.deleteFile(logFile);
            }

            if (DebugLog.enabled)
                DebugLog.log("bn.ereader.analytics.cloud.Receiver", (new StringBuilder()).append("DiskUsage by Analytics logs = ").append(totalSize).toString());
        }
        fileWriter = new FileWriter(file, true);
        writer = new BufferedWriter(fileWriter);
        writeLine(writer, "# X-Bnul-Version: 2\n");
        writeLine(writer, "# timestamp component type data\n");
        // No newline is written here, so the timestamp, the LogStart tag and the JSON header
        // written next form one line.
        writeLine(writer, (new StringBuilder()).append(System.currentTimeMillis()).append(" DeviceUsage LogStart ").toString());
        // The header pairs alternate key and value and include a fresh random session id, so each
        // opened log gets its own session.
        java.util.HashMap params = AnalyticsParams.mapOf(new Object[]{"SoftwareVersion", Constants.APP_VERSION, "ClientOSBuild", AppUtils.getOsBuild(), "DeviceId", AppUtils.getDeviceId(), "ModelNumber", EReaderApp.getDeviceModel2(), "TimeZone", Integer.valueOf(TimeZone.getDefault().getOffset((new Date()).getTime())), "DeviceCountry", Locale.getDefault().getCountry(), "DeviceLanguage", Locale.getDefault().getLanguage(), "ClientCountry", Preferences.getString("deviceCountry", ""), "AccountId", AnalyticsStorage.getAccountId(), "ProfileId", Long.valueOf(ProfileAdapter.getCurrentProfileId()), "SessionGUID", UUID.randomUUID().toString(), "SourceID", Preferences.getString("SOURCE_ID", null)});
        String header = AnalyticsStorage.toJson(params);
        writeLine(writer, (new StringBuilder()).append(header).append("\n").toString());
        return writer;
    }

    private static void writeLogEnd(BufferedWriter writer)
            throws IOException {
        // Closes the writer, so after this call the caller must open a new writer before writing
        // more.
        writeLine(writer, (new StringBuilder()).append(System.currentTimeMillis()).append(" DeviceUsage LogEnd {}\n").toString());
        writer.flush();
        writer.close();
    }

    private static void writeLine(BufferedWriter writer, String line)
            throws IOException {
        if (DebugLog.enabled)
            DebugLog.log("bn.ereader.analytics.cloud.Receiver_Event_Log", line);
        writer.write(line);
    }

    /**
     * Zips and removes the finished log, then picks a name from the current time; if that equals
     * the old name it sleeps 1 ms and tries again. An interrupt during the sleep returns null,
     * which the worker treats as a signal to stop.
     */
    private static File createNextLogFile(File file) {
        compressLog(file);
        UploadScheduler.scheduleUpload();
        File nextFile = null;
        do {
            String name = (new StringBuilder()).append("analytics_log.").append(System.currentTimeMillis()).toString();
            if (!name.equals(file.getName())) {
                nextFile = new File(AnalyticsStorage.logDirectory, name);
                break;
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                break;
            }
        } while (true);
        return nextFile;
    }

    /**
     * The file goes into a single zip entry under its own name, copied in 64 KB chunks. On an IO
     * error the partial archive is deleted. The source log is deleted in both cases.
     */
    private static void compressLog(File file) {
        File archive = AnalyticsStorage.createArchiveFile();
        ZipOutputStream zipStream = null;
        BufferedInputStream input = null;
        try {
            zipStream = new ZipOutputStream(new FileOutputStream(archive));
            ZipEntry entry = new ZipEntry(file.getName());
            zipStream.putNextEntry(entry);
            input = new BufferedInputStream(new FileInputStream(file));
            byte buffer[] = new byte[0x10000];
            do {
                int read = input.read(buffer);
                if (read < 0)
                    break;
                zipStream.write(buffer, 0, read);
            } while (true);
            zipStream.closeEntry();
            zipStream.close();
            input.close();
        } catch (IOException e) {
            IOUtils.close(input);
            IOUtils.close(zipStream);
            AnalyticsStorage.deleteFile(archive);
        }
        AnalyticsStorage.deleteFile(file);
    }

    public void onReceive(Context context, Intent intent) {
        // Only the two analytics actions with a non-empty data extra are handled; anything else is
        // ignored.
        if (intent != null && intent.getAction() != null && ("com.bn.ereader.intent.action.analytics_event".equalsIgnoreCase(intent.getAction()) || "com.bn.ereader.intent.action.analytics_log".equalsIgnoreCase(intent.getAction()))) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String s = bundle.getString("com.bn.extra.analytics.data");
                if (s != null && s.length() != 0) {
                    if (DebugLog.enabled)
                        DebugLog.log("bn.ereader.analytics.cloud.Receiver", (new StringBuilder()).append("onReceive data = ").append(s).toString());
                    if ("com.bn.ereader.intent.action.analytics_event".equalsIgnoreCase(intent.getAction())) {
                        // The two reset commands are acted on right away and only under the event
                        // action; under the log action they are queued like any other payload.
                        if ("reset_device_id".equalsIgnoreCase(s)) {
                            AnalyticsStorage.resetDeviceId();
                            return;
                        }
                        if ("reset_url".equalsIgnoreCase(s)) {
                            AnalyticsStorage.resetUrl();
                            return;
                        }
                    }
                    // The worker is a low-priority daemon thread started here if none exists or
                    // the last one has ended.
                    if (worker == null || !worker.isAlive()) {
                        worker = new Thread(new Receiver());
                        worker.setPriority(4);
                        worker.setDaemon(true);
                        worker.start();
                    }
                    // A newline is appended so each event takes one line, e.g. data "abc" is
                    // written as "abc\n".
                    s = (new StringBuilder()).append(s).append("\n").toString();
                    synchronized (pendingEvents) {
                        // An event is queued only while the worker is alive; otherwise it is
                        // dropped.
                        if (worker.isAlive()) {
                            pendingEvents.add(s);
                            pendingEvents.notify();
                        }
                    }
                    return;
                }
            }
        }
    }

    public void run() {
        BufferedWriter writer = null;
        try {
            // Logs left from an earlier run are closed with a LogEnd line and zipped; an empty log
            // or one that fails to close is deleted instead.
            File staleFiles[] = AnalyticsStorage.logDirectory.listFiles(new StaleLogFilter(this));
            if (staleFiles != null && staleFiles.length > 0) {
                int count = staleFiles.length;
                for (int index = 0; index < count; index++) {
                    File staleFile = staleFiles[index];
                    if (staleFile.exists() && staleFile.length() > 0L) {
                        BufferedWriter staleWriter = null;
                        try {
                            staleWriter = new BufferedWriter(new FileWriter(staleFile, true));
                            writeLogEnd(staleWriter);
                            compressLog(staleFile);
                            continue;
                        } catch (IOException e) {
                            IOUtils.close(staleWriter);
                            // a log that cannot be closed is deleted below
                        }
                    }
                    AnalyticsStorage.deleteFile(staleFile);
                }
                UploadScheduler.scheduleUpload();
            }
            File logFile = AnalyticsStorage.getCurrentLogFile();
            // The length starts from the file's existing size; header lines written by
            // openLogWriter are not counted.
            long logLength = logFile.length();
            writer = openLogWriter(logFile);
            boolean stop = false;
            do {
                if (stop || Thread.currentThread().isInterrupted())
                    break;
                String events[] = EMPTY_STRINGS;
                synchronized (pendingEvents) {
                    // With nothing queued the worker waits up to ten minutes, so the size, age and
                    // upload checks below still run on an idle queue. An interrupt sets stop, but
                    // the current pass still finishes before the loop exits.
                    if (pendingEvents.size() == 0)
                        try {
                            pendingEvents.wait(600000L);
                        } catch (InterruptedException e) {
                            stop = true;
                        }
                    if (pendingEvents.size() > 0) {
                        // The whole queue is copied and cleared under the lock, so events are
                        // written without holding it.
                        events = (String[]) pendingEvents.toArray(new String[pendingEvents.size()]);
                        pendingEvents.clear();
                    }
                }
                int eventCount = events.length;
                for (int index = 0; index < eventCount; index++) {
                    String event = events[index];
                    if (event != null) {
                        // Both commands end the current log and start a new one; send_log also
                        // sets the next upload time to -1 in memory and in preferences before
                        // scheduling, so the upload is due at once.
                        if (event.startsWith("close_log") || event.startsWith("send_log")) {
                            writer.flush();
                            writeLogEnd(writer);
                            logFile = createNextLogFile(logFile);
                            if (logFile == null)
                                stop = true;
                            else {
                                writer = openLogWriter(logFile);
                                logLength = 0L;
                            }
                            if (event.startsWith("send_log")) {
                                UploadScheduler.nextUploadTime = -1L;
                                Preferences.put("CLOUD_ANALYTICS_NEXT_UPLOAD_TIME", -1);
                                UploadScheduler.scheduleUpload();
                            }
                        } else {
                            writeLine(writer, event);
                            char chars[] = new char[event.length()];
                            event.getChars(0, event.length(), chars, 0);
                            // Growth is counted in characters, not encoded bytes.
                            logLength += chars.length;
                        }
                    }
                }

                writer.flush();
                long logStartTime = AnalyticsStorage.getLogStartTime(logFile);
                // rotate after 512 KB or one day
                if (logLength > 524288L || System.currentTimeMillis() - logStartTime > 86400000L) {
                    writeLogEnd(writer);
                    logFile = createNextLogFile(logFile);
                    if (logFile == null)
                        stop = true;
                    else {
                        writer = openLogWriter(logFile);
                        logLength = 0L;
                    }
                }
                // A negative next upload time or one already passed causes a reschedule on each
                // pass.
                if (UploadScheduler.nextUploadTime < 0L || System.currentTimeMillis() > UploadScheduler.nextUploadTime)
                    UploadScheduler.scheduleUpload();
            } while (true);
        } catch (IOException e) {
            // Any IO error ends the worker after closing the writer; the next event received
            // starts a new worker.
            IOUtils.close(writer);
            if (DebugLog.enabled)
                DebugLog.log("bn.ereader.analytics.cloud.Receiver", (new StringBuilder()).append("Analytics log writer stopped: ").append(e).toString());
            return;
        }
    }
}

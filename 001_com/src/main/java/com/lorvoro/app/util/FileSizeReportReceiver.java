package com.lorvoro.app.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The report of the files the app keeps: one line per file under the app's data directory, its
 * size in bytes and then its path, in the order the directories are walked.
 */
public final class FileSizeReportReceiver {
    private FileSizeReportReceiver() {
    }

    public static List<String> getFileSizeReport(Context context) {
        List<String> report = new ArrayList<>();
        addFiles(context.getApplicationInfo().dataDir != null
                ? new File(context.getApplicationInfo().dataDir) : context.getFilesDir(), report);
        return report;
    }

    private static void addFiles(File dir, List<String> report) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(file, report);
            } else {
                report.add(file.length() + " " + file.getPath());
            }
        }
    }
}

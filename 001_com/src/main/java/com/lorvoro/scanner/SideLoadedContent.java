/*
 * Defines update entry points for side-loaded content, where the one-argument form passes null
 * scanner parameters on; class loading builds a temporary-content path under external storage and
 * the device directory.
 */
package com.lorvoro.scanner;

import android.content.Context;
import android.os.Environment;

import java.util.HashMap;
import java.util.HashSet;

public class SideLoadedContent {
    static {
        String tempContentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + com.bn.os.Environment.getNookDirectory() + "/.Temp/";
        new HashMap<>();
        new HashSet<>();
        new HashSet<>();
    }

    public static void update(Context ctx) {
        update(ctx, null);
    }

    public static void update(Context ctx, String scannerParams) {
    }
}

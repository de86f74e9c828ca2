package com.lorvoro.lib.nookcore.provider;

import android.content.Context;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.SystemUtils;

import java.io.File;

/**
 * Renames the old-layout databases with a "pre40_" prefix and reports whether any old-layout data
 * exists.
 */
public class Pre40ProviderHelper {
    
    private final static String TAG = "Pre40ProviderHelper"; 
    
    /**
     * This is the list of .db files to be moved to the new location.
     * The file names only get a "pre40_" prefix.
     */
    public static final String[] TABLES =
    {
        "products.db",
        "profile_info.db",
        "annotations.db",
        "bookmarks.db",
        "lastreadingpoint.db",
        "lists.db",
        "device_content.db",
        "firenforget.db",
        "syncDB.db",
        "lendrequest.db",
        "recommendation.db",
        "shop.db",
    };
    
    /**
     * Both files are resolved from the first context passed and then reused for every later call.
     */
    private static File testFile = null;
    private static File testFile2 = null;
    
    /**
     * If the old .db files are present, sets UserUpgradeTo40 and renames
     * them (and their journal files) with a "pre40_" prefix.
     *     
     * @param context
     */
    public synchronized static void movePre40Databases(Context context) {
        // hasPre40Databases sets testFile. Without this call, testFile would still be null at the
        // exists() check below.
        if (testFile == null) {
            hasPre40Databases(context);
        }
        if (testFile.exists()) {
            // set the "User upgrade to 4.0" flag
            SystemUtils.setUserUpgradeTo40(context);
            Log.i(TAG, "Files in DB dir= " + TextUtils.join(", ", testFile.getParentFile().list()));
            // files to move, including the journal file
            for (String db : TABLES) {
                // Pass 0 handles the database and pass 1 its journal. The suffix is appended to
                // db, so "products.db" is followed by "products.db-journal".
                for (int i= 0; i < 2; ++i) {
                    if(i==1) {db += "-journal";}
                    File f = context.getDatabasePath(db);
                    if (f.exists()) {
                        // For example, products.db becomes pre40_products.db in the same
                        // directory.
                        f.renameTo(context.getDatabasePath("pre40_" + db));
                    }
                }
            }
            Log.i(TAG, "Files in DB dir= " + TextUtils.join(", ", testFile.getParentFile().list()));
        }
    }
    
    /**
     * @param context
     * @return true if user has "Pre40" .db files
     */
    public synchronized static boolean hasPre40Databases(Context context) {
        // Only the first table is checked, under both names. The result therefore stays true after
        // movePre40Databases has renamed it.
        if (testFile == null) {
            testFile = context.getDatabasePath(TABLES[0]);
            testFile2 = context.getDatabasePath("pre40_" + TABLES[0]);
        }
        return testFile2.exists() || testFile.exists();
    }
}

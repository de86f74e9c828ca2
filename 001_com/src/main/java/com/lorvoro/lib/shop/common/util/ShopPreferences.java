/*
 * Keeps shop settings in two stores. SharedPreferences, named after this class, hold the
 * cache-clear flags for each CloudDataCacheFlag and the in-store dialog time. The purchase
 * password-protection flag lives in a binary file under the app's main file path. The password
 * setter reads the whole file into a map, changes one entry and writes the map to a temp file that
 * is renamed over the old one. read deletes the file when it sees a sign of corruption and returns
 * what it parsed so far, so missing values fall back to defaults.
 */
package com.lorvoro.lib.shop.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.util.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ShopPreferences {

    /**
     * Constant names are used as preference keys, so renaming a constant loses the value stored
     * under it.
     */
    public enum CloudDataCacheFlag {
        CuratedLists, Department, Merchandising, Search
    }

    private static final String TAG = ShopPreferences.class.getSimpleName();
    private static final String PASSWORD_PROTECT = "password_protect";
    private static final String IN_STORE_DIALOG_LAST_SHOWN_TIME = "in_store_dialog_last_shown_time";

    public static void setClearCache(Context context, CloudDataCacheFlag flag, boolean isClearCache) {
        SharedPreferences settings = context.getSharedPreferences(ShopPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(flag.name(), isClearCache);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    public static boolean clearCache(Context context, CloudDataCacheFlag flag) {
        SharedPreferences settings = context.getSharedPreferences(ShopPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
        // The default is true, so a flag that was never set reads as "clear the cache".
        return settings.getBoolean(flag.name(), true);
    }

    public static void setPurchasePasswordProtection(boolean passwordProtection) {
        Map<String, Object> data = read();
        data.put(PASSWORD_PROTECT, passwordProtection);
        write(data);
        data.clear();
    }

    public static boolean isPasswordProtectionEnabled() {
        Map<String, Object> data = read();
        Object value = data.get(PASSWORD_PROTECT);
        data.clear();
        // A missing entry reads as disabled; that covers no file, an unreadable file, or a file
        // deleted as corrupt.
        return value == null ? false : (Boolean) value;
    }

    public static void setInStoreDialogLastShownTime(Context context, long time) {
        SharedPreferences settings = context.getSharedPreferences(ShopPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(IN_STORE_DIALOG_LAST_SHOWN_TIME, time);
        editor.commit();
    }

    public static long getInStoreDialogLastShownTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ShopPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
        // -1 means no time has been recorded yet.
        return settings.getLong(IN_STORE_DIALOG_LAST_SHOWN_TIME, -1L);
    }

    /**
     * The file holds an int entry count, then for each entry an int length, the key bytes and, for
     * the password key, one boolean. For example: 1, 16, "password_protect", true. Only the
     * password key is kept in the returned map.
     */
    private static Map<String, Object> read() {
        Map<String, Object> data = new HashMap<String, Object>();
        File shopDirectory = new File(NookApplication.getMainFilePath() + "/shop/");
        File file = new File(shopDirectory, "shop_preferences.data");

        // An existing file that can't be read gets wider permissions first, so the canRead check
        // below may then pass.
        if (file.exists() && !file.canRead()) {
            AndroidUtils.setFilePermissionsToAllUsers(NookApplication.getMainFilePath() + "/shop/" + "shop_preferences.data");
        }
        if (file.canRead()) {
            // These caps keep a corrupted count or length from causing a huge allocation: a count
            // of 1000 or more, or a length of 10000 or more, deletes the file.
            final int STRING_LENGTH_LIMIT = 10000;
            final int PROPERTY_SIZE_LIMIT = 1000;
            boolean isGood = true;
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(file));
                int propertySize = dis.readInt();
                AndroidUtils.assertion(propertySize < PROPERTY_SIZE_LIMIT, "corrupted file " + file);
                if (propertySize >= PROPERTY_SIZE_LIMIT) {
                    IOUtils.delete(file);
                    isGood = false;
                }
                for (int i = 0; isGood && i < propertySize; i++) {
                    int length = dis.readInt();
                    if (length < STRING_LENGTH_LIMIT) {
                        byte[] bytes = new byte[length];
                        // A single read may return fewer bytes than asked for, and a short read is
                        // treated as corruption and deletes the file.
                        int actual_length_read = dis.read(bytes);
                        AndroidUtils.assertion(actual_length_read == length, "failed to read " + length + " bytes from " + file + ". actual read "
                                + actual_length_read + " bytes");
                        if (actual_length_read == length) {
                            // The default charset is used both here and in getBytes in write, so
                            // keys round-trip on the same device.
                            String temp = new String(bytes);
                            if (PASSWORD_PROTECT.equalsIgnoreCase(temp)) {
                                data.put(temp, dis.readBoolean());
                            }
                        } else {
                            IOUtils.delete(file);
                            isGood = false;
                        }
                    } else {
                        AndroidUtils.assertion(false, "corrupted file: " + file + " size=" + length);
                        IOUtils.delete(file);
                        isGood = false;
                    }
                }
            } catch (Throwable e) {
                // Any exception, including EOF from a truncated file, deletes the file; entries
                // parsed before the failure are still returned.
                AndroidUtils.assertion(false, e.getMessage());
                IOUtils.delete(file);
            } finally {
                IOUtils.close(dis);
            }
        } else {
            // The file is still unreadable after the permission attempt, so it is removed and the
            // defaults apply.
            Log.d(TAG, "Can't read account preferences file");
            if (file.exists()) {
                IOUtils.delete(file);
            }
        }
        return data;
    }

    private static void write(Map<String, Object> data) {
        File shopDirectory = new File(NookApplication.getMainFilePath() + "/shop/");
        // mkdirs returns false when the directory already exists, so that case only asserts it is
        // a directory; permissions are widened only when the directory is newly created.
        if (!shopDirectory.mkdirs()) {
            AndroidUtils.assertion(shopDirectory.isDirectory(), "failed to create directory: " + shopDirectory);
        } else {
            AndroidUtils.setFilePermissionsToAllUsers(NookApplication.getMainFilePath() + "/shop/");
        }

        // Writing to a temp file and then renaming it leaves the previous data file untouched if
        // the write fails partway.
        File tmpFile = new File(shopDirectory, "shop_preferences.data.tmp");
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(tmpFile));
            dos.writeInt(data.size());
            Set<String> values = data.keySet();
            String key = null;
            Object value = null;
            for (Iterator<String> it = values.iterator(); it.hasNext();) {
                key = it.next();
                value = data.get(key);
                dos.writeInt(key.length());
                dos.write(key.getBytes());

                if (PASSWORD_PROTECT.equalsIgnoreCase(key)) {
                    // A value is written only for the password key; other keys would be stored as
                    // names with no value.
                    dos.writeBoolean((Boolean) value);
                }
            }
            dos.flush();
        } catch (FileNotFoundException fe) {
            AndroidUtils.assertion(false, fe.getMessage());
            // On a write failure the method returns before the rename, so the existing data file
            // is kept.
            return;
        } catch (IOException e) {
            AndroidUtils.assertion(false, e.getMessage());
            return;
        } finally {
            IOUtils.close(dos);
        }

        File file = new File(shopDirectory, "shop_preferences.data");
        // If the rename fails, the temp file is deleted and the previous data file stays current.
        if (!tmpFile.renameTo(file)) {
            AndroidUtils.assertion(false, "failed to rename " + tmpFile + " to " + file);
            IOUtils.delete(tmpFile);
        } else {
            AndroidUtils.setFilePermissionsToAllUsers(NookApplication.getMainFilePath() + "/shop/" + "shop_preferences.data");
        }
    }
}

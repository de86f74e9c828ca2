/*
 * Keeps per-EAN strings in four separate private SharedPreferences files: the license text, a file
 * MD5, a license MD5 and a key MD5. Each store has a get, set and remove method keyed by the EAN,
 * and get returns null when nothing is stored. Writes use commit(), which stores synchronously and
 * blocks the caller until the write is done. The four stores are independent, so removing a
 * license leaves its MD5 entries in place unless each remove method is called too.
 */
package com.bn.nook.downloads.admin;

import android.content.Context;
import android.content.SharedPreferences;

import com.bn.nook.cloud.iface.Log;

public class LicensePrefs {
    private static final String TAG = "LicensePrefs";

    public static String getLicense(Context context, String ean) {
        Log.d(TAG, "getLicense for ean = " + ean);
        // Returns null for an EAN that was never set or was removed.
        return get(context).getString(ean, null);
    }

    /**
     * The boolean that commit() returns is discarded, so a failed write is not reported to the
     * caller.
     */
    public static void setLicense(Context context, String ean, String license) {
        Log.d(TAG, "setLicense for ean = " + ean);
        get(context).edit().putString(ean, license).commit();
    }

    public static void removeLicense(Context context, String ean) {
        Log.d(TAG, "removeLicense for ean = " + ean);
        get(context).edit().remove(ean).commit();
    }

    /**
     * All license entries live in the "LocalCSHandlerPrefs" file, so renaming it would orphan
     * licenses already saved under the old name.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("LocalCSHandlerPrefs", Context.MODE_PRIVATE);
    }

    // start file MD5
    public static String getFileMD5(Context context, String ean) {
        Log.d(TAG, "getFileMD5 for ean = " + ean);
        return getFileMD5Pref(context).getString(ean, null);
    }

    public static void setFileMD5(Context context, String ean, String fileMD5) {
        Log.d(TAG, "setFileMD5 for ean = " + ean);
        getFileMD5Pref(context).edit().putString(ean, fileMD5).commit();
    }

    public static void removeFileMD5(Context context, String ean){
        Log.d(TAG, "removeFileMD5 for ean = " + ean);
        getFileMD5Pref(context).edit().remove(ean).commit();
    }

    /**
     * This is a separate file from the license store, so the same EAN key can exist in both
     * without clashing.
     */
    private static SharedPreferences getFileMD5Pref(Context context) {
        return context.getSharedPreferences("LocalCSFileMD5HandlerPrefs", Context.MODE_PRIVATE);
    }
    // end file MD5

    // start licenseMD5
    public static String getLicenseMD5(Context context, String ean) {
        Log.d(TAG, "getLicenseMD5 for ean = "+ ean);
        return getLicenseMD5Pref(context).getString(ean, null);
    }

    public static void setLicenseMD5(Context context, String ean, String licenseMD5) {
        Log.d(TAG, "setLicenseMD5 for ean = " + ean);
        getLicenseMD5Pref(context).edit().putString(ean, licenseMD5).commit();
    }

    public static void removeLicenseMD5(Context context, String ean){
        Log.d(TAG, "removeLicenseMD5 for ean = " + ean);
        getLicenseMD5Pref(context).edit().remove(ean).commit();
    }

    /**
     * Same pattern as the other stores, with its own file name keeping license MD5 values apart
     * from file and key MD5 values.
     */
    private static SharedPreferences getLicenseMD5Pref(Context context) {
        return context.getSharedPreferences("LocalCSLicenseMD5HandlerPrefs", Context.MODE_PRIVATE);
    }
    // end licenseMD5



    // start key md5
    public static String getKeyMD5(Context context, String ean) {
        Log.d(TAG, "getKeyMD5 for ean = "+ ean);
        return getKeyMD5Pref(context).getString(ean, null);
    }

    public static void setKeyMD5(Context context, String ean, String keyMD5) {
        Log.d(TAG, "setKeyMD5 for ean = " + ean);
        getKeyMD5Pref(context).edit().putString(ean, keyMD5).commit();
    }

    public static void removeKeyMD5(Context context, String ean){
        Log.d(TAG, "removeKeyMD5 for ean = " + ean);
        getKeyMD5Pref(context).edit().remove(ean).commit();
    }

    /**
     * Key MD5 values get a fourth file of their own; no method here moves or checks values across
     * stores.
     */
    private static SharedPreferences getKeyMD5Pref(Context context) {
        return context.getSharedPreferences("LocalCSKeyMD5HandlerPrefs", Context.MODE_PRIVATE);
    }
    // end key md5

}

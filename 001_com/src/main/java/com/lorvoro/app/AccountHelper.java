package com.lorvoro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import bn.ereader.app.providers.ConfigProvider;

import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The device's and account's settings that the cloud calls need: the device settings kept in the
 * device manager's registry ("com.bn.device.system.*"), the serial number and model that the
 * device is known by (worked out from the hardware once and kept there), the cloud's address and
 * environment, and the content keys (cc hashes) of the account.
 */
public final class AccountHelper {
    static final String SETTING_SERIAL_NUMBER = "com.bn.device.system.serial_number";
    static final String SETTING_MODEL = "com.bn.device.system.model";
    private static final String SETTING_ANDROID_ID = "com.bn.device.system.android_id";
    private static final String SETTING_UUID = "com.bn.device.system.uuid";
    private static final String SETTING_CHANNEL_ID = "com.bn.device.system.channel_id";

    private AccountHelper() {
    }

    /** The names of the cloud environments that a device can be pointed at. */
    public static final class Environments {
        static final String PRODUCTION = "bncs";

        private Environments() {
        }

        /** A new list each call, so the caller may add to it. */
        public static List<String> getCannedListForUI() {
            return new ArrayList<>(Arrays.asList(PRODUCTION, "bncs-b", "bncspe", "csdev", "csqa", "csqa2"));
        }
    }

    public static void saveSetting(Context context, String name, String value) {
        DeviceManagerInterface.setDMProperty(context, name, value);
    }

    public static String getAndroidId(Context context) {
        return DeviceManagerInterface.getDMProperty(context, SETTING_ANDROID_ID);
    }

    public static String getUuid(Context context) {
        return DeviceManagerInterface.getDMProperty(context, SETTING_UUID);
    }

    /**
     * The serial number that the device registers with, such as the serial prefix and a UUID on a
     * generic device; worked out on first use and kept.
     */
    public static String getSerialNumber(Context context) {
        String serial = DeviceManagerInterface.getDMProperty(context, SETTING_SERIAL_NUMBER);
        return serial != null ? serial : refigure(context, SETTING_SERIAL_NUMBER);
    }

    /** The model that the device registers with; worked out on first use and kept. */
    public static String getModel(Context context) {
        String model = DeviceManagerInterface.getDMProperty(context, SETTING_MODEL);
        return model != null ? model : refigure(context, SETTING_MODEL);
    }

    /**
     * Works the serial number or the model out from the hardware again, keeps it and gives it;
     * any other setting is left as it is and null is given.
     */
    public static String refigure(Context context, String name) {
        String value;
        if (SETTING_SERIAL_NUMBER.equals(name)) {
            value = DeviceUtils.getCurrentDevice().getSerialNumber();
        } else if (SETTING_MODEL.equals(name)) {
            value = DeviceUtils.getCurrentDevice().getNookModel();
        } else {
            return null;
        }
        saveSetting(context, name, value);
        return value;
    }

    /** The sales channel that the device was set up for, or null when none was set. */
    public static String getChannelId(Context context) {
        return DeviceManagerInterface.getDMProperty(context, SETTING_CHANNEL_ID);
    }

    /** The same as the serial number: the id that the device's files and reports carry. */
    public static String getDeviceId(Context context) {
        return getSerialNumber(context);
    }

    /** The key that device data is encrypted with for the cloud. */
    public static String getHashKey(Context context) {
        return DeviceManagerInterface.getPrivateKeyHash(context);
    }

    /** The address of the cloud service that the protocol requests go to. */
    public static String getGpbServerUrl(Context context) {
        return DeviceUtils.getCloudServiceUrl(context);
    }

    /**
     * Points the cloud calls at the named environment through the BNCLOUD_URL setting that
     * DeviceUtils.getCloudServiceUrl reads. The production environment removes the setting, so the
     * production address applies again. The setting is kept in preferences whether or not the
     * choice is to be remembered: nothing else records a chosen environment.
     */
    public static void setEnvironment(Context context, String environment, boolean rememberChoice) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (Environments.PRODUCTION.equals(environment)) {
            editor.remove("BNCLOUD_URL");
        } else {
            editor.putString("BNCLOUD_URL", "https://" + environment + ".ebookstore.example/bncloud/serviceD?version=1");
        }
        editor.apply();
    }

    /** The cloud environment of the content servers (AKAMAI_ENV), or null when none was set. */
    public static String getAkamaiEnvironment(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("AKAMAI_ENV", null);
    }

    /** Purchases are allowed in the app (1) until the cloud says otherwise. */
    public static int getDefaultPurchaseAllowType(Context context) {
        return 1;
    }

    /** True once the purchase type from the cloud has been stored. */
    public static boolean isPurchaseAllowedTypeFetchedFromCloud(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains("purchase_allow_type");
    }

    /**
     * The signed-in user's token, as sign-in stored it; null when a provisioned device has lost
     * it. A device not yet set up has no sign-in to check and gets an empty token.
     */
    public static String getAuthToken(Context context) {
        if (!AppSettingsUtils.isDeviceProvisioned(context)) {
            return "";
        }
        return DeviceManagerInterface.getDMProperty(context, "com.bn.authentication.acctmgr.user.authtoken");
    }

    /** One of the account's details that sign-in stored, by its key; null when there is none. */
    public static String getAccountData(Context context, String key) {
        return DeviceManagerInterface.getDMProperty(context, key);
    }

    /** The account's content keys, as the cloud sent them. */
    public static Vector<String> getAccounts(Context context) {
        Vector<String> hashes = new Vector<>();
        Cursor cursor = context.getContentResolver().query(ConfigProvider.CCHASH_URI, new String[] { "cchashvalue" }, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    hashes.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return hashes;
    }
}

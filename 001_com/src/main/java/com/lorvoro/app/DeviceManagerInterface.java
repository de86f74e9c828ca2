package com.lorvoro.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bn.Registry;
import com.bn.app.deviceinfo.DeviceInfo;
import com.bn.authentication.UserData;
import com.bn.nook.util.DeviceUtils;

/**
 * The device manager's properties, kept in its registry provider, and the device's identity: the
 * serial and model number that AccountHelper works out and keeps, and the private key hash that
 * the device-info library gives.
 */
public class DeviceManagerInterface {
    private static final String PASSPHRASE = "com.bn.devicemanager.passphrase";
    private static final String RETAILER = "com.bn.devicemanager.retailer";

    private DeviceManagerInterface() {
    }

    /**
     * The property's value, or null when it is not set.
     */
    public static String getDMProperty(Context context, String name) {
        Cursor cursor = context.getContentResolver().query(Registry.RegistryEntry.CONTENT_URI,
                new String[] { "value" }, "name = ?", new String[] { name }, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static void setDMProperty(Context context, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        Uri uri = Registry.RegistryEntry.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        if (resolver.update(uri, values, "name = ?", new String[] { name }) == 0) {
            resolver.insert(uri, values);
        }
    }

    /**
     * Forgets the video tokens that the device manager service keeps for a partner (only DELUXE
     * has any) when the cloud de-authorises the partner.
     */
    public static void clearPartnerTokens(Context context, String partner) {
        if ("DELUXE".equals(partner)) {
            context.getContentResolver().delete(Registry.RegistryEntry.CONTENT_URI, "name IN (?, ?)", new String[] {
                    "com.bn.authentication.acctmgr.user.voddevicetoken", "com.bn.authentication.acctmgr.user.vodusertoken" });
        }
    }

    public static String getSerialNumber(Context context) {
        return AccountHelper.getSerialNumber(context);
    }

    public static String getModelNumber(Context context) {
        return AccountHelper.getModel(context);
    }

    /** The maker of the device, as the video locker registers its platform. */
    public static String getManufacturerNook(Context context) {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * The key that device data is encrypted with for the cloud, base64 encoded.
     */
    public static String getPrivateKeyHash(Context context) {
        return DeviceInfo.getPrivateKeyHash();
    }

    /**
     * Keeps the passphrase that the cloud gave the device at registration.
     */
    public static void setPassphrase(Context context, String passphrase) {
        setDMProperty(context, PASSPHRASE, passphrase);
    }

    /**
     * The retailer the device was sold by, or null for none.
     */
    public static String getRetailerOrNull(Context context) {
        return getDMProperty(context, RETAILER);
    }

    /**
     * Deletes the signed-in user's account properties (token, ids, name, email) from the registry.
     * True when any were removed.
     */
    public static boolean removeUserAccountRelatedProperties(Context context) {
        return context.getContentResolver().delete(Registry.RegistryEntry.CONTENT_URI, "name like ?",
                new String[] { "com.bn.authentication.acctmgr.user%" }) > 0;
    }

    /**
     * The account id of the user data, or of the signed-in user as sign-in kept it when the data is
     * null. A device set up with deferred sign-in has no account: its id is 0, as its profile's is.
     */
    public static long getAccountIdOrDeferredSigninAccountId(Context context, UserData userData) {
        if (userData != null) {
            return userData.isValidAccountID() ? userData.getAccountID() : 0L;
        }
        String accountId = getDMProperty(context, "com.bn.authentication.acctmgr.user.accountid");
        try {
            return accountId != null ? Long.parseLong(accountId.trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The customer id of the user data, or of the signed-in user when the data is null; empty for
     * a device set up with deferred sign-in, which has no account.
     */
    public static String getCustomerIdOrDeferredSigninCustomerId(Context context, UserData userData) {
        String customerId = userData != null ? userData.getCustID()
                : getDMProperty(context, "com.bn.authentication.acctmgr.user.customerid");
        return customerId != null ? customerId : "";
    }

    public static String getProductSourceId(Context context) {
        return DeviceUtils.getCurrentDevice().getProductSourceId(context);
    }
}

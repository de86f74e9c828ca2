/*
 * Converts the account and device value objects into protobuf messages and produces the encrypted
 * device fields that a request sends. Each converter returns null when its input is null or lacks
 * the fields that count. Otherwise it copies over only the fields that are present.
 * encryptDeviceInfo fetches the device's private key hash and hands serial number and model to
 * DataEncryptorUtil, returning null if either step fails.
 */
package com.bn.authentication.acctmgr.requests;

import android.content.Context;

import com.bn.gpb.GpbCommons;
import com.lorvoro.app.DeviceManagerInterface;

public class GpbMessageUtil {

    /**
     * Returns null when accountInfo is null or all four fields are missing; a wrapper whose string
     * is null counts as missing. Fields are set one by one because generated protobuf setters
     * reject null. An account with only an email therefore gives a message with just the email
     * set.
     */
    public static GpbCommons.AccountV1 toAccountV1(final AccountInfo accountInfo) {
        if (isNullAccount(accountInfo)) {
            return null;
        }

        GpbCommons.AccountV1.Builder builder = GpbCommons.AccountV1.newBuilder();
        if (!isNullEmail(accountInfo.getEmail()))
            builder.setEmail(accountInfo.getEmail().toString());

        if (!isNullCustomerId(accountInfo.getCustomerId()))
            builder.setCustid(accountInfo.getCustomerId().toString());

        if (!isNullFirstName(accountInfo.getFirstName()))
            builder.setFirstName(accountInfo.getFirstName());

        if (!isNullLastName(accountInfo.getLastName()))
            builder.setLastName(accountInfo.getLastName());
        return builder.build();
    }

    /**
     * The device counts as missing only when serial number and model are both null, so a build
     * number alone still yields null. Otherwise each non-null field among the three is copied.
     */
    public static GpbCommons.DeviceV1 toDeviceV1(DeviceInfo deviceInfo) {
        if (isNullDevice(deviceInfo)) {
            return null;
        }

        GpbCommons.DeviceV1.Builder builder = GpbCommons.DeviceV1.newBuilder();
        if (!isNullSerialNumber(deviceInfo.getSerialNumber()))
            builder.setSerialNum(deviceInfo.getSerialNumber());

        if (!isNullModel(deviceInfo.getModel()))
            builder.setModel(deviceInfo.getModel());

        if (!isNullBuildNumber(deviceInfo.getBuildNumber()))
            builder.setBuildNumber(deviceInfo.getBuildNumber());


        return builder.build();
    }

    /**
     * Returns null when no key hash is available or encryption fails. deviceInfo must not be null,
     * since its serial number and model are read directly.
     */
    public static EncryptionResult encryptDeviceInfo(Context applicationContext,
                                                     DeviceInfo deviceInfo) {
        String privateKeyHash = DeviceManagerInterface.getPrivateKeyHash(applicationContext);
        if (null == privateKeyHash)
            return null;

        DataEncryptorUtil.Result encryptionResult = DataEncryptorUtil.encryptSerialModelAndRandom(deviceInfo.getSerialNumber(), deviceInfo.getModel(), privateKeyHash);
        if (null == encryptionResult)
            return null;

        // Copies the ciphertext and random number unchanged into this class's own result type.
        return new EncryptionResult(encryptionResult.getEncryption(), encryptionResult.getRandomNumber());
    }

    private static boolean isNullAccount(AccountInfo accountInfo) {
        if (null == accountInfo) {
            return true;
        }
        // True only if all four fields are missing.
        return isNullEmail(accountInfo.getEmail()) && isNullCustomerId(accountInfo.getCustomerId()) && isNullFirstName(accountInfo.getFirstName()) && isNullLastName(accountInfo.getLastName());
    }

    private static boolean isNullDevice(DeviceInfo deviceInfo) {
        if (null == deviceInfo) {
            return true;
        }
        return isNullSerialNumber(deviceInfo.getSerialNumber()) && isNullModel(deviceInfo.getModel());
    }

    private static boolean isNullEmail(Email email) {
        return null == email || null == email.toString();
    }

    private static boolean isNullCustomerId(CustomerId customerId) {
        return null == customerId || null == customerId.toString();
    }

    private static boolean isNullFirstName(String firstName) {
        return isNullString(firstName, "FirstName");
    }

    private static boolean isNullLastName(String lastName) {
        return isNullString(lastName, "LastName");
    }

    private static boolean isNullSerialNumber(String serialNumber) {
        return isNullString(serialNumber, "SerialNumber");
    }

    private static boolean isNullModel(String model) {
        return isNullString(model, "Model");
    }

    private static boolean isNullBuildNumber(String buildNumber) {
        return isNullString(buildNumber, "BuildNumber");
    }

    /**
     * Tests only for null, so an empty string counts as present.
     */
    private static boolean isNullString(String value, String tag) {
        boolean isNull = (null == value);
        return isNull;
    }

    /**
     * Same pair as DataEncryptorUtil.Result: the Base64 ciphertext and the random number in its
     * plaintext.
     */
    public static class EncryptionResult {
        private String mEncryption;
        private int mRandomNumber;

        public EncryptionResult(String encryption, int randomNumber) {
            mEncryption = encryption;
            mRandomNumber = randomNumber;
        }

        public String getEncryption() {
            return mEncryption;
        }

        public int getRandomNumber() {
            return mRandomNumber;
        }
    }
}

// Stand-in for the device-info native library (libbndeviceinfo) that 001_com's
// com.bn.app.deviceinfo.DeviceInfo loads: under Robolectric the library's functions are answered
// here. The device id and the private key hash are made once per device (random) and kept in the
// app's preferences; the model number is the device's model.
package deviceinfo;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;

@Implements(className = "com.bn.app.deviceinfo.DeviceInfo", isInAndroidSdk = false)
public class ShadowDeviceInfo {
    private static final String PREFERENCES = "deviceinfo";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The device's serial number: 16 hex digits. */
    @Implementation
    protected static String getDeviceId() {
        return kept("device_id", 8, false);
    }

    @Implementation
    protected static String getModelNumber() {
        return Build.MODEL;
    }

    /** The device's key for the data it sends the cloud: 32 bytes, Base64. */
    @Implementation
    protected static String getPrivateKeyHash() {
        return kept("private_key_hash", 32, true);
    }

    private static synchronized String kept(String key, int bytes, boolean base64) {
        SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (value == null) {
            byte[] random = new byte[bytes];
            RANDOM.nextBytes(random);
            if (base64) {
                value = Base64.encodeToString(random, Base64.NO_WRAP);
            } else {
                StringBuilder hex = new StringBuilder();
                for (byte b : random) {
                    hex.append(String.format("%02X", b));
                }
                value = hex.toString();
            }
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }
}

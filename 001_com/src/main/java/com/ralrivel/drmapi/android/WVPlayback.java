/*
 * Starts a protected media playback session. initialize reads device identifiers from Android
 * services, strips them to letters and digits, and merges them with the caller's options into a
 * new property map. It then creates a MediaPlayerSession and a PlaybackInitTask built from that
 * session and map, and starts the task. The session field also acts as a guard, so only the first
 * successful initialize call proceeds.
 */
package com.ralrivel.drmapi.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralrivel.drm.internal.PlaybackInitTask;
import com.ralrivel.drm.internal.MediaPlayerSession;
import com.ralrivel.drm.internal.WorkerTask;

import java.util.HashMap;

public class WVPlayback
{
    private MediaPlayerSession session;
    private String assetRootPath;
    private String imei;
    private String androidId;
    private String wifiMac;
    private String defaultAssetDbPath;

    /* 
     * Remove any characters that are non-alphanumeric.
     */
    private static String stripNonAlphanumeric(final String s)
    {
        if (s == null)
        {
            return "";
        }

        // Null input became "" above; otherwise, for example, "aa:bb:cc:11:22:33" becomes
        // "aabbcc112233".
        return s.replaceAll("[^a-zA-Z0-9]", "");
    }

    private void readAssetRootKey(final HashMap<String, Object> properties)
    {
        if (properties.containsKey("WVAssetRootKey"))
        {
            // The cast assumes a String value; any other type throws ClassCastException.
            this.assetRootPath = (String) properties.get("WVAssetRootKey");
        }
        else
        {
            this.assetRootPath = "/sdcard/media/";
        }
    }

    private HashMap<String, Object> buildProperties(final HashMap<String, Object> options)
    {
        // The caller's map is copied, so options stays unchanged, and the device keys put below
        // overwrite any caller entries with the same names.
        HashMap<String, Object> newProps = new HashMap<String, Object>(options);

        newProps.put("WVAndroidIDKey", this.androidId);
        newProps.put("WVIMEIKey", this.imei);
        newProps.put("WVWifiMacKey", this.wifiMac);
        newProps.put("WVHWDeviceKey", stripNonAlphanumeric(Build.DEVICE));
        newProps.put("WVHWModelKey", stripNonAlphanumeric(Build.MODEL));
        newProps.put("WVUIDKey", Integer.toString(android.os.Process.myUid()));

        // A caller-supplied database path wins; the default depends on initialize having set
        // defaultAssetDbPath first.
        if (!newProps.containsKey("WVAssetDBPathKey"))
        {
            newProps.put("WVAssetDBPathKey", this.defaultAssetDbPath);
        }

        return newProps;
    }

    public WVPlayback()
    {
    }

    public WVStatus initialize(final Context context, final HashMap<String, Object> options, final WVEventListener client)
    {
        // A session that already exists means initialize has run, so a second call returns before
        // gathering identifiers again.
        if (this.session != null)
        {
            return WVStatus.AlreadyInitialized;
        }

        /*
         * Get properties we need from Android APIs. These get sent in to the Widevine DRM
         * plugin.
         */
        this.imei = stripNonAlphanumeric(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
 
        this.androidId = stripNonAlphanumeric(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
 
        WifiManager wfman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wifiMac = stripNonAlphanumeric(wfman.getConnectionInfo().getMacAddress());

        this.defaultAssetDbPath = context.getFilesDir().getAbsolutePath();

        this.readAssetRootKey(options);

        /* Create a new session object to keep track of the state of this Widevine playback session */
        this.session = new MediaPlayerSession (client, context);
        /* Create a new task to handle initializing the Widevine playback */
        WorkerTask initTask = new PlaybackInitTask(this.session, buildProperties(options));
        if (options.containsKey("WVInitialMediaplayerConnectionTimeout")) {
            // The option is in seconds and is turned into milliseconds, so 30 becomes 30000. The
            // value must be an Integer, or the cast fails.
            int connectionTimeoutInMilliSecond = (Integer) options.get("WVInitialMediaplayerConnectionTimeout")*1000;
            this.session.setConnectionTimeout(connectionTimeoutInMilliSecond);
        }
        // The timeout is applied to the session before the task starts.
        initTask.start();
        return WVStatus.OK;
    }
}

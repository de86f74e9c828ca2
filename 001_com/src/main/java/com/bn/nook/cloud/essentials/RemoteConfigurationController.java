/*
 * Fetches a feature-configuration JSON at most once per day and stores one string value per
 * feature, chosen for this device's model, in the "remote_configuration" shared preferences. The
 * public entry point first checks and updates a stored timestamp under a lock, then starts a
 * download whose success callback filters the features by model number and replaces the stored
 * set. Values are written only after the whole JSON has been read, so a parse error leaves the
 * previous values in place.
 */
package com.bn.nook.cloud.essentials;

import android.content.Context;
import android.content.SharedPreferences;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.cloudcall.Downloader;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigurationController {
    private final static String TAG = RemoteConfigurationController.class.getSimpleName();

    private enum Stage {
        INITIAL,
        DOWNLOADING_JSON,
        DONE__FAILURE_JASON_DOWNLOAD,
        DONE__FAILURE_JASON_PROCESSING,
        DONE
    }

    private static Stage stage;

    /**
     * When a fetch is due, the preference write happens later, in the downloader's success
     * callback, not in this method.
     */
    public static void possiblyFetchRemoteConfiguration(Context context) {
        boolean shouldDownload = testAndSetDownloadCheck(context);
        if (shouldDownload) {
            Log.d(TAG, "fetch json");
            downloadJsonFile(context);
        } else {
            Log.d(TAG, "do not fetch json now");
        }
    }

    /**
     * Synchronized on the class so that the read and the write of the timestamp happen as one step
     * for concurrent callers. A missing timestamp reads as 0, so the very first call downloads.
     * The new timestamp is saved before the download starts, so a failed download is not retried
     * until another full day has passed. Example: a last check at 1,000 ms and now at 86,401,000
     * ms give a delta of exactly 86,400,000 ms, one day, which counts as due.
     */
    private static synchronized boolean testAndSetDownloadCheck(Context context) {
        boolean result = false;

        long lastDateRemoteFeatureCheck = Preferences.getLong(context, "lastDateRemoteFeatureCheck", 0);
        long currentTimeStamp = System.currentTimeMillis();

        long deltaTime = currentTimeStamp - lastDateRemoteFeatureCheck;
        if (deltaTime >= TimeUnit.DAYS.toMillis(1)) {
            result = true;
            Preferences.put(context, "lastDateRemoteFeatureCheck", currentTimeStamp);
        }

        return result;
    }

    private static void downloadJsonFile(final Context context) {
        // On download failure the outcome is only logged, and the stored values stay as they were.
        Downloader.ToJson control = new Downloader.ToJson(TAG, DeviceUtils.buildRemoteFeatureUrl(context)) {
            @Override
            protected void main_resolutionException(Exception exception) {
                stage = Stage.DONE__FAILURE_JASON_DOWNLOAD;
                Log.d(TAG, "downloadJsonFile.main_resolutionException", exception);
            }

            @Override
            protected void main_resolutionSuccess(JSONObject json) {
                processJsonObject(context, json);
            }
        };
        control.execute();
    }

    private static void processJsonObject(Context context, JSONObject json) {
        try {
            Log.d(TAG, "processJsonObject: json = " + json.toString());

            String currentModelNumber = DeviceManagerInterface.getModelNumber(context);
            JSONArray jsonFeaturesArray = json.getJSONArray("features");
            LinkedHashMap<String, String> processedValues = new LinkedHashMap<String, String>();
            for (int i = 0; i < jsonFeaturesArray.length(); i++) {
                JSONObject feature = jsonFeaturesArray.getJSONObject(i);
                String featureName = feature.getString("name");

                String valueMatchingThisModel = null;
                // When a feature has no plain "value", its "value_groups" are scanned in order and
                // the first group whose "model_regex" matches wins. String.matches needs the whole
                // model number to match, so "AB.*" matches "AB12" but "AB" does not. A feature
                // with a plain "value" applies to every model.
                boolean featureHasValue = !feature.has("value");
                if (featureHasValue) {
                    JSONArray valueGroups = feature.getJSONArray("value_groups");
                    for (int j = 0; j < valueGroups.length(); j++) {
                        JSONObject jsonValueGroup = valueGroups.getJSONObject(j);
                        String modelRegex = jsonValueGroup.getString("model_regex");
                        boolean valueGroupMatchesThisModelNumber = currentModelNumber.matches(modelRegex);
                        if (valueGroupMatchesThisModelNumber) {
                            valueMatchingThisModel = jsonValueGroup.getString("value");
                            break;
                        }
                    }
                } else {
                    valueMatchingThisModel = feature.getString("value");
                }

                // Features with no matching group are left out. A repeated feature name overwrites
                // the earlier value but keeps its first position in the map.
                if (valueMatchingThisModel != null) {
                    processedValues.put(featureName, valueMatchingThisModel);
                    Log.d(TAG, featureName + " pertinent for this model, value: " + valueMatchingThisModel);
                } else {
                    Log.d(TAG, featureName + " not pertinent for this model");
                }
            }

            SharedPreferences remoteConfigurationPrefs = context.getSharedPreferences("remote_configuration", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = remoteConfigurationPrefs.edit();
            // Clearing first makes the stored set exactly the features kept from this JSON, so a
            // feature removed on the server, or no longer matching this model, disappears locally.
            editor.clear();

            Set<String> names = processedValues.keySet();
            for (String name : names) {
                editor.putString(name, processedValues.get(name));
            }

            // commit writes synchronously and applies the clear and all puts together.
            editor.commit();

            stage = Stage.DONE;

        } catch (JSONException exception) {
            stage = Stage.DONE__FAILURE_JASON_PROCESSING;
            Log.d(TAG, "downloadPayloadFile.main_resolutionSuccess", exception);
        }
    }
}

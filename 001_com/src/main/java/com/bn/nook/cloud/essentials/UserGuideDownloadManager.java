/*
 * Keeps two guide EPUB files in the essentials directory in step with a server manifest. run()
 * starts one manifest download per guide type that is still at its initial stage. For each type,
 * the success callback reads that type's URL and version, then takes one of three paths: it
 * downloads the file, it announces an existing file that the media provider does not list, or it
 * marks the type up to date. A per-type stage map on the instance tracks progress, and the
 * "guide_version" preferences hold each downloaded file's version so that later runs can skip it.
 * Completion is announced with a GUIDE_DOWNLOAD_COMPLETED broadcast carrying the file path.
 */
package com.bn.nook.cloud.essentials;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LegalTerms;
import com.bn.os.Environment;
import com.lorvoro.cloudcall.Downloader;
import com.lorvoro.util.AndroidUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGuideDownloadManager {

    private static final String TAG = UserGuideDownloadManager.class.getSimpleName();

    private enum Stage {
        INITIAL,
        DOWNLOADING_JSON,
        DOWNLOADING_PAYLOAD,
        DONE__FAILURE_JASON_DOWNLOAD,
        DONE__FAILURE_JASON_PROCESSING,
        DONE__FAILURE_PAYLOAD_DOWNLOAD_URL,
        DONE__FAILURE_PAYLOAD_DOWNLOAD,
        DONE__UP_TO_DATE
    }

    /**
     * Each type supplies three derived names: UserGuide gives the manifest key "UserGuide", the
     * preference key "UserGuide_version" and the local file User_Guide.epub.
     */
    private enum UserGuideType {
        UserGuide("User_Guide.epub"), QuickStartGuide("Quick_Start.epub");

        private String filename;

        UserGuideType(String filename) {
            this.filename = filename;
        }

        private String getVersionPrefKey() {
            return this.name() + "_version";
        }

        private String getJsonName() {
            return this.name();
        }

        /**
         * The path is built by plain string concatenation, with no separator added between the
         * parts.
         */
        private File getLocalFile() {
            return new File(NookApplication.getMainFilePath() + Environment.DIRECTORY_ESSENTIALS + filename);
        }
    }

    /**
     * Created lazily by run() and filled only by run() and this instance's download callbacks, so
     * stages do not carry over to a new instance.
     */
    private EnumMap<UserGuideType, Stage> stagesMap;
    private Context context;

    public UserGuideDownloadManager(Context ctx) {
        context = ctx;
    }

    /**
     * Only types at INITIAL start a download, and no code path sets a stage back to INITIAL.
     * Calling run() again on the same instance therefore starts nothing for a type that is in
     * progress, finished or failed. The catch sits outside the loop, so an exception while
     * handling the first type stops the loop before the second.
     */
    public void run() {
        try {
            Log.d(TAG, "run");
            if (stagesMap == null) {
                stagesMap = new EnumMap<>(UserGuideType.class);
            }

            for (final UserGuideType type : UserGuideType.values()) {
                if (!stagesMap.containsKey(type)) {
                    stagesMap.put(type, Stage.INITIAL);
                }
                Stage stage = stagesMap.get(type);
                Log.d(TAG, "run: " + type.name() + ", stage:" + stage.name());
                if (stage == Stage.INITIAL) {
                    // The stage changes before the download starts, so a later run() skips this
                    // type even while its download is still pending.
                    stagesMap.put(type, Stage.DOWNLOADING_JSON);
                    downloadJsonFile(type);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "run", e);
        }
    }
    
    private void downloadJsonFile(final UserGuideType userGuideType) {
        Log.d(TAG, "downloadJsonFile: " + userGuideType);
        // Each type fetches the same manifest URL separately and reads only its own entry.
        Downloader.ToJson control = new Downloader.ToJson(TAG, DeviceUtils.buildRemoteDocumentManifestUrl(context)) {
            @Override
            protected void main_resolutionException(Exception exception) {
                stagesMap.put(userGuideType, Stage.DONE__FAILURE_JASON_DOWNLOAD);
                Log.d(TAG, "downloadJsonFile.main_resolutionException", exception);
            }

            @Override
            protected void main_resolutionSuccess(JSONObject json) {
                try {
                    EssentialsState essentialsState = processJsonObject(json, userGuideType);
                    boolean needToDownloadLatest = true;

                    // Download unless the local copy exists and matches the server version.
                    if (essentialsState.doesPayloadExistLocally()) {
                        if (essentialsState.isLocalVersionUpToDate()) {
                            needToDownloadLatest = false;
                        }
                    }

                    // The media provider is queried even when a download follows, though its
                    // answer matters only when the local file is current.
                    boolean needToAddOrUpdateInDB = !isEssentialInDB(essentialsState);

                    if (needToDownloadLatest) {
                        stagesMap.put(userGuideType, Stage.DOWNLOADING_PAYLOAD);
                        downloadPayloadFile(essentialsState);
                    } else if (needToAddOrUpdateInDB) {
                        Intent intent = new Intent("com.bn.nook.intent.GUIDE_DOWNLOAD_COMPLETED");
                        intent.putExtra("com.bn.nook.intent.FILE_PATH", essentialsState.userGuideType.getLocalFile().getAbsolutePath());
                        AndroidUtils.sendBroadcastForO(context, intent);
                    } else {
                        stagesMap.put(userGuideType, Stage.DONE__UP_TO_DATE);
                    }
                } catch (JSONException exception) {
                    // Reached when the manifest lacks this type's entry, its "url" or its
                    // "version".
                    stagesMap.put(userGuideType, Stage.DONE__FAILURE_JASON_PROCESSING);
                    Log.d(TAG, "downloadPayloadFile.main_resolutionSuccess", exception);
                }
            }
        };
        control.execute();
    }


    /**
     * Expects the manifest to hold one object per type name, with string fields "url" and
     * "version". The URL is a template, filled with the lowercased country of residence, the
     * lowercased current locale and the product model.
     */
    private EssentialsState processJsonObject(JSONObject json, UserGuideType userGuideType) throws JSONException {
        Log.d(TAG, "processJsonObject: json = " + json.toString());

        JSONObject jsonObject = json.getJSONObject(userGuideType.getJsonName());

        String urlFromServer = jsonObject.getString("url");
        String urlWithParamsSubstituted = LegalTerms.substituteIntoUriTemplate(urlFromServer,
                DeviceUtils.getCountryOfResidence(context).toLowerCase(),
                DeviceUtils.getCurrentLocaleAsString(context).toLowerCase(),
                DeviceUtils.getAndroidSp_ro_product_model());

        return new EssentialsState(userGuideType, jsonObject.getString("version"), urlWithParamsSubstituted);
    }

    /**
     * A non-static inner class, so its version helpers can use the outer instance's context.
     */
    private class EssentialsState {
        private UserGuideType userGuideType;

        private String serverlandVersion;
        private String downloadUrl;

        public EssentialsState(UserGuideType userGuideType, String version, String downloadUrl) {
            this.userGuideType = userGuideType;
            this.serverlandVersion = version;
            this.downloadUrl = downloadUrl;
        }

        private URL getURL() throws MalformedURLException {
            return new URL(downloadUrl);
        }

        private boolean doesPayloadExistLocally() {
            return userGuideType.getLocalFile().exists();
        }

        /**
         * Uses exact string comparison: a stored "3" matches a server "3" but not "3.0". No stored
         * version at all never counts as up to date.
         */
        private boolean isLocalVersionUpToDate() {
            String localVersion = context.getSharedPreferences("guide_version", Context.MODE_PRIVATE).
                    getString(userGuideType.getVersionPrefKey(), null);
            Log.d(TAG, "isLocalVersionUpToDate: " + userGuideType + " localVersion: " + localVersion + ", latestVersionInServerland: " + serverlandVersion);
            return ((localVersion != null) && localVersion.equals(serverlandVersion));
        }

        /**
         * Called only after a successful file download, so a stored version always refers to a
         * file that finished downloading.
         */
        private void setLocalVersionToMatchServer() {
            SharedPreferences.Editor editor = context.getSharedPreferences("guide_version", Context.MODE_PRIVATE).edit();
            editor.putString(userGuideType.getVersionPrefKey(), serverlandVersion);
            editor.commit();
        }

        @Override
        public String toString() {
            return "userGuideType=" + userGuideType + ", serverlandVersion=" + serverlandVersion + ", downloadUrl=" + downloadUrl;
        }
    }

    private void downloadPayloadFile(final EssentialsState essentialsState) {
        try {
            // The URL is parsed before the downloader is created, so a malformed URL fails at once
            // with its own stage and no file is touched.
            URL url = essentialsState.getURL();
            Downloader.ToFile control = new Downloader.ToFile(TAG, url, essentialsState.userGuideType.getLocalFile()) {
                @Override
                protected void main_resolutionException(Exception e) {
                    stagesMap.put(essentialsState.userGuideType, Stage.DONE__FAILURE_PAYLOAD_DOWNLOAD);
                    Log.d(TAG, "downloadPayloadFile.main_resolutionException: " + essentialsState.userGuideType + ": " + e.getMessage());
                }

                @Override
                protected void main_resolutionSuccess(File file) {
                    // The version is stored before the broadcast, so a receiver, or a later check,
                    // already sees the file as current.
                    essentialsState.setLocalVersionToMatchServer();
                    stagesMap.put(essentialsState.userGuideType, Stage.DONE__UP_TO_DATE);
                    Log.d(TAG, "downloadPayloadFile.main_resolutionSuccess: " + essentialsState);

                    Intent intent = new Intent("com.bn.nook.intent.GUIDE_DOWNLOAD_COMPLETED");
                    intent.putExtra("com.bn.nook.intent.FILE_PATH", file.getAbsolutePath());
                    AndroidUtils.sendBroadcastForO(context, intent);
                }
            };
            control.execute();
        } catch (MalformedURLException e) {
            Log.d(TAG, "downloadPayloadFile.main_resolutionSuccess", e);
            stagesMap.put(essentialsState.userGuideType, Stage.DONE__FAILURE_PAYLOAD_DOWNLOAD_URL);
        }
    }

    /**
     * Looks the file up by its absolute path in the media provider's "_data" column. Any matching
     * row counts as present, and a null cursor counts as absent.
     */
    private boolean isEssentialInDB(EssentialsState essentialsState) {
        boolean isInDB = false;
        String[] args = new String[1];
        args[0] = essentialsState.userGuideType.getLocalFile().getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(PeldaVexStore.Docs.Media.EXTERNAL_CONTENT_URI,
                null,
                "_data=?", args, null);
        if (cursor != null && cursor.getCount() > 0) {
            isInDB = true;
        }

        if (cursor != null) {
            cursor.close();
        }
        return isInDB;
    }

}

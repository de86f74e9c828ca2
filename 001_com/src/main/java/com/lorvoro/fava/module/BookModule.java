/*
 * Exposes book-reader actions to a caller that names a method as a string and passes a JSONArray
 * of arguments. callMethod dispatches each name to a private helper and returns that helper's
 * result as an Object. getLocale gathers the current locale, localized UI strings and a data root
 * path into one JSONObject. It chooses that path from the context of the package named by
 * Constants.PACKAGE_MAIN and from the value given to setPath. playbackAudio and stopAudio share
 * one lazily obtained AudioPlayback, which destroy releases when it exists, and setPath must be
 * called before getLocale for its value to count.
 */
package com.lorvoro.fava.module;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.core.Constants;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.fava.exception.FavaException;
import com.lorvoro.fava.utils.AudioPlayback;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookModule implements IModule {
    private String TAG = BookModule.class.getSimpleName();
    private Context context;
    /**
     * Stays null until the first playAudio or stopAudio call obtains it, which is why destroy
     * checks for null.
     */
    private AudioPlayback audioPlayback;

    /**
     * Set only through setPath; getLocale reads it solely to test for the substring
     * adaptivestoragesupport.
     */
    private String mPath;

    public BookModule(Context context) {
        this.context = context;
    }

    public void destroy() {
        if (audioPlayback != null) {
            audioPlayback.destroy();
        }
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    /**
     * Names are matched exactly and case-sensitively, and any other name throws. Only playAudio
     * reads parameters, taking index 0 as a file path, so an empty array makes getString throw a
     * JSONException.
     */
    public Object callMethod(String functionName, JSONArray parameters) throws Exception {
        if (functionName.equals("goToLibrary")) {
            return goToLibrary();
        } else if (functionName.equals("isMicSupported")) {
            // Answered with a constant true, without querying the device.
            return true;
        } else if (functionName.equals("openGallery")) {
            return openGallery();
        }else if (functionName.equals("getLocale")) {
            return getLocale();
        } else if (functionName.equals("playAudio")) {
            return playbackAudio(parameters.getString(0));
        } else if (functionName.equals("stopAudio")) {
            return stopAudio();
        } else {
            throw new Exception("Invalid method name " + functionName);
        }
    }

    private boolean goToLibrary() {
        CommonLaunchUtils.launchLibrary(context, "KIDS");
        return true;
    }

    private JSONObject getLocale() throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject strings = new JSONObject();

        Context nookAppContext = null;
        try {
            // If that package cannot be found, the exception is only logged and nookAppContext
            // stays null, which later selects the fallback data path.
            nookAppContext = context.createPackageContext(Constants.PACKAGE_MAIN, Context.CONTEXT_INCLUDE_CODE|Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getLocale", e);
        }

        Log.d(TAG, "getLocale: nookAppContext = " + nookAppContext);

        result.put("locale", getLocaleAsString());

        strings.put("loading", context.getString(R.string.loading));
        // Unlike the other entries, this label is a fixed English string rather than a resource
        // lookup, so it does not change with the locale.
        strings.put("menu_readtome", "Read to me");
        strings.put("menu_readbymyself", context.getString(R.string.menu_readbymyself));
        strings.put("menu_record", context.getString(R.string.menu_record));
        strings.put("menu_readandplay", context.getString(R.string.menu_readandplay));
        strings.put("menu_done", context.getString(R.string.menu_done));
        strings.put("menu_buynow", context.getString(R.string.menu_buynow));
        strings.put("menu_readagain", context.getString(R.string.menu_readagain));
        strings.put("menu_gotolibrary", context.getString(R.string.menu_gotolibrary));
        strings.put("icn_move", context.getString(R.string.icn_move));
        strings.put("icn_done", context.getString(R.string.icn_done));
        strings.put("icn_play", context.getString(R.string.icn_play));
        strings.put("icn_pause", context.getString(R.string.icn_pause));
        strings.put("icn_record", context.getString(R.string.icn_record));
        strings.put("icn_re_record", context.getString(R.string.icn_re_record));
        strings.put("icn_stop", context.getString(R.string.icn_stop));
        strings.put("library", context.getString(R.string.library));
        strings.put("activity_bubble", context.getString(R.string.activity_bubble));
        strings.put("record_page_again", context.getString(R.string.record_page_again));
        strings.put("btn_yes", context.getString(R.string.btn_yes));
        strings.put("btn_no", context.getString(R.string.btn_no));
        strings.put("btn_ok", context.getString(R.string.btn_ok));
        strings.put("menu_edit", context.getString(R.string.menu_edit));
        strings.put("menu_edit_done", context.getString(R.string.menu_edit_done));
        strings.put("btn_avatar_edit", context.getString(R.string.btn_avatar_edit));
        strings.put("menu_my_recordings", context.getString(R.string.menu_my_recordings));
        strings.put("choose_a_picture", context.getString(R.string.choose_a_picture));
        strings.put("btn_save", context.getString(R.string.btn_save));
        strings.put("btn_cancel", context.getString(R.string.btn_cancel));
        strings.put("my_recording", context.getString(R.string.my_recording));
        strings.put("name_your_recording", context.getString(R.string.name_your_recording));
        strings.put("edit_recording", context.getString(R.string.edit_recording));
        strings.put("change_picture", context.getString(R.string.change_picture));
        strings.put("change_name", context.getString(R.string.change_name));
        strings.put("delete_recording", context.getString(R.string.delete_recording));
        strings.put("confirm_delete_recording", context.getString(R.string.confirm_delete_recording));

        // There are three cases. With no package context, the resource string android_root_path is
        // used. A path containing adaptivestoragesupport gives the external SD card path from
        // LaunchUtils. Otherwise the package's private files directory is used, which is also what
        // a null or empty mPath gets.
        String dataPath;
        if (nookAppContext == null) {
            dataPath = context.getString(R.string.android_root_path);
        } else {
            if(!TextUtils.isEmpty(mPath) && mPath.contains("adaptivestoragesupport")) {
                dataPath = LaunchUtils.getExternalSDCardPath(nookAppContext);
            } else {
                dataPath = nookAppContext.getFilesDir().getAbsolutePath();
            }
            Log.i(TAG, "getLocale: android_root_path = " + dataPath);
        }
        strings.put("android_root_path", dataPath);
        strings.put("config_path", context.getString(R.string.config_path));

        result.put("strings", strings);

        Log.d(TAG, "Locale retrieved; returning...");

        return result;
    }

    private boolean playbackAudio(String file) throws FavaException {
        // The path is wrapped as a file Uri, and no existence check is made here.
        Uri audioUri = Uri.fromFile(new File(file));

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // These parameter strings are handed to AudioManager before playback starts; stopAudio
        // sends the matching trumedia_enable=0 string.
        audioManager.setParameters("srs_cfg:trumedia_enable=1");
        audioManager.setParameters("srs_cfg:trumedia_preset=0");

        if (audioPlayback == null) {
            this.audioPlayback = AudioPlayback.getInstance();
        }
        try {
            this.audioPlayback.startPlayer(audioUri, true, context);
        } catch (IOException e) {
            // Only IOException is converted into a FavaException with a localized title and
            // message; other exceptions from startPlayer propagate unchanged.
            throw new FavaException(
                    context.getString(R.string.playbackErrorTitle),
                    context.getString(R.string.playbackStartError)
            );
        }
        return true;
    }

    private boolean stopAudio() throws FavaException {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setParameters("srs_cfg:trumedia_enable=0");
        // Obtained here as well, so stopping works even when nothing was played through this
        // module.
        if (audioPlayback == null) {
            this.audioPlayback = AudioPlayback.getInstance();
        }
        audioPlayback.stopPlayer();
        return true;
    }

    private String getLocaleAsString() {
        // Configuration.locale.toString joins language and country with an underscore, for example
        // en_US, or gives just en when no country is set.
        return context.getResources().getConfiguration().locale.toString();
    }

    private Message openGallery() {
        // Returns an unsent Message whose what field is 3 and whose target Handler is null;
        // whoever receives the return value decides what it triggers.
        final Message msg = Message.obtain(null, 3);

        return msg;
    }
}

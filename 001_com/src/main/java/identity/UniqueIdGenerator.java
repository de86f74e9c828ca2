package identity;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * The installation's own id: made once, kept in a file in the id folder under the app's files, and
 * copied to the "uuid_serial" preference and the device settings that DeviceUtils reads
 */
public final class UniqueIdGenerator {
    /**
     * The id folder under the main context's files folder, which NookApplication.getMainFilePath() names
     */
    public static final String FOLDER = "/ids";
    private static final String FILE_NAME = "uuid";
    private static final String TAG = "UniqueIdGenerator";

    private UniqueIdGenerator() {
    }

    /**
     * The stored id, or a new one when there is none yet
     */
    public static synchronized String generate() {
        Context context = NookApplication.getMainContext();
        // The application starts this on a thread before it sets the main file path
        File file = new File(context.getFilesDir().getAbsolutePath() + FOLDER, FILE_NAME);
        String uuid = null;
        try {
            if (file.exists()) {
                uuid = IOUtils.readFile(file.getPath()).trim();
            }
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                file.getParentFile().mkdirs();
                IOUtils.writeFile(file.getPath(), false, uuid);
            }
        } catch (IOException e) {
            Log.e(TAG, "generate", e);
            if (TextUtils.isEmpty(uuid)) {
                return null;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uuid_serial", uuid).apply();
        DeviceUtils.saveUuidToDb(context, uuid);
        return uuid;
    }
}

package app.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.bn.nook.model.preferences.ConfigsAdapter;

/**
 * The app's settings store: values by name, optionally for one user (id) and domain, kept where
 * com.bn.nook.model.preferences.Preferences keeps them (ConfigsAdapter), with the upgrade state
 * (flag, migration state and progress) that an app update sets in one preferences file.
 */
public final class UpgradePrefs {
    private static final String FILE = "nook_settings";

    private UpgradePrefs() {
    }

    public static String getPreferencesName(Context context) {
        return FILE;
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setUpgradeFlag(Context context, String preferencesName, int flag) {
        prefs(context, preferencesName).edit().putInt("upgrade_flag", flag).apply();
    }

    public static void setMigrationState(Context context, String preferencesName, int state) {
        prefs(context, preferencesName).edit().putInt("migration_state", state).apply();
    }

    public static void setMigrationProgress(Context context, String preferencesName, int progress) {
        prefs(context, preferencesName).edit().putInt("migration_progress", progress).apply();
    }

    /**
     * Finishes the settings upgrade that an app update left pending: its flag is cleared and the
     * migration marked complete.
     */
    public static void runUpgrade(Context context) {
        SharedPreferences prefs = prefs(context, getPreferencesName(context));
        if (prefs.getInt("upgrade_flag", 0) != 0) {
            prefs.edit().putInt("upgrade_flag", 0).putInt("migration_progress", 100).apply();
        }
    }

    /**
     * Writes what is pending to storage now, as the app goes to the background
     */
    public static void save(Context context) {
        prefs(context, getPreferencesName(context)).edit().commit();
    }

    public static boolean hasValue(ContentResolver resolver, String name, String id, String domain) {
        return ConfigsAdapter.containsSetting(resolver, name, id, domain);
    }

    public static String getValue(ContentResolver resolver, String name) {
        return ConfigsAdapter.getSetting(resolver, name);
    }

    public static String getValueForUser(ContentResolver resolver, String name, String id, String domain) {
        return ConfigsAdapter.getSetting(resolver, name, id, domain);
    }

    public static void insertValue(ContentResolver resolver, String name, String value, String id, String domain) {
        ConfigsAdapter.addSetting(resolver, name, value, id, domain);
    }

    public static void updateValue(ContentResolver resolver, String name, String value, String id, String domain) {
        ConfigsAdapter.updateSetting(resolver, name, value, id, domain);
    }
}

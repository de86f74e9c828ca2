/*
 * Copies each entry that SharedPreferences.getAll returns from one preferences file into another,
 * choosing the typed put method by the value's runtime class, so each type comes back unchanged.
 */
package prefs;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Copies every entry of one preferences file into another, keeping each value's type.
 */
public final class PreferenceMigrator {
    private PreferenceMigrator() {
    }

    /**
     * Keys already in the destination but absent from the source stay as they are, since the
     * editor is never cleared; shared keys take the source's value.
     */
    public static void migrate(SharedPreferences from, SharedPreferences to) {
        SharedPreferences.Editor editor = to.edit();
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            }
        }
        // One apply saves every copied entry together, writing to disk asynchronously.
        editor.apply();
    }
}

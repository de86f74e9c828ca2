package notes;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.model.UserPreferences;

/**
 * The reader's settings of the open book with those of its notes: whether notes and highlights
 * show, and the margin mode. The margin mode and the notes flag are kept in the app's preferences.
 */
public class NotesSettings extends UserPreferences {
    private static final String KEY_SHOW_NOTES = "reader_show_notes";
    private static final String KEY_MARGIN_MODE = "reader_margin_mode";

    private final SharedPreferences prefs;
    private int marginMode;

    public NotesSettings(ReaderActivity activity) {
        super(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        marginMode = prefs.getInt(KEY_MARGIN_MODE, 0);
    }

    public boolean isShowNotes() {
        return prefs.getBoolean(KEY_SHOW_NOTES, true);
    }

    public void setShowNotes(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_NOTES, show).apply();
    }

    /** True when all notes are listed, not only the notes of the open chapter. */
    public boolean isShowAll() {
        return isShowNotes();
    }

    public int getMarginMode() {
        return marginMode;
    }

    public void setMarginMode(int mode) {
        marginMode = mode;
    }

    public void saveMarginMode(int mode) {
        marginMode = mode;
        prefs.edit().putInt(KEY_MARGIN_MODE, mode).apply();
    }

    public boolean isHighlightsShown() {
        return isShowHighlightsSetting();
    }
}

package fonts;

import android.content.Context;
import android.graphics.Typeface;

import com.bn.nook.cloud.iface.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The reading fonts that the app carries in its assets' fonts folder, loaded once by file name.
 */
public final class FontLoader {
    private static final Map<String, Typeface> sFonts = new HashMap<>();

    private FontLoader() {
    }

    /** Loads the fonts before a screen that shows them is built. */
    public static void load(Context context) {
        init(context);
    }

    public static synchronized void init(Context context) {
        if (!sFonts.isEmpty()) {
            return;
        }
        try {
            String[] names = context.getAssets().list("fonts");
            for (String name : names != null ? names : new String[0]) {
                sFonts.put(name, Typeface.createFromAsset(context.getAssets(), "fonts/" + name));
            }
        } catch (IOException | RuntimeException e) {
            Log.w("FontLoader", "fonts not loaded: " + e);
        }
    }

    /**
     * The loaded font whose file name starts with the family name (case, spaces and underscores
     * aside), else the default typeface, in the given style.
     */
    public static synchronized Typeface loadFont(String family, int style) {
        String key = family.replace(" ", "").replace("_", "").toLowerCase(java.util.Locale.ROOT);
        for (Map.Entry<String, Typeface> font : sFonts.entrySet()) {
            if (font.getKey().replace("_", "").toLowerCase(java.util.Locale.ROOT).startsWith(key)) {
                return Typeface.create(font.getValue(), style);
            }
        }
        return Typeface.defaultFromStyle(style);
    }

    /**
     * With scaling off, the screen's text keeps its own sizes whatever the system's font size
     * setting: the activity's resources take a font scale of 1.
     */
    public static void setFontScaling(Context context, boolean enabled) {
        android.content.res.Resources resources = context.getResources();
        android.content.res.Configuration configuration = resources.getConfiguration();
        if (!enabled && configuration.fontScale != 1f) {
            configuration.fontScale = 1f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}

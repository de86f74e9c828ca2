package prompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;

/**
 * The reader's feature prompt: a notice that the reader's device features are on, shown once, the
 * first time the reader asks for it; later calls show nothing.
 */
public final class FeaturePrompt {
    private static final String PREFS = "feature_prompt";
    private static final String KEY_SHOWN = "feature_prompt_shown";

    private FeaturePrompt() {
    }

    public static void show() {
        Context context = NookApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_SHOWN, false)) {
            return;
        }
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        Toast.makeText(context, R.string.feature_prompt, Toast.LENGTH_LONG).show();
    }
}

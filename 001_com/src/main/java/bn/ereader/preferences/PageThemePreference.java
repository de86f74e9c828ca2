/*
 * A preference row that opens a page-theme dialog on click and shows the stored theme's name as
 * its summary. The summary is the label at the index stored under "theme". The dialog gets a
 * dismiss listener built with this preference.
 */
package bn.ereader.preferences;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lorvoro.app.lib.R;
import bn.ereader.dialogs.PageThemeDialog;
import bn.ereader.util.Preferences;

public class PageThemePreference extends Preference {
	public static final String[] labels = { "Day", "Night", "Sepia", "Butter" };
	
	public PageThemePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference);
		updateSummary();
	}
	
	@Override protected void onClick() {
		Dialog dialog = new PageThemeDialog(getContext());
		dialog.setOnDismissListener(new PageThemeDismissListener(this));
		dialog.show();
	}

	/**
	 * Package-visible, so classes in this package can refresh the summary; the constructor calls
	 * it to set the first value.
	 */
	final void updateSummary() {
		int position = Preferences.getInstance(getContext()).getInt("theme", Preferences.THEME_DEFAULT);
		// Stored 2 shows "Sepia"; an index of 4 or more shows "Error".
		if(position < labels.length) {
			setSummary(labels[position]);
		} else {
			setSummary("Error");
		}
	}
}

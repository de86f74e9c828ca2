/*
 * A preference row that opens a margin dialog on click and summarises the stored margin. The
 * summary is the label at the index stored under "margin". The dialog gets a dismiss listener
 * built with this preference.
 */
package bn.ereader.preferences;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lorvoro.app.lib.R;
import bn.ereader.dialogs.MarginDialog;
import bn.ereader.util.Preferences;

public class MarginPreference extends Preference {
	public static final String[] labels = { "Small", "Medium", "Large", "Extra-Large" };
	
	public MarginPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference);
		updateSummary();
	}
	
	@Override protected void onClick() {
		Dialog dialog = new MarginDialog(getContext());
		dialog.setOnDismissListener(new MarginDismissListener(this));
		dialog.show();
	}

	/**
	 * Package-visible, so classes in this package can refresh the summary; the constructor calls
	 * it to set the first value.
	 */
	final void updateSummary() {
		int position = Preferences.getInstance(getContext()).getInt("margin", Preferences.MARGIN_DEFAULT);
		// Stored 2 shows "Large"; any index of 4 or more shows "Error".
		if(position < labels.length) {
			setSummary(labels[position]);
		} else {
			setSummary("Error");
		}
	}
}

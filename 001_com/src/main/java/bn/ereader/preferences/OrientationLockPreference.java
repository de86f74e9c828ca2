/*
 * A preference row that opens an orientation-lock dialog on click and summarises the stored
 * choice. The summary labels come from a string-array resource, indexed by the int stored under
 * "orientation", which defaults to 0.
 */
package bn.ereader.preferences;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lorvoro.app.lib.R;
import bn.ereader.dialogs.OrientationLockDialog;
import bn.ereader.util.Preferences;

public class OrientationLockPreference extends Preference {
	
	public OrientationLockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// this is NOT a CheckBoxPreference
		setWidgetLayoutResource(R.layout.preference);
		// The constructor sets the summary once; the dialog's dismiss listener is built with this
		// preference.
		updateSummary();
	}
	
	@Override protected void onClick() {
		Dialog dialog = new OrientationLockDialog(getContext());
		dialog.setOnDismissListener(new OrientationLockDismissListener(this));
		dialog.show();
	}

	final void updateSummary() {
		int position = Preferences.getInstance(getContext()).getInt("orientation", 0);
		// The labels are loaded again on every call, so the resource array decides both the text
		// and the valid range.
		String labels[] = getContext().getResources().getStringArray(R.array.orientation_listtext_array); 
		// An index at or past the array length shows "Error" instead of throwing.
		if(position < labels.length) {
			setSummary(labels[position]);
		} else {
			setSummary("Error");
		}
	}
}

/*
 * A check box preference whose XML key and default value name static fields of Preferences rather
 * than holding literal values. At construction the field named by android:key is read
 * reflectively, and its string form becomes the key. The field named by android:defaultValue, when
 * present, supplies the default. The title is also allowed to wrap over several lines.
 */
package bn.ereader.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import bn.ereader.util.Preferences;

public class BnCheckBoxPreference extends CheckBoxPreference {  
	
	public BnCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		readKeyAttributes(attrs);
	}

	public BnCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readKeyAttributes(attrs);
	}
	
	private void readKeyAttributes(AttributeSet attrs){
		// Raw attribute values are read from the android namespace only when the XML gave a key.
		if(hasKey()) {
			String key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
			String defVal = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
			try {
			    // get(null) needs a static field. If any listed exception occurs, its stack trace
			    // is printed and the key set from XML stays in place.
			    setKey(Preferences.class.getDeclaredField(key).get(null).toString());
			    if (defVal != null) {
			        setDefaultValue(Preferences.class.getDeclaredField(defVal).get(null));
			    }
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}
	
    @Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
    	// Set multi line text
		TextView titleView = ((TextView)view.findViewById(android.R.id.title));
		if(titleView != null) {
			// Turning off single-line mode and ellipsizing lets long titles show in full.
			titleView.setSingleLine(false);
			titleView.setEllipsize(null);
		}
	}



	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return super.onGetDefaultValue(a, index);
	}
}

/*
 * Shows a preference screen loaded from an XML resource and saves each checkbox click through a
 * Preferences object. When the launching intent carries a "prodtype" extra equal to "newspaper"
 * (any case), the publisher checkbox is forced on and locked, and the static newspaperMode flag is
 * set. Whenever the publisher checkbox is checked, the theme and justification settings are
 * disabled, both on create and on each click. The Preferences instance is fetched in onResume, so
 * checkbox clicks depend on onResume having run before them.
 */
package bn.ereader.app.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.lorvoro.app.lib.R;
import bn.ereader.preferences.BnCheckBoxPreference;
import bn.ereader.util.AppUtils;
import bn.ereader.util.Preferences;

public class NookPreferencesActivity extends PreferenceActivity {

	private Preferences preferences;
	/**
	 * Set to true when the screen is opened for a newspaper; nothing in this class sets it back to
	 * false, so it stays true for later openings in the same process.
	 */
	static public boolean newspaperMode = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		Bundle extras = getIntent().getExtras();
		
		setSettingsEnabled(true);
		
		BnCheckBoxPreference publisherTypeCheckBox = (BnCheckBoxPreference)findPreference("publisherSettingsKey");
		// Each step guards the next: the extras must exist, contain the key and hold a non-null
		// string before the case-insensitive comparison runs.
		if (extras != null && extras.containsKey("prodtype") && extras.getString("prodtype") != null && extras.getString("prodtype").equalsIgnoreCase("newspaper")) {
			publisherTypeCheckBox.setChecked(true);
			newspaperMode = true;
			publisherTypeCheckBox.setEnabled(false);
		}
		
		// The checked state, whether it was forced above or restored from saved preferences,
		// decides whether theme and justification can be changed.
		if (publisherTypeCheckBox != null && publisherTypeCheckBox.isChecked()) {
			setSettingsEnabled(false);
		} else {

			setSettingsEnabled(true);
		}

		// When AppUtils reports fullscreen as locked, the fullscreen checkbox is still shown but
		// cannot be toggled.
		if(AppUtils.fullscreenLocked)
			((BnCheckBoxPreference)findPreference("fullscreen")).setEnabled(false);
		
		if(AppUtils.isTwoPageUnsupported(NookPreferencesActivity.this)){
			
			PreferenceCategory pageSettings = (PreferenceCategory)findPreference("page_settings");
			
			if(pageSettings != null && pageSettings.getPreferenceCount() > 0){
				for(int i=0; i<pageSettings.getPreferenceCount(); i++){
					Preference pref = (Preference)pageSettings.getPreference(i);
					// Only entries with a non-null title have their key compared, so an untitled
					// "twopage" entry would stay on screen.
					if(pref.getTitle() != null){
						if (pref.getKey().toString().equals("twopage")){
							
							pageSettings.removePreference(pref);
						}
					}
				}
			}
		}
		
		
		
	}
	
	@Override
	public void onResume(){
		// Fetched here rather than in onCreate; onPreferenceTreeClick writes through this field.
		this.preferences = Preferences.getInstance(getApplicationContext());
		super.onResume();
		
	}
	
	/**
	 * Saves the value of a clicked checkbox preference.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		String key = preference.getKey();
		// Entries without a key are passed straight to the framework and nothing is saved.
		if (key == null) {

			return super.onPreferenceTreeClick(preferenceScreen, preference);	
		}
		if (preference instanceof BnCheckBoxPreference) {
			BnCheckBoxPreference checkBox  = ((BnCheckBoxPreference)preference);

			// The enabled state is the inverse of the checkbox: checked disables theme and
			// justification, unchecked enables them.
			if (key.equals("publisherSettingsKey")) {
				if (checkBox.isChecked()) {
					setSettingsEnabled(false);
				} else
					setSettingsEnabled(true);

				preferences.write("publisherSettingsKey", checkBox.isChecked());
				
			} else if (key.equals("pageTurnAnimated")) {
				preferences.write("pageTurnAnimated", checkBox.isChecked());
				
			} else if (key.equals("fullscreen")) {
				preferences.write("fullscreen", checkBox.isChecked());
				
				
			} else if (key.equals("twopage")) {
				preferences.write("twopage", checkBox.isChecked());
				
			
			} else if (key.equals("justified")) {
				preferences.write("justified", checkBox.isChecked());
			
			} else if(key.equals("deleteEpubOnArchive")){
				preferences.write("deleteEpubOnArchive", checkBox.isChecked());
			
			} else if(key.equals("showArchiveWarningKey")){
				preferences.write("showArchiveWarningKey", checkBox.isChecked());
			
			} else if(key.equals("downloadWiFiOnly")){
				preferences.write("downloadWiFiOnly", checkBox.isChecked());
			
			}  else {
				// Any checkbox key not listed above throws, so each new checkbox added to the XML
				// needs its own branch here.
				throw new IllegalArgumentException("NookPreferencesActivity: Sepecific code must be written to save checkbox preferences");
			
			} 
	
		} 
			
		// Default handling still runs after saving, including for entries that are not checkboxes.
		return super.onPreferenceTreeClick(preferenceScreen, preference);


	}
	
	/**
	 * Both keys must exist in the preference XML, because findPreference returns null for a
	 * missing key and the call on it would then throw.
	 */
	private void setSettingsEnabled(boolean enabled) {
		
		findPreference("THEME_KEY").setEnabled(enabled);
		findPreference("justified").setEnabled(enabled);
		
		
	}
	
}

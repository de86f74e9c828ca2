/*
 * Shows the reading-settings screen for the current profile and keeps each row's toggle or summary
 * in step with the per-profile values stored in Preferences. onCreate inflates the layout, hands
 * the window to the Settings helper and gives each row a click listener. When the launching
 * intent's "prodtype" extra is "newspaper", it also locks the publisher-defaults toggle on and
 * hides the theme and justification rows. Each update method reads one preference with the current
 * profile id and rewrites one row. updateAll runs them all and then refreshes Settings, on every
 * resume and after deferred sign-in is cleared. The three broadcast receivers report to Settings
 * and are registered only between onResume and onPause.
 */
package bn.ereader.app.ui;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.bookAccess.FontConfig;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.receivers.DownloadProgressUpdatedReceiver;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.receivers.LockerSyncReceiver;
import bn.ereader.util.AppUtils;
import bn.ereader.util.Preferences;

import com.bn.nook.reader.commonui.ReaderCommonUIConstants;

public class SettingsActivity extends BnBaseActivity {
    /**
     * Shared helper that gets the window in onCreate, gets the first chance at back presses and is
     * the listener of all three receivers.
     */
    Settings settings;
    
    private final LockerSyncReceiver lockerSyncReceiver;
    private final DownloadProgressUpdatedReceiver downloadProgressReceiver;
    private final EpubDownloadedReceiver epubDownloadedReceiver;
    
    /**
     * Set only in onCreate for newspaper content, and only when the toggle exists;
     * updatePublisherToggle reads it so a later refresh keeps the locked-on state instead of the
     * stored preference.
     */
    private boolean isNewspaper;
    
    /**
     * The receivers are created once and kept in final fields, so onPause unregisters exactly the
     * instances onResume registered.
     */
    public SettingsActivity() {
        this.settings = new Settings();

        this.lockerSyncReceiver = new LockerSyncReceiver();
        this.downloadProgressReceiver = new DownloadProgressUpdatedReceiver();
        this.epubDownloadedReceiver = new EpubDownloadedReceiver();
    }

    @Override
    protected final void clearDeferredSignIn() {
        super.clearDeferredSignIn();
        // Refreshes every row after the base class has done its clearing, so the screen shows the
        // values Preferences return afterward.
        updateAll();
    }
    
    
    private void updateAll()
    {
    	updatePublisherToggle();
        updatePageThemeSummary();
	      updateMarginsSummary();
	      updateLineSpacingSummary();
	      updateJustificationToggle();
	      
	      // Runs after the rows are updated.
	      this.settings.refresh();
	      
    }
    

    final void updatePublisherToggle()
    {
    	ToggleButton localToggleButton = (ToggleButton)findViewById(R.id.settings_publisher_defaults_toggle);
    	if (localToggleButton == null) 
    		return;
    	
    	// A newspaper always counts as using publisher defaults; otherwise the stored flag is
    	// used, false when it was never saved.
    	boolean isPublisherDefault = this.isNewspaper || Preferences.getBoolean("publisherSettingsKey", false, ProfileAdapter.getCurrentProfileId(), null);
    	
    	localToggleButton.setChecked(isPublisherDefault);
    	
    	View localView1 = findViewById(R.id.settings_justification_row);
    	// With publisher defaults on, the justification and page theme overrides are hidden; with
    	// them off, both rows show.
    	localView1.setVisibility(isPublisherDefault ? View.GONE : View.VISIBLE);
    	View localView2 = findViewById(R.id.settings_page_theme_row);
    	localView2.setVisibility(!isPublisherDefault ? View.VISIBLE : View.GONE);
    }

    final void updatePageThemeSummary()
    {
    	TextView localTextView = (TextView)findViewById(R.id.preferences_pageTheme_summary);
	    if (localTextView == null) 
	      return;
	    
	    long profileId = ProfileAdapter.getCurrentProfileId();
	    // The stored theme is shifted up by one before it is compared with UI_THEME_ARRAY and used
	    // as a THEME_MAP key, so a stored THEME_DEFAULT is looked up as THEME_DEFAULT + 1.
	    int currentTheme = Preferences.getInt("theme", Preferences.THEME_DEFAULT, profileId, null) + 1;
	    
	    boolean isAvailableTheme = false;
	    
	    for (Integer theme : Preferences.UI_THEME_ARRAY)
	    {
	    	if (theme.intValue() != currentTheme) 
	    		continue;
	    	isAvailableTheme = true;
	    	break;
	    }
	    
	    // A stored theme missing from UI_THEME_ARRAY is shown as the default theme's label.
	    if (!isAvailableTheme) 
	    	currentTheme = Preferences.THEME_DEFAULT + 1;
	    	
	    ReaderCommonUIConstants.Theme localTheme = (ReaderCommonUIConstants.Theme)ReaderCommonUIConstants.THEME_MAP.get(Integer.valueOf(currentTheme));
	    String localTheme2 = EReaderApp.appContext.getString(localTheme.labelR);
	    localTextView.setText(localTheme2);
    }
    
    final void updateMarginsSummary()
    {
    	long profileId = ProfileAdapter.getCurrentProfileId();
    	FontConfig localFontConfig = FontConfig.forSizeType(EReaderApp.getSizeType());
	    int[][] arrayOfMargins = localFontConfig.getMargins();
	    
	    
	    // Each side is read on its own, with its default taken from row MARGIN_DEFAULT_INDEX of
	    // the size type's margin table (columns top, bottom, left, right). The four values are
	    // then matched as a set against the table rows.
	    int[] arrayOfCurrentMargin = { Preferences.getInt("marginTop", arrayOfMargins[Preferences.MARGIN_DEFAULT_INDEX][0], profileId, null),
	                                      Preferences.getInt("marginBottom", arrayOfMargins[Preferences.MARGIN_DEFAULT_INDEX][1], profileId, null), 
	                                      Preferences.getInt("marginLeft", arrayOfMargins[Preferences.MARGIN_DEFAULT_INDEX][2], profileId, null), 
	                                      Preferences.getInt("marginRight", arrayOfMargins[Preferences.MARGIN_DEFAULT_INDEX][3], profileId, null) };

	    int marginIndex = AppUtils.indexOfMargins(arrayOfMargins, arrayOfCurrentMargin, Preferences.MARGIN_DEFAULT_INDEX);
	    
	    TextView marginSummaryView = (TextView)findViewById(R.id.settings_margins_summary);
	    if (marginSummaryView == null) 
	      return;
	    
	    String marginSummary = null;
	    // The matched row index picks a label from Settings.fontSizeOptions. An index at or past
	    // its length leaves the summary null, so the error string is shown.
	    if (marginIndex < Settings.fontSizeOptions.length) 
	    {
	    	Resources localResources = getResources();
	        int i5 = Settings.fontSizeOptions[marginIndex].intValue();
	        marginSummary = localResources.getString(i5);
	    }
	    
	    if (marginSummary == null) 
	    	marginSummary = getResources().getString(R.string.error);
	    
	    marginSummaryView.setText(marginSummary);
    }
    
    final void updateLineSpacingSummary()
    {
    	FontConfig fontConfig = FontConfig.forSizeType(EReaderApp.getSizeType());
	    int[] arrayOfSpacingOptions = fontConfig.getLineSpacings();
	    // Despite its name, this holds a spacing value, not an index: its default is the option
	    // value at LINE_SPACING_DEFAULT_INDEX. indexOfValue turns it into a position in the
	    // options array.
	    int lineSpacingIndex = Preferences.getInt("lineSpacing", arrayOfSpacingOptions[Preferences.LINE_SPACING_DEFAULT_INDEX], ProfileAdapter.getCurrentProfileId(), null);
	    
	    int spacingIndex = AppUtils.indexOfValue(arrayOfSpacingOptions, lineSpacingIndex, Preferences.LINE_SPACING_DEFAULT_INDEX);
	    
	    TextView lineSpacingSummaryView = (TextView)findViewById(R.id.settings_line_spacing_summary);
	    String lineSpacingSummary = null;
	    if (lineSpacingSummaryView == null) 
	    	return;
	    
	    // Line spacing labels come from fontSizeLabels, a separate table from the fontSizeOptions
	    // used for margins.
	    if (spacingIndex < Settings.fontSizeLabels.length) {
	    	Resources localResources = getResources();
	    	int i5 = Settings.fontSizeLabels[spacingIndex].intValue();
	    	lineSpacingSummary = localResources.getString(i5);
	    }
	    if (lineSpacingSummary == null)
	    	lineSpacingSummary = getResources().getString(R.string.error);

	    lineSpacingSummaryView.setText(lineSpacingSummary);
    }
    
    final void updateJustificationToggle()
    {
    	ToggleButton justificationToggleButton = (ToggleButton)findViewById(R.id.settings_justification_toggle);
    	if (justificationToggleButton == null)
    		return;
    	
    	// Falls back to JUSTIFIED_DEFAULT when the profile never saved a choice.
    	boolean isJustified = Preferences.getBoolean("justified", Preferences.JUSTIFIED_DEFAULT, ProfileAdapter.getCurrentProfileId(), null);
    	justificationToggleButton.setChecked(isJustified);
    	    
	    TextView localTextView = (TextView)findViewById(R.id.settings_justification_summary);
	    if (localTextView == null)
	    	return;
	    
	    // The description text follows the same flag as the toggle, with an on and an off wording.
	    if (isJustified) 
	    {
	      int resId_on = R.string.preferences_justification_description_on;
	      localTextView.setText(resId_on);
	      return;
	    }
	    int resId_off = R.string.preferences_justification_description_off;
	    localTextView.setText(resId_off);
    }
    
    @Override
    public final void onBackPressed()
    {
      // Settings may consume back, for example to close something it shows; only when it returns
      // false does the activity close.
      if (!this.settings.handleBackPressed()) {
        super.onBackPressed();
      }
    }
    
    @Override
    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      setContentView(R.layout.settings_activity);
      
      // Runs after setContentView, so the window it receives already holds the settings layout.
      this.settings.init(this, getWindow());
      
      // The publisher and justification rows are looked up without a null check, while the theme,
      // margins and line spacing rows are wired only if the layout has them.
      findViewById(R.id.settings_publisher_defaults_row).setOnClickListener(new PublisherDefaultsClickListener(this));
      View localView2 = findViewById(R.id.settings_page_theme_row);
      if (localView2 != null) 
      {
	        localView2.setOnClickListener(new PageThemeClickListener(this));
      }
      View localView3 = findViewById(R.id.settings_margins_row);
      if (localView3 != null) 
      {
	        localView3.setOnClickListener(new MarginsClickListener(this));
      }
      View localView4 = findViewById(R.id.settings_line_spacing_row);
      if (localView4 != null) 
      {
	        localView4.setOnClickListener(new LineSpacingClickListener(this));
      }
      
      findViewById(R.id.settings_justification_row).setOnClickListener(new JustificationClickListener(this));
      
      Bundle localBundle = getIntent().getExtras();
      // The product type check is null-safe and case-insensitive, so "Newspaper" also matches.
      if ((localBundle != null) && (localBundle.containsKey("prodtype")) && (localBundle.getString("prodtype") != null) && (localBundle.getString("prodtype").equalsIgnoreCase("newspaper")))
      {
    	  
    	  ToggleButton publisherDefaultsToggle = (ToggleButton)findViewById(R.id.settings_publisher_defaults_toggle);
    	  if(publisherDefaultsToggle != null)
    	  {
    		  this.isNewspaper = true;
    		  // Disabled and forced on, so the user cannot switch a newspaper away from publisher
    		  // settings.
    		  publisherDefaultsToggle.setEnabled(false);
  		      publisherDefaultsToggle.setChecked(true);
  		      findViewById(R.id.settings_justification_row).setVisibility(View.GONE);
  		      findViewById(R.id.settings_page_theme_row).setVisibility(View.GONE);
    	  }
      }
      
      // Broadcasts delivered to any of the three receivers are forwarded to the shared Settings
      // instance.
      this.lockerSyncReceiver.setListener(this.settings);
      this.downloadProgressReceiver.setListener(this.settings);
      this.epubDownloadedReceiver.setListener(this.settings);
    }
    
    @Override
    public void onPause()
    {
      super.onPause();
      // Balances the registrations made in onResume.
      unregisterReceiver(this.downloadProgressReceiver);
      unregisterReceiver(this.epubDownloadedReceiver);
      unregisterReceiver(this.lockerSyncReceiver);
    }
    
    @Override
    public void onResume()
    {
      super.onResume();
      // Rows are refreshed before the receivers are registered, so broadcasts arrive after the
      // screen shows current values.
      updateAll();
      registerReceiver(this.downloadProgressReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST"));
      registerReceiver(this.epubDownloadedReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST"));
      registerReceiver(this.lockerSyncReceiver, new IntentFilter("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST"));
    }
  }

/*
 * Lists the device's dictionaries from a DictionaryStore cursor and keeps the list current while
 * the screen is open. Three sources trigger a redraw: a content observer on
 * DeviceContentProvider.clientUri, an EPUB-downloaded broadcast receiver and a DownloadPoller.
 * Each lifecycle pair registers and releases one of them: onCreate/onDestroy for the observer,
 * onResume/onPause for the receiver, onStart/onStop for the poller. At creation the activity also
 * checks installed dictionaries for newer versions and may stack one upgrade prompt per outdated
 * dictionary.
 */
package bn.ereader.myLibrary.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.app.CloudServiceListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.dialogs.DownloadOverWiFiDialog;
import bn.ereader.myLibrary.model.DictionaryItem;
import bn.ereader.myLibrary.providers.DeviceContentProvider;
import bn.ereader.myLibrary.store.DictionaryStore;
import bn.ereader.receivers.BookEventListener;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.DownloadPoller;
import bn.ereader.util.ParamMaps;

import java.util.Locale;
import java.util.WeakHashMap;

public class DictionaryListActivity extends BnBaseActivity implements CloudServiceListener, BookEventListener {
    // ============================= Constants ==================================

	protected static String LOG_TAG = "DictionaryListActivity";
	
    // ============================ Instance Data ===============================
    private ListView listView;
    SamplesListener adapter;
    private EpubDownloadedReceiver downloadReceiver;
    private IntentFilter filter;
    
    private DownloadPoller poller;
    private ContentObserver clientObserver;
    boolean needsRefresh;
	/**
	 * -1 means no selection. scrollToSelection scrolls only for values of 0 or more.
	 * onEpubDownloaded resets the value to -1 after every download event.
	 */
	Integer selectedPosition = -1;
	
	
	WeakHashMap itemMap = new WeakHashMap();

    // ===================== Event Listeners and Handlers =======================
    View.OnClickListener editClickListener = new EpubDownloadListener(this);
    // ============================ Public Methods ==============================

    /** Starts the download of the given dictionary */
    static void downloadDictionary(DictionaryListActivity activity, DictionaryItem dictionary) {
        // A null dictionary does nothing, so no analytics event, dialog or state change happens.
        if (dictionary != null) {
            DictionaryDownloadListener downloadListener = new DictionaryDownloadListener(activity);
            CloudAnalytics.logEvent("Settings", "dictionary_download_clicked",
                    ParamMaps.of(new Object[]{"dictionary_id", dictionary.getEan()}));
            new DownloadOverWiFiDialog(activity, downloadListener, dictionary, false, true).display();
            // The download state is written as soon as display() returns. It does not wait for the
            // user's answer in the Wi-Fi dialog.
            DictionaryStore.updateDownloadState(activity.getContentResolver(), dictionary.getEan(), 2);
        }
    }

    /** Scroll list to the selected item */
    final void scrollToSelection() {
        // listView is assigned in onCreate, so an earlier call does nothing.
        if ((listView != null) && (selectedPosition >= 0)) {
        	listView.smoothScrollToPosition(selectedPosition);
        }
    }

    /**
     * Checks for new version of all installed dictionaries depending on the notify_user value
     */
    private void checkDictionaryVersions() {
		if(DebugLog.enabled)DebugLog.log(LOG_TAG, " checkForNewVersionOfAllInstalledDictionaries");
    	// A null or empty result skips the whole check, so no dialog appears.
    	DictionaryItem[] dictionaries= DictionaryStore.getInstalledDictionaries(this);
    	if(dictionaries != null && dictionaries.length != 0){
    		
    		for(DictionaryItem dictionary : dictionaries){
    			// Each dictionary has its own try block. An exception from one dictionary, such as
    			// a null language or version code, is logged and the loop moves on to the next.
    			try{
    				
    				Locale locale = new Locale(dictionary.getLanguage(),dictionary.getCountry());
    				if(DebugLog.enabled)DebugLog.log(LOG_TAG, " checkForNewVersionOfDictionary dictionary.getApp_installed_version_code() : " + dictionary.getAppInstalledVersionCode() + "  dictionary.getApp_version_code() :" +dictionary.getAppVersionCode() + "  dictionary.getNotify_user() : " + dictionary.getNotifyUser());
    				// A prompt needs three things. The installed and available version codes must
    				// differ, compared as strings ignoring case, so "12" and "12" match but "12"
    				// and "13" do not. AppUtils.getDownloadIndex must return -1 for the ean. The
    				// notify value must not be 1.
    				if(!dictionary.getAppInstalledVersionCode().equalsIgnoreCase(dictionary.getAppVersionCode()) && AppUtils.getDownloadIndex(dictionary.getEan()) == -1 && dictionary.getNotifyUser() != 1){
    					if(dictionary.getNotifyUser() == 0){
    	    				AlertDialog.Builder builder;
    	    				builder = new AlertDialog.Builder(this);
    						// The message inserts the language name of the locale built from the
    						// dictionary's language and country, shown in the device's default
    						// display locale.
    						builder.setMessage(String.format(getString(R.string.bookpage_dictionary_available_dialog),locale.getDisplayLanguage()));
    	                	builder.setPositiveButton(R.string.dictionary_upgrade, new UpgradeDictionaryListener(this, dictionary));
    	                	builder.setNegativeButton(R.string.button_dont_ask_again, new ReadingPositionListener(this, dictionary));
    	                	builder.setNeutralButton(R.string.button_cancel, new ExceptionListener(this));
    						// show() does not block. When several dictionaries qualify, their
    						// dialogs are stacked one per dictionary.
    						builder.show();
    	    			}else if(dictionary.getNotifyUser() == 2){
    	    				Context c = EReaderApp.appContext;
    	    				// For notify value 2, the prompt is identical to the value 0 case, but
    	    				// it appears only when AppUtils reports a network.
    	    				if(AppUtils.isNetworkAvailable()){
	    	    				AlertDialog.Builder builder;
	    	    				builder = new AlertDialog.Builder(this);
	    						builder.setMessage(String.format(getString(R.string.bookpage_dictionary_available_dialog),locale.getDisplayLanguage()));
	    	                	builder.setPositiveButton(R.string.dictionary_upgrade, new UpgradeDictionaryListener(this, dictionary));
	    	                	builder.setNegativeButton(R.string.button_dont_ask_again, new ReadingPositionListener(this, dictionary));
	    	                	builder.setNeutralButton(R.string.button_cancel, new ExceptionListener(this));
	    						builder.show();
    	    				}
    	    			}
    				}
    			}catch(Exception e){
    				DebugLog.error(LOG_TAG, e.getMessage());
    			}
    		}
    	}
    }
    
    /* (non-Javadoc)
     * @see bn.ereader.app.CloudServiceListener#onCloudReady()
     */
    @Override
    public final void onCloudReady()
    {
        // Redraws at once, then runs the same refresh task twice more, 100 ms and 500 ms later.
        // The new Handler is bound to the looper of the thread calling onCloudReady.
        adapter.notifyDataSetChanged();
        Runnable refreshTask = new ProfileSwitchListener(this);
        new Handler().postDelayed(refreshTask, 100);
        new Handler().postDelayed(refreshTask, 500);
    }

    /* (non-Javadoc)
     * @see bn.ereader.receivers.BookEventListener#onEpubDownloaded(java.lang.String, int, java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public final void onEpubDownloaded(String ean, int status, String errorCode, String message, 
    		boolean silent, boolean downloadingMarker)
    {
    	if(DebugLog.enabled) 
    		DebugLog.log(LOG_TAG, " epubDownloaded "+ean+" Status "+status+" errorCode "+(errorCode==null ? "" : errorCode)+" StatusMessage : "+(message==null ? "" : message));
        adapter.notifyDataSetChanged();
        // An error dialog appears only for status 1, and only when the event is neither silent nor
        // a marker download. Other statuses just redraw the list.
        if(status == 1 && !silent && !downloadingMarker){
        	AppUtils.showErrorDialog((Context)this, AppUtils.getErrorMessageId(errorCode, message));
        }
        selectedPosition = -1;
	}
    // ============================= UI Lifecycle Methods =========================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DebugLog.enabled)
    		DebugLog.log(LOG_TAG, "onCreate");
        setContentView(R.layout.dictionary_list);
		
		View view = findViewById(R.id.dictionary_list_container);
		boolean fromReader = getIntent().getBooleanExtra("EXTRA_FROM_READER", false);		
		// Applies only when the intent flags a launch from the reader. It swaps the background and
		// replaces only the top padding, keeping the other three paddings from the layout.
		if (view != null && fromReader) {
			int bottom = view.getPaddingBottom();
			int top = getResources().
					getDimensionPixelSize(R.dimen.dictionary_list_dialog_padding_top);
			int right = view.getPaddingRight();
			int left = view.getPaddingLeft();
			view.setBackgroundResource(R.drawable.bgd_window_library_bubble);
			view.setPadding(left, top, right, bottom);
		} 		
        TextView title = (TextView)findViewById(R.id.dictionary_list_title);
        // The title view is used without a null check, so the layout must contain
        // dictionary_list_title.
        title.setTypeface(EReaderApp.defaultTypeface);


		Button editButton = (Button) findViewById(R.id.edit_button);

		if (editButton != null) {
			editButton.setTypeface(EReaderApp.defaultTypeface);
			editButton.setOnClickListener(editClickListener);
		}		
		
        Button button = (Button) findViewById(R.id.close_button);

        if (button != null)
        {
            button.setOnClickListener(new LockerSyncListener(this));
        }
        
        listView = (ListView) findViewById(R.id.list);
        Cursor cursor = DictionaryStore.getDictionaryCursor(this);
        // The activity is passed twice: once as the context and once as the owner that the adapter
        // calls back.
        adapter = new SamplesListener(this, this, cursor);
        listView.setAdapter(adapter);
        

       	// With an empty cursor, the activity tells the user that no dictionaries are available.
       	// The OK and cancel handlers decide what follows.
       	if(adapter.getCount() <= 0){
       		
    		AlertDialog.Builder builder;
    		builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.dictionary_options);
    		builder.setOnCancelListener(new DictionaryCancelListener(this));
    		builder.setPositiveButton(R.string.ok,new MediaScanTask(this));
    		builder.setMessage(R.string.dictionary_no_dictionaries_available);
			builder.show();
    		
    	}
       	
        clientObserver = new PackageReplacedTask(this ,new Handler());
        // Passing true also reports changes to URIs below clientUri. The observer stays registered
        // until onDestroy.
        getContentResolver().registerContentObserver(DeviceContentProvider.clientUri, true, clientObserver);
        
        filter = new IntentFilter("bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST");
        
        downloadReceiver = new EpubDownloadedReceiver();
        // The receiver is only built here. It is registered in onResume and unregistered in
        // onPause, so download broadcasts reach onEpubDownloaded only while the activity is in the
        // foreground.
        downloadReceiver.setListener(this);
        
        poller = new DownloadPoller(new Handler(), new DictionaryPollListener(this));
        
        // Started here and resumed again in onStart, which follows onCreate. It is paused in
        // onStop.
        poller.start();
        
        /*
         * Check if a newer version of an installed dictionary is available.
         * 
         * notify parameter  = 0 -> ask the user
         * 					 = 1 -> don't ask the user
         * 					 = 2 -> ask the user only when the network check passes
         * 
         */
        
        checkDictionaryVersions();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(DebugLog.enabled)
    		DebugLog.log(LOG_TAG, "onPause");
        // Pairs with registerReceiver in onResume. Both calls must stay balanced, because
        // unregistering a receiver that is not registered throws.
        unregisterReceiver(downloadReceiver);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        if(DebugLog.enabled)
    		DebugLog.log(LOG_TAG, "onResume");
        
        Cursor cursor = DictionaryStore.getDictionaryCursor(this);
        // Swaps in a freshly queried cursor, so changes made while the activity was paused show up
        // on return.
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
        
        // Runs after the cursor swap so the scroll targets rows in the new data.
        scrollToSelection();
        
        // Registered last, after the list is rebuilt, so a broadcast that arrives redraws current
        // data.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(DebugLog.enabled)
    		DebugLog.log(LOG_TAG, "onStart");
        poller.resume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(DebugLog.enabled)
    		DebugLog.log(LOG_TAG, "onStop");
        poller.pause();
    }

    @Override
    public void onDestroy()
    {
        if (clientObserver != null) {
            // Runs before super.onDestroy. Setting the field to null prevents a second unregister
            // on a repeated call.
            getContentResolver().unregisterContentObserver(clientObserver);
            clientObserver = null;
        }
        super.onDestroy();
    }
}

/*
 * Home screen whose buttons open the last read book, library, archive, documents, settings and
 * shop, and which drives account syncing. onCreate sets the layout, starts LastReadLoadTask,
 * starts analytics and builds two broadcast receivers with their filters; onResume registers the
 * receivers and onPause unregisters them. onResume forwards to MyAccountActivity while that screen
 * has a pending status; otherwise it starts a sync check. The check's callback, runSyncCheck,
 * sends a signed-out user to SplashActivity, or reloads the last read book and requests a sync.
 * Sync and connection callbacks update the busy indicator and dialogs, and an auth error clears
 * credentials and returns to the splash screen.
 */
package bn.ereader.app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.tracker.AnalyticsTracker;
import bn.ereader.app.DialogHelper;
import bn.ereader.app.SyncListener;
import bn.ereader.common.Constants;
import bn.ereader.myLibrary.data.LibraryManager;
import bn.ereader.myLibrary.model.ArchivedBook;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.model.LibraryItem;
import bn.ereader.myLibrary.ui.MyLibraryListActivity;
import bn.ereader.receivers.ConnectionExceptionListener;
import bn.ereader.receivers.GeneralExceptionReceiver;
import bn.ereader.receivers.LockerSyncReceiver;
import bn.ereader.receivers.SyncStatusListener;
import bn.ereader.shop.navigation.ShopNavigator;
import bn.ereader.shop.ui.MainShoppingListActivity;
import bn.ereader.util.AppErrors;
import bn.ereader.util.AppUtils;
import bn.ereader.util.BookActions;
import bn.ereader.util.DebugLog;
import bn.ereader.util.LastReadBook;

public class DashboardActivity extends BnActivity implements  View.OnClickListener,SyncListener ,ConnectionExceptionListener , SyncStatusListener {
	
	ImageView searchButton;
	ImageView readingNowImage;
	TextView readingNowText;
	LockerSyncReceiver lockerSyncReceiver;
	/**
	 * Each filter and receiver pair is built once in onCreate, then registered on every onResume
	 * and unregistered on every onPause.
	 */
	IntentFilter lockerSyncFilter;
	GeneralExceptionReceiver exceptionReceiver;
	IntentFilter exceptionFilter;
	//Google Analytics Instance
    AnalyticsTracker analytics;
    
    /**
     * Syncs when online, then starts the sync check.
     */
    static void sync(DashboardActivity activity) {
    	if(DebugLog.ENABLED)DebugLog.log("DashboardActivity", "***** sync  ");
    	// A sync request and a SyncThread start only when the device is online; the
    	// SyncCheckThread starts in either case.
    	if(AppUtils.isOnline(activity)){
    		activity.requestSync();
    		new SyncThread(activity).start();
    	}
    	new SyncCheckThread(activity).start();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(DebugLog.ENABLED)DebugLog.log("DashboardActivity", "## onCreate()");
        
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dashboard_activity);
        
        //hide progress bar
        setProgressBarIndeterminateVisibility(false);
        
        if(DebugLog.ENABLED)DebugLog.log("DashboardActivity", "## initViews()");
        
        setSyncListener(new LibraryRefreshTask(this));
        
        //initializing views   
        setupViews();
        
        searchButton = (ImageView) findViewById(R.id.global_searchbutton);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(this);
        
        //load the last read book in the background
        new LastReadLoadTask(this).execute();
        // Marks the screen busy while the last read book loads; in this class only onSyncError
        // sets it back to false.
        setBusy(true);
        
        readingNowImage = (ImageView) findViewById(R.id.readingnow_img);
        readingNowText = (TextView) findViewById(R.id.readingnow_tv);
        
        
        //log the last read book
        logLastReadBook();
        
        //google Analytics tracker
        analytics = AnalyticsTracker.getInstance();
        // The tracker is a shared instance; each creation of this activity initializes it with the
        // application context and records one "/Dashboard" page view.
        analytics.initialize("UA-XXXXXXXX-X", this.getApplicationContext());
        analytics.trackPageView("/Dashboard");
        
        // locker sync
    	lockerSyncFilter = new IntentFilter("bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");
    	if(DebugLog.ENABLED)DebugLog.log("DashboardActivity", "registering SyncReceiver");
		lockerSyncReceiver = new LockerSyncReceiver();
		// The receiver's own register call is given this activity; the filter built just above is
		// the one paired with it in onResume.
		lockerSyncReceiver.register(this);
		
		// exceptions
		exceptionFilter = new IntentFilter("bn.ereader.intent.action.INTENT_CONNECTION_EXCEPTION_BROADCAST");
		exceptionReceiver = new GeneralExceptionReceiver();
		exceptionReceiver.register(this);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		
		registerReceiver(lockerSyncReceiver, lockerSyncFilter);
		registerReceiver(exceptionReceiver, exceptionFilter);
		
		// While MyAccountActivity holds a non-null pending status, for example "Signing Out", the
		// dashboard forwards there instead of starting a sync check.
		if (MyAccountActivity.isStatusPending()) {
			Intent intent = new Intent(getApplicationContext(), MyAccountActivity.class);
			startActivity(intent);
		} else {
			if (DebugLog.ENABLED)
				DebugLog.log("DashboardActivity", "## onResume()");

			// run a sync check
			DialogHelper.startSyncCheck(getApplicationContext(), this);
		}
	}
    
    @Override
    public final void runSyncCheck(){
    	// A signed-out user goes to SplashActivity, and finish removes the dashboard so the back
    	// key does not return to it.
    	if(!DialogHelper.isLoggedIn()){
    		//take to splash
    		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
			startActivity(intent);
			finish();

    	} else{
    		// Each check for a signed-in user reloads the last read book and marks the screen busy
    		// again.
    		new LastReadLoadTask(this).execute();
    		setBusy(true);
    		
    		//log the last read book
            logLastReadBook();
    		
    		if(AppUtils.isSignedIn()){
    			// The syncing dialog is shown only when the launching intent carries
    			// INTENT_KEY_FROM_ACTIVITY equal to "SignInActivity"; a missing extras bundle or
    			// key skips it.
    			Bundle extras = getIntent().getExtras();
    	        if (extras != null) {

    	                String keyValue = extras.getString("INTENT_KEY_FROM_ACTIVITY");

    	                if(keyValue!=null){
    	                	if(keyValue.equals("SignInActivity")){
    	                		showDialog(R.string.mylibrarylist_synching_text);	
    	                	}
    	                }
    	        }

    			requestSync();
    		
    		} else{

                // Without a signed-in account the screen stays busy and any syncing dialog is
                // dismissed; dismissDialog throws when that dialog id was never shown, and the
                // catch absorbs it.
                setBusy(true);
    			try
    			{
    				dismissDialog(R.string.mylibrarylist_synching_text);
    			}catch(Exception exp){
    			    exp.printStackTrace();
    			}
    		}
     	}
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dashboard_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // The logout item does not sign out here; it opens MyAccountActivity, which offers
            // sign-out.
            case R.id.logout_menuitem:
            	Intent intent = new Intent(getApplicationContext(), MyAccountActivity.class);
                startActivity(intent);
            	return true;
            	
            case R.id.help_menuitem:
            	String url = getResources().getString(R.string.help_url);
               	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
               	return true;
               	
            case R.id.feedback_menuitem:
            	
            	// Builds a mailto: URI from the feedback address resource and wraps the
            	// ACTION_SENDTO intent in a chooser titled with the subject.
            	Context context = getApplicationContext();
            	String subject = context.getString(R.string.feedback_email_subject);
            	Uri mailToUri = Uri.parse("mailto:"+context.getString((R.string.feedback_email_address)));
            	Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            	mailIntent.setData(mailToUri);
            	mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            	startActivity(Intent.createChooser(mailIntent, subject));
            	return true;	
            default:
                return super.onOptionsItemSelected(item);
        }	
    }
    
    /**
     * OnClickListener for views in dashboard page
     */
    public void onClick(View v){
        switch(v.getId()){
        	
	        case R.id.readingnow_img:
	    	case R.id.readingnow_tv:
	    	case R.id.readingnow_btn_lyt:
	        	
	        	// Mode 0 is MODE_PRIVATE; the EAN stored under this key identifies the last read
	        	// book, and a missing EAN or an EAN with no library item ends in the not-available
	        	// toast.
	        	SharedPreferences preferences = getSharedPreferences("GENERAL_PREFERENCES", 0);
				//reading last book reading now
				String bookEan =  preferences.getString("GENERAL_PREFERENCES_LASTREADTITLE__EAN", null);
				LibraryItem lastItem = null;
				if(bookEan != null){
					lastItem = LibraryManager.getItemByEan(bookEan, getContentResolver()); 
				}
				
				if( lastItem != null ){
					if(DebugLog.ENABLED) DebugLog.log("DashboardActivity", "last read EAN is " + bookEan);
					// An item that is still pending, loading or failed is ignored without feedback
					// until its earlier operation settles.
					if( lastItem.isPending() || lastItem.isLoading() || lastItem.isFailed()){
						//Wait till previous call processed
					}
					
					else{
						// Only an available Book that is not lent opens; any other item shows the
						// not-available toast.
						if (lastItem instanceof Book && lastItem.isAvailable() && !lastItem.isLent()) {
			        		analytics.trackEvent("Click", "Button", "Open Book", 1);
							BookActions.open(lastItem, this);	
						}else{
							Toast.makeText(this, R.string.dashboard_lastbook_notavailable, Toast.LENGTH_LONG).show();
							
							// For an archived book, both stored last-read entries are removed and
							// LastReadLoadTask runs again.
							if(lastItem instanceof ArchivedBook){
								LibraryManager.removeEntry(Constants.LIBRARY_KEY, this);
								LibraryManager.removeEntry(LastReadBook.BOOK_KEY, this);
								new LastReadLoadTask(this).execute();
							}

						}
					}
				}else{
					Toast.makeText(this, R.string.dashboard_lastbook_notavailable, Toast.LENGTH_LONG).show();
				}
				break;
            case R.id.library_img:
            case R.id.library_tv:
            case R.id.library_btn_lyt:
            	// The library, archive and documents buttons all open MyLibraryListActivity and
            	// differ only in which view flag is set.
            	openLibraryView("LIBRARY_VIEW", false);
                break;
                
            case R.id.archive_img:
            case R.id.archive_tv:
            case R.id.archive_btn_lyt:
            	openLibraryView("ARCHIVE_VIEW", false);
            	break;
                
            case R.id.mydocuments_img:
            case R.id.mydocuments_tv:
            case R.id.mydocuments_btn_lyt:
            	openLibraryView("MYDOCS_VIEW", false);
                
                break;
                
            case R.id.settings_img:
            case R.id.settings_tv:
            case R.id.settings_btn_lyt:
            	Intent intent = new Intent(getApplicationContext(), NookPreferencesActivity.class);
            	startActivity(intent);
                break;
                
            case R.id.shop_img:
            case R.id.shop_tv:
            case R.id.shop_btn_lyt:
            	ShopNavigator.open(this, MainShoppingListActivity.class);
              	break;
              	
            case R.id.global_searchbutton:
            	openLibraryView("LIBRARY_VIEW", true);
            	break;    
                
            default : break;
        }
    }
    
    private void openLibraryView(String viewType, boolean openSearchDialog){
    	// Every launch forces list setup and clears any previous search; the view-type string
    	// becomes a boolean extra key, so openLibraryView("ARCHIVE_VIEW", false) sends
    	// ARCHIVE_VIEW=true.
    	Intent libraryIntent = new Intent(getApplicationContext(), MyLibraryListActivity.class);
    	//add extra to invoke list setup
    	libraryIntent.putExtra("FORCE_EXECUTE_SETUPLIST", true);
    	libraryIntent.putExtra("CLEAR_SEARCH", true);
    	libraryIntent.putExtra(viewType, true);
    	if(openSearchDialog){
    		libraryIntent.putExtra("OPEN_SEARCH_DIALOG", true);
    	}
    	startActivity(libraryIntent);
    }
    
    /**
	 * Logs the EAN of the last read book stored in the preferences; it is only
	 * used for debugging.
	 */
    private void logLastReadBook() {
		SharedPreferences lastReadPref = getSharedPreferences("GENERAL_PREFERENCES", 0);
		String bookEan = lastReadPref.getString("GENERAL_PREFERENCES_LASTREADTITLE__EAN", null);
		if(bookEan == null){
			if(DebugLog.ENABLED) DebugLog.log("DashboardActivity", "Last read EAN is null");
		} else{
			if(DebugLog.ENABLED) DebugLog.log("DashboardActivity", "Last read EAN is " + bookEan);
		}
	}
    
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		// The dialog id is a string resource id, the same id that showDialog and dismissDialog use
		// in this class; as a managed dialog it is created on first show and then reused.
		case R.string.mylibrarylist_synching_text:
			if(DebugLog.ENABLED)DebugLog.log("DashboardActivity" , "POPPING UP DIALOG : mylibrarylist_synching_text");
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.mylibrarylist_synching_text));
			((ProgressDialog) dialog).setCancelable(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
    
    @Override
    public void onPause(){
    	// Balances the registerReceiver calls in onResume; unregistering a receiver that is not
    	// registered throws.
    	unregisterReceiver(lockerSyncReceiver);
    	unregisterReceiver(exceptionReceiver);
    	super.onPause();
    }
    
    /**
     * Opens the library with the search dialog.
     */
    @Override
    public boolean onSearchRequested(){
    	openLibraryView("LIBRARY_VIEW", true);
        // Returning false tells the platform not to start a search on this screen, since the
        // library activity handles it.
        return false;
    }


	@Override
	public final void onSyncComplete() {
		// Each completed sync immediately issues a further requestSync.
		requestSync();

	}

	@Override
	public final void onSyncStarted() {
		// The start and finish updates go through runOnUiThread, which runs them at once on the UI
		// thread and otherwise queues them there.
		runOnUiThread(new SyncStartedRunnable(this));
	}

	@Override
	public final void onSyncFinished() {
		runOnUiThread(new SyncFinishedRunnable(this));
	}
	
	@Override
	public final void onSyncError(){
		// Clears the busy indicator and shows the generic sync error dialog with the sync error
		// message.
		setBusy(false);
		AppUtils.showErrorDialog(this, getString(R.string.error_generic_title), getString(R.string.error_sync__msg));
	}

	
	 @Override
	 public final void onConnectionException(String addError, int errorCode) {
		 if(DebugLog.ENABLED)DebugLog.log("DashboardActivity", "connectionExceptionOccurred() : An exception occurred!!");
		 	try
			{
				// Any syncing dialog is dismissed first; the empty catch ignores the exception
				// raised when none is showing.
				dismissDialog(R.string.mylibrarylist_synching_text);
			}catch(Exception exp){
			}
			// SYNCH_ERROR shows the message in an alert. AUTH_ERROR toasts it, clears stored
			// credentials, opens SplashActivity and finishes. Any other code only dismisses the
			// dialog.
			if(errorCode == AppErrors.SYNCH_ERROR){
				if(DebugLog.ENABLED)DebugLog.log("DashboardActivity", "connectionExceptionOccurred() : An exception occurred!!  AppErrors.SYNCH_ERROR");
					//then show Alert Dialog.
				DialogHelper.showAlert(this, "Error", addError, "Ok");
					
			} else if(errorCode == AppErrors.AUTH_ERROR){
					//redirect to sign in page.
					if(DebugLog.ENABLED)DebugLog.log("DashboardActivity", "connectionExceptionOccurred() : An exception occurred!!  AppErrors.SYNCH_ERROR");
					Toast.makeText(getApplicationContext(), addError, Toast.LENGTH_LONG).show();

					DialogHelper.clearCredentials(this.getApplicationContext());
					
					Intent intent = new Intent(this.getApplicationContext(), SplashActivity.class);
					startActivity(intent);
					finish();
			}
		}


}

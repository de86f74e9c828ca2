/*
 * Account screen that shows the signed-in email, the app version and the last sync time, and
 * drives sign-out. The static pendingStatus is set by showStatus and read through isStatusPending,
 * so other screens such as the dashboard can see that a status is in progress. While it is
 * non-null, the back key is swallowed and onResume shows the status again. Sign-out runs from the
 * menu button to SignOutDialog, then to its signout button, which shows "Signing Out". When
 * offline it calls onSignOutResult directly; otherwise it may start ServerSignOutThread and posts
 * a ten-second SignOutTimeoutRunnable. A "signout" result starts ClearAccountThread.
 */
package bn.ereader.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.DialogHelper;
import bn.ereader.app.auth.AuthCallback;
import bn.ereader.common.Constants;
import bn.ereader.dialogs.SignOutDialog;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;

import java.text.DateFormat;
import java.util.Date;

public class MyAccountActivity extends Activity implements View.OnClickListener, AuthCallback {
	/**
	 * Dialog returned by DialogHelper.showProgress for the current status; null when none is
	 * showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Static, so it outlives any one activity instance; clearPendingStatus resets it and always
	 * returns null.
	 */
	static String pendingStatus = null; 
	
	static String clearPendingStatus() {
		pendingStatus = null;
		return null;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if(DebugLog.ENABLED)DebugLog.log("MyAccountActivity" , "********* [onCreate] called ");
		
		
		// Migrate stored app data if needed
		if(AppUtils.needsMigration(getApplicationContext()))
			AppUtils.migrate(getApplicationContext());
		
		setContentView(R.layout.myaccount_activity);
		
		TextView emailField = (TextView) findViewById(R.id.myaccount_email_textview);
		// The email is read with a null default; TextView.setText treats null as empty text.
		String email = DialogHelper.getStringValue("email", null);
		emailField.setText(email);
		
		TextView versionField = (TextView) findViewById(R.id.myaccount_version_textview);
        String version = Constants.VERSION_NAME;
        versionField.setText(version);
        
        Button signOutBtn = (Button) findViewById(R.id.myaccount_logout_btn);
        signOutBtn.setOnClickListener(this);
        
        TextView tosTextView = (TextView) findViewById(R.id.myaccount_tos);
    	// LinkMovementMethod makes links in the terms-of-service text respond to taps.
    	tosTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(DebugLog.ENABLED)DebugLog.log("MyAccountActivity" , "********* [onResume] called ");
		
		// A status that is still pending, such as one that made the dashboard forward here, is
		// shown again; showStatus first dismisses any older progress dialog.
		if( pendingStatus != null)
			showStatus(pendingStatus);
	
		
		// last sync date
		TextView lastsync = (TextView) findViewById(R.id.myaccount_synced_date_textview);
		if(lastsync != null){
			Preferences prefs = Preferences.getInstance(this);
			// A stored 0 means no sync has been recorded, and the layout's text is left unchanged;
			// any other value is taken as epoch milliseconds and formatted in the default locale's
			// date and time style.
			long lastSyncDate = prefs.getLong("lastSyncDate", 0L);
			if(lastSyncDate != 0){
				DateFormat formatter = DateFormat.getDateTimeInstance();
			    Date date = new Date(lastSyncDate);
			    lastsync.setText(formatter.format(date));
			}
		}
	}
	
	public static boolean isStatusPending(){
		return pendingStatus != null;
	}
	
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.myaccount_logout_btn:
        	if(DebugLog.ENABLED)DebugLog.log("MyAccountActivity" , "********* [onClick LogOut Button.] called ");
    		showDialog(R.string.myaccount_signout_dialog_title);
        	break;
           
        // This button lives in SignOutDialog, whose click listener is set to this activity in
        // onCreateDialog.
        case R.id.signout_dialog_signout_button:
            dismissDialog(R.string.myaccount_signout_dialog_title);
        
            // show pendingAlertDialog
            showStatus("Signing Out");
        
            // if offline call us immediately
            if(!AppUtils.isOnline(this)){
                // When offline, the server is skipped and the result handler runs at once, which
                // starts clearing the local account.
                onSignOutResult("signout", true, null);
            } else{
            	if(AppUtils.isSignedIn()){
            		// When online, the server sign-out runs on its own thread only if signed in;
            		// in either case a SignOutTimeoutRunnable is posted to run after 10000 ms on
            		// this thread's looper.
            		new ServerSignOutThread(this).start();
            	}
            		//start 10 seconds timer; if auth callback could not be reached in 10 seconds
            		new Handler().postDelayed(new SignOutTimeoutRunnable(this), 10000L);
            	
            }
        	break;
        }
        
    }
	
	/**
     * Handle options menu
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.myaccount_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
	        case R.id.home_menuitem:
	        	// Home opens whatever activity AppUtils reports as home, tags the intent with this
	        	// screen's name, and finishes this screen.
	        	Intent intent = new Intent((Activity) this, AppUtils.getHomeActivity(getApplicationContext()));
		        intent.putExtra("INTENT_KEY_FROM_ACTIVITY", "MyAccountActivity");
		        startActivity(intent);
		        MyAccountActivity.this.finish();
	        	return true;
	        	
	        case R.id.feedback_menuitem:
	        	
	        	Context context = getBaseContext();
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
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the key handled, so the default back handling, which finishes the
        // activity, does not run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && pendingStatus  != null) {
            
            // Swallow the back key while a status is showing.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }    
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case R.string.myaccount_signout_dialog_title:
				dialog = new SignOutDialog(this);
				// The dialog's signout button is wired to this activity, so its tap reaches
				// onClick under signout_dialog_signout_button.
				dialog.findViewById(R.id.signout_dialog_signout_button).setOnClickListener(this);
				break;
		  default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public final void onSignOutResult(String serviceName, boolean result, String message) {
		// Only the name is checked; result and message are ignored, so a server-side failure still
		// leads to ClearAccountThread.
		if(serviceName.equals("signout")){
				//thread to wipe out the account
				new ClearAccountThread(this).start();
				
		}
	}
	
	@Override
	public void onPause() {
		// The progress dialog is dismissed on pause, but pendingStatus stays set so onResume shows
		// it again.
		if (progressDialog != null) {
			dismissProgress();
		}
		super.onPause();
	}
	
	private void showStatus(String status) {
		dismissProgress();
		// A null status becomes the empty string, which keeps pendingStatus non-null so
		// isStatusPending still reports true.
		if (status == null) {
			status = "";
		}
		pendingStatus = status;
		progressDialog = DialogHelper.showProgress(this, status);
	}
	
	
	/**
	 * Package-private; after the first call the field is null, so repeated calls do nothing.
	 */
	final void dismissProgress() {
		if (progressDialog != null) {
			DialogHelper.dismissProgress(progressDialog);
			progressDialog = null;
		}
	}
}

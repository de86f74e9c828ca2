/*
 * Shows the storage-problem dialog only for the ACTION_STORAGE_PROBLEM action; any other or null
 * action finishes at once. The dismiss listener receives this activity.
 */
package bn.ereader.app.ui;

import android.app.AlertDialog;
import android.os.Bundle;

import bn.ereader.util.AppUtils;

// Activity which only shows a dialog.
public class DialogActivity extends BnBaseActivity { 
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if( "ACTION_STORAGE_PROBLEM".equals( getIntent().getAction() )){
		    AlertDialog dialog = AppUtils.createStorageProblemDialog(this);
		    dialog.setOnDismissListener(new DismissListener(this));
		    dialog.show();
		} else {
			finish();
		}
	}
}

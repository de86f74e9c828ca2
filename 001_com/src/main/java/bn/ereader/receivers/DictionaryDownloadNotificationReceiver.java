package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.app.EReaderApp;
import bn.ereader.myLibrary.ui.DictionaryListActivity;
import bn.ereader.util.AppUtils;
import bn.ereader.util.Preferences;

/**
 * This is used to handle notifications that prompt the user
 * to select an available dictionary file.
 */
public class DictionaryDownloadNotificationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    // Opens the list directly while an activity is visible, otherwise goes through the main
    // activity.
    if (EReaderApp.isActivityVisible()) {
      
      //If the app is already open - start the DictionaryListActivity on top of existing activities
      Intent dictIntent = new Intent(context.getApplicationContext(), DictionaryListActivity.class);
      // Starting an activity from a receiver's context, which is not an activity, requires
      // NEW_TASK.
      dictIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(dictIntent);

    } else {

      //Otherwise start the main activity and flag that the dictionary list should be opened.
      Intent mainAppIntent = new Intent(context.getApplicationContext(), AppUtils.getMainActivityClass());
      mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The request is carried both as an intent extra and as a stored preference.
      mainAppIntent.putExtra("OPEN_DICTIONARY_LIST", "OPEN_DICTIONARY_LIST");
      Preferences.put("OPEN_DICTIONARY_LIST", true);
      context.startActivity(mainAppIntent);

    }

  }
}

/*
 * Turns sync and profile-creation broadcasts into LockerSyncListener callbacks. Checks run in a
 * fixed order: broadcasts carrying a download progress value are dropped, then the create-profile
 * actions are matched, and only then is the locker sync status extra read and dispatched by value.
 * The listener is used without a null check in the later branches.
 */
package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

/**
 * Receives sync status broadcasts.
 */
public class LockerSyncReceiver extends BroadcastReceiver {

  private LockerSyncListener listener = null;

  public final void setListener(LockerSyncListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (DebugLog.enabled)
      DebugLog.log("SyncReceiver", "onReceive() method has been triggered!");

    // Checked first so that a progress broadcast never reaches the action comparisons or status
    // dispatch below, whatever its action.
    if ((intent.getExtras() != null)
        && (intent.getExtras().containsKey("INTENT_DOWNLOAD_PROGRESS_VALUE"))) {
      // Download progress broadcasts are ignored here

    } else if (intent.getAction()
        .equals("com.bn.intent.extra.create.profile.started")) {
      if (DebugLog.enabled)
        DebugLog.log("SyncReceiver", "received ACTION_BN_CREATE_PROFILE_STARTED");
      listener.onCreateProfileStarted();

    } else if (intent.getAction().equals("com.bn.intent.extra.create.profile.completed")) {
      if (DebugLog.enabled)
        DebugLog.log("SyncReceiver", "received ACTION_BN_CREATE_PROFILE_COMPLETED");
      // A completed profile creation produces a callback only when the failed flag is set; success
      // is silent.
      if (intent.getBooleanExtra("com.bn.intent.extra.create.profile.failed", false)) {
        listener.onCreateProfileFailed(intent
            .getStringExtra("com.bn.intent.extra.create.profile.error.code"));
      }

    } else {
      String status = intent
          .getStringExtra("bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_STATUS");
      // A missing status extra, or a value other than the four handled strings, produces no
      // callback.
      if (status != null) {
        if (status.equals("STARTED")) {
          listener.onLockerSyncStarted();
        } else if (status.equals("COMPLETED")) {
          boolean initialSync = intent.getBooleanExtra(
              "bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_INITITAL_SYNC", false);
          // Category and type default to -1 when omitted, and the listener receives them in
          // type-then-category order.
          int syncCategory = intent.getIntExtra(
              "bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_SYNC_CATEGORY", -1);
          int syncType = intent.getIntExtra(
              "bn.ereader.intent.action.EXTRA_LOCKER_SYNC_BROADCAST_SYNC_TYPE", -1);
          listener.onLockerSyncCompleted(initialSync, syncType, syncCategory);
        } else if (status.equals("PROGRESS")) {
          listener.onLockerSyncProgress();
        } else if (status.equals("FAILED")) {
          listener.onLockerSyncFailed(intent
              .getStringExtra("com.bn.intent.extra.sync.errorcode"));
        }
      }
    }
  }
}

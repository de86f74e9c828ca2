package bn.ereader.receivers;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives media mount changes and shows a storage dialog while external storage is not mounted.
 */
public class MediaMountReceiver extends BroadcastReceiver {

  /**
   * Null until refreshMountState runs. onReceive and handleMediaState unbox it, so
   * refreshMountState must be called first.
   */
  private Boolean mounted = null;

  private Dialog dialog = null;

  private IntentFilter intentFilter = null;

  public MediaMountReceiver() {
    intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
    intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
    intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
    // Media broadcasts carry a file URI as data. Without this scheme the filter matches none of
    // them.
    intentFilter.addDataScheme("file");
  }

  static void removeFileTree(File file) {
    deleteRecursively(file);
  }

  /**
   * Copies the input stream to the output stream in 1 KB chunks until the end of the input.
   */
  static void copyStream(InputStream in, OutputStream out) throws IOException {
    // A short read writes only the bytes read. -1 marks the end of input.
    byte[] buffer = new byte[1024];
    while (true) {
      int read = in.read(buffer);
      if (read == -1) {
        return;
      }
      out.write(buffer, 0, read);
    }
  }

  /**
   * When unmounted, shows the storage dialog. When mounted, dismisses it and counts a pending
   * storage update.
   */
  private void handleMediaState(Context context) {

    if (!mounted) {

      // Only show the dialog on a running activity
      if (context != null && context instanceof Activity &&
          !((Activity) context).isFinishing()) {
        // At most one dialog is shown. Repeated unmounted states keep the existing one.
        if (dialog == null) {
          dialog = AppUtils.createStorageDialog(context);
          dialog.setOwnerActivity((Activity) context);
          dialog.show();
        }
      }
    } else {
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }

      // Each mounted state adds one. The count only goes back to 0 through
      // resetPendingUpdateCount.
      pendingUpdateCount++;

      if (DebugLog.enabled)
        DebugLog.log("MediaStorage", "pendingMediaStorageUpdate count = " + pendingUpdateCount);

      // If this is the first update, launch a background task to update media storage
      if (pendingUpdateCount == 1) {
        MediaScanTask mediaScanTask = new MediaScanTask(context);
        mediaScanTask.execute();
      }
    }
  }

  /**
   * Helper function to file handling.
   * 
   * @param fileOrDirectory the file to be deleted.
   */
  private static void deleteRecursively(File fileOrDirectory) {
    // If the file is a directory, delete its children 1st.
    if (fileOrDirectory.isDirectory()) {
      File[] files = fileOrDirectory.listFiles();
      // listFiles returns null on an I/O error. The children are then skipped.
      if (files != null) {
        for (File child : files)
          // Delete each file in this directory.
          deleteRecursively(child);
      }
    }

    // A failed delete only returns false and is not checked, so the walk continues.
    try {
      // Delete this directory.
      fileOrDirectory.delete();
    } catch (Exception ex) {
      // Ignore and just delete next directory.
    }
  }

  /**
   * Returns the new count, always 0.
   */
  static int resetPendingUpdateCount() {
    pendingUpdateCount = 0;
    return 0;
  }

  public final void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public final void refreshMountState(Context context) {
    String state = Environment.getExternalStorageState();
    mounted = state.equals(Environment.MEDIA_MOUNTED);
    handleMediaState(context);
  }

  public final IntentFilter getIntentFilter() {
    return intentFilter;
  }

  /**
   * Static, so the count is shared by every instance.
   */
  static int pendingUpdateCount = 0;

  @Override
  public void onReceive(Context context, Intent intent) {

    // The action is not read. The current storage state decides, and only a change from the cached
    // state calls handleMediaState.
    if (mounted) {
      String state = Environment.getExternalStorageState();
      if (!state.equals(Environment.MEDIA_MOUNTED)) {
        mounted = false;
        handleMediaState(context);
      }
    } else {
      String state = Environment.getExternalStorageState();
      if (state.equals(Environment.MEDIA_MOUNTED)) {
        mounted = true;
        handleMediaState(context);
      }
    }
  }
}

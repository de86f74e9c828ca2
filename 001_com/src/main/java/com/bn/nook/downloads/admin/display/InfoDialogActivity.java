/*
 * Shows a blocking de-authorization dialog while clearing video rights and downloaded video files,
 * then reports completion. onCreate shows the dialog and starts an AsyncTask whose background step
 * submits the task Callable to the shared request executor and waits up to 10 seconds for
 * processDeAuth. onPostExecute then dismisses the dialog, whose dismiss listener sets RESULT_OK
 * and finishes the activity, and broadcasts the de-auth completion action.
 */
package com.bn.nook.downloads.admin.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.video.NookVideoUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InfoDialogActivity extends Activity {

    private static final String TAG = InfoDialogActivity.class.getSimpleName();
    private AlertDialog dialog;
    /**
     * Field initializers, including task below, run at construction, so both are set before
     * onCreate submits the Callable.
     */
    ExecutorService executor = NookApplication.getRequestExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Future<Boolean> future = executor.submit(task);
                try {
                    // Blocks this background thread, not the UI thread, for at most 10 seconds; a
                    // timeout, interrupt or exception inside processDeAuth is logged and ends the
                    // wait.
                    future.get(10, TimeUnit.SECONDS);
                } catch (TimeoutException ex) {
                    Log.e(TAG, "Execution Timeout!!!!!!!!!!!!!!!! :" + ex);
                    return null;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Execution Interrupted!!!!!!!!!!!!!!!! :" + e);
                    return null;
                } catch (ExecutionException e) {
                    Log.e(TAG, "Execution exception!!!!!!!!!!!!!!!! :" + e);
                    return null;
                } finally {
                    // Runs on every path: after a timeout, cancel(true) interrupts the
                    // still-running task, and after normal completion it returns false.
                    boolean iscancelled = future.cancel(true);
                    Log.d(TAG, "Did task get cancelled:" + iscancelled);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread whatever the background outcome, so the broadcast is sent
                // even after a timeout or failed de-auth.
                if (null != dialog && dialog.isShowing()) {
                    try {

                        // Dismissing fires the listener set in showDialog, which finishes the
                        // activity.
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                sendBroadcast(new Intent(
                        "nook.intent.action.ACTION_VOD_DEAUTH_COMPLETE"));
                Log.d(TAG, "Req De-Auth finished");
            }

        }.execute();
    }

    private void showDialog() {
        AlertDialog.Builder infoDialog = new com.lorvoro.app.AlertDialog.Builder(this);
        // With both cancel options off, back presses and outside touches cannot close the dialog;
        // only onPostExecute dismisses it.
        infoDialog.setCancelable(false);
        infoDialog.setTitle(getString(R.string.de_auth_title));
        infoDialog.setMessage(R.string.de_auth_info);
        dialog = infoDialog.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "+onDismiss()");
                setResult(android.app.Activity.RESULT_OK);
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    Callable<Boolean> task = new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
            return processDeAuth();
        }
    };

    private boolean processDeAuth() {
        boolean stat = true;
        // A result of 1 is treated as failure; any other value goes on to delete the files.
        int whatIsThis = NookVideoUtils.deleteRights(getApplicationContext());
        Log.d(TAG, "Req De-Auth :" + whatIsThis);
        if (whatIsThis == 1) {
            stat = false;
            Log.e(TAG,
                    "processDeAuth() : de-auth failed to clear secure tokens...!!!!!!!");
        } else {
            try {
                // Pauses 1.5 seconds before querying; an interrupt is logged and the deletion
                // still runs.
                Thread.sleep(1500);
            } catch (InterruptedException iex) {
                Log.e(TAG, "Thread Interrupted!!!!!!!!! :" + iex);
            }
            Cursor cr = null;
            try {
                // Asks for the _data file path of each product row whose product_type is 5 or 6.
                cr = getContentResolver()
                        .query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                                new String[] { "_data" },
                                "product_type IN (?, ?)",
                                new String[] {
                                        String.valueOf(5),
                                        String.valueOf(6) },
                                null);
            } catch (Exception e) {
                Log.e(TAG,
                        "product table query for videos failed !!!!!!!!!!!!!!!",
                        e);
            }

            // A query that throws or returns null leaves no cursor; that path still returns true.
            if (null == cr) {
                Log.e(TAG, "Cursor null, !!!!!!");
                stat = true;
            } else {
                // Delete every downloaded video file listed in the product table
                while (cr.moveToNext()) {
                    String videoPath = cr.getString(0);
                    // Empty paths and missing files are skipped; stat is not changed by deletions,
                    // so this branch returns true.
                    if (!TextUtils.isEmpty(videoPath)) {
                        File f = new File(videoPath);
                        if (f.exists()) {
                            Log.d(TAG,
                                    "Deleting Video file :" + f.getAbsolutePath());
                            f.delete();
                        }
                    }
                }
                if (null != cr) {
                    cr.close();
                }
            }
        }
        return stat;
    }
}

/*
 * Shows a non-cancelable progress dialog while content is moved between storage locations, driven
 * entirely by the shared MoveStatus singleton. onCreate shows the dialog fragment and registers
 * two receivers. Status broadcasts refresh the progress bar, the item counts and the estimated
 * remaining time. A completion broadcast asks the library to refresh, and an error broadcast opens
 * an error screen. Receivers are removed in onPause and added again in onResume, with
 * receiversRegistered tracking which state applies; the screen closes whenever a broadcast, a
 * resume or a storage mount or removal finds that no move is running.
 */
package com.lorvoro.lib.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.RefreshUtils;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.lib.settings.AudiobookErrorDialogActivity;
import com.lorvoro.app.lib.R;
import sideload.MoveStatus;

/**
 * The MovingFilesProgressDialogActivity is displayed when moving NOOKbooks
 * and NOOKaudiobooks to another location.
 */

public class MovingFilesProgressDialogActivity extends AppCompatActivity {

    private static final String TAG = MovingFilesProgressDialogActivity.class.getSimpleName();
    /**
     * The fragment that is currently shown; showProgressDialog replaces it, and every update goes
     * through the dialog it owns.
     */
    private DialogFragment progressDialog;
    /**
     * Last quotient acted on in the progress case; reset to 0 on completion or error so the next
     * move starts from zero.
     */
    private int lastProgress = 0;
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver mediaReceiver;
    /**
     * True while both receivers are registered, so onResume registers them again only after
     * onPause has removed them.
     */
    private boolean receiversRegistered;

    /**
     * One filter takes the file-move status action and the three audiobook move actions; the
     * receiver object is created once and reused across pause and resume cycles.
     */
    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter("MoveFilesManager.StatusUpdate");
        intentFilter.addAction("com.lorvoro.bnaudiobooksdk.intent.move.progress");
        intentFilter.addAction("com.lorvoro.bnaudiobooksdk.intent.move.complete");
        intentFilter.addAction("com.lorvoro.bnaudiobooksdk.intent.move.error");
        if (statusReceiver == null) {
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    MoveStatus status = MoveStatus.getInstance();
                    // A broadcast that arrives after the move has ended closes the screen instead
                    // of updating it.
                    if (!status.isMoving()) {
                        finish();
                        return;
                    }
                    if (progressDialog == null) {
                        showProgressDialog();
                    }

                    switch (action) {
                        case "MoveFilesManager.StatusUpdate":
                            Log.d(TAG, "onReceive action = MOVING_STATUS_UPDATE");
                            updateProgressDialog(status);
                            break;
                        case "com.lorvoro.bnaudiobooksdk.intent.move.progress":
                            // Integer division drops the remainder, so raw values 250 and 299 both
                            // give 2; the dialog is refreshed only when the quotient rises above
                            // lastProgress, which skips repeated or backward values.
                            int progress = intent.getIntExtra("com.lorvoro.bnaudiobooksdk.extra.download.progress", 0) / 100;
                            if (progress <= lastProgress) {
                                return;
                            }
                            Log.d(TAG, "onReceive action = INTENT_ACTION_MOVE_AUDIOBOOK_PROGRESS");
                            updateProgressDialog(status);
                            lastProgress = progress;
                            break;
                        case "com.lorvoro.bnaudiobooksdk.intent.move.complete":
                            Log.d(TAG, "onReceive action = INTENT_ACTION_MOVE_AUDIOBOOK_COMPLETE");
                            lastProgress = 0;
                            // Completion does not close the screen here; it only sends a library
                            // refresh, and the screen closes on a later broadcast or resume once
                            // MoveStatus no longer reports a move.
                            RefreshUtils.sendRefreshBroadcast(MovingFilesProgressDialogActivity.this);
                            break;
                        case "com.lorvoro.bnaudiobooksdk.intent.move.error":
                            Log.d(TAG, "onReceive action = INTENT_ACTION_MOVE_AUDIOBOOK_ERROR");
                            lastProgress = 0;
                            // The error screen gets its title and message as extras.
                            Intent showDialog = new Intent(MovingFilesProgressDialogActivity.this, AudiobookErrorDialogActivity.class);
                            showDialog.putExtra("title", getString(R.string.move_content_error_title))
                                            .putExtra("message", getString(R.string.move_content_error_msg));
                            startActivity(showDialog);
                            break;
                    }
                }
            };
        }
        ActivityHelper.registerReceiverCompat(this, statusReceiver, intentFilter);
    }

    /**
     * Any mount, removal or bad removal of file-scheme storage clears the moving flag and closes
     * the screen, whichever volume the event concerns.
     */
    private void registerMediaReceiver() {
        IntentFilter mediaReceiverFilter = new IntentFilter();
        mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaReceiverFilter.addDataScheme("file");
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    MoveStatus.getInstance().setMoving(false);
                    finish();
                }
            };
        }
        registerReceiver(mediaReceiver, mediaReceiverFilter);
    }

    private boolean isMoveInactive() {
        MoveStatus status = MoveStatus.getInstance();
        return !status.isMoving();
    }

    /**
     * Static nested fragment, so the fragment manager can recreate it without an outer activity
     * instance.
     */
    public static class MoveProgressDialogFragment extends DialogFragment {

        /**
         * Stop-button overlay, inflated at most once; non-null means addProgressView has already
         * run.
         */
        private RelativeLayout container;

        private FrameLayout closeButton;

        /**
         * Sets the shared stop request; the stopping message and hidden button show the request at
         * once, before MoveStatus itself reports stopping.
         */
        private void onStopClicked(MoveStatus current, final LoadingDialog dialog, View view) {
            current.setStopRequested(true);
            dialog.setMessage(getString(R.string.move_content_stopping_message));
            setStopButtonVisibility(View.GONE);
        }

        public void addProgressView(final LoadingDialog dialog, MoveStatus current) {
            if (container != null) {
                return;
            }
            // The fragment must be attached, because inflation needs its activity.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            container = (RelativeLayout) inflater.inflate(R.layout.dialog_moving_file_progress_layout, null);

            closeButton = (FrameLayout) container.findViewById(R.id.close_button_click_area);
            closeButton.setOnClickListener(view -> {
                this.onStopClicked(current, dialog, view);
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The overlay is placed over the dialog's content at full size.
            dialog.addContentView(container, params);
            updateStopButton(current);
        }

        /**
         * Stop is offered only when the move has more than one item, at least two remain and no
         * stop is under way; for example, total 3 with 2 moved leaves 1 and hides the button,
         * while total 5 with 2 moved shows it.
         */
        public boolean canStop(MoveStatus current) {
            return 1 != current.getTotalItemCount()
                    && current.getTotalItemCount() - current.getMovedItemCount() > 1
                    && !current.isStopping();
        }

        public void updateStopButton(MoveStatus current) {
            if (canStop(current)) {
                setStopButtonVisibility(View.VISIBLE);
            } else {
                setStopButtonVisibility(View.GONE);
            }
        }

        public void setStopButtonVisibility(int visibility) {
            // Before addProgressView has run there is no button, so visibility calls are ignored.
            if (closeButton == null) {
                return;
            }
            closeButton.setVisibility(visibility);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Back presses and outside touches cannot dismiss the dialog.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MoveStatus status = MoveStatus.getInstance();
            // Initial values are read from MoveStatus when the dialog is created, so a recreated
            // dialog starts at the current state; the bar uses file counts while the text uses
            // item counts.
            LoadingDialog dialog = new LoadingDialog(getActivity());
            dialog.setProgressStyle(1);
            if (status.isMovingToSdCard()) {
                dialog.setTitle(R.string.moving_contents_to_sdcard);
            } else {
                dialog.setTitle(R.string.moving_contents_to_internal);
            }

            dialog.setIndeterminate(false);
            dialog.setMax(status.getTotalFileCount());
            dialog.setProgress(status.getMovedFileCount());
            dialog.setMessage(getString(R.string.move_content_progress_calculating_message, status.getMovedItemCount(), status.getTotalItemCount()));
            return dialog;
        }
    }

    /**
     * Average time per moved file times files left, in timeUsed's unit; for example, 60000 ms for
     * 10 files with 5 left gives 6000 * 5 = 30000. The division runs first, so its remainder is
     * dropped, and 0 is returned when nothing is left.
     */
    private long estimateRemainingTime(int movedCount, int remainingCount, long timeUsed) {
        // remainingTime = timeUsedForMovedFile / movedCount * remainingCount
        // avoid dividing by 0 if movedCount is 0
        if (movedCount == 0 || remainingCount <= 0) {
            return 0;
        }
        return timeUsed / movedCount * remainingCount;
    }

    private String getProgressMessage(MoveStatus status) {
        long startTime = status.getStartTime();
        long currentTime = System.currentTimeMillis();
        // Milliseconds elapsed since the start time held in MoveStatus.
        long passedTime  = currentTime -  startTime;
        long remainingTime = estimateRemainingTime(status.getMovedFileCount(), status.getTotalFileCount() - status.getMovedFileCount(), passedTime);
        Log.d(TAG,
                "current time = " + currentTime + ", start time = " + startTime + ", passedTime = " + passedTime
                + ", remainingTime = " + remainingTime
                + ", moved count = " + status.getMovedFileCount() + ", remaining count = " + (status.getTotalFileCount() - status.getMovedFileCount()));

        // Five or fewer moved files give too little for an estimate, so the calculating text is
        // shown; after that the estimate is split into whole minutes and leftover seconds, for
        // example 125000 ms gives 2 and 5.
        if (status.getMovedFileCount() <= 5) {
            return getString(R.string.move_content_progress_calculating_message, status.getMovedItemCount(), status.getTotalItemCount());
        } else {
            return getString(R.string.move_content_progress_message, status.getMovedItemCount(), status.getTotalItemCount(),
                    (remainingTime/ 1000) / 60, (remainingTime/ 1000) % 60);
        }
    }

    private void updateProgressDialog(MoveStatus current) {
        // getDialog is null until the fragment has built its dialog; the instanceof check then
        // fails and this update is skipped.
        Dialog dialog = progressDialog.getDialog();
        if (dialog instanceof LoadingDialog) {
            LoadingDialog loadingDialog = (LoadingDialog)dialog;
            if (progressDialog instanceof MoveProgressDialogFragment) {
                MoveProgressDialogFragment moveProgressDialogFragment = (MoveProgressDialogFragment) progressDialog;
                // The overlay is added on the first update that finds a dialog, and later calls
                // return early; the stop button is re-evaluated on every update.
                moveProgressDialogFragment.addProgressView(loadingDialog, current);
                moveProgressDialogFragment.updateStopButton(current);
            }

            // While stopping, the bar is left as it is and only the stopping text is shown.
            if (current.isStopping()) {
                loadingDialog.setMessage(getString(R.string.move_content_stopping_message));
            } else {
                loadingDialog.setMax(current.getTotalFileCount());
                loadingDialog.setProgress(current.getMovedFileCount());
                loadingDialog.setMessage(getProgressMessage(current));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new activity instance starts with a null field, so this always shows a fresh fragment
        // and replaces any fragment the manager restored.
        if (progressDialog == null) {
            showProgressDialog();
        }

        // The screen may be opened after the move already finished. The dialog is still set up
        // first, then the screen is closed at once without registering the receivers.
        if (isMoveInactive()) {
            // The status check runs after the dialog is shown, so the screen can close before any
            // receiver is registered.
            finish();
            return;
        }
        registerStatusReceiver();
        registerMediaReceiver();
        receiversRegistered = true;
    }

    @Override
    protected void onPause() {
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
        }
        // Cleared so that the next onResume registers both receivers again.
        receiversRegistered = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiversRegistered) {
            registerStatusReceiver();
            registerMediaReceiver();
            receiversRegistered = true;
        }

        // Checked again on resume because the move can end while the screen is paused and not
        // listening.
        if (isMoveInactive()) {
            finish();
        }
    }

    void showProgressDialog() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String dialogTag = "dialog";
        // Exactly one dialog stays under the "dialog" tag: the old fragment is removed in the same
        // transaction that shows the new one.
        Fragment oldDialog = fm.findFragmentByTag(dialogTag);
        if (oldDialog != null) {
            ft.remove(oldDialog);
        }

        progressDialog = new MoveProgressDialogFragment();
        progressDialog.setCancelable(false);
        progressDialog.show(ft, dialogTag);
    }
}

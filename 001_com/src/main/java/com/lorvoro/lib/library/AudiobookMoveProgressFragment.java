/*
 * Shows a progress dialog, driven by broadcasts, while audiobook chapters move between internal
 * storage and the SD card; newInstance builds it as non-cancelable. onStart registers one receiver
 * for the move progress, completion and error actions and one for media mount and removal, and
 * onStop unregisters both. Progress broadcasts update the bar and a remaining-time message from
 * the counts and start time held by the MoveStatus singleton. A completed move requests a library
 * sync and refresh, and an error opens an error activity.
 */
package com.lorvoro.lib.library;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.RefreshUtils;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.bnaudiobooksdk.AudiobookSdkConfig;
import com.lorvoro.lib.settings.AudiobookErrorDialogActivity;
import com.lorvoro.app.lib.R;
import sideload.MoveStatus;
import app.sync2.SyncDataStore;

public class AudiobookMoveProgressFragment extends DialogFragment {

    /**
     * Last progress value applied to the dialog, in the units toPercent returns. Broadcasts at or
     * below it are dropped, so repeated or out-of-order updates never move the bar back. It starts
     * at -1, so a first broadcast at 0 is still accepted.
     */
    private int previousProgress = -1;
    /**
     * Each receiver is created on the first onStart and then reused, so every later onStart
     * re-registers the same object that onStop unregistered.
     */
    private BroadcastReceiver progressReceiver, mediaReceiver;
    LoadingDialog progressDialog;
    boolean moveToSdcard;
    String title;

    /**
     * Scales the average time per completed item by the number of items left, in milliseconds. It
     * returns 0 before anything completes, which also avoids dividing by zero, and when nothing
     * remains. Example: 60000 ms over 6 done with 4 left gives 60000 / 6 * 4 = 40000. Dividing
     * first truncates, so 1000 ms over 3 done with 3 left gives 333 * 3 = 999.
     */
    private long estimateRemainingTime(int completedCount, int remainingCount, long passedTime) {
        if (completedCount == 0 || remainingCount <= 0) return 0;
        return passedTime / completedCount * remainingCount;
    }

    /**
     * The arguments are kept in the Bundle so they survive fragment recreation, and onCreateDialog
     * reads them back. setCancelable(false) stops back presses and outside taps from closing the
     * dialog, which leaves dismissal to the receivers and onResume.
     */
    public static AudiobookMoveProgressFragment newInstance(String title, boolean moveToSdcard) {
        AudiobookMoveProgressFragment fragment = new AudiobookMoveProgressFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean("com.lorvoro.bnaudiobooksdk.extra.audiobook.move.to.sdcard", moveToSdcard);
        fragment.setArguments(bundle);
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * getDialog() returns null when the fragment has no dialog yet or any longer, and this guard
     * covers that case.
     */
    private void dismissDialog() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Integer division by 100, so a raw value of 4599 becomes 45. Start, previous and moved
     * progress are all kept in these units.
     */
    private int toPercent(int value) {
        return value / 100;
    }

    /**
     * One filter catches all three move actions, so a single receiver branches on the action.
     */
    private void registerProgressReceiver() {
        IntentFilter progressFilter = new IntentFilter("com.lorvoro.bnaudiobooksdk.intent.move.progress");
        progressFilter.addAction("com.lorvoro.bnaudiobooksdk.intent.move.complete");
        progressFilter.addAction("com.lorvoro.bnaudiobooksdk.intent.move.error");
        if (progressReceiver == null) {
            progressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    // MoveStatus.getInstance() is state that outlives this call. Its start
                    // progress stays -1 until the first progress broadcast sets it.
                    final MoveStatus moveStatus = MoveStatus.getInstance();
                    if (action.equals("com.lorvoro.bnaudiobooksdk.intent.move.progress")) {
                        int progress = intent.getIntExtra("com.lorvoro.bnaudiobooksdk.extra.download.progress", 0);
                        if (moveStatus.getStartProgress() == -1) { // receive the first progress
                            moveStatus.setStartProgress(toPercent(progress));
                        }
                        intent.getIntExtra("com.lorvoro.bnaudiobooksdk.extra.chapter.count", 0);
                        if (toPercent(progress) <= previousProgress) {
                            return;
                        }
                        // The counts are read before setMovedProgress below stores the new
                        // progress, so the bar and message use the values MoveStatus held at this
                        // point.
                        int totalCount = moveStatus.getTotalCount();
                        int totalMovedCount = moveStatus.getTotalMovedCount();
                        Log.e("AudiobookMoveProgressFragment", "mPreviousProgress =  " + previousProgress + " totalMovedCount = " + totalMovedCount);
                        // Moved progress counts the starting unit itself: starting at 3 and now at
                        // 7 gives 7 - 3 + 1 = 5.
                        moveStatus.setMovedProgress(toPercent(progress) - moveStatus.getStartProgress() + 1);
                        Dialog dialog = getDialog();
                        // Only a LoadingDialog has setMax and setProgress. Its bar is measured in
                        // item counts, not percent.
                        if (dialog instanceof LoadingDialog) {
                            ((LoadingDialog)dialog).setMax(totalCount);
                            ((LoadingDialog)dialog).setProgress(totalMovedCount);
                        }
                        // we update remaining time only when there are valid progresses shown.
                        updateRemainingTime(totalCount, totalMovedCount);
                        // Recorded only after the dialog is updated, so a dropped broadcast never
                        // advances it.
                        previousProgress = toPercent(progress);
                    } else if (action.equals("com.lorvoro.bnaudiobooksdk.intent.move.complete")) {
                        // After a completed move, a library sync is requested and a refresh
                        // broadcast is sent before the dialog closes.
                        CloudHandler.requestSync(NookApplication.getContext(), SyncDataStore.libraryObjectCategory);
                        RefreshUtils.sendRefreshBroadcast(NookApplication.getContext());
                        getDialog().dismiss();
                    } else if (action.equals("com.lorvoro.bnaudiobooksdk.intent.move.error")) {
                        // The error is shown in a separate activity, so it stays on screen after
                        // this dialog is dismissed.
                        Intent errorIntent = new Intent(getActivity(), AudiobookErrorDialogActivity.class);
                        errorIntent.putExtra("title", getString(R.string.move_content_error_title))
                                .putExtra("message", getString(R.string.move_content_error_msg));
                        startActivity(errorIntent);
                        dismissDialog();
                    }
                }
            };
        }
        ActivityHelper.registerReceiver(requireActivity(), progressReceiver, progressFilter);
    }

    private void registerMediaReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry file URIs, and a filter without the file data scheme would not
        // receive them.
        filter.addDataScheme("file");
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any mount, removal or bad removal clears the SDK's move flag, so onResume
                    // will also treat the move as finished.
                    AudiobookSdkConfig.getInstance().setMoveInProgress(false);
                    dismissDialog();
                }
            };
        }
        ActivityHelper.registerReceiver(requireActivity(), mediaReceiver, filter);
    }

    /**
     * Reads the SDK's move-in-progress flag, which the media receiver clears.
     */
    private boolean isMoveFinished() {
        return !AudiobookSdkConfig.getInstance().isMoveInProgress();
    }

    private void updateRemainingTime(int totalCount, int totalMovedCount) {
        long startTime = MoveStatus.getInstance().getStartTime();
        long currentTime = System.currentTimeMillis();
        long passedTime = currentTime - startTime;
        int remainingCount = totalCount - totalMovedCount;
        // Elapsed time runs from MoveStatus's start time, not from when this fragment was created.
        long remainingTime = estimateRemainingTime(totalMovedCount, remainingCount, passedTime);
        Log.d("AudiobookMoveProgressFragment", "current time = " + System.currentTimeMillis() + ", start time = " + startTime + ", passedTime = " + passedTime + ", remainingTime = " + remainingTime + ", moved count = " + totalMovedCount + ", remaining count = " + remainingCount);
        updateProgressMessage(totalMovedCount, totalCount, remainingTime);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create dialog to show progress
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setProgressStyle(1);
        if (getArguments() != null) {
            // A missing move flag defaults to true, meaning the SD card. With no arguments at all,
            // the field stays false and the title stays null.
            moveToSdcard = getArguments().getBoolean("com.lorvoro.bnaudiobooksdk.extra.audiobook.move.to.sdcard", true);
            title = getArguments().getString("title");
        }
        if (moveToSdcard) {
            progressDialog.setTitle(getString(R.string.moving_audiobook_to_sdcard, title));
        } else {
            progressDialog.setTitle(getString(R.string.moving_audiobook_to_internal, title));
        }
        progressDialog.setIndeterminate(false);
        // All four format arguments are zero until the first progress broadcast replaces the
        // message through updateProgressMessage.
        final String msg = getString(R.string.move_content_progress_message, 0, 0, 0, 0);
        progressDialog.setMessage(msg);
        return progressDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are unregistered while the fragment is stopped, so a move that ended in
        // the meantime is caught here instead.
        if (isMoveFinished()) {
            dismissDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means no broadcast reaches the fragment
        // while it is not started.
        registerProgressReceiver();
        registerMediaReceiver();
    }

    @Override
    public void onStop() {
        // A receiver is null only if onStart never created it.
        if (progressReceiver != null) {
            requireActivity().unregisterReceiver(progressReceiver);
        }
        if (mediaReceiver != null) {
            requireActivity().unregisterReceiver(mediaReceiver);
        }
        super.onStop();
    }

    /**
     * Updates the message in the progress dialog with the moved count, the total count
     * and the estimated remaining time.
     *
     * @param completedCount  The number of items already moved.
     * @param total           The total number of items.
     * @param remainingMillis estimated remaining time in milliseconds
     */
    public void updateProgressMessage(int completedCount, int total, long remainingMillis) {
        String msg = null;
        // Splits milliseconds into whole minutes and leftover seconds: 125000 ms gives 125 s,
        // shown as 2 minutes 5 seconds. Up to 5 completed items, the message shows only the counts
        // and no time.
        long remainingSecond = remainingMillis / 1000;
        int remainingMinutes = (int) (remainingSecond / 60);
        int remainingSeconds = (int) (remainingSecond % 60);
        if (completedCount <= 5) {
            msg = getString(R.string.move_chapter_progress_calculating_message, completedCount, total);
        } else {
            msg = getString(R.string.move_chapter_progress_message, completedCount, total, remainingMinutes, remainingSeconds);
        }
        // progressDialog is set in onCreateDialog, so this must not run before the dialog exists.
        progressDialog.setMessage(msg);
    }
}

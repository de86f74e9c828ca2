package sideload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bn.nook.model.MoveFilesManager;
import com.bn.nook.model.product.Product;
import com.lorvoro.bnaudiobooksdk.AudiobookSdkConfig;

/**
 * The state of the move of titles between the device's storage and the SD card that runs now:
 * its direction, how many titles and files it holds and has moved, when it started, and whether
 * the user asked it to stop. MoveFilesManager keeps it up to date and announces each change; the
 * progress screen reads it.
 */
public class MoveStatus {

    private static final MoveStatus sInstance = new MoveStatus();

    private volatile boolean moving;
    private volatile boolean movingToSdCard;
    private volatile boolean stopRequested;
    private volatile int totalItemCount;
    private volatile int movedItemCount;
    private volatile int totalFileCount;
    private volatile int movedFileCount;
    private volatile long startTime;
    /** An audiobook's move: the first percent that its progress told (-1 before), and the percents moved since. */
    private volatile int startProgress = -1;
    private volatile int movedProgress;

    public static MoveStatus getInstance() {
        return sInstance;
    }

    /**
     * Starts a new move of the given number of titles and files, with no stop asked.
     */
    public synchronized void start(boolean toSdCard, int itemCount, int fileCount) {
        movingToSdCard = toSdCard;
        totalItemCount = itemCount;
        totalFileCount = fileCount;
        movedItemCount = 0;
        movedFileCount = 0;
        stopRequested = false;
        startTime = System.currentTimeMillis();
        moving = true;
    }

    /**
     * Counts one more title moved, with its files.
     */
    public synchronized void itemMoved(int fileCount) {
        movedItemCount++;
        movedFileCount += fileCount;
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isMovingToSdCard() {
        return movingToSdCard;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /**
     * @return whether the user asked the running move to stop
     */
    public boolean isStopping() {
        return moving && stopRequested;
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }

    public int getMovedItemCount() {
        return movedItemCount;
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    public int getMovedFileCount() {
        return movedFileCount;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Moves an audiobook's file between the device's storage and the SD card off the main thread,
     * with the progress dialog shown; the dialog hears the progress, the end or the error by the
     * audiobook SDK's move broadcasts.
     */
    public void moveAudiobook(Activity activity, Product product, boolean toSdCard, DialogFragment dialog) {
        Context context = activity.getApplicationContext();
        AudiobookSdkConfig.getInstance().setMoveInProgress(true);
        startProgress = -1;
        movedProgress = 0;
        start(toSdCard, 1, 1);
        if (activity instanceof FragmentActivity) {
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "audiobook_move");
        }
        new Thread(() -> {
            boolean moved = MoveFilesManager.move(context, product, toSdCard);
            itemMoved(1);
            setMoving(false);
            AudiobookSdkConfig.getInstance().setMoveInProgress(false);
            if (moved) {
                sendMoveBroadcast(context, new Intent("com.lorvoro.bnaudiobooksdk.intent.move.progress")
                        .putExtra("com.lorvoro.bnaudiobooksdk.extra.download.progress", 100 * 100));
                sendMoveBroadcast(context, new Intent("com.lorvoro.bnaudiobooksdk.intent.move.complete"));
            } else {
                sendMoveBroadcast(context, new Intent("com.lorvoro.bnaudiobooksdk.intent.move.error"));
            }
        }).start();
    }

    private static void sendMoveBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public int getStartProgress() {
        return startProgress;
    }

    public void setStartProgress(int startProgress) {
        this.startProgress = startProgress;
    }

    public void setMovedProgress(int movedProgress) {
        this.movedProgress = movedProgress;
    }

    /** The percents that the audiobook's move has to go from its first told progress, that one included. */
    public int getTotalCount() {
        return 100 - Math.max(startProgress, 0) + 1;
    }

    public int getTotalMovedCount() {
        return movedProgress;
    }
}

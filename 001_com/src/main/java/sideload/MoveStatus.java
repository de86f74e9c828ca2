package sideload;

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
    private volatile int startProgress = -1;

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
        startProgress = -1;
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
     * @return the chapters of the moving audiobook that were moved when its move first reported,
     * -1 before its first report
     */
    public int getStartProgress() {
        return startProgress;
    }

    public void setStartProgress(int startProgress) {
        this.startProgress = startProgress;
    }

    /**
     * Sets how many of the moving audiobook's chapter files are moved.
     */
    public void setMovedProgress(int movedChapters) {
        movedFileCount = movedChapters;
    }
}

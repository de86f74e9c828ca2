package bn.ereader.receivers;

/** Told by LockerSyncReceiver how a locker sync or a profile creation goes. */
public interface LockerSyncListener {
    void onCreateProfileStarted();

    void onCreateProfileFailed(String errorCode);

    void onLockerSyncStarted();

    void onLockerSyncCompleted(boolean initialSync, int syncType, int syncCategory);

    void onLockerSyncProgress();

    void onLockerSyncFailed(String errorCode);
}

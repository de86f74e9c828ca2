package tasks;

/**
 * Told when a library task starts its work, so that a screen that follows it can show its
 * progress; the task itself is handed on.
 */
public interface SyncListener {
    void onSearchRefresh(Object task);
}

package reading;

/**
 * The reading status of the book open in the reader, as the reader reports it.
 */
public final class ReadingStatus {

    public enum Status { CURRENTLY_READING, FINISHED, NOT_STARTED }

    private static volatile Status status = Status.NOT_STARTED;

    private ReadingStatus() {
    }

    public static void update(Status newStatus) {
        status = newStatus;
    }

    public static Status get() {
        return status;
    }
}

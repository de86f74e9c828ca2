package errors;

/**
 * Thrown when a book cannot be opened or unlocked; carries the reader engine's error code.
 */
public class OpenException extends RuntimeException {
    private final int errorCode;

    public OpenException(int errorCode) {
        super("Failed to open book, error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}

/*
 * Unchecked exception that passes only a message to IllegalStateException.
 */
package library.error;

public final class InvalidStateException extends IllegalStateException {

    public InvalidStateException(String message) {
        super(message);
    }
}

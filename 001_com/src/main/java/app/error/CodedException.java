/*
 * A checked exception that carries a code string beside its message, read through getCode.
 */
package app.error;

public class CodedException extends Exception {
    private String code;

    public CodedException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}

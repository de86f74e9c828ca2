package app.serialization

/**
 * Signals a failure while serializing or deserializing.
 */
open class SerializationException : IllegalArgumentException {
    /**
     * Because this extends IllegalArgumentException, callers catching that also catch
     * serialization failures.
     */
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}

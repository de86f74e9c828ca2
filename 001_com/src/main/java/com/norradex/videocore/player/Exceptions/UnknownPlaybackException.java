package com.norradex.videocore.player.Exceptions;

/**
 * Checked exception, since it extends Exception: every caller must catch it or declare it in
 * throws.
 */
public class UnknownPlaybackException extends Exception {
    /**
     * Constructs an exception with {@code null} as its error detail message.
     */
    public UnknownPlaybackException ()
    {
        super();
    }

    /**
     * Constructs an exception with the specified detail message.
     *
     * @param detailedDefaultMessage A string describing this exception
     */
    public UnknownPlaybackException (String detailedDefaultMessage)
    {
        super(detailedDefaultMessage);
    }
}

package com.norradex.videocore.ClosedCaption.Parsers;

/**
 * Class representing the start time, end time and text.
 */
public class TimecodedText {
    /**
     * Returns a hash code for this object.
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Each 64-bit time is folded to 32 bits, as Long.hashCode does, and combined with 31. text
        // must be non-null here, or NullPointerException is thrown.
        int result = (int) (startTime ^ (startTime >>> 32));

        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + text.hashCode();

        return result;
    }

    /**
     * Indicates whether some other object is equal to this one.
     *
     * @param o
     *            {@inheritDoc}
     * @return true if the other object has the same start time, end time and
     *         text; false otherwise.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;

        if (this == o) {
            result = true;
        } else if (!(o instanceof TimecodedText)) {
            result = false;
        } else {
            final TimecodedText that = (TimecodedText) o;

            // All three fields must match. text must be non-null, and since SMIDocument never sets
            // endTime, its entries compare it as 0.
            if (endTime != that.endTime) {
                result = false;
            } else if (startTime != that.startTime) {
                result = false;
            } else if (!text.equals(that.text)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * The start time (on the media's timeline) of the subtitle in milliseconds.
     */
    public long startTime;

    /**
     * The end time (on the media's timeline) of the subtitle in milliseconds.
     */
    public long endTime;

    /**
     * The text to render as a subtitle.
     */
    public String text;
}

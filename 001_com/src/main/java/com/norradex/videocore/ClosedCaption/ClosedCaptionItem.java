package com.norradex.videocore.ClosedCaption;

/**
 * Class for Closed Caption Queue Item.
 */
public final class ClosedCaptionItem {
    /**
     * String for Closed Caption.
     */
    private String text;

    /**
     * Time Code for Caption.
     */
    private int startTime;

    /**
     * Creates an instance of the class.
     *
     * @param captionText
     *            - The closed caption.
     * @param timeCode
     *            - Start Timecode for Captions.
     */
    public ClosedCaptionItem(final String captionText, final int timeCode) {
        text = captionText;
        this.startTime = timeCode;
    }

    /**
     * Captions Text.
     *
     * @return Caption Text.
     */
    public String getText() {
        return text;
    }

    /**
     * Gets the start time of the caption.
     *
     * @return The start time of the caption.
     */
    public int getStartTime() {
        return startTime;
    }

    /**
     * Indicates whether some other object is equal to this one.
     *
     * @param o
     *            - the reference object with which to compare.
     *            {@inheritDoc}
     * @return true if this object is the same as the o argument; false
     *         otherwise.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = true;

        if (this == o) {
            result = true;
        } else if (!(o instanceof ClosedCaptionItem)) {
            result = false;
        } else {
            final ClosedCaptionItem that = (ClosedCaptionItem) o;

            // Equality depends on both start time and text. The same text shown at two different
            // times gives two unequal items.
            if (startTime != that.startTime) {
                result = false;
            } else if (text != null ? !text.equals(that.text) : that.text != null) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns a hash code for this object.
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;

        // The hash uses the same fields as equals, so equal items always hash equally. A null text
        // counts as 0, so a null-text item at 5000 ms hashes to 5000.
        result = 31 * result + startTime;

        return result;
    }
}

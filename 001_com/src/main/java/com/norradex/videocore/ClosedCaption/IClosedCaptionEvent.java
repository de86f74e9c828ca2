package com.norradex.videocore.ClosedCaption;

/**
 * Interface for Closed Caption Event Listener.
 */
public interface IClosedCaptionEvent {
    /**
     * OnClosedCaption Event Handler - The caption happens based on the Timecode
     * in the Closed Caption Queue.
     *
     * @param caption
     *            The Caption
     */
    void onClosedCaptionEvent(final String caption);
}

package com.norradex.videocore.ClosedCaption;

/**
 * Interface for Closed Caption Parsers.
 */
public interface IClosedCaptionParser {
    /**
     * Interface for notifying that the caption is ready.
     */
    interface IClosedCaptionReady {
        /**
         * Event fired when the time code queue is populated and captions are
         * ready for binding. There is no more async effect now.
         *
         * @param queue
         *            - Timecode Queue.
         */
        void onClosedCaptionsReady(ClosedCaptionItem[] queue);
    }

    /**
     * Sets the notification of the closed caption.
     *
     * @param event
     *            - Listener for Closed Caption Ready Event.
     *
     * @return the same instance of the class
     */
    IClosedCaptionParser setOnClosedCaptionReady(final IClosedCaptionReady event);
}

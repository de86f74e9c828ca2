// Stand-in for the Airship SDK's message centre message (com.urbanairship.richpush.RichPushMessage):
// the id of a message, the address of its body page and whether it has been read.
package com.urbanairship.richpush;

public class RichPushMessage {
    private final String mMessageId;
    private final String mMessageBodyUrl;
    private boolean mRead;

    public RichPushMessage(String messageId, String messageBodyUrl) {
        mMessageId = messageId;
        mMessageBodyUrl = messageBodyUrl;
    }

    public String getMessageId() {
        return mMessageId;
    }

    /** No message service sends the messages here, so none has a title. */
    public String getTitle() {
        return null;
    }

    public String getMessageBodyUrl() {
        return mMessageBodyUrl;
    }

    public synchronized boolean isRead() {
        return mRead;
    }

    public synchronized void markRead() {
        mRead = true;
    }
}

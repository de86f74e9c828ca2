// Stand-in for the Airship SDK's message centre message (com.urbanairship.richpush.RichPushMessage):
// the id of a message, its title, the address of its body page (none when no message service has
// it) and whether it has been read.
package com.urbanairship.richpush;

public class RichPushMessage {
    private final String mMessageId;
    private final String mMessageBodyUrl;
    private final String mTitle;
    private boolean mRead;

    public RichPushMessage(String messageId, String messageBodyUrl, String title) {
        mMessageId = messageId;
        mMessageBodyUrl = messageBodyUrl;
        mTitle = title;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getTitle() {
        return mTitle;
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

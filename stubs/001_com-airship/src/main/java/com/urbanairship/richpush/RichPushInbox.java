// Stand-in for the Airship SDK's message inbox (com.urbanairship.richpush.RichPushInbox). No
// message service is reachable here, so a refresh finds no messages beyond those the inbox has;
// it counts the refreshes.
package com.urbanairship.richpush;

public class RichPushInbox {
    private int mFetchCount;

    public synchronized void fetchMessages() {
        mFetchCount++;
    }

    public synchronized int getFetchCount() {
        return mFetchCount;
    }

    /**
     * The inbox holds no messages, so none of them is unread.
     */
    public synchronized int getUnreadCount() {
        return 0;
    }

    /**
     * The inbox holds no messages, so no id finds one.
     */
    public synchronized RichPushMessage getMessage(String messageId) {
        return null;
    }
}

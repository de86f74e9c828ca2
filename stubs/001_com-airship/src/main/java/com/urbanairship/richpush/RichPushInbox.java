// Stand-in for the Airship SDK's message inbox (com.urbanairship.richpush.RichPushInbox). No
// message service is reachable here, so a refresh finds no messages and the inbox stays empty.
package com.urbanairship.richpush;

public class RichPushInbox {
    /**
     * No message service is reachable, so there is nothing to fetch.
     */
    public void fetchMessages() {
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

// Stand-in for the Airship SDK's message inbox (com.urbanairship.richpush.RichPushInbox). No
// message service is reachable here, so a refresh finds no messages and the inbox stays empty;
// its listeners hear of each change to what it holds.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushInbox {

    /** Hears that the inbox's messages changed. */
    public interface Listener {
        void onInboxUpdated();
    }

    private final Map<String, RichPushMessage> mMessages = new LinkedHashMap<>();
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * No message service is reachable, so there is nothing to fetch.
     */
    public void fetchMessages() {
    }

    public synchronized int getUnreadCount() {
        int unread = 0;
        for (RichPushMessage message : mMessages.values()) {
            if (!message.isRead()) {
                unread++;
            }
        }
        return unread;
    }

    public synchronized RichPushMessage getMessage(String messageId) {
        return mMessages.get(messageId);
    }

    public synchronized List<RichPushMessage> getMessages() {
        return new ArrayList<>(mMessages.values());
    }

    public void deleteMessages(Set<String> messageIds) {
        synchronized (this) {
            mMessages.keySet().removeAll(messageIds);
        }
        for (Listener listener : mListeners) {
            listener.onInboxUpdated();
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }
}

// Stand-in for the Airship SDK's message inbox (com.urbanairship.richpush.RichPushInbox). No
// message service is reachable here: a refresh takes in the messages that pushes carried since
// (their rich push ids, titled with their alerts); its listeners hear of each change to what it holds.
package com.urbanairship.richpush;

import com.urbanairship.push.PushMessage;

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
    private final Map<String, RichPushMessage> mDelivered = new LinkedHashMap<>();
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    /** Keeps the message that a received push names until the next refresh; the stand-in's receiver calls it. */
    public synchronized void onPushReceived(PushMessage push) {
        String id = push.getRichPushMessageId();
        if (id != null && !id.isEmpty() && !mMessages.containsKey(id)) {
            mDelivered.put(id, new RichPushMessage(id, null, push.getAlert()));
        }
    }

    /**
     * Takes in the messages that pushes delivered since the last refresh.
     */
    public void fetchMessages() {
        synchronized (this) {
            if (mDelivered.isEmpty()) {
                return;
            }
            mMessages.putAll(mDelivered);
            mDelivered.clear();
        }
        for (Listener listener : mListeners) {
            listener.onInboxUpdated();
        }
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

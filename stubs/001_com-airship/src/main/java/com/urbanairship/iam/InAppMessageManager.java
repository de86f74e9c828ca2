// Stand-in for the Airship SDK's in-app messaging (com.urbanairship.iam.InAppMessageManager). It
// keeps the scheduled messages and counts the custom events that their triggers name; a message
// whose trigger reaches its goal is handed to the listeners as displayed and then as finished, and
// leaves the schedule.
package com.urbanairship.iam;

import com.urbanairship.automation.Trigger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class InAppMessageManager {
    private final List<InAppMessageListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Scheduled> mSchedules = new LinkedHashMap<>();

    private static class Scheduled {
        final InAppMessageScheduleInfo info;
        final double[] counts;

        Scheduled(InAppMessageScheduleInfo info) {
            this.info = info;
            this.counts = new double[info.getTriggers().size()];
        }
    }

    public void addListener(InAppMessageListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(InAppMessageListener listener) {
        mListeners.remove(listener);
    }

    /** Schedules the message and gives its schedule id. */
    public synchronized String schedule(InAppMessageScheduleInfo info) {
        String scheduleId = UUID.randomUUID().toString();
        mSchedules.put(scheduleId, new Scheduled(info));
        return scheduleId;
    }

    /**
     * Counts one event of this name for every trigger that names it, and shows the messages whose
     * trigger reached its goal.
     */
    public void onCustomEvent(String eventName) {
        List<Map.Entry<String, Scheduled>> due = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, Scheduled>> it = mSchedules.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Scheduled> entry = it.next();
                List<Trigger> triggers = entry.getValue().info.getTriggers();
                for (int i = 0; i < triggers.size(); i++) {
                    Trigger trigger = triggers.get(i);
                    if (eventName != null && eventName.equals(trigger.getEventName())
                            && ++entry.getValue().counts[i] >= trigger.getGoal()) {
                        due.add(entry);
                        it.remove();
                        break;
                    }
                }
            }
        }
        for (Map.Entry<String, Scheduled> entry : due) {
            InAppMessage message = entry.getValue().info.getInAppMessage();
            for (InAppMessageListener listener : mListeners) {
                listener.onMessageDisplayed(entry.getKey(), message);
            }
            for (InAppMessageListener listener : mListeners) {
                listener.onMessageFinished(entry.getKey(), message, ResolutionInfo.dismissed());
            }
        }
    }
}

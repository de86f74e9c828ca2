// Stand-in for the Airship SDK's custom event (com.urbanairship.analytics.CustomEvent). Nothing is
// sent: a tracked event goes to the in-app message scheduling, whose triggers count the events
// by name.
package com.urbanairship.analytics;

import com.urbanairship.UAirship;

public class CustomEvent {
    private final String mEventName;

    private CustomEvent(String eventName) {
        mEventName = eventName;
    }

    /** Counts the event for the scheduled in-app messages; before takeOff it is dropped. */
    public void track() {
        if (UAirship.isFlying()) {
            UAirship.shared().getInAppMessagingManager().onCustomEvent(mEventName);
        }
    }

    public static class Builder {
        private final String mEventName;

        public Builder(String eventName) {
            mEventName = eventName;
        }

        /** The value the event carries, such as a purchase's price; nothing is sent, so it goes nowhere. */
        public Builder setEventValue(double value) {
            return this;
        }

        public CustomEvent create() {
            return new CustomEvent(mEventName);
        }
    }
}

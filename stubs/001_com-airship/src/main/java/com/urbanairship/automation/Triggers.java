// Stand-in for the Airship SDK's trigger builders (com.urbanairship.automation.Triggers).
package com.urbanairship.automation;

/**
 * Builds custom-event triggers from an event name and a count goal, which defaults to one when
 * unset.
 */
public class Triggers {
    private Triggers() {
    }

    public static CustomEventTriggerBuilder newCustomEventTriggerBuilder() {
        return new CustomEventTriggerBuilder();
    }

    public static class CustomEventTriggerBuilder {
        private String mEventName;
        private double mCountGoal = 1;

        public CustomEventTriggerBuilder setEventName(String eventName) {
            mEventName = eventName;
            return this;
        }

        public CustomEventTriggerBuilder setCountGoal(double countGoal) {
            mCountGoal = countGoal;
            return this;
        }

        public Trigger build() {
            return new Trigger(mEventName, mCountGoal);
        }
    }
}

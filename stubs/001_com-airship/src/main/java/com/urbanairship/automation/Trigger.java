// Stand-in for the Airship SDK's automation trigger (com.urbanairship.automation.Trigger): a
// scheduled in-app message is shown once the named custom event has been tracked goal times.
package com.urbanairship.automation;

public class Trigger {
    private final String mEventName;
    private final double mGoal;

    Trigger(String eventName, double goal) {
        mEventName = eventName;
        mGoal = goal;
    }

    public String getEventName() {
        return mEventName;
    }

    public double getGoal() {
        return mGoal;
    }
}

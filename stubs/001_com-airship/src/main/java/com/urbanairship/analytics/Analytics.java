// Stand-in for the Airship SDK's analytics (com.urbanairship.analytics.Analytics). Nothing is sent:
// an added custom event is tracked as CustomEvent.track tracks it, for the in-app message triggers.
package com.urbanairship.analytics;

public class Analytics {
    public void addEvent(CustomEvent event) {
        event.track();
    }
}

// Stand-in for the Airship SDK's in-app message (com.urbanairship.iam.InAppMessage): the text that
// a push asked to show inside the app.
package com.urbanairship.iam;

public class InAppMessage {
    private final String mId;
    private final String mAlert;

    public InAppMessage(String id, String alert) {
        mId = id;
        mAlert = alert;
    }
}

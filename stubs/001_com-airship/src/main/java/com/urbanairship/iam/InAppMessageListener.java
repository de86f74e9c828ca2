// Stand-in for the Airship SDK's in-app message listener (com.urbanairship.iam.InAppMessageListener).
package com.urbanairship.iam;

public interface InAppMessageListener {
    void onMessageDisplayed(String scheduleId, InAppMessage message);

    void onMessageFinished(String scheduleId, InAppMessage message, ResolutionInfo resolutionInfo);
}

// Stand-in for the Airship SDK's push message (com.urbanairship.push.PushMessage): the extras of a
// push, read through the names that this stand-in gives them.
package com.urbanairship.push;

import android.os.Bundle;

import com.urbanairship.actions.ActionValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushMessage {
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_CANONICAL_PUSH_ID = "com.urbanairship.push.CANONICAL_PUSH_ID";
    public static final String EXTRA_RICH_PUSH_ID = "com.urbanairship.push.RICH_PUSH_ID";
    /** The actions to run, a JSON object from action name to value. */
    public static final String EXTRA_ACTIONS = "com.urbanairship.actions";
    public static final String EXTRA_INTERACTIVE_TYPE = "com.urbanairship.interactive_type";
    public static final String EXTRA_INTERACTIVE_ACTIONS = "com.urbanairship.interactive_actions";

    private final Bundle mPushBundle;

    public PushMessage(Bundle pushBundle) {
        mPushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    public Bundle getPushBundle() {
        return mPushBundle;
    }

    public String getAlert() {
        return mPushBundle.getString(EXTRA_ALERT);
    }

    public String getCanonicalPushId() {
        return mPushBundle.getString(EXTRA_CANONICAL_PUSH_ID);
    }

    public String getRichPushMessageId() {
        return mPushBundle.getString(EXTRA_RICH_PUSH_ID);
    }

    public String getInteractiveNotificationType() {
        return mPushBundle.getString(EXTRA_INTERACTIVE_TYPE);
    }

    public String getInteractiveActionsPayload() {
        return mPushBundle.getString(EXTRA_INTERACTIVE_ACTIONS);
    }

    /** The push's actions by name; empty when it has none or they are no JSON object. */
    public Map<String, ActionValue> getActions() {
        Map<String, ActionValue> actions = new HashMap<>();
        String json = mPushBundle.getString(EXTRA_ACTIONS);
        if (json == null) {
            return actions;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                actions.put(name, new ActionValue(object.get(name)));
            }
        } catch (JSONException e) {
            actions.clear();
        }
        return actions;
    }
}

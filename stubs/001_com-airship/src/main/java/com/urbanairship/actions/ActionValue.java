// Stand-in for the Airship SDK's action value (com.urbanairship.actions.ActionValue): the value an
// action is run with, such as the URL of a deep link.
package com.urbanairship.actions;

public class ActionValue {
    private final Object mValue;

    public ActionValue(Object value) {
        mValue = value;
    }

    /** The value as text, or null when it is no text. */
    public String getString() {
        return mValue instanceof String ? (String) mValue : null;
    }
}

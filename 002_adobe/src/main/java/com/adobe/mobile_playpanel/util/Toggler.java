package com.adobe.mobile_playpanel.util;

/**
 * A flag that is set once and stays set until reset, so an event fires once per arrival.
 */
public class Toggler {
    private boolean mSet;

    public boolean isReset() {
        return !mSet;
    }

    public void set() {
        mSet = true;
    }

    public void reset() {
        mSet = false;
    }
}

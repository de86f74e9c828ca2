package com.adobe.core.model;

/**
 * One tracked event: a category, such as a screen, and the action taken there.
 */
public class TrackingData {
    private final String category;
    private final String action;

    public TrackingData(String category, String action) {
        this.category = category;
        this.action = action;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        return category + ":" + action;
    }
}

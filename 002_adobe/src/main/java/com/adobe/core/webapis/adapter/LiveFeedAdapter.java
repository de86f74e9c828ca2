/*
 * Holds a list of LiveFeedItem activities, storing and returning the same list reference without
 * copying.
 */
package com.adobe.core.webapis.adapter;

import com.adobe.core.entity.LiveFeedItem;

import java.util.List;

public class LiveFeedAdapter {
	private List<LiveFeedItem> activities;

	public List<LiveFeedItem> getActivities() {
		return activities;
	}

	public void setActivities(List<LiveFeedItem> activities) {
		this.activities = activities;
	}
}

/*
 * Declares saving live feed items under a type string, reading them back by type, and showing all
 * stored data.
 */
package com.adobe.mobile_playpanel.imp;

import com.adobe.core.entity.LiveFeedItem;

import java.util.List;

public interface ActivityCacheInterface {
	public List<LiveFeedItem> getActivityInCache(String type, int n);
	public void saveActivityitem(LiveFeedItem item, String type);
	public void ShowAllDataInDatabase();
}

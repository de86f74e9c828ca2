/*
 * Represents one live feed entry that links a UserItem, a GameFeedItem, a timestamp, a count, an
 * optional comment and a type string. The fields are filled by setters, and toString passes the
 * object to Utils.toJsonString.
 */
package com.adobe.core.entity;

import com.adobe.core.webapis.Utils;

import java.util.Date;

public class LiveFeedItem {

	private String comment;

	private int count;

	private GameFeedItem game;

	private Date timestamp;

	private UserItem user;

	/**
	 * Free text with no allowed values checked here, so readers must handle whatever string a
	 * setter supplied, including null.
	 */
	private String type;

	public String getComment() {
		return comment;
	}

	public int getCount() {
		return count;
	}

	public GameFeedItem getGame() {
		return game;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getType() {
		return type;
	}

	public UserItem getUser() {
		return user;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setGame(GameFeedItem gameItem) {
		this.game = gameItem;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUser(UserItem userItem) {
		this.user = userItem;
	}

	@Override
	public String toString() {
		return Utils.toJsonString(this);
	}
}

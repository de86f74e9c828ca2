/*
 * Carries one comment record: an id, a rating, the text, a timestamp and the UserItem that wrote
 * it, all as mutable fields filled through setters.
 */
package com.adobe.core.entity;

import com.adobe.core.webapis.Utils;

import java.util.Date;

public class CommentItem {

	private String id;

	private String userRating;

	private String text;

	private Date timestamp;

	private UserItem user;

	public String getId() {
		return id;
	}

	/**
	 * The rating accessors read and write the field userRating, so their property name differs
	 * from the field name.
	 */
	public String getRating() {
		return userRating;
	}

	public String getText() {
		return text;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public UserItem getUser() {
		return user;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRating(String rating) {
		this.userRating = rating;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setUser(UserItem userItem) {
		this.user = userItem;
	}

	@Override
	public String toString() {
		return Utils.toJsonString(this);
	}
}

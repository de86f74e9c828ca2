/*
 * Wraps one UserItem behind a private field with a getter and setter.
 */
package com.adobe.core.webapis.adapter;

import com.adobe.core.entity.UserItem;

public class UserItemAdapter {
	private UserItem user;

	public UserItem getUser() {
		return user;
	}

	public void setUser(UserItem user) {
		this.user = user;
	}
}

/*
 * Holds a single GameFeedItem in a mutable field with a plain getter and setter.
 */
package com.adobe.core.webapis.adapter;

import com.adobe.core.entity.GameFeedItem;

public class GameFeedAdapter {
	GameFeedItem game;
	public GameFeedItem getGame() {
		return game;
	}
	public void setGame(GameFeedItem game) {
		this.game = game;
	}
	
}

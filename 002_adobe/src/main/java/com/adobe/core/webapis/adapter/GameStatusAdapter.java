/*
 * Wraps one GameStatus value, exposed through getGameStats and setGameStats over the gamestats
 * field.
 */
package com.adobe.core.webapis.adapter;

import com.adobe.core.entity.GameStatus;

public class GameStatusAdapter {
	private GameStatus gamestats; 
	
	public GameStatus getGameStats() {
		return gamestats;
	}

	public void setGameStats(GameStatus gameStats) {
		this.gamestats = gameStats;
	}

}

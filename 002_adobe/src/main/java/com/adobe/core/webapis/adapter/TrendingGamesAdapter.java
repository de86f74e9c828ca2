/*
 * Holds a list of trending Game objects in a public field that also has a getter and setter.
 */
package com.adobe.core.webapis.adapter;

import com.adobe.core.model.Game;

import java.util.List;

public class TrendingGamesAdapter {
	
	public List<Game> trendinggames;

	public List<Game> getTrendinggames() {
		return trendinggames;
	}

	public void setTrendinggames(List<Game> trendinggames) {
		this.trendinggames = trendinggames;
	}
}

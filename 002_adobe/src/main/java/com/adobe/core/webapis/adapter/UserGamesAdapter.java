/*
 * Holds a list of Game objects in the public usergames field, with a getter and setter.
 */
package com.adobe.core.webapis.adapter;

import com.adobe.core.model.Game;

import java.util.List;

public class UserGamesAdapter {
		public List<Game> usergames;

		public List<Game> getUsergames() {
			return usergames;
		}

		public void setUsergames(List<Game> usergames) {
			this.usergames = usergames;
		}
	
}

/*
 * Bundles a game's GameStatus, its game id, a TextView and a saved time into one object; the
 * fields are package-private, so code in this package can bypass the accessors, and the boxed
 * savedTime stays null until set.
 */
package com.adobe.core.model;

import android.widget.TextView;

import com.adobe.core.entity.GameStatus;

public class GameStatusPackage {
	GameStatus gameStatus;
	String gameid;
	TextView textView;
	Long savedTime;

	public String getGameid() {
		return gameid;
	}

	public void setGameid(String gameid) {
		this.gameid = gameid;
	}

	public TextView getTextView() {
		return textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public GameStatus getGameStatus() {
		return gameStatus;
	}

	public void setGameStatus(GameStatus gameStatus) {
		this.gameStatus = gameStatus;
	}

	public Long getSavedTime() {
		return savedTime;
	}

	public void setSavedTime(Long savedTime) {
		this.savedTime = savedTime;
	}

}

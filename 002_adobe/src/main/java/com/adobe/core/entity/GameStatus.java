/*
 * Stores rating and comment statistics for a game: the average, minimum and maximum rating, the
 * number of ratings and the comment count. The setters accept any value, so nothing keeps
 * minRating at or below maxRating.
 */
package com.adobe.core.entity;

import com.adobe.core.webapis.Utils;

public class GameStatus {

	private double averageRating;

	private int commentCount;

	private int maxRating;

	private int minRating;

	private int numRatings;

	/**
	 * The average is held in the field averageRating but both accessors expose it under the
	 * shorter name AvgRating.
	 */
	public double getAvgRating() {
		return averageRating;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getMaxRating() {
		return maxRating;
	}

	public int getMinRating() {
		return minRating;
	}

	public int getNumRatings() {
		return numRatings;
	}

	public void setAvgRating(double avgRating) {
		this.averageRating = avgRating;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setMaxRating(int maxRating) {
		this.maxRating = maxRating;
	}

	public void setMinRating(int minRating) {
		this.minRating = minRating;
	}

	public void setNumRatings(int numRatings) {
		this.numRatings = numRatings;
	}

	@Override
	public String toString() {
		return Utils.toJsonString(this);
	}
}

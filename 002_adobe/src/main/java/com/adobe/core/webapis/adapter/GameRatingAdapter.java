/*
 * Carries one float user rating through a plain getter and setter.
 */
package com.adobe.core.webapis.adapter;

public class GameRatingAdapter {
	private float userRating;

	public float getUserRating() {
		return userRating;
	}

	public void setUserRating(float userRating) {
		this.userRating = userRating;
	}
}

/*
 * Pairs a landing URL with an integer rank; rank stays zero until setRank is called.
 */
package com.adobe.core.entity;

public class FeaturedInfo {

	private String landingURL;

	private int rank;

	public String getLandingURL() {
		return landingURL;
	}

	public int getRank() {
		return rank;
	}

	public void setLandingURL(String landingURL) {
		this.landingURL = landingURL;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}

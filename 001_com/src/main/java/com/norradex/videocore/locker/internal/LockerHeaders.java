/*
 * Names the HTTP headers sent to the locker; toString returns the wire header name, which
 * LockerUtils uses as map keys.
 */
package com.norradex.videocore.locker.internal;

/**
 * Represents the Headers that the Locker uses.
 */
public enum LockerHeaders {
	API_KEY("X-D3-API-KEY"),
	APP_SOURCE("X-D3-APP-SOURCE"),
	CONTENT_TYPE("Content-Type"),
	ACCEPT("Accept"),
	AUTHORIZATION("Authorization");
	
	private String value;
	
	LockerHeaders(String value) {
		this.value = value;
	}
	
	public String toString() {
		return value;
	}
}

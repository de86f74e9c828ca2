/*
 * Declares a single no-argument creation method returning values of type A.
 */
package com.lorvoro.lib.search.util;

public interface Factory<A> {
	public A create();	
}

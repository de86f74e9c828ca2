package com.lorvoro.lib.search.util;

/**
 * Takes a value when it is ready; returns whether it kept it.
 */
public interface Consumer<A> {
    boolean consume(A value);
}

/*
 * Declares an abstract class with no fields or methods at all.
 */
package com.lorvoro.bnaudiobooksdk;

public abstract class PlaceholderB {
}

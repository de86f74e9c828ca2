/*
 * Empty abstract class with no members or behavior.
 */
package com.lorvoro.lib.settings;

public abstract class PlaceholderBaseA {
}

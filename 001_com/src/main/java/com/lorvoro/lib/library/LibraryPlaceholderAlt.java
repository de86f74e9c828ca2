/*
 * Empty abstract class with no members, fields or behavior of its own.
 */
package com.lorvoro.lib.library;

public abstract class LibraryPlaceholderAlt {
}

/*
 * Declares an abstract class with no fields, methods or members.
 */
package com.lorvoro.lib.library;

public abstract class LibraryElement {
}

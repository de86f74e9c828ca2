/*
 * Declares an empty marker interface with no methods.
 */
package com.bn.nook.widget;

public interface ErrorStyleEditTextInterface {
}

/*
 * Declares an abstract class with no members, usable only as a base type.
 */
package com.bn.nook.drpcommon.views;

public abstract class ReaderViewMarker {
}

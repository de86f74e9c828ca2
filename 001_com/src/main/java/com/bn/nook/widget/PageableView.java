/*
 * Declares an empty interface that holds an empty nested listener interface.
 */
package com.bn.nook.widget;

public interface PageableView {
  interface OnPageListener {
  }
}

package com.lorvoro.lib.search.util;

/**
 * A unit of computation that has a {@link String} name.
 */
public interface NamedTask extends Runnable {

  /**
   * @return name of computation
   */
  String getName();
}

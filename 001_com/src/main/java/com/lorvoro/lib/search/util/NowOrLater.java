package com.lorvoro.lib.search.util;

/**
 * A value that is either ready now or handed to a Consumer callback once it becomes ready.
 */
public interface NowOrLater<C> {
  /**
   * Returns the value now if there is one, and null otherwise. Compare with
   * {@link #getLater(Consumer)}.
   */
  C getNow();

  /**
   * Returns true if a value is ready now, and false otherwise.
   */
  boolean haveNow();

  /**
   * Gets the value when it is ready by passing it to the callback.
   * 
   * @param callback will be giving the value now or later
   */
  void getLater(Consumer<? super C> callback);
}

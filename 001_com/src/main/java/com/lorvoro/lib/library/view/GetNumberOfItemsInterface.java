/*
 * An empty interface with no methods, so it requires nothing of implementing classes.
 */
package com.lorvoro.lib.library.view;

public interface GetNumberOfItemsInterface {
}

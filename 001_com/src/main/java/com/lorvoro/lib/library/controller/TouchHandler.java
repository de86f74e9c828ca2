package com.lorvoro.lib.library.controller;

import android.view.View;

import com.lorvoro.lib.library.model.ItemKey;

/**
 * Handles the touches on the library's item lists, and tells which item was touched last.
 */
public interface TouchHandler extends View.OnTouchListener {

    ItemKey getLastTouchedItemKey();
}

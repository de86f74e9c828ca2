/*
 * Tracks which key codes are currently pressed by recording true on ACTION_DOWN and false on
 * ACTION_UP in a map keyed by key code. The caller must forward each key event to
 * dispatchKeyEvent; codes never seen report not held, and other actions are ignored.
 */
package com.lorvoro.viewutils;

import android.view.KeyEvent;

import java.util.TreeMap;

public class KeyHeldHelper {
    private TreeMap<Integer, Boolean> map;

    public KeyHeldHelper() {
        map = new TreeMap<Integer, Boolean>();
    }

    public void dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            map.put(event.getKeyCode(), true);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            map.put(event.getKeyCode(), false);
        }
    }

    public boolean isBeingHeld(int keyCode) {
        Boolean ret = map.get(keyCode);
        if (ret != null && ret == true) {
            return true;
        }
        return false;
    }
}

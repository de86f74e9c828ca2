/*
 * Declares a settable easter-egg flag and a way to query it.
 */
package com.lorvoro.lib.library.controller;

public interface InputHandler {

    void setEasterEggEnabled(boolean easterEggEnabled);

    boolean easterEggEnabled();

}

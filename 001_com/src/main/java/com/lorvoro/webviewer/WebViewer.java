package com.lorvoro.webviewer;

/**
 * The web viewers' shared state. titlePending tells the shop's next results screen to take the
 * search query of the last store link as its title.
 */
public class WebViewer {

    public static final String TAG = "WebViewer";

    public static boolean titlePending;
}

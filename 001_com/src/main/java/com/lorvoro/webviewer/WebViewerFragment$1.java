/*
 * Declares an empty package-private abstract Runnable with no members of its own.
 */
package com.lorvoro.webviewer;

abstract class WebViewerFragment$1 implements Runnable {

}

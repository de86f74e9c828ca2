/*
 * Provides an orientation listener whose onChanged does nothing.
 */
package com.bn.nook.r2reader

import app.display.OrientationMonitor

internal class NoOpCallback : OrientationMonitor.OrientationListener {
    override fun onChanged() = Unit
}

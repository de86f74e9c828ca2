package com.lorvoro.lib.epdcommon.view

/**
 * To listen on user fast flip mode change, use this interface.
 */
interface EpdFastFlipModeInterface {
    /**
     * Receives the new state: true when fast flip mode is on.
     */
    fun onFastFlipStateChanged(isFastFlipModeOn: Boolean)
}

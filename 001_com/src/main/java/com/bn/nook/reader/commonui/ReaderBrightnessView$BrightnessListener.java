/*
 * Brightness callback. ReaderBrightnessView skips reading window attributes when its context
 * implements it.
 */
package com.bn.nook.reader.commonui;

public interface ReaderBrightnessView$BrightnessListener {
        public void onBrightnessChanged(int brightnessVal);
}

package com.bn.nook.reader.commonui;

import android.widget.SeekBar;

/**
 * Applies the brightness of the view's seek bar as it moves: a host that listens for brightness
 * gets the value, any other host's window takes it.
 */
class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final ReaderBrightnessView view;

    BrightnessSeekListener(ReaderBrightnessView view) {
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (view.getContext() instanceof ReaderBrightnessView$BrightnessListener) {
            ((ReaderBrightnessView$BrightnessListener) view.getContext()).onBrightnessChanged(progress);
        } else {
            view.setBrightness(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

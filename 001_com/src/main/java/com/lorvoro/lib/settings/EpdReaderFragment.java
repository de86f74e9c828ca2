package com.lorvoro.lib.settings;

import com.bn.nook.reader.util.ReaderSettingsFragment;

/**
 * The reader settings as the e-paper devices show them; the reader settings screen already leaves
 * out what those devices lack (the volume keys' page turns, the DRP page animations).
 */
public class EpdReaderFragment extends ReaderSettingsFragment {
}

/*
 * Callbacks a notes list row uses to report a tap or a long press, each with the item id.
 */
package com.bn.nook.reader.lib.interfaces;

public interface CNPNotesActionInterface {
    /*click event */
    public void processOnNoteItemClick(int itemId);

    /*long click event*/
    public void processOnHighlightLongClick(int itemId);
    public void processOnNoteLongClick(int itemId);
}

/*
 * Receives selection-menu actions: highlight, remove highlight, note, share, look up and find.
 * Overloads take an annotation, a color, a word or a menu id, and hideHighlightViews closes the
 * highlight UI.
 */
package com.bn.nook.reader.lib.interfaces;

import com.bn.nook.reader.lib.ugc.UGCAnnotation;

public interface HighlightMenuActionInterface {
    void processRemoveHighlightButtonClick(UGCAnnotation ugc);

    void processShareButtonClick();

    void processShareButtonClick(String word);

    void processNoteButtonClick();

    void processHighlightButtonClick();

    void processLookupButtonClick();

    void processFindButtonClick();

    void processNoteButtonClick(UGCAnnotation annotation);

    void processHighlightButtonClick(UGCAnnotation annotation, String inColor);

    void processLookupButtonClick(String inMenuID);

    void processFindButtonClick(String inMenuID);

    void processHighlightButtonClick(String inMenuID);

    void hideHighlightViews();
}

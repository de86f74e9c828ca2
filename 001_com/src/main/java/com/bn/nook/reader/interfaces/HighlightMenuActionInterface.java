/*
 * Receives the highlight menu's actions: highlight, remove highlight, note, lookup, find, copy,
 * share and hiding the highlight views. Note, lookup, find, copy and share each also have a form
 * with no arguments. Next to it is a form that takes the selected text, the annotation or the
 * lookup word data.
 */
package com.bn.nook.reader.interfaces;

import com.bn.nook.reader.ugc.UGCAnnotation;

public interface HighlightMenuActionInterface {
    void processHighlightButtonClick(String text);

    void processHighlightButtonClick(UGCAnnotation annotation, String text);

    void processRemoveHighlightButtonClick(UGCAnnotation annotation);

    void processNoteButtonClick();

    void processNoteButtonClick(UGCAnnotation annotation);

    void processLookupButtonClick(String word, String defn, String start, String end);

    void processLookupButtonClick();

    void processFindButtonClick(String text);

    void processFindButtonClick();

    void processCopyButtonClick(String text);

    void processCopyButtonClick();

    void processShareButtonClick(String text);

    void processShareButtonClick();

    void hideHighlightViews();
}

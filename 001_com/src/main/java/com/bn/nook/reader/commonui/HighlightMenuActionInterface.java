package com.bn.nook.reader.commonui;

import android.content.Context;

/** 
 * Provides the context and the button callbacks for the highlight menu.
 */
public interface HighlightMenuActionInterface 
{
    public void processHighlightButtonClick();
    
    public void processNoteButtonClick();
    
    public void processCopyButtonClick();
    
    public void processLookupButtonClick();

    public void processShareButtonClick();
    
    public Context getContext();
}

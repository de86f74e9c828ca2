/*
 * Callbacks for a lookup UI's two search buttons, plus its Context.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;

public interface LookupActionInterface {        
    public void processOnWikiButtonClick();
    public void processOnGoogleButtonClick();  
    public Context getContext();
}

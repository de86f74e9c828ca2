/*
 * Callbacks a highlight handle owner supplies: a context and box filling.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;

public interface HighlightHandleActionInterface 
{
	public Context getContext();
	public void fillHighlightBox(int x,int y,HighlightHandleView.HandleType sc);
}

package com.bn.nook.reader.commonui;

/**
 * Immutable five-int set for one theme; constructor order is label, background, text, link, title.
 */
public class  ReaderCommonUIConstants$Theme {
	
	public final int labelR;
    public final int bgColorR;
    public final int textColorR;
    public final int linkColorR;
    public final int titleColorR;
    
    public ReaderCommonUIConstants$Theme(int label, int bgColor, int textColor, int linkColor, 
            int titleColor) {
        labelR = label;
        bgColorR = bgColor; textColorR = textColor;
        linkColorR = linkColor; titleColorR = titleColor;
    }
	
}

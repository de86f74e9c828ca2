/*
 * Three modes, each with a matching height constant in ReaderCommonUIConstants.
 */
package com.bn.nook.reader.commonui;

public enum  ReaderCommonUIConstants$CNPMode {
        DEFAULT,
    	NORMAL, 
        EXPANDED}

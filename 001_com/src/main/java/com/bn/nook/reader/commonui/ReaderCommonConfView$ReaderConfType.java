/*
 * Confirmation layout: ERR_DIALOG hides cancel and centers the buttons, while DEFAULT right-aligns
 * them.
 */
package com.bn.nook.reader.commonui;

public enum  ReaderCommonConfView$ReaderConfType {
	DEFAULT, 
	ERR_DIALOG
	}

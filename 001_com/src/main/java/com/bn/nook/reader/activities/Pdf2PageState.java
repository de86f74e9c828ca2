package com.bn.nook.reader.activities;

/**
 * Static state, so the two bits are shared process-wide; dirty and two-page flags change
 * independently of each other.
 */
public final class Pdf2PageState {
	
	/*
	 * Bit flags: 0x01 marks the state as dirty, 0x02 indicates a 2 page PDF.
	 */
	private static int pdf2pageState = 0;
	
	protected static void setDirty () {
		pdf2pageState |= 0x01;
	}
	
	protected static void clearDirty () {
		pdf2pageState &= ~0x01;
	}
	
	protected static boolean isDirty () {
		return (pdf2pageState&0x01)==0x01;
	}
	
	protected static void set2pagePdf () {
		pdf2pageState |= 0x02;
	}
	
	protected static void set1pagePdf () {
		pdf2pageState &= ~0x02;
	}
	
	protected static boolean is2PagePdf () {
		return (pdf2pageState&0x02)==0x02;
	}
	
}

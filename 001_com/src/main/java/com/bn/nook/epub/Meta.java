/*
 * Maps the ltr and rtl direction codes to an enum.
 */
package com.bn.nook.epub;

public class Meta {
		public static enum ReadingDirection {
			leftToRight("ltr"),
			rightToLeft("rtl");
			
			private String mDirection = "";
			ReadingDirection(String direction) {
				mDirection = direction;
			}
			
			public static ReadingDirection fromString(String direction) {
				// Lower-casing makes "RTL" match rightToLeft, and an unmatched code falls back to
				// leftToRight. A null argument throws NullPointerException here.
				direction = direction.toLowerCase();
				ReadingDirection result = leftToRight; // default to left-to-right
				for (ReadingDirection readingDirection : ReadingDirection.values()) {
					if (readingDirection.mDirection.equals(direction)) {
						result = readingDirection;
						break;
					}
				}
				return result;
			}
		}
}

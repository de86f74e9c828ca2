/*
 * Pairs a link string with the rectangles where it appears; getBoundingBoxs returns the live list,
 * not a copy.
 */
package bn.ereader.bookAccess;

import java.util.ArrayList;

public class LinkInfo {
		private String link;
		private ArrayList boundingBoxs = new ArrayList();
		
		public LinkInfo(String link) {
			this.link = link;
		}
		
		public void addBoundingBox(int _x, int _y, int width, int height) {
			BoundingBox anchorBounds = new BoundingBox(_x, _y, width, height);
			boundingBoxs.add(anchorBounds);
		}

		public ArrayList getBoundingBoxs() {
			return boundingBoxs;
		}

		public String getLink() {
			return link;
		}

		public String toString() {
			return link + ", BoundingBoxes=" + (boundingBoxs != null ? boundingBoxs.size() : 0);
		}
	}

/*
 * Holds an axis-aligned rectangle as integer x, y, width and height, where a width and height of
 * -1 mark an empty or failed box that isValid rejects. Instance methods grow, clip, intersect and
 * hit-test one box, treating the left and top edges as inclusive and the right and bottom edges as
 * exclusive. Static helpers take a raw ArrayList whose elements must all be BoundingBox, or the
 * cast throws. They compute extents across the whole list or test whether a point falls in the
 * region the boxes cover together. Each list-taking helper tolerates a null list.
 */
package bn.ereader.bookAccess;

import java.util.ArrayList;

public class BoundingBox {
	private int x;

	private int y;

	private int width;

	private int height;

	/**
	 * Starts as an empty box at the origin, and the -1 size keeps isValid false until set or the
	 * setters give it a positive size.
	 */
	public BoundingBox() {
		x = 0;
		y = 0;
		height = -1;
		width = -1;
	}

	public BoundingBox(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public static void expandAll(ArrayList recList, int boxAdj) {
		expandAll(recList, boxAdj, boxAdj, boxAdj, boxAdj);
	}

	/**
	 * Mutates each box in place, so the caller's list elements change; a null list does nothing.
	 */
	public static void expandAll(ArrayList recList, int boxLeft, int boxRight,
			int boxTop, int boxBottom) {
		if (recList != null) {
			for (int i = 0; i < recList.size(); i++) {
				((BoundingBox) recList.get(i)).expand(boxLeft, boxRight, boxTop,
						boxBottom);
			}
		}

	}

	/**
	 * The right edge is x + width. A null or empty list returns the sentinel -99999999, so callers
	 * should check the list first. For example, boxes (10,0,5,5) and (3,0,20,5) give 23.
	 */
	public static int getMaxX(ArrayList recList) {
		int maxx = -99999999;

		if (recList != null) {
			for (int i = 0; i < recList.size(); i++) {
				BoundingBox nextBox = (BoundingBox) recList.get(i);
				if (nextBox.x + nextBox.width > maxx) {
					maxx = nextBox.x + nextBox.width;
				}
			}
		}

		return maxx;
	}

	public static  int getMaxY(ArrayList recList) {
		int maxy = -99999999;

		if (recList != null) {
			for (int i = 0; i < recList.size(); i++) {
				BoundingBox nextBox = (BoundingBox) recList.get(i);
				if (nextBox.y + nextBox.height > maxy) {
					maxy = nextBox.y + nextBox.height;
				}
			}
		}

		return maxy;
	}

	/**
	 * Only x is compared, not width; a null or empty list returns 99999999.
	 */
	public static int getMinX(ArrayList recList) {
		int minx = 99999999;

		if (recList != null) {
			for (int i = 0; i < recList.size(); i++) {
				BoundingBox nextBox = (BoundingBox) recList.get(i);

				if (nextBox.x < minx) {
					minx = nextBox.x;
				}
			}
		}

		return minx;
	}

	public static int getMinY(ArrayList recList) {
		int miny = 99999999;

		if (recList != null) {
			for (int i = 0; i < recList.size(); i++) {
				BoundingBox nextBox = (BoundingBox) recList.get(i);

				if (nextBox.y < miny) {
					miny = nextBox.y;
				}
			}
		}

		return miny;
	}

	/**
	 * Marks the box empty with a -1 size and returns false, so asIntersect can use the call
	 * directly as its result.
	 */
	private boolean invalidate() {
		width = height = -1;
		return false;
	}

	/**
	 * Takes the union extents of all boxes, then pads 15 left and right. It pads half the tallest
	 * box height above and below, with that height raised to at least 30, so the vertical pad is
	 * at least 15. For example, one box (100,200,50,20) has its height 20 raised to 30, giving the
	 * region x 85..165 and y 185..235 with inclusive edges. A null or empty list returns false.
	 */
	public  static boolean isGenerallyInBoundedRegion(ArrayList bboxs,
			int _x_, int _y_) {

		if (bboxs != null && bboxs.size() != 0) {
			
			double maxHeght = 0.0d;
			int maxx = -10000;
			int maxy = -10000;
			int minx = 10000;
			int miny = 10000;

			for (int i = 0; i < bboxs.size(); i++) {
				BoundingBox nextBBox = (BoundingBox) bboxs.get(i);
				maxHeght = Math.max(maxHeght, nextBBox.getHeight());
				maxx = Math.max(maxx, nextBBox.getX() + nextBBox.getWidth());
				maxy = Math.max(maxy, nextBBox.getY() + nextBBox.getHeight());
				minx = Math.min(minx, nextBBox.getX());
				miny = Math.min(miny, nextBBox.getY());
			}

			if (maxHeght < 30)
				maxHeght = 30;

			minx -= 15;
			maxx += 15;
			// The compound assignment narrows the double back to int, truncating toward zero any
			// .5 left by an odd height.
			miny -= 0.5 * maxHeght;
			maxy += 0.5 * maxHeght;

			return (minx <= _x_ && _x_ <= maxx) && (miny <= _y_ && _y_ <= maxy);
		}

		return false;
	}

	/**
	 * Tests only the first and last boxes by containment. With three or more boxes, a point also
	 * counts if its y lies between the first box's top and the last box's bottom, at any x, so the
	 * middle boxes are never inspected one by one.
	 */
	public static boolean isInBoundedRegion(ArrayList bboxs, int _x_, int _y_) {
		boolean res = false;

		if (bboxs != null) {
			int num = bboxs.size();
			if (num != 0) {
				BoundingBox firstBBox = (BoundingBox) bboxs.get(0);
				res = firstBBox.isInside(_x_, _y_);
				if (num != 1) {
					BoundingBox lastBBox = (BoundingBox) bboxs.get(num - 1);
					res |= lastBBox.isInside(_x_, _y_);
					if (num > 2) {
						res |= ((firstBBox.getY() <= _y_) && (_y_ <= lastBBox
								.getY()
								+ lastBBox.getHeight()));
					}
				}
			}
		}

		return res;
	}

	/**
	 * The left and top edges are inclusive and the right and bottom edges exclusive, matching
	 * isInside.
	 */
	public static boolean isInBox(int _x_, int _y_, int rectX, int rectY,
			int width, int height) {
		if (rectX <= _x_ && _x_ < rectX + width) {
			if (rectY <= _y_ && _y_ < rectY + height)
				return true;
		}

		return false;
	}

	/**
	 * Overwrites this box with the overlap of one and two and returns true, or sets the -1 size
	 * and returns false when they are apart. Boxes that only touch, where one.x + one.width ==
	 * two.x, pass the tests and get a zero width, which isValid then rejects.
	 */
	public boolean asIntersect(BoundingBox one, BoundingBox two) {
		boolean result = true;
		if (one.x + one.width < two.x)
			result = invalidate(); // no horizontal overlap
		else if (two.x + two.width < one.x)
			result = invalidate(); // no horizontal overlap
		else if (one.y + one.height < two.y)
			result = invalidate(); // no vertical overlap
		else if (two.y + two.height < one.y)
			result = invalidate(); // no vertical overlap
		else {
			x = Math.max(one.x, two.x);
			y = Math.max(one.y, two.y);
			int maxX = Math.min(one.x + one.width, two.x + two.width);
			int maxY = Math.min(one.y + one.height, two.y + two.height);
			width = maxX - x;
			height = maxY - y;
			result = true;
		}
		return result;
	}

	/**
	 * Trims the width so the right edge stops at maxX. x is left alone, so a maxX below x gives a
	 * negative width.
	 */
	public void clipX(int maxX) {
		if (x + width > maxX)
			width = maxX - x;
	}

	public void expand(int boxAdj) {
		expand(boxAdj, boxAdj, boxAdj, boxAdj);
	}

	/**
	 * Positive values grow each side outward and negative values shrink it; x and y move by the
	 * left and top amounts, so the far edges move by right and bottom.
	 */
	public void expand(int boxLeft, int boxRight, int boxTop, int boxBottom) {
		x -= boxLeft;
		y -= boxTop;
		width += boxLeft + boxRight;
		height += boxTop + boxBottom;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * Because the right and bottom edges are exclusive, a box with a width or height of 0 or -1
	 * contains no point.
	 */
	public boolean isInside(int _x_, int _y_) {
		return x <= _x_ && _x_ < x + width && y <= _y_ && _y_ < y + height;
	}

	public boolean isValid() {
		return (width > 0) && (height > 0);
	}

	/**
	 * Requires an exact match on all four fields; null gives false.
	 */
	public boolean sameAs(BoundingBox otherBox) {
		if (otherBox != null) {
			return x == otherBox.x && y == otherBox.y && width == otherBox.width
					&& height == otherBox.height;
		}

		return false;
	}

	public void set(int _x, int _y, int _width, int _height) {
		x = _x;
		y = _y;
		width = _width;
		height = _height;
	}

	public void setHeight(int _height) {
		height = _height;
	}

	public void setWidth(int _width) {
		width = _width;
	}

	public void setX(int _x) {
		x = _x;
	}

	public void setY(int _y) {
		y = _y;
	}
	
	public String toString() {
		return "@" + x + "," + y + " [" + width + " x " + height + "]";
	}
}

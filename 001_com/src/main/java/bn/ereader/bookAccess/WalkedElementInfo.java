/*
 * Describes one element met while walking a page: a type code, a brace code, and optional link,
 * start location, end location and bounding box. The optional values are filled in by setters
 * after construction. Fields that are never set stay null, and toString prints them as "null".
 */
package bn.ereader.bookAccess;

public class WalkedElementInfo {
	/**
	 * The type values are distinct powers of two, but elemType holds a single int and transType
	 * matches exact values only, so an OR of several types gives "UNKNOWN".
	 */
	public final static int ELEMENT_UNKNOWN = 0;
	public final static int BODY_REGION = 1;
	public final static int SIDE_REGION = 2;
	public final static int TEXT_ELEMENT = 4;
	public final static int EMBED_ELEMENT = 8;
	public final static int WALK_EMBED_ELEMENT = 16;

	/**
	 * Brace codes arrive as graphBrace and are kept as given, never checked against these values.
	 */
	public final static int WE_BRACE_START = 1;
	public final static int WE_BRACE_END = 2;

	private int elemType;
	private int elemBrace;
	private String link;
	private String startLocationBkmrk;
	private String endLocationBkmrk;
	private BoundingBox boundingBox;

	public WalkedElementInfo(int elementType, int graphBrace) {
		elemType = elementType;
		elemBrace = graphBrace;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}
	
	public int getElementBrace() {
		return elemBrace;
	}

	public int getElementType() {
		return elemType;
	}

	public String getEndLocation() {
		return endLocationBkmrk;
	}

	public String getLink() {
		return link;
	}

	public String getStartLocation() {
		return startLocationBkmrk;
	}

	/**
	 * Replaces any earlier box with a new BoundingBox rather than updating it.
	 */
	public void setBoundingBox(int x, int y, int width, int height) {
		boundingBox = new BoundingBox(x, y, width, height);
	}

	public void setEndBk(String endLocationJBkmrk) {
		endLocationBkmrk = endLocationJBkmrk;
	}

	public void setLink(String urlLink) {
		link = urlLink;
	}

	public void setStartBk(String startLocationJBkmrk) {
		startLocationBkmrk = startLocationJBkmrk;
	}

	public String toString() {
		return "WalkElem. Type=" + transType() +
			", start=" + startLocationBkmrk +
			", end=" + endLocationBkmrk +
			", URL=" + link +
			", BoundingBox=" + boundingBox;
	}
	
	/**
	 * Maps the stored type to its constant name; 0 or any unmatched value gives "UNKNOWN".
	 */
	public String transType() {
		String result = null;
		switch (elemType) {
		case BODY_REGION:
			result = "BODY_REGION";
			break;
		case SIDE_REGION:
			result = "SIDE_REGION";
			break;
		case TEXT_ELEMENT:
			result = "TEXT_ELEMENT";
			break;
		case EMBED_ELEMENT:
			result = "EMBED_ELEMENT";
			break;
		case WALK_EMBED_ELEMENT:
			result = "WALK_EMBED_ELEMENT";
			break;
		default:
			result = "UNKNOWN";
			break;
		}
		
		return result;
	}
}

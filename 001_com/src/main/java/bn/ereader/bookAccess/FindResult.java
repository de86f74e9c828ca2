/*
 * Records one search hit as begin and end location strings, together with a wider surrounding
 * span, optional surrounding text, and a page position the caller sets later. All four
 * constructors go through init, which also builds a SearchRequest from the hit's begin and end
 * locations. Locations are kept as opaque strings and never parsed here.
 */
package bn.ereader.bookAccess;

public class FindResult {
	private SearchRequest bookAnnotation;
	private String beginSurroundingLocation;
	private String endSurroundingLocation;
	private String beginLocation;
	private String endLocation;
	private String surroundingText;
	private double pagePosition;

	public FindResult(String beginLocation, String endLocation) {
		// With no separate surrounding locations, the hit's own locations are reused for them, and
		// the surrounding text stays null.
		init(beginLocation, endLocation, beginLocation, endLocation, null);
	}

	public FindResult(String beginLocation, String endLocation,
			String surroundingText) {
		init(beginLocation, endLocation, beginLocation, endLocation,
				surroundingText);
	}

	public FindResult(String beginLocation, String endLocation,
			String beginSurroundingLocation, String endSurroundingLocation) {
		init(beginLocation, endLocation, beginSurroundingLocation,
				endSurroundingLocation, null);
	}

	public FindResult(String beginLocation, String endLocation,
			String beginSurroundingLocation, String endSurroundingLocation,
			String surroundingText) {
		init(beginLocation, endLocation, beginSurroundingLocation,
				endSurroundingLocation, surroundingText);
	}

	private void init(String beginLocation, String endLocation,
			String beginSurroundingLocation, String endSurroundingLocation,
			String surroundingText) {
		this.beginLocation = beginLocation;
		this.endLocation = endLocation;

		this.beginSurroundingLocation = beginSurroundingLocation;
		this.endSurroundingLocation = endSurroundingLocation;

		this.surroundingText = surroundingText;
		// Built from the hit range, not the surrounding range, and created anew for each result.
		bookAnnotation = new SearchRequest(2,
				beginLocation, endLocation);
	}

	public SearchRequest getAnnotation() {
		return bookAnnotation;
	}

	public String getBeginLocation() {
		return beginLocation;
	}

	public String getBeginSurroundingLocation() {
		return beginSurroundingLocation;
	}

	public String getEndLocation() {
		return endLocation;
	}

	public String getEndSurroundingLocation() {
		return endSurroundingLocation;
	}

	/**
	 * Stays 0.0 until setPagePosition is called.
	 */
	public double getPagePosition() {
		return pagePosition;
	}

	public String getSurroundingText() {
		return surroundingText;
	}

	public void setPagePosition(double position) {
		this.pagePosition = position;
	}

}

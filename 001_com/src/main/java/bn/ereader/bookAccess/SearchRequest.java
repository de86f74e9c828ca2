package bn.ereader.bookAccess;

/** A range of a book that the reader marks, of a given type, from its start to its end location. */
public class SearchRequest {
    private final int type;
    private final String startLocation;
    private final String endLocation;

    public SearchRequest(int type, String startLocation, String endLocation) {
        this.type = type;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
    }
}

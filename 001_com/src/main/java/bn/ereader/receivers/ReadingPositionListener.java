package bn.ereader.receivers;

/** Told by ReadingPositionReceiver of the reading position that the cloud returned for a book. */
public interface ReadingPositionListener {
    void onReadingPositionFetched(String ean, String position);

    void onReadingPositionNotFound();
}

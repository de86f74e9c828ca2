package bn.ereader.receivers;

/** Told by ThumbImageUpdatedReceiver that a book's cover thumbnail changed. */
public interface ThumbImageListener {
    void onThumbImageUpdated(String ean);
}

package listeners;

/** Told when the text of a row of the contents panel's notes is tapped. */
public interface ItemCheckListener {

    /**
     * @param position the row's position
     * @param otherVersion true when the note was made in another version of the book's file
     */
    void onItemChecked(int position, boolean otherVersion);
}

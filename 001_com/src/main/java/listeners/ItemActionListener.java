package listeners;

import android.view.View;

/** Told when the menu button of a row of the contents panel (a bookmark, a note) is tapped. */
public interface ItemActionListener {

    /**
     * @param view the menu button
     * @param position the row's position
     * @param otherVersion true when the row was made in another version of the book's file
     */
    void onMenuAction(View view, int position, boolean otherVersion);
}

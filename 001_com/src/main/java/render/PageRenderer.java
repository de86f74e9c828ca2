package render;

import android.graphics.Bitmap;

/**
 * A page image that a page loading task made: the page's index and its bitmap.
 */
public class PageRenderer {
    private int index = -1;
    private Bitmap bitmap;

    public int getIndex() {
        return index;
    }

    public void setPage(int page) {
        index = page;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

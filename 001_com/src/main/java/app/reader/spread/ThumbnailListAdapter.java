/*
 * Adapts a list of table-of-contents entries through ContentsListAdapterBase. It adds only two
 * things: thumbnail decoding via BitmapLoader and unconditional swipe permission.
 */
package app.reader.spread;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.CopyOnWriteArrayList;

import app.app.bookmarks.TocEntry;
import app.contents.ContentsListAdapterBase;
import imaging.BitmapLoader;

public class ThumbnailListAdapter extends ContentsListAdapterBase {
	public ThumbnailListAdapter(Context context, CopyOnWriteArrayList<TocEntry> entries) {

		super(context, entries);

	}

	@Override
	protected Bitmap loadBitmap(String filename, int width, int height) {
		// Decodes at the requested width and height on every call, with no caching here.
		return BitmapLoader.decode(filename, width, height);
	}

    @Override
    public boolean allowSwipe(boolean isRTL) {
        // Swiping is allowed whatever the reading direction, since isRTL is never consulted.
        return true;
    }

    @Override
	public View getView(int id, View view, ViewGroup parent) {
		return super.getView(id, view, parent);
	}
}

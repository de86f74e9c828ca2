/*
 * Adapts a list of bookmark items for display through the parent BookmarksListAdapter, passing a
 * fixed 2 as the extra constructor argument and having each thumbnail decoded from its file by
 * BitmapLoader.
 */
package app.reader.spread;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.app.bookmarks.BookmarkItem;
import app.contents.BookmarksListAdapter;
import imaging.BitmapLoader;

public class ThumbnailGridAdapter extends BookmarksListAdapter {

	public ThumbnailGridAdapter(Context context, ArrayList<BookmarkItem> initialData, int maxThumbnails) {

		super(context, initialData, maxThumbnails, 2 );

	}

	@Override
	protected Bitmap loadCachedThumbnail(String filename, int width, int height) {
		// Decodes from the file at the requested size on every call; this override keeps no cache
		// of its own.
		return BitmapLoader.decode(filename, width, height);
	}

	@Override
	public View getView(int id, View view, ViewGroup parent) {
		return super.getView(id, view, parent);
	}
}

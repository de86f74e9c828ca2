/*
 * Content URIs for bookmarks, all under one authority: the base URI, a client path, and sync paths
 * for incoming changes, acknowledgements and outgoing updates and deletes. Interface fields are
 * implicitly public static final, so each is parsed once when the interface is initialized.
 */
package app.provider;

import android.net.Uri;

public interface BookmarksContract
{
	Uri bookmarksUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks");
	Uri bookmarksClientUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/client");

	Uri bookmarksSyncInUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncin");
    Uri bookmarksSyncAckUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncack");

    Uri bookmarksSyncOutDeletesUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncoutdeletes");
    Uri bookmarksSyncOutUpdatesUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncoutupdates");
    Uri bookmarksSyncOutDeletesAltUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.bookmarks/syncoutdeletes");

}

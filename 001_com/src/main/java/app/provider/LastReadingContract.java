/*
 * Content URIs for reading positions across three authorities: the lastreading provider with its
 * client and sync paths, and the client paths of two local providers.
 */
package app.provider;

import android.net.Uri;

public interface LastReadingContract
{
	Uri lastReadingUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading");
	Uri lastReadingClientUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/client");
	/**
	 * This and newBookEanUri use the reader.local authority, not lastreading.
	 */
	Uri localClientUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.local/client");
	/**
	 * A separate drp.local authority, distinct from reader.local.
	 */
	Uri drpLocalClientUri = Uri.parse("content://com.lorvoro.app.lib.providers.drp.local/client");
	/**
	 * Sync paths follow: incoming data, acknowledgements, then outgoing adds, updates and deletes.
	 */
	Uri lastReadingSyncInUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncin");
    Uri lastReadingSyncAckUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncack");
    Uri lastReadingSyncOutAddsUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncoutadds");
    Uri lastReadingSyncOutUpdatesUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncoutupdates");
    Uri lastReadingSyncOutDeletesUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.lastreading/syncoutdeletes");
    Uri newBookEanUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.local/new_book_ean");
}

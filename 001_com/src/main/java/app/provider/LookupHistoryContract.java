/*
 * Holds the client content URI of the lookup history provider.
 */
package app.provider;

import android.net.Uri;

public abstract class LookupHistoryContract
{
	public static final Uri lookupHistoryClientUri = Uri.parse("content://com.lorvoro.app.lib.providers.dictionary.lookuphistory/client");
}

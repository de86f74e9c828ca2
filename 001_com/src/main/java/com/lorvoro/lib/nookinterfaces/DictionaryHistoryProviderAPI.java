/*
 * Gives the client content URI of the dictionary lookup history provider.
 */
package com.lorvoro.lib.nookinterfaces;

import android.net.Uri;

public final class DictionaryHistoryProviderAPI {
	public static final Uri CONTENT_URI_CLIENT = Uri.parse("content://com.lorvoro.app.lib.providers.dictionary.lookuphistory/client");
}

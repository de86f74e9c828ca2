/*
 * Holds the client content URI of the reader's font provider.
 */
package app.provider;

import android.net.Uri;

public interface FontContract
{
	Uri fontClientUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.font/client");
}

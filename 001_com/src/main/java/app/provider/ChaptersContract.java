/*
 * Holds the client content URI of the chapters provider.
 */
package app.provider;

import android.net.Uri;

public interface ChaptersContract
{
	Uri chaptersClientUri = Uri.parse("content://com.lorvoro.app.lib.providers.reader.chapters/client");
}

/*
 * Holds a metadata table URI of the lookup provider; BaseColumns supplies the _ID and _COUNT
 * names.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class NookMetadataContract implements BaseColumns
{
	public static final Uri nookMetadataUri = Uri.parse("content://com.lorvoro.app.lib.providers.dictionary.lookup/nook_metadata");
}

/*
 * Holds the lookup provider's efigs_inflections URI; BaseColumns supplies the _ID and _COUNT
 * names.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class InflectionsContract implements BaseColumns
{
	public static final Uri inflectionsUri = Uri.parse("content://com.lorvoro.app.lib.providers.dictionary.lookup/efigs_inflections");
}

/*
 * Holds the lookup provider's efigs_words URI; BaseColumns supplies the _ID and _COUNT names.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class EfigsWordsContract implements BaseColumns
{
	public static final Uri efigsWordsUri = Uri.parse("content://com.lorvoro.app.lib.providers.dictionary.lookup/efigs_words");
}

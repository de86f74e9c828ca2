/*
 * Exposes read-only status flags together with a list of FontFamilyItem entries, the type
 * ReaderSettings.getCurrentSpine also returns.
 */
package reader.settings;

import java.util.List;

import reader.state.FontFamilyItem;

public abstract interface ReaderState
{
	public abstract boolean isEmpty();
	public abstract boolean isSelected();
	public abstract boolean isLoading();
	public abstract List<FontFamilyItem> getItems();
}

/*
 * Callback contract for a dictionary button click, plus the Context it uses.
 */
package com.bn.nook.dictionary;

import android.content.Context;

public interface LookupActionInterface {
	public void processOnDictionaryButtonClick();
	public Context getContext();
}

/*
 * A source-backed result whose Intent is assembled from the suggestion columns of the current row.
 * It falls back to the source's default action and data and is addressed to the source's
 * component.
 */
package com.lorvoro.lib.search;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class SearchableSourceResult extends SourceSearchResult {
	private final SearchSource source;

	public SearchableSourceResult(SearchSource source, String query) {
		this(source, query, null);
	}

	public SearchableSourceResult(SearchSource source, String query, Cursor c) {
		super(query, c);
		this.source = source;
	}

	private String getIntentAction() {
		String action = getColumnString("suggest_intent_action");
		if (action != null) {
			return action;
		}

		return getSource().getDefaultIntentAction();
	}

	private String getIntentData() {
		String data = getColumnString("suggest_intent_data");
		if (data == null) {
			data = getSource().getDefaultIntentData();
		}

		if (data == null) {
			return null;
		}
		// An id is appended after a slash and URL-encoded: data "items" with id "a b" gives
		// "items/a%20b". Without any data, the id is ignored and null is returned.
		String id = getColumnString("suggest_intent_data_id");
		if (id != null) {
			data = data + "/" + Uri.encode(id);
		}

		return data;
	}

	private String getIntentExtraData() {
		return getColumnString("suggest_intent_extra_data");
	}

	@Override
	public Intent getIntent() {
		String action = getIntentAction();
		String data = getIntentData();
		String query = getQuery();

		// An empty query falls back to getAction, and the result feeds both query extras below.
		if (TextUtils.isEmpty(query)) {
			query = getAction();
		}

		String intentExtraData = getIntentExtraData();
		ComponentName source = this.source.getComponentName();

		Intent intent = new Intent(action);
		intent.setComponent(source);
		intent.addFlags(335544320);
		// user_query is added only for non-empty text, while query is added whenever the text is
		// non-null, so an empty string sets only query.
		if (!TextUtils.isEmpty(query)) {
			intent.putExtra("user_query", query);
		}
		if (data != null) {
			intent.setData(Uri.parse(data));
		}
		if (query != null) {
			intent.putExtra("query", query);
		}
		if (intentExtraData != null) {
			intent.putExtra("intent_extra_data_key", intentExtraData);
		}

		return intent;
	}

	@Override
	public SearchSource getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "SearchableSourceResult," + source + "[" + getQuery2() + "]";
	}
}

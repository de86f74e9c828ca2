package com.bn.nook.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvoro.encore.D;

import java.util.ArrayList;

/**
 * Adapter over rows of {string resource id, row id}. Text is resolved once in the constructor, and
 * the list is fixed afterwards.
 */
public class StringResourceArrayAdapter extends BaseAdapter{
	/**
	 * Contains the list of objects that represent the data of this
	 * ArrayAdapter. The content of this list is referred to as "the array" in
	 * the documentation.
	 */
	private ArrayList<CharSequence> mStrings;
	private ArrayList<Long> mRowIds;

	/**
	 * Used to inflate resource XML files into View hierarchies
	 */
	private LayoutInflater mInflater;

	/**
	 * Resource identifier of the view used to display the contents of an item
	 * in the list.
	 */
	private int mResource;

	/**
	 * The field in the view that should receive the string taken from the
	 * resource.
	 */
	private int mTextViewId;

	/**
	 * Constructor Creates a new StringResourceArrayAdapter with some exclusions
	 * 
	 * @param context
	 *            The calling context
	 * @param resource
	 *            The resource ID for a layout file containing a TextView to use
	 *            when instantiating the views
	 * @param stringResources
	 *            the set of string resources to use in the adapter
	 * @param exclusionRowIds
	 *            exclusions denoted by the rowId (second value in each entry of
	 *            stringResources)
	 */
	public StringResourceArrayAdapter(Context context, int resource, int[][] stringResources, int... exclusionRowIds) {
		// Passing 0 means the inflated layout itself must be the TextView.
		this(context, resource, 0, stringResources, exclusionRowIds);
	}

	/**
	 * Constructor Creates a new StringResourceArrayAdapter with some exclusions
	 * 
	 * @param context
	 *            The calling context
	 * @param resource
	 *            The resource ID for a layout file containing a TextView to use
	 *            when instantiating the views
	 * @param textViewResourceId
	 *            The id of the TextView within the layout resource to be
	 *            populated
	 * @param stringResources
	 *            the set of string resources to use in the adapter
	 * @param exclusionRowIds
	 *            exclusions denoted by the rowId (second value in each entry of
	 *            stringResources)
	 */
	public StringResourceArrayAdapter(Context context, int resource, int textViewResourceId, int[][] stringResources, int... exclusionRowIds) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTextViewId = textViewResourceId;
		mResource = resource;
		mStrings = new ArrayList<CharSequence>(stringResources.length);
		mRowIds = new ArrayList<Long>(stringResources.length);

		// Each row needs at least two entries, or indexing throws. Example: {{a,1},{b,2}} with
		// exclusion 2 keeps only a, and getItemId(0) is 1.
		for (int[] row : stringResources) {
			boolean skipThis = false;
			// Omitted varargs give an empty array; null appears only when passed explicitly.
			if (exclusionRowIds != null) {
				for (int excluded : exclusionRowIds) {
					if (excluded == row[1]) {
						// if rowId == excluded this is a bad row, skip it
						skipThis = true;
						break;
					}
				}
			}
			if (skipThis) {
				continue;
			}
			// else its a good row continue
			mStrings.add(context.getText(row[0]));
			mRowIds.add((long) row[1]);
		}
	}

	@Override
	public int getCount() {
		return mStrings.size();
	}

	@Override
	public CharSequence getItem(int position) {
		return mStrings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the row id from the resource table, not the position.
		return mRowIds.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		if (convertView == null) {
			view = mInflater.inflate(mResource, parent, false);
		} else {
			view = convertView;
		}

		TextView text = null;

		try {
			if (mTextViewId == 0) {
				// If no custom field is assigned, assume the whole resource is
				// a TextView
				text = (TextView) view;
			} else {
				// Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(mTextViewId);
			}
		} catch (ClassCastException e) {
			// The message is included only when D.D is set.
			throw new IllegalStateException((D.D) ? "ArrayAdapter requires the resource ID to be a TextView" : "",e);
		}

		// The layout must contain mTextViewId, or text is null here.
		text.setText(mStrings.get(position));

		return view;
	}
	
	@Override
    public boolean hasStableIds() {
	    // Ids are stable because the rows cannot change after construction.
	    return true;
	}
}

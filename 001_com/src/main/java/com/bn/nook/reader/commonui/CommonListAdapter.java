/*
 * Supplies a ListView with single-line text rows, reading each element as a CommonListItemData and
 * showing only its text. Rows are inflated from common_listitem_layout and reused through a holder
 * stored in the row's tag. loadElements swaps the list and clearElements empties the caller's
 * list; both notify the list to redraw.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CommonListAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList mElements;
	
	public CommonListAdapter(Context ctx, ArrayList elements) 
	{
        mContext = ctx;
        mElements = elements;
    }
	
	public void clearElements( )
	{
		mElements.clear( );
		notifyDataSetChanged( );
	}
	
	@Override
	public int getCount() 
	{
		return mElements.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mElements.get(position);
	}

	@Override
	public long getItemId(int position)
	{ 
		// The row id is just the position, not the item's own id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		CommonItemHolder holder;
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from( mContext );
			convertView = inflater.inflate( R.layout.common_listitem_layout, null );
			
			holder = new CommonItemHolder( );
			
			holder.itemTextView = (TextView)convertView.findViewById( R.id.common_list_item_text );

			convertView.setTag(holder);
		}
		else
		{
			holder = (CommonItemHolder) convertView.getTag();
		}
		
		// The element is cast after the row is set up, so a wrong element type throws only once
		// the row view exists.
		CommonListItemData data = (CommonListItemData) mElements.get(position);
		
		// A null element leaves the text as it was, which on a reused row is the text of an
		// earlier item.
		if ( data != null )
		{
			holder.itemTextView.setText( data.getItemText( ) );
		}
		
		return convertView;
	}
	
	public void loadElements( ArrayList elements )
	{
		mElements = elements;
		notifyDataSetChanged( );		
	}


	private static class CommonItemHolder {
		TextView itemTextView;
	}
}

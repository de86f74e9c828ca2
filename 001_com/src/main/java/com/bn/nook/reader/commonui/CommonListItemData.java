/*
 * Holds one row's int id, display text and an optional attached object for use with
 * CommonListAdapter, which reads only the text. The two-argument constructor leaves the attached
 * object null.
 */
package com.bn.nook.reader.commonui;

public class CommonListItemData
{
	private Object mAppObj;
	private String mItemText;
	private int mItemId;
	
	public CommonListItemData( int itemid, String itemText )
	{
		mItemId = itemid;
		setItemText( itemText );
		setAppObj( null );
	}
	
	public CommonListItemData( int itemid, String itemText, Object appObj )
	{
		// Runs the two-argument constructor first, so appObj replaces its null.
		this( itemid, itemText );
		setAppObj( appObj );
	}
	
	public Object getAppObj() 
	{
		return mAppObj;
	}

	public int getItemId() 
	{
		return mItemId;
	}
	public String getItemText() 
	{
		return mItemText;
	}

	public void setAppObj(Object appObj) 
	{
		mAppObj = appObj;
	}

	public void setItemId(int chapterNo)
	{
		mItemId = chapterNo;
	}

	public void setItemText(String chapterName) 
	{
		mItemText = chapterName;
	}
	

}

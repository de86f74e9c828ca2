package com.lorvoro.lib.globalnav;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

import java.util.List;

/**
 * Each item's view is inflated once and cached in mViews, and convertView is ignored. Data set
 * observers are never registered, so a change only shows when the adapter is set on the list
 * again.
 */
public class GlobalNavListAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<ListConfiguration.NavItem> mNavItems = null;
	private View[] mViews = null;
	private int mHeaderTextColor;
	private int mItemTextColor;
	
	public GlobalNavListAdapter(Context context) {
		mContext = context;
		mHeaderTextColor = context.getResources().getColor(R.color.nook_ux_globalnav_listitemheader_text);
		mItemTextColor = context.getResources().getColor(R.color.nook_ux_globalnav_listitem_text);
	}
	
	public void setNavItems(List<ListConfiguration.NavItem> navItems) {
		mNavItems = navItems;
		// New items discard every cached view. A null or empty list leaves mViews null, and
		// getView then returns null.
		mViews = null;
		
		if (mNavItems != null) {
			int size = mNavItems.size();
			if (size > 0) {
				mViews = new View[size];
			}
		}
	}

	public TargetConfiguration.Target getTarget(int position) {
		// With no items, or a position out of range, the result is UNKNOWN.
		TargetConfiguration.Target target = TargetConfiguration.Target.UNKNOWN;
		if (mNavItems != null) {
			if (position >= 0 && position < mNavItems.size()) {
				target = mNavItems.get(position).getTarget();
			}
		}
		return target;
	}
	
	public int getPosition(TargetConfiguration.Target target) {
		// Returns the first matching position, or -1 if the target is absent.
		int position = -1;
		if (mNavItems != null) {
			int size = mNavItems.size();
			for (int i = 0; i < size; i++) {
				if (mNavItems.get(i).getTarget() == target) {
					position = i;
					break;
				}
			}
		}
		return position;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are type 0 and not clickable. Every other item is type 1.
		return (this.getItemViewType(position) == 1);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Do nothing
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Do nothing		
	}

	@Override
	public int getCount() {
		return mNavItems == null ? 0 : mNavItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view = null;
	        
		// A position beyond the cache yields a null view.
		if (mViews != null && position < mViews.length) {
		    if (mViews[position] == null) {
		        LayoutInflater inflater = LayoutInflater.from(mContext);
		        ListConfiguration.NavItem item = mNavItems.get(position);
		        // Headers keep the header color. Sign-in and normal items switch to the item color
		        // below.
		        int textColor = mHeaderTextColor;
		    
		        if (item.isHeader()) {
		            mViews[position] = inflater.inflate(R.layout.nook_globalnav_header_list_item, parent, false);
		        } else if (item.getTarget() == TargetConfiguration.Target.SIGN_IN) {
		            textColor = mItemTextColor;
		            mViews[position] = inflater.inflate(R.layout.nook_globalnav_sign_in_list_item, parent, false);
		            
		        } else {
		            textColor = mItemTextColor;
		            mViews[position] = inflater.inflate(R.layout.nook_globalnav_list_item, parent, false);
		        }
		        
		        TextView text = (TextView) mViews[position].findViewById(R.id.textview);
		        text.setText(mNavItems.get(position).getTitle(mContext));
		        text.setTextColor(textColor);
		        
	            int unreadCount = mNavItems.get(position).getNumber();
	            // The badge shows only for counts above 0. "%2d" pads to width two, so 7 shows as
	            // " 7" and 12 as "12".
	            if (unreadCount > 0) {
	                View unreadView = mViews[position].findViewById(R.id.global_push_countview);
	                TextView textView = (TextView)mViews[position].findViewById(R.id.unread_messages);
	                if (textView != null) {
	                    textView.setText(String.format("%2d", unreadCount));
                        unreadView.setVisibility(View.VISIBLE);
                        unreadView.invalidate();
	                }

	            }
		        
		        ImageView icon = (ImageView) mViews[position].findViewById(R.id.icon);
		        // An icon id of 0 or less means no icon.
		        if (icon != null && mNavItems.get(position).getIcon() > 0) {
		            Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), 
		                    mNavItems.get(position).getIcon());
		            // decodeResource returns null for resources that are not bitmap files. The
		            // drawable is then used if it wraps a bitmap, and otherwise bm stays null.
		            if (bm == null) {
		                Drawable d = mContext.getResources().getDrawable(mNavItems.get(position).getIcon());
		                if (d instanceof BitmapDrawable) {
		                    bm = ((BitmapDrawable) d).getBitmap();
		                }		                
		            }
                    BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bm);
		            icon.setImageDrawable(drawable);
		        }
		    }
		    
		    view = mViews[position];
		}
	    
	    return view;
	    
	}

	@Override
	public int getItemViewType(int position) {
	    int itemViewType = 0;
        // The type is 0 whenever the view cache is absent, even if items exist.
        if (mViews != null && position < mViews.length) {
            if (mNavItems.get(position).isHeader() == false) {
                itemViewType = 1;
            }
        }
	    return itemViewType;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		return mNavItems == null || mNavItems.size() == 0 ? true : false;
	}
}

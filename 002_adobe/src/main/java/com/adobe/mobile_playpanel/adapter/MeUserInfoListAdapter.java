/*
 * Presents one UserItem as a one-row list: getCount is fixed at 1 and getItem returns that user
 * for any position. getView inflates me_lv_userinfo_item once, caches its avatar, mail and name
 * views in a UserContextList tag, and fills them from the user given to the constructor.
 */
package com.adobe.mobile_playpanel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.adobe.core.entity.UserItem;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.widget.RoundedImageView;

public class MeUserInfoListAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * The only item; getView dereferences it on every call, so it must be non-null.
	 */
	UserItem user;
	
	public MeUserInfoListAdapter(Context context,UserItem data){
		this.mContext = context;
		this.user = data;
	}
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return user;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserContextList holder=null;
		
		if(convertView==null)
		{
			holder=new UserContextList();
			convertView=LayoutInflater.from(mContext).inflate(R.layout.me_lv_userinfo_item, null);
			
			holder.me_iv_avatar=(RoundedImageView)convertView.findViewById(R.id.me_iv_avatar);
			holder.me_lv_mail=(TextView)convertView.findViewById(R.id.me_lv_mail);
			holder.me_lv_username=(TextView)convertView.findViewById(R.id.me_lv_username);
			convertView.setTag(holder);
		}else
			holder=(UserContextList)convertView.getTag();
		
		
		// Rebound on every call, recycled or not, so the row always reflects the current fields of
		// the stored user.
		ImageLoader.getInstance(mContext).DisplayImage(user.getAvatarURL(), holder.me_iv_avatar, R.drawable.ic_launcher, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
		holder.me_lv_mail.setText(user.getEmail());
		holder.me_lv_username.setText(user.getName());
		return convertView;
	}
	/**
	 * Holds the row's child views; as a non-static inner class each instance also keeps a
	 * reference to the adapter.
	 */
	private final class UserContextList{
		public RoundedImageView me_iv_avatar;
		public TextView me_lv_mail;
		public TextView me_lv_username;
	}

}

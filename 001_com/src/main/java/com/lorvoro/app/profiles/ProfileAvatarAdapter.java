/*
 * Supplies grid cells that each show one avatar. Positions below 18 use the list's drawable
 * resource id as the cell background. Position 18 shows the bitmap decoded from the saved social
 * avatar file. Cells are inflated once and then reused through convertView.
 */
package com.lorvoro.app.profiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;

public class ProfileAvatarAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Integer> mResIds;


    public ProfileAvatarAdapter(Context context, ArrayList<Integer> resIds) {
        mContext = context;
        mResIds = resIds;
    }

    @Override
    public int getCount() {
        // The count comes from the list, so position 18 appears only when the list holds at least
        // 19 entries.
        return mResIds.size();
    }

    @Override
    public Integer getItem(int position) {
        return mResIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids do not tell entries apart.
        return 0;
    }
    //this gets called everytime the view needs to be drawn
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView avatarView = null;
        if (convertView == null) {
            convertView = View.inflate(mContext,
                    R.layout.profile_grid_item_avatar, null);
            avatarView = (ImageView) convertView.findViewById(R.id.avatar);
        } else {
            avatarView = (ImageView) convertView.findViewById(R.id.avatar);
        }
        if (position < 18) {
            // The image is cleared because a recycled cell may still hold the social bitmap from
            // position 18.
            avatarView.setImageDrawable(null);
            avatarView.setBackgroundResource(getItem(position));
        }
        // The slot after the built-in avatars shows the social avatar
        else if (position == 18) {
            // The background is cleared for the opposite case, a recycled cell that still shows a
            // built-in avatar.
            avatarView.setBackgroundResource(0);
            avatarView.setImageBitmap(getBitmapForSocialAvatar());

        }
        return convertView;
    }

    /**
     * Decodes the file on every call. decodeFile returns null when the file is missing or cannot
     * be decoded, which leaves the cell blank.
     */
    public Bitmap getBitmapForSocialAvatar() {
        String filePath = Profile.SOCIAL_AVATAR_PATH + "social_avatar" + ".png";
        return BitmapFactory.decodeFile(filePath);
    }
}

/*
 * Feeds a grid of avatar choices in which each cell inflates one layout holding a single image
 * view, and the cell's position picks the picture. Positions below 18 paint the resource id stored
 * in the list as the view's background. Position 18 instead shows a bitmap decoded from a file
 * under the social avatar path.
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

import java.util.ArrayList;

import com.lorvoro.app.lib.R;

public class AvatarGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList avatarIds;

    public AvatarGridAdapter(Context context, ArrayList<Integer> avatarIds) {
        super();
        this.context = context;
        this.avatarIds = avatarIds;
    }

    public Bitmap loadSocialAvatar(){
        // Decodes from disk on every call. BitmapFactory returns null when the file is missing or
        // can't be decoded, which leaves that cell empty.
        Bitmap bitmap = BitmapFactory.decodeFile(Profile.SOCIAL_AVATAR_PATH+"social_avatar.png");
        return bitmap;
    }

    @Override
    public Integer getItem(int position) {
        return (Integer) this.avatarIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return this.avatarIds.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image;
        if(convertView==null){
            convertView = View.inflate(context, R.layout.profile_grid_item_avatar, null);
            image = convertView.findViewById(R.id.avatar);
        }else{
            image = convertView.findViewById(R.id.avatar);
        }
        if(position<18){
            // Recycled cells may still hold the decoded bitmap, so the foreground is cleared here,
            // and the background is cleared in the other branch, so that only one picture shows.
            image.setImageDrawable(null);
            image.setBackgroundResource(this.getItem(position));
        }else if(position == 18){
            image.setBackgroundResource(0);
            image.setImageBitmap(loadSocialAvatar());
        }
        return convertView;
    }
}

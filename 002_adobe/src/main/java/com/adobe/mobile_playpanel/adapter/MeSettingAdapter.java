/*
 * Supplies the rows of a settings menu list from a list of MeSettingItem entries. Each row shows
 * the item's name, icon, an optional number badge and a right-hand indicator, and the row at
 * selectedPosition gets a highlighted background. Row views are inflated once and then recycled
 * through a holder stored in each view's tag. The row height comes from ScreenUti on every bind,
 * which requires the context to be an Activity.
 */
package com.adobe.mobile_playpanel.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.core.model.MeSettingItem;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.sc.AnalyticsConstants;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.ScreenUti;

import java.util.List;

public class MeSettingAdapter extends BaseAdapter {
    Context mContext = null;
    List<MeSettingItem> data = null;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedItem is called.
     */
    int selectedPosition = 0;

    public MeSettingAdapter(Context context, List<MeSettingItem> alMSI) {
        this.mContext = context;
        this.data = alMSI;
    }

    /**
     * Only stores the index; rows are recolored on the next getView, so the caller must trigger a
     * redraw such as notifyDataSetChanged.
     */
    public void setSelectedItem(int position) {
        selectedPosition = position;
    }

    /**
     * Swaps the backing list without notifying the list view; getCount calls size on it, so it
     * must not be null.
     */
    public void setdata(List<MeSettingItem> newData) {
        this.data = newData;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int itemPosition) {
        return data.get(itemPosition);
    }

    /**
     * The row position doubles as its id, so ids shift when items are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingController holder = null;
        // A null convertView means no recycled row is available; the holder caches the child views
        // so findViewById runs once per inflated row.
        if (convertView == null) {
            holder = new SettingController();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.me_lv_setting_item, null);
            holder.me_iv_choice_settingIcon = (ImageView) convertView.findViewById(R.id.me_iv_choice_settingicon);
            holder.me_tv_choice_settingText = (TextView) convertView.findViewById(R.id.me_tv_choice_settingtext);
            holder.me_iv_hintNum = (TextView) convertView.findViewById(R.id.me_iv_hintnum);
            holder.me_iv_heightcontroller = (ImageView) convertView.findViewById(R.id.setting_height_im);
            holder.rightIndicatorIcon= (ImageView) convertView.findViewById(R.id.right_indicator_icon);

            convertView.setTag(holder);
        } else {
            holder = (SettingController) convertView.getTag();
        }

        MeSettingItem item = data.get(position);
        holder.me_tv_choice_settingText.setText(item.getSettingName());
        FontManager.changeViewFont(holder.me_tv_choice_settingText, FontManager.ADOBE_CLEAN_LIGHT);
        holder.me_iv_choice_settingIcon.setImageResource(item.getIconURL());
        // Both branches set visibility because a recycled row keeps the badge state of the item it
        // showed before; a count of 3 shows "3", and 0 hides the badge.
        if (item.getHintNum() == 0) {
            holder.me_iv_hintNum.setVisibility(View.GONE);
        } else {
            holder.me_iv_hintNum.setText(item.getHintNum() + "");
            holder.me_iv_hintNum.setVisibility(View.VISIBLE);
        }

        ViewGroup.LayoutParams params = holder.me_iv_heightcontroller.getLayoutParams();
        // This image's height sets the row height, and the cast requires mContext to be an
        // Activity.
        params.height = ScreenUti.getSettingItemHeight((Activity) mContext);
        holder.me_iv_heightcontroller.setLayoutParams(params);

        // Both colors are set explicitly so a recycled row never keeps the highlight from a
        // different position.
        if (selectedPosition == position) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.menu_selected_background));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.menu_background));
        }

        if (item.getAnalyticsTag() == AnalyticsConstants.MenuItemTag.Feedback) {
            holder.rightIndicatorIcon.setImageResource(R.drawable.ic_email);
        } else {
            holder.rightIndicatorIcon.setImageResource(R.drawable.ic_action_next_item);
        }

        return convertView;
    }

    private final class SettingController {
        public ImageView me_iv_choice_settingIcon;
        public TextView me_tv_choice_settingText;
        public TextView me_iv_hintNum;
        public ImageView me_iv_heightcontroller;
        public ImageView rightIndicatorIcon;
    }
}

/*
 * Feeds a ListView with one row per recording entry, showing a name, an avatar and, except on the
 * placeholder narrator row, how much of the book the entry has recorded. The constructor resolves
 * the book's cover URI once. Outside manage mode, when the reader has media, it also puts a
 * placeholder entry with profile id "-1" at position 0. getView() creates rows through newView(),
 * which caches the child views in a ViewHolder tag, and then bindView() fills them. In manage mode
 * a checkbox mirrors the ListView's checked state for that position.
 */
package com.bn.nook.reader.epub3;

import com.lorvoro.app.lib.R;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import app.audio.records.AudioRecords;
import com.bn.nook.reader.lib.interfaces.CommonReaderInterface;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter {

    private Context mContext;
    private CommonReaderInterface mReaderInterface;
    private String mCoverUri;
    private LayoutInflater mLayoutInflater;
    private AudioRecords mAudioRecords;
    private boolean mIsManage = false;

    /**
     * Caches a row's child views so that bindView() avoids findViewById each time a row is reused.
     */
    public class ViewHolder{
        CheckBox checkBox;
        ImageView avatar;
        TextView name;
        TextView count;

        public void setChecked(boolean isChecked) {
            checkBox.setChecked(isChecked);
        }
    }

    public RecordAdapter(Context context,
                         CommonReaderInterface readerInterface,
                         AudioRecords records, boolean isManage){

        this.mContext = context;
        this.mReaderInterface = readerInterface;
        // The product is needed only for its cover URI and is closed right after. An invalid
        // product is still closed but leaves the URI empty.
        Product product = Products.newLockerProductFromEanBlocking(mContext,
                mReaderInterface.getProductID());
        // book cover image uri, shown for entries without a real profile
        mCoverUri = product != null && product.isValid() ? product.getCoverImageUri() : "";
        if (product != null) {
            product.close();
        }

        this.mLayoutInflater = LayoutInflater.from(context);
        // With non-null records the adapter keeps the caller's own object, so the placeholder
        // below is added through it. A null argument gets a fresh AudioRecords instead.
        mAudioRecords = records != null? records : AudioRecords.create();
        this.mIsManage = isManage;

        if(!mIsManage && mReaderInterface.hasMedia()) {
            // Dummy records
            final String id = "-1";
            String defaultNarrator = context.getString(R.string.sound_menu_narrator_default);
            // The placeholder has no audio files. isDefaultNarrator() recognises it only by its id
            // "-1".
            AudioRecords.RecordingEntry defaultProfileRecord = new AudioRecords.RecordingEntry(id, new ArrayList<String>(), defaultNarrator, 0, "");
            mAudioRecords.getEntries().add(0, defaultProfileRecord);
        }
    }

    @Override
    public int getCount() {
        return mAudioRecords.getEntries().size();
    }

    @Override
    public Object getItem(int position) {
        return mAudioRecords.getEntries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they stay stable only while the entries keep their order.
        return true;
    }

    public boolean isDefaultNarrator(int position) {
        AudioRecords.RecordingEntry records = (AudioRecords.RecordingEntry) getItem(position);
        return "-1".equals(records.profileId);  // is dummy profile
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view == null) {
            view = newView(parent);
        }
        view.setVisibility(View.VISIBLE);
        // The parent is cast to ListView, so any other kind of parent throws ClassCastException.
        bindView(view, position, (ListView)parent);
        return view;
    }

    public View newView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.record_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        holder.avatar = (ImageView) view.findViewById(R.id.profile_avatar);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.count = (TextView) view.findViewById(R.id.count);

        view.setTag(holder);
        return view;
    }

    private void bindView(View view, int position, ListView listView) {
        AudioRecords.RecordingEntry profileRecords = (AudioRecords.RecordingEntry) getItem(position);
        // profileId must be a decimal string, because Long.parseLong throws NumberFormatException
        // otherwise. The placeholder's "-1" parses to -1.
        Profile.ProfileInfo profile = Profile.getProfileFromProfileId(mContext, Long.parseLong(profileRecords.profileId));
        String title = profileRecords.title;

        ViewHolder holder = (ViewHolder) view.getTag();

        if (mIsManage) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The tick is taken from the ListView's choice state on every bind, so a recycled row
            // shows the state of its new position.
            holder.setChecked(listView.isItemChecked(position));
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.name.setText(title);

        // Ids above 0 are real profiles and show their avatar. The placeholder and any other id of
        // 0 or below fall back to the book cover. With no cover URI, the avatar is left as it was.
        if(Long.parseLong(profileRecords.profileId) > 0) {
            holder.avatar.setImageBitmap(ProfileUtils.getAvatarBitmap(profile, mContext));
        }
        else if (!TextUtils.isEmpty(mCoverUri)) {
            Glide.with(mContext)
                    .load(mCoverUri)
                    .into(holder.avatar);
        }

        if(isDefaultNarrator(position)) {
            holder.count.setVisibility(View.GONE);
        } else {
            holder.count.setVisibility(View.VISIBLE);
            // The percentage string is built only for real entries; the placeholder row hides the
            // count.
            int percentage = getCompletePercentage(profileRecords);
            String formatText = mContext.getResources().getString(R.string.record_view_progress, percentage);
            holder.count.setText(formatText);
        }
    }

    private int getCompletePercentage(AudioRecords.RecordingEntry records) {
        // Multiplying by 100.0f first keeps the division in float: 25 files over 200 pages gives
        // 12.5, which is truncated to 12. With 0 total pages the result is Infinity, cast to
        // Integer.MAX_VALUE, or NaN when there are no files, cast to 0.
        final float floatValue = 100.0f * records.audioFileNames.size()/ mReaderInterface.getTotalPageCount();
        return (int) floatValue;
    }
}

/*
 * Feeds a ListView with audio recording entries. Each row shows a name and an avatar, and every
 * row except the default narrator also shows a progress percentage. The constructor reads the
 * product thumbnail as a fallback avatar. When selection is off and the book has publisher
 * narration, it also inserts an entry with profile id "-1" at the front of the entry list. getView
 * inflates or reuses a row, then bindView fills it through the ViewHolder tag; a position maps
 * straight to an entry index and to the item id.
 */
package reader.ui;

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

import app.audio.records.AudioRecords;
import com.bn.nook.reader.epub3.EPub3ReaderActivity;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.product.ProductHelper;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class RecordListAdapter extends BaseAdapter
{
    private EPub3ReaderActivity model;
    private Context context;
    private AudioRecords recordList;
    private LayoutInflater inflater;
    private boolean showSelection = false;
    private String fallbackAvatarUrl;

    public RecordListAdapter(Context context, EPub3ReaderActivity pageNavigator, AudioRecords recordList,
            boolean showSelection) {
        this.context = context;
        model = pageNavigator;

        Product product = ProductHelper.getProduct(context, pageNavigator.getCurrentProductId());
        // Becomes an empty string when there is no product or no thumbnail URI, so bindView's
        // isEmpty check then skips Glide.
        fallbackAvatarUrl = ( product != null && !TextUtils.isEmpty(product.getThumbImageUri()) ? product.getThumbImageUri() : "" );
        // The product is closed as soon as its thumbnail URI has been copied, and it is not used
        // again.
        if( product != null ) product.close();
        this.inflater = LayoutInflater.from(context);
        // A null list is replaced by a fresh AudioRecords, so later getEntries calls need no null
        // check.
        this.recordList = recordList == null ? AudioRecords.create() : recordList;
        this.showSelection = showSelection;

        // add an entry for the default narrator
        if( showSelection == false && pageNavigator.hasPublisherNarration() ) {
            String text = context.getString(R.string.sound_menu_narrator_default);
            AudioRecords.RecordingEntry recordingEntry = new AudioRecords.RecordingEntry(
                    "-1",
                    new ArrayList<String>(), text, 0, "");
            // Index 0 makes the default narrator the first row and shifts every real entry down by
            // one position.
            this.recordList.getEntries().add(0, recordingEntry);
        }
    }

    private void bindView(View view, int position, ListView parent) {
        AudioRecords.RecordingEntry item = recordList.getEntries().get(position);

        // get avatar info
        Profile.ProfileInfo account = Profile.getProfileFromProfileId(this.context, Long.parseLong(item.profileId));
        String name = item.title;

        // initial selection
        ViewHolder holder = (ViewHolder)view.getTag();
        if( this.showSelection ) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checked state comes from the ListView rather than the entry, so a recycled row
            // shows the box state of its new position.
            holder.setChecked(parent.isItemChecked(position));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // name
        holder.nameView.setText(name);

        // avatar image
        if( Long.parseLong(item.profileId) > 0 ) {
            holder.avatar.setImageBitmap(ProfileUtils.getAvatarBitmap(account, this.context));
        } else if( !TextUtils.isEmpty(this.fallbackAvatarUrl) ) {
            Glide.with(this.context).load(this.fallbackAvatarUrl).into(holder.avatar);
        } else {
            holder.avatar.setImageDrawable(null);
        }

        if (isDefaultItem(position)) {
            holder.countView.setVisibility(View.GONE);
        } else {
            holder.countView.setVisibility(View.VISIBLE);
            // Only real entries get a percentage; the default row hides the count view.
            int progressPercent = computeProgressPercent(item);
            holder.countView.setText(this.context.getResources().getString(R.string.record_view_progress, progressPercent));
        }
    }

    private int computeProgressPercent(AudioRecords.RecordingEntry item) {
        // Gives the share of pages that have a recorded file, so 30 files over 120 pages gives 25.
        // This is float division, so a page count of 0 gives infinity and the int cast turns it
        // into Integer.MAX_VALUE; 0 files over 0 pages gives NaN, which casts to 0.
        return (int) (100f * (float) item.audioFileNames.size() / model.getPageCount());
    }

    public boolean isDefaultItem(int position) {
        AudioRecords.RecordingEntry item = recordList.getEntries().get(position);
        return "-1".equals(item.profileId);
    }

    public View createView(ViewGroup parent) {
        View view = this.inflater.inflate(R.layout.record_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
        holder.avatar = (ImageView)view.findViewById(R.id.profile_avatar);
        holder.nameView = (TextView)view.findViewById(R.id.name);
        holder.countView = (TextView)view.findViewById(R.id.count);
        view.setTag(holder);
        return view;
    }

    public int getCount() {
        return recordList.getEntries().size();
    }

    public Object getItem(int position) {
        return recordList.getEntries().get(position);
    }

    public long getItemId(int position) {
        // The item id equals the list position.
        return (long)position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // If view is null, then create it from the layout file
        if( view == null ) {
            // A row is inflated only when the ListView offers none to reuse. A reused row keeps
            // the ViewHolder tag that bindView reads.
            view = createView(parent);
        }
        view.setVisibility(View.VISIBLE);

        // bind the view to the data
        bindView(view, position, (ListView)parent);

        return view;
    }

    /**
     * Caches the row's child views, looked up once in createView, so binding a reused row skips
     * findViewById.
     */
    public class ViewHolder
    {
        CheckBox checkBox;
        ImageView avatar;
        TextView  nameView;
        TextView  countView;

        public void setChecked(boolean checked) {
            checkBox.setChecked(checked);
        }
    }
}

package reader.scrubber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvoro.app.lib.R;

import java.io.File;
import java.util.List;

import reader.state.SpineEntry;

/**
 * The EPUB3 footer's strip of page thumbnails, one item a spine entry: the thumbnail file that the
 * reader saved for the page (the loading icon until it exists) over its 1-based page number. A tap
 * selects the page, and the first thumbnail shown gives the strip's item width.
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {

    public interface OnPageSelectedListener {
        void onPageSelected(int pageIndex);

        void setThumbWidth(int width);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView label;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.spread_page_1);
            label = view.findViewById(R.id.spread_page1_txt);
        }
    }

    private final Context context;
    private final List<SpineEntry> items;
    private final OnPageSelectedListener listener;
    private int thumbWidth;

    public PageAdapter(Context context, List<SpineEntry> items, OnPageSelectedListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /** Shows the thumbnails saved since the strip was bound. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.toc_page_center, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        String label = String.valueOf(position + 1);
        holder.label.setText(label);
        holder.image.setContentDescription(context.getString(R.string.page_num_prefix) + label);
        File file = new File(items.get(position).getFileName());
        Bitmap thumbnail = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (thumbnail == null) {
            holder.image.setImageResource(R.drawable.loading_icon);
        } else {
            holder.image.setImageBitmap(thumbnail);
            if (thumbWidth == 0) {
                thumbWidth = thumbnail.getWidth();
                listener.setThumbWidth(thumbWidth);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPageSelected(holder.getBindingAdapterPosition());
            }
        });
    }
}

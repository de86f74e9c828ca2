/*
 * Shows a book's looked-up words in a RecyclerView and hands taps and long presses to listeners
 * set from outside. The word list, the selected position and both listeners are fields.
 * updateWords and setSelectedPosition change them and rebind every row. A row's click handlers
 * read the listener fields only when the row is touched, so listeners set after binding still take
 * effect.
 */
package app.contents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.reader.lib.cnp.ui.CNPLookupWordsTabView;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;

import app.display.ReaderCommonUIUtils;
import model.LookupWordItem;

/**
 * Lists the looked-up words of a book in the contents panel's plain (not e-paper) list: each
 * word with its page, when it was looked up and the passage it was found in. A tap selects the
 * word, a long press deletes it.
 */
public class WordsListAdapter extends RecyclerView.Adapter<WordsListAdapter.WordHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private final String productId;
    /**
     * The adapter keeps the list it is given, not a copy; updateWords swaps in another reference.
     */
    private ArrayList<LookupWordItem> words;
    /**
     * -1 means no row is shown activated, and so does any position outside the list.
     */
    private int selectedPosition = -1;
    private CNPLookupWordsTabView.WordSelectedListener selectedListener;
    private CNPLookupWordsTabView.WordDeleteListener deleteListener;

    public static class WordHolder extends RecyclerView.ViewHolder {
        final TextView word;
        final TextView content;
        final TextView page;
        final TextView time;

        WordHolder(View view) {
            super(view);
            word = view.findViewById(R.id.cnp_lookupword);
            content = view.findViewById(R.id.cnp_note_item_highlight_content);
            page = view.findViewById(R.id.cnp_note_item_pageno);
            time = view.findViewById(R.id.cnp_note_item_time);
        }
    }

    public WordsListAdapter(Context context, String productId, ArrayList<LookupWordItem> words) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.productId = productId;
        this.words = words;
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    public LookupWordItem getItem(int position) {
        return words.get(position);
    }

    @Override
    public WordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WordHolder(inflater.inflate(R.layout.cnp_lookupwords_listitem, parent, false));
    }

    @Override
    public void onBindViewHolder(WordHolder holder, int position) {
        LookupWordItem item = words.get(position);
        holder.word.setText(item.getLookupWord());
        holder.page.setText(item.getPageLabel(context));
        String added = item.getLabelAdded(context);
        holder.time.setText(added);
        // The time line is hidden when the item gives no added label, so an empty line takes no
        // space.
        holder.time.setVisibility(TextUtils.isEmpty(added) ? View.GONE : View.VISIBLE);
        // The passage is shown with the looked-up word marked by highlightText in the settings'
        // default colour.
        holder.content.setText(ReaderCommonUIUtils.highlightText(item.getItemContent(), item.getLookupWord(),
                context.getResources().getColor(R.color.reader_settings_default)));
        // Only the row at selectedPosition is activated; with -1, none is.
        holder.itemView.setActivated(position == selectedPosition);
        // The handlers capture this bind's item, so a recycled holder reports the item it was last
        // bound to.
        holder.itemView.setOnClickListener(v -> {
            if (selectedListener != null) {
                selectedListener.onWordSelected(item);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (deleteListener != null) {
                deleteListener.onWordDeleted(item);
            }
            // The long press counts as handled only when a delete listener is set; otherwise it is
            // left to the view.
            return deleteListener != null;
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateWords(ArrayList<LookupWordItem> words) {
        this.words = words;
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelectedPosition(int position) {
        // Rebinding everything updates both the previously selected row and the newly selected
        // one.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnWordSelectedListener(CNPLookupWordsTabView.WordSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnWordDeleteListener(CNPLookupWordsTabView.WordDeleteListener listener) {
        deleteListener = listener;
    }
}

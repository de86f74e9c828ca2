/*
 * Binds annotation items, each a highlight with optional note text, into list rows showing a
 * chapter, a page label, a date or label line, the colored highlight and the note. Rows are
 * recycled through a NoteHolder tag. On EPD devices the count is padded to a multiple of three
 * with invisible, disabled placeholders. Off EPD, each highlight and note gets a more/less toggle
 * whose state is kept per position in two sparse arrays. Clicks on the note text and the version
 * icon need no further setup, but the note-text and menu clicks go to listeners that must be set
 * before they happen.
 */
package app.contents;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.display.ReaderCommonUIUtils;
import app.display.ReaderThemeUtils;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import com.lorvoro.app.lib.R;

import listeners.ItemActionListener;
import listeners.ItemCheckListener;

import reader.state.BookState;

import model.AnnotationItem;

import app.pageinfo.PageInfo;

public class NotesListAdapter extends BaseAdapter {

    private ItemCheckListener actionListener;
    private ItemActionListener noteSelectListener;
    /**
     * The list is held as passed in, so items the owner adds appear after the next data-change
     * notice.
     */
    private CopyOnWriteArrayList notes;
    /**
     * Expanded flags are keyed by list position, and a missing key means collapsed. They are not
     * cleared when the data changes, so a flag stays with its position rather than its item.
     */
    private SparseBooleanArray expandedHighlights = new SparseBooleanArray();
    private SparseBooleanArray expandedNotes = new SparseBooleanArray();
    private LayoutInflater inflater;
    /**
     * While false, getView ignores the item's own chapter title and always looks the title up by
     * page number.
     */
    private boolean useNoteTitle = false;
    /**
     * Compared with each item's version to decide whether the version icon shows.
     */
    private int currentPage;

    static class NoteHolder {
        TextView pageView;
        TextView chapterView;
        TextView timeView;
        TextView highlightView;
        TextView noteView;
        ImageView versionIcon;
        ImageView menuButton;
        TextView highlightMore;
        TextView noteMore;
    }

    public NotesListAdapter(Context context, CopyOnWriteArrayList<AnnotationItem> notes, int currentPage) {
        this.notes = notes;
        inflater = LayoutInflater.from(context);
        this.currentPage = currentPage;
    }

    /**
     * Collapsed means two lines with an end ellipsis and a toggle reading "more"; expanded removes
     * the line limit and the toggle reads "less".
     */
    private void setNoteExpanded(NoteHolder holder, boolean expanded) {
        if (expanded) {
            holder.noteView.setMaxLines(Integer.MAX_VALUE);
            holder.noteView.setEllipsize(null);
            holder.noteMore.setText(R.string.less);
        } else {
            holder.noteView.setMaxLines(2);
            holder.noteView.setEllipsize(TextUtils.TruncateAt.END);
            holder.noteMore.setText(R.string.more);
        }
    }

    /**
     * Applies the same rule as setNoteExpanded to the highlight text.
     */
    private void setHighlightExpanded(NoteHolder holder, boolean expanded) {
        if (expanded) {
            holder.highlightView.setMaxLines(Integer.MAX_VALUE);
            holder.highlightView.setEllipsize(null);
            holder.highlightMore.setText(R.string.less);
        } else {
            holder.highlightView.setMaxLines(2);
            holder.highlightView.setEllipsize(TextUtils.TruncateAt.END);
            holder.highlightMore.setText(R.string.more);
        }
    }

    /**
     * Also returns null when the book state has no directory, so no chapter lookup is attempted
     * then.
     */
    private String getChapterTitle(int pageIndex) {
        String chapterTitle = null;

        if (pageIndex >= 0 && BookState.getInstance().getDirectory() != null) {
            int chapterPos = BookState.getInstance().getChapterPositionForPage(pageIndex);
            chapterTitle = BookState.getInstance().getChapterTitle(chapterPos);
            if (chapterTitle != null) chapterTitle = chapterTitle.trim();
        }

        return chapterTitle;
    }

    /**
     * Applies the same version check as the bookmark adapter, but with the flag set to false. For
     * currentPage 3, version 5 and updated version 3, the higher-version error is shown.
     */
    private void toggleBookmark(final AnnotationItem item, final Context context, final View v) {

        if (item.getVersion() < currentPage) {
            if (item.getUpdatedVersion() == currentPage) {
                ReaderCommonUIUtils.showLowerVersionError(context, item.getBookKey(), false);
            }
        } else if (item.getVersion() > currentPage) {
            if (item.getUpdatedVersion() == currentPage) {
                ReaderCommonUIUtils.showHigherVersionError(context, item.getBookKey(), false);
            }
        }
    }

    /**
     * Forwards to the listener set by setEventListener; getView passes outdated as true when the
     * item has no note text.
     */
    private void onNoteMenuClick(int position, boolean outdated, View anchor) {
        noteSelectListener.onMenuAction(anchor, position, outdated);
    }

    /**
     * Only gives a meaningful result after layout, because getLineCount depends on the measured
     * text, which is why getView posts it. The toggle appears only when the full text needs more
     * than two lines, and the saved state then decides whether the text is collapsed.
     */
    private void updateHighlightExpander(NoteHolder holder, int position) {
        boolean overflow = holder.highlightView.getLineCount() > 2;
        holder.highlightMore.setVisibility(overflow ? View.VISIBLE : View.GONE);
        setHighlightExpanded(holder, expandedHighlights.get(position, false));
    }

    /**
     * Flips the saved state for this position and applies it at once, without rebinding the row.
     */
    private void onHighlightMoreClick(int position, NoteHolder holder, View v) {
        boolean expanded = expandedHighlights.get(position, false);
        expandedHighlights.put(position, !expanded);
        setHighlightExpanded(holder, !expanded);
    }

    private void updateNoteExpander(NoteHolder holder, int position) {
        boolean overflow = holder.noteView.getLineCount() > 2;
        holder.noteMore.setVisibility(overflow ? View.VISIBLE : View.GONE);
        setNoteExpanded(holder, expandedNotes.get(position, false));
    }

    private void onNoteMoreClick(int position, NoteHolder holder, View v) {
        boolean expanded = expandedNotes.get(position, false);
        expandedNotes.put(position, !expanded);
        setNoteExpanded(holder, !expanded);
    }

    /**
     * The color comes from the item's hex string. On EPD the whole view is filled; otherwise only
     * the characters are spanned and the view background is set to transparent.
     */
    private void bindHighlight(NoteHolder holder, AnnotationItem item) {
        int bgColor = ReaderThemeUtils.getColorForHex(item.getHighlightColor());
        if (EpdUtils.isEpd()) {
            holder.highlightView.setText(item.getHighlightText());
            holder.highlightView.setBackgroundColor(bgColor);
        } else {
            SpannableStringBuilder content = new SpannableStringBuilder(item.getHighlightText());
            BackgroundColorSpan bs = new BackgroundColorSpan(bgColor);
            content.setSpan(bs, 0, content.length(), 0);
            holder.highlightView.setText(content);
            holder.highlightView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getCount() {
        if (EpdUtils.isEpd()) {
            // Pads the count to a multiple of three: 4 notes give ceil(4/3)=2, so 6 rows, 2 of
            // them placeholders.
            return (int) Math.ceil(notes.size() / 3.0f) * 3;
        } else {
            return notes.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns null for padding positions.
        return (position < notes.size()) ? notes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return (position < notes.size()) ? position : Long.MIN_VALUE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        final AnnotationItem item = position < notes.size() ? (AnnotationItem) notes.get(position) : null;
        NoteHolder holder;

        // Every row uses one layout, so any recycled view can be reused without checking it.
        if (view == null) {
            holder = new NoteHolder();

            view = inflater.inflate(R.layout.cnp_notes_listitem, parent, false);
            holder.pageView = (TextView) view.findViewById(R.id.cnp_note_item_pageno);
            holder.chapterView = (TextView) view.findViewById(R.id.cnp_note_chapter_info);
            holder.timeView = (TextView) view.findViewById(R.id.cnp_note_item_time);
            holder.highlightView = (TextView) view.findViewById(R.id.cnp_note_item_highlight_content);
            holder.noteView = (TextView) view.findViewById(R.id.cnp_note_item_note_content);
            holder.versionIcon = (ImageView) view.findViewById(R.id.cnp_bookmark_item_version_info);
            holder.menuButton =  (ImageView)view.findViewById(R.id.hl_menu);
            holder.highlightMore = (TextView) view.findViewById(R.id.cnp_note_item_more);
            holder.noteMore = (TextView) view.findViewById(R.id.cnp_note_item_note_more);

            view.setTag(holder);
        } else {
            holder = (NoteHolder) view.getTag();
        }

        // Placeholder rows are hidden
        if (item == null || parent == null) {
            view.setVisibility(View.INVISIBLE);
            return view;
        }

        view.setVisibility(View.VISIBLE);


        boolean hasNote = !TextUtils.isEmpty(item.getNoteContent());

        // Fall back to the chapter title of the note's page
        String chapTitle = item.getChapterTitle();
        if (TextUtils.isEmpty(chapTitle) || !useNoteTitle) {
            chapTitle = getChapterTitle(item.getPageNumber());
        }

        if (!TextUtils.isEmpty(chapTitle)) {
            holder.chapterView.setText(chapTitle);
            holder.chapterView.setVisibility(View.VISIBLE);
        } else {
            // On EPD a hidden field stays INVISIBLE so the row keeps its layout space; elsewhere
            // GONE collapses it.
            holder.chapterView.setVisibility(EpdUtils.isEpd() ? View.INVISIBLE : View.GONE);
        }

        final Context context = parent.getContext();

        // Get the page view info
        holder.pageView.setText(PageInfo.getPageInfo(
                view.getContext(), item.getPageLabel(context), item.getPageNumber()));

        // Get the date time info for user to glance
        String stamp = hasNote ? item.getNoteLabel(context) : item.getDefaultTitle(context);
        // Shows the note label when there is note text, otherwise the item's default title.
        if (TextUtils.isEmpty(stamp)) {
            holder.timeView.setVisibility(EpdUtils.isEpd() ? View.INVISIBLE : View.GONE);
        } else {
            holder.timeView.setText(stamp);
            holder.timeView.setVisibility(View.VISIBLE);
        }

        bindHighlight(holder, item);

        if (!hasNote) {
            holder.noteView.setVisibility(EpdUtils.isEpd() ? View.INVISIBLE : View.GONE);
        } else {
            holder.noteView.setVisibility(View.VISIBLE);
            holder.noteView.setText(item.getNoteContent());
            // The version icon's visibility is read when the click happens, not when the row is
            // bound.
            holder.noteView.setOnClickListener(v -> {
                actionListener.onItemChecked(position, holder.versionIcon.getVisibility() == View.VISIBLE);
            });
        }

        if (holder.versionIcon != null) {

            // Show the version icon for items from another version
            if (item.getVersion() != currentPage) {
                holder.versionIcon.setVisibility(View.VISIBLE);
                // Notes always check the version; unlike bookmarks, there is no filter mode or
                // migration case.
                holder.versionIcon.setOnClickListener( v-> {
                    toggleBookmark(item, parent.getContext(), v);
                });
            } else {
                holder.versionIcon.setVisibility(View.GONE);
            }
        }

        // The handler is reassigned on every bind, so a recycled row reports its current position.
        holder.menuButton.setOnClickListener(v -> onNoteMenuClick(position, !hasNote, v));

        // Off EPD, the limits are removed first so the posted checks measure the full text and
        // then collapse it again if needed. On EPD no toggles are wired, and the views keep the
        // line limits they already have.
        if (!EpdUtils.isEpd()) {
            holder.highlightView.setMaxLines(Integer.MAX_VALUE);
            holder.highlightView.setEllipsize(null);
            holder.noteView.setMaxLines(Integer.MAX_VALUE);
            holder.noteView.setEllipsize(null);

            holder.highlightView.post(() -> updateHighlightExpander(holder, position));
            holder.highlightMore.setOnClickListener(v -> onHighlightMoreClick(position, holder, v));

            holder.noteView.post(() -> updateNoteExpander(holder, position));
            holder.noteMore.setOnClickListener(v -> onNoteMoreClick(position, holder, v));
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return (position < notes.size()) ? super.isEnabled(position) : false;
    }

    /**
     * Scans backwards and returns one past the first note found on an earlier page. PDF books
     * compare page numbers; other books compare the page string and skip notes whose string is
     * empty or not all digits. For a PDF with note pages [2, 5, 9] and page 6, index 2 fails and
     * index 1 matches, so 2 is returned. The result is 0 when nothing matches or no directory is
     * loaded. An empty list is logged and skips the refresh.
     */
    public int findCurrentNoteIndex(int page) {
        int currentNoteIndex = 0;
        if (notes.isEmpty()) {
            Log.w("CNPNotesListAdapter", "setCurrentNote: No note in this book!");

        } else {
            for (int i = notes.size() - 1; i >= 0; --i) {

                AnnotationItem item = (AnnotationItem) notes.get(i);

                // Null entries fail both tests and are skipped.
                boolean isNumber = item != null && !TextUtils.isEmpty(item.getPageString())
                        ? TextUtils.isDigitsOnly(item.getPageString()) : false;

                if ((BookState.getInstance().getDirectory() != null
                    && BookState.getInstance().isPdfBook() && item != null
                    && item.getPageNumber() < page) || (BookState.getInstance().getDirectory() != null
                        && !BookState.getInstance().isPdfBook() && isNumber &&
                        Integer.parseInt(item.getPageString()) < page)) {

                    currentNoteIndex = i + 1;
                    break;
                }
            }
            notifyDataSetChanged();
        }
        return currentNoteIndex;
    }

    /**
     * This listener receives menu button clicks through onNoteMenuClick.
     */
    public void setEventListener(ItemActionListener listener) {
        noteSelectListener = listener;
    }

    /**
     * This listener receives note-text clicks along with the version-icon flag.
     */
    public void setMenuListener(ItemCheckListener listener) {
        this.actionListener = listener;
    }

}

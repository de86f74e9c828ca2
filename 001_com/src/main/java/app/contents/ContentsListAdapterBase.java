package app.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

import java.util.concurrent.CopyOnWriteArrayList;

import app.pageinfo.PageInfo;
import app.toc.TocEntry;

/**
 * Lists a book's table of contents in the contents panel: each chapter's title and page, with the
 * chapter that holds the reader's page marked current.
 */
public class ContentsListAdapterBase extends BaseAdapter {

    private final LayoutInflater inflater;
    private final CopyOnWriteArrayList<TocEntry> entries;

    public ContentsListAdapterBase(Context context, CopyOnWriteArrayList<TocEntry> entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public TocEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.cnp_contents_listitem, parent, false);
        TocEntry entry = entries.get(position);
        ((TextView) view.findViewById(R.id.cnp_item_chapter_name)).setText(entry.getChapterName());
        ((TextView) view.findViewById(R.id.cnp_item_chapter_page)).setText(
                PageInfo.getPageInfoForContent(view.getContext(), entry.getPageLabel(), entry.getChapterPage()));
        view.setActivated(entry.isCurrent());
        return view;
    }

    /**
     * Marks current the last chapter that starts on or before the page, and returns its position,
     * or -1 when the page is before every chapter.
     */
    public int selectPage(int page) {
        int selected = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getChapterPage() <= page) {
                selected = i;
            }
        }
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setCurrent(i == selected);
        }
        notifyDataSetChanged();
        return selected;
    }
}

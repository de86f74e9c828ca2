/*
 * Backs the table of contents list. Each row shows a chapter name, indented by its nesting, and a
 * page string, and can also show a thumbnail and a summary. In appliance mode the count is padded
 * to a multiple of ten, and padding positions turn into invisible, disabled rows.
 * setCurrentChapterByPage marks the entries that match a page and refreshes the list, and getView
 * shows that mark through the row's activated state. A subclass can change how the current chapter
 * is highlighted by overriding needHighlightCurrentChapter, and how thumbnails load by overriding
 * loadImage.
 */
package com.bn.nook.reader.lib.cnp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.cnp.model.CNPContentsItemData;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;

import java.util.concurrent.CopyOnWriteArrayList;

public class CNPContentsListAdapter extends BaseAdapter {
    private static final String TAG = CNPContentsListAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * The caller's list is kept as is, and setCurrentChapterByPage changes the current-chapter
     * flag on its items.
     */
    private CopyOnWriteArrayList<CNPContentsItemData> mElements;

    public CNPContentsListAdapter(Context mContext,
            CopyOnWriteArrayList<CNPContentsItemData> contentsElements) {
        this.mContext = mContext;
        this.mElements = contentsElements;
    }

    @Override
    public int getCount() {
        if (EpdUtils.isApplianceMode()) {
            // Pad up to whole pages of 10 items
            return (int)Math.ceil((float)mElements.size() / 10) * 10;
        } else {
            return mElements.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (position < mElements.size()) {
            return mElements.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position < mElements.size()) {
            return position;
        } else {
            return Long.MIN_VALUE;
       }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CNPContentsItemData item = null;
        ViewHolder holder;

        if (position < mElements.size()) {
            item = mElements.get(position);
        }

        View v = null;
        boolean isExtendedView = false;
        // Only items with a thumbnail get the extended layout, which also has summary and
        // thumbnail views.
        if ((item != null) && (item.getThumbnail() != null)) {
            isExtendedView = true;
        }

        if (convertView == null) {
            holder = new ViewHolder();
            if (isExtendedView) {
                // The default returns its argument, which is true here, so thumbnail rows use the
                // highlight layout unless a subclass returns false.
                if (needHighlightCurrentChapter(isExtendedView)) {
                    v = LayoutInflater.from(mContext).inflate(
                            R.layout.cnp_contents_listitem_extended_highlight, null);
                    v.setBackgroundResource(R.drawable.cnp_listitem_bkg_color);

                    holder.textSummary =
                            (TextView) v.findViewById(R.id.cnp_item_chapter_summary);
                    holder.thumbnail = (ImageView) v.findViewById(R.id.cnp_item_chapter_thumbnail);
                } else {
                    v = LayoutInflater.from(mContext).inflate(R.layout.cnp_contents_listitem_extended,
                            null);
                    v.setBackgroundResource(R.drawable.cnp_nav_listitem_bkg);

                    holder.textSummary =
                         (TextView) v.findViewById(R.id.cnp_item_chapter_summary);
                    holder.thumbnail = (ImageView) v.findViewById(R.id.cnp_item_chapter_thumbnail);
                }
            } else {
                // The plain layout has no summary or thumbnail view, so those holder fields stay
                // null and the later steps skip them.
                v = LayoutInflater.from(mContext).inflate(R.layout.cnp_contents_listitem, null);
                v.setBackgroundResource(R.drawable.cnp_listitem_bkg_color);
            }

            holder.textChapterName = (TextView) v.findViewById(R.id.cnp_item_chapter_name);
            holder.textChapterPage = (TextView) v.findViewById(R.id.cnp_item_chapter_page);

            v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // Padding rows stay INVISIBLE, so they keep their space and a short last page holds
            // its height.
            if (item == null) {
                v.setVisibility(View.INVISIBLE);
                return v;
            } else {
                v.setVisibility(View.VISIBLE);
            }

            if (item != null) {
                String chaptername = item.getChapterName();
                // Leading and trailing whitespace is converted into a four-space indent. See
                // setChapterNameAlignment for the counts.
                chaptername = setChapterNameAlignment(chaptername);

                // A name counts as first level only when the realigned name has no surrounding
                // spaces. That means ten or fewer whitespace characters were stripped: "  Intro"
                // becomes "Intro" and is first level, while fifteen leading spaces give "
                // Intro", which is not.
                boolean isFirstLevelItem =
                     (chaptername.length() == chaptername.trim().length());

                if (EpdUtils.isApplianceMode()) {
                    if (!isFirstLevelItem) {
                        holder.textChapterName.setTypeface(NookStyle.createTypeface("mundo_sans_light", 0));
                    } else {
                        holder.textChapterName.setTypeface(NookStyle.createTypeface("mundo_sans_book", 0));
                    }
                }
                holder.textChapterName.setText(chaptername);
                if (!EpdUtils.isApplianceMode()) {
                    // Outside appliance mode, nesting is shown by size instead of typeface: 19 dip
                    // for first-level names and 18 dip for nested ones.
                    holder.textChapterName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            (isFirstLevelItem) ? 19 : 18);
                }

                // With the default, plain rows take their activated state from the current-chapter
                // flag, and thumbnail rows do not take it here.
                if (needHighlightCurrentChapter(!isExtendedView)) {
                    v.setActivated(item.isCurrentChapter());
                }

                holder.textChapterPage.setText(item.getPageString());

                if (holder.thumbnail != null) {
                    if (item.getThumbnail() != null) {
                        try {
                            int thumbnailWidth = mContext.getResources().getDimensionPixelSize(
                                      R.dimen.cnp_thumbnail_width);

                            // With the default loadImage this sets a null bitmap. A failure in
                            // resolving the dimension or loading the image hides the view in the
                            // catch.
                            holder.thumbnail.setImageBitmap(loadImage(item.getThumbnail(),
                                 thumbnailWidth, 0));
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            holder.thumbnail.invalidate();
                        } catch (Exception e) {
                            holder.thumbnail.setVisibility(View.GONE);
                        }
                    } else {

                        holder.thumbnail.setVisibility(View.GONE);
                    }
                }

                if (holder.textSummary != null) {
                    // The summary is shown only when it is non-null, is not the same object as the
                    // raw name, and does not equal the realigned name, so a summary that repeats
                    // the title stays hidden.
                    if ((item.getSummary() != null)
                         && (item.getChapterName() != item.getSummary())) {
                        if(!chaptername.equals(item.getSummary())) {
                            holder.textSummary.setText(item.getSummary());
                            holder.textSummary.setVisibility(View.VISIBLE);
                        } else {
                            holder.textSummary.setVisibility(View.GONE);
                        }
                    } else {
                        holder.textSummary.setVisibility(View.GONE);
                    }
                }
            }

            return v;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position < mElements.size()) {

            return super.isEnabled(position);
        } else {

            return false;
       }
    }

    /**
     * Scans from the last entry to the first. It marks the first entry met whose page is at or
     * before currentPage, and also any other entry whose page equals currentPage exactly, then
     * returns the lowest marked index. For pages [1,5,5,9] and page 5, entries 2 and 1 are marked
     * and 1 is returned. For page 0 nothing is marked and -1 is returned.
     */
    public int setCurrentChapterByPage(int currentPage) {
        int index = -1;

        if (!mElements.isEmpty()) {
            boolean isForward = true;

            int length = mElements.size() - 1;
            for (int i = length; i >= 0; --i) {
                CNPContentsItemData item = mElements.get(i);


                if ((isForward && index < 0 && item.getChapterPage() <= currentPage) ||
                    (item.getChapterPage() == currentPage)) {
                    item.setCurrentChapter(true);
                    index = i;
                } else {
                    item.setCurrentChapter(false);
                }
            }

            // Redraws the rows so their activated state follows the new flags. An empty list logs
            // a warning and skips this.
            notifyDataSetChanged();
        } else {
            Log.w(TAG, "setCurrentChapter: No chapter in this book!");
        }

        return index;
    }

    // Trims the name and re-indents it by four spaces per ten stripped whitespace characters
    private String setChapterNameAlignment(String chaptername) {
        // Because the test is strict, stripping 10 characters gives no indent, 11 to 20 give four
        // spaces and 21 to 30 give eight. Trailing whitespace counts too, since trim strips both
        // ends.
        final int NUM_WHITESPACE = 10;
        int beforeTrim = chaptername.length();
        chaptername = chaptername.trim();
        int afterTrim = chaptername.length();
        int whiteSpacesMoved = beforeTrim - afterTrim;

        while (whiteSpacesMoved > NUM_WHITESPACE) {
            chaptername = "    " + chaptername;
            whiteSpacesMoved = whiteSpacesMoved - NUM_WHITESPACE;
        }

        return chaptername;
    }

    /**
     * Returns null here, so thumbnails show no image unless a subclass overrides this.
     */
    protected Bitmap loadImage(String imagePath, int width, int height) {
        return null;
    }

    /**
     * Called with true when picking the layout for thumbnail rows, and with the opposite of the
     * extended flag when deciding on row activation. The default returns its argument in both
     * cases.
     */
    public boolean needHighlightCurrentChapter(boolean isExtendedView) {

        return isExtendedView;
    }

    private static class ViewHolder {
        TextView textChapterName;
        TextView textChapterPage;
        TextView textSummary;
        ImageView thumbnail;
    }
}

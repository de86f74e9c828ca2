package app.reader.spread2;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.display.ReaderCommonUIUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.ui.PageDrawable;
import com.bn.nook.reader.util.PageList;

import pages.BookPage;

import java.util.List;

import com.lorvoro.app.lib.R;

import app.layout.ReadingDirection;

/**
 * List adapter that shows book pages either as two-page spreads or one page per row, depending on
 * the constructor flag.
 */
public class SpreadAdapter extends BaseAdapter {

    public final class SpreadHolder {
        public ImageView leftImage;
        public ImageView rightImage;
        public TextView leftText;
        public TextView rightText;
        public View spreadView;
        public int pageIndex;
        public int position;
    }

    private boolean singlePage;
    private float aspectRatio = 0.8f; // Default page aspect ratio

    private ReaderActivity activity;
    private List pages;
    private PageList pageList;

    private int pageWidth;
    private int pageHeight;

    private StringBuilder textBuffer = new StringBuilder();

    private Drawable rightDrawable;
    private Drawable leftDrawable;

    private View selectedView;
    private int selectedPosition = -1;
    private int availableWidth = 0;

    public SpreadAdapter(ReaderActivity activity, List<BookPage> pages, ReadingDirection direction, boolean singlePage) {

        this.activity = activity;
        this.pageList = ReaderActivity.getReaderHelper();
        this.pages = pages;
        // The field holds the negation of the argument: passing true gives two-page spreads,
        // passing false gives one page per row.
        this.singlePage = !singlePage;

        // An odd count is only logged and construction continues. In spread mode getView reads
        // the page after the left one when there is one, otherwise the right pane stays empty.
        if (pages.size() % 2 != 0) {
            Log.e("SpreadAdapter", " [DRP]        [ODD number of pages to spread adapter] ");
        }

        // Get the page width and height for view control
        final Resources res = activity.getResources();
        this.pageWidth = (int) res.getDimension(R.dimen.spread_2c_pane_width);
        // Pane width over pane height from resources; used as the fallback ratio when the first
        // page's own ratio can't be read.
        this.aspectRatio = pageWidth / res.getDimension(R.dimen.spread_2c_pane_height);

        // Determine how wide to make the page panes
        availableWidth = ReaderCommonUIUtils.getRealScreenWidth();
        int targetPanes = (this.activity.isCompactLayout()) ? 4 : 6;
        // 80 pixels are reserved, and the rest is split into 4 panes for compact layouts or 6
        // otherwise. For example, 1280 wide and not compact gives (1280 - 80) / 6 = 200; compact
        // gives 300.
        pageWidth = (availableWidth - 80) / (targetPanes);

        if (this.singlePage) {
            pageWidth = pageWidth * 2;
        }

        leftDrawable = res.getDrawable(R.drawable.spread_left);
        rightDrawable = res.getDrawable(R.drawable.spread_right);

    }

    public int toPageIndex(int position) {
        // In spread mode each row covers two pages, so row 3 starts at page index 6.
        return (singlePage)? position: position * 2;
    }

    /**
     * Selects the view at the given listview position
     */
    public void setSelectedPosition(int position, View view) {

        // The position is kept so getView can repaint the highlight when rows are rebound. Only
        // the view passed here is changed directly.
        this.selectedPosition = position;

        // deselect the last one
        if (selectedView != null) {
            selectedView.setBackgroundColor(Color.TRANSPARENT);
            selectedView.setSelected(false);
        }

        selectedView = view;

        // Select the current one
        if (view != null) {
            // Same colour value as the selection check in getView; keep the two in sync.
            view.setBackgroundColor(-16075278);
            view.setSelected(true);
        }
    }

    public boolean isSpread() {
        return !singlePage;
    }

    @Override
    public int getCount() {
        if (pages == null) return 0;
        // Rounds up, so 7 pages give 4 rows.
        return (singlePage) ? pages.size() :  (int)Math.ceil(pages.size() / 2.0f);
    }

    @Override
    public Object getItem(int position) {
        return pages.get(toPageIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return toPageIndex(position);
    }

    /**
     * Find view at a given position in the listview
     */
    public static View findViewAtPosition(AdapterView parent, int position) {
        // Only the children currently attached are scanned, so this returns null for a position
        // that is off screen.
        View item = null;
        final int totalItemCount = parent.getChildCount();

        for (int i = 0; i < totalItemCount; i++) {
            View v = parent.getChildAt(i);
            // Every child must carry a SpreadHolder tag, which holds for rows built by getView.
            SpreadHolder holder = (SpreadHolder) v.getTag();
            if (holder.position == position) {
                item = v;
                break;
            }
        }

        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        final SpreadHolder holder;
        if (convertView == null) {
            view = View.inflate(activity, R.layout.spread_view, null);

            holder = new SpreadHolder();
            holder.leftImage = (ImageView) view.findViewById(R.id.leftimage);
            holder.rightImage = (ImageView) view.findViewById(R.id.rightimage);
            holder.leftText = (TextView) view.findViewById(R.id.lefttext);
            holder.rightText = (TextView) view.findViewById(R.id.righttext);
            holder.spreadView = (View) view.findViewById(R.id.spread);

            // Install custom page drawables
            PageDrawable pageDrawable = new PageDrawable();
            holder.leftImage.setImageDrawable(pageDrawable);
            pageDrawable = new PageDrawable();
            holder.rightImage.setImageDrawable(pageDrawable);

            view.setTag(holder);
        } else {
            holder = (SpreadHolder) (view.getTag());
        }

        // Load the image in the image view and set the text page number
        ReadingDirection readingDir = ReaderActivity.getReaderHelper().getReadingDirection();

        // -1 marks an empty pane. The right one stays -1 in single-page mode, so it is hidden
        // below.
        int leftlogicalPageNo = -1;
        int rightlogicalPageNo = -1;

        String rightPageText = null;
        String leftPageText = null;
        BookPage rightBookPage = null;

        BookPage leftBookPage = null;
        int leftPageIndex = toPageIndex(position);
        leftBookPage = (BookPage) pages.get(leftPageIndex);
        leftlogicalPageNo = leftBookPage.getLogicalPageNumber();
        leftPageText = leftBookPage.getPageKey();

        if (!singlePage && leftPageIndex + 1 < pages.size()) {
            // Requires an element at leftPageIndex + 1; the last row of an odd-length list has
            // none, so its right pane stays empty.
            rightBookPage = (BookPage) pages.get(leftPageIndex + 1);
            rightPageText = rightBookPage.getPageKey();
            rightlogicalPageNo = rightBookPage.getLogicalPageNumber();
        }

        // Determine how wide to make the page panes
        availableWidth = ReaderCommonUIUtils.getRealScreenWidth();
        int targetPanes = (this.activity.isCompactLayout()) ? 4 : 6;
        // Recomputed on every bind from the current screen width, overwriting the value set in the
        // constructor.
        pageWidth = (availableWidth - 80) / (targetPanes);

        if (this.singlePage) {
            pageWidth = pageWidth * 2;
        }

        // Height is based on the first page in the document
        try {
            // Height follows the first page's ratio; a width of 200 and a ratio of 0.8 give 250.
            // Any exception, such as an empty list, falls back to the resource ratio.
            pageHeight = (int) (pageWidth / ((BookPage) pageList.getPages().get(0)).getAspectRatio());
        } catch(Exception ex) {
            pageHeight = (int) (pageWidth / aspectRatio);
        }

        if (leftlogicalPageNo == -1) {
            holder.leftImage.setVisibility(View.INVISIBLE);
            holder.leftText.setText("");
        } else {

            // The logical page number is reversed in RTL mode
            if (readingDir == ReadingDirection.rightToLeft) {
                // Mirrors the number: with 10 pages, logical page 9 becomes 0 and is labelled as
                // the cover.
                leftlogicalPageNo = pageList.getPages().size() - leftlogicalPageNo - 1;
            }

            // If actual logical page is zero, show the cover text, otherwise display the number
            if (leftlogicalPageNo == 0) {
                holder.leftText.setText(activity.getString(R.string.cover));
            } else {
                holder.leftText.setText(Integer.toString(leftlogicalPageNo));
            }

            // Update the page image
            final PageDrawable leftDimen = (PageDrawable)holder.leftImage.getDrawable();
            // The spread-left decoration is passed only in spread mode; single pages get null.
            leftDimen.loadPage(leftPageText, leftPageIndex, activity, pageWidth, pageHeight, (singlePage)? null: leftDrawable);

            holder.leftImage.setVisibility(View.VISIBLE);
        }

        // Right side page index
        if (rightlogicalPageNo == -1) {
            holder.rightImage.setVisibility(View.INVISIBLE);
            holder.rightText.setText("");
        } else {

            // The logical page number is reversed in RTL mode
            if (readingDir == ReadingDirection.rightToLeft) {
                // Same mirroring as the left pane, using getPageCount() for the total.
                rightlogicalPageNo = pageList.getPageCount() - rightlogicalPageNo - 1;
            }

            // If actual logical page is zero, show the cover text, otherwise display the number
            if (rightlogicalPageNo == 0) {
                holder.rightText.setText(activity.getString(R.string.cover));
            } else {
                holder.rightText.setText(Integer.toString(rightlogicalPageNo));
            }

            // Update the page image
            final PageDrawable rightDimen = (PageDrawable)holder.rightImage.getDrawable();
            rightDimen.loadPage(rightPageText, leftPageIndex, activity, pageWidth, pageHeight, rightDrawable);

            holder.rightImage.setVisibility(View.VISIBLE);
        }

        // Set the page index and listview position
        holder.pageIndex = leftBookPage.getLogicalPageNumber();
        holder.position = (singlePage)? position: position;

        // Set the size of the images
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftImage.getLayoutParams();
        params.height = pageHeight;
        params.width = pageWidth;
        holder.leftImage.setLayoutParams(params);

        // Set the size of the text bar below the image
        params = (RelativeLayout.LayoutParams) holder.leftText.getLayoutParams();
        params.width = pageWidth;
        holder.leftText.setLayoutParams(params);

        // The right pane is resized only in spread mode; in single-page mode it keeps its inflated
        // size.
        if (!singlePage) {
            params = (RelativeLayout.LayoutParams) holder.rightImage.getLayoutParams();
            params.height = pageHeight;
            params.width = pageWidth;
            holder.rightImage.setLayoutParams(params);

            // Set the size of the text bar below the image
            params = (RelativeLayout.LayoutParams) holder.rightText.getLayoutParams();
            params.width = pageWidth;
            holder.rightText.setLayoutParams(params);

        }

        // Visuals for selection
        holder.spreadView.setBackgroundColor((holder.position == selectedPosition) ? -16075278 : Color.TRANSPARENT);

        return view;

    }
}

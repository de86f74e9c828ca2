/*
 * Shows a publication's section list and one section's article list in the same screen, switching
 * between them by visibility, and pages through whichever list is visible instead of scrolling it.
 * loadSectionData fills both adapters and puts a null entry after every itemsPerPage real rows.
 * Each page therefore spans itemsPerPage + 1 adapter positions, and page turns select the first
 * row of a page. Key presses, fling gestures and the PageFooter all drive the same
 * onNextPage/onPrevPage pair, which shares pageIndex with getCurrentPage and getTotalPage. The
 * options menu and the home button switch lists, and each switch resets pageIndex to 0.
 */
package com.lorvoro.lib.newspaper;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.PageFooter;
import com.lorvoro.lib.newspaper.PublicationData.Article;
import com.lorvoro.lib.newspaper.PublicationData.Section;

import com.lorvoro.app.lib.R;

import startup.ActivityInitializer;

import java.util.List;

public class EpdSectionListActivity extends SectionListActivity implements PageFooter.IPageContent {
    private ListView articleList;
    private EpdArticleAdapter articleAdapter;
    private PageFooter footer;
    private GestureDetector gestureDetector;

    /**
     * Number of real rows per page, read from resources in onCreate; the null separator makes
     * every page itemsPerPage + 1 adapter positions long.
     */
    private int itemsPerPage = 1;
    /**
     * Zero-based page of whichever list is visible; both lists share it, so every switch between
     * them must reset it.
     */
    private int pageIndex = 0;
    private boolean sectionsMenuEnabled = true;

    /**
     * Rebuilds the adapters for the chosen section and brings the article list to the front, on
     * its first page; the sections menu item is shown again.
     */
    private void showSection(int index) {

        loadSectionData(index);
        sectionList.setVisibility(View.GONE);
        articleList.setVisibility(View.VISIBLE);

        // Reset before footer.updatePageNum() so the footer shows page 1 rather than the old page.
        pageIndex = 0;
        footer.updatePageNum();
        articleList.setSelection(0);

        sectionsMenuEnabled = true;
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds both adapters on every call, so the section list always matches the article list;
     * with no publication data only the articles are cleared.
     */
    @Override
    public void loadSectionData(int section) {

        Log.i("EpdSectionListActivity", "loadSectionData " + section);

        if (sectionData != null) {

            articleAdapter.clear();
            articleAdapter.setEpub(epubPath);

            List<Article> articles;

            // A negative index falls back to the first section's articles, but currentSection
            // still keeps the negative value.
            if (section >= 0) {
                articles = sectionData.getSectionsList().get(section).articles;
            } else {
                articles = sectionData.getSectionsList().get(0).articles;
            }

            for (int i = 0; i < articles.size(); i++) {

                // Null articles become empty ones, so that null stays reserved for page separators
                // that isEnabled and onItemClick rely on.
                articleAdapter.add(articles.get(i) != null ? articles.get(i) : new Article());

                // A separator follows every full page and the last item; e.g. itemsPerPage 3 and 7
                // articles give a0 a1 a2 null a3 a4 a5 null a6 null.
                if (i % itemsPerPage == itemsPerPage - 1 || i == articles.size() - 1) {

                    // a null entry marks the end of a page
                    articleAdapter.add(null);
                }
            }

            sectionAdapter.clear();
            List<Section> sections = sectionData.getSectionsList();
            for (int i = 0; i < sections.size(); i++) {
                sectionAdapter.add(sections.get(i) != null ? sections.get(i) : new Section());
                if (i % itemsPerPage == itemsPerPage -1 || i == sections.size() - 1) {
                    sectionAdapter.add(null);
                }
            }

            if (section >= 0) {
                // Maps the section index to its adapter position past the separators before it;
                // e.g. itemsPerPage 3 and section 4 give 4 + 1 = 5, the row after s0 s1 s2 null
                // s3.
                sectionList.setItemChecked(section + section / itemsPerPage, true);
            } else {
                sectionList.setItemChecked(0, true);
            }

        } else {
            articleAdapter.clear();
        }

        currentSection = section;

        footer.updatePageNum();
    }

    /**
     * The footer shows pages counted from 1.
     */
    @Override
    public int getCurrentPage() {
        return pageIndex + 1;
    }

    /**
     * Uses the adapter of whichever list is visible; e.g. 10 entries with itemsPerPage 3 give 8 /
     * 4 + 1 = 3 pages, and an empty adapter gives (-2) / 4 + 1 = 1 because Java division truncates
     * toward zero.
     */
    @Override
    public int getTotalPage() {
        ListAdapter adapter = sectionList.getVisibility() == View.VISIBLE ? sectionAdapter : articleAdapter;
        return (adapter.getCount() - 2) / (itemsPerPage + 1) + 1;
    }

    /**
     * Renders each null separator as a disabled, 1500-pixel blank row that cannot be clicked; real
     * rows are always inflated fresh rather than recycled.
     */
    class SectionAdapter extends Adapter {

        SectionAdapter(Context context) {
            super(context);
        }


        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) != null;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (getItem(position) == null) {
                View viewHolder = new View(getContext(), null);
                viewHolder.setEnabled(false);
                ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1500);
                viewHolder.setLayoutParams(params);
                return viewHolder;
            } else {
                return super.getView(position, null, parent);
            }
        }
    }

    /**
     * Returning true from onDown and onScroll lets the detector follow a gesture through to
     * onFling. A fling toward the bottom turns back a page, and any other fling turns forward.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A missing start event counts as y 0, so the fling is still handled.
            float y1 = e1 != null ? e1.getY() : 0;
            if (y1 >= 0) {
                float y2 = e2.getY();
                if (y2 > y1) {
                    onPrevPage();
                } else {
                    onNextPage();
                }
                getFooter(EpdSectionListActivity.this).updatePageNum();
            }
            return true;
        }
    }

    /**
     * The initializer runs before super.onCreate. The superclass sets up sectionList and
     * sectionAdapter, both used below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInitializer.initialize(this);
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must be read before any adapter is filled, since loadSectionData and page selection
        // depend on it.
        itemsPerPage = getResources().getInteger(R.integer.epd_newspaper_section_list_item_per_page);

        articleList = findViewById(R.id.article_list);

        sectionAdapter = new SectionAdapter(this);
        articleAdapter = new EpdArticleAdapter(this);

        if (sectionList != null && articleList != null) {
            sectionList.setAdapter(sectionAdapter);
            articleList.setAdapter(articleAdapter);
            articleList.setOnItemClickListener(this);

            gestureDetector = new GestureDetector(this, new GestureListener());

            // On EPD devices the list sees no move events, so it never scrolls smoothly; it can
            // change page only by fling, key or footer. Elsewhere the list handles touches
            // normally.
            sectionList.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (EpdUtils.isEpdDevice()) {
                        if (getGestureDetector(EpdSectionListActivity.this).onTouchEvent(event)) {
                            return true;
                        }

                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            return true;
                        }
                    }

                    return false;
                }
            } );

            articleList.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (EpdUtils.isEpdDevice()) {
                        if (getGestureDetector(EpdSectionListActivity.this).onTouchEvent(event)) {
                            return true;
                        }

                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            return true;
                        }
                    }

                    return false;
                }
            } );
        }

        // Without a footer view, later calls to footer.updatePageNum would have no target.
        footer = findViewById(R.id.footer);
        if ( footer != null ) {
            footer.setContent(this);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Hides the sections item while the section list is showing, since that item only switches to
     * that list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.action_sections).setVisible(sectionsMenuEnabled);
        return ret;
    }

    /**
     * Finds the tapped section's index by identity in the publication data; null separators are
     * disabled and do not reach here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        if (adapter == sectionList) {
            Section section = sectionAdapter.getItem(position);
            int sectionIndex = sectionData.getSectionsList().indexOf(section);
            if (sectionIndex >= 0) {
                showSection(sectionIndex);
                currentSection = sectionIndex;
            }
        } else {
            Article article = (Article) articleAdapter.getItem(position);
            if (article != null) {
                openArticle(currentSection, article.href);
                Log.i("EpdSectionListActivity", "article clicked " + position + " " + article.href);
            }
        }
    }

    /**
     * The page key goes to the footer helper and is still passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        EpdUtils.handlePageKey(event, footer);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Selects the first row of the next page; e.g. itemsPerPage 3 moving to pageIndex 1 selects
     * position 4, just past the first separator.
     */
    @Override
    public void onNextPage() {
        ListView list = sectionList.getVisibility() == View.VISIBLE ? sectionList : articleList;
        if (pageIndex < getTotalPage() - 1) {
            list.setSelection(++pageIndex * (itemsPerPage + 1));
        }
    }

    /**
     * Every item counts as handled. Home from the section list goes back to the current section's
     * articles, and from the article list it closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sections) {

            sectionList.setVisibility(View.VISIBLE);
            articleList.setVisibility(View.GONE);

            pageIndex = 0;
            footer.updatePageNum();
            sectionList.setSelection(0);

            sectionsMenuEnabled = false;
            invalidateOptionsMenu();

        } else if (item.getItemId() == android.R.id.home) {
            if (sectionList.getVisibility() == View.VISIBLE) {
                showSection(currentSection);
            } else {
                finish();
            }
        }

        return true;
    }

    /**
     * Stops at the first page; pageIndex is decremented before the selection position is computed.
     */
    @Override
    public void onPrevPage() {
        ListView list = sectionList.getVisibility() == View.VISIBLE ? sectionList : articleList;
        if (pageIndex > 0) {
            list.setSelection(--pageIndex * (itemsPerPage + 1));
        }
    }

    /**
     * Accessors through which the listener classes above reach the activity's detector and footer.
     */
    static GestureDetector getGestureDetector(EpdSectionListActivity activity) {
        return activity.gestureDetector;
    }

    static PageFooter getFooter(EpdSectionListActivity activity) {
        return activity.footer;
    }
};

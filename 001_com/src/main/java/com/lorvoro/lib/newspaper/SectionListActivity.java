package com.lorvoro.lib.newspaper;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.newspaper.PublicationData.Article;
import com.lorvoro.lib.newspaper.PublicationData.Section;

/**
 * A newspaper edition's sections and articles. The reader's launch code hands the edition's file as
 * the intent's data; its news map (or a replica's map) is read by {@link SectionArticleLoader}.
 * This screen, the one of devices other than e-paper ones, lists the sections and the articles of
 * the section picked; the e-paper subclass pages through them. An article opens in the main reader
 * at its file.
 */
public class SectionListActivity extends Activity implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<PublicationData> {
    private static final String READER = "com.bn.nook.reader.activities.ReaderActivity";

    protected ListView sectionList;
    protected Adapter sectionAdapter;
    /** The edition read from the file, or null until it is loaded (or when it can't be read). */
    protected PublicationData sectionData;
    /** The edition's file. */
    protected String epubPath;
    protected int currentSection;
    private ArrayAdapter<Article> articleItems;

    /** The sections, each shown by its title. */
    protected static class Adapter extends ArrayAdapter<Section> {
        protected Adapter(Context context) {
            super(context, android.R.layout.simple_list_item_activated_1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epd_section_list);
        sectionList = findViewById(R.id.section_list);
        sectionList.setOnItemClickListener(this);
        Uri edition = getIntent().getData();
        epubPath = edition != null ? edition.getPath() : null;
        if (epubPath != null) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /** Shows the sections, and the articles of the section at the index. */
    public void loadSectionData(int section) {
        if (articleItems == null) {
            sectionAdapter = new Adapter(this);
            sectionList.setAdapter(sectionAdapter);
            sectionList.setVisibility(View.VISIBLE);
            articleItems = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            ListView articles = findViewById(R.id.article_list);
            articles.setAdapter(articleItems);
            articles.setOnItemClickListener(this);
        }
        sectionAdapter.clear();
        articleItems.clear();
        if (sectionData != null && section < sectionData.getSectionsList().size()) {
            sectionAdapter.addAll(sectionData.getSectionsList());
            articleItems.addAll(sectionData.getSectionsList().get(section).articles);
            sectionList.setItemChecked(section, true);
        }
        currentSection = section;
    }

    /** A section shows its articles; an article opens in the reader. */
    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        if (list == sectionList) {
            loadSectionData(position);
        } else {
            openArticle(currentSection, articleItems.getItem(position).href);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.section_list, menu);
        return true;
    }

    /** Opens the edition in the main reader at the article's file. */
    protected void openArticle(int section, String href) {
        Intent reader = new Intent(getIntent());
        reader.setClassName(getPackageName(), READER);
        reader.putExtra("goto_location", href);
        startActivity(reader);
    }

    @Override
    public Loader<PublicationData> onCreateLoader(int id, Bundle args) {
        return new SectionArticleLoader(this, epubPath);
    }

    @Override
    public void onLoadFinished(Loader<PublicationData> loader, PublicationData data) {
        sectionData = data;
        loadSectionData(currentSection);
    }

    @Override
    public void onLoaderReset(Loader<PublicationData> loader) {
        sectionData = null;
    }
}

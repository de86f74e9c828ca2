package com.bn.nook.reader.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bn.nook.reader.model.Article;
import com.bn.nook.reader.model.DrpPage;

import java.util.ArrayList;
import java.util.List;

/**
 * The DRP reader's choice of article where a page links to several: it lists their titles, and a
 * tapped one is opened (message 931 with the article).
 */
public class SelectArticleView extends ListView {
    private Handler mHandler;
    private List<Article> mArticles = new ArrayList<>();
    private final List<Article> mShown = new ArrayList<>();

    public SelectArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) ->
                mHandler.obtainMessage(931, mShown.get(position)).sendToTarget());
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** The book's articles, which the pages' links name by index. */
    public void setArticles(ArrayList<Article> articles) {
        mArticles = articles;
    }

    public void showArticles(List<DrpPage.ArticleLink> links) {
        mShown.clear();
        List<String> titles = new ArrayList<>();
        for (DrpPage.ArticleLink link : links) {
            if (link.getIndex() < mArticles.size()) {
                Article article = mArticles.get(link.getIndex());
                mShown.add(article);
                titles.add(article.getTitle());
            }
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
    }
}

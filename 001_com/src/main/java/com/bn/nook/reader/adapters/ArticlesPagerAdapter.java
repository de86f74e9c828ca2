package com.bn.nook.reader.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The article pager's pages: the articles adapter's view of each article, tagged with its position,
 * under which the reader finds the article on show by the pager's current item.
 */
public class ArticlesPagerAdapter extends PagerAdapter {

    private final BaseAdapter mAdapter;

    public ArticlesPagerAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mAdapter.getView(position, null, container);
        view.setTag(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

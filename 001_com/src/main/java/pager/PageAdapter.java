/*
 * Pages a fixed list of views in a ViewPager. Each position's view is added to the container when
 * instantiated, returned as its own key and removed by position when destroyed.
 */
package pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class PageAdapter extends PagerAdapter {
    private List views;

    public PageAdapter(List<View> list) {
        this.views = list;
    }

    public List<View> getViews() {
        return this.views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) this.views.get(position));
    }

    @Override
    public int getCount() {
        return this.views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView((View) this.views.get(position));
        return this.views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check works because instantiateItem returns the view itself as the page key.
        return view == object;
    }
}

/*
 * Serves a fixed list of already built views to a ViewPager and uses each view itself as its page
 * key. instantiateItem attaches the view and returns it, isViewFromObject compares by identity,
 * and destroyItem detaches the view again.
 */
package helpers;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * ViewPager adapter over a fixed list of already inflated page views (the login screen's pages).
 */
public class PageAdapter extends PagerAdapter {
    private final List<View> pages;

    public PageAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        // A view that still has a parent cannot be added again, so a page that is already attached
        // is returned as it is.
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

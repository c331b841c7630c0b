/*
 * Feeds a ViewPager from a subclass's item list while reusing views. instantiateItem maps a page
 * to an item, takes a pooled view of that item's type if one exists and hands it to getView.
 * destroyItem removes the view and returns it to the pool for the type recorded when the view was
 * created.
 */
package com.sms.gallery.app.imagezoom.widget.pager.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A PagerAdapter over a looping list. Page p shows item (p % n) - 1, or n - 1 when p % n is 0,
 * the same rule the viewer uses, so it opens on page index + 1 and can keep stepping forward.
 * Pages removed by the pager are handed back to getView as convertView for the same view type.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final SparseArray<ArrayList<View>> recycledViews = new SparseArray<>();
    /**
     * Records the type of every view currently in the pager, so destroyItem can find its pool; a
     * view with no entry here is not pooled.
     */
    private final HashMap<View, Integer> viewTypes = new HashMap<>();

    public abstract int getItemCount();

    public abstract View getView(int index, View convertView, ViewGroup container);

    public int getItemViewType(int index) {
        return 0;
    }

    @Override
    public int getCount() {
        // Zero items give zero pages, so instantiateItem never takes a remainder by zero;
        // otherwise the page count is effectively endless.
        return getItemCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page) {
        int itemCount = getItemCount();
        // With 5 items, page 1 gives 0, page 5 gives 4, and page 6 gives 0 again.
        int index = page % itemCount != 0 ? page % itemCount - 1 : itemCount - 1;
        int viewType = getItemViewType(index);
        ArrayList<View> recycled = recycledViews.get(viewType);
        // Takes the most recently pooled view. getView may reuse it or return a new view, and
        // whichever view it returns is the one added and recorded.
        View convertView = recycled == null || recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        View view = getView(index, convertView, container);
        viewTypes.put(view, viewType);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int page, Object object) {
        View view = (View) object;
        container.removeView(view);
        Integer viewType = viewTypes.remove(view);
        if (viewType != null) {
            if (recycledViews.get(viewType) == null) {
                recycledViews.put(viewType, new ArrayList<View>());
            }
            recycledViews.get(viewType).add(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

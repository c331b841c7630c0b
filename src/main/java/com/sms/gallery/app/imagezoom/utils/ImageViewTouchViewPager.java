/*
 * Lets a zoomed image keep horizontal drags. ViewPager asks canScroll about the views under a
 * drag, and a true answer leaves the drag to that view instead of changing page.
 */
package com.sms.gallery.app.imagezoom.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.sms.gallery.app.imagezoom.ImageViewTouch;

/**
 * The viewer's pager. While the image on a page is zoomed in, a horizontal drag pans the image
 * instead of turning the page.
 */
public class ImageViewTouchViewPager extends ViewPager {

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean checkView, int dx, int x, int y) {
        if (view instanceof ImageViewTouch) {
            // A hidden image never holds the drag; a visible one holds it while the library
            // reports it can still move by dx.
            return view.getVisibility() == View.VISIBLE && ((ImageViewTouch) view).canScroll(dx);
        }
        return super.canScroll(view, checkView, dx, x, y);
    }
}

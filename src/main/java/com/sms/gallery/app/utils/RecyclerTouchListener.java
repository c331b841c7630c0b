/*
 * Turns touches on a RecyclerView into item callbacks: a GestureDetector fed from
 * onInterceptTouchEvent reports single taps, and its long-press callback reports long presses,
 * each on the child under the touch point.
 */
package com.sms.gallery.app.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;

    GestureDetector gestureDetector;
    /**
     * onSingleTapUp returning true makes onTouchEvent return true for the up event of a tap, which
     * is the signal onInterceptTouchEvent uses for a click.
     */
    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        this.listener=listener;
        gestureDetector=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(child!=null && listener!=null){
                    listener.onItemLongClick(child,recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }



    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View child=rv.findChildViewUnder(e.getX(),e.getY());
        // Because && short-circuits, touches over empty space never reach the detector. A click
        // returns true and intercepts the event, and the position may be RecyclerView.NO_POSITION
        // (-1) for a child being removed.
        if(child!=null && listener!=null && gestureDetector.onTouchEvent(e)){
            listener.onItemClick(child,rv.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}

/*
 * Passes every touch event that reaches onInterceptTouchEvent through a GestureDetector that
 * reports only single taps. When a tap completes over a child with a valid adapter position, it
 * calls onItemClick with that child and position. It always returns false, so RecyclerView keeps
 * all touch handling, and onTouchEvent and onRequestDisallowInterceptTouchEvent are left empty.
 */
package com.binaryfork.pushtime.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a tap on a row into onItemClick; it never intercepts, so scrolling and swipes go on.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // onTouchEvent then returns true only on the up event of a single tap; down, scroll and
        // fling events return false.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        boolean tap = gestureDetector.onTouchEvent(e);
        // Checked on every event, but a click is only reported when tap is true.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (tap && child != null) {
            int position = recyclerView.getChildAdapterPosition(child);
            // NO_POSITION occurs while adapter updates are pending or the child is being removed;
            // such taps are ignored.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
            }
        }
        // Never intercepting means RecyclerView never routes events to onTouchEvent below.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

/*
 * Wraps a BaseAdapter with swipe-to-dismiss and undo, and allows at most one pending undo at a
 * time. lastPendingItem holds the position whose undo is showing, or -1. Showing a new undo
 * dismisses the old one, pressing undo clears it, and any data change dismisses it.
 */
package com.binaryfork.pushtime.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.BaseAdapter;

import com.binaryfork.pushtime.utils.Dr;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;

/**
 * Swipe-undo adapter that dismisses the pending item before another undo is shown.
 */
public class UndoAdapter extends SimpleSwipeUndoAdapter {
    public int lastPendingItem = -1;

    public UndoAdapter(@NonNull BaseAdapter adapter, @NonNull Context context, @NonNull OnDismissCallback callback) {
        super(adapter, context, callback);
        lastPendingItem = -1;
    }

    public void dismissPending() {
        // Resets to -1 even when nothing was pending.
        if (lastPendingItem != -1) dismiss(lastPendingItem);
        lastPendingItem = -1;
        Dr.w("undo dismissPending ");
    }

    @Override
    public void dismiss(int position) {
        super.dismiss(position);
        Dr.w("undo dismiss " + position);
    }

    @Override
    public void onUndo(@NonNull View view, int position) {
        super.onUndo(view, position);
        lastPendingItem = -1;
        Dr.w("undo onUndo " + position);
    }

    @Override
    public void onUndoShown(@NonNull View view, int position) {
        super.onUndoShown(view, position);
        // Example: undo is showing at 3, then a swipe shows it at 5; position 3 is dismissed and 5
        // becomes pending.
        if (lastPendingItem != -1) dismiss(lastPendingItem);
        lastPendingItem = position;
        Dr.w("undo onUndoShown " + position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // A stored position is not carried across a data change; the pending item is dismissed
        // after the change is reported.
        dismissPending();
    }
}

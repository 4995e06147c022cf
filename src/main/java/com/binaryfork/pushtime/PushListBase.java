/*
 * A base list view that sends item clicks and dismissals to two abstract methods. Every
 * constructor calls init, which attaches an item click listener forwarding position and view to
 * clickItem. setSwipeToDismiss turns on the library's swipe dismissal and passes each dismissed
 * position to dismissItem, so subclasses supply only those two methods.
 */
package com.binaryfork.pushtime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.binaryfork.pushtime.view.ViewHolder;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

public abstract class PushListBase extends DynamicListView {
    public PushListBase(Context context) {
        super(context);
        init();
    }

    public PushListBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PushListBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnClick();
    }

    protected void setSwipeToDismiss() {
        enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
                // Positions arrive in descending order, so removing the higher ones first leaves
                // the lower indices valid.
                for (int position : reverseSortedPositions) {
                    dismissItem(position);
                }
            }
        });
    }

    private void setOnClick() {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickItem(position, view);
            }
        });
    }


    private ViewHolder.OnSwipeListener getOnSwipeListener() {
        return new ViewHolder.OnSwipeListener() {
            @Override
            public void onSwipeLeft(int position) {
                dismissItem(position);
            }

            @Override
            public void onSwipeRight(int position) {
                dismissItem(position);
            }
        };
    }

    /**
     * position is an index into the subclass's own data, which the subclass must remove.
     */
    protected abstract void dismissItem(int position);

    protected abstract void clickItem(int position, View view);
}

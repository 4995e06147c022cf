/*
 * Places a view inside a RelativeLayout by rewriting its layout rules and margins and resetting
 * its translation. The four positions are the center, the bottom-right corner, the top-left corner
 * and an x/y offset. Every move method clears the rules the others add, so the last call alone
 * decides where the view sits. The view's layout params must be RelativeLayout.LayoutParams, or
 * the cast throws ClassCastException.
 */
package com.binaryfork.pushtime.utils;

import android.view.View;
import android.widget.RelativeLayout;

import com.binaryfork.pushtime.R;

public class ViewMover {

    public static void moveToCenter(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // addRule with 0 removes a rule; without these two lines an earlier bottom-right placement
        // would still pin the view to the parent's edges.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.setMargins(0, 0, 0, 0);
        view.setLayoutParams(lp);
        // Clearing translation keeps an offset left by moveToXy from shifting the new position.
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    public static void moveToBottomRight(View view) {
        // The fab_margin dimension in pixels, applied to all four sides below.
        int margin = view.getResources().getDimensionPixelOffset(R.dimen.fab_margin);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        lp.setMargins(margin, margin, margin, margin);

        view.setLayoutParams(lp);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    /**
     * With no alignment rules and zero margins, RelativeLayout puts the view at its parent's
     * top-left.
     */
    public static void moveToTopLeft(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.setMargins(0, 0, 0, 0);
        view.setLayoutParams(lp);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    public static void moveToXy(View view, int x, int y) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.setMargins(0, 0, 0, 0);
        view.setLayoutParams(lp);
        // x and y are pixel offsets from that top-left spot; for example 50 and 120 draw the view
        // 50 px right of it and 120 px below it.
        view.setTranslationX(x);
        view.setTranslationY(y);
        Dr.w(y);
    }

    public static int getPushCardCenter(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The result is the view's top within its parent plus the push_item_top_padding dimension;
        // for example, top 200 and padding 16 px give 216.
        return view.getTop() + view.getResources().getDimensionPixelSize(R.dimen.push_item_top_padding);
    }
}

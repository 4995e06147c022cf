/*
 * Animates a view's height between the row_height dimension and the full height of its wrapped
 * content. collapseOrExpand picks the direction from the current measured height. Expanding first
 * re-measures the view with unlimited height to find the target. Every animator from
 * createHeightAnimator writes each frame's value straight into the view's layout params.
 */
package com.binaryfork.pushtime.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.binaryfork.pushtime.R;
import com.nineoldandroids.animation.ValueAnimator;

import org.jetbrains.annotations.NotNull;

public class ExpandCollapseHelper {

    public static void collapseOrExpand(@NotNull View view, @NotNull ListView listView) {
        int collapsedHeight = view.getResources().getDimensionPixelOffset(R.dimen.row_height);
        // A height equal to row_height counts as collapsed, so such a view expands.
        if (view.getMeasuredHeight() <= collapsedHeight) {
            animateExpanding(view, listView);
        } else {
            animateCollapsing(view);
        }
    }

    public static void animateCollapsing(View view) {
        // Collapsing starts from the laid-out height; the float from getDimension is truncated,
        // just as getDimensionPixelOffset does above.
        int origHeight = view.getHeight();
        int collapsedHeight = (int) view.getResources().getDimension(R.dimen.row_height);
        ValueAnimator animator = createHeightAnimator(view, origHeight, collapsedHeight);
        animator.start();
    }

    public static void animateExpanding(@NotNull View view, @NotNull ListView listView) {

        // Read before measure below, which overwrites the measured height with the target.
        int start = view.getMeasuredHeight();
        View parent = (View) view.getParent();

        // Width is capped at the parent's inner width so content wraps as it does in the parent;
        // for example, 480 minus 16 and 16 padding gives 448. UNSPECIFIED height lets the content
        // take its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight(),
                View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthSpec, heightSpec);

        int end = view.getMeasuredHeight();
        expand(view, listView, start, end);
    }

    public static void expand(View view, ListView listView, int start, int end) {
        ValueAnimator animator = createHeightAnimator(view, start, end);
        animator.start();
    }

    public static ValueAnimator createHeightAnimator(final View view, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Each frame sets a fixed pixel height and requests layout. After the last frame
                // the height stays at end rather than wrapping the content.
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    @NotNull
    private static View findDirectChild(@NotNull View view, @NotNull ViewGroup listView) {
        View result = view;

        for (View parent = (View) result.getParent(); !parent.equals(listView);
             parent = (View) result.getParent()) {
            result = parent;
        }
        return result;
    }
}

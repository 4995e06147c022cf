/*
 * Lets the user swipe RecyclerView rows aside through the list's item-touch interception.
 * onInterceptTouchEvent records a row that canDismiss allows, then claims the gesture once a
 * mostly horizontal drag passes the touch slop. After that, onTouchEvent moves and fades the row
 * and, on release, asks SwipeDismissTouchListener.dismissDirection whether the row leaves or comes
 * back. The velocity tracker is shared by both methods as the sign that a row is being tracked,
 * and resetTouch ends each gesture. The listener from makeScrollListener sets paused, which stops
 * new swipes while the list is dragged.
 */
package com.binaryfork.pushtime.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe-to-dismiss per row as a RecyclerView.OnItemTouchListener: a horizontal drag is taken from
 * the list, the row follows the finger and, past half its width or on a fling, slides out and is
 * reported with onDismiss; otherwise it slides back. Taps are reported through onClick.
 */
public class SwipeDismissRecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Touch slop in pixels. A drag must go beyond it to be claimed, and the row's translation is
     * offset by it.
     */
    private final int slop;
    /**
     * Sixteen times the platform minimum, in pixels per second to match
     * computeCurrentVelocity(1000), so only a fast flick dismisses a short drag.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * The platform's short animation duration in milliseconds, used for both sliding out and
     * sliding back.
     */
    private final long animationTime;

    private final DismissCallbacks callbacks;
    private final GestureDetector gestureDetector;

    private float downX;
    private float downY;
    /**
     * Either +slop or -slop, by the drag's direction, and subtracted from deltaX so the row starts
     * near zero. With slop 24 and the finger 30 px right, the translation is 6.
     */
    private int swipingSlop;
    /**
     * Non-null only from a down on a dismissable row until that gesture ends; both touch methods
     * test it to know whether a row is tracked.
     */
    private VelocityTracker velocityTracker;
    private View downView;
    private boolean paused;

    /**
     * canDismiss is asked at the down with the adapter position. onDismiss comes after the
     * slide-out, and onClick for a tap on any row.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        void onClick(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
    }

    public SwipeDismissRecyclerTouchListener(final RecyclerView recyclerView, final DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = recyclerView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.callbacks = callbacks;
        gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    callbacks.onClick(recyclerView, recyclerView.getChildViewHolder(child));
                }
                return true;
            }
        });
    }

    /**
     * Swiping is paused while the list is dragged by a scroll.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a drag scroll pauses; settling and idle both clear the flag.
                paused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Fed before any early return, so taps count even while paused or on rows that cannot be
        // dismissed. Once a swipe is claimed, its later events go to onTouchEvent and never reach
        // the detector, so a swipe's release is not a tap.
        gestureDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // NO_POSITION rows are skipped, and so are rows the callback refuses, leaving
                    // the tracker null.
                    if (position != RecyclerView.NO_POSITION && callbacks.canDismiss(position)) {
                        downView = child;
                        downX = e.getRawX();
                        downY = e.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(e);
                    }
                }
                // The down is always left to the list so it can still scroll.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    return false;
                }
                velocityTracker.addMovement(e);
                float deltaX = e.getRawX() - downX;
                float deltaY = e.getRawY() - downY;
                // Claimed only when the horizontal move exceeds slop and the vertical move is
                // under half of it. With slop 24 and dx 30: dy 10 claims, dy 20 leaves the gesture
                // to the list.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    // From here on the gesture comes to onTouchEvent.
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    resetTouch();
                }
                return false;
        }
        return false;
    }

    @Override
    public void onTouchEvent(final RecyclerView recyclerView, MotionEvent e) {
        if (velocityTracker == null) {
            return;
        }
        float deltaX = e.getRawX() - downX;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(e);
                // The row follows the finger, less the slop already travelled when the swipe was
                // claimed.
                downView.setTranslationX(deltaX - swipingSlop);
                // The fade uses the raw deltaX: alpha = 1 - 2|dx|/width, clamped. On a 1000 px
                // list, dx 250 gives 0.5, and 500 or more gives 0.
                downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / recyclerView.getWidth())));
                break;

            case MotionEvent.ACTION_UP: {
                velocityTracker.addMovement(e);
                int width = recyclerView.getWidth();
                int direction = SwipeDismissTouchListener.dismissDirection(deltaX, width, velocityTracker,
                        minFlingVelocity, maxFlingVelocity);
                if (direction != 0) {
                    // Kept in finals because resetTouch clears downView long before the animation
                    // ends.
                    final View dismissView = downView;
                    final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(dismissView);
                    dismissView.animate()
                            .translationX(direction * width)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The view's animator keeps its listener, so it is dropped
                                    // here. Otherwise a later animation on this reused row would
                                    // report onDismiss again.
                                    dismissView.animate().setListener(null);
                                    callbacks.onDismiss(recyclerView, viewHolder);
                                    // The row view is reused by the list, so it gets its look back.
                                    dismissView.setTranslationX(0);
                                    dismissView.setAlpha(1f);
                                }
                            });
                } else {
                    // Not far or fast enough: the row slides back and becomes opaque again.
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                // Tracking is cleared at once, not when the animation ends, so a new swipe can
                // start while this row still moves.
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never dismisses; the row only slides back.
                downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                resetTouch();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * The tracker goes back to the platform pool and must not be used afterwards. swipingSlop is
     * left as it is, since each claim sets it again.
     */
    private void resetTouch() {
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
    }
}

/*
 * Swipe-to-dismiss for one target view, which may differ from the view the listener is attached
 * to, with an opaque token handed back to each callback. onTouch takes every down while the target
 * is shown and starts a swipe once the horizontal move passes the slop and outweighs the vertical.
 * It then moves and fades the target, and at release the shared static dismissDirection, also used
 * by both RecyclerView listeners, decides the outcome. canDismiss is asked only at release, after
 * the direction is known, and a refusal slides the target back.
 */
package com.binaryfork.pushtime.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that lets a horizontal swipe move a view (which need not be the touched one).
 * Past half its width, or on a fling, the view leaves to that side and the callback is told;
 * afterwards the view is put back in place (the callback hides it). Otherwise it slides back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismissRight(View view, Object token);

        void onDismissLeft(View view, Object token);
    }

    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;
    /**
     * The view that moves and is dismissed, not necessarily the one touched.
     */
    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the platform minimum, in pixels per second, so only a fast flick dismisses
        // a short drag.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a card on screen can be swiped.
                if (!view.isShown()) return false;
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                // Taking the down claims the whole gesture for this listener. Because it returns
                // true, the touched view's own onTouchEvent does not run for the down.
                return true;

            case MotionEvent.ACTION_MOVE: {
                // Null when the down was declined because the target was not shown.
                if (velocityTracker == null) break;
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // A swipe needs more horizontal than vertical movement, a looser test than the
                // list listeners' half ratio. dx 30 with dy 20 swipes here.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
                    swiping = true;
                    // Parents such as a scrolling container may no longer take the rest of this
                    // gesture.
                    if (touched.getParent() != null) touched.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    // Follows deltaX directly, with no slop offset.
                    view.setTranslationX(deltaX);
                    // Math.max(1, ...) avoids dividing by zero while the target has no width.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / Math.max(1, view.getWidth()))));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) break;
                velocityTracker.addMovement(event);
                // A release that never became a swipe always yields 0.
                int direction = swiping ? dismissDirection(event.getRawX() - downX, view.getWidth(),
                        velocityTracker, minFlingVelocity, maxFlingVelocity) : 0;
                // A refused dismiss falls through to the slide-back below.
                if (direction != 0 && callbacks.canDismiss(token)) {
                    final boolean right = direction > 0;
                    view.animate()
                            .translationX(right ? view.getWidth() : -view.getWidth())
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The animator keeps its listener, so it is dropped here to
                                    // stop later animations from dismissing again.
                                    view.animate().setListener(null);
                                    if (right) callbacks.onDismissRight(view, token);
                                    else callbacks.onDismissLeft(view, token);
                                    // The position and opacity are restored after the callback
                                    // returns.
                                    view.setTranslationX(0);
                                    view.setAlpha(1);
                                }
                            });
                } else if (swiping) {
                    slideBack();
                }
                reset();
                // Every tracked release is consumed, taps included.
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) break;
                // Slides back even if no swipe had started; an unmoved view just animates to where
                // it already is.
                slideBack();
                reset();
                break;
        }
        return false;
    }

    /**
     * Where a swipe of deltaX over a view this wide ends: 1 out to the right, -1 out to the left,
     * 0 back in place. Past half the width it goes out, and so does a fling in the drag's direction.
     */
    static int dismissDirection(float deltaX, int width, VelocityTracker tracker, int minFlingVelocity, int maxFlingVelocity) {
        // Units of 1000 give velocities in pixels per second.
        tracker.computeCurrentVelocity(1000);
        float velocityX = tracker.getXVelocity();
        float absVelocityX = Math.abs(velocityX);
        // Distance wins whatever the velocity: on a 1000 px view, deltaX -600 gives -1. Integer
        // division makes width 999 give a threshold of 499.
        if (Math.abs(deltaX) > width / 2) {
            return deltaX > 0 ? 1 : -1;
        }
        // A fling counts when its speed lies within the limits, it is faster across than down, and
        // it goes the drag's way. On a 1000 px view, with a limit of 2000, deltaX 100 and
        // velocityX 3000 give 1; velocityX -3000 gives 0.
        if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                && Math.abs(tracker.getYVelocity()) < absVelocityX && (velocityX < 0) == (deltaX < 0)) {
            return velocityX > 0 ? 1 : -1;
        }
        return 0;
    }

    private void slideBack() {
        // The listener is set to null so that a dismiss listener left from an earlier animation
        // cannot fire.
        view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    private void reset() {
        // The tracker goes back to the platform pool; nulling it makes later moves and releases of
        // this gesture be ignored.
        velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
    }
}

/*
 * Swipe-to-dismiss for RecyclerView rows, worked by one View.OnTouchListener on the list that sees
 * each gesture whole. onTouch records a dismissable row at the down and marks a swipe at the first
 * mostly horizontal move past the slop. From then on it moves and fades the row, and at release
 * dismissDirection picks between sliding out and sliding back. A slide-out goes on to
 * performDismiss, which collapses the row's height. dismissAnimationRefCount and pendingDismisses
 * are shared by overlapping dismisses, so onDismiss fires once, when the last of them ends.
 * makeScrollListener's listener pauses new swipes while the list is dragged.
 */
package com.binaryfork.pushtime.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Swipe-to-dismiss for the rows of a RecyclerView, set with setOnTouchListener. A swiped row slides
 * out and fades, then its height collapses; onDismiss gets the positions once every running
 * dismiss has ended. Taps are reported through onClick.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    /**
     * Touch slop in pixels: how far a drag must go before it is a swipe, and the offset taken off
     * the row's translation.
     */
    private final int slop;
    /**
     * Sixteen times the platform minimum, in pixels per second, so only a fast flick dismisses a
     * short drag.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private final RecyclerView recyclerView;
    private final DismissCallbacks callbacks;
    private final GestureDetector gestureDetector;
    /**
     * Starts at 1 so that onTouch reads the list's width lazily. It stays below 2, and is read
     * again, while the list reports no width.
     */
    private int viewWidth = 1;

    // Taps only, no swipes.
    public boolean onlyOnClick;

    /**
     * Rows whose height collapse has started, held until the last running dismiss ends so they can
     * be reported and restored together.
     */
    private final List<PendingDismiss> pendingDismisses = new ArrayList<>();
    /**
     * Goes up when a slide-out starts and down when its collapse ends, so it counts the dismisses
     * still running.
     */
    private int dismissAnimationRefCount;
    private float downX;
    private float downY;
    /**
     * Set when a move is first claimed and cleared by resetTouch. It makes the claim test run once
     * per gesture and decides whether the release is consumed.
     */
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    /**
     * Adapter position taken at the down, passed to performDismiss or onCancelDismiss; NO_POSITION
     * between gestures.
     */
    private int downPosition;
    private View downView;
    private boolean paused;

    /**
     * onDismiss gets positions highest first, so removing them one by one in that order leaves the
     * ones not yet removed in place. onCancelDismiss follows a swipe that slid back.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);

        void onClick(int position, View view);

        void onCancelDismiss(int position);
    }

    public SwipeDismissRecyclerViewTouchListener(final RecyclerView recyclerView, final DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = recyclerView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
        gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // Only rows with a valid adapter position are reported as taps.
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        callbacks.onClick(position, child);
                    }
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
                paused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Fed before the onlyOnClick check, so taps work in both modes. A swipe moves beyond the
        // detector's tap region, so its release is not reported as a tap.
        gestureDetector.onTouchEvent(motionEvent);
        if (onlyOnClick) {
            return false;
        }
        if (viewWidth < 2) {
            viewWidth = recyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                // Coordinates are in the list's frame, since this listener is set on the list.
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION && callbacks.canDismiss(position)) {
                        downView = child;
                        downPosition = position;
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    }
                }
                // The down is always left to the list so it can still scroll.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Claimed when dx exceeds slop and dy is under half of dx. With slop 24, dx 30 and
                // dy 10 claim; dy 20 does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Parents of the list may no longer take the rest of this gesture.
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                    // The list stops its own scrolling for this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    recyclerView.onTouchEvent(cancelEvent);
                    // The copy came from MotionEvent.obtain and goes back to the pool after use.
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX - swipingSlop);
                    // alpha = 1 - 2|dx|/viewWidth, clamped. On a 1000 px list, dx 250 gives 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // The move is consumed, so the list's own touch handling does not get it.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // A release that was never claimed as a swipe always keeps the row, however fast
                // it was.
                int direction = swiping ? SwipeDismissTouchListener.dismissDirection(deltaX, viewWidth,
                        velocityTracker, minFlingVelocity, maxFlingVelocity) : 0;
                // Saved because resetTouch clears swiping before the return is decided.
                boolean wasSwiping = swiping;
                if (direction != 0) {
                    final View dismissView = downView;
                    // Kept in finals because resetTouch clears downView and downPosition before
                    // the animation ends.
                    final int dismissPosition = downPosition;
                    // Counted when the slide-out starts, not at the collapse. Two quick swipes
                    // give a count of 2; the first collapse ends at 1 and reports nothing, the
                    // second at 0 reports both positions.
                    ++dismissAnimationRefCount;
                    dismissView.animate()
                            .translationX(direction * viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The view's animator keeps its listener, so it is dropped
                                    // here lest a later animation on this reused row dismiss
                                    // again.
                                    dismissView.animate().setListener(null);
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                    callbacks.onCancelDismiss(downPosition);
                }
                resetTouch();
                if (wasSwiping) {
                    // A swipe's release is consumed; an ordinary release falls through to the
                    // list.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // Without a claimed swipe, the row was never moved, so there is nothing to
                // restore.
                if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                    callbacks.onCancelDismiss(downPosition);
                }
                resetTouch();
                break;
            }
        }
        return false;
    }

    private void resetTouch() {
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = RecyclerView.NO_POSITION;
        swiping = false;
    }

    /**
     * Collapses the row's height; the last running dismiss reports all positions, highest first,
     * and gives the rows back their look and height for reuse.
     */
    private void performDismiss(final View dismissView, int dismissPosition) {
        // The LayoutParams' height value is saved before the animation overwrites it, so it can be
        // put back later.
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, lp.height));

        // Animates from the row's measured pixel height down to 1, over the short duration.
        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the height into the same LayoutParams and applies them again,
                // which asks for a new layout so the rows below move up.
                lp.height = (Integer) animation.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --dismissAnimationRefCount;
                // Only the last running dismiss reports; earlier ones just wait in
                // pendingDismisses.
                if (dismissAnimationRefCount == 0) {
                    int size = pendingDismisses.size();
                    int[] sorted = new int[size];
                    for (int i = 0; i < size; i++) {
                        sorted[i] = pendingDismisses.get(i).position;
                    }
                    // Sorted ascending, then copied reversed: pending 3, 7, 5 become 3, 5, 7 and
                    // then 7, 5, 3.
                    Arrays.sort(sorted);
                    int[] reverseSortedPositions = new int[size];
                    for (int i = 0; i < size; i++) {
                        reverseSortedPositions[i] = sorted[size - 1 - i];
                    }
                    callbacks.onDismiss(recyclerView, reverseSortedPositions);

                    // Every collapsed row gets its opacity, position and saved height back, since
                    // the list may reuse these views.
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        View view = pendingDismiss.view;
                        view.setAlpha(1f);
                        view.setTranslationX(0);
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.height = pendingDismiss.layoutHeight;
                        view.setLayoutParams(params);
                    }
                    // Cleared so that the next batch starts empty.
                    pendingDismisses.clear();
                }
            }
        });
        animator.start();
    }

    /**
     * One collapsed row: its position when it was swiped, its view, and the height value it had
     * before the collapse.
     */
    private static class PendingDismiss {
        final int position;
        final View view;
        final int layoutHeight;

        PendingDismiss(int position, View view, int layoutHeight) {
            this.position = position;
            this.view = view;
            this.layoutHeight = layoutHeight;
        }
    }
}

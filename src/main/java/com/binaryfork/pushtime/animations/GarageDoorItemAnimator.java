/*
 * Queues removals and additions itself instead of passing them to DefaultItemAnimator, then in
 * runPendingAnimations plays each as a rotation about the X axis, pivoted on the row's top edge,
 * combined with a fade. The super call still runs moves and changes. A holder waits in
 * pendingRemovals or pendingAdditions until the run starts, then sits in running until its view's
 * animation ends. That end callback resets the view and dispatches the finish once. endAnimation
 * and endAnimations take queued holders straight to their end state and cancel running ones.
 * isRunning counts all three lists, so the final finished notice waits for every fold.
 */
package com.binaryfork.pushtime.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * Rows fold in and out around their top edge like a garage door; moves and changes are left to
 * DefaultItemAnimator.
 */
public class GarageDoorItemAnimator extends DefaultItemAnimator {

    /**
     * Holders queued by animateRemove, not yet started.
     */
    private final ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    /**
     * Holders whose fold is in progress; removing a holder from this list is what allows its
     * finish to be dispatched.
     */
    private final ArrayList<RecyclerView.ViewHolder> running = new ArrayList<>();

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // Ends any earlier animation of this holder so it is never in two lists at once.
        endAnimation(holder);
        pendingRemovals.add(holder);
        // Returning true tells RecyclerView that runPendingAnimations must be called.
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        View view = holder.itemView;
        // An added row starts edge-on and invisible, so it does not show at full size before its
        // fold begins.
        view.setPivotY(0);
        view.setRotationX(-90);
        view.setAlpha(0);
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        // Super runs DefaultItemAnimator's own queued moves and changes; its add and remove queues
        // are empty because animateRemove and animateAdd do not call super.
        super.runPendingAnimations();
        // Both queues are emptied before any fold starts, so from here each holder is only in
        // running and endAnimation cannot dispatch its finish a second time.
        ArrayList<RecyclerView.ViewHolder> removals = new ArrayList<>(pendingRemovals);
        ArrayList<RecyclerView.ViewHolder> additions = new ArrayList<>(pendingAdditions);
        pendingRemovals.clear();
        pendingAdditions.clear();
        for (RecyclerView.ViewHolder holder : removals) {
            fold(holder, true);
        }
        for (RecyclerView.ViewHolder holder : additions) {
            fold(holder, false);
        }
    }

    private void fold(final RecyclerView.ViewHolder holder, final boolean remove) {
        final View view = holder.itemView;
        running.add(holder);
        if (remove) {
            dispatchRemoveStarting(holder);
        } else {
            dispatchAddStarting(holder);
        }
        view.setPivotY(0);
        view.animate()
                .rotationX(remove ? -90 : 0)
                .alpha(remove ? 0 : 1)
                .setDuration(remove ? getRemoveDuration() : getAddDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A view's ViewPropertyAnimator is shared, so the listener is cleared to
                        // stop a later animation on the same view from running this callback
                        // again.
                        view.animate().setListener(null);
                        // cancel() also ends here. The boolean returned by remove makes sure the
                        // reset and the finish dispatch happen once per fold, whether the fold
                        // completed or was cancelled.
                        if (running.remove(holder)) {
                            // Removed rows are restored too, so a recycled view does not come back
                            // folded.
                            reset(view);
                            if (remove) {
                                dispatchRemoveFinished(holder);
                            } else {
                                dispatchAddFinished(holder);
                            }
                            // isRunning includes super's state and all three lists, so this fires
                            // only after the last animation of any kind.
                            if (!isRunning()) {
                                dispatchAnimationsFinished();
                            }
                        }
                    }
                }).start();
    }

    /**
     * Back to the defaults a fresh row view has.
     */
    private static void reset(View view) {
        view.setRotationX(0);
        view.setAlpha(1);
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // A queued holder that never started is finished right away in its end state.
        if (pendingRemovals.remove(holder)) {
            reset(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            reset(holder.itemView);
            dispatchAddFinished(holder);
        }
        // Cancelling a running fold triggers its end listener, which resets the view and
        // dispatches the finish.
        if (running.contains(holder)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdditions)) {
            endAnimation(holder);
        }
        // Iterates over a copy because each cancel runs the end listener, which removes the holder
        // from running.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return super.isRunning() || !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !running.isEmpty();
    }
}

/*
 * Builds a touch listener that gives a pressed view a springy feel. On touch down it shrinks the
 * view to 90% with a short decelerating animation. On release or cancel it grows back to full size
 * with an overshoot.
 */
package com.binaryfork.pushtime.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public class TouchListeners {

    /**
     * Shrinks the view while pressed and bounces it back on release. Returns false, so the click
     * still reaches the OnClickListener.
     */
    public static View.OnTouchListener bouncyTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each event starts a new animation from the current scale, so a quick
                        // release that arrives mid-shrink grows back from wherever the shrink
                        // reached.
                        v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).setInterpolator(new DecelerateInterpolator()).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    // Cancel is handled too, so the view does not stay shrunk when a scrolling
                    // parent takes over the gesture.
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1).scaleY(1).setDuration(300).setInterpolator(new OvershootInterpolator(3)).start();
                        break;
                }
                return false;
            }
        };
    }
}

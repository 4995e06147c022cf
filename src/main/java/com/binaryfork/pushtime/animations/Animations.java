/*
 * Static helpers that run short view animations for the app's screens: resizing views through
 * their LayoutParams, scaling, sliding, fading and morphing the drawer toggle icon. Size changes
 * use ValueAnimator with an update listener that writes each frame's integer into the view's
 * LayoutParams and reapplies them. Scale and alpha changes use ObjectAnimator, and slides use
 * Animation resources. Several size animations end by handing the size back to layout rules
 * (WRAP_CONTENT or MATCH_PARENT) through the two listener factories, so the animated target only
 * matters while the animation runs. Nothing is shared between calls; each method builds its own
 * animator, and only getMoveToBottom returns one without starting it.
 */
package com.binaryfork.pushtime.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Build;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.utils.Dr;

/**
 * No instance state; each method builds a new animator per call and, apart from getMoveToBottom,
 * starts it before returning, so callers learn of completion only through listeners.
 */
public class Animations {

    /**
     * Animates the layout height from start to end pixels over 400 ms with a decelerating curve.
     * The view must already have LayoutParams, since they are read and written on every frame; for
     * example, 0 to 300 sets height 0, then larger values each frame, ending at 300.
     */
    public static void animateHeight(final View view, final int start, final int end) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt produces boxed Integer values, so the cast matches the animator type.
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                // Reapplying the same params object is what makes the view lay out again; changing
                // the field alone would not.
                view.setLayoutParams(layoutParams);
            }
        });

        // Collapsing to zero height hides the view once finished
        if (end == 0) {
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }

    /**
     * Morphs the view into a small square and sends it off: height shrinks to button_height during
     * 0–400 ms, width shrinks to button_height during 400–800 ms, a translation resource plays at
     * once, and rotation to 270 degrees runs 600–800 ms. Example: a 600x300 view with
     * button_height 48 becomes 600x48, then 48x48.
     */
    public static void collapseAndFlyAway(final View view, Animation.AnimationListener listener) {
        // Both size animators write different fields of this one params object, so the width phase
        // keeps the final height set by the first phase.
        final ViewGroup.LayoutParams p = view.getLayoutParams();
        int minHeight = view.getResources().getDimensionPixelSize(R.dimen.button_height);
        // getHeight and getWidth give the laid-out size, so the view must have been laid out;
        // before that both are 0 and the animators would start from 0.
        int height = view.getHeight();
        int width = view.getWidth();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(height, minHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                p.height = value;
                view.setLayoutParams(p);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(400);
        valueAnimator.start();

        // The start delay equals the first animator's duration, so width only starts shrinking
        // once the height phase is done.
        valueAnimator = ValueAnimator.ofInt(width, minHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                p.width = value;
                view.setLayoutParams(p);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setStartDelay(400);
        valueAnimator.setDuration(400);
        valueAnimator.start();

        // Timing and offsets for this move come from the resource, not from this method.
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.trans_to_right_overshoot);
        view.startAnimation(animation);

        // A ViewPropertyAnimator starts on its own on the next frame, so no start() is needed.
        view.animate()
                .rotation(270)
                .setStartDelay(600)
                .setDuration(200);

        // The listener reports on the translation animation, not on the two size animators.
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
    }

    /**
     * Grows the view from nothing: height goes 0 to edit_layout_height in 400 ms, then switches to
     * WRAP_CONTENT, while width goes 0 to the given pixels in 800 ms, then switches to
     * MATCH_PARENT. The final size is therefore set by layout, not by the animated numbers.
     */
    public static void expandWidthAndHeight(final View view, final int width) {
        final ViewGroup.LayoutParams p = view.getLayoutParams();

        int minHeight = view.getResources().getDimensionPixelSize(R.dimen.button_height);
        int maxHeight = view.getResources().getDimensionPixelSize(R.dimen.edit_layout_height);
        // expandHeight starts its animator at once, so the height and width animations run
        // together and both write into the view's params.
        expandHeight(view, 0, maxHeight, 400);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, width);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                p.width = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(p);
            }
        });
        valueAnimator.addListener(matchWidthOnEndListener(view, p));
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(800);
        valueAnimator.start();
    }


    /**
     * Grows the view from button_height to its wrapped height in 400 ms, waiting for a layout pass
     * to learn that height.
     */
    public static void expandHeightWrapContent(final View view) {
        int startHeight = view.getResources().getDimensionPixelSize(R.dimen.button_height);
        expandHeightWrapContent(view, startHeight, 400);
    }

    /**
     * The listener removes itself after its first call, so the expansion runs once per call.
     * Example: if layout yields 200 px and button_height is 48, the view animates 48 to 200, then
     * its height becomes WRAP_CONTENT.
     */
    private static void expandHeightWrapContent(final View view, final int startHeight, final int duration) {
        final ViewTreeObserver observer = view.getViewTreeObserver();
        // Wait for layout so the wrapped height is known before animating to it
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Read inside the callback, this is the height from the layout pass that just
                // finished.
                int newHeight = view.getHeight();
                Dr.w(newHeight);

                Dr.w(view.getResources().getDimensionPixelSize(R.dimen.edit_layout_height));
                // The first frame sets the height back to startHeight, so the view drops to that
                // size before growing.
                expandHeight(view, startHeight, newHeight, duration);

                // Removed through the view's current observer, since one taken before the view
                // was attached is dead after it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Shared height animator for the expand methods: runs startHeight to newHeight with
     * deceleration, then hands the height back to WRAP_CONTENT.
     */
    private static void expandHeight(final View v, final int startHeight, int newHeight, int duration) {
        final ViewGroup.LayoutParams p = v.getLayoutParams();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, newHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                p.height = (Integer) animation.getAnimatedValue();
                v.setLayoutParams(p);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        // ValueAnimator reports end after a cancel as well, so a cancelled expansion also returns
        // to WRAP_CONTENT.
        valueAnimator.addListener(wrapHeightOnEndListener(v, p));
        valueAnimator.start();
    }

    /**
     * Builds a listener that, once the animator ends, sets width to MATCH_PARENT on p and
     * reapplies it to v; p should be v's own params, since it replaces them.
     */
    public static Animator.AnimatorListener matchWidthOnEndListener(final View v, final ViewGroup.LayoutParams p) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                v.setLayoutParams(p);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Builds a listener that, once the animator ends, sets height to WRAP_CONTENT on p and
     * reapplies it to v; p should be v's own params, since it replaces them.
     */
    public static Animator.AnimatorListener wrapHeightOnEndListener(final View v, final ViewGroup.LayoutParams p) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(p);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Scales the view up to 60 times its size when show is true, or back to normal size otherwise,
     * over 700 ms. It speeds up when growing and slows down when shrinking. The view is made
     * visible in both cases, and hiding leaves it visible at scale 1.
     */
    public static void fillScreenWithView(boolean show, final View rippleView, Animator.AnimatorListener listener) {
        rippleView.setVisibility(View.VISIBLE);
        // Example: a 40 px wide view reaches 2400 px at full scale.
        float fullScale = 60;

        float to;
        if (show) {
            to = fullScale;
        } else {
            to = 1;
        }

        // With a single value, the animator starts from the view's current scale, so a repeated
        // call continues from where the last one left it.
        PropertyValuesHolder size_x = PropertyValuesHolder.ofFloat("scaleX", to);
        PropertyValuesHolder size_y = PropertyValuesHolder.ofFloat("scaleY", to);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(rippleView, size_x, size_y);
        scaleAnimator.setDuration(700);

        if (show) {
            scaleAnimator.setInterpolator(new AccelerateInterpolator());
        } else {
            scaleAnimator.setInterpolator(new DecelerateInterpolator());
        }

        if (listener != null) {
            scaleAnimator.addListener(listener);
        }

        scaleAnimator.start();
    }

    /**
     * Shrinks the view to zero scale over 800 ms, after a 1000 ms delay, from whatever scale it
     * currently has; the view stays visible throughout.
     */
    public static void fillScreenWithView(final View rippleView, Animator.AnimatorListener listener) {
        float to = 0;

        rippleView.setVisibility(View.VISIBLE);

        PropertyValuesHolder size_x = PropertyValuesHolder.ofFloat("scaleX", to);
        PropertyValuesHolder size_y = PropertyValuesHolder.ofFloat("scaleY", to);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(rippleView, size_x, size_y);
        scaleAnimator.setDuration(800);
        scaleAnimator.setStartDelay(1000);
        scaleAnimator.setInterpolator(new DecelerateInterpolator());
        scaleAnimator.addListener(listener);
        scaleAnimator.start();
    }

    /**
     * Scales to fabTo from the current scale in 300 ms with a bounce, so the size hits the target
     * and rebounds a few times before settling.
     */
    public static void scaleBounceView(float fabTo, View view) {
        PropertyValuesHolder size_x = PropertyValuesHolder.ofFloat("scaleX", fabTo);
        PropertyValuesHolder size_y = PropertyValuesHolder.ofFloat("scaleY", fabTo);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view, size_x, size_y);
        scaleAnimator.setDuration(300);
        scaleAnimator.setInterpolator(new BounceInterpolator());

        scaleAnimator.start();
    }

    /**
     * Same 300 ms scale with the animator's default accelerate-decelerate curve.
     */
    public static void scaleView(float fabTo, View view) {
        PropertyValuesHolder size_x = PropertyValuesHolder.ofFloat("scaleX", fabTo);
        PropertyValuesHolder size_y = PropertyValuesHolder.ofFloat("scaleY", fabTo);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view, size_x, size_y);
        scaleAnimator.setDuration(300);
        scaleAnimator.start();
    }

    /**
     * On show the overshoot curve passes fabTo and settles back. On hide the anticipate curve
     * first moves away from the target; shrinking from 1 to 0 briefly goes above 1.
     */
    public static void scaleViewInterpolator(boolean isShow, float fabTo, View view) {
        PropertyValuesHolder size_x = PropertyValuesHolder.ofFloat("scaleX", fabTo);
        PropertyValuesHolder size_y = PropertyValuesHolder.ofFloat("scaleY", fabTo);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view, size_x, size_y);

        if (isShow) {
            scaleAnimator.setInterpolator(new OvershootInterpolator());
        } else {
            scaleAnimator.setInterpolator(new AnticipateInterpolator());
        }

        scaleAnimator.setDuration(300);
        scaleAnimator.start();
    }

    /**
     * Same scaling as the three-argument overload, with a listener for its lifecycle.
     */
    public static void scaleViewInterpolator(boolean isShow, float fabTo, View view, Animator.AnimatorListener listener) {
        PropertyValuesHolder size_x = PropertyValuesHolder.ofFloat("scaleX", fabTo);
        PropertyValuesHolder size_y = PropertyValuesHolder.ofFloat("scaleY", fabTo);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view, size_x, size_y);

        if (isShow) {
            scaleAnimator.setInterpolator(new OvershootInterpolator());
        } else {
            scaleAnimator.setInterpolator(new AnticipateInterpolator());
        }

        scaleAnimator.setDuration(300);
        scaleAnimator.addListener(listener);
        scaleAnimator.start();
    }

    /**
     * Returns the slide-to-bottom animation without starting it; fillAfter keeps the view at the
     * end position once it finishes, instead of snapping back.
     */
    public static Animation getMoveToBottom(View view) {
        Animation trans = AnimationUtils.loadAnimation(view.getContext(), R.anim.trans_to_bottom);
        trans.setFillAfter(true);
        return trans;
    }

    /**
     * Slides the view down and sets it GONE at the end. Without fillAfter it would jump back to
     * its place, but by then it is no longer shown.
     */
    public static void moveToBottom(final View view) {
        Animation trans = AnimationUtils.loadAnimation(view.getContext(), R.anim.trans_to_bottom);
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(trans);
    }

    /**
     * Same as the two-argument form with no start offset.
     */
    public static void moveFromBottom(View view) {
        moveFromBottom(view, 0);
    }

    /**
     * startOffset delays the slide in milliseconds. Visibility is only set to VISIBLE in
     * onAnimationStart, so the view keeps its earlier visibility during the offset;
     * moveFromBottom(v, 150) leaves a hidden view hidden for 150 ms.
     */
    public static void moveFromBottom(final View view, int startOffset) {
        Animation trans = AnimationUtils.loadAnimation(view.getContext(), R.anim.trans_from_bottom);
        trans.setStartOffset(startOffset);
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(trans);
    }

    /**
     * Fades from the current alpha to 1 in a fixed 300 ms, so a view at 0.5 takes as long as one
     * at 0.
     */
    public static void fadeIn(View view) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.start();
    }

    /**
     * Same fade-in with caller-chosen duration and start delay, both in milliseconds.
     */
    public static void fadeInDurationDelay(View view, int duration, int delay) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 1);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartDelay(delay);
        alphaAnimation.start();
    }

    /**
     * Fades from the current alpha to 0 in 300 ms; the view stays VISIBLE and keeps taking layout
     * space.
     */
    public static void fadeOut(View view) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.start();
    }

    /**
     * Shorter 200 ms fade-out with a listener for its lifecycle.
     */
    public static void fadeOut(View view, Animator.AnimatorListener listener) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0);
        alphaAnimation.setDuration(200);
        alphaAnimation.addListener(listener);
        alphaAnimation.start();
    }

    /**
     * 300 ms fade-out started after startDelay milliseconds.
     */
    public static void fadeOut(View view, int startDelay) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.setStartDelay(startDelay);
        alphaAnimation.start();
    }

    /**
     * Fades out, then sets the view GONE so it stops taking space. A cancelled fade also ends
     * GONE, at whatever alpha it had reached.
     */
    public static void fadeOutAndHideView(final View view) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimation.start();
    }

    /**
     * Plays the bounce resource as a view Animation, which moves only the drawn pixels.
     */
    public static void bounce(View v) {
        Animation bounceAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.bounce);
        v.startAnimation(bounceAnimation);
    }

    /**
     * Moves the drawer toggle icon without opening a drawer, by feeding it slide offsets over 300
     * ms: 0 to 1 for burger to arrow, 1 to 0 the other way. It passes null in place of the drawer
     * view.
     */
    public static void animateDrawerToggle(final ActionBarDrawerToggle drawerToggle, boolean burgerToArrow) {
        float fullValue = 1;

        float from;
        float to;
        if (burgerToArrow) {
            from = 0;
            to = fullValue;
        } else {
            from = fullValue;
            to = 0;
        }

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat yields boxed Float values, unboxed here into the offset.
                float slideOffset = (Float) animation.getAnimatedValue();
                drawerToggle.onDrawerSlide(null, slideOffset);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }
}

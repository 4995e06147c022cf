/*
 * Animates colours on views, drawables, a pie view, the action bar and the status bar, and builds
 * a scrim colour filter. Each animator interpolates ARGB values with ArgbEvaluator and pushes
 * every frame's colour to its target from an update listener. No animator is kept or cancelled, so
 * a second call starts an animation that runs alongside any earlier one on the same target. HSV
 * arrays are allocated once per call and overwritten on each frame.
 */
package com.binaryfork.pushtime.utils;

import android.animation.ArgbEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;

import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.view.PieImageView;

public class Colors {

    /**
     * PorterDuff SRC mode makes the filter colour take the place of the drawable's own colours.
     */
    public static void setDrawableColor(Drawable drawable, int color){
        drawable.setColorFilter(color, PorterDuff.Mode.SRC);
    }

    public static void colorChange(final View view, int from, int to) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * Each frame's colour goes through HSV, and its value is cut to 80%: a V of 1.0 becomes 0.8.
     * Color.HSVToColor(float[]) returns an opaque colour, so any alpha in from or to is lost. No
     * duration is set, so the ValueAnimator default applies.
     */
    public static void darkerColorChange(final View view, int from, int to) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        final float[] hsv  = new float[3];
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Color.colorToHSV((Integer) animator.getAnimatedValue(), hsv);
                hsv[2] *= 0.8f;
                view.setBackgroundColor(Color.HSVToColor(hsv));

            }

        });
        colorAnimation.start();
    }
    
    /**
     * Works like the View variant, but keeps 95% of the value and tints the drawable through
     * setDrawableColor.
     */
    public static void darkerColorChange(final Drawable drawable, int from, int to) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        final float[] hsv  = new float[3];
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Color.colorToHSV((Integer) animator.getAnimatedValue(), hsv);
                hsv[2] *= 0.95f;
                Colors.setDrawableColor(drawable, Color.HSVToColor(hsv));
            }

        });
        colorAnimation.start();
    }


    public static void colorChange(final PieImageView pieImageView, int from, int to) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                pieImageView.setPieColorInvalidate( (Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * The HSV round trip changes no hue, saturation or value. Like the other HSV paths, it still
     * yields an opaque colour.
     */
    public static void colorChange(final Drawable drawable, int from, int to) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        final float[] hsv  = new float[3];
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Color.colorToHSV((Integer) animator.getAnimatedValue(), hsv);
                Colors.setDrawableColor(drawable, Color.HSVToColor(hsv));
            }

        });
        colorAnimation.start();
    }

    /**
     * Runs for 300 ms. The action bar gets the interpolated colour itself, and the status bar gets
     * it darkened to 80% value. One ColorDrawable is reused and set again on each frame.
     * setStatusBarColor exists only from API 21, hence the Util.isLollipop() guard; on older
     * devices only the action bar changes.
     */
    public static void changeActionBar(final ActionBarActivity activity, int from, int to) {
        final ActionBar actionBar = activity.getSupportActionBar();
        final Window window = activity.getWindow();
        final ColorDrawable colorDrawable = new ColorDrawable(from);
        final float[] hsv  = new float[3];

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Color.colorToHSV((Integer) animator.getAnimatedValue(), hsv);
                colorDrawable.setColor((Integer) animator.getAnimatedValue());
                actionBar.setBackgroundDrawable(colorDrawable);

                hsv[2] *= 0.8f;
                if(Util.isLollipop())
                    window.setStatusBarColor(Color.HSVToColor(hsv));
            }

        });
        colorAnimation.setDuration(300);
        colorAnimation.start();
    }
    /**
     * from and to are colour resource ids, not colour values; they also select the status bar
     * colours through getStatusBarColorId.
     */
    public static void changeActionBarByColorId(final ActionBarActivity activity, int from, int to) {
        // Resource ids are resolved to colours up front: once for the action bar, and once through
        // getStatusBarColorId for the status bar. The listener then only reads animated values.
        final int startColorAb = activity.getResources().getColor(from);
        final int endColorAb = activity.getResources().getColor(to);
        final int startColorSb = activity.getResources().getColor(getStatusBarColorId(from));
        final int endColorSb = activity.getResources().getColor(getStatusBarColorId(to));

        final ActionBar actionBar = activity.getSupportActionBar();
        final Window window = activity.getWindow();

        final ColorDrawable colorDrawable = new ColorDrawable(startColorAb);

        // Two named holders drive one animator, so both bars move in step. The listener reads the
        // values back by the same names, "ab" and "sb".
        PropertyValuesHolder pvActionBar = PropertyValuesHolder.ofObject("ab", new ArgbEvaluator(), startColorAb, endColorAb);
        PropertyValuesHolder pvStatusBar= PropertyValuesHolder.ofObject("sb", new ArgbEvaluator(), startColorSb, endColorSb);
        ValueAnimator  colorAnimator = ValueAnimator.ofPropertyValuesHolder(pvActionBar, pvStatusBar);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int colorAb = (Integer)animation.getAnimatedValue("ab");
                int colorSb = (Integer)animation.getAnimatedValue("sb");
                colorDrawable.setColor(colorAb);
                actionBar.setBackgroundDrawable(colorDrawable);
                if(Util.isLollipop()) {
                    window.setStatusBarColor(colorSb);
                }
            }
        });
        colorAnimator.start();
    }

    /**
     * fallback_gray maps to accent_gray_dark and accent_orange maps to accent_orange_dark. Any
     * other id, such as fallback_blue, falls through to primaryColorDark.
     */
    private static int getStatusBarColorId(int abColorId){
        int sbColorId = R.color.primaryColorDark;
        switch (abColorId) {
            case R.color.fallback_gray:
                sbColorId = R.color.accent_gray_dark;
                break;
            case R.color.accent_orange:
                sbColorId = R.color.accent_orange_dark;
                break;

        }
        return sbColorId;
    }

    /**
     * Desaturating color matrix that blends the image towards the given color.
     */
    public static ColorFilter scrimColorFilter(int color) {
        // PERCENT is the share kept from the desaturated pixel. IPERCENT, 0.2, is the share of the
        // target colour added as a fixed offset.
        final float PERCENT = 0.80F;
        final float IPERCENT= (1.0F - PERCENT);

        // Each colour row equals sFactor times the identity row plus (1 - sFactor) times the
        // weights 0.213, 0.715 and 0.072. A tenth of the original saturation therefore survives,
        // and each row sums to 1 before scaling.
        final float sFactor = 0.1f;

        // Rows are R, G, B and A in the 4x5 ColorMatrix layout, and the last column is an offset.
        // A white pixel with a white target gives 0.8*255 + 0.2*255 = 255 per channel. A black
        // pixel with the same target gives 51. The alpha row outputs 255 whatever the input, so
        // the result is opaque.
        return new ColorMatrixColorFilter(new float[]{
                (0.787F * sFactor + 0.213F) * PERCENT,
                (-0.715F * sFactor + 0.715F) * PERCENT,
                (-0.072F * sFactor + 0.072F) * PERCENT, 0.0F,
                (IPERCENT * Color.red(color)),
                (-0.213F * sFactor + 0.213F) * PERCENT,
                (0.28500003F * sFactor + 0.715F) * PERCENT,
                (-0.072F * sFactor + 0.072F) * PERCENT, 0.0F,
                (IPERCENT * Color.green(color)),
                (-0.213F * sFactor + 0.213F) * PERCENT,
                (-0.715F * sFactor + 0.715F) * PERCENT,
                (0.928F * sFactor + 0.072F) * PERCENT, 0.0F,
                (IPERCENT * Color.blue(color)),
                0.0F, 0.0F, 0.0F, 0.0F, 255.0F });
    }

}

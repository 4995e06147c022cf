/*
 * Draws a progress pie behind an ImageView's own image. onDraw paints the pie first and then lets
 * super.onDraw paint the image over it. Progress is a percentage. Progress and color come from XML
 * attributes, from the setters or from animatePieProgress. That animator passes each frame to
 * setProgressInvalidate, which triggers the repaint. The plain setters wait for the next redraw.
 */
package com.binaryfork.pushtime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.binaryfork.pushtime.R;
import com.nineoldandroids.animation.ValueAnimator;

import org.jetbrains.annotations.NotNull;

public class PieImageView extends ImageView {
    private Paint mPiePaint;
    /**
     * The arc uses this color as given; the background circle keeps only its RGB, at alpha 30.
     */
    private int mPieColor = Color.GRAY;
    /**
     * The default of 100 draws a solid full disc with no background circle.
     */
    private int mProgress = 100;

    public PieImageView(Context context) {
        super(context);
    }

    public PieImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PieImageView, defStyle, 0);
        mPieColor = a.getColor(
                R.styleable.PieImageView_pieColor,
                mPieColor);
        mProgress = a.getInt(
                R.styleable.PieImageView_pieProgress,
                mProgress);
        a.recycle();
    }

    public void setPieColor(int pieColor) {
        mPieColor = pieColor;
    }

    public void setPieColorInvalidate(int pieColor) {
        mPieColor = pieColor;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public void setProgressInvalidate(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void animatePieProgress(int progress) {
        animatePieProgress(progress, 0);
    }

    /**
     * Does nothing when the target equals the current progress. Otherwise it counts from the
     * current value to the target over 700 ms, starting after animationDelay ms.
     */
    public void animatePieProgress(int progress, int animationDelay) {
        if (mProgress != progress) {
            ValueAnimator anim = ValueAnimator.ofInt(mProgress, progress);
            anim.setStartDelay(animationDelay);
            anim.setDuration(700);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    setProgressInvalidate(val);
                }
            });
            anim.start();
        }
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        if (mPiePaint == null) {
            mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // The diameter is the suggested minimum width, not the view's actual width.
        int rectWidth = getSuggestedMinimumWidth();
        // A value of 98 or more snaps to 100 and skips the faint circle, which the full pie
        // covers.
        if (mProgress >= 98) {
            mProgress = 100;
        } else {
            int colorBack = Color.argb(30,
                    Color.red(mPieColor), Color.green(mPieColor), Color.blue(mPieColor));
            mPiePaint.setColor(colorBack);
            canvas.drawCircle(rectWidth / 2, rectWidth / 2, rectWidth / 2, mPiePaint);
        }
        if (mProgress > 0) {
            mPiePaint.setColor(mPieColor);
            if (mArcRect == null) mArcRect = new RectF(0, 0, rectWidth, rectWidth);
            // The negative sweep goes counter-clockwise from the top (270 degrees); for example,
            // progress 50 gives -180, the left half.
            int sweepAngle = (int) ((1.0 * mProgress / 100.0) * -360.0);
            canvas.drawArc(mArcRect, 270, sweepAngle, true, mPiePaint);
        }
        // Called last, so the image is painted over the pie.
        super.onDraw(canvas);

    }

    /**
     * Created lazily on the first draw from the size at that time and kept afterwards.
     */
    private RectF mArcRect;
}

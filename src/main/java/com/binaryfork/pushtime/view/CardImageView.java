/*
 * Draws a progress pie over an ImageView's own image and paints an optional drawable on top of
 * both. Progress is a percentage. Progress and pie color come from XML attributes, from the
 * setters or from animatePieProgress. That animator passes each frame's value to
 * setProgressInvalidate, so onDraw repaints on every frame. The plain setters only store the
 * value, which shows at the next redraw.
 */
package com.binaryfork.pushtime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.utils.Dr;
import com.nineoldandroids.animation.ValueAnimator;

import org.jetbrains.annotations.NotNull;

public class CardImageView extends ImageView {
    private Paint mPiePaint;
    /**
     * The arc uses this color as given; the faint background circle reuses only its RGB, at alpha
     * 30 of 255.
     */
    private int mPieColor = Color.GRAY;
    /**
     * Progress is a percentage; 70 is the default when no attribute sets it.
     */
    private int mProgress = 70;
    /**
     * Created on the first draw from the size at that time and never resized afterwards.
     */
    private RectF mArcRect;
    private Drawable mEmojiDrawable;

    public CardImageView(Context context) {
        super(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the styled attributes; those not set keep the field defaults.
     */
    public CardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardImageView, defStyle, 0);
        mPieColor = a.getColor(
                R.styleable.CardImageView_pieColor,
                mPieColor);
        mProgress = a.getInt(
                R.styleable.CardImageView_pieProgress,
                mProgress);
        // Stays null when the attribute is absent, and then onDraw paints no drawable.
        mEmojiDrawable = a.getDrawable(R.styleable.CardImageView_pieSrc);
        a.recycle();
    }

    public void setPieColor(int pieColor) {
        mPieColor = pieColor;
    }

    public void setPieColorInvalidate(int pieColor) {
        mPieColor = pieColor;
        invalidate();
        setTranslationX(0);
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

    public void setEmojiDrawable(Drawable emojiDrawable) {
        mEmojiDrawable = emojiDrawable;
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);
        if (mPiePaint == null) {
            mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        Dr.e(mProgress);
        // The pie's diameter is getSuggestedMinimumWidth, the larger of the minimum width and the
        // background's minimum width, not the view's actual width.
        int rectWidth = getSuggestedMinimumWidth();
        // A value of 98 or more snaps to 100 and skips the background circle, which a full pie
        // would cover anyway.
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
            // The negative sweep runs counter-clockwise from 270 degrees, the top. For example,
            // progress 25 gives -90, a quarter from the top to the left side, and 33 gives -118.8,
            // truncated to -118.
            int sweepAngle = (int) ((1.0 * mProgress / 100.0) * -360.0);
            canvas.drawArc(mArcRect, 270, sweepAngle, true, mPiePaint);
        }
        if (mEmojiDrawable != null) {
            // Unlike the pie, the drawable fills the view's actual padded content area.
            mEmojiDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            mEmojiDrawable.draw(canvas);
        }
    }
}

/*
 * View that draws one anti-aliased filled circle, centred in the area inside its padding and sized
 * to that area's shorter side. The colour comes from the circleColor layout attribute, read once
 * at construction, and getCircleColor reports it back.
 */
package com.binaryfork.pushtime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.binaryfork.pushtime.R;

/**
 * A filled circle of the colour set in the layout (circleColor); the card's colour choices.
 */
public class CircleView extends View {
    /**
     * Fixed at construction; no setter changes it later.
     */
    private final int circleColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Only the two-argument constructor exists, the one used when the view is inflated from XML.
     */
    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        // Gray when the layout does not set circleColor.
        circleColor = a.getColor(R.styleable.CircleView_circleColor, Color.GRAY);
        a.recycle();
        paint.setColor(circleColor);
    }

    public int getCircleColor() {
        return circleColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // With width 100 and padding 10 on each side, w = 80, the centre is at 50 and the radius
        // is 40. On a non-square area the radius follows the shorter side.
        canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, paint);
    }
}

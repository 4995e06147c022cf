/*
 * Replaces a span of text with the same text drawn at 80% of the line's text size and raised
 * slightly. getSize and draw both build their paint through getSuperSubPaint, so the reported
 * width matches the drawn width.
 */
package com.binaryfork.pushtime.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import com.binaryfork.pushtime.utils.Dr;

public class CenterSmallSpan extends ReplacementSpan {

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Paint p = getSuperSubPaint(paint);
        // fm is left unchanged, so the line keeps the height of the full-size text.
        return (int) p.measureText(text, start, end);
    }

    private static TextPaint getSuperSubPaint(Paint src) {
        // A copy, so shrinking it leaves the paint shared with the rest of the line untouched; for
        // example, 20 px becomes 16 px.
        TextPaint paint = new TextPaint(src);
        paint.setTextSize(src.getTextSize() * 0.8f);
        return paint;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Dr.v(x);
        Dr.v(y);
        Dr.v(top);
        Dr.v(bottom);
        Dr.v(bottom + top);
        Dr.v(bottom - top);
        Paint p = getSuperSubPaint(paint);
        // The baseline is raised by 10% of its distance from the line top; e.g. top 0 and y 100
        // draw at 90, top 200 and y 300 at 290.
        canvas.drawText(String.valueOf(text), start, end, x, y - (y - top) * 0.1f, p);
    }
}

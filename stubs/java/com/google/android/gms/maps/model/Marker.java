// Stand-in for Google Maps' Marker: an icon at a place, drawn and hit-tested by the stand-in map.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public final class Marker {
    private static final int DOT_SIZE = 24;

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    /** Where the icon lies when the marker's place is at the given screen point. */
    public Rect getBounds(Resources resources, Point at) {
        Bitmap bitmap = options.icon == null ? null : options.icon.getBitmap(resources);
        int width = bitmap == null ? DOT_SIZE : bitmap.getWidth();
        int height = bitmap == null ? DOT_SIZE : bitmap.getHeight();
        int left = at.x - Math.round(width * options.anchorU);
        int top = at.y - Math.round(height * options.anchorV);
        return new Rect(left, top, left + width, top + height);
    }

    public void draw(Canvas canvas, Resources resources, Point at, Paint paint) {
        Bitmap bitmap = options.icon == null ? null : options.icon.getBitmap(resources);
        Rect bounds = getBounds(resources, at);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        } else {
            // Without an icon this draws a 24-pixel red dot, where Google Maps would show its
            // default marker pin.
            paint.setColor(Color.RED);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), DOT_SIZE / 2f, paint);
        }
    }
}

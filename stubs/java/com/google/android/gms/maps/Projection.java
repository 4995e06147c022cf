// Stand-in for Google Maps' Projection: an equirectangular projection of the whole world onto the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final int width;
    private final int height;

    Projection(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        int x = (int) Math.round((location.longitude + 180) / 360 * width);
        // Latitude is linear here, not Mercator.
        int y = (int) Math.round((90 - location.latitude) / 180 * height);
        return new Point(x, y);
    }
}

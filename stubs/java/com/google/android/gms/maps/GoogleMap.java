// Stand-in for Google Maps' GoogleMap: draws its markers on a plain view and passes taps on them to the click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMarkerClickListener onMarkerClickListener;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /**
     * The stub maps the whole world onto the view from its size alone; Google Maps' Projection
     * follows the camera's position and zoom and uses Mercator.
     */
    public Projection getProjection() {
        return new Projection(view.getWidth(), view.getHeight());
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == MAP_TYPE_TERRAIN ? Color.rgb(0xd8, 0xe6, 0xc8) : Color.rgb(0xee, 0xea, 0xe2));
            Projection projection = getProjection();
            for (Marker marker : markers) {
                marker.draw(canvas, getResources(), projection.toScreenLocation(marker.getPosition()), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                return true;
            }
            Projection projection = getProjection();
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                if (marker.getBounds(getResources(), projection.toScreenLocation(marker.getPosition()))
                        .contains((int) event.getX(), (int) event.getY())) {
                    if (onMarkerClickListener != null) {
                        // The listener's return value is ignored. Google Maps, on false, would
                        // also move the camera to the marker and open its info window.
                        onMarkerClickListener.onMarkerClick(marker);
                    }
                    return true;
                }
            }
            return true;
        }
    }
}

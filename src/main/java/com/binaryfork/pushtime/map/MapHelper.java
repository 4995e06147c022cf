/*
 * Fills the map fragment of a PushActivityBase with centred emoji markers for the place pushes and
 * turns a marker tap into sharing that push. init obtains the map and loads the markers. The query
 * callback clears the map, keeps the result in placePushes and adds one marker per push, titled
 * with its notify id. onMarkerClick relies on that title to find the push again, so the markers
 * and placePushes come from the same result.
 */
package com.binaryfork.pushtime.map;

import android.graphics.Point;
import android.view.View;

import com.binaryfork.pushtime.PushActivityBase;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.ParseQueries;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.network.PushManager;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.EmojiconHelper;
import com.binaryfork.pushtime.utils.Toasts;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.util.List;

public class MapHelper implements GoogleMap.OnMarkerClickListener {
    private final PushActivityBase activity;
    private GoogleMap map;
    /**
     * Holds the last non-empty places result; onMarkerClick looks pushes up here by marker title.
     */
    private List<Push> placePushes;

    public MapHelper(PushActivityBase activity) {
        this.activity = activity;
    }

    public void init(View map) {
        // If a view is passed and a map is already held, only the markers are reloaded. Otherwise
        // the map is fetched again from the fragment and the click listener is set.
        if (map == null || this.map == null) {
            MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
            this.map = mapFragment.getMap();
            // getMap can return null before the map is ready; then no markers are loaded.
            if (this.map == null) {
                return;
            }
            this.map.setOnMarkerClickListener(this);
        }
        addMarker();
    }

    /**
     * Callback for asynchronous map loading; currently unused.
     */
    private OnMapReadyCallback getOnMapReady() {
        final MapHelper helper = this;
        return new OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    map = googleMap;
                    map.setOnMarkerClickListener(helper);
                    addMarker();
                }
            }
        };
    }

    private void addMarker() {
        Dr.w("Markers");
        ParseCalls.query(ParseQueries.places(), new FindCallback<Push>() {
            @Override
            public void done(List<Push> list, ParseException e) {
                Dr.w("Markers query");
                if (e != null) {
                    Toasts.showError(activity, e);
                } else {
                    Dr.w("Markers " + list.size());
                    if (list != null && list.size() != 0) {
                        // The map is cleared only for a non-empty result, so an empty result
                        // leaves the previous markers in place.
                        map.clear();
                        placePushes = list;
                        Dr.w("Markers " + placePushes.size());
                        for (Push p : list) {
                            String emojiResName = p.getIconResName();
                            int emojiResId = EmojiconHelper.getResIdByName(emojiResName, activity.getApplicationContext());
                            ParseGeoPoint geoPoint = p.getLocation();
                            map.addMarker(new MarkerOptions()
                                    .anchor(0.5f, 0.5f)
                                    .title(p.getNotifyId())
                                    .icon(BitmapDescriptorFactory.fromResource(emojiResId))
                                    .position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())));
                        }
                    }
                }
            }
        });
    }

    @Override public boolean onMarkerClick(Marker marker) {
        Projection proj = map.getProjection();
        LatLng markerLocation = marker.getPosition();
        Point pos = proj.toScreenLocation(markerLocation);

        // Subtracting half the marker width from the marker's screen point gives the icon's
        // top-left corner. For example, a marker at (300, 500) with a 24 px half width is shared
        // from (276, 476).
        int dim = activity.getResources().getDimensionPixelSize(R.dimen.marker_half_width);
        // placePushes is null until the first non-empty query result arrives.
        for (Push p : placePushes) {
            // Every push with a matching notify id is shared, not only the first.
            if (p.getNotifyId().equals(marker.getTitle())) {
                PushManager.sharePush(p, activity, pos.x - dim, pos.y - dim);
            }
        }
        // Returning true consumes the tap, so the default camera move and info window do not
        // happen.
        return true;
    }
}

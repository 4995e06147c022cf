/*
 * Full-screen activity that shows a terrain map with one marker per place push from the places
 * query, each drawn with that push's emoji icon. onCreate takes the map from the layout's fragment
 * and stops early if none is available. Otherwise it registers itself for marker clicks and starts
 * the background query, whose callback adds the markers.
 */
package com.binaryfork.pushtime.map;

import android.app.Activity;
import android.os.Bundle;

import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.ParseQueries;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.utils.EmojiconHelper;
import com.binaryfork.pushtime.utils.Toasts;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.util.List;

public class MapActivity extends Activity implements GoogleMap.OnMarkerClickListener {
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // getMap returns the map synchronously and may be null if the map is not ready; then no
        // markers are loaded, as in MapHelper.init.
        map = mapFragment.getMap();
        if (map == null) {
            return;
        }
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        map.setOnMarkerClickListener(this);
        addMarker();
    }

    private void addMarker() {
        ParseCalls.query(ParseQueries.places(), new FindCallback<Push>() {
            @Override
            public void done(List<Push> list, ParseException e) {
                if (e != null) {
                    // On a query error no markers are added; only a toast is shown.
                    Toasts.showError(getApplicationContext(), e);
                } else {
                    if (list != null && list.size() != 0) {
                        for (Push p : list) {
                            String emojiResName = p.getIconResName();
                            // The push stores its icon as a resource name, which is turned here
                            // into the drawable id that the marker bitmap needs.
                            int emojiResId = EmojiconHelper.getResIdByName(emojiResName, getApplicationContext());
                            ParseGeoPoint geoPoint = p.getLocation();
                            // These markers use the default anchor and get no title, unlike
                            // MapHelper's, so a click here cannot be matched back to a push.
                            map.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(emojiResId))
                                    .position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())));

                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default click handling: the camera moves to the marker
        // and its info window opens if it has one.
        return false;
    }
}

/*
 * Carries a map LatLng together with a free-text description of that location, both set by the
 * constructor.
 */
package com.binaryfork.pushtime.bus;

import com.google.android.gms.maps.model.LatLng;

public class LatLngSaveEvent {

    public LatLng latLng;
    public String locationInfo;

    public LatLngSaveEvent(LatLng latLng, String locationInfo) {
        this.latLng = latLng;
        this.locationInfo = locationInfo;
    }
}

/*
 * Holds one autocomplete place: its id, used for the details lookup, and its description text.
 */
package com.binaryfork.pushtime.map;

public class PlaceObject {
    public String place_id;
    public String description;

    public PlaceObject(String description, String id) {
        this.description = description;
        this.place_id = id;
    }
}

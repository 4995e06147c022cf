/*
 * Autocomplete adapter whose rows come from resultList rather than ArrayAdapter's own array, which
 * stays empty. getCount and getItem are overridden to read resultList. The Filter's
 * performFiltering runs on a worker thread and does a blocking HTTP GET to the configured URL with
 * the typed text appended. It parses the predictions array into PlaceObjects, and publishResults
 * then swaps that list in on the UI thread and notifies the view.
 */
package com.binaryfork.pushtime.map;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.utils.Dr;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggestions of the place search (the places_autocomplete_url setting) for the typed text. Rows
 * show the description; getObject gives the place with its id.
 */
public class MapAutoCompleteAdapter extends ArrayAdapter<String> {
    /**
     * The encoded input is appended with nothing in between, so the setting must end exactly where
     * the query value belongs.
     */
    private final String autocompleteUrl;
    /**
     * Replaced as a whole, never changed in place, so the list built on the worker thread is not
     * shared with one being displayed.
     */
    private ArrayList<PlaceObject> resultList = new ArrayList<>();

    public MapAutoCompleteAdapter(Activity activity, int itemLayout) {
        super(activity, itemLayout);
        autocompleteUrl = activity.getString(R.string.places_autocomplete_url);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    /**
     * The description string is what the row shows and what the text field gets when a suggestion
     * is chosen.
     */
    @Override
    public String getItem(int index) {
        return resultList.get(index).description;
    }

    public PlaceObject getObject(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Runs off the UI thread.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves count at 0, and publishResults then empties the list.
                if (constraint != null) {
                    ArrayList<PlaceObject> places = autocomplete(constraint.toString());
                    results.values = places;
                    results.count = places.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero covers both no matches and a failed request; either way the list is cleared
                // and the view invalidated.
                if (results.count > 0) {
                    resultList = (ArrayList<PlaceObject>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Empty list when the request or the JSON fails.
     */
    private ArrayList<PlaceObject> autocomplete(String input) {
        ArrayList<PlaceObject> places = new ArrayList<>();
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // URLEncoder uses form encoding, so "Main St" is sent as "Main+St".
            URL url = new URL(autocompleteUrl + URLEncoder.encode(input, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            // Expects a top-level object with a predictions array, each entry holding description
            // and place_id.
            JSONArray predictions = new JSONObject(jsonResults.toString()).getJSONArray("predictions");
            // If a prediction lacks description or place_id, the exception ends the loop, and the
            // places added before it are still returned.
            for (int i = 0; i < predictions.length(); i++) {
                JSONObject prediction = predictions.getJSONObject(i);
                places.add(new PlaceObject(prediction.getString("description"), prediction.getString("place_id")));
            }
        } catch (IOException | JSONException e) {
            Dr.e(e);
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (conn != null) conn.disconnect();
        }
        return places;
    }
}

/*
 * Shows a dimmed dialog with an autocomplete field for places. Picking a suggestion looks up that
 * place's coordinates over HTTP and posts them on the app's event bus. The adapter supplies the
 * suggestion text and a PlaceObject for each position. onItemClick stores the text, shows the
 * progress bar and starts GetTask with the place id. GetTask downloads and parses the details JSON
 * off the main thread; then onPostExecute hides the progress bar and, only when coordinates were
 * found, posts a LatLngSaveEvent, closes the dialog and hides the keyboard.
 */
package com.binaryfork.pushtime.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.bus.LatLngSaveEvent;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.Util;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogAutoCompletePlace implements AdapterView.OnItemClickListener {
    private final Activity                  activity;
    private final ProgressBar               progress;
    private final AutoCompleteTextView      autoCompView;
    private final MapAutoCompleteAdapter    adapter;
    private       AlertDialog               alertDialog;
    private       String                    locationInfo;

    public DialogAutoCompletePlace(Activity activity) {
        this.activity = activity;
        // The dialog is built once here, and show and dismiss act on this same instance, so its
        // view and adapter are kept between showings.
        alertDialog = new AlertDialog.Builder(activity).create();
        Window window = alertDialog.getWindow();
        // The window attributes are read, changed and written back. dimAmount 0.7 darkens what
        // lies behind the dialog, and it only has an effect with FLAG_DIM_BEHIND set.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.7f;
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.getWindow().setAttributes(lp);
        View v = activity.getLayoutInflater().inflate(R.layout.autocomplete_place, null);
        alertDialog.setView(v);
        progress = (ProgressBar) v.findViewById(R.id.progressBar);
        autoCompView = (AutoCompleteTextView) v.findViewById(R.id.autocomplete);
        // The adapter serves both the row text (getItem) and the matching PlaceObject (getObject)
        // that onItemClick reads.
        adapter = new MapAutoCompleteAdapter(activity, R.layout.map_autocomplete_item);
        autoCompView.setAdapter(adapter);
        autoCompView.setOnItemClickListener(this);
        Dr.e(autoCompView);
    }

    public void show() {
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The task started below keeps this text to label the location it looks up.
        locationInfo = adapter.getItem(i);
        progress.setVisibility(View.VISIBLE);
        // Only place_id goes to the lookup; the label already came from getItem.
        PlaceObject obj = adapter.getObject(i);
        new GetTask().execute(obj.place_id);
    }

    private class GetTask extends AsyncTask<String, Void, Void> {
        private String urlString = activity.getString(R.string.places_details_url);
        /**
         * Field initialisers run when the task is constructed in onItemClick, after locationInfo
         * was set there. Each task therefore keeps the label of its own click, even if another
         * item is picked before it finishes.
         */
        private String locationInfo = DialogAutoCompletePlace.this.locationInfo;
        private LatLng latLng;

        @Override
        protected Void doInBackground(String... strings) {
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                // The place id is concatenated straight onto the resource URL, with no encoding or
                // separator added.
                URL url = new URL(urlString + strings[0]);
                Dr.w(url);
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                int read;
                char[] buff = new char[1024];
                // Reads the body in chunks of up to 1024 chars. If an exception is thrown, the
                // builder keeps whatever was read so far, possibly nothing.
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                Dr.e(e);
            } catch (IOException e) {
                Dr.e(e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            try {
                // getJSONObject throws JSONException for a missing key, so a response without
                // result/geometry/location (e.g. an unknown place id) ends in the catch below.
                JSONObject loc = new JSONObject(jsonResults.toString()).getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                // optDouble returns NaN rather than throwing if lat or lng is missing inside
                // location.
                latLng = new LatLng(loc.optDouble("lat"), loc.optDouble("lng"));
                Dr.w(loc);
            } catch (JSONException e) {
                Dr.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.setVisibility(View.GONE);
            // latLng stays null when the download or parsing failed. In that case only the
            // progress bar is hidden and the dialog stays open, so the user can pick again.
            if (latLng != null) {
                BaseApplication.getEventBus().post(new LatLngSaveEvent(latLng, locationInfo));
                dismiss();
                Util.hideKeyboard(activity.getApplicationContext(), autoCompView);
            }
        }
    }
}

/*
 * A location picker dialog that lets the user put one point on a map and send it to the hosting
 * WriteStory screen. Typing at least maxSearchInt characters starts a GetPlaces request, and its
 * results replace the suggestion list. Picking a suggestion runs GeoLocator, and the "my location"
 * button uses the device position. Both paths end in gotoLocation, which moves the camera, drops a
 * marker and stores the coordinates in latitudeToSend/longtitudeToSend. The add button sends those
 * coordinates only once both differ from the -10000 starting value. onDestroyView removes the map
 * fragment that the layout declared.
 */
package com.braviren.utilities.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentalia.braviren.R;
import com.braviren.controllers.GeoLocationController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.write_story.WriteStory;
import com.braviren.utilities.QustomDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMapDialog extends DialogFragment {

    /**
     * Context of the inflated custom view. The geocoders, typefaces, popups and adapters in later
     * callbacks all use it.
     */
    private Context mContext;
    /**
     * Still null when onCreateDialog attaches it to the search box. Each GetPlaces result builds a
     * new adapter and attaches that one instead.
     */
    private ArrayAdapter<String> autoCompleteAdapter;
    /**
     * Used by GeoLocator for name-to-coordinate lookups. It is created once per dialog in
     * onCreateDialog.
     */
    private Geocoder geodude;
    private Button addLocationBtn;
    private Button myLocation;
    private View myView;
    /**
     * The last marker that was placed. It is removed before a new one is added, so the map shows
     * at most one.
     */
    private Marker marker;
    /**
     * Fetched fresh on each gotoLocation call and set back to null after a marker is placed.
     */
    private GoogleMap mMap;
    /**
     * Sets both the dropdown threshold and the minimum text length that starts a Places request.
     * Being static, it is shared by every instance.
     */
    private static int maxSearchInt = 3;
    private AutoCompleteTextView searchMap;
    /**
     * -10000 lies outside both the latitude range (-90..90) and the longitude range (-180..180),
     * so it marks "nothing chosen yet". Only gotoLocation overwrites these two values.
     */
    private double longtitudeToSend = -10000;
    private double latitudeToSend = -10000;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        QustomDialogBuilder builder = new QustomDialogBuilder(getActivity());

        String bright_green = "#76BD22";
        builder.setTitle("Location Search");
        builder.setDividerColor(bright_green);
        // The positive slot carries the "Cancel" label and its listener does nothing. onShow
        // restyles this same button.
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        // Every findViewById call below searches this custom view, and mContext is taken from it.
        View v = builder.setCustomView(R.layout.dialog_map_layout, getActivity());
        myView = v;

        mContext = myView.getContext();
        geodude = new Geocoder(mContext);

        myLocation = (Button) myView.findViewById(R.id.myLocation);
        addLocationBtn = (Button) myView.findViewById(R.id.addLocationBtn);
        addLocationBtn.setTypeface(TypeFaceController.titleFace(mContext));
        myLocation.setTypeface(TypeFaceController.titleFace(mContext));

        searchMap = (AutoCompleteTextView) myView.findViewById(R.id.searchMap);
        searchMap.setTypeface(TypeFaceController.generalTextFace(mContext));
        searchMap.setAdapter(autoCompleteAdapter);
        // With a threshold of 3, the dropdown opens only after the third character, matching the
        // length check in onTextChanged.
        searchMap.setThreshold(maxSearchInt);

        searchMap.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // After a suggestion is picked, the text box holds that suggestion's text, so the
                // whole chosen description is geocoded.
                GeoLocator geo = new GeoLocator(searchMap.getText().toString());
                geo.execute();
            }
        });


        searchMap.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence c, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence c, int arg1, int arg2, int arg3) {

                String value = c.toString();

                // Each keystroke at or past the minimum starts its own request. For example,
                // typing "Lond" starts one task for "Lon" and another for "Lond". Whichever
                // finishes last sets the visible suggestions.
                if (!"".equals(value) && value.length() >= maxSearchInt) {

                    GetPlaces task = new GetPlaces(value);
                    task.execute();
                }

            }
        });

        myLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getLocationData();
            }
        });

        addLocationBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both values must be set. gotoLocation always sets them together.
                if (latitudeToSend != -10000 && longtitudeToSend != -10000) {
                    // The latitude comes first here. transferCoOrdsToWriteStroy passes the values
                    // on to addLocation with longitude first.
                    transferCoOrdsToWriteStroy(latitudeToSend, longtitudeToSend);
                } else
                    PopUpDialogController.basicMessageDialog(mContext, "Oops!", "Issues connecting to maps!");
            }
        });

        //set popup paramaters
        final Dialog alertDialog = builder.create();

        //Set DIalog parameters
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            // The dialog's buttons exist only once it is shown, so restyling waits for onShow. The
            // value 17 is in scaled pixels, the default unit of setTextSize(float).
            @Override
            public void onShow(DialogInterface dialog) {

                //Change the text size and typeface of the button

                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(mContext));

            }
        });

        return alertDialog;
    }

    /**
     * Reads one position fix from GeoLocationController. With a fix, it moves the map there and
     * fills the search box with the reverse-geocoded place. Without one, it shows the controller's
     * settings prompt.
     */
    private void getLocationData() {

        GeoLocationController glc = new GeoLocationController(mContext);

        if (glc.canGetLocation()) {

            double latitude = glc.getLatitude();
            double longitude = glc.getLongitude();
            gotoLocation(latitude, longitude, "My Location");
            getAddress(latitude, longitude);

        } else if (!glc.canGetLocation()) {
            glc.showSettingsAlert();
        }
    }

    /**
     * Reverse-geocodes one result into "city, state, country" off the main thread. Any failure,
     * including an empty result list, is swallowed and the search box is left unchanged.
     */
    private void getAddress(final double lat, final double lon) {
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                try {
                    Geocoder geocoder;
                    geocoder = new Geocoder(mContext, Locale.getDefault());
                    return geocoder.getFromLocation(lat, lon, 1); // Here 1
                    // represent max
                    // location result to
                    // returned
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                try {
                    String state = addresses.get(0).getAdminArea();
                    String city = addresses.get(0).getLocality();
                    String country = addresses.get(0).getCountryName();
                    // Any of the three Address fields may be null. String concatenation then
                    // writes the word "null" in its place, as in "null, Ontario, Canada".
                    searchMap.setText(city + ", " + state + ", " + country);
                } catch (Exception e) {
                }
            }
        }.execute();

    }

    /**
     * Dismisses the dialog, then hands the coordinates to the host activity, longitude first. The
     * host must be a WriteStory, or the cast throws ClassCastException.
     */
    private void transferCoOrdsToWriteStroy(double lat, double lng) {

        this.dismiss();
        ((WriteStory)getActivity()).addLocation(lng, lat);

    }

    /**
     * mMap is null on every entry, because it is reset after each placement. If getMap returns
     * null, the old marker is still removed, but nothing is placed and the stored coordinates stay
     * unchanged. Zoom 10 is applied through an animated camera move.
     */
    private void gotoLocation(double latitude, double longitude, String address) {

        if (mMap == null) {

            // The map fragment comes from the layout, so it is looked up through the fragment
            // manager by its id rather than found as a view.
            mMap = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map_view)).getMap();

            if (marker != null) {
                marker.remove();
            }

            if (mMap != null) {

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(latitude, longitude)).zoom(10f)
                        .build();

                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
                        mContext.INPUT_METHOD_SERVICE);
                // Hides the keyboard opened by the search box so that it does not cover the map
                // after a result is picked.
                imm.hideSoftInputFromWindow(searchMap.getWindowToken(), 0);

                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));

                marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title(address));
                latitudeToSend = latitude;
                longtitudeToSend = longitude;
                // Clearing the reference makes the next call look the map fragment up again.
                mMap = null;
            }
        }
    }

    public boolean isShowing() {
        // Returns false until onCreateDialog has run and the dialog exists, and also after it is
        // dismissed.
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout's map fragment is registered with the same fragment manager by id. Removing
        // it means that the next inflation of the layout does not meet a fragment already holding
        // that id.
        MapFragment f = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
        if (f != null)
            getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    }

    /**
     * Forward-geocodes one place name in the background. doInBackground writes latitude and
     * longitude, and onPostExecute reads them on the main thread. A null result means "no match or
     * lookup failed".
     */
    private class GeoLocator extends AsyncTask<String, String, String> {

        private String nameOfPlace;
        private double longitude;
        private double latitude;

        public GeoLocator(String nameOfPlace) {
            this.nameOfPlace = nameOfPlace;
        }

        @Override
        protected String doInBackground(String... arg0) {
            List<Address> addresses = null;
            try {
                // Asks for the best match only, which the loop keeps. With no match, the map does
                // not move and the maps message is shown.
                addresses = geodude.getFromLocationName(nameOfPlace, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null) {
                // The loop keeps the last entry. With a maximum of one result, that is the only
                // match.
                for (int i = 0; i < addresses.size(); i++) {

                    longitude = addresses.get(i).getLongitude();
                    latitude = addresses.get(i).getLatitude();
                }
            }
            // Returns null for an IOException (addresses stays null) and for an empty match list.
            // Either way, onPostExecute shows the maps error instead of moving the map.
            return (addresses == null || addresses.isEmpty()) ? null : nameOfPlace;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null)
                PopUpDialogController.basicMessageDialog(mContext, "Oops!", "Issues connecting to maps!");
            else
                gotoLocation(latitude, longitude, nameOfPlace);
        }

    }

    /**
     * Calls the Places autocomplete web service for the typed text and collects the "description"
     * of each prediction. IO and JSON errors are swallowed, so the list returned holds whatever
     * was collected before the failure, possibly nothing.
     */
    class GetPlaces extends AsyncTask<String, Void, ArrayList<String>> {

        String s;

        public GetPlaces(String s) {

            this.s = s;
        }

        @Override
        protected ArrayList<String> doInBackground(String... arg0) {

            ArrayList<String> predictionsArr = new ArrayList<String>();

            try {
                URL googlePlaces = new URL(
                        "https://maps.googleapis.com/maps/api/place/autocomplete/json?input="
                                + URLEncoder.encode(s, "UTF-8")
                                + "&types=geocode&language=en&sensor=true&key=YOUR_API_KEY");

                URLConnection tc = googlePlaces.openConnection();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(tc.getInputStream()));

                String line;

                StringBuffer sb = new StringBuffer();

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                JSONObject predictions = new JSONObject(sb.toString());

                // The "predictions" value is read as a string and parsed again into an array. A
                // missing key throws JSONException, which yields an empty list.
                JSONArray ja = new JSONArray(predictions.getString("predictions"));

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = (JSONObject) ja.get(i);
                    predictionsArr.add(jo.getString("description"));
                }

            } catch (IOException e) {

            } catch (JSONException e) {

            }

            return predictionsArr;

        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {

            // A new adapter replaces the old one on every result. An empty result therefore clears
            // any earlier suggestions.
            autoCompleteAdapter = new ArrayAdapter<String>(
                    mContext, R.layout.item_list);

            autoCompleteAdapter.setNotifyOnChange(true);
            searchMap.setAdapter(autoCompleteAdapter);

            for (String string : result) {
                autoCompleteAdapter.add(string);
                // Each add already notifies because setNotifyOnChange is true. The explicit call
                // repeats that per item.
                autoCompleteAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Downloads a 128x72 static map image at zoom 4, centred on the given point and carrying a
     * blue marker. The coordinates are set in the constructor, and the String parameters of
     * execute are not read.
     */
    private class GetStaticGoogleMap extends AsyncTask<String, Void, Bitmap> {

        Bitmap bmp = null;
        InputStream in = null;
        double latitude;
        double longitude;


        public GetStaticGoogleMap(double latitude, double longitude) {


            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Doubles are joined using Java's default formatting, so 51.5 and -0.12 give
            // "51.5,-0.12". %7C is the URL encoding of '|', which separates the marker style
            // parts.
            String URL = "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=4&size=128x72&sensor=false&markers=color:blue%7Clabel:!%7C" + latitude + "," + longitude;

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(URL);

            try {
                in = httpclient.execute(request).getEntity().getContent();
                bmp = BitmapFactory.decodeStream(in);
                // The stream is closed only on success. An IOException returns null before close
                // is reached.
                in.close();

            } catch (IOException e) {

                e.printStackTrace();
                return null;
            }


            return bmp;
        }


        @Override
        protected void onPostExecute(Bitmap result) {

            // Only a decoded bitmap is passed to the base class. The result is not stored anywhere
            // else here.
            if (result != null)
                super.onPostExecute(result);
        }
    }


}

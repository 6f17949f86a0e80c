/*
 * Shows a dialog with two maps and two search boxes for picking a trip's start and end points,
 * then hands the four coordinates to the hosting WriteStory activity. Typing three or more
 * characters in a box fetches place suggestions from the Google Places autocomplete service in
 * GetPlaces, and choosing a suggestion geocodes it in GeoLocator. The location buttons use the
 * device position instead. Both paths end in gotoLocation, which moves the matching map, replaces
 * its marker and stores the coordinates in the from or to fields that the save button reads. The
 * from or to side is told apart by comparing the passed search box's id with search_map_from's id.
 */
package com.braviren.utilities.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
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
import com.braviren.controllers.ColorController;
import com.braviren.controllers.GeoLocationController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.write_story.WriteStory;
import com.braviren.utilities.QustomDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleMapDialog extends DialogFragment {

	public MultipleMapDialog() {
	}

	private View myView;
	private Context mContext;

	private Button myLocation, my_to_location, saveTrip;
	private GoogleMap map_from, map_to;
	private AutoCompleteTextView search_map_from, search_map_to;
	private Geocoder geodude;
	/**
	 * Each map has at most one marker, because gotoLocation removes the old marker before adding
	 * the next one.
	 */
	private Marker marker_from, marker_to;

	/**
	 * Zero means no point has been chosen yet, and the save button refuses to send until all four
	 * values are non-zero.
	 */
	private double longitude_from, longitude_to, latitude_from, latitude_to;

	/**
	 * Used both as the dropdown threshold and as the minimum length before a suggestion request,
	 * so "Par" triggers a lookup and "Pa" does not.
	 */
	private static int maxSearchInt = 3;
	/**
	 * Shared by both search boxes; each finished GetPlaces replaces it with a new adapter and
	 * attaches that adapter to the box that asked.
	 */
	private ArrayAdapter<String> autoCompleteAdapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		QustomDialogBuilder builder = new QustomDialogBuilder(getActivity());
		builder.setTitle("Add Trip");
		builder.setDividerColor(ColorController.bright_green);
		// The positive button is labelled Cancel and its listener does nothing, so pressing it
		// only closes the dialog.
		builder.setPositiveButton("Cancel", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// inflate this custom layout containing a map fragment.
		View v = builder.setCustomView(R.layout.dialog_map_layout_multiple, getActivity());

		// The views and mContext all come from this inflated layout, so every later call uses this
		// view's context.
		myView = v;
		mContext = myView.getContext();
		geodude = new Geocoder(mContext);
		saveTrip = (Button) myView.findViewById(R.id.saveTrip);
		saveTrip.setTypeface(TypeFaceController.titleFace(mContext));

		myLocation = (Button) myView.findViewById(R.id.myLocation);
		myLocation.setTypeface(TypeFaceController.titleFace(mContext));

		my_to_location = (Button) myView.findViewById(R.id.my_to_location);
		my_to_location.setTypeface(TypeFaceController.titleFace(mContext));

		search_map_from = (AutoCompleteTextView) myView.findViewById(R.id.search_map_from);
		search_map_from.setTypeface(TypeFaceController.generalTextFace(mContext));

		search_map_to = (AutoCompleteTextView) myView.findViewById(R.id.search_map_to);
		search_map_to.setTypeface(TypeFaceController.generalTextFace(mContext));

		search_map_from.setAdapter(autoCompleteAdapter);
		search_map_from.setThreshold(maxSearchInt);

		search_map_to.setAdapter(autoCompleteAdapter);
		search_map_to.setThreshold(maxSearchInt);

		search_map_from.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The box now holds the chosen suggestion text, which is geocoded and placed on
				// the from side.
				GeoLocator geo = new GeoLocator(search_map_from.getText().toString(), map_from, search_map_from);
				geo.execute();
			}
		});

		search_map_from.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String value = s.toString();
				// Every keystroke that reaches the minimum length starts a separate GetPlaces
				// task, and whichever task finishes last sets the list that is shown.
				if (!"".equals(value)) {
					if (value.length() >= maxSearchInt) {
						GetPlaces task = new GetPlaces(value, search_map_from);
						task.execute();
					}
				}

			}
		});

		search_map_to.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GeoLocator geo = new GeoLocator(search_map_to.getText().toString(), map_to, search_map_to);
				geo.execute();
			}
		});

		search_map_to.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String value = s.toString();
				if (!"".equals(value)) {
					if (value.length() >= maxSearchInt) {
						GetPlaces task = new GetPlaces(value, search_map_to);
						task.execute();
					}
				}

			}
		});

		myLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLocationData(true);
			}
		});

		my_to_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLocationData(false);
			}
		});

		saveTrip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A coordinate of exactly 0 is read as not yet set, so a trip is sent only after
				// gotoLocation has placed both ends.
				if ((latitude_from != 0) && (longitude_from != 0) && (latitude_to != 0) && (longitude_to != 0)) {
					transferCoOrdsToWriteRoute(latitude_from, longitude_from, latitude_to, longitude_to);
				} else {
					PopUpDialogController.basicMessageDialog(mContext, "Oops!", "Issues connecting to maps!");
				}
			}
		});

		final Dialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The dialog's buttons can only be fetched once it is shown, so styling them waits
				// for this listener.
				Button button = ((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(17);
				button.setTypeface(TypeFaceController.titleFace(mContext));
			}
		});
		return alertDialog;
	}

	/**
	 * true fills the from side and false fills the to side.
	 */
	private void getLocationData(boolean fromLocation) {
		// Used for gps location
		GeoLocationController glc = new GeoLocationController(mContext);
		// When no location is available, a settings prompt is shown and nothing on the maps moves.
		if (glc.canGetLocation()) {
			double latitude = glc.getLatitude();
			double longitude = glc.getLongitude();

			if (fromLocation) {
				gotoLocation(latitude, longitude, "My Location", map_from, search_map_from);
				// The marker and stored coordinates are set first; the reverse lookup only fills
				// in the search box text later.
				getAddress(latitude, longitude, fromLocation);
			} else if (!fromLocation) {
				gotoLocation(latitude, longitude, "My Location", map_to, search_map_to);
				getAddress(latitude, longitude, fromLocation);
			}

		} else if (!glc.canGetLocation()) {
			glc.showSettingsAlert();
		}
	}

	private void getAddress(final double lat, final double lon, final boolean fromLocation) {
		// The lookup runs off the main thread; the search box is filled in when it answers
		new AsyncTask<Void, Void, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Void... params) {
				try {
					Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
					return geocoder.getFromLocation(lat, lon, 1);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Address> addresses) {
				// A null list from a failed lookup, or an empty one, makes get(0) throw; that is
				// caught here and leaves the box unchanged.
				try {
					// The admin area will be the state
					String state = addresses.get(0).getAdminArea();
					// The locality will be the city
					String city = addresses.get(0).getLocality();
					// The country name will be the country
					String country = addresses.get(0).getCountryName();

					if (fromLocation) {
						// Setting the text fires the box's TextWatcher, and the two ", "
						// separators alone make the label at least four characters long, so this
						// also starts a suggestion request.
						search_map_from.setText(city + ", " + state + ", " + country);
					} else {
						search_map_to.setText(city + ", " + state + ", " + country);
					}
				} catch (Exception e) {

				}
			}
		}.execute();
	}

	private void gotoLocation(double latitude, double longitude, String address, GoogleMap mMap, AutoCompleteTextView searchMap) {
		// Only acts when no map was passed in; the map is then looked up from its fragment
		if (mMap == null) {
			// The ids decide which map, marker and coordinate pair are used; any box other than
			// search_map_from counts as the to side.
			if (searchMap.getId() == search_map_from.getId()) {
				mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_from)).getMap();
			} else {
				mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_to)).getMap();
			}

			if (mMap != null) {
				LatLng ll = new LatLng(latitude, longitude);

				// MoveCamera
				CameraPosition cameraPosition = new CameraPosition.Builder().target(ll).zoom(10).build();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is closed so the map is visible while the camera animates.
				imm.hideSoftInputFromWindow(searchMap.getWindowToken(), 0);
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

				// Handle markers for both to and from
				if (searchMap.getId() == search_map_from.getId()) {
					if (marker_from != null) {
						marker_from.remove();
					}

					marker_from = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(address));
					longitude_from = longitude;
					latitude_from = latitude;
				} else {
					if (marker_to != null) {
						marker_to.remove();
					}

					marker_to = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(address));
					longitude_to = longitude;
					latitude_to = latitude;
				}
			}
		}
	}

	public boolean isShowing() {
		// getDialog is null before onCreateDialog has run, and this then reports false.
		return getDialog() != null && getDialog().isShowing();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clear Map
		MapFragment f = (MapFragment) getFragmentManager().findFragmentById(R.id.map_from);
		MapFragment ff = (MapFragment) getFragmentManager().findFragmentById(R.id.map_to);
		if (f != null) {
			getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
		}
		if (ff != null) {
			getFragmentManager().beginTransaction().remove(ff).commitAllowingStateLoss();
		}
	}

	public void transferCoOrdsToWriteRoute(double latitude_from, double longitude_from, double latitude_to, double longitude_to) {
		// Add to Write Route
		dismiss();
		((WriteStory) getActivity()).addLocationRoute(latitude_from, longitude_from, latitude_to, longitude_to);
	}

	/**
	 * Geocodes a typed place name off the main thread and, on success, passes the found
	 * coordinates to gotoLocation for the given box.
	 */
	private class GeoLocator extends AsyncTask<String, String, String> {

		private GoogleMap mMaps;
		private AutoCompleteTextView searchMap;
		/**
		 * Written by doInBackground and read in onPostExecute, which runs after it.
		 */
		private double longitude, latitude;
		private String nameOfPlace;

		public GeoLocator(String nameOfPlace, GoogleMap mMaps, AutoCompleteTextView searchMap) {
			this.nameOfPlace = nameOfPlace;
			this.mMaps = mMaps;
			this.searchMap = searchMap;
		}

		@Override
		protected String doInBackground(String... params) {
			java.util.List<Address> addresses = null;

			try {
				// Only the best match is asked for, so the loop keeps it
				addresses = geodude.getFromLocationName(nameOfPlace, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (addresses != null) {
				for (int i = 0; i < addresses.size(); i++) {
					longitude = addresses.get(i).getLongitude();
					latitude = addresses.get(i).getLatitude();
				}

			}

			// Null when the lookup failed or found no place
			return (addresses == null || addresses.isEmpty()) ? null : nameOfPlace;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed or empty lookup shows the same popup the save button uses.
			if (result == null) {
				PopUpDialogController.basicMessageDialog(mContext, "Oops!", "Issues connecting to maps!");
			} else {
				gotoLocation(latitude, longitude, nameOfPlace, mMaps, searchMap);
			}
		}
	}

	/**
	 * Fetches autocomplete suggestions for the text s and installs them as the dropdown list of
	 * searchMap.
	 */
	class GetPlaces extends AsyncTask<String, Void, ArrayList<String>> {
		String s;
		AutoCompleteTextView searchMap;

		public GetPlaces(String s, AutoCompleteTextView searchMap) {
			this.s = s;
			this.searchMap = searchMap;
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> predictionsArr = new ArrayList<String>();
			try {
				URL googlePlaces = new URL("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(s, "UTF-8")
						+ "&types=geocode&language=en&sensor=true&key=YOUR_API_KEY");
				URLConnection tc = googlePlaces.openConnection();
				// The whole response body is joined into one string before it is parsed as JSON.
				BufferedReader in = new BufferedReader(new InputStreamReader(tc.getInputStream()));
				String line;
				StringBuffer sb = new StringBuffer();
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				JSONObject predictions = new JSONObject(sb.toString());
				// Each prediction's description becomes one suggestion; a network or JSON error
				// ends the work early and returns whatever was collected so far, which may be an
				// empty list.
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
			// A new adapter is made for each result, so old suggestions never mix with new ones,
			// and the shared field now points at it.
			autoCompleteAdapter = new ArrayAdapter<String>(mContext, R.layout.item_list);
			autoCompleteAdapter.setNotifyOnChange(true);
			searchMap.setAdapter(autoCompleteAdapter);
			for (String string : result) {
				autoCompleteAdapter.add(string);
				autoCompleteAdapter.notifyDataSetChanged();

			}
		}

	}

}

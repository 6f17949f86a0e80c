/*
 * A dialog fragment that shows a map popup with either one titled pin or two pins joined by a red
 * line. Two factory methods put coordinates into the fragment's arguments. onCreateView reads
 * multipleMarkers to choose which keys to read back and which drawing method to call. Both drawing
 * methods get the map from the MapFragment with id map_popup, and they draw only while mMap is
 * still null and the map is available. onDestroyView removes that inner map fragment.
 */
package com.braviren.utilities.maps;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zentalia.braviren.R;

public class MapPopUpDialog extends DialogFragment{


    private GoogleMap mMap;

    private String name;

    /**
     * These are filled from the arguments in onCreateView. The _one pair places the single pin,
     * and the from and to pairs place the two pins.
     */
    private double longitude_one, latiude_one, longitude_from, latitude_from, longitude_to, latitude_to;

    private boolean multipleMarkers = false;

    private View myView;

    /**
     * This factory does not store multipleMarkers, so getBoolean later returns its default of
     * false and onCreateView takes the single-pin branch.
     */
    public static MapPopUpDialog newInstance(double latiude_one, double longitude_one, String name) {
        MapPopUpDialog f = new MapPopUpDialog();

        Bundle args = new Bundle();
        args.putDouble("longitude_one", longitude_one);
        args.putDouble("latiude_one", latiude_one);
        args.putString("name", name);

        f.setArguments(args);

        return f;
    }

    /**
     * If multipleMarkers is passed as false, onCreateView reads the _one keys, which this factory
     * never sets, so getDouble returns 0.0 and name is null.
     */
    public static MapPopUpDialog newInstance(double latitude_from, double longitude_from, double latitude_to, double longitude_to, boolean multipleMarkers, int zoomLevel) {
        MapPopUpDialog f = new MapPopUpDialog();

        Bundle args = new Bundle();
        args.putDouble("latitude_from", latitude_from);
        args.putDouble("longitude_from", longitude_from);
        args.putDouble("latitude_to", latitude_to);
        args.putDouble("longitude_to", longitude_to);
        args.putBoolean("multipleMarkers", multipleMarkers);
        args.putInt("zoomLevel", zoomLevel);

        f.setArguments(args);

        return f;
    }

    /**
     * The empty constructor lets the framework re-create the dialog, and the arguments Bundle is
     * restored with it.
     */
    public MapPopUpDialog(){

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.map_popup, container);

        // Removing the title bar lets the map fill the popup.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		/*If we are using multiple markers we need to do a different intent to what we use for single marker*/

        multipleMarkers = getArguments().getBoolean("multipleMarkers");

        if(multipleMarkers){

            latitude_from = getArguments().getDouble("latitude_from");
            longitude_from = getArguments().getDouble("longitude_from");
            latitude_to = getArguments().getDouble("latitude_to");
            longitude_to = getArguments().getDouble("longitude_to");

            // An empty name is passed, so both pins get an empty title.
            gotoMultipleLocation(latitude_from, longitude_from, latitude_to, longitude_to, "");
        }
        else if(!multipleMarkers){
            longitude_one = getArguments().getDouble("longitude_one");
            latiude_one = getArguments().getDouble("latiude_one");

            name = getArguments().getString("name");

            gotoOneLocation(latiude_one, longitude_one, name);
        }

        this.myView = rootView;
        this.myView.getContext();

        return rootView;
    }

    /**
     * Returns false before the dialog exists or after it is gone, because getDialog can return
     * null.
     */
    public boolean isShowing(){
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the inner map fragment when the dialog view is destroyed, so it is not left in
        // the fragment manager. commitAllowingStateLoss lets the removal run even after state has
        // been saved.
        MapFragment f = (MapFragment) getFragmentManager().findFragmentById(R.id.map_popup);

        if (f != null) getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    }

    /**
     * Adjust mapPin to position on map, and zoom and zoom value
     */
    private void gotoOneLocation(double lat, double lng, String name) {
        // getting google maps
        if (mMap == null) {
            // getMap can return null while the map is not ready; in that case nothing is drawn and
            // mMap stays null.
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_popup))
                    .getMap();
            // check if map is created successfully or not
            if (mMap != null) {

                // Centres the camera on the pin at a fixed zoom of 10 and animates there from the
                // current view.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lng))
                        .zoom(10)
                        .build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(name));

            }
        }

    }

    /**
     * name becomes the title of both pins.
     */
    private void gotoMultipleLocation(double latitude_from, double longitude_from,double latitude_to, double longitude_to, String name) {


        LatLng FROM = new LatLng(latitude_from, longitude_from);
        LatLng TO = new LatLng(latitude_to, longitude_to);


        if (mMap == null) {
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_popup))
                    .getMap();

            if (mMap != null) {

                // The target combines latitude_to with longitude_from at a fixed zoom of 2. For
                // example, from (51.5, -0.1) to (40.7, -74.0) it centres on (40.7, -0.1).
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(latitude_to, longitude_from))
                        .zoom(2)
                        .build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                mMap.addMarker(new MarkerOptions().position(new LatLng(latitude_from, longitude_from)).title(name));
                mMap.addMarker(new MarkerOptions().position(new LatLng(latitude_to, longitude_to)).title(name));

                // Draws a 5-pixel red line, shown explicitly and drawn as one straight segment
                // from TO to FROM.
                PolylineOptions pl = new PolylineOptions().width(5).color(Color.RED);


                pl.add(TO, FROM);

                pl.visible(true);

                mMap.addPolyline(pl);
            }
        }

    }
}

package com.braviren.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.braviren.utilities.QustomDialogBuilder;

/**
 * GeoLocationController
 * <p/>
 * The device's last known position, from GPS or else from the network.
 */
public class GeoLocationController {

    private Context mContext;
    private Location location;

    public GeoLocationController(Context context) {
        this.mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only last known fixes are read and no new fix is asked for, so the position may be old
        // or missing. GPS goes first and network is used only when GPS has none.
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // location permission not granted, or no such provider on this device
            location = null;
        }
    }

    /**
     * @return true when a position is known
     */
    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // 0 stands for unknown, yet 0,0 is a real place, so callers check canGetLocation() first.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Asks the user to turn location on; "Settings" opens the device's location settings.
     */
    public void showSettingsAlert() {
        QustomDialogBuilder builder = new QustomDialogBuilder(mContext);
        builder.setTitle("Location is turned off");
        builder.setDividerColor(ColorController.bright_green);
        builder.setMessage("Turn on location in the settings to use this feature.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No new-task flag is added, so mContext has to be an activity, which the dialog
                // needs anyway to show.
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}

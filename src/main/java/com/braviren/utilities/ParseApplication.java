package com.braviren.utilities;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

/**
 * The application: connects the Parse SDK to the app's server, where a guest is the SDK's
 * automatic user, starts Facebook's SDK for the login screens and keeps the one Google Analytics
 * tracker that the screens report to.
 */
public class ParseApplication extends Application {

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // With automatic users on, ParseUser.getCurrentUser() gives an anonymous user instead of
        // null.
        ParseUser.enableAutomaticUser();
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Needs the Facebook SDK and Parse already initialized, hence the order of these calls.
        ParseFacebookUtils.initialize(this);
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * same one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}

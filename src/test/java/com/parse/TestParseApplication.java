package com.parse;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;

import com.braviren.utilities.ParseApplication;

/**
 * The app's own application, started once per test. Android starts a new process for each
 * launch; Robolectric keeps the Parse SDK's static state between tests, so it is cleared first.
 */
public class TestParseApplication extends ParseApplication {
    @Override
    public void onCreate() {
        // The first test's application finds Parse uninitialized and skips the reset.
        if (Parse.isInitialized()) {
            Parse.eventuallyQueue = null; // its connectivity listener belongs to the last test's application
            Parse.destroy();
        }
        ParseUser.disableAutomaticUser(); // off in a new process until the app turns it on
        // Must come after the reset and the disable, because the app's setup initializes Parse
        // again.
        super.onCreate();
        // AppCompat's TintResources load framework drawable classes through the JVM's class loader,
        // which under Robolectric holds the uninstrumented ones ("Class is not a Drawable").
        // Inflating a spinner once here leaves the right class in the platform's drawable cache.
        new ProgressBar(this);
        // No Google Play services here: the advertising-id service that Facebook's SDK binds to is
        // absent, as on a device without them (Robolectric would otherwise bind it to nothing).
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }
}

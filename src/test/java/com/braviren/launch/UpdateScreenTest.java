/*
 * Launches against a server whose newest Android version is set above the app's and works the
 * update screen: the download button opening the store, or a toast when no store exists; the skip
 * button leading on and being remembered; and the skip button hidden at version 100000.
 * updateScreen asserts that the launch chose the update screen and builds it from that intent, and
 * the version set on the server is put back after each test.
 */
package com.braviren.launch;

import static com.braviren.launch.LaunchTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.braviren.AppTesting;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.onboarding.IntroScreensActivity;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {

    @After
    public void restoreServerVersion() throws Exception {
        LaunchTesting.restoreServerVersion();
    }

    /** Launches, checks that the update screen opens, and opens it. */
    private static UpdateScreen updateScreen() throws Exception {
        Intent next = launch();
        assertEquals(UpdateScreen.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateScreen.class, next).setup().get();
    }

    @Test
    public void newerVersionOffersTheStoreAndSkipIsRemembered() throws Exception {
        LaunchTesting.serverVersion(3.5);
        UpdateScreen update = updateScreen();

        update.findViewById(R.id.downloadBtn).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names the app's package.
        assertEquals("market://details?id=com.zentalia.braviren", store.getDataString());

        View skip = update.findViewById(R.id.skipBtn);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(IntroScreensActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        // Skipping stores the server's version as text, so the next launch, with the server still
        // at 3.5, passes the update screen by.
        assertEquals("3.5", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("SkippedVersionName", null));

        assertEquals(IntroScreensActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withoutAStoreTheDownloadSaysSoAndWithoutASessionSkipLeadsToTheSignedOutHome() throws Exception {
        LaunchTesting.acceptTerms();
        ParseUser student = AppTesting.signUpStudent("Uma", "Update", "Chile", 2, 22, "secret1");
        LaunchTesting.serverVersion(3.5);
        final UpdateScreen update = updateScreen();

        // With checkActivities on, Robolectric fails to start an intent that no installed activity
        // answers, as on a phone with no store, and the app answers with this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a phone with no app store
        update.findViewById(R.id.downloadBtn).performClick();
        assertEquals("No app store found to download the update", ShadowToast.getTextOfLatestToast());

        // Ending the session after the update screen has opened means skip finds no valid session.
        AppTesting.endSession(student);
        update.findViewById(R.id.skipBtn).performClick();
        // The skip's next screen is not started at once, so the test waits for the screen to
        // finish before reading its started activity.
        AppTesting.waitFor("the signed-out home", update::isFinishing);
        assertEquals(HomeActivityTabbed.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enforcedUpdateCannotBeSkippedEvenAfterASkip() throws Exception {
        LaunchTesting.serverVersion(3.5);
        updateScreen().findViewById(R.id.skipBtn).performClick();

        // A skip of 3.5 is already stored, yet at 100000 the skip button is gone.
        LaunchTesting.serverVersion(100000);
        UpdateScreen update = updateScreen();
        assertEquals(View.GONE, update.findViewById(R.id.skipBtn).getVisibility());
    }
}

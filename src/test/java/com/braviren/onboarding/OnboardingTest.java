/*
 * A Robolectric test of first launch. LaunchTesting.launch() returns the Intent that the launch
 * screen starts, which must open the terms screen. Accepting through the confirmation dialog must
 * start the home screen and finish the terms screen. A second launch() must then go straight home,
 * so acceptance has to be remembered between the two calls.
 */
package com.braviren.onboarding;

import static com.braviren.launch.LaunchTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void acceptedTermsLeadHomeAndAreNotAskedAgain() throws Exception {
        Intent next = launch();
        assertEquals(IntroScreensActivity.class.getName(), next.getComponent().getClassName());
        IntroScreensActivity intro = Robolectric.buildActivity(IntroScreensActivity.class, next).setup().get();
        assertEquals("Terms and Conditions", ((TextView) intro.findViewById(R.id.toolbar_title)).getText().toString());
        WebView terms = (WebView) intro.findViewById(R.id.webView);
        // The terms are a bundled asset, checked through the WebView shadow's last loaded URL.
        assertEquals("file:///android_asset/terms-app.html", shadowOf(terms).getLastLoadedUrl());

        intro.findViewById(R.id.tandcBtn).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirmation", ((TextView) confirmation.findViewById(R.id.alertTitle)).getText().toString());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button queued on the main looper before the started Intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(HomeActivityTabbed.class.getName(), home.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        assertEquals(HomeActivityTabbed.class.getName(), launch().getComponent().getClassName());
    }
}

/*
 * Tests of SettingsActivity, reached the way a user reaches it: through the Your Story menu of
 * BraviRenMainTabbed. The @Before method signs up a student and keeps both the user and the
 * resulting settings activity in fields for each test. The tests cover logging out, deleting the
 * account, a delete that fails once the session has ended, and the terms dialog.
 */
package com.braviren.main.registered_user.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.not_registered.account_creation.Screens;
import com.braviren.objects.student.Student;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;


@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ParseUser student;
    private SettingsActivity settings;

    @Before
    public void openSettingsFromTheTabsMenu() throws Exception {
        student = AppTesting.signUpStudent("Jo", "Settings", "Peru", 2, 24, "secret1");
        Student signedIn = new Student();
        // The tabs activity gets the student as the "studentObject" extra, with only its id set.
        signedIn.setStudentId(student.getObjectId());
        // created only: the menu is the one its Your Story tab shows
        BraviRenMainTabbed tabs = Robolectric.buildActivity(BraviRenMainTabbed.class,
                new Intent().putExtra("studentObject", signedIn)).create().get();
        // The menu is inflated by hand into a RoboMenu because the activity was only created, so
        // nothing has built its options menu.
        Menu menu = new RoboMenu(tabs);
        tabs.getMenuInflater().inflate(R.menu.your_story_fragment, menu);
        tabs.onOptionsItemSelected(menu.findItem(R.id.settings));
        // Takes the activity that the Settings item started and returns it as a SettingsActivity.
        settings = Screens.next(tabs, SettingsActivity.class);
    }

    @Test
    public void logOutEndsAtTheSignedOutHome() {
        settings.findViewById(R.id.logoutFrame).performClick();

        Intent home = Screens.started(settings, HomeActivityTabbed.class);
        // Masking checks that CLEAR_TOP is among the flags, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(settings.isFinishing());
        ParseUser current = ParseUser.getCurrentUser();
        // After logout the current user is either absent or one without an object id.
        assertTrue(current == null || current.getObjectId() == null);
    }

    @Test
    public void aDeletedAccountEndsAtTheSignedOutHomeAndCanNoLongerLogIn() throws Exception {
        settings.findViewById(R.id.deleteFrame).performClick();
        assertEquals("Delete Account: Are you sure you want to delete your account? This cannot be undone", Screens.dialogText());
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Finishing the settings activity is the sign that the deletion completed.
        AppTesting.waitFor("the deletion", settings::isFinishing);

        Screens.started(settings, HomeActivityTabbed.class);
        try {
            ParseUser.logIn(student.getEmail(), "secret1");
            fail("a deleted account logged in");
        } catch (ParseException e) {
            // Only OBJECT_NOT_FOUND counts as a deleted account; any other ParseException code
            // fails the assertion.
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
    }

    @Test
    public void aFailedDeleteSaysSoAndKeepsTheAccount() throws Exception {
        // Ending the session before confirming is what makes the delete fail.
        AppTesting.endSession(student);
        settings.findViewById(R.id.deleteFrame).performClick();
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        AppTesting.waitFor("the message", () -> "Oops!: Please try again later".equals(Screens.dialogText()));
        assertFalse(settings.isFinishing());
        // Logging in again returns the same object id, so the account still exists.
        assertEquals(student.getObjectId(), ParseUser.logIn(student.getEmail(), "secret1").getObjectId());
    }

    @Test
    public void theTermsButtonShowsTheTermsPage() {
        settings.findViewById(R.id.termsPolicy).performClick();

        assertEquals("Terms and Conditions: ", Screens.dialogText());
        WebView page = (WebView) Screens.dialog().findViewById(R.id.webViewTC);
        // The terms page is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/terms-app.html", shadowOf(page).getLastLoadedUrl());
    }
}

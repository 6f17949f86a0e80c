/*
 * Runs CreatingProfileScreen against a Parse server with default SharedPreferences seeded as the
 * sign-up screens leave them and an intent shaped like SelectPhoto's, carrying status, JPEG bytes
 * and password. Each test waits for the screen to finish and reads the BraviRenMainTabbed intent
 * it started. The first test checks the user fields saved on the server, the college and course
 * pointers, the uploaded photo, the installation's userId, what the tabs start on arrival, and a
 * fresh log-in with the password. The second test runs the same flow on a device where another
 * student's tabs were opened and that student logged out.
 */
package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.main.write_story.WriteStory;
import com.braviren.objects.student.Student;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class CreatingProfileScreenTest {

    /**
     * Runs before each test, so the setting is in place before any activity is built.
     */
    @Before
    public void drawAnimationsOnlyWhenDrawn() {
        // The screen's loader animation repeats forever; Robolectric would otherwise run it
        // without end whenever the main looper idles.
        ShadowView.setUseRealViewAnimations(true);
    }

    @Test
    public void createsTheAccountAndOpensTheTabsAsABrandNewAccount() throws Exception {
        // The random UUID makes the college name unique, so the course query below by that name
        // finds only this college's Chemistry row.
        ParseObject college = Screens.college("College of " + UUID.randomUUID(), "Chemistry");
        // Screens.college links courses to a college by its name string, not by pointer, so the
        // course is found by name.
        ParseObject course = ParseQuery.getQuery("Courses").whereEqualTo("college", college.getString("name")).getFirst();
        String email = AppTesting.uniqueEmail("dora");
        // signedUpAs stores Dora, Maar and New Zealand, which the user assertions below expect
        // back.
        signedUpAs(email, new GregorianCalendar(1965, Calendar.APRIL, 3));
        // commit() writes at once, so the activity built next reads these college and course ids.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("collegeExists", true)
                .putString("collegeId", college.getObjectId())
                .putString("courseId", course.getObjectId()).commit();

        // fromSelectPhoto sets isConnected to false, and the later putExtra replaces it with true,
        // since an Intent keeps the last value per key; the server is then expected to hold true.
        CreatingProfileScreen creating = Robolectric.buildActivity(CreatingProfileScreen.class, fromSelectPhoto(2)
                .putExtra("mobile", "+351 912 345 678").putExtra("isConnected", true)).setup().get();
        // The screen finishes once the account is made, so isFinishing marks when the started
        // intent can be read.
        AppTesting.waitFor("the new account", creating::isFinishing);

        Intent toTabs = Screens.started(creating, BraviRenMainTabbed.class);
        assertTrue(toTabs.getBooleanExtra("brandNewAccount", false));
        Student student = toTabs.getParcelableExtra("studentObject");
        ParseUser user = ParseQuery.getQuery(ParseUser.class).get(student.getStudentId());
        assertEquals(email, user.getUsername());
        assertEquals("Dora", user.getString("firstName"));
        assertEquals("Maar", user.getString("lastName"));
        assertEquals("New Zealand", user.getString("countryFrom"));
        // The status comes from the intent's status extra, 2 here.
        assertEquals(2, user.getInt("status"));
        Calendar born = Calendar.getInstance();
        born.setTime(user.getDate("dateOfBirth"));
        // The birthday pref was local midnight on 3 April 1965; only the year is compared, so a
        // time-zone shift of the stored Date does not matter.
        assertEquals(1965, born.get(Calendar.YEAR));
        assertEquals("+351 912 345 678", user.getString("mobile"));
        assertTrue(user.getBoolean("isConnected"));
        assertEquals(college.getObjectId(), user.getParseObject("college").getObjectId());
        assertEquals(course.getObjectId(), user.getParseObject("course").getObjectId());
        // getData downloads the profile file, so a non-empty result shows the JPEG from the
        // byteArray extra was uploaded.
        assertTrue(user.getParseFile("profilePhoto").getData().length > 0);
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation saves in the background; waiting until it is no longer dirty makes the
        // userId read below reflect the save.
        AppTesting.waitFor("the installation", () -> !installation.isDirty());
        assertEquals(student.getStudentId(), installation.getString("userId"));

        // created only: what matters here is what the tabs do on arrival
        BraviRenMainTabbed tabs = Robolectric.buildActivity(BraviRenMainTabbed.class, toTabs).create().get();
        // The tabs are only created, and Screens.started asserts that this alone started
        // WriteStory.
        Screens.started(tabs, WriteStory.class);

        ParseUser.logOut();
        // Logging in again with secret1, the password extra from fromSelectPhoto, must return the
        // same user id.
        assertEquals(student.getStudentId(), ParseUser.logIn(email, "secret1").getObjectId());
    }

    @Test
    public void aProspectiveStudentSignsUpOnADeviceThatHadAnAccountBefore() throws Exception {
        ParseUser before = AppTesting.signUpStudent("Eve", "Before", "Chile", 2, 30, "secret1");
        Student student = new Student();
        student.setStudentId(before.getObjectId());
        // Builds the tabs for an earlier student, created only, and then logs out, so the device
        // has already held an account before this sign-up.
        Robolectric.buildActivity(BraviRenMainTabbed.class,
                new Intent().putExtra("studentObject", student)).create();
        ParseUser.logOut();
        signedUpAs(AppTesting.uniqueEmail("fay"), new GregorianCalendar(1999, Calendar.JUNE, 1));

        // No college or course is stored in preferences here, and status is 1.
        CreatingProfileScreen creating = Robolectric.buildActivity(CreatingProfileScreen.class, fromSelectPhoto(1)).setup().get();
        AppTesting.waitFor("the new account", creating::isFinishing);

        Student created = Screens.started(creating, BraviRenMainTabbed.class).getParcelableExtra("studentObject");
        // ParseQuery.get throws when no object has that id, so reaching the assertion already
        // shows the user exists.
        assertNotNull(ParseQuery.getQuery(ParseUser.class).get(created.getStudentId()));
    }

    /** The account fields as SignUp and AddDetails leave them. */
    private static void signedUpAs(String email, Calendar born) {
        // The birthday is stored as a string of epoch milliseconds, the form AddDetailsTest parses
        // back.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("facebookAccount", "false")
                .putString("username", email)
                .putString("email", email)
                .putString("firstName", "Dora")
                .putString("lastName", "Maar")
                .putString("countryFrom", "New Zealand")
                .putString("dateOfBirth", "" + born.getTimeInMillis()).commit();
    }

    /** What SelectPhoto hands on: the journey, the photo and the password. */
    private static Intent fromSelectPhoto(int status) {
        // Builds a 30×30 opaque bitmap of one colour and compresses it to JPEG at quality 40;
        // those bytes travel as the byteArray extra.
        Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 40, jpeg);
        return new Intent().putExtra("status", status).putExtra("byteArray", jpeg.toByteArray())
                .putExtra("isConnected", false).putExtra("password", "secret1");
    }
}

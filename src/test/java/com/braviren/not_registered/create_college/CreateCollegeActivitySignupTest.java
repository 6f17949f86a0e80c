/*
 * Robolectric tests of the college sign-up form, which is reached through SelectPhoto's college
 * list or built directly. The form is filled through fill(), and its create button is pressed to
 * check either the saved Parse row or the refusal dialog. Geocoding goes through the
 * PlacesGeocoder shadow, so an address resolves only after PlacesGeocoder.add registers the exact
 * "address, city, postal code, country" string. Each test keeps the college it relies on in a
 * field, which the @After hook deletes.
 */
package com.braviren.not_registered.create_college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.braviren.AppTesting;
import com.braviren.launch.LaunchTesting;
import com.braviren.not_registered.account_creation.Screens;
import com.braviren.not_registered.account_creation.SelectPhoto;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zentalia.braviren.R;

import java.io.OutputStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Installs PlacesGeocoder in place of the platform Geocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class CreateCollegeActivitySignupTest {

    private ParseObject college;

    @After
    public void deleteCollege() throws Exception {
        if (college != null) {
            Screens.delete(college);
        }
    }

    @Test
    public void aNewCollegeIsSavedAndSelectPhotoPicksItUp() throws Exception {
        // the list offers "Add a college.." once it has a college to show
        college = Screens.college(Screens.firstInList());
        // The controller is kept so that the same SelectPhoto can be paused and resumed at the end
        // of the test.
        ActivityController<SelectPhoto> selecting = Robolectric.buildActivity(SelectPhoto.class).setup();
        SelectPhoto select = selecting.get();
        select.findViewById(R.id.choosePhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.select_photo_image).performClick();
        Screens.answerGalleryPick(select);
        select.findViewById(R.id.graduatedCheck).performClick();
        select.findViewById(R.id.saveBtn).performClick();
        // The footer becomes visible once the list has loaded, and clicking it is the way into the
        // create form.
        AppTesting.waitFor("the colleges", () -> Screens.dialog().findViewById(R.id.footer_linear_layout).getVisibility() == View.VISIBLE);
        Screens.dialog().findViewById(R.id.footer_linear_layout).performClick();
        final CreateCollegeActivitySignup create = Screens.next(select, CreateCollegeActivitySignup.class);

        // A random UUID makes the name unique, so the query below matches only this row.
        String name = "College of " + UUID.randomUUID();
        fill(create, name, "Rua Augusta " + name);
        // Registered under the exact string the lookup receives: address, city, postal code and
        // country joined by ", ".
        PlacesGeocoder.add("Rua Augusta " + name + ", Lisboa, 1100-053, Portugal", 38.7101, -9.1366);
        create.findViewById(R.id.editUserPhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.select_photo_image).performClick();
        Screens.answerGalleryPick(create);
        create.findViewById(R.id.create_college_button).performClick();
        // The form finishes after a successful save, so isFinishing signals that the save
        // completed.
        AppTesting.waitFor("the new college", create::isFinishing);

        // getFirst throws when no row matches, so a failed save fails the test here.
        ParseObject saved = ParseQuery.getQuery("Colleges").whereEqualTo("name", name).getFirst();
        assertEquals("www.example.edu", saved.getString("website"));
        assertEquals("Rua Augusta " + name, saved.getString("address"));
        assertEquals("Lisboa", saved.getString("city"));
        assertEquals("1100-053", saved.getString("postalCode"));
        assertEquals("Portugal", saved.getString("country"));
        // The saved geo point is the one registered with the geocoder, within 1e-6 degrees.
        assertEquals(38.7101, saved.getParseGeoPoint("location").getLatitude(), 1e-6);
        assertEquals(-9.1366, saved.getParseGeoPoint("location").getLongitude(), 1e-6);
        assertTrue(saved.getBoolean("status"));
        assertTrue(saved.getBoolean("studentsStatus"));
        assertNotNull(saved.getParseFile("imageFile").getUrl());

        // A pause and resume of SelectPhoto triggers the courses dialog checked next.
        selecting.pause().resume();
        // A new college has no courses, so the wait is for the "No Courses found" row.
        AppTesting.waitFor("its courses", () -> Screens.dialogListPosition("No Courses found") >= 0);
        assertEquals("Select your course: Choose course from the list :", Screens.dialogText());
    }

    @Test
    public void aMissingPhotoOrFieldAnUnknownAddressOrAnExistingNameIsRefused() throws Exception {
        college = Screens.college(Screens.firstInList());
        final String existing = college.getString("name");
        final CreateCollegeActivitySignup create = Robolectric.buildActivity(CreateCollegeActivitySignup.class).setup().get();
        // collegeList fills asynchronously, and the duplicate check depends on the existing name
        // being in it.
        AppTesting.waitFor("the existing colleges", () -> create.collegeList.contains(existing));
        String place = "Rua Augusta " + UUID.randomUUID();
        // Upper-casing the existing name checks that the duplicate match ignores case.
        fill(create, existing.toUpperCase(), place);

        // The checks run in order: photo, empty fields, geocoding, then duplicate name. Each step
        // fixes only the previous failure.
        create.findViewById(R.id.create_college_button).performClick();
        assertEquals("Can't save: Please provide photograph", Screens.dialogText());

        create.findViewById(R.id.editUserPhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.take_photo_image).performClick();
        // The camera result supplies the photo, which satisfies the first check.
        Screens.answerCamera(create);
        ((EditText) create.findViewById(R.id.college_city_editText)).setText("");
        // With the city emptied, the field check fails before geocoding is tried.
        create.findViewById(R.id.create_college_button).performClick();
        assertEquals("Can't save: Please provide all details", Screens.dialogText());

        ((EditText) create.findViewById(R.id.college_city_editText)).setText("Lisboa");
        // The city is restored, but the address isn't registered yet, so the lookup returns an
        // empty list.
        create.findViewById(R.id.create_college_button).performClick();
        assertEquals("Can't save: The college address in invalid.", Screens.dialogText());

        PlacesGeocoder.add(place + ", Lisboa, 1100-053, Portugal", 38.7101, -9.1366);
        create.findViewById(R.id.create_college_button).performClick();
        assertEquals("Oops!: College already exists!", Screens.dialogText());
        // A refusal leaves the form open and stores no row under the upper-cased name.
        assertFalse(create.isFinishing());
        assertEquals(0, ParseQuery.getQuery("Colleges").whereEqualTo("name", existing.toUpperCase()).count());
    }

    @Test
    public void aNameBeyondTheFirstHundredCollegesIsRefusedAfterACameraThatReturnsItsUri() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // Space sorts before "z", so every "0 Zz Filler" name below comes before this "0 Zzz" one.
        college = Screens.college("0 Zzz Taken " + tag);
        final String existing = college.getString("name");
        // 100 closed colleges whose names sort before it, after those of the lists' tests
        StringBuilder batch = new StringBuilder("{\"requests\":[");
        // One batch of 100 POST requests; %03d pads n to three digits, so 7 becomes 007 and the
        // fillers sort in numeric order.
        for (int n = 0; n < 100; n++) {
            batch.append(n == 0 ? "" : ",").append("{\"method\":\"POST\",\"path\":\"/parse/classes/Colleges\",\"body\":{\"name\":\"0 Zz Filler ")
                    .append(tag).append(String.format(" %03d\",\"status\":false}}", n));
        }
        assertNotNull(LaunchTesting.master("POST", "batch", batch.append("]}").toString()));
        final CreateCollegeActivitySignup create;
        try {
            create = Robolectric.buildActivity(CreateCollegeActivitySignup.class).setup().get();
            // The wait passes only once collegeList reaches the taken name, past all 100 fillers.
            AppTesting.waitFor("the existing colleges", () -> create.collegeList.contains(existing));
        } finally {
            // Deleting in finally removes the fillers even if the wait fails; setLimit(1000) lifts
            // the query above Parse's default of 100.
            ParseObject.deleteAll(ParseQuery.getQuery("Colleges").whereStartsWith("name", "0 Zz Filler " + tag).setLimit(1000).find());
        }
        String place = "Rua Augusta " + tag;
        // Lower-casing checks the case-insensitive match from the other direction.
        fill(create, existing.toLowerCase(), place);
        PlacesGeocoder.add(place + ", Lisboa, 1100-053, Portugal", 38.7101, -9.1366);
        create.findViewById(R.id.editUserPhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.take_photo_image).performClick();
        // a camera that writes where it was asked and also answers with that Uri
        Intent capture = shadowOf(create).getNextStartedActivity();
        // The capture Intent names the Uri to write to, and a 40x30 JPEG is written there.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = create.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result Intent also carries that Uri as its data, which is the case this test covers.
        shadowOf(create).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(photo));
        create.findViewById(R.id.create_college_button).performClick();
        assertEquals("Oops!: College already exists!", Screens.dialogText());
    }

    /**
     * Fills every field the form needs, with the country chosen through the picker; the photo is
     * left to the caller.
     */
    private static void fill(CreateCollegeActivitySignup create, String name, String address) {
        ((EditText) create.findViewById(R.id.college_name_editText)).setText(name);
        ((EditText) create.findViewById(R.id.college_website_editText)).setText("www.example.edu");
        ((EditText) create.findViewById(R.id.college_address_editText)).setText(address);
        ((EditText) create.findViewById(R.id.college_city_editText)).setText("Lisboa");
        ((EditText) create.findViewById(R.id.college_postal_code_editText)).setText("1100-053");
        create.findViewById(R.id.college_country_editText).performClick();
        Screens.pickCountry(create, "Portugal");
    }
}

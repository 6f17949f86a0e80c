/*
 * Checks that creating a college from the edit-profile flow keeps the screen open and reports an
 * error when the student's account can no longer be saved. The test builds the activity for a
 * newly signed-up student and fills in the form. It registers a geocoder answer for the address
 * and returns a camera photo both at the requested output Uri and as the result's data. It then
 * taps create and waits up to 30 seconds for the college to appear on the server. Only after that
 * does it end the session and expect the error dialog, an unfinished activity and an unset
 * "newCollege" preference. The college is deleted in the finally block, whatever the assertions
 * do.
 */
package com.braviren.main.create_college;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;

import com.braviren.AppTesting;
import com.braviren.launch.LaunchTesting;
import com.braviren.not_registered.account_creation.Screens;
import com.braviren.not_registered.create_college.PlacesGeocoder;
import com.braviren.objects.student.Student;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class CreateCollegeActivityEditProfileTest {

    @Test
    public void aCollegeMadeWithACameraThatReturnsItsUriIsNotTakenWhileTheAccountCannotSave() throws Exception {
        // The first eight characters of a random UUID make the name and address unique to this
        // run. This lets the Colleges query and the geocoder entry match only what this run
        // creates.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        ParseUser user = AppTesting.signUpStudent("Cara", "Camera", "Norway", 1, 30, "secret1");
        Student student = new Student();
        // The Student carries only the signed-up user's object id into the intent extra.
        student.setStudentId(user.getObjectId());
        // as EditYourProfile starts it from its college chooser
        final CreateCollegeActivityEditProfile create = Robolectric.buildActivity(CreateCollegeActivityEditProfile.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateCollegeActivityEditProfile.class)
                        .putExtra("studentObject", student)).setup().get();
        String name = "Camera College " + tag;
        ((EditText) create.findViewById(R.id.college_name_editText)).setText(name);
        ((EditText) create.findViewById(R.id.college_website_editText)).setText("www.camera.example");
        ((EditText) create.findViewById(R.id.college_address_editText)).setText("2 Main Street " + tag);
        ((EditText) create.findViewById(R.id.college_city_editText)).setText("Lisboa");
        ((EditText) create.findViewById(R.id.college_postal_code_editText)).setText("1100-053");
        // Clicking the country field opens the country chooser, and pickCountry selects Portugal
        // in it.
        create.findViewById(R.id.college_country_editText).performClick();
        Screens.pickCountry(create, "Portugal");
        // The key repeats the form's address, city, postal code and chosen country in that order,
        // joined by ", ". It has to change whenever those fields change.
        PlacesGeocoder.add("2 Main Street " + tag + ", Lisboa, 1100-053, Portugal", 38.7101, -9.1366);

        create.findViewById(R.id.editUserPhotoBtn).performClick();
        // The take-photo entry of the photo dialog starts the camera for a result, which the
        // shadow records as the next started activity.
        Screens.dialog().findViewById(R.id.take_photo_image).performClick();
        // a camera that writes where it was asked and also answers with that Uri
        Intent capture = shadowOf(create).getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 40×30 bitmap is compressed to JPEG at quality 90 into the Uri the camera was told to
        // write to, so a real image is there when the result arrives.
        try (OutputStream out = create.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(create).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(photo));

        create.findViewById(R.id.create_college_button).performClick();
        // the college is saved; before the app links the account to it, the account's session
        // ends on the server (signed out elsewhere), so the account cannot be saved
        ParseQuery<ParseObject> saved = ParseQuery.getQuery("Colleges").whereEqualTo("name", name);
        // The count is polled every 50 ms for at most 30 seconds. If nothing is saved by then,
        // getFirst fails the test because it finds no result.
        long end = System.currentTimeMillis() + 30000;
        while (saved.count() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        ParseObject college = saved.getFirst();
        try {
            // The session is ended inside the try, after the college exists, so the finally block
            // still deletes it if a wait or assertion fails.
            AppTesting.endSession(user);

            AppTesting.waitFor("the failure told", () -> Screens.dialogText().equals("Can't save profile: Please try again later"));
            assertFalse(create.isFinishing());
            // An unset key reads as false here, so this holds whether the flag was never written
            // or was written false.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(create).getBoolean("newCollege", false));
        } finally {
            // The college is deleted through the master call rather than through the user, whose
            // session has just ended.
            LaunchTesting.master("DELETE", "classes/Colleges/" + college.getObjectId(), null);
        }
    }
}

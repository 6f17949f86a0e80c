/*
 * Robolectric tests of SmartYourProfileActivity showing the signed-in student's own profile. The
 * first test saves a college, a course, view counts and a located post before building the
 * activity. It then waits for every field that fills asynchronously and checks the texts and what
 * tapping the photo and the map opens. The second test checks that a student without a photo still
 * gets a name and a hidden progress bar.
 */
package com.braviren.main.registered_user.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ImageZoomFriends;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * The signed-in student's own profile, as the menu's Profile item opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewYourProfileTest {

    @Test
    public void showsProfileAndOpensPhotoAndMap() throws Exception {
        // An eight-character random tag keeps the college and course names unique across runs, so
        // the details line can only match this test's data.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        ParseUser user = AppTesting.signUpStudent("Vera", "View", "Norway", 2, 23, "secret1");
        ParseObject college = new ParseObject("Colleges");
        college.put("name", "View College " + tag);
        college.put("status", true);
        college.put("studentsStatus", true);
        college.save();
        ParseObject course = new ParseObject("Courses");
        course.put("course", "Geology " + tag);
        // The course names its college by the college's name string, not by a pointer to the
        // college object.
        course.put("college", "View College " + tag);
        course.put("status", true);
        course.save();
        user.put("college", college);
        user.put("course", course);
        user.save();
        // two readers and one favourite, as other students' visits leave them
        ParseCloud.callFunction("addingReadToViewCount", Collections.singletonMap("userid", user.getObjectId()));
        ParseCloud.callFunction("addingReadToViewCount", Collections.singletonMap("userid", user.getObjectId()));
        ParseCloud.callFunction("addingFavouritesToViewCount", Collections.singletonMap("userid", user.getObjectId()));
        ParseObject post = new ParseObject("Post");
        // This location is the one the map popup's marker must show, 59.91 and 10.75.
        post.put("location", new ParseGeoPoint(59.91, 10.75));
        post.put("htmlContent", "<p>Oslo</p>");
        post.put("type", 3);
        // The post's owner is a pointer made from the user's id alone.
        post.put("user", ParseObject.createWithoutData("_User", user.getObjectId()));
        post.save();

        final SmartYourProfileActivity activity = Robolectric.buildActivity(SmartYourProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartYourProfileActivity.class)).setup().get();
        final TextView details = (TextView) activity.findViewById(R.id.pOtherDetails);
        final TextView counts = (TextView) activity.findViewById(R.id.pFollowersAndReaders);
        final View photo = activity.findViewById(R.id.profileImgOnProfile);
        final View map = activity.findViewById(R.id.cStaticMap);
        // All four conditions are awaited together because the details, counts, photo and map fill
        // in separately.
        AppTesting.waitFor("the profile", () -> details.getText().toString().contains("Geology")
                && counts.getText().length() > 0 && photo.getVisibility() == View.VISIBLE
                && map.getVisibility() == View.VISIBLE);

        assertEquals("Vera View", ((TextView) activity.findViewById(R.id.pFirstName)).getText().toString());
        // Expected layout: age, bullet, country, space and newline, then Student.currentStudent,
        // the course and " at " with the college, for example "… Geology ab12cd34 at View College
        // ab12cd34".
        assertEquals("23 \u2022 Norway \n" + Student.currentStudent + " Geology " + tag + " at View College " + tag,
                details.getText().toString());
        assertEquals("1 favourites \u2022 2 readers", counts.getText().toString());
        // Formats the same date the same way under the default locale; getUpdatedAt reflects the
        // user save made above.
        assertEquals("Last update : " + new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(user.getUpdatedAt()),
                ((TextView) activity.findViewById(R.id.pUpdated)).getText().toString());

        photo.performClick();
        // getNextStartedActivity returns the intent the photo tap started, which must carry the
        // profile photo's URL.
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageZoomFriends.class.getName(), zoom.getComponent().getClassName());
        assertEquals(user.getParseFile("profilePhoto").getUrl(), zoom.getStringExtra("imageUrl"));

        map.performClick();
        // Idling lets the map popup's fragment attach before it is looked up by id.
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment popupMap = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_popup);
        LatLng marker = popupMap.getMap().getMarkers().get(0).getPosition();
        assertEquals(59.91, marker.latitude, 1e-6);
        assertEquals(10.75, marker.longitude, 1e-6);
    }

    @Test
    public void showsTheProfileOfAStudentWithoutAPhoto() throws Exception {
        ParseUser user = AppTesting.signUpStudent("Nils", "Nophoto", "Sweden", 1, 19, "secret1");
        // The photo field is removed and saved before the activity is built, so the profile loads
        // without one.
        user.remove("profilePhoto");
        user.save();

        final SmartYourProfileActivity activity = Robolectric.buildActivity(SmartYourProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartYourProfileActivity.class)).setup().get();
        final TextView name = (TextView) activity.findViewById(R.id.pFirstName);
        AppTesting.waitFor("the name", () -> name.getText().toString().equals("Nils Nophoto"));
        // Once the name is shown, the progress bar must be GONE even though no photo loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}

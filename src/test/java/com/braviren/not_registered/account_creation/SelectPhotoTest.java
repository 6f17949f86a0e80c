package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zentalia.braviren.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoTest {

    private ParseObject college;

    @After
    public void deleteCollege() throws Exception {
        Screens.delete(college);
    }

    @Test
    public void aGalleryPhotoAndACollegeAndCourseFromTheServerGoOnToCreatingTheProfile() throws Exception {
        college = Screens.college(Screens.firstInList(), "Law", "History");
        String name = college.getString("name");
        SelectPhoto select = Robolectric.buildActivity(SelectPhoto.class).setup().get();

        select.findViewById(R.id.choosePhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.select_photo_image).performClick();
        Screens.answerGalleryPick(select);
        select.findViewById(R.id.currentlyStudyCheck).performClick();
        select.findViewById(R.id.saveBtn).performClick();
        AppTesting.waitFor("the colleges", () -> Screens.dialogListPosition(name) >= 0);
        Screens.tapDialogListItem(name);
        AppTesting.waitFor("the courses", () -> Screens.dialogListPosition("Law") >= 0);
        assertEquals(0, Screens.dialogListPosition("History"));
        Screens.tapDialogListItem("History");

        Intent toProfile = Screens.started(select, CreatingProfileScreen.class);
        assertEquals(SelectPhoto.CURRENTLY_STUDY, toProfile.getIntExtra("status", 0));
        assertTrue(toProfile.getByteArrayExtra("byteArray").length > 0);
        assertFalse(toProfile.getBooleanExtra("isConnected", true));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(select);
        assertTrue(prefs.getBoolean("collegeExists", false));
        assertEquals(college.getObjectId(), prefs.getString("collegeId", null));
        ParseObject history = ParseQuery.getQuery("Courses").whereEqualTo("college", name).whereEqualTo("course", "History").getFirst();
        assertEquals(history.getObjectId(), prefs.getString("courseId", null));
    }

    @Test
    public void aCameraPhotoANewCourseAndWhatsAppGoOnToCreatingTheProfile() throws Exception {
        college = Screens.college(Screens.firstInList());
        String name = college.getString("name");
        SelectPhoto select = Robolectric.buildActivity(SelectPhoto.class).setup().get();

        select.findViewById(R.id.choosePhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.take_photo_image).performClick();
        Screens.answerCamera(select);
        ((Switch) select.findViewById(R.id.connectSwitch)).setChecked(true);
        ((TextView) Screens.dialog().findViewById(R.id.mobileNumberEdit)).setText("+351 912 345 678");
        Screens.dialog().findViewById(R.id.saveMobileBtn).performClick();
        select.findViewById(R.id.graduatedCheck).performClick();
        select.findViewById(R.id.saveBtn).performClick();
        AppTesting.waitFor("the colleges", () -> Screens.dialogListPosition(name) >= 0);
        Screens.tapDialogListItem(name);
        AppTesting.waitFor("the courses", () -> Screens.dialogListPosition("No Courses found") >= 0);
        Screens.dialog().findViewById(R.id.footer_linear_layout).performClick();
        ((TextView) Screens.dialog().findViewById(R.id.add_course_editText)).setText("Marine Biology");
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppTesting.waitFor("the new course", () -> shadowOf(select).peekNextStartedActivity() != null);

        Intent toProfile = Screens.started(select, CreatingProfileScreen.class);
        assertEquals(SelectPhoto.GRADUATED_STUDENT, toProfile.getIntExtra("status", 0));
        assertTrue(toProfile.getByteArrayExtra("byteArray").length > 0);
        assertEquals("+351 912 345 678", toProfile.getStringExtra("mobile"));
        assertTrue(toProfile.getBooleanExtra("isConnected", false));
        ParseObject course = ParseQuery.getQuery("Courses")
                .get(PreferenceManager.getDefaultSharedPreferences(select).getString("courseId", null));
        assertEquals(name, course.getString("college"));
        assertEquals("Marine Biology", course.getString("course"));
        assertTrue(course.getBoolean("status"));
    }
}

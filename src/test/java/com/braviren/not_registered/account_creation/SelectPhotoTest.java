/*
 * Drives the photo-and-status sign-up screen under Robolectric against the live Parse backend and
 * checks what it hands on to the profile-creation screen. Each test builds the screen, answers the
 * photo chooser with either a gallery pick or a camera capture, ticks a status box and presses
 * save. For two of the statuses, save opens a dialog of colleges and then one of that college's
 * courses, both filled in the background, so the tests poll for rows with AppTesting.waitFor
 * before tapping them. The tests then read the started intent and the default shared preferences
 * for the status, photo bytes, connection flag and chosen ids.
 */
package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotoTest {

    /**
     * JUnit builds a fresh instance for each test, so both fields start null and hold only the
     * colleges that test saved.
     */
    private ParseObject college, other;

    @After
    public void deleteColleges() throws Exception {
        // Both fields are visited because the second test saves two colleges; a null field is
        // skipped.
        for (ParseObject made : new ParseObject[] {college, other}) {
            if (made != null) {
                Screens.delete(made);
            }
        }
    }

    @Test
    public void aGalleryPhotoAndACollegeAndCourseFromTheServerGoOnToCreatingTheProfile() throws Exception {
        // Saves a college with the courses Law and History; only the college object comes back, so
        // its name is read off it.
        college = Screens.college(Screens.firstInList(), "Law", "History");
        String name = college.getString("name");
        SelectPhoto select = currentStudentWithAGalleryPhoto();

        select.findViewById(R.id.saveBtn).performClick();
        // Save opens the colleges dialog before the server has answered, so the row is polled for
        // rather than tapped at once.
        AppTesting.waitFor("the colleges", () -> Screens.dialogListPosition(name) >= 0);
        Screens.tapDialogListItem(name);
        AppTesting.waitFor("the courses", () -> Screens.dialogListPosition("Law") >= 0);
        // History is expected as the first row even though Law was given first when the college
        // was made.
        assertEquals(0, Screens.dialogListPosition("History"));
        // The dialog is kept before the tap so that this same dialog can be checked as closed
        // afterwards.
        AlertDialog courses = Screens.dialog();
        Screens.tapDialogListItem("History");
        assertFalse(courses.isShowing());

        Intent toProfile = Screens.started(select, CreatingProfileScreen.class);
        // The status must be the constant for the box ticked in the helper; the fallback of 0
        // makes a missing extra fail.
        assertEquals(SelectPhoto.CURRENTLY_STUDY, toProfile.getIntExtra("status", 0));
        assertTrue(toProfile.getByteArrayExtra("byteArray").length > 0);
        // The fallback is true, so only an explicit false extra passes, since the connect switch
        // was never turned on.
        assertFalse(toProfile.getBooleanExtra("isConnected", true));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(select);
        assertTrue(prefs.getBoolean("collegeExists", false));
        assertEquals(college.getObjectId(), prefs.getString("collegeId", null));
        // The course's id is found by college name and course title, because Screens.college
        // returns only the college.
        ParseObject history = ParseQuery.getQuery("Courses").whereEqualTo("college", name).whereEqualTo("course", "History").getFirst();
        assertEquals(history.getObjectId(), prefs.getString("courseId", null));
    }

    @Test
    public void theListsWaitForTheServerShowACollegeWithoutStudentsStatusAndOnlyItsCourses() throws Exception {
        college = Screens.college(Screens.firstInList(), "Law");
        other = new ParseObject("Colleges"); // as the backend may hold one: no studentsStatus
        other.put("name", Screens.firstInList());
        other.put("status", true);
        other.save();
        ParseObject art = new ParseObject("Courses");
        art.put("college", other.getString("name"));
        art.put("course", "Art");
        art.put("status", true);
        art.save();
        SelectPhoto select = currentStudentWithAGalleryPhoto();

        select.findViewById(R.id.saveBtn).performClick();
        // the "Grabbing colleges..." row, tapped before the colleges came
        ((ListView) Screens.dialog().findViewById(R.id.dialog_list_view_friends)).performItemClick(null, 0, 0);
        // The college without studentsStatus must still be listed.
        AppTesting.waitFor("the colleges", () -> Screens.dialogListPosition(other.getString("name")) >= 0);
        Screens.tapDialogListItem(college.getString("name"));
        AppTesting.waitFor("the courses", () -> Screens.dialogListPosition("Law") >= 0);
        // Closing the courses without choosing one must start nothing, and a second press of save
        // must show the colleges again.
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE); // cancel

        select.findViewById(R.id.saveBtn).performClick();
        AppTesting.waitFor("the colleges again", () -> Screens.dialogListPosition(other.getString("name")) >= 0);
        Screens.tapDialogListItem(other.getString("name"));
        AppTesting.waitFor("the other college's courses", () -> Screens.dialogListPosition("Art") >= 0);
        // Law belongs to the first college, so its absence shows that the second college's courses
        // replaced the first list.
        assertEquals(-1, Screens.dialogListPosition("Law"));
        // No course was chosen, so no screen may have been started.
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes photos for real: a missing file decodes to nothing
    public void aPhotoFromACameraThatNamesItInItsAnswerOrFromAGalleryWithNoFilePathIsTaken() throws Exception {
        // A screen built separately from the gallery case below, so each path starts from a fresh
        // activity.
        SelectPhoto select = Robolectric.buildActivity(SelectPhoto.class).setup().get();
        select.findViewById(R.id.choosePhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.take_photo_image).performClick();
        Intent capture = shadowOf(select).getNextStartedActivity();
        // The camera intent carries the URI it should write to; the test writes the JPEG there
        // itself through the content resolver.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = select.getContentResolver().openOutputStream(photo)) {
            out.write(jpeg());
        }
        // The result repeats the same URI as its data, the case of a camera that names its photo
        // in its answer.
        shadowOf(select).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(photo));
        // With this status, save is expected to start the profile screen at once, with no college
        // dialogs to answer.
        select.findViewById(R.id.wantToStudyCheck).performClick();
        select.findViewById(R.id.saveBtn).performClick();
        assertTrue(Screens.started(select, CreatingProfileScreen.class).getByteArrayExtra("byteArray").length > 0);

        // Registers CloudGallery under this authority, so the content URI below resolves to it.
        Robolectric.setupContentProvider(CloudGallery.class, "com.example.cloudgallery");
        final SelectPhoto again = Robolectric.buildActivity(SelectPhoto.class).setup().get();
        again.findViewById(R.id.choosePhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.select_photo_image).performClick();
        Intent pick = shadowOf(again).getNextStartedActivity();
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.cloudgallery/photo/1")));
        // This photo is read off the main thread, so the test waits until the photo view is shown
        // before saving.
        AppTesting.waitFor("the photo read in the background", () -> again.findViewById(R.id.yourPhoto).isShown());
        again.findViewById(R.id.wantToStudyCheck).performClick();
        again.findViewById(R.id.saveBtn).performClick();
        assertTrue(Screens.started(again, CreatingProfileScreen.class).getByteArrayExtra("byteArray").length > 0);
    }

    /** A gallery whose photos have no file path, as photos kept in the cloud: only their content. */
    public static class CloudGallery extends ContentProvider {
        /**
         * Returns one row whose every requested column is null, so any file-path column comes back
         * empty and the screen has to read the content instead.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A new Object array has all-null elements, one for each requested column.
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("cloud", ".jpg");
                Files.write(file.toPath(), jpeg());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public boolean onCreate() {
            // True reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The gallery takes no writes: insert returns no URI, and delete and update report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The screen with a photo from the gallery and "currently studying" chosen. */
    private static SelectPhoto currentStudentWithAGalleryPhoto() throws Exception {
        SelectPhoto select = Robolectric.buildActivity(SelectPhoto.class).setup().get();
        select.findViewById(R.id.choosePhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.select_photo_image).performClick();
        // Screens.answerGalleryPick answers the pick intent that the select_photo_image tap just
        // started.
        Screens.answerGalleryPick(select);
        select.findViewById(R.id.currentlyStudyCheck).performClick();
        return select;
    }

    /**
     * Builds a 40 by 30 ARGB bitmap of a single colour and compresses it to JPEG at quality 90;
     * each call returns new, non-empty, decodable bytes.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void aCameraPhotoANewCourseAndWhatsAppGoOnToCreatingTheProfile() throws Exception {
        // A college saved with no courses, so its course list shows only the empty-list row.
        college = Screens.college(Screens.firstInList());
        String name = college.getString("name");
        SelectPhoto select = Robolectric.buildActivity(SelectPhoto.class).setup().get();

        select.findViewById(R.id.choosePhotoBtn).performClick();
        Screens.dialog().findViewById(R.id.take_photo_image).performClick();
        Screens.answerCamera(select);
        ((Switch) select.findViewById(R.id.connectSwitch)).setChecked(true);
        ((TextView) Screens.dialog().findViewById(R.id.mobileNumberEdit)).setText("+351 912 345 678");
        // Turning the connect switch on opens a dialog for a mobile number; its save button keeps
        // the number for the intent.
        Screens.dialog().findViewById(R.id.saveMobileBtn).performClick();
        select.findViewById(R.id.graduatedCheck).performClick();
        select.findViewById(R.id.saveBtn).performClick();
        AppTesting.waitFor("the colleges", () -> Screens.dialogListPosition(name) >= 0);
        Screens.tapDialogListItem(name);
        // The college has no courses, so the wait is for the "No Courses found" row.
        AppTesting.waitFor("the courses", () -> Screens.dialogListPosition("No Courses found") >= 0);
        // The footer opens the add-course dialog, whose positive button saves the typed course.
        Screens.dialog().findViewById(R.id.footer_linear_layout).performClick();
        ((TextView) Screens.dialog().findViewById(R.id.add_course_editText)).setText("Marine Biology");
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Saving the course is asynchronous, so the test polls until a screen has been started.
        AppTesting.waitFor("the new course", () -> shadowOf(select).peekNextStartedActivity() != null);

        Intent toProfile = Screens.started(select, CreatingProfileScreen.class);
        // Ticking graduatedCheck must be what sets the graduated status.
        assertEquals(SelectPhoto.GRADUATED_STUDENT, toProfile.getIntExtra("status", 0));
        assertTrue(toProfile.getByteArrayExtra("byteArray").length > 0);
        assertEquals("+351 912 345 678", toProfile.getStringExtra("mobile"));
        assertTrue(toProfile.getBooleanExtra("isConnected", false));
        // The course is fetched by the id stored in preferences, which proves it was created on
        // the server with this college's name, the typed title and an active status.
        ParseObject course = ParseQuery.getQuery("Courses")
                .get(PreferenceManager.getDefaultSharedPreferences(select).getString("courseId", null));
        assertEquals(name, course.getString("college"));
        assertEquals("Marine Biology", course.getString("course"));
        assertTrue(course.getBoolean("status"));
    }
}

/*
 * Robolectric tests that open the user's own profile, reach the editor through its menu item,
 * change fields, photo and college, save, and check both the stored user and the profile's details
 * line. The profile and editor controllers are kept in fields so that a test can pause and resume
 * them after a save, or after the college creator returns, and see the screens reload. Random tags
 * keep college and course names apart between runs against the same backend. KnownAddress replaces
 * the geocoder in the college-creation test, so the new college's location is known in advance.
 */
package com.braviren.main.your_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.create_college.CreateCollegeActivityEditProfile;
import com.braviren.main.registered_user.profile.SmartYourProfileActivity;
import com.braviren.not_registered.account_creation.Screens;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Editing one's own profile from the profile's menu, changing the college by picking one or by
 * creating one, and what the profile shows afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class EditYourProfileTest {

    /**
     * Set by openProfile and replaced on each call, so it always holds the latest profile screen.
     */
    private ActivityController<SmartYourProfileActivity> profile;
    /**
     * Set by openEditor; resumed after the college creator finishes to carry on in the same
     * editor.
     */
    private ActivityController<EditYourProfile> editor;

    @Test
    public void editsProfileFromItsMenu() throws Exception {
        // Eight characters of a random UUID make this run's names unique.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        ParseUser user = AppTesting.signUpStudent("Eddie", "Before", "Norway", 2, 30, "secret1");
        user.put("college", Screens.college("Edit College " + tag));
        user.put("course", course("Edit College " + tag, "Law " + tag));
        user.save();
        // The old photo URL is kept so the test can show that the new photo replaced it.
        String oldPhoto = user.getParseFile("profilePhoto").getUrl();
        EditYourProfile edit = openEditor();

        ((EditText) edit.findViewById(R.id.firstNameEdit)).setText("Edna");
        pickCountry(edit, R.id.locationEdit, "Iceland");
        // Ticking "graduated" is checked below as a stored status of 3 and as
        // Student.graduatedStudent in the details line.
        edit.findViewById(R.id.graduatedCheck).performClick();
        takePhoto(edit, R.id.choosePhotoBtn);
        edit.findViewById(R.id.saveBtn).performClick();
        // The editor finishes only once its save has completed, so finishing marks the save.
        AppTesting.waitFor("the save", edit::isFinishing);

        // an edit reaches the server
        ParseUser stored = ParseQuery.getQuery(ParseUser.class).get(user.getObjectId());
        assertEquals("Edna", stored.getString("firstName"));
        assertEquals("Iceland", stored.getString("countryFrom"));
        assertEquals(3, stored.getInt("status"));
        assertNotEquals(oldPhoto, stored.getParseFile("profilePhoto").getUrl());

        // the profile shows it on return, and when opened again
        String shown = "30 \u2022 Iceland \n" + Student.graduatedStudent + " Law " + tag + " at Edit College " + tag;
        // Pausing and resuming the same profile reloads the user, which is what shows the edit on
        // return.
        profile.pause().resume();
        assertProfileShows(profile.get(), "Edna Before", shown);
        // Tapping the photo starts a viewer whose imageUrl must be the newly stored file.
        profile.get().findViewById(R.id.profileImgOnProfile).performClick();
        assertEquals(stored.getParseFile("profilePhoto").getUrl(),
                shadowOf(profile.get()).getNextStartedActivity().getStringExtra("imageUrl"));
        // A fresh profile instance must show the same details as the resumed one.
        assertProfileShows(openProfile(), "Edna Before", shown);
    }

    @Test
    public void changesCollegeByPickingOne() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        AppTesting.signUpStudent("Pete", "Pick", "Norway", 1, 30, "secret1");
        // one college for every run, first by name, so that it is among the colleges listed
        if (ParseQuery.getQuery("Colleges").whereEqualTo("name", "0 Profile Test College").count() == 0) {
            Screens.college("0 Profile Test College");
        }
        // The course row names its college by name, so it is found under the shared college.
        ParseObject course = course("0 Profile Test College", "Music " + tag);
        EditYourProfile edit = openEditor();

        edit.findViewById(R.id.collegeEdit).performClick();
        // The first pick chooses the college, after which the same chooser lists that college's
        // courses for the second pick.
        pickFromList("0 Profile Test College");
        pickFromList("Music " + tag);
        // Ticking "currently studying" gives Student.currentStudent in the details line.
        edit.findViewById(R.id.currentlyStudyCheck).performClick();
        edit.findViewById(R.id.saveBtn).performClick();
        AppTesting.waitFor("the save", edit::isFinishing);

        ParseUser stored = ParseQuery.getQuery(ParseUser.class).get(ParseUser.getCurrentUser().getObjectId());
        assertEquals(course.getObjectId(), stored.getParseObject("course").getObjectId());
        profile.pause().resume();
        assertProfileShows(profile.get(), "Pete Pick",
                "30 \u2022 Norway \n" + Student.currentStudent + " Music " + tag + " at 0 Profile Test College");
    }

    @Test
    @Config(shadows = EditYourProfileTest.KnownAddress.class)
    public void changesCollegeByCreatingOne() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        AppTesting.signUpStudent("Cora", "Create", "Norway", 1, 30, "secret1");
        EditYourProfile edit = openEditor();
        edit.findViewById(R.id.collegeEdit).performClick();
        final Dialog colleges = ShadowDialog.getLatestDialog();
        // The search field becomes visible once the colleges have loaded, so the footer is tapped
        // only after that.
        AppTesting.waitFor("the colleges", () -> colleges.findViewById(R.id.inputSearch).getVisibility() == View.VISIBLE);
        colleges.findViewById(R.id.footer_linear_layout).performClick();

        // The footer starts the college creator, which is run here from the intent the editor
        // started.
        CreateCollegeActivityEditProfile create = Robolectric.buildActivity(CreateCollegeActivityEditProfile.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        ((EditText) create.findViewById(R.id.college_name_editText)).setText("Made College " + tag);
        ((EditText) create.findViewById(R.id.college_website_editText)).setText("www.made.example");
        ((EditText) create.findViewById(R.id.college_address_editText)).setText("1 Main Street");
        ((EditText) create.findViewById(R.id.college_city_editText)).setText("Reykjavik");
        ((EditText) create.findViewById(R.id.college_postal_code_editText)).setText("101");
        pickCountry(create, R.id.college_country_editText, "Iceland");
        takePhoto(create, R.id.editUserPhotoBtn);
        create.findViewById(R.id.create_college_button).performClick();
        // The creator finishes once the college is saved.
        AppTesting.waitFor("the new college", create::isFinishing);

        // back in the editor, the new college has no courses yet: the user adds one
        editor.pause().resume();
        Dialog courses = waitForList();
        courses.findViewById(R.id.footer_linear_layout).performClick();
        // The footer of the course chooser opens a dialog with a field for the course name.
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.add_course_editText)).setText("Volcanology " + tag);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final TextView studies = (TextView) edit.findViewById(R.id.collegeEdit);
        // The field shows "course at college" once the added course is chosen.
        AppTesting.waitFor("the course", () -> studies.getText().toString().equals("Volcanology " + tag + " at Made College " + tag));
        edit.findViewById(R.id.currentlyStudyCheck).performClick();
        edit.findViewById(R.id.saveBtn).performClick();
        AppTesting.waitFor("the save", edit::isFinishing);

        ParseObject college = ParseQuery.getQuery("Colleges").whereEqualTo("name", "Made College " + tag).getFirst();
        assertEquals("Iceland", college.getString("country"));
        // 64.1466 is the latitude KnownAddress returns, so the college's location came from
        // geocoding its address.
        assertEquals(64.1466, college.getParseGeoPoint("location").getLatitude(), 1e-6);
        assertNotNull(college.getParseFile("imageFile").getUrl());
        profile.pause().resume();
        assertProfileShows(profile.get(), "Cora Create",
                "30 \u2022 Norway \n" + Student.currentStudent + " Volcanology " + tag + " at Made College " + tag);
    }

    /** A course, which keeps its college's name. */
    private static ParseObject course(String collegeName, String name) throws Exception {
        // The course keeps its college as a name string and is saved with status true.
        ParseObject course = new ParseObject("Courses");
        course.put("course", name);
        course.put("college", collegeName);
        course.put("status", true);
        course.save();
        return course;
    }

    private SmartYourProfileActivity openProfile() throws Exception {
        // Each call builds a new controller and overwrites the field.
        profile = Robolectric.buildActivity(SmartYourProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartYourProfileActivity.class)).setup();
        final SmartYourProfileActivity activity = profile.get();
        // The profile counts as loaded when its photo is visible and its name is filled.
        AppTesting.waitFor("the profile", () -> activity.findViewById(R.id.profileImgOnProfile).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.pFirstName)).getText().length() > 0);
        return activity;
    }

    private EditYourProfile openEditor() throws Exception {
        SmartYourProfileActivity activity = openProfile();
        // The edit item is chosen through the options panel, as a menu tap would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.edit_item));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditYourProfile.class.getName(), intent.getComponent().getClassName());
        editor = Robolectric.buildActivity(EditYourProfile.class, intent).setup();
        return editor.get();
    }

    private static void assertProfileShows(SmartYourProfileActivity activity, String name, final String details) throws Exception {
        final TextView shown = (TextView) activity.findViewById(R.id.pOtherDetails);
        // The details fill in asynchronously, so they are polled until they match exactly.
        AppTesting.waitFor("the details", () -> shown.getText().toString().equals(details));
        assertEquals(name, ((TextView) activity.findViewById(R.id.pFirstName)).getText().toString());
    }

    /** The college or course chooser, once its rows have come. */
    private static Dialog waitForList() throws Exception {
        AppTesting.waitFor("the list", () -> {
            // The latest dialog may not be a chooser, in which case it has no search field.
            View search = ShadowDialog.getLatestDialog().findViewById(R.id.inputSearch);
            return search != null && search.getVisibility() == View.VISIBLE;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Searches the chooser for the name and taps its row. */
    private static void pickFromList(String name) throws Exception {
        Dialog list = waitForList();
        ((EditText) list.findViewById(R.id.inputSearch)).setText(name);
        final ListView rows = (ListView) list.findViewById(R.id.dialog_list_view_friends);
        // The match and the footer make two rows; a count of 2 means the filter has applied.
        AppTesting.waitFor("the search", () -> rows.getCount() == 2); // the row and the footer
        assertEquals(name, rows.getItemAtPosition(0));
        shadowOf(rows).performItemClick(0);
    }

    /** Opens the country picker from the given field and taps the country. */
    private static void pickCountry(FragmentActivity activity, int field, String country) {
        activity.findViewById(field).performClick();
        // Idling lets the picker fragment commit before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup picker = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER").getView();
        ((EditText) picker.getChildAt(0)).setText(country);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) picker.getChildAt(1)).performItemClick(0);
    }

    /** Takes a photo through the button's "take photo" choice, with a camera that returns a picture. */
    private static void takePhoto(Activity activity, int button) {
        activity.findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_image).performClick();
        // The camera request is taken from the for-result record, whose intent carries the output
        // URI.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] bytes = jpeg.toByteArray();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(bytes));
        // Null data leaves the activity to read the photo from the output URI registered above.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The device's geocoder, here finding every address in Reykjavik. */
    @Implements(Geocoder.class)
    public static class KnownAddress {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Every name, whatever maxResults is, gives one address at 64.1466, -21.9426.
            Address address = new Address(Locale.UK);
            address.setLatitude(64.1466);
            address.setLongitude(-21.9426);
            return Collections.singletonList(address);
        }
    }
}

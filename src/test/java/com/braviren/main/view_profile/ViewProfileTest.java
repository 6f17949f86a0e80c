/*
 * Tests of the profile other students see: ViewProfile, reached by tapping the header of the
 * student's story in ViewStory, and ViewProfileNotificationActivity as notifications open it.
 * Fixtures from StoryFixtures and Notifications create students, posts and the signed-in state.
 * The tests check the profile's fields, the map and photo taps, and the connect button for no
 * request, a sent one, one without a state yet, and an approved one. Requests are checked as
 * ContactRequestsRecord rows and as contact_request pushes in the backend's outbox. Several waits
 * use the window's FLAG_NOT_TOUCHABLE being cleared as the point where the request state has
 * loaded.
 */
package com.braviren.main.view_profile;

import static com.braviren.main.registered_user.notifications_stack.Notifications.connected;
import static com.braviren.main.viewing_story.StoryFixtures.loggedIn;
import static com.braviren.main.viewing_story.StoryFixtures.richPost;
import static com.braviren.main.viewing_story.StoryFixtures.storyOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.notifications_stack.NotificationActivityFragment;
import com.braviren.main.registered_user.notifications_stack.Notifications;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.utilities.ImageZoomFriends;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewProfileTest {

    @Test
    public void theProfileShowsTheStudent() throws Exception {
        ParseObject college = new ParseObject("Colleges");
        // The nanoTime suffix keeps the college name unique; the course refers to it by that name.
        college.put("name", "Harbour College " + System.nanoTime());
        college.put("status", true);
        college.put("studentsStatus", true);
        college.save();
        ParseObject course = new ParseObject("Courses");
        course.put("college", college.getString("name"));
        course.put("course", "Marine Biology");
        course.put("status", true);
        course.save();
        ParseUser owner = AppTesting.signUpStudent("Ola", "Profile", "Norway", 2, 21, "secret1");
        owner.put("college", college);
        owner.put("course", course);
        owner.save();
        // Answers the first Question, so the profile should list exactly one Q row and one A row.
        answer(owner, "The harbour");
        // This post's location is what the map popup's marker must show, 60.39 and 5.32.
        richPost(owner, "<p dir=\"ltr\">At the harbour</p>\n", new ParseGeoPoint(60.39, 5.32));
        AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        loggedIn(true);

        final ViewProfile profile = profileFromStory(owner);
        final TextView details = (TextView) profile.findViewById(R.id.pOtherDetails);
        AppTesting.waitFor("the course and college", () -> details.getText().toString().contains("Marine Biology"));
        assertEquals("Ola Profile", text(profile, R.id.pFirstName));
        assertEquals("21 \u2022 Norway \nI'm currently studying Marine Biology at " + college.getString("name"), details.getText().toString());
        // One reader comes from the story being opened in profileFromStory, which waits for the
        // read to be counted.
        AppTesting.waitFor("the counts", () -> text(profile, R.id.pFollowersAndReaders).equals("0 favourites \u2022 1 readers"));
        final ViewGroup answers = (ViewGroup) profile.findViewById(R.id.questionAnswerChildLayout);
        AppTesting.waitFor("the answers", () -> answers.getChildCount() == 2);
        // The question text is read from the same first Question that answer used.
        assertEquals("Q: " + ParseQuery.getQuery("Question").getFirst().getString("question"), ((TextView) answers.getChildAt(0)).getText().toString().trim());
        assertEquals("A: The harbour", ((TextView) answers.getChildAt(1)).getText().toString().trim());

        AppTesting.waitFor("the last location's map", () -> profile.findViewById(R.id.cStaticMap).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.cStaticMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The map opens inside a DialogFragment tagged "fragment_dialog", and its map fragment
        // sits under map_popup.
        assertTrue(((DialogFragment) profile.getFragmentManager().findFragmentByTag("fragment_dialog")).getDialog().isShowing());
        GoogleMap map = ((MapFragment) profile.getFragmentManager().findFragmentById(R.id.map_popup)).getMap();
        assertEquals(60.39, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(5.32, map.getMarkers().get(0).getPosition().longitude, 1e-9);

        profile.findViewById(R.id.profileImgOnProfile).performClick();
        Intent zoom = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageZoomFriends.class.getName(), zoom.getComponent().getClassName());
        assertEquals(owner.getParseFile("profilePhoto").getUrl(), zoom.getStringExtra("imageUrl"));
    }

    @Test
    public void connectSendsTheRequestOnce() throws Exception {
        ParseUser owner = connected("Cora", "Connect", "+4712345678");
        // Stores the owner's id on this device's installation before the viewer is connected.
        ParseInstallation device = ParseInstallation.getCurrentInstallation();
        device.put("userId", owner.getObjectId());
        device.save();
        ParseUser viewer = connected("Vic", "Viewer", "+3412345678");
        loggedIn(true);

        ViewProfile profile = profileFromStory(owner);
        final Button connect = (Button) profile.findViewById(R.id.connection_request_button);
        // The button becomes enabled once the request's state has loaded.
        AppTesting.waitFor("the request's state", () -> connect.isEnabled());
        assertEquals(View.VISIBLE, connect.getVisibility());
        connect.performClick();
        AppTesting.waitFor("the request sent", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Connection request sent successfully!", dialogMessage());
        // After a successful send the button is disabled.
        assertFalse(connect.isEnabled());
        final ParseQuery<ParseObject> requests = ParseQuery.getQuery("ContactRequestsRecord")
                .whereEqualTo("senderId", viewer.getObjectId()).whereEqualTo("receiverId", owner.getObjectId());
        // Waits for exactly one record from viewer to owner whose "states" is "sent".
        AppTesting.waitFor("the record sent", () -> requests.count() == 1 && "sent".equals(requests.find().get(0).getString("states")));
        assertEquals(1, pushesFrom(viewer));

        // Opening the profile a second time must leave the button disabled and add neither a
        // record nor a push.
        ViewProfile again = profileFromStory(owner);
        final Button connectAgain = (Button) again.findViewById(R.id.connection_request_button);
        // The touchable flag is awaited instead of the button, because the button is expected to
        // stay disabled.
        AppTesting.waitFor("the request's state", () -> (again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        assertFalse(connectAgain.isEnabled());
        assertEquals(1, requests.count());
        assertEquals(1, pushesFrom(viewer));
    }

    @Test
    public void anApprovedRequestOffersToSaveTheContact() throws Exception {
        ParseUser owner = connected("Abe", "Approved", "+4798765432");
        ParseUser viewer = connected("Vic", "Viewer", "+3412345678");
        loggedIn(true);
        // The approved record exists before the profile opens, so the tap offers to save the
        // contact.
        request(viewer, owner, "approved");

        ViewProfile profile = profileFromStory(owner);
        final Button connect = (Button) profile.findViewById(R.id.connection_request_button);
        AppTesting.waitFor("the request's state", () -> connect.isEnabled());
        connect.performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are already connected with Abe Approved. Do you want to save the contact?", dialogMessage());
        // saveMobileBtn belongs to the dialog's custom view; tapping it starts a
        // SHOW_OR_CREATE_CONTACT intent with the owner's tel: number.
        save.findViewById(R.id.saveMobileBtn).performClick();
        Intent contact = shadowOf(profile).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
        assertEquals("tel:+4798765432", contact.getDataString());
        // Still one record: connecting on an approved request adds none.
        assertEquals(1, ParseQuery.getQuery("ContactRequestsRecord").whereEqualTo("senderId", viewer.getObjectId()).count());
    }

    @Test
    public void aGuestOnANewInstallOpensTheProfileFromAStory() throws Exception {
        ParseUser owner = AppTesting.signUpStudent("Gil", "Guest", "Peru", 2, 22, "secret1");
        richPost(owner, "<p dir=\"ltr\">Open day</p>\n", null);
        // Logging out leaves no current user, so the profile is opened as a guest.
        ParseUser.logOut(); // nobody has signed in on this device

        final ViewProfile profile = profileFromStory(owner);
        AppTesting.waitFor("the request's state", () -> (profile.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        assertEquals("Gil Guest", text(profile, R.id.pFirstName));
    }

    @Test
    public void aRequestWithoutStateYetThenApprovedForAStudentWithoutPhoto() throws Exception {
        ParseUser owner = connected("Nan", "Nophoto", "+4755555555");
        owner.remove("profilePhoto");
        owner.save();
        richPost(owner, "<p dir=\"ltr\">Open day</p>\n", null);
        ParseUser viewer = connected("Vic", "Viewer", "+3412345678");
        loggedIn(true);
        // The record is saved with no "states" value at all.
        request(viewer, owner, null); // as ViewProfile saves it before the cloud function sets its state

        // Both entry points, story header and notification, must pass the same checks.
        for (Activity profile : new Activity[]{profileFromStory(owner), profileFromNotifications(owner)}) {
            AppTesting.waitFor("the request's state", () -> (profile.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0
                    && text(profile, R.id.pFirstName).equals("Nan Nophoto"));
            // A request without a state keeps the button disabled.
            assertFalse(profile.findViewById(R.id.connection_request_button).isEnabled());
        }

        // Approves through NotificationActivityFragment, then waits until the record's state reads
        // "approved" before reopening both profiles.
        NotificationActivityFragment.requestApproved(owner.getObjectId(), viewer.getObjectId());
        Notifications.waitForState(viewer, owner, "approved");
        for (Activity profile : new Activity[]{profileFromStory(owner), profileFromNotifications(owner)}) {
            final Button connect = (Button) profile.findViewById(R.id.connection_request_button);
            AppTesting.waitFor("the request's state", () -> connect.isEnabled());
            connect.performClick();
            assertEquals("You are already connected with Nan Nophoto. Do you want to save the contact?", dialogMessage());
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.saveMobileBtn).performClick();
            Intent contact = shadowOf(profile).getNextStartedActivity();
            assertEquals("tel:+4755555555", contact.getDataString());
            // Reads the first DATA entry of the contact intent; it must have no photo bytes
            // because the owner has no photo.
            ContentValues photo = contact.<ContentValues>getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA).get(0);
            assertNull(photo.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));
        }
    }

    /** A connect request record from Vic Viewer, in the state given (null: none yet). */
    private static void request(ParseUser viewer, ParseUser owner, String state) throws Exception {
        // The message uses Vic Viewer's name whichever viewer is passed.
        ParseObject request = new ParseObject("ContactRequestsRecord");
        request.put("senderId", viewer.getObjectId());
        request.put("receiverId", owner.getObjectId());
        request.put("message", "Vic Viewer wishes to connect with you on WhatsApp.");
        // With a null state the "states" field is left unset rather than stored as null.
        if (state != null) {
            request.put("states", state);
        }
        request.save();
    }

    /** The profile as NotificationActivityFragment.showProfile opens it. */
    private static ViewProfileNotificationActivity profileFromNotifications(ParseUser student) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewProfileNotificationActivity.class);
        intent.putExtra("userId", student.getObjectId());
        // fromHomeScreen false opens the profile the way the notifications screen does.
        intent.putExtra("fromHomeScreen", false);
        return Robolectric.buildActivity(ViewProfileNotificationActivity.class, intent).setup().get();
    }

    /** The profile as a reader reaches it: the student's story, then its header. */
    private static ViewProfile profileFromStory(ParseUser student) throws Exception {
        ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(student)).setup().get();
        final ListView list = (ListView) story.findViewById(R.id.viewstoryListView);
        // ViewCount rows are matched by the student's pointer in userId.
        final ParseQuery<ParseObject> readers = ParseQuery.getQuery("ViewCount").whereEqualTo("userId", student);
        // Waiting for ViewCounter above zero lets the story's read be recorded before the profile
        // opens, which keeps the reader count fixed at 1.
        AppTesting.waitFor("the story's read", () -> list.getChildCount() > 0 && readers.find().get(0).getInt("ViewCounter") > 0);
        // The first list row's mainLinearlayout is the story header that opens the profile.
        list.getChildAt(0).findViewById(R.id.mainLinearlayout).performClick();
        Intent intent = shadowOf(story).getNextStartedActivity();
        assertEquals(ViewProfile.class.getName(), intent.getComponent().getClassName());
        // The profile is built from the exact intent the story started, so it receives the story's
        // extras.
        return Robolectric.buildActivity(ViewProfile.class, intent).setup().get();
    }

    /** An answer to a profile question, as YourProfileFragment saves it. */
    private static void answer(ParseUser user, String answer) throws Exception {
        // Takes the first Question the query returns, the same one theProfileShowsTheStudent
        // compares against.
        ParseObject question = ParseQuery.getQuery("Question").getFirst();
        ParseObject qa = new ParseObject("UserProfileQA");
        qa.put("user", ParseObject.createWithoutData("_User", user.getObjectId()));
        qa.put("answer", answer);
        qa.put("questionStr", question.getString("question"));
        qa.put("question", ParseObject.createWithoutData("Question", question.getObjectId()));
        qa.save();
        // The answer is saved before being added to the relation so it already has an object id.
        user.getRelation("userprofileqas").add(qa);
        user.save();
    }

    /** The connect requests' pushes the backend sent on behalf of the student. */
    private static int pushesFrom(ParseUser sender) throws Exception {
        int count = 0;
        for (String push : AppTesting.outbox("pushes.jsonl")) {
            // A push counts only if its JSON line holds both "reason":"contact_request" and this
            // sender as "postingUserId", written exactly with no spaces.
            if (push.contains("\"reason\":\"contact_request\"") && push.contains("\"postingUserId\":\"" + sender.getObjectId() + "\"")) {
                count++;
            }
        }
        return count;
    }

    /** The texts of the latest dialog's messages: the dialog's own and its custom view's. */
    private static String dialogMessage() {
        // Joins every message text found under the dialog's decor view and trims the result.
        return messages(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).trim();
    }

    private static String messages(View view) {
        // Depth-first: a view's own text is taken only if its id is R.id.message, then its
        // children's texts are appended with no separator, so an empty own message plus a custom
        // "X" yields "X".
        String text = view.getId() == R.id.message ? ((TextView) view).getText().toString() : "";
        // The instanceof test in the loop condition stops leaf views from being walked as groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += messages(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

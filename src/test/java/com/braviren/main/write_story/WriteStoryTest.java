/*
 * Robolectric tests that drive the story editor through its buttons, dialogs and post menu item,
 * then hand the resulting intent to the posting activity and check what the local backend stored:
 * the Post's HTML, photos and location, the user's post count and posts relation, the tag record
 * and the push. Every test signs up a student first, and the posts checked are that student's. The
 * helpers build the editor, press post and run the posting activity with its endless animations
 * stopped, and wait for the return to the main screen. They also fake gallery rows, camera output
 * and GPS fixes. Uploads, saves and lists answer asynchronously, so checks poll through
 * AppTesting.waitFor rather than asserting at once.
 */
package com.braviren.main.write_story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ImageChange;
import com.google.android.gms.maps.MapFragment;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/**
 * Writing and posting a story: WriteStory's editor and button pages, the map dialogs, then
 * WriteStoryAnimation's uploads and saves against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteStoryTest {

    @Test
    public void textPostWithFormattingLinkAndTag() throws Exception {
        // The friend signs up before "me", and the friend's installation is given its userId, so
        // that the tag push has a device to address; the post below is then checked as the second
        // sign-up's.
        ParseUser friend = AppTesting.signUpStudent("Tadhg", "Tagged", "Ireland", 2, 22, "secret12");
        ParseInstallation device = ParseInstallation.getCurrentInstallation();
        device.put("userId", friend.getObjectId());
        device.save();
        ParseUser me = AppTesting.signUpStudent("Wren", "Writer", "Ireland", 2, 21, "secret12");
        // This favourite is the only row the friend dialog is expected to list, as asserted by the
        // count of 1 further on.
        me.getRelation("favourites_relationship").add(friend);
        me.save();

        WriteStory ws = editorWith("Hello campus ");
        EditText text = ws.mainEditText;
        // Selecting 0 to 5 covers only "Hello", which is why the stored HTML has "<b>Hello</b>
        // campus " and not the whole sentence in bold.
        text.setSelection(0, 5);
        ws.findViewById(R.id.boldBtn).performClick();
        idle();
        text.setSelection(text.length());
        // A tap leaving only the cursor clears the bold toggle, so the link inserted at the end is
        // not wrapped in <b>.
        text.performClick();
        ws.findViewById(R.id.linkBtn).performClick();
        Dialog link = ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.dialog_edit_Text)).setText("http://example.com/a");
        link.findViewById(R.id.dialog_button).performClick();
        idle();
        // The friend, location, trip and picture buttons are reached only after moving to the
        // second button page.
        ws.findViewById(R.id.arrowRight).performClick();
        ws.findViewById(R.id.friendBtn).performClick();
        final ListView favourites = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view_friends);
        // The favourites load asynchronously, so the adapter is polled until its single row
        // arrives.
        AppTesting.waitFor("the favourites", () -> favourites.getAdapter().getCount() == 1);
        assertEquals("Tadhg Tagged", favourites.getAdapter().getItem(0));
        favourites.performItemClick(null, 0, 0);
        idle();

        // The intent back to the main screen carries the refreshed Student, whose post count has
        // gone from 0 to 1.
        Intent back = finishPosting(post(ws));
        assertEquals(1, ((Student) back.getParcelableExtra("studentObject")).getPostCount());
        ParseObject story = onlyPostOf(me);
        String html = story.getString("htmlContent");
        assertTrue(html, html.contains("<p><b>Hello</b> campus <a href=\"http://example.com/a\" class=\"link\"><span style=\"color:#0033CC;\">http://example.com/a</span></a>"));
        assertTrue(html, html.contains("<a href=\"braviren://viewstudent/" + friend.getObjectId()
                + "\" class=\"favourite\" data=\"" + friend.getObjectId() + "\"><span style=\"color:#009A49;\">Tadhg Tagged</span></a>"));
        assertEquals(8, story.getInt("type"));
        // No place was added, so the story keeps no geo point.
        assertNull(story.getParseGeoPoint("location"));
        assertEquals(1, ParseQuery.getQuery("_User").get(me.getObjectId()).getInt("postCount"));
        assertEquals(1, me.getRelation("posts").getQuery().count());
        // The tag record and the push are written after the post is saved, so both are awaited
        // instead of checked at once.
        AppTesting.waitFor("the tag record", () -> ParseQuery.getQuery("ContactRequestsRecord")
                .whereEqualTo("senderId", me.getObjectId()).whereEqualTo("receiverId", friend.getObjectId())
                .whereEqualTo("message", "Wren Writer just tagged you in their Story.").count() == 1);
        AppTesting.waitFor("the tag push", () -> String.join("\n", AppTesting.outbox("pushes.jsonl"))
                .contains("\"postId\":\"" + story.getObjectId() + "\""));

        // Your Story and other students read it through the same cloud function
        ParseUser.logOut();
        // Logging out first makes the cloud function answer a caller who is not the author.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", me.getObjectId());
        // The answer is a list of lists, and the story is expected as the first item of the first
        // list.
        List<List<ParseObject>> read = ParseCloud.callFunction("studentsPosts", params);
        assertEquals(story.getObjectId(), read.get(0).get(0).getObjectId());
    }

    @Test
    public void photoPostFromGalleryAndCamera() throws Exception {
        ParseUser me = AppTesting.signUpStudent("Pia", "Pictures", "Spain", 2, 20, "secret12");
        WriteStory ws = editorWith("Our library");

        // The photo is a real media store row with a JPEG on disk, so the editor can resolve the
        // picked URI to a file it can decode.
        Uri picked = galleryPhoto(ws, 0xFF3366CC);
        Intent pick = askForPhoto(ws, R.id.select_photo_image);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result reaches onActivityResult as it would from the gallery, with the picked URI as
        // its data.
        shadowOf(ws).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(waitForUploads(ws, 1));

        Intent capture = askForPhoto(ws, R.id.take_photo_image);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is expected to write to the URI the editor put in EXTRA_OUTPUT; registering a
        // stream for it stands in for that write.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        final byte[] taken = jpeg(0xFFCC6633);
        shadowOf(ws.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(taken));
        // Null result data is the case where the camera answers only through the output URI.
        shadowOf(ws).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(waitForUploads(ws, 2));

        // a camera app that also answers with the photo's URI
        Intent captureAgain = askForPhoto(ws, R.id.take_photo_image);
        final Uri outputAgain = captureAgain.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        final byte[] takenAgain = jpeg(0xFF66CC33);
        shadowOf(ws.getContentResolver()).registerInputStreamSupplier(outputAgain, () -> new ByteArrayInputStream(takenAgain));
        shadowOf(ws).receiveResult(captureAgain, Activity.RESULT_OK, new Intent().setData(outputAgain));
        assertTrue(waitForUploads(ws, 3));

        finishPosting(post(ws));
        ParseObject story = onlyPostOf(me);
        List<ParseFile> photos = story.getList("photos");
        // Each of the three photos, two taken and one picked, becomes a file in "photos", in the
        // order they were added.
        assertEquals(3, photos.size());
        String html = story.getString("htmlContent");
        for (int i = 0; i < 3; i++) {
            String url = photos.get(i).getUrl();
            assertTrue(html, html.contains("<a class=\"image_normal\"><img src=\"" + url + "\"></a>"));
        }
        // The single "photo" field takes the first of the list.
        assertEquals(photos.get(0).getUrl(), story.getParseFile("photo").getUrl());
        assertEquals(1, ParseQuery.getQuery("_User").get(me.getObjectId()).getInt("postCount"));

        // a photo taken off the gallery before its pick came back: its empty row ends nothing
        Uri gone = galleryPhoto(ws, 0xFF999999);
        // Deleting the row means the query on this URI finds no row when the result arrives.
        ws.getContentResolver().delete(gone, null, null);
        shadowOf(ws).receiveResult(askForPhoto(ws, R.id.select_photo_image), Activity.RESULT_OK, new Intent().setData(gone));
        assertFalse(ws.isFinishing());
    }

    @Test
    public void locationPostFromMyLocation() throws Exception {
        ParseUser me = AppTesting.signUpStudent("Lior", "Located", "Israel", 2, 23, "secret12");
        WriteStory ws = editorWith("Where we study");
        // The "my location" button reads the last known GPS fix, so it must be set before the
        // dialog uses it.
        putMeAt(ws, 53.3438, -6.2546);

        ws.findViewById(R.id.arrowRight).performClick();
        ws.findViewById(R.id.locationBtn).performClick();
        idle();
        Dialog search = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.myLocation).performClick();
        // One marker and a camera centred on 53.3438 show the map moved to the fix.
        MapFragment map = (MapFragment) ws.getFragmentManager().findFragmentById(R.id.map_view);
        assertEquals(1, map.getMap().getMarkers().size());
        assertEquals(53.3438, map.getMap().getCameraPosition().target.latitude, 1e-9);
        search.findViewById(R.id.addLocationBtn).performClick();
        // The place enters the text as an ImageChange span, so one such span means it was added.
        waitForSpans(ws, 1);

        finishPosting(post(ws));
        ParseObject story = onlyPostOf(me);
        ParseGeoPoint where = story.getParseGeoPoint("location");
        assertEquals(53.3438, where.getLatitude(), 1e-9);
        assertEquals(-6.2546, where.getLongitude(), 1e-9);
        assertEquals(1, story.getList("locations").size());
        String html = story.getString("htmlContent");
        // The map image is uploaded as photos[0], and the HTML points its img at that file's URL
        // with "lat,lng" in its data attribute.
        String map0 = story.<ParseFile>getList("photos").get(0).getUrl();
        assertTrue(html, html.contains("<a class=\"location_map\" data=\"53.3438,-6.2546\"><img src=\"" + map0 + "\"></a>"));
    }

    @Test
    public void formattingGivesTheHtmlAndAnEmptyStoryIsRefused() throws Exception {
        AppTesting.signUpStudent("Fia", "Format", "Norway", 1, 19, "secret12");
        // Text of only spaces counts as no story: the toast appears and no activity is started.
        WriteStory ws = editorWith("   ");
        EditText text = ws.mainEditText;

        ws.onOptionsItemSelected(postItem(ws));
        assertEquals("No story to post!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ws).getNextStartedActivity());

        text.setText("one two three ");
        // Ranges 0 to 3, 4 to 7 and 8 to 13 are "one", "two" and "three" in "one two three ".
        text.setSelection(0, 3);
        ws.findViewById(R.id.italicBtn).performClick();
        idle();
        text.setSelection(4, 7);
        ws.findViewById(R.id.underLineBtn).performClick();
        idle();
        text.setSelection(8, 13);
        ws.findViewById(R.id.boldBtn).performClick();
        idle();
        // Pressing bold twice over the same range removes it, which is why "three" is plain in the
        // expected HTML.
        text.setSelection(8, 13);
        ws.findViewById(R.id.boldBtn).performClick(); // a second press takes bold off again
        idle();
        // with bold on and only a cursor, what is typed next is bold
        text.setSelection(text.length());
        text.performClick(); // a tap that leaves only the cursor turns every toggle off
        ws.findViewById(R.id.boldBtn).performClick();
        // Text typed after bold is switched on with only a cursor is bold, giving "<b>loud</b>" at
        // the end.
        text.getText().insert(text.length(), "loud");
        idle();

        ws.onOptionsItemSelected(postItem(ws));
        Intent toPosting = shadowOf(ws).getNextStartedActivity();
        assertEquals("<p><i>one</i> <u>two</u> three <b>loud</b></p>\n", toPosting.getStringExtra("webText"));
        // With no elements added, the extra holds the string "null".
        assertEquals("null", toPosting.getStringExtra("listOfElements"));
        // Without a place the editor sends -10000; the default here is 0, so a passing check
        // proves the extra was set.
        assertEquals(-10000, toPosting.getDoubleExtra("latitude", 0), 0);

        // a link over "two", selected from its end back to its start
        text.setSelection(7, 4);
        ws.findViewById(R.id.linkBtn).performClick();
        Dialog link = ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.dialog_edit_Text)).setText("http://example.com/b");
        link.findViewById(R.id.dialog_button).performClick();
        idle();
        ws.onOptionsItemSelected(postItem(ws));
        String linked = shadowOf(ws).getNextStartedActivity().getStringExtra("webText");
        // The anchor replaces the selected word: the HTML holds the link and no longer holds
        // "two".
        assertTrue(linked, linked.contains("<a href=\"http://example.com/b\">") && !linked.contains("two"));
    }

    @Test
    public void tripMarkerGoesFromTheFirstPointToTheSecond() throws Exception {
        AppTesting.signUpStudent("Tove", "Traveller", "Sweden", 3, 25, "secret12");
        WriteStory ws = editorWith("Off to Lund");

        ws.findViewById(R.id.arrowRight).performClick();
        ws.findViewById(R.id.tripBtn).performClick();
        idle();
        Dialog trip = ShadowDialog.getLatestDialog();
        // The fix is changed between the two buttons so that "from" takes 59.3293,18.0686 and "to"
        // takes 55.7047,13.191.
        putMeAt(ws, 59.3293, 18.0686);
        trip.findViewById(R.id.myLocation).performClick();
        putMeAt(ws, 55.7047, 13.191);
        trip.findViewById(R.id.my_to_location).performClick();
        trip.findViewById(R.id.saveTrip).performClick();
        waitForSpans(ws, 1);

        ws.onOptionsItemSelected(postItem(ws));
        // The trip's HTML is sent in "listOfElements", its data attribute holding both points as
        // "from:lat,lng&to:lat,lng".
        String html = shadowOf(ws).getNextStartedActivity().getStringExtra("listOfElements");
        assertTrue(html, html.contains("<a class=\"trip_map\" data=\"from:59.3293,18.0686&to:55.7047,13.191\"><img src=\"http://maps.google.com/"));
        // listOfArrays is static on WriteStory; entry 0 holds this trip's points, the start at
        // index 0 and the end at index 1.
        JSONArray points = WriteStory.listOfArrays.get(0);
        assertEquals(59.3293, ((ParseGeoPoint) points.get(0)).getLatitude(), 1e-9);
        assertEquals(13.191, ((ParseGeoPoint) points.get(1)).getLongitude(), 1e-9);
    }

    @Test
    public void aFailedSaveOrUploadEndsInTheMessage() throws Exception {
        ParseUser me = AppTesting.signUpStudent("Finn", "Failed", "Finland", 2, 24, "secret12");
        WriteStory ws = editorWith("Lost words");
        // Ending the session makes the backend refuse the save, which leads to the first failure
        // message.
        AppTesting.endSession(me);

        WriteStoryAnimation posting = post(ws);
        assertEquals("We are having issues posting your story. Please try again after sometime!", messageShown());
        assertNull(shadowOf(posting).getNextStartedActivity());

        // a photo whose upload fails
        ShadowDialog.getLatestDialog().dismiss();
        ws.mainEditText.setSelection(ws.mainEditText.length());
        Uri picked = galleryPhoto(ws, 0xFF339966);
        shadowOf(ws).receiveResult(askForPhoto(ws, R.id.select_photo_image), Activity.RESULT_OK, new Intent().setData(picked));
        // A failed upload leaves the span without an http URL, so waitForUploads answers false.
        assertFalse(waitForUploads(ws, 1));
        assertEquals("Please try again later", messageShown());
        ShadowDialog.getLatestDialog().dismiss();
        // A story still holding a failed photo ends in a different message from a refused save.
        WriteStoryAnimation again = post(ws);
        assertEquals("We are having issues posting your story. Check your internet settings and please try again!",
                messageShown());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    // --- the screens as a user drives them

    /** The editor as every way in opens it (no extras), the story begun and the cursor after it. */
    private static WriteStory editorWith(String story) {
        // setup runs create through resume, with an intent holding no extras.
        WriteStory ws = Robolectric.buildActivity(WriteStory.class, new Intent()).setup().get();
        ws.mainEditText.setText(story);
        // With the cursor after the text, later spans and insertions land after the story.
        ws.mainEditText.setSelection(story.length());
        return ws;
    }

    private static WriteStoryAnimation post(WriteStory ws) {
        ws.onOptionsItemSelected(postItem(ws));
        Intent toPosting = shadowOf(ws).getNextStartedActivity();
        assertEquals(WriteStoryAnimation.class.getName(), toPosting.getComponent().getClassName());
        // Only create is run here, so the animations can be cleared before start and resume would
        // run them.
        ActivityController<WriteStoryAnimation> controller = Robolectric.buildActivity(WriteStoryAnimation.class, toPosting).create();
        // Its posting animations repeat for ever, which the looper would run for ever: stopped here.
        WriteStoryAnimation posting = controller.get();
        posting.findViewById(R.id.posting_story_image).clearAnimation();
        posting.findViewById(R.id.gif1).setVisibility(View.GONE);
        controller.start().postCreate(null).resume().visible();
        // Main-looper tasks due within three seconds are run before the posting activity is handed
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return posting;
    }

    private static Intent finishPosting(final WriteStoryAnimation posting) throws Exception {
        // Peeking waits without taking the intent, so the next call can still take and check it.
        AppTesting.waitFor("the main screen", () -> shadowOf(posting).peekNextStartedActivity() != null);
        Intent back = shadowOf(posting).getNextStartedActivity();
        assertEquals(BraviRenMainTabbed.class.getName(), back.getComponent().getClassName());
        assertTrue(posting.isFinishing());
        return back;
    }

    /** The text of the dialog that posting ended in. */
    private static String messageShown() throws Exception {
        AppTesting.waitFor("a message", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static android.view.MenuItem postItem(WriteStory ws) {
        // The post action lives in the toolbar's menu, not in an options menu.
        return ((Toolbar) ws.findViewById(R.id.toolbar)).getMenu().findItem(R.id.write_story_string);
    }

    /** Opens "Attach Image" on the second button page and picks one way; returns what it asks Android for. */
    private static Intent askForPhoto(WriteStory ws, int way) {
        ws.findViewById(R.id.arrowRight).performClick();
        ws.findViewById(R.id.pictureBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
        // A start for result is also recorded as a plain start; taking it here keeps post() from
        // finding the photo intent instead of the posting one.
        shadowOf(ws).getNextStartedActivity();
        return shadowOf(ws).getNextStartedActivityForResult().intent;
    }

    /** Waits until the photos' uploads have answered; true when every one has its file's URL. */
    private static boolean waitForUploads(final WriteStory ws, final int images) throws Exception {
        // Spans must exist first, since an empty span list would pass the "waitingForData" wait at
        // once.
        waitForSpans(ws, images);
        AppTesting.waitFor("the uploads", () -> {
            for (ImageChange image : ws.mainEditText.getText().getSpans(0, ws.mainEditText.length(), ImageChange.class)) {
                if ("waitingForData".equals(image.getSource())) return false;
            }
            return true;
        });
        for (ImageChange image : ws.mainEditText.getText().getSpans(0, ws.mainEditText.length(), ImageChange.class)) {
            if (image.getSource() == null || !image.getSource().startsWith("http://")) return false;
        }
        return true;
    }

    private static void waitForSpans(final WriteStory ws, final int images) throws Exception {
        AppTesting.waitFor("the images in the text", () ->
                ws.mainEditText.getText().getSpans(0, ws.mainEditText.length(), ImageChange.class).length == images);
    }

    private static void putMeAt(Activity activity, double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time, so the location code sees a recent fix.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // --- data

    private static ParseObject onlyPostOf(ParseUser user) throws Exception {
        // Each test expects exactly one Post for its user; more or none fails here.
        List<ParseObject> posts = ParseQuery.getQuery("Post").whereEqualTo("user", user).find();
        assertEquals(1, posts.size());
        return posts.get(0);
    }

    /** A photo in the device's gallery: a media store row and its file. */
    private static Uri galleryPhoto(Activity activity, int colour) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "campus.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        // The media store gives the row a DATA path, and the JPEG must be written there for the
        // row to have a file.
        try (Cursor file = activity.getContentResolver().query(photo, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            file.moveToFirst();
            path = file.getString(0);
        }
        // The parent folders may not exist yet, and writing the file would fail without them.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(jpeg(colour));
        }
        return photo;
    }

    private static byte[] jpeg(int colour) {
        // Each photo is a 40 by 30 bitmap filled with one colour, so different colours give
        // different JPEG bytes.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

}

package com.braviren.main.viewing_story;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.braviren.objects.post.Post;
import com.braviren.objects.student.Student;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Stories as the app saves them, the story screen as a browse row opens it, and the touches the
 * story's views answer to.
 */
public final class StoryFixtures {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private StoryFixtures() {
    }

    /** An image of a story, uploaded as WriteStoryAnimation uploads each one. */
    public static ParseFile photo() throws ParseException {
        // The smallest image that still compresses to real JPEG bytes; the solid fill keeps it the
        // same on every run.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ParseFile file = new ParseFile(jpeg.toByteArray());
        // Saved before it is returned, so its URL exists by the time a post or its HTML refers to
        // it.
        file.save();
        return file;
    }

    /** A story as WriteStoryAnimation saves it: its HTML, its images, its location and its owner. */
    public static ParseObject richPost(ParseUser owner, String html, ParseGeoPoint location, ParseFile... photos)
            throws ParseException {
        ParseObject post = new ParseObject("Post");
        // A story without a location leaves the key unset rather than storing null.
        if (location != null) {
            post.put("location", location);
        }
        post.put("htmlContent", html);
        post.put("type", Post.PostType.HTML.getPostVal());
        post.put("user", ParseObject.createWithoutData("_User", owner.getObjectId()));
        // The list is always stored, empty when there are no photos; "photo" holds the first one
        // only when there is one.
        post.put("photos", Arrays.asList(photos));
        if (photos.length > 0) {
            post.put("photo", photos[0]);
        }
        post.save();
        return post;
    }

    /** A post of the app's older question and answer stories (no HTML). */
    public static ParseObject questionPost(ParseUser owner, String question, String answer) throws ParseException {
        ParseObject post = new ParseObject("Post");
        post.put("type", Post.PostType.QA.getPostVal());
        post.put("question", question);
        post.put("answer", answer);
        post.put("user", ParseObject.createWithoutData("_User", owner.getObjectId()));
        post.save();
        return post;
    }

    /** A paragraph of a story holding a map, as WriteStory wraps the map's image. */
    public static String mapParagraph(String htmlClass, String data) {
        // htmlClass picks the kind of map and data holds its points, for example "location_map"
        // with "51.5,-0.12" or "trip_map" with "from:51.4,-0.07&to:50.8,-0.13".
        return "<p><a class=\"" + htmlClass + "\" data=\"" + data
                + "\"><img src=\"http://maps.google.com/maps/api/staticmap?sensor=false\"></a></p>\n";
    }

    /** ViewStory as a browse row starts it: the row's student, built from their _User. */
    public static Intent storyOf(ParseUser user) {
        Student student = new Student();
        student.setStudentId(user.getObjectId());
        student.setFirstName(user.getString("firstName"));
        student.setLastName(user.getString("lastName"));
        student.setCreatedAt(user.getCreatedAt());
        student.setDateOfBirth(user.getDate("dateOfBirth"));
        student.setEmail(user.getEmail());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewStory.class);
        // The value is passed exactly as it stands.
        intent.putExtra("Button", "notbrowseStoriesButton");
        intent.putExtra("studentObject", student);
        return intent;
    }

    /** The preference the main screen sets on log-in and the settings clear on log-out. */
    public static void loggedIn(boolean loggedIn) {
        // commit rather than apply, so the value is written before the activity built next reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("LoggedIn", loggedIn).commit();
    }

    /** A finger held on the view until it counts as a long press. */
    public static void longPress(View view) {
        // Touches at (2, 2), just inside the view's top left corner.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        // One second of main-looper time passes with the finger down, past the long-press timeout,
        // so the long press fires before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The lift keeps the down time of the press, so both events belong to one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger lifted on the first character of the text. */
    public static void tapFirstCharacter(TextView view) {
        long now = SystemClock.uptimeMillis();
        // Only the lift is sent, with no down before it; the text is expected to open its link on
        // the lift alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                view.getTotalPaddingLeft() + 2, view.getTotalPaddingTop() + 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

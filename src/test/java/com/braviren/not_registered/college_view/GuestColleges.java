package com.braviren.not_registered.college_view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.braviren.AppTesting;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;

/** What the guest screens' tests share: colleges as the Colleges class holds them, their students, a tap on a list row. */
public final class GuestColleges {

    /**
     * Static helpers only; never instantiated.
     */
    private GuestColleges() {
    }

    /** A college with every field its page shows; status false leaves it out of the lists. */
    public static ParseObject college(String name, boolean active) throws Exception {
        InputStream png = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.no_image);
        // The college's image is the app's no_image drawable, saved before the college that refers
        // to it.
        ParseFile imageFile = new ParseFile("college.png", png.readAllBytes());
        imageFile.save();
        ParseObject college = new ParseObject("Colleges");
        college.put("name", name);
        college.put("status", active);
        college.put("studentsStatus", true);
        college.put("phone", "+44 1865 270000");
        college.put("email", "office@college.example.com");
        college.put("website", "www.college.example.com");
        college.put("address", "1 College Road, Oxford");
        // Latitude and longitude of the address above.
        college.put("location", new ParseGeoPoint(51.754, -1.254));
        college.put("imageFile", imageFile);
        college.save();
        return college;
    }

    /** A signed-up student of the college, left as the current user. */
    public static ParseUser student(String firstName, String lastName, ParseObject college) throws Exception {
        // The password is the one tests use to log the student back in; the country is "Country "
        // plus the last name, as the rows' checks expect.
        ParseUser student = AppTesting.signUpStudent(firstName, lastName, "Country " + lastName, 2, 21, "secret12");
        student.put("college", college);
        student.save();
        return student;
    }

    /** A student without a birth date, as a sign-up that skipped it leaves them. */
    public static ParseUser undated(ParseUser student) throws Exception {
        // Removed, so the field is absent rather than null.
        student.remove("dateOfBirth");
        student.save();
        return student;
    }

    /**
     * As with no network: the Parse SDK's calls go to a closed port and fail at once (retries
     * without delay), until the returned Runnable is run.
     */
    public static Runnable offline() throws Exception {
        final Class<?> command = Class.forName("com.parse.ParseRESTCommand");
        final Class<?> request = Class.forName("com.parse.ParseRequest");
        // The old values are kept for the returned Runnable to put back.
        final URL server = ReflectionHelpers.getStaticField(command, "server");
        final long delay = ReflectionHelpers.<Long>getStaticField(request, "defaultInitialRetryDelay");
        // Port 9 on this machine, where nothing is expected to listen, so connections are refused
        // at once.
        ReflectionHelpers.setStaticField(command, "server", new URL("http://127.0.0.1:9/parse/"));
        // A 1 ms retry delay, so the retries are used up quickly and the call fails soon.
        ReflectionHelpers.setStaticField(request, "defaultInitialRetryDelay", 1L);
        return () -> {
            ReflectionHelpers.setStaticField(command, "server", server);
            ReflectionHelpers.setStaticField(request, "defaultInitialRetryDelay", delay);
        };
    }

    /** Lets the main looper run for a while, e.g. until calls that fail at once have failed. */
    public static void idleFor(long millis) throws Exception {
        // Real time, not the looper's clock: the calls run on background threads and post back to
        // the main looper.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep leaves the background threads time to post their results.
            Thread.sleep(50);
        }
    }

    /** A finger's tap on the row at this adapter position, which must be laid out. */
    public static void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The centre of the row, in the list's coordinates, since getLeft and getTop are relative
        // to the parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up 10 ms apart at one point make a tap, not a long press or a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the looper so the click the tap sets off runs now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

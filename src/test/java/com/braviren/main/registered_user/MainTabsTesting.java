package com.braviren.main.registered_user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.objects.post.Post;
import com.braviren.objects.student.Student;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Fixtures of the signed-in tabs' tests: students with stories, colleges, and the main screen
 * started as the splash screen starts it.
 */
public final class MainTabsTesting {

    /**
     * Every student made by student() gets this password; logging one in again needs it.
     */
    public static final String PASSWORD = "secret123";

    private MainTabsTesting() {
    }

    /** A short word no other test's rows hold. */
    public static String unique(String prefix) {
        // The dashes are dropped and 10 hex digits are kept, so unique("Tabs") is 14 characters
        // long.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /**
     * A student as sign-up leaves one (then logged in), with the college and featured rating the
     * server gives, and as many stories as WriteStoryAnimation would have posted.
     */
    public static ParseUser student(String first, String last, String country, int status, int age,
                                    ParseObject college, int featuredRating, int posts) throws Exception {
        ParseUser user = AppTesting.signUpStudent(first, last, country, status, age, PASSWORD);
        // A null college and a rating of 0 leave those fields unset, as sign-up leaves them; the
        // user is saved once for both.
        if (college != null) {
            user.put("college", college);
        }
        if (featuredRating > 0) {
            user.put("featuredRating", featuredRating);
        }
        user.save();
        // Stories are numbered from 1; 0 posts makes none.
        for (int i = 1; i <= posts; i++) {
            post(user, "<p>Story " + i + " of " + first + "</p>");
        }
        return user;
    }

    /** A story as WriteStoryAnimation saves it. */
    public static ParseObject post(ParseUser user, String html) throws Exception {
        ParseObject post = new ParseObject("Post");
        post.put("htmlContent", html);
        post.put("type", Post.PostType.HTML.getPostVal());
        // The author is stored as a pointer to the _User row by id, not as the user object itself.
        post.put("user", ParseObject.createWithoutData("_User", user.getObjectId()));
        post.save();
        return post;
    }

    /** A college that takes students, with the details its pages show. */
    public static ParseObject college(String name, double latitude, double longitude) throws Exception {
        ParseObject college = new ParseObject("Colleges");
        college.put("name", name);
        college.put("email", "office@college.example");
        college.put("phone", "0123 456789");
        college.put("website", "www.college.example");
        college.put("address", "1 College Road");
        college.put("location", new ParseGeoPoint(latitude, longitude));
        // Both flags must be true for the college to take students.
        college.put("status", true);
        college.put("studentsStatus", true);
        college.save();
        return college;
    }

    /** The main screen with the current user's Student, as SplashScreenActivity starts it. */
    public static BraviRenMainTabbed startMain() throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        // postCount is read from the server row; getNumber gives null for a missing field, so a
        // row without it throws here.
        user.fetch();
        Student s = new Student();
        s.setPostCount(user.getNumber("postCount").intValue());
        // getInt gives 0 for a missing rating, so unrated students start at 0.
        s.setFeaturedRating(user.getInt("featuredRating"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BraviRenMainTabbed.class);
        i.putExtra("studentObject", s);
        return Robolectric.buildActivity(BraviRenMainTabbed.class, i).setup().get();
    }

    public static void selectTab(BraviRenMainTabbed activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // Runs the work the tab change posted, so the toolbar and menu match the new tab on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An item of the options menu the toolbar shows now. */
    public static MenuItem menuItem(BraviRenMainTabbed activity, int id) {
        // The menu is rebuilt for the current tab before lookup; the result is null when that
        // tab's menu has no such item.
        activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks an item of the options menu the toolbar shows now, as a tap on it does. */
    public static boolean pick(BraviRenMainTabbed activity, int id) {
        // The action runs only when the item is there.
        boolean picked = menuItem(activity, id) != null
                && ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return picked;
    }

    /** The text of a QustomDialogBuilder dialog's title. */
    public static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** Drags a finger slowly up over the view, from near its bottom to near its top. */
    public static void dragUp(View view) {
        // A 5 px inset keeps the first and last touch inside the view.
        drag(view, view.getHeight() - 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pulls the layout down from its top, as to refresh it, and ends the spinner's animation as the
     * frame drawing its end would (nothing is drawn here).
     */
    public static void pullDown(ViewGroup view) throws Exception {
        drag(view, 5, view.getHeight() - 5);
        // onAnimationEnd is protected in View, so it is reached by reflection.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getAnimation() != null) {
                onAnimationEnd.invoke(view.getChildAt(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A slow drag in ten steps, held still at its end so that lifting the finger flings nothing. */
    private static void drag(View view, float from, float to) {
        // Moves come 50 ms apart (t+50 to t+500), e.g. a drag from 5 to 395 goes in 39 px steps;
        // the last move repeats the end point at t+1000, so the speed at lift is zero.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 50, MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** Taps the middle of a child (a row) of the parent. */
    public static void tap(View parent, View child) {
        long t = SystemClock.uptimeMillis();
        // The coordinates are in the parent's space: the middle of the child's bounds.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lifting 50 ms after the down keeps this a tap rather than a long press.
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

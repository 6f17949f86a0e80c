package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zentalia.braviren.R;

import java.io.OutputStream;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a user does on the sign-up and log-in screens, step by step, for the tests. */
public final class Screens {

    private Screens() {
    }

    /** The activity that {@code from} started last, built from that intent as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Built from the started intent so the new activity gets the extras that were actually
        // sent.
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    /** The intent of the activity that {@code from} started last, which must be {@code expected}. */
    public static Intent started(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call for
        // the same start gets null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The log-in tab of the signed-out home. */
    public static LoginFragment loginTab(HomeActivityTabbed home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginFragment) {
                return (LoginFragment) fragment;
            }
        }
        throw new AssertionError("no log-in tab");
    }

    /** The app's dialog on screen. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // Fails with a ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) dialog;
    }

    /** Title and message of the app's dialog on screen ("" for none or another, e.g. a progress one). */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return "";
        }
        TextView title = (TextView) dialog.findViewById(R.id.alertTitle);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        // Dialogs without these views, such as progress dialogs, give "".
        return title == null || message == null ? "" : title.getText() + ": " + message.getText();
    }

    /** Taps a button of the dialog on screen (AlertDialog.BUTTON_POSITIVE ...). */
    public static void tapDialogButton(int which) {
        dialog().getButton(which).performClick();
        // Runs work that the button's handler posted to the main looper before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
    }

    /** The position of {@code text} in the list of the dialog on screen, -1 while it is not there. */
    public static int dialogListPosition(String text) {
        ListAdapter adapter = ((ListView) dialog().findViewById(R.id.dialog_list_view_friends)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps {@code text} in the list of the dialog on screen. */
    public static void tapDialogListItem(String text) {
        int position = dialogListPosition(text);
        ((ListView) dialog().findViewById(R.id.dialog_list_view_friends)).performItemClick(null, position, 0);
    }

    /**
     * A college name that sorts before the other colleges' (the sign-up list shows the first 100
     * by name), a newer one first. Tests delete such colleges when done.
     */
    public static String firstInList() {
        // A later time gives a smaller number: at 1700000000000 ms the number is 8299999999999. It
        // stays 13 digits, so string order follows numeric order and newer names sort first. "0 "
        // sorts before letters.
        return "0 College " + (9999999999999L - System.currentTimeMillis()) + UUID.randomUUID().toString().substring(0, 4);
    }

    /** An active college on the server, with its courses. */
    public static ParseObject college(String name, String... courses) throws ParseException {
        ParseObject college = new ParseObject("Colleges");
        college.put("name", name);
        // Both flags set so the college counts as active.
        college.put("status", true);
        college.put("studentsStatus", true);
        college.save();
        for (String course : courses) {
            ParseObject row = new ParseObject("Courses");
            // Courses point at the college by its name, so renaming a college cuts it off from its
            // courses.
            row.put("college", name);
            row.put("course", course);
            row.put("status", true);
            row.save();
        }
        return college;
    }

    /** Deletes a college and its courses. */
    public static void delete(ParseObject college) throws ParseException {
        // Courses are found by the college's name, so they are deleted while that name can still
        // be read from the college.
        ParseObject.deleteAll(ParseQuery.getQuery("Courses").whereEqualTo("college", college.getString("name")).find());
        college.delete();
    }

    /** Picks a country in the country picker that {@code activity} shows. */
    public static void pickCountry(AppCompatActivity activity, String name) {
        // Idles so the transaction that adds the picker fragment has run before it is looked up by
        // tag.
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        assertNotNull("no country picker", picker);
        // The picker's first child is the search field and its second is the list. Typing the full
        // name filters the list, so row 0 is that country.
        ViewGroup layout = (ViewGroup) picker.getView();
        ((EditText) layout.getChildAt(0)).setText(name);
        ((ListView) layout.getChildAt(1)).performItemClick(null, 0, 0);
    }

    /**
     * Answers the gallery pick that {@code activity} started, as the gallery does: the Uri of a
     * photo in the device's MediaStore.
     */
    public static void answerGalleryPick(Activity activity) throws Exception {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.jpg");
        // Inserting a MediaStore row gives a real content Uri that the screen can open, as one
        // from the gallery would be.
        Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        writePhoto(activity, photo);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** Answers the camera that {@code activity} started: the photo is written where it asked. */
    public static void answerCamera(Activity activity) throws Exception {
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes to the Uri the screen passed in EXTRA_OUTPUT and returns no data.
        writePhoto(activity, (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private static void writePhoto(Activity activity, Uri uri) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}

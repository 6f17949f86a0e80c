/*
 * Robolectric tests of NotificationActivity, the list of WhatsApp connect requests and story tags
 * between students. The tests make records through the Notifications fixtures as the app would,
 * then open the list as one student, mostly through open, which waits until the expected rows have
 * loaded. Rows are tapped with raw touch events; the tests then answer the dialogs and check the
 * states written back to ContactRequestsRecord, the pushes sent to the other student, the contacts
 * intent that saves a mobile number, and the window's touchable flag. Some tests log in two or
 * three students in turn, as each sees the same records from their own side.
 */
package com.braviren.main.registered_user.notifications_stack;

import static com.braviren.main.registered_user.notifications_stack.Notifications.assertContactOpened;
import static com.braviren.main.registered_user.notifications_stack.Notifications.connected;
import static com.braviren.main.registered_user.notifications_stack.Notifications.device;
import static com.braviren.main.registered_user.notifications_stack.Notifications.logIn;
import static com.braviren.main.registered_user.notifications_stack.Notifications.message;
import static com.braviren.main.registered_user.notifications_stack.Notifications.request;
import static com.braviren.main.registered_user.notifications_stack.Notifications.state;
import static com.braviren.main.registered_user.notifications_stack.Notifications.tag;
import static com.braviren.main.registered_user.notifications_stack.Notifications.waitForDialogAfter;
import static com.braviren.main.registered_user.notifications_stack.Notifications.waitForPush;
import static com.braviren.main.registered_user.notifications_stack.Notifications.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.adapters.RecyclerViewAdapterNotification;
import com.braviren.main.registered_user.MainTabsTesting;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.notifications.NotifictionDetails;
import com.braviren.objects.student.Student;
import com.parse.ParseObject;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void aRequestIsAcceptedAndConfirmedFromTheList() throws Exception {
        // Bea is signed up before Abe so that Abe, signed up last, is logged in when requestListed
        // sends his request.
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        NotificationActivity list = requestListed(abe, bea);
        RecyclerView rows = rows(list);
        // Bea sees the request as received, with Abe's profile photo URL in the row's data.
        assertEquals("Abe Sender wishes to connect with you on WhatsApp.", text(rows, 0, R.id.notification_message));
        assertEquals("Received", text(rows, 0, R.id.notification_status));
        assertEquals(abe.getParseFile("profilePhoto").getUrl(), row(rows, 0).getNotificationPhotograph());
        // Tapping shows the connect dialog and marks Abe's request read.
        tap(rows, 0);
        AlertDialog dialog = waitForDialogAfter(null);
        assertEquals("Connect with Abe Sender?", message(dialog));
        waitForState(abe, bea, "read");
        // Saving the mobile opens the contacts screen with Abe's number, approves his request, and
        // makes a record from Bea to Abe in state sent, with a confirmation push to Abe.
        dialog.findViewById(R.id.saveMobileBtn).performClick();
        assertContactOpened(list, "+4722222222", "Abe Sender");
        waitForState(abe, bea, "approved");
        waitForState(bea, abe, "sent");
        assertEquals("Bea Receiver has agreed to connect with you via WhatsApp!", waitForPush(abe, bea, "confirmation_contact_request").getString("alert"));

        // Switching to Abe: his list has Bea's confirmation, received, and his own request, now
        // approved.
        logIn(abe);
        list = open(2);
        rows = rows(list);
        int confirmation = position(rows, "Bea Receiver has agreed to connect with you via WhatsApp!");
        assertEquals("Received", text(rows, confirmation, R.id.notification_status));
        assertEquals("Approved", text(rows, position(rows, "You wished to connect with Bea Receiver on WhatsApp."), R.id.notification_status));
        // On the confirmation, tapping and saving move Bea's record to read and then approved, and
        // open the contact with Bea's number.
        tap(rows, confirmation);
        dialog = waitForDialogAfter(dialog);
        assertEquals("Bea Receiver has agreed to connect with you via WhatsApp!", message(dialog));
        waitForState(bea, abe, "read");
        dialog.findViewById(R.id.saveMobileBtn).performClick();
        assertContactOpened(list, "+4711111111", "Bea Receiver");
        waitForState(bea, abe, "approved");

        // Tapping his approved request offers to save Bea's contact again.
        tap(rows, position(rows, "You wished to connect with Bea Receiver on WhatsApp."));
        dialog = waitForDialogAfter(dialog);
        assertEquals("You are already connected with Bea Receiver. Do you want to save the contact?", message(dialog));
        dialog.findViewById(R.id.saveMobileBtn).performClick();
        assertContactOpened(list, "+4711111111", "Bea Receiver");
    }

    @Test
    public void aRejectedRequestTellsTheSender() throws Exception {
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        // Here the dialog's positive button declines.
        NotificationActivity list = requestListed(abe, bea);
        tap(rows(list), 0);
        AlertDialog dialog = waitForDialogAfter(null);
        waitForState(abe, bea, "read");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Declining marks Abe's request rejected and pushes a rejection to Abe.
        waitForState(abe, bea, "rejected");
        assertEquals("Bea Receiver has declined to connect with you on WhatsApp.",
                waitForPush(abe, bea, "rejection_contact_request").getString("alert"));
        // No record from Bea to Abe is made, and no contacts screen is opened.
        assertNull(state(bea, abe));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void eachStudentSeesTheirOwnRowsNewestFirst() throws Exception {
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        // Records are made in this order: Abe's request and tag to Bea, Cal's request to Bea, then
        // a record from Cal to Abe with no state.
        request(abe, bea);
        tag(abe, bea);
        ParseUser cal = connected("Cal", "Nophoto", "+4733333333");
        // Without a profile photo, Cal's rows must have a null photograph.
        cal.remove("profilePhoto");
        cal.save();
        request(cal, bea);
        // No states are set on this record, as no setStateContactRequest call follows it; Abe's
        // list below counts only two rows, leaving it out.
        ParseObject unsent = new ParseObject("ContactRequestsRecord");
        unsent.put("senderId", cal.getObjectId());
        unsent.put("receiverId", abe.getObjectId());
        unsent.put("message", "Cal Nophoto wishes to connect with you on WhatsApp.");
        unsent.save();

        logIn(bea);
        // Bea's three rows come newest first: Cal's request, Abe's tag, whose status is hidden,
        // then Abe's request.
        RecyclerView rows = rows(open(3));
        assertEquals("Cal Nophoto wishes to connect with you on WhatsApp.", text(rows, 0, R.id.notification_message));
        assertNull(row(rows, 0).getNotificationPhotograph());
        assertEquals("Abe Sender just tagged you in their Story.", text(rows, 1, R.id.notification_message));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.notification_status).getVisibility());
        assertEquals(abe.getParseFile("profilePhoto").getUrl(), row(rows, 1).getNotificationPhotograph());
        assertEquals("Abe Sender wishes to connect with you on WhatsApp.", text(rows, 2, R.id.notification_message));
        assertEquals(abe.getParseFile("profilePhoto").getUrl(), row(rows, 2).getNotificationPhotograph());

        logIn(abe);
        // Abe sees his own tag and request from the sender's side, the request as sent with Bea's
        // photo.
        rows = rows(open(2));
        assertEquals("You tagged Bea Receiver in your story.", text(rows, 0, R.id.notification_message));
        assertEquals("You wished to connect with Bea Receiver on WhatsApp.", text(rows, 1, R.id.notification_message));
        assertEquals("Sent", text(rows, 1, R.id.notification_status));
        assertEquals(bea.getParseFile("profilePhoto").getUrl(), row(rows, 1).getNotificationPhotograph());

        logIn(cal);
        // Cal's list holds only his request to Bea, not the stateless record to Abe.
        rows = rows(open(1));
        assertEquals("You wished to connect with Bea Receiver on WhatsApp.", text(rows, 0, R.id.notification_message));
    }

    @Test
    public void aTagOpensTheTaggersStory() throws Exception {
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        tag(abe, bea);
        logIn(bea);

        NotificationActivity list = open(1);
        tap(rows(list), 0);
        // The story opens after a lookup that ends later, so the wait only peeks and leaves the
        // intent for the next line to take.
        AppTesting.waitFor("the story opened", () -> shadowOf(list).peekNextStartedActivity() != null);
        Intent story = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewStory.class.getName(), story.getComponent().getClassName());
        // The Student passed is the tagger, Abe, with his names.
        Student student = story.getParcelableExtra("studentObject");
        assertEquals(abe.getObjectId(), student.getStudentId());
        assertEquals("Abe Sender", student.getFirstName() + " " + student.getLastName());
        // Once the story has opened, the list's window must no longer block touches.
        assertEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void aPullWhileTheListLoadsAddsNoRowTwice() throws Exception {
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        request(abe, bea);
        tag(abe, bea);
        logIn(bea);

        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)).setup().get();
        // The pull comes right after setup, while the first load is running, so a refresh and the
        // load overlap.
        MainTabsTesting.pullDown((ViewGroup) list.findViewById(R.id.swipyrefreshlayout));
        final RecyclerView rows = rows(list);
        AppTesting.waitFor("2 rows", () -> rows.getAdapter().getItemCount() == 2
                && list.findViewById(R.id.progressBarNotification).getVisibility() == View.GONE);
        // After both rows are in, the main looper is idled every 50 ms for three seconds, giving a
        // late second load time to add rows; the count must stay 2.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void aTagOfAGoneTaggerOrAFailedLookupOpensNothingAndFreesTheList() throws Exception {
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        tag(abe, bea);
        ParseUser cal = connected("Cal", "Gone", "+4733333333");
        // Both tags are made before Cal's account is deleted, so Bea's list holds two rows though
        // one tagger is gone.
        tag(cal, bea);
        cal.delete(); // Cal has deleted their account since
        logIn(bea);

        final NotificationActivity list = open(2);
        RecyclerView rows = rows(list);
        tap(rows, position(rows, "Abe Sender just tagged you in their Story."));
        // The first tap checks that a present tagger's story opens; taking its intent here leaves
        // nothing for the later null checks.
        AppTesting.waitFor("the story opened", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(abe.getObjectId(), ((Student) shadowOf(list).getNextStartedActivity().getParcelableExtra("studentObject")).getStudentId());
        tap(rows, position(rows, "Cal Gone just tagged you in their Story."));
        // Cal's tag opens nothing, yet the window must become touchable again.
        AppTesting.waitFor("the list touchable", () -> (list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        assertNull(shadowOf(list).getNextStartedActivity());

        // A password reset has ended the session on the server meanwhile.
        Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();
        // With the session ended, the lookup of Abe fails: again nothing opens and the list is
        // freed.
        tap(rows, position(rows, "Abe Sender just tagged you in their Story."));
        AppTesting.waitFor("the list touchable", () -> (list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void anApprovedStudentWithoutPhotoIsSavedWithoutOne() throws Exception {
        ParseUser cal = connected("Cal", "Nophoto", "+4733333333");
        cal.remove("profilePhoto");
        cal.save();
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        request(abe, cal);
        // Approves Abe's request to Cal directly through the fragment's static method, with no
        // list or dialog.
        NotificationActivityFragment.requestApproved(cal.getObjectId(), abe.getObjectId());
        waitForState(abe, cal, "approved");

        // Abe, signed up last, is the logged-in student here, so his list shows his approved
        // request.
        NotificationActivity list = open(1);
        tap(rows(list), 0);
        AlertDialog dialog = waitForDialogAfter(null);
        assertEquals("You are already connected with Cal Nophoto. Do you want to save the contact?", message(dialog));
        dialog.findViewById(R.id.saveMobileBtn).performClick();
        // The first ContentValues of the contact intent's data extra must carry no photo bytes,
        // since Cal has none; peeking leaves the intent for assertContactOpened.
        ContentValues photo = shadowOf(list).peekNextStartedActivity().<ContentValues>getParcelableArrayListExtra("data").get(0);
        assertNull(photo.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));
        assertContactOpened(list, "+4733333333", "Cal Nophoto");
    }

    /** The list as the menus' notifications item opens it, once its rows have loaded. */
    private static NotificationActivity open(final int count) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class);
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        final RecyclerView rows = rows(list);
        // Waits for the row count and for the progress bar to be gone, so the list has finished
        // loading rather than only reaching the count.
        AppTesting.waitFor(count + " rows", () -> rows.getAdapter().getItemCount() == count
                && list.findViewById(R.id.progressBarNotification).getVisibility() == View.GONE);
        return list;
    }

    private static RecyclerView rows(NotificationActivity list) {
        return (RecyclerView) list.findViewById(R.id.recyclerViewNotificationsFragment);
    }

    /**
     * The adapter's data object at the position, read for fields such as the photograph URL.
     */
    private static NotifictionDetails row(RecyclerView rows, int position) {
        return (NotifictionDetails) ((RecyclerViewAdapterNotification) rows.getAdapter()).getObjectAt(position);
    }

    /**
     * position is a child index of the laid-out rows, counted from the top.
     */
    private static String text(RecyclerView rows, int position, int id) {
        return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** The row showing the message (both requests of a pair change at once: either may be newest). */
    private static int position(RecyclerView rows, String message) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (message.equals(text(rows, i, R.id.notification_message))) {
                return i;
            }
        }
        // When no laid-out row shows the message, the test fails naming it.
        throw new AssertionError("no row " + message);
    }

    /** A finger's tap on the row. */
    private static void tap(RecyclerView rows, int position) {
        View row = rows.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant and point, 10 px from the left, make a tap; no looper is
        // idled here, so callers wait for its effects.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** Bea's list with Abe's connect request, while this device gets Abe's pushes. */
    private static NotificationActivity requestListed(ParseUser abe, ParseUser bea) throws Exception {
        // Abe's request goes first, while he is still logged in; then this device's installation
        // takes Abe's id, and Bea logs in to see one row.
        request(abe, bea);
        device(abe);
        logIn(bea);
        return open(1);
    }
}

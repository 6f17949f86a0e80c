/*
 * Runs the app's connection-request and story-tag push flows end to end under Robolectric, driving
 * both users from one device through the shared Notifications test helpers. Each flow sets up a
 * pair of users, triggers an action, waits for the matching push, and feeds it to the app through
 * receive(). receive() broadcasts the push, checks the single notification it produces, and opens
 * that notification. The screen that opens is then built as an activity so the test can answer it,
 * and the stored request state is checked after every step. requestOpened() leaves the device
 * taking Abe's pushes and logged in as Bea, so Bea's reply reaches Abe here.
 */
package com.braviren.utilities.push_notifications;

import static com.braviren.main.registered_user.notifications_stack.Notifications.assertContactOpened;
import static com.braviren.main.registered_user.notifications_stack.Notifications.connected;
import static com.braviren.main.registered_user.notifications_stack.Notifications.device;
import static com.braviren.main.registered_user.notifications_stack.Notifications.logIn;
import static com.braviren.main.registered_user.notifications_stack.Notifications.message;
import static com.braviren.main.registered_user.notifications_stack.Notifications.request;
import static com.braviren.main.registered_user.notifications_stack.Notifications.tag;
import static com.braviren.main.registered_user.notifications_stack.Notifications.waitForDialogAfter;
import static com.braviren.main.registered_user.notifications_stack.Notifications.waitForPush;
import static com.braviren.main.registered_user.notifications_stack.Notifications.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.MainTabsTesting;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.main.whatsapp_contact_request.ContactSaveDialogActivity;
import com.braviren.objects.student.Student;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Test
    public void aRequestPushIsAcceptedAndItsConfirmationSaved() throws Exception {
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        // The activity answers as Bea, because requestOpened finishes logged in as her.
        ContactSaveDialogActivity answer = answer(requestOpened(abe, bea));
        // null stands for "no earlier dialog", since none has been shown in this test yet.
        AlertDialog dialog = waitForDialogAfter(null);
        assertEquals("Connect with Abe Sender?", message(dialog));
        // Opening the dialog alone moves the request to "read", before any button is pressed.
        waitForState(abe, bea, "read");
        // Saving approves Abe's request and creates Bea's reverse entry to Abe in state "sent".
        // The confirmation push to Abe that the next lines wait for comes from this same step.
        dialog.findViewById(R.id.saveMobileBtn).performClick();
        assertContactOpened(answer, "+4722222222", "Abe Sender");
        waitForState(abe, bea, "approved");
        waitForState(bea, abe, "sent");
        Intent opened = receive(waitForPush(abe, bea, "confirmation_contact_request"), "Connection request accepted",
                "Bea Receiver has agreed to connect with you via WhatsApp!");

        // Abe is the one who opens the confirmation, so the session switches to him before the
        // activity is built.
        logIn(abe);
        answer = answer(opened);
        // The first dialog is passed in so that the wait is for a dialog other than the one
        // already handled.
        dialog = waitForDialogAfter(dialog);
        assertEquals("Bea Receiver has agreed to connect with you via WhatsApp!", message(dialog));
        waitForState(bea, abe, "read");
        dialog.findViewById(R.id.saveMobileBtn).performClick();
        assertContactOpened(answer, "+4711111111", "Bea Receiver");
        waitForState(bea, abe, "approved");
        // After the contact is saved, the confirmation screen closes itself.
        assertTrue(answer.isFinishing());
    }

    @Test
    public void aRejectedRequestPushTellsTheSender() throws Exception {
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        ContactSaveDialogActivity answer = answer(requestOpened(abe, bea));
        AlertDialog dialog = waitForDialogAfter(null);
        waitForState(abe, bea, "read");
        // In this dialog the positive button is the decline. The state check that follows expects
        // "rejected".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForState(abe, bea, "rejected");
        // Declining must not start the contact-saving screen.
        assertNull(shadowOf(answer).getNextStartedActivity());
        Intent opened = receive(waitForPush(abe, bea, "rejection_contact_request"), "Connection request declined",
                "Bea Receiver has declined to connect with you on WhatsApp.");

        logIn(abe);
        answer = answer(opened);
        dialog = waitForDialogAfter(dialog);
        assertEquals("Bea Receiver has declined to connect with you on WhatsApp.", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Queued main-thread work from the click has to run before the test checks whether the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer.isFinishing());
    }

    /** Abe, who never gave a birthday, has a photo and a college: the notification gets both once they arrive. */
    @Test
    public void aTagPushOpensTheStory() throws Exception {
        ParseUser bea = connected("Bea", "Receiver", "+4711111111");
        ParseUser abe = connected("Abe", "Sender", "+4722222222");
        // The unique name lets the later check tell this run's college apart from any left by
        // earlier runs.
        String collegeName = MainTabsTesting.unique("Tag College ");
        abe.remove("dateOfBirth");
        abe.put("college", MainTabsTesting.college(collegeName, 59.9, 10.7));
        abe.save();
        // The device takes Bea's pushes and is logged in as Bea, because the tag notification is
        // hers to open.
        device(bea);
        tag(abe, bea);
        logIn(bea);
        Intent opened = receive(waitForPush(bea, abe, "tagged"), "Tagged in a story", "Abe Sender just tagged you in their Story.");

        assertEquals(ViewStory.class.getName(), opened.getComponent().getClassName());
        Student student = opened.getParcelableExtra("studentObject");
        assertEquals(abe.getObjectId(), student.getStudentId());
        assertEquals("Abe Sender", student.getFirstName() + " " + student.getLastName());
        ViewStory story = Robolectric.buildActivity(ViewStory.class, opened).setup().get();
        final ListView posts = (ListView) story.findViewById(R.id.viewstoryListView);
        // The story loads asynchronously, so the test polls until the list holds two rows.
        AppTesting.waitFor("the tagged story", () -> posts.getAdapter().getCount() == 2);

        final NotificationManager manager = (NotificationManager) story.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is first shown without the photo and college and is then updated under
        // the same id 1. The test polls the content intent saved in that notification until it
        // carries both.
        AppTesting.waitFor("the notification with the photo and the college", () -> {
            Intent shown = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
            return shown.getStringExtra("bitmapStr") != null
                    && collegeName.equals(((Student) shown.getParcelableExtra("studentObject")).getCollegeName());
        });
        // Exactly one notification remains, so the update replaced the first one rather than
        // adding a second.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    /**
     * The push as the device gets it: its data handed to the receiver as the Parse SDK does; then
     * the notification it shows is opened. Returns the screen it opens.
     */
    private static Intent receive(JSONObject data, String title, String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications makes the wait for a count of 1 and the lookup of id 1
        // refer only to this push.
        manager.cancelAll();
        // setPackage limits the broadcast to this app's receivers. The data goes in as a JSON
        // string under the key that the Parse push receiver reads.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        AppTesting.waitFor("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        // The app posts its push notifications under id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(title, shadowOf(notification).getContentTitle().toString());
        assertEquals(text, shadowOf(notification).getContentText().toString());
        // Sending the content intent acts as the user's tap. Robolectric records the activity
        // launch instead of running it.
        notification.contentIntent.send();
        // This is the launch recorded by the tap, or null if the tap started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Abe's connect request opened from Bea's notification, while this device gets Abe's pushes. */
    private static Intent requestOpened(ParseUser abe, ParseUser bea) throws Exception {
        // Bea's device registration must be in place before Abe sends the request, so that the
        // push is addressed to this device.
        device(bea);
        request(abe, bea);
        Intent opened = receive(waitForPush(bea, abe, "contact_request"), "Connection request", "Abe Sender wishes to connect with you on WhatsApp.");
        // The device switches to Abe's pushes so that Bea's answer reaches this device. Bea stays
        // logged in to give that answer.
        device(abe);
        logIn(bea);
        return opened;
    }

    private static ContactSaveDialogActivity answer(Intent opened) {
        // setup() takes the activity through create, start and resume, so its dialog is shown by
        // the time it is returned.
        return Robolectric.buildActivity(ContactSaveDialogActivity.class, opened).setup().get();
    }
}

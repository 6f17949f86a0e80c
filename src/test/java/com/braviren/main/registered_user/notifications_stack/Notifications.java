package com.braviren.main.registered_user.notifications_stack;

import static com.braviren.main.viewing_story.StoryFixtures.richPost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

/**
 * Connect requests and tags as the app makes them (ViewProfile, WriteStoryAnimation), what the
 * backend keeps of them, and the dialogs that answer them.
 */
public final class Notifications {

    private Notifications() {
    }

    /** A student who turned WhatsApp on in EditYourProfile, logged in. */
    public static ParseUser connected(String first, String last, String mobile) throws Exception {
        // Every connected student has the same country, status 2, age 22 and the password logIn
        // uses.
        ParseUser user = AppTesting.signUpStudent(first, last, "Italy", 2, 22, "secret1");
        user.put("mobile", mobile);
        user.put("isConnected", true);
        user.save();
        return user;
    }

    /**
     * Only works for users made by connected(), which share its password.
     */
    public static void logIn(ParseUser user) throws Exception {
        ParseUser.logIn(user.getUsername(), "secret1");
    }

    /** This device, as Login leaves it, receives the user's pushes. */
    public static void device(ParseUser user) throws Exception {
        ParseInstallation device = ParseInstallation.getCurrentInstallation();
        device.put("userId", user.getObjectId());
        device.save();
    }

    /** A connect request as ViewProfile sends it, by the logged-in sender. */
    public static void request(ParseUser sender, ParseUser receiver) throws Exception {
        // For example "Abe Sender"; both the cloud call and the record message use it.
        String name = sender.getString("firstName") + " " + sender.getString("lastName");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receivingUser", receiver.getObjectId());
        params.put("postingUser", sender.getObjectId());
        params.put("postingUserName", name);
        params.put("postingUserMobile", sender.getString("mobile"));
        // The order matters: the cloud call, then the record, then the state function, which needs
        // the record to exist before it can mark it "sent".
        ParseCloud.callFunction("connectRequestForContact", params);
        ParseObject record = new ParseObject("ContactRequestsRecord");
        record.put("senderId", sender.getObjectId());
        record.put("receiverId", receiver.getObjectId());
        record.put("message", name + " wishes to connect with you on WhatsApp.");
        record.save();
        params = new HashMap<String, Object>();
        params.put("senderId", sender.getObjectId());
        params.put("receiverId", receiver.getObjectId());
        params.put("states", "sent");
        ParseCloud.callFunction("setStateContactRequest", params);
    }

    /** A tag in the logged-in tagger's new story, as WriteStoryAnimation records and announces it. */
    public static ParseObject tag(ParseUser tagger, ParseUser tagged) throws Exception {
        ParseObject post = richPost(tagger, "<p dir=\"ltr\">With a friend</p>\n", null);
        ParseObject record = new ParseObject("ContactRequestsRecord");
        record.put("senderId", tagger.getObjectId());
        record.put("receiverId", tagged.getObjectId());
        record.put("message", tagger.getString("firstName") + " " + tagger.getString("lastName") + " just tagged you in their Story.");
        // A states value of "none" marks a tag record; state() skips such records.
        record.put("states", "none");
        record.save();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", tagged.getObjectId());
        params.put("postingUser", tagger.getObjectId());
        ParseCloud.callFunction("notifyUser", params);
        return post;
    }

    /** The state of the newest request (not tag) record from sender to receiver. */
    public static String state(ParseUser sender, ParseUser receiver) throws Exception {
        // Newest first, without tag records; null when the sender has made no request to the
        // receiver.
        List<ParseObject> records = ParseQuery.getQuery("ContactRequestsRecord").whereEqualTo("senderId", sender.getObjectId())
                .whereEqualTo("receiverId", receiver.getObjectId()).whereNotEqualTo("states", "none").orderByDescending("createdAt").find();
        return records.isEmpty() ? null : records.get(0).getString("states");
    }

    public static void waitForState(final ParseUser sender, final ParseUser receiver, final String state) throws Exception {
        AppTesting.waitFor("the request " + state, () -> state.equals(state(sender, receiver)));
    }

    /** The data of the newest push the backend sent to the receiver for the sender, or null. */
    public static JSONObject push(ParseUser receiver, ParseUser sender, String reason) throws Exception {
        // The outbox holds one JSON push per line, oldest first, so it is scanned from the end to
        // find the newest.
        List<String> lines = AppTesting.outbox("pushes.jsonl");
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject push = new JSONObject(lines.get(i));
            JSONObject data = push.getJSONObject("data");
            // optString gives "" for a missing field, so a push without the field never matches.
            if (receiver.getObjectId().equals(push.getJSONObject("where").optString("userId"))
                    && reason.equals(data.optString("reason")) && sender.getObjectId().equals(data.optString("postingUserId"))) {
                return data;
            }
        }
        return null;
    }

    public static JSONObject waitForPush(final ParseUser receiver, final ParseUser sender, final String reason) throws Exception {
        AppTesting.waitFor("the " + reason + " push", () -> push(receiver, sender, reason) != null);
        return push(receiver, sender, reason);
    }

    /** The next dialog shown after the one given (null for none). */
    public static AlertDialog waitForDialogAfter(final AlertDialog previous) throws Exception {
        // With a null previous, any shown dialog ends the wait; otherwise it must be a different
        // one.
        AppTesting.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The texts of the dialog's messages: the dialog's own and its custom view's. */
    public static String message(AlertDialog dialog) {
        return messages(dialog.getWindow().getDecorView()).trim();
    }

    private static String messages(View view) {
        // Only visible views with the message id count; the texts are joined in tree order without
        // separators, and trim drops the outer spaces.
        String text = view.getId() == R.id.message && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += messages(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** The contacts screen, opened once, to save the other student's mobile under their name. */
    public static void assertContactOpened(Activity activity, String mobile, String name) {
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
        assertEquals("tel:" + mobile, contact.getDataString());
        assertEquals(name, contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // A second start would show the contact screen opening twice.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

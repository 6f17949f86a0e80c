package com.braviren.utilities.push_notifications;

import static com.braviren.main.registered_user.notifications_stack.Notifications.connected;
import static com.braviren.main.registered_user.notifications_stack.Notifications.device;
import static com.braviren.main.registered_user.notifications_stack.Notifications.logIn;
import static com.braviren.main.registered_user.notifications_stack.Notifications.tag;
import static com.braviren.main.registered_user.notifications_stack.Notifications.waitForPush;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.MainTabsTesting;
import com.braviren.objects.student.Student;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagPushDetailsTest {

    /** A tagger who never gave a birthday, with a photo and a college: the story opens with both. */
    @Test
    public void aTagPushCarriesTheTaggersPhotoAndCollege() throws Exception {
        ParseUser bea = connected("Bea", "Tagged", "+4733333333");
        ParseUser abe = connected("Abe", "Nobirthday", "+4744444444");
        String collegeName = MainTabsTesting.unique("Tag College ");
        abe.remove("dateOfBirth");
        abe.put("college", MainTabsTesting.college(collegeName, 59.9, 10.7));
        abe.save();
        device(bea);
        tag(abe, bea);
        logIn(bea);
        JSONObject data = waitForPush(bea, abe, "tagged");

        Application app = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        AppTesting.waitFor("the notification with the photo and the college", () -> {
            Intent opened = opened(manager);
            return opened != null && opened.getStringExtra("bitmapStr") != null
                    && ((Student) opened.getParcelableExtra("studentObject")).getCollegeName() != null;
        });
        Student student = opened(manager).getParcelableExtra("studentObject");
        assertEquals(abe.getObjectId(), student.getStudentId());
        assertEquals(collegeName, student.getCollegeName());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    /** What the notification shown opens, or null while none is shown. */
    private static Intent opened(NotificationManager manager) {
        Notification notification = shadowOf(manager).getNotification(1);
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }
}

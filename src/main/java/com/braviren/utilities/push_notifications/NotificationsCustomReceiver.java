/*
 * Handles incoming Parse pushes by posting local notifications instead of the base receiver's
 * default. onPushReceive parses the "com.parse.Data" JSON into the shared string fields, then
 * branches on "reason" (compared ignoring case). "tagged" loads the posting user from the _User
 * class into student and shows a notification that opens ViewStory. The three contact reasons show
 * a notification that opens ContactSaveDialogActivity with the poster's id, name and mobile. Every
 * notification uses id 1, so each new one replaces the one before it. Unknown reasons and
 * malformed payloads post nothing.
 */
package com.braviren.utilities.push_notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.braviren.controllers.ImageController;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.main.whatsapp_contact_request.ContactSaveDialogActivity;
import com.braviren.objects.student.Student;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsCustomReceiver extends ParsePushBroadcastReceiver {

    private final String TAG = "PUSH_NOTIF";
    /**
     * Rounded placeholder image, decoded again on every push. It is stored on student when the
     * poster has no profile photo.
     */
    Bitmap noImage = null;
    /**
     * Filled in place by the _User query callbacks and read by showNotification each time it runs.
     */
    Student student = new Student();

    /**
     * Set from the push payload in onPushReceive. The contact notifications use alert and title as
     * their text and forward reason as an extra.
     */
    String alert = null;
    String title = null;
    String parsePushId = null;
    String postId = null;
    String postingUserId = null;
    String push_hash = null;
    String reason = null;

    JSONObject pushData;

    /**
     * Left empty, so tapping a notification does not run the base class's open handling. The
     * PendingIntents built below decide what opens.
     */
    @Override
    public void onPushOpen(Context context, Intent intent) {
    }

    @Override
    public void onPushReceive(Context context, Intent intent) {

        noImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
        noImage = ImageController.resizeToRoundEdgeSquare(noImage, context);

        try {
            pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));
            Log.e("PushReceived", pushData.toString());

            // getString throws JSONException for a missing key. A payload without "title", for
            // example, jumps to the catch block, and no notification is posted.
            alert = pushData.getString("alert");
            title = pushData.getString("title");
            postingUserId = pushData.getString("postingUserId");
            reason = pushData.getString("reason");

            if (reason.equalsIgnoreCase("tagged")) {

                // Only the "tagged" branch requires postId. The notification it leads to does not
                // use it.
                postId = pushData.getString("postId");

                Intent cIntent = new Intent("com.parse.push.intent.OPEN");
                cIntent.putExtras(intent.getExtras());
                cIntent.setPackage(context.getPackageName());
                getPostingUserData(context, alert, title, postingUserId);

            } else if (reason.equalsIgnoreCase("contact_request")) {
                // The contact branches read postingUserId from the payload again and also require
                // postingUserName and postingUserMobile. A missing one throws before any
                // notification is built.
                contactRequest(context, pushData.getString("postingUserId"),
                        pushData.getString("postingUserName"),
                        pushData.getString("postingUserMobile"));
            } else if (reason.equalsIgnoreCase("confirmation_contact_request")) {
                contactConfirmationRequest(context, pushData.getString("postingUserId"),
                        pushData.getString("postingUserName"),
                        pushData.getString("postingUserMobile"));
            } else if (reason.equalsIgnoreCase("rejection_contact_request")) {
                contactRequestRejection(context, pushData.getString("postingUserId"),
                        pushData.getString("postingUserName"),
                        pushData.getString("postingUserMobile"));
            }

        } catch (JSONException e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Builds a ViewStory intent carrying student and, when photo bytes exist, a circular image
     * encoded as the string extra "bitmapStr". It then posts or replaces notification 1. Any
     * exception is logged, and no notification is shown from that call.
     */
    private void showNotification(Context context, String contentText, String contentTitle) {
        try {

            Intent intent = new Intent(context, ViewStory.class);
            intent.putExtra("Button", "notbrowseStoriesButton");

            if (student.getDateOfBirth() != null)
                student.getDateOfBirth().toString();
            intent.putExtra("dateOfBirthStr", "");

            if (student.getByteArray() != null) {
                // A decoded bitmap gets the high-resolution circle crop. Otherwise resizeToCircle
                // receives the null bitmap.
                Bitmap tempBitmap = ImageController.BitmapCompress(student.getByteArray());

                if (tempBitmap != null)
                    tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, context);
                else
                    tempBitmap = ImageController.resizeToCircle(tempBitmap, context);

                String bitmapStr = ImageController.bitmapToStringOld(tempBitmap, context);
                intent.putExtra("bitmapStr", bitmapStr);
                // Recycled after encoding, since the intent already holds the string form.
                tempBitmap.recycle();
            }

            // Putting student into the intent requires it to be Serializable or Parcelable. The
            // extra is a snapshot of its fields at the time of this call.
            intent.putExtra("studentObject", student);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every ViewStory
            // notification. Each post overwrites its extras with the latest ones.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon())
                            .setColor(Color.parseColor("#76bd22")).setContentTitle(contentTitle)
                            .setContentText(contentText).setContentIntent(contentIntent)
                            .setOnlyAlertOnce(true);

            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

            mBuilder.setAutoCancel(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Id 1 is shared with the contact notifications, so a tag push and a contact push
            // replace each other.
            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    //check whether its Lollipop or not
    private int getNotificationIcon() {
        // The result is the same drawable on every SDK level. The version check does not change
        // it.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        if(useWhiteIcon){}
        return R.drawable.study_story_notification;
    }

    /**
     * Queries _User by objectId and copies the match into student. It posts the notification right
     * after the loop, then again when the photo bytes arrive and again when the college loads.
     * That is up to three posts for one push. A query error posts nothing.
     */
    private void getPostingUserData(final Context context, final String contentText,
            final String contentTitle, String postingUserId) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");

        query.whereEqualTo("objectId", postingUserId);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null) {
                    for (ParseObject obj : objects) {

                        student.setStudentId(obj.getObjectId());
                        student.setFirstName(obj.getString("firstName"));
                        student.setLastName(obj.getString("lastName"));
                        student.setCreatedAt(obj.getCreatedAt());
                        student.setDateOfBirth(obj.getDate("dateOfBirth"));

                        if (obj.getParseFile("profilePhoto") == null) ;

                        if (obj.getParseFile("profilePhoto") != null) {

                            student.setHasProfileImage(true);
                            // The photo bytes and the college name (below) arrive in later
                            // callbacks, which show the notification again with what they add.
                            obj.getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] arg0, ParseException arg1) {
                                    // Runs only when the download succeeded and returned bytes.
                                    // The re-post then adds the "bitmapStr" extra.
                                    if (arg1 == null && arg0 != null) {
                                        try {
                                            student.setByteArray(arg0);
                                            showNotification(context, contentText, contentTitle);
                                        } catch (IllegalArgumentException ieg) {
                                        } catch (OutOfMemoryError ofm) {
                                            // After OutOfMemoryError, a collection is requested
                                            // and this callback posts nothing. The earlier post
                                            // stays in place.
                                            System.gc();
                                        }
                                    }
                                }
                            });
                            // The URL is available at once, while the bytes are still downloading.
                            student.setProfilePhotoUrl(obj.getParseFile("profilePhoto").getUrl());

                        } else { // No profile image
                            student.setHasProfileImage(false);
                            // showNotification reads only the byte array, so the placeholder set
                            // here adds no image extra.
                            student.setBitmapProfile(noImage);
                        }
                        student.setCountryFrom(obj.getString("countryFrom"));
                        if (obj.getParseObject("college") != null) {

                            obj.getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException arg1) {
                                    if (arg1 == null) {
                                        // Prefers "studentsName" unless it is null or the literal
                                        // text "null". Otherwise it falls back to the college's
                                        // "name".
                                        if (object.getString("studentsName") != null && !object.getString("studentsName").contentEquals("null")) {
                                            student.setCollegeName(object.getString("studentsName"));
                                        } else {
                                            student.setCollegeName(object.getString("name"));
                                        }
                                        showNotification(context, contentText, contentTitle);
                                    }
                                }
                            });
                        }
                        if (obj.getDate("featuredDate") != null) {
                            // Stored as epoch milliseconds, with 0 when the user has no featured
                            // date.
                            student.setFeaturedDateLong(obj.getDate("featuredDate").getTime());
                        } else
                            student.setFeaturedDateLong(0);

                        student.setFeaturedRating(obj.getInt("featuredRating"));
                    }

                    // Runs before the photo and college callbacks can finish, using whatever
                    // fields are set so far. An empty result list still posts a notification with
                    // an unfilled student.
                    showNotification(context, contentText, contentTitle);
                }
            }
        });
    }

    /**
     * Posts notification 1 with the payload's title and alert. Tapping it opens
     * ContactSaveDialogActivity with the poster's details and the push reason.
     */
    private void contactRequest(Context context, String postingUserId, String postingUserName,
            String postingUserMobile) {

        try {
            // notification onClick goes to this activity, 
            Intent myIntent = new Intent(context, ContactSaveDialogActivity.class);
            // passing the push data of parse.com to next activity
            myIntent.putExtra("alert", alert);
            myIntent.putExtra("postingUserId", postingUserId);
            myIntent.putExtra("postingUserName", postingUserName);
            myIntent.putExtra("postingUserMobile", postingUserMobile);
            myIntent.putExtra("reason", reason);
            // A new task is needed because the activity is started from outside any activity
            // context.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Pending intent
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, myIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon())
                            .setColor(Color.parseColor("#76bd22")).setContentTitle(title)
                            .setContentText(alert).setContentIntent(contentIntent);

            //Sets up default sound
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

            mBuilder.setAutoCancel(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Builds the same notification as contactRequest. Only the reason field forwarded in the
     * extras tells the two apart.
     */
    private void contactConfirmationRequest(Context context, String postingUserId,
            String postingUserName, String postingUserMobile) {

        try {
            // notification onClick goes to this activity, 
            Intent myIntent = new Intent(context, ContactSaveDialogActivity.class);
            // passing the push data of parse.com to next activity
            myIntent.putExtra("alert", alert);
            myIntent.putExtra("postingUserId", postingUserId);
            myIntent.putExtra("postingUserName", postingUserName);
            myIntent.putExtra("postingUserMobile", postingUserMobile);
            myIntent.putExtra("reason", reason);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Pending intent
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, myIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon())
                            .setColor(Color.parseColor("#76bd22")).setContentTitle(title)
                            .setContentText(alert).setContentIntent(contentIntent);

            //Sets up default sound
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

            mBuilder.setAutoCancel(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Also matches contactRequest, and it too replaces any notification currently posted under id
     * 1.
     */
    private void contactRequestRejection(Context context, String postingUserId,
            String postingUserName, String postingUserMobile) {

        try {
            // notification onClick goes to this activity, 
            Intent myIntent = new Intent(context, ContactSaveDialogActivity.class);
            // passing the push data of parse.com to next activity
            myIntent.putExtra("alert", alert);
            myIntent.putExtra("postingUserId", postingUserId);
            myIntent.putExtra("postingUserName", postingUserName);
            myIntent.putExtra("postingUserMobile", postingUserMobile);
            myIntent.putExtra("reason", reason);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Pending intent
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, myIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon())
                            .setColor(Color.parseColor("#76bd22")).setContentTitle(title)
                            .setContentText(alert).setContentIntent(contentIntent);

            //Sets up default sound
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

            mBuilder.setAutoCancel(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}

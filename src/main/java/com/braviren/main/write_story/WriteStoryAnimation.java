/*
 * Shows an animated posting screen while it turns the story HTML from the intent extras into a
 * Parse "Post", uploads that HTML's images, saves the post and links it to the current user.
 * onCreate fills most post fields, then after a three-second delay checks the connection and
 * starts downloadAllTheThings on the chosen HTML source. That task downloads each img, uploads it
 * as a ParseFile and points the tag at the uploaded URL, then stores the rewritten HTML and photo
 * list and calls savePost. StartParseDownload then saves the post, saves the user, fetches the
 * user's post count, notifies tagged users and opens the main tabbed screen. Failures at the
 * connection check, an image fetch or a save open a dialog whose Retry repeats that step and whose
 * Cancel closes the activity.
 */
package com.braviren.main.write_story;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.NetworkController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.objects.post.Post;
import com.braviren.objects.student.Student;
import com.braviren.utilities.GifMovieView;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The fields below are shared state: postObject and userObject are built in onCreate, extended by
 * the image task and saved by the save task, so every step works on the same two objects.
 */
public class WriteStoryAnimation extends AppCompatActivity {

    private Context mContext;

    private ImageView posting_story_image;

    private Tracker mTracker;

    /**
     * The current Parse user: its "posts" relation receives the post, and its object id is the
     * sender for notifications and tag records.
     */
    private ParseObject userObject;

    /**
     * Built up in stages: onCreate sets location, htmlContent, tripPoints, locations, type and
     * user; the image task then overwrites htmlContent and adds photos before the save.
     */
    private ParseObject postObject;

    /**
     * The literal text "null" here, not a Java null, makes webText the HTML source instead.
     */
    private String listOfElements;

    private String webText;

    /**
     * Together with longitude, a value of -10000 means no location (see the check in onCreate).
     */
    private double latitude;

    private double longitude;

    private ParseGeoPoint parseGeoPoint = new ParseGeoPoint();

    private List<String> testValue = new ArrayList<String>();

    private String[] finalTrip;

    /**
     * Static, so one handler is shared by every instance; savePost posts the save task on it.
     */
    private static Handler handler = new Handler();

    /**
     * Delays the first connectivity check and image upload by three seconds after the screen
     * opens.
     */
    private Handler handlerNetwork = new Handler();

    /**
     * Holds the task most recently started by savePost; the failed user-save branch and the Cancel
     * button of the Parse dialog cancel this instance.
     */
    static StartParseDownload execTask;

    ArrayList image_al = new ArrayList();

    String fullTextContent;

    public byte[] byteArray;

    /**
     * User ids from the intent; after a successful save each one receives a cloud notification and
     * a ContactRequestsRecord.
     */
    ArrayList<String> listOfTagsForNotification;

    CallbackManager callbackManager;

    boolean gotAnImage = false;

    /**
     * All post fields set here are in place before the delayed upload task runs, so that task's
     * rewritten htmlContent replaces the raw value put here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_write_story_animation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

        mTitle.setText("Study Story");

        posting_story_image = (ImageView)findViewById(R.id.posting_story_image);

        ParseApplication application = (ParseApplication) getApplication();

        mTracker = application.getDefaultTracker();

        // Arguments are from-x, to-x, from-y, to-y in pixels: the icon drifts 140 px right and 10
        // px down over one second, then REVERSE plays it back, without end.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 140.0f, 0.0f, 10.0f);

        long duration = 1000;

        int repeatMode = Animation.REVERSE;

        int repeatCount = Animation.INFINITE;

        animation.setDuration(duration);

        animation.setRepeatMode(repeatMode);

        animation.setRepeatCount(repeatCount);

        // false lets each child keep its own interpolator; the rotation from the resource and the
        // translation run at the same time.
        AnimationSet set = new AnimationSet(false);

        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.write_story_icon_animation);

        rotateAnim.setRepeatCount(Animation.INFINITE);

        set.addAnimation(rotateAnim);

        posting_story_image.setScaleX(1f);

        posting_story_image.setScaleY(1f);

        set.addAnimation(animation);

        posting_story_image.startAnimation(set);

        GifMovieView gif1 = (GifMovieView) findViewById(R.id.gif1);

        gif1.setMovieResource(R.drawable.loader_bar_xhdpi);

        Bundle extras = getIntent().getExtras();

        postObject = new ParseObject("Post");

        userObject = ParseUser.getCurrentUser();

        mContext = this;

        if (extras != null)
        {
            // The sender put an ArrayList<String> as a Serializable extra, so the cast restores
            // it.
            listOfTagsForNotification = (ArrayList<String>) getIntent().getSerializableExtra("listOfTagsForNotification");

            listOfElements = extras.getString("listOfElements");

            webText = extras.getString("webText");

            final Document doc = Jsoup.parse(webText);

            doc.select("img");

            // Both branches schedule the same check and differ only in which HTML string the
            // upload task parses.
            if (listOfElements.contentEquals("null")) {

                Runnable runnabled = new Runnable() {
                    @Override
                    public void run() {
                        // If offline, the dialog's Retry repeats this same choice and check
                        // without the delay.
                        if (NetworkController.isConnectingtoInternet(mContext)) {
                            new downloadAllTheThings(webText).execute();
                        } else {
                            noInternetConnectionAlert(WriteStoryAnimation.this, "Hey there!");
                        }
                    }
                };

                handlerNetwork.postDelayed(runnabled, 3000);

            } else {

                Runnable runnabled = new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkController.isConnectingtoInternet(mContext)) {
                            new downloadAllTheThings(listOfElements).execute();
                        } else {
                            noInternetConnectionAlert(WriteStoryAnimation.this, "Hey there!");
                        }
                    }
                };

                handlerNetwork.postDelayed(runnabled, 3000);

            }

            // Read after the upload is scheduled; safe because the delayed task does not use these
            // values.
            latitude = extras.getDouble("latitude");

            longitude = extras.getDouble("longitude");

            if (finalTrip != null) {

                testValue.add(finalTrip[0]);

                testValue.add(finalTrip[1]);

            }

        }

        // Both coordinates must differ from -10000; for example (40.7, -10000) stores no location
        // at all.
        if (latitude != -10000 && longitude != -10000) {

            parseGeoPoint.setLatitude(latitude);

            parseGeoPoint.setLongitude(longitude);

            postObject.put("location", parseGeoPoint);

        }

        // Initial htmlContent from the same source the upload task parses; replaced once the
        // images are uploaded.
        if (!listOfElements.contentEquals("null"))
        {
            postObject.put("htmlContent", listOfElements);
        }
        else {
            postObject.put("htmlContent", webText);
        }

        // Static lists filled by the WriteStory screen; each JSONArray is stored as its JSON text,
        // e.g. a trip [1,2] becomes the string "[1,2]".
        if (WriteStory.listOfArrays != null && WriteStory.listOfArrays.size()>0)
        {
            List<JSONArray> listOfArrays = WriteStory.listOfArrays;

            ArrayList<String> listdata = new ArrayList<String>();

            for (int z = 0; z < listOfArrays.size(); z++)
            {
                listdata.add(listOfArrays.get(z).toString());
            }

            postObject.put("tripPoints", listdata);
        }

        if (WriteStory.listOfLocations != null && WriteStory.listOfLocations.size()>0)
        {
            List<ParseGeoPoint> listOfLocations = WriteStory.listOfLocations;
            postObject.put("locations", listOfLocations);
        }

        postObject.put("type", Post.PostType.HTML.getPostVal());

        // A pointer built from the object id only, so the saved post refers to the user without
        // embedding its data.
        postObject.put("user", ParseObject.createWithoutData("_User", userObject.getObjectId()));

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * The task is stored in execTask before it runs so failure branches and the Cancel button can
     * reach it; it is also posted to the shared handler to run after 50 seconds.
     */
    private void savePost()
    {

        execTask = new StartParseDownload();
        handler.postDelayed(execTask,50000);
        execTask.execute();
    }

    /**
     * doInBackground only starts a chain of Parse background saves and returns at once; the real
     * outcome is handled in the nested callbacks, each step starting only after the previous one
     * succeeds.
     */
    public class StartParseDownload extends AsyncTask<String, Void, Boolean> implements Runnable
    {

        private boolean result = false;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean bool) {

            if(result)
            {

            }

            super.onPostExecute(bool);

        }

        @Override
        protected Boolean doInBackground(final String... args) {
            synchronized (this)
            {

                // The post is added to the user's "posts" relation first, but the relation change
                // is stored only when the user is saved, which happens after the post save
                // succeeds.
                ParseRelation<ParseObject> relation = userObject.getRelation("posts");

                relation.add(postObject);

                postObject.saveInBackground(new SaveCallback() {

                    public void done(com.parse.ParseException e) {
                        if (e == null) {

                            userObject.saveInBackground(new SaveCallback() {
                                public void done(com.parse.ParseException e) {
                                    if (e == null) {

                                        // A fresh pointer is fetched so postCount is read from the
                                        // server copy rather than from the local userObject.
                                        ParseObject tempUser = ParseObject.createWithoutData("_User", userObject.getObjectId());

                                        tempUser.fetchInBackground(new GetCallback<ParseObject>() {
                                            public void done(ParseObject object, com.parse.ParseException e) {
                                                if (e == null) {

                                                    // An empty tag list skips this loop and goes
                                                    // straight to the main screen.
                                                    for (int z = 0; z<listOfTagsForNotification.size();z++)
                                                    {

                                                        String value = listOfTagsForNotification.get(z);
                                                        // notify the tagged user and save a tag record

                                                        runParseCloudCodeNotification(value);
                                                        saveTagtToDatabase(value, userObject.getObjectId(), userObject.getString("firstName") + " " + userObject.getString("lastName"));

                                                    }
                                                    // pass the updated post count on to the main screen

                                                    Student s = new Student();

                                                    // getNumber returns a Number; intValue turns it into
                                                    // the int that Student holds.
                                                    s.setPostCount(object.getNumber("postCount").intValue());

                                                    Intent i = new Intent(getApplicationContext(), BraviRenMainTabbed.class);
                                                    i.putExtra("studentObject", s);
                                                    // CLEAR_TOP: if the main screen is already in the
                                                    // task, the activities above it, this one included,
                                                    // are removed and it receives this intent.
                                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    finish();
                                                    startActivity(i);
                                                }
                                            }

                                        });

                                    } else {
                                        Log.e("Parse userObject ERROR ", " " + e);
                                        Log.e("Parse userObject ERROR ", " " + e.getMessage());
                                        // The post itself was saved already; Retry in the dialog
                                        // runs a new task that adds it to the relation and saves
                                        // both objects again.
                                        execTask.cancel(true);
                                        noParseConnectionAlert(WriteStoryAnimation.this, "Hey there!");

                                    }
                                }

                            });
                        } else {
                            // A failed post save offers Retry or Cancel, as a failed user save does.
                            Log.e("Parse postObject ERROR ", " " + e);
                            Log.e("Parse postObject ERROR ", " " + e.getMessage());
                            noParseConnectionAlert(WriteStoryAnimation.this, "Hey there!");
                        }
                    }
                });

            }
            return result;
        }

        @Override
        public void run() {

        }
    }

    /**
     * Calls the cloud function "notifyUser" with the tagged user's id and the poster's id; the
     * callback ignores both the result and any error.
     */
    private void runParseCloudCodeNotification(String userId)
    {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("postingUser", userObject.getObjectId());
        ParseCloud.callFunctionInBackground("notifyUser", params, new FunctionCallback<List<ParseObject>>() {
            public void done(List<ParseObject> results, com.parse.ParseException e) {

            }
        });

    }

    /**
     * Sends an analytics event, then saves a ContactRequestsRecord from poster to tagged user; for
     * firstName "A" and lastName "B" the message is "A B just tagged you in their Story.", and a
     * missing name part prints as "null".
     */
    private void saveTagtToDatabase(final String receivingUser, final String postingUser, final String postingUserName)
    {
        mTracker.send(new HitBuilders.EventBuilder().setCategory(AnalyticsEventTrackingHelper.action).setAction("Tagged someone in their story -Android").setLabel("Write Story").build());

        // save a record

        ParseObject contactRequestRecordObject = new ParseObject("ContactRequestsRecord");

        contactRequestRecordObject.put("senderId", postingUser);

        contactRequestRecordObject.put("receiverId", receivingUser);

        contactRequestRecordObject.put("message", postingUserName + " just tagged you in their Story.");

        // New records start in the "none" state.
        contactRequestRecordObject.put("states","none");

        contactRequestRecordObject.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(com.parse.ParseException e)
            {
                if (e == null) {
                    Log.e("contactrequestrecord", "success");
                } else {
                    Log.e("contactrequestrecord_error", e.toString());
                }
            }
        });
    }

    /**
     * Shown after a failed Parse save; Retry starts a new save task on the same postObject, while
     * Cancel cancels execTask and finishes the given activity.
     */
    public void noParseConnectionAlert(final Activity activity, final String name)
    {
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(activity);

        qustomDialogBuilder.setTitle(name);

        qustomDialogBuilder.setDividerColor(ColorController.bright_green);

        qustomDialogBuilder.setMessage("We are having issues posting your story. Please try again after sometime!");

        qustomDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Retry Button clicked -Android").setLabel("Posting story retry").build());
                new StartParseDownload().execute();
            }
        });

        qustomDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Cancel Button clicked -Android").setLabel("Posting story retry cancelled").build());
                execTask.cancel(true);
                activity.finish();
            }
        });

        AlertDialog dialog = qustomDialogBuilder.create();

        // AlertDialog.getButton returns null before the dialog is shown, so the buttons are styled
        // in the show listener.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button buttonNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                buttonPos.setTextSize(17);
                buttonPos.setTypeface(TypeFaceController.titleFace(activity.getApplicationContext()));

                buttonNeg.setTextSize(17);
                buttonNeg.setTypeface(TypeFaceController.titleFace(activity.getApplicationContext()));


            }
        });

        dialog.show();
    }

    /**
     * Shown when the device is offline before the upload; Retry repeats the source choice from
     * onCreate without delay, and if still offline opens another copy of this dialog.
     */
    public void noInternetConnectionAlert(final Activity activity, final String name)
    {
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(activity);

        qustomDialogBuilder.setTitle(name);

        qustomDialogBuilder.setDividerColor(ColorController.bright_green);

        qustomDialogBuilder.setMessage("We are having issues posting your story. Check your internet settings and please try again!");

        qustomDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                // Same rule as onCreate: the literal "null" selects webText as the HTML to parse.
                if (listOfElements.contentEquals("null"))
                {
                    if (NetworkController.isConnectingtoInternet(WriteStoryAnimation.this)) {
                        new downloadAllTheThings(webText).execute();
                    } else {
                        noInternetConnectionAlert(WriteStoryAnimation.this, "Hey there!");
                    }

                }
                else
                {
                    if (NetworkController.isConnectingtoInternet(WriteStoryAnimation.this)) {
                        new downloadAllTheThings(listOfElements).execute();
                    } else {
                        noInternetConnectionAlert(WriteStoryAnimation.this, "Hey there!");
                    }

                }


            }
        });

        qustomDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Nothing has been saved at this point, so finishing drops the story.
                activity.finish();
            }
        });

        AlertDialog dialog = qustomDialogBuilder.create();

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button buttonNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                buttonPos.setTextSize(17);
                buttonPos.setTypeface(TypeFaceController.titleFace(activity.getApplicationContext()));

                buttonNeg.setTextSize(17);
                buttonNeg.setTypeface(TypeFaceController.titleFace(activity.getApplicationContext()));


            }
        });

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Facebook callback manager after the default handling.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.e("callback","result");
    }

    /**
     * Each run parses its own copy of the HTML and keeps its own file list, so a retry starts
     * again from the original source string.
     */
    public class downloadAllTheThings extends AsyncTask<Void,Void,Void>
    {

        List<ParseFile> parseFileList = new ArrayList<ParseFile>();
        Document doc;
        Elements imgs;
        // set when an image cannot be fetched; posting then stops at the connection message
        boolean downloadFailed = false;

        public downloadAllTheThings(String htmlSource)
        {
            // Parsing happens in the constructor, on the calling thread, before execute moves the
            // downloads to the background.
            Document doc = Jsoup.parse(htmlSource);
            this.doc = doc;
        }

        @Override
        protected  Void doInBackground(Void... none)
        {
            // Images are processed in document order, so the first img in the story becomes the
            // cover photo later.
            Elements imgs = doc.select("img");
            for (int i = 0; i < imgs.size(); i++)
            {

                // The document was parsed without a base URI, so only an absolute src resolves to
                // a fetchable URL here.
                String src = imgs.get(i).absUrl("src");

                // A new client is created for every image.
                DefaultHttpClient client = new DefaultHttpClient();

                HttpGet request = new HttpGet(src);

                HttpResponse response = null;
                try {
                    response = client.execute(request);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException | IllegalStateException e) {
                    // IllegalStateException: a src with no host, as a failed upload leaves
                    e.printStackTrace();
                }
                // A null response means the request threw; the loop stops, files uploaded so far
                // stay on Parse, and onPostExecute shows the offline dialog instead of saving.
                if (response == null) {
                    downloadFailed = true;
                    break;
                }

                HttpEntity entity = response.getEntity();

                // If getContent throws, is stays null, the read loop is skipped and an empty byte
                // array is uploaded for this image.
                InputStream is = null;
                try {
                    is = entity.getContent();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
                // Reads in 8 KB chunks; a 20,000-byte image arrives as 8192, 8192 and 3616 bytes,
                // then read returns -1 and the loop ends.
                byte[] chunk = new byte[8192];

                while (is != null) {
                    int n = 0;
                    try {
                        n = is.read(chunk, 0, chunk.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // stop at end of stream or on a read error
                    if (n <= 0) {
                        break;
                    }

                    imageBuffer.write(chunk, 0, n);
                }

                byte[] imageBlob = imageBuffer.toByteArray();

                ParseFile parseFile = new ParseFile(imageBlob);

                // Added to the list before the upload, so a file whose save throws is still in the
                // photos list.
                parseFileList.add(parseFile);

                try {
                    // save blocks until the upload finishes, which is why it runs here in
                    // doInBackground instead of on the UI thread.
                    parseFile.save();

                    // Selecting img[src] on the element matches that element itself and sets its
                    // src to the uploaded file's URL; if the save threw, the original src is left.
                    imgs.get(i).select("img[src]").attr("src", parseFile.getUrl());

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            super.onPostExecute(none);

            // onPostExecute runs on the UI thread, so the dialog can be shown directly from here.
            if (downloadFailed) {
                noInternetConnectionAlert(WriteStoryAnimation.this, "Hey there!");
                return;
            }

            Element tEl = doc.body();

            // Jsoup escapes & as &amp; on output, for example "a=1&b=2" in a URL becomes
            // "a=1&amp;b=2". This turns every &amp; back into &, including any that were in the
            // original text.
            String replaceAndTags = tEl.html().replaceAll("&amp;", "&");

            // The photo list keeps document order; its first entry also becomes the single "photo"
            // field when there is at least one image.
            postObject.put("photos", parseFileList);

            if (parseFileList.size()>0) {
                postObject.put("photo", parseFileList.get(0));
            }

            postObject.put("htmlContent", replaceAndTags);

            // Saving starts only after every image has been processed, so the stored HTML already
            // points at the uploaded files.
            savePost();

        }
    }

}

/*
 * Shows another student's profile, opened with a user objectId in the "userId" extra, and lets the
 * signed-in user ask to exchange WhatsApp numbers with them. onCreate starts several independent
 * background Parse calls. getUserData fetches the viewed user, fills the header, photo, college
 * and course text, and rebuilds the options menu. setLastLocation calls the studentsPosts cloud
 * function, picks the newest post with a place or a trip, and renders a static map.
 * checkDisableConnectButton runs the ContactRequestsRecord queries that decide whether the connect
 * button is enabled, and the window ignores touches until one of them reaches
 * disableOrEnableConnectButton. Fields such as clickedObj, userViewedId, the map coordinates and
 * the button flags carry results between these callbacks.
 */
package com.braviren.main.view_profile;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.StudentController;
import com.braviren.controllers.TimeSplitterController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.nav_fragments.YourStoryFragment;
import com.braviren.main.your_profile.EditYourProfile;
import com.braviren.not_registered.account_creation.Login;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ImageZoomFriends;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.RoundedRectangleTransform;
import com.braviren.utilities.maps.MapPopUpDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields start empty or at sentinel values and are filled later by callbacks started in
 * onCreate. Any method that reads them has to cope with the case where nothing has arrived yet.
 */
public class ViewProfileNotificationActivity extends AppCompatActivity {

    private Tracker mTracker;
    private TextView pFirstName;
    private TextView pOtherDetails;
    private ImageView profileImgOnProfile;
    private LinearLayout questionAnswerChildLayout;
    private LinearLayout questionAnswerLayout;
    private ImageView cStaticMap;
    /**
     * Copied from clickedObj's objectId in getUserData, so it equals userId. The contact-request
     * queries compare it with the receiverId column.
     */
    private String userViewedId; //The current user they are looking at
    /**
     * Stays null when the intent carries no extras, and is then passed unchanged to getUserData.
     */
    String userId; //Id of the profile to show, passed in the intent extras
    private String dateOfBirthStr;
    private String mainBodyDetailsOfUser;
    private String courseDetailsOfUser;
    private String bitmapStr;
    private String collegeDetailsOfUser;
    private Bitmap bmp;
    //All data needed to grab users
    ParseObject clickedObj;
    private List<Student> studentDetails = new ArrayList<Student>();
    private List<ParseObject> oldPostParseObjectList = new ArrayList<ParseObject>();
    private TextView pFollowersAndReaders;
    private TextView listSeparatorId;
    /**
     * -10000 lies outside every valid latitude and longitude, so it marks "no location yet". The
     * pop-up flags keep the map click from using these values until setLastLocation's callback
     * replaces them.
     */
    private double latestLat = -10000;
    private double latestLong = -10000;
    boolean fromHomeScreen = false;
    private TextView pUpdated;
    /**
     * The four trip fields hold swapped values: the ...Long... names receive latitudes and the
     * ...Lat... names receive longitudes, as parsed in setLastLocation.
     */
    protected double latestLongToMultiTrip = -10000;
    protected double latestLatToMultiTrip = -10000;
    protected double latestLongFromMultiTrip = -10000;
    protected double latestLatFromMultiTrip = -10000;
    /**
     * Set in setLastLocation's callback by the kind of data the newest located post carries. The
     * map click opens a pop-up only when exactly one of the two is true.
     */
    private boolean latestMapPopUpIsStandard = false;
    private boolean latestMapPopUpIsTrip = false;
    TableRow featured_row;
    private TextView numberOfPosts;
    private TextView numberOfStoryViews;
    private TextView numberOfFavourites;
    private TextView featuredText;
    private View view4;
    private View view5;
    private View view6;
    /**
     * Shared by all three dialog builders, each of which replaces it before showing. Button
     * listeners read the field at click time, so they act on the dialog created in the same
     * method.
     */
    private AlertDialog alertDialog = null;
    /*
     * CONNECT SECTION
     */
    Button connection_request_button;
    /**
     * Decided by the three ContactRequestsRecord queries and by a successful send. It only reaches
     * the button through disableOrEnableConnectButton.
     */
    boolean disableConnectButton = false;
    /**
     * Set only by checkApprovedState. When true, the connect click shows the save-contact dialog
     * instead of sending another request.
     */
    private boolean isApproved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_view_standard);
        //Block touches until the connect button state is known
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();
        pFirstName = (TextView) findViewById(R.id.pFirstName);
        pOtherDetails = (TextView) findViewById(R.id.pOtherDetails);
        pFirstName.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        pOtherDetails.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        pUpdated = (TextView) findViewById(R.id.pUpdated);
        profileImgOnProfile = (ImageView) findViewById(R.id.profileImgOnProfile);
        connection_request_button = (Button) findViewById(R.id.connection_request_button);
        connection_request_button.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        cStaticMap = (ImageView) findViewById(R.id.cStaticMap);
        pFollowersAndReaders = (TextView) findViewById(R.id.pFollowersAndReaders);
        this.listSeparatorId = (TextView) findViewById(R.id.listSeparatorId);
        pFollowersAndReaders.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        featuredText = (TextView) findViewById(R.id.featuredText);
        featuredText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        connection_request_button.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        // The button starts half transparent and disabled. disableOrEnableConnectButton sets alpha
        // 255 and enables it once the request history allows.
        connection_request_button.getBackground().setAlpha(128);
        connection_request_button.setEnabled(false);
        view4 = findViewById(R.id.view4);
        view5 = findViewById(R.id.view5);
        view6 = findViewById(R.id.view6);
        numberOfPosts = (TextView) findViewById(R.id.totalNumberOfPosts);
        numberOfStoryViews = (TextView) findViewById(R.id.totalNumberOfStoryViews);
        numberOfFavourites = (TextView) findViewById(R.id.totalNumberOfFavourites);
        featured_row = (TableRow) findViewById(R.id.featured_row);
        //These are always gone on this page
        numberOfPosts.setVisibility(View.GONE);
        numberOfStoryViews.setVisibility(View.GONE);
        numberOfFavourites.setVisibility(View.GONE);
        view4.setVisibility(View.GONE);
        view5.setVisibility(View.GONE);
        view6.setVisibility(View.GONE);
        questionAnswerChildLayout = (LinearLayout) findViewById(R.id.questionAnswerChildLayout);
        questionAnswerLayout = (LinearLayout) findViewById(R.id.questionAnswerLayoutHolder);
        pUpdated.setVisibility(View.GONE);
        questionAnswerLayout.setVisibility(View.GONE);
        questionAnswerChildLayout.setVisibility(View.GONE);
        // Without extras, userId stays null and fromHomeScreen stays false, which selects the
        // signed-in menu path in onCreateOptionsMenu.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            userId = extra.getString("userId");
            fromHomeScreen = extra.getBoolean("fromHomeScreen");
        }
        // The fetch runs in the background. It must start before setLastLocation and
        // checkDisableConnectButton, because both read clickedObj or userViewedId filled in here.
        getUserData(userId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Study Story");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        listSeparatorId.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        profileImgOnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The catch covers a user with no profilePhoto (getParseFile returns null) and a
                // click made before the fetch has filled clickedObj.
                try {
                    if (clickedObj.getParseFile("profilePhoto").getUrl() != null) {
                        Intent i = new Intent(ViewProfileNotificationActivity.this, ImageZoomFriends.class);
                        i.putExtra("imageUrl", clickedObj.getParseFile("profilePhoto").getUrl());
                        startActivity(i);
                    }
                }
                catch (Exception e) {
                    Log.e("ImageException",e.toString());
                }
            }
        });
        cStaticMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map view is disabled for 1000 ms so a quick second tap cannot open a second
                // pop-up on top of the first.
                cStaticMap.setEnabled(false);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Re-enable after 1000ms
                        cStaticMap.setEnabled(true);
                    }
                }, 1000);
                // Single-point pop-up at the newest post's location. If setLastLocation set both
                // flags, neither branch runs.
                if(latestMapPopUpIsStandard && !latestMapPopUpIsTrip) {
                    FragmentManager fm = getFragmentManager();
                    MapPopUpDialog newFragment = MapPopUpDialog.newInstance(latestLat, latestLong,"FromClick");
                    newFragment.setRetainInstance(true);
                    newFragment.show(fm, "fragment_dialog");
                }
                if(latestMapPopUpIsTrip && !latestMapPopUpIsStandard) {
                    FragmentManager fm = getFragmentManager();
                    // Because the trip fields are stored swapped, passing the ...Long... fields
                    // first gives the pop-up latitude before longitude for both ends.
                    MapPopUpDialog newFragment = MapPopUpDialog.newInstance(latestLongFromMultiTrip, latestLatFromMultiTrip,latestLongToMultiTrip, latestLatToMultiTrip, true, 10);
                    newFragment.setRetainInstance(true);
                    newFragment.show(fm, "fragment_dialog");
                }
            }
        });
        // Only clickedObj's objectId is needed here, and createWithoutData set it synchronously,
        // so these calls need not wait for the user fetch.
        setLastLocation();
        checkDisableConnectButton();
        connection_request_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AnalyticsEventTrackingHelper.action)
                        .setAction("Connect via WhatsApp Button clicked -Android")
                        .setLabel("View Profile")
                        .build());
                ParseUser currentUser = ParseUser.getCurrentUser();
                // isConnected on the signed-in user gates every connect action. Without it, the
                // user is only asked to update their own profile.
                if (currentUser.getBoolean("isConnected")) {
                    if(isApproved) {
                        viewApprovedContactDialog(clickedObj.getString("firstName") + " " + clickedObj.getString("lastName"),clickedObj.getString("mobile"));
                    }
                    else {   sendConnectRequest(userViewedId, currentUser.get("firstName").toString() + " " + currentUser.get("lastName").toString(), currentUser.get("mobile").toString(), currentUser.getObjectId());
                    }
                }
                else {
                    updateProfileDialog();
                }
            }
        });
    }

    /**
     * Builds one of two menus. A visitor from the home screen gets the login menu. Otherwise
     * nothing is added until the user fetch completes, and the connect button plus the post-login
     * menu appear only when the viewed user has isConnected set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fromHomeScreen) {
            getMenuInflater().inflate(R.menu.home_menu, menu);
        } else {
            boolean isConnected = false;
            if (!clickedObj.isDataAvailable()) {
                return true; // built again once the background fetch in getUserData has the user
            }
            try {
                // The user object is loaded by now, so fetchIfNeeded does not fetch again. On
                // failure the connect menu and button stay hidden.
                isConnected = clickedObj.fetchIfNeeded().getBoolean("isConnected");
            } catch (ParseException e) {
                Log.e("isConnected", e.toString());
            }
            if (isConnected) {
                connection_request_button.setVisibility(View.VISIBLE);
                getMenuInflater().inflate(R.menu.home_menu_post_login, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the login item is handled, and only on the home-screen menu. Every other item,
        // including the toolbar's up arrow, goes to the default handling.
        if (fromHomeScreen) {
            switch (item.getItemId()) {
                case R.id.home_login_string: {
                    Intent i = new Intent(ViewProfileNotificationActivity.this, Login.class);
                    startActivity(i);
                    return true;
                }

                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (disableConnectButton) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void getUserData(String userId) {
        // The user is looked up by objectId in the built-in "_User" class. If the fetch fails,
        // the exception is only logged and the details stay empty.
        clickedObj = ParseObject.createWithoutData("_User", userId);
        userViewedId = clickedObj.getObjectId();
        clickedObj.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // With the data now loaded, invalidateOptionsMenu makes onCreateOptionsMenu
                    // run again and pass its isDataAvailable check, which is what reveals the
                    // connect button.
                    invalidateOptionsMenu();
                    try {
                        // The try keeps an exception thrown while filling views, such as a user
                        // without a profilePhoto, to a log entry.
                        setData(clickedObj);
                    } catch (Exception e2) {
                        Log.e("Exception", e2.toString());
                    }
                } else {
                    Log.e("Exception", e.toString());
                }
            }
        });
    }

    /**
     * Fills the header from the fetched user. The detail line is built in two stages: the age and
     * country appear at once, then grabCourseData rewrites the line after the college and course
     * fetches finish.
     */
    private void setData(ParseObject objToShow) throws java.text.ParseException {
        try {
            // The detail line starts as "<age> <YourStoryFragment.bulletText> <countryFrom> ". The
            // trailing space separates it from the course text appended later.
            mainBodyDetailsOfUser = TimeSplitterController.generateAge(objToShow.getDate("dateOfBirth").toString()) +
                    " " + YourStoryFragment.bulletText + " " + objToShow.getString("countryFrom") + " ";
        } catch (Exception e3) {
            // A missing dateOfBirth makes getDate return null, and the resulting exception drops
            // the age part so only the country remains.
            mainBodyDetailsOfUser = objToShow.getString("countryFrom") + " ";
        }
        pFirstName.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        pFirstName.setText(Html.fromHtml(objToShow.getString("firstName") + " " + objToShow.getString("lastName")));
        connection_request_button.setText("Connect via WhatsApp");
        try {
            // Any positive featuredRating shows the featured row. Zero, or a failure while reading
            // the field, hides it.
            if (objToShow.getInt("featuredRating") > 0) {
                featured_row.setVisibility(View.VISIBLE);
            } else {
                featured_row.setVisibility(View.GONE);
            }
        } catch (Exception e3) {
            featured_row.setVisibility(View.GONE);
        }
        pOtherDetails.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        // Html.fromHtml is used because the course and college parts added later contain <b> tags.
        pOtherDetails.setText(Html.fromHtml(mainBodyDetailsOfUser));
        // Without a college pointer, grabCourseData is never called, so the detail line keeps only
        // the age and country even if a course is set.
        ParseObject collegeObject = clickedObj.getParseObject("college");
        if (collegeObject != null) {
            collegeObject.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        // The college's "studentsName" takes priority over its "name". The course
                        // fetch starts only after the college arrives, so collegeDetailsOfUser is
                        // set before grabCourseData uses it.
                        if (object.getString("studentsName") != null) {
                            collegeDetailsOfUser = " at " + "<b>" + object.getString("studentsName") + "</b>";
                            grabCourseData();

                        } else {
                            collegeDetailsOfUser = " at " + "<b>" + object.getString("name") + "</b>";
                            grabCourseData();
                        }
                    }
                }
            });
        }
        setProfilePhoto();
    }

    /**
     * Loads the viewed user's photo at 300x300 with a rounded-rectangle transform into the header.
     * A failed load shows the no_image drawable instead.
     */
    private void setProfilePhoto() {
        if (clickedObj.getParseFile("profilePhoto").getUrl() != null) {

            Picasso.with(getApplicationContext()).load(clickedObj.getParseFile("profilePhoto").getUrl()).error(R.drawable.no_image).resize(300,300).transform(new RoundedRectangleTransform()).into(profileImgOnProfile);
        }
    }

    /**
     * Asks the studentsPosts cloud function for the viewed user's posts from offset 0. From these
     * it picks the newest post that has either a single location or tripPoints, stores its
     * coordinates, and starts the matching map download.
     */
    private void setLastLocation() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userid", clickedObj.getObjectId());
        params.put("skip", 0);

        ParseCloud.callFunctionInBackground("studentsPosts", params, new FunctionCallback<List<List<ParseObject>>>() {
            @Override
            public void done(List<List<ParseObject>> arg0, ParseException arg1) {
                // A null or empty result, including the failure case where arg0 is null, leaves
                // the map untouched.
                if (arg0 != null && arg0.size() != 0) {
                    long timeResetter = 0;
                    int positionOfLatestTime = 0;
                    // Only the first object of each inner list is inspected. Example: createdAt
                    // times 500, 900 and 700 ms for three located posts end with
                    // positionOfLatestTime = 1.
                    for (int i = 0; i < arg0.size(); i++) {
                        if (arg0.get(i).get(0).getParseGeoPoint("location") != null || arg0.get(i).get(0).getJSONArray("tripPoints") != null) {
                            Date dateTime = arg0.get(i).get(0).getCreatedAt();
                            long tempTime = dateTime.getTime();
                            if(tempTime > timeResetter) {
                                timeResetter = tempTime;
                                positionOfLatestTime = i;
                            }
                        }
                    }
                    // If no post has either field, positionOfLatestTime stays 0 and both checks
                    // below fail on that post, so no map is drawn.
                    if (arg0.get(positionOfLatestTime).get(0).getParseGeoPoint("location") != null) {
                        ParseGeoPoint po = arg0.get(positionOfLatestTime).get(0).getParseGeoPoint("location");
                        latestLat = po.getLatitude();
                        latestLong = po.getLongitude();
                        latestMapPopUpIsStandard = true;
                        GrabMapData gmpd = new GrabMapData(ViewProfileNotificationActivity.this, latestLat, latestLong);
                        gmpd.execute();
                    }
                    // A post that has both a location and tripPoints sets both flags. It still
                    // downloads both maps, and the later result overwrites the image.
                    if (arg0.get(positionOfLatestTime).get(0).getJSONArray("tripPoints") != null) {

                        JSONArray trips = arg0.get(positionOfLatestTime).get(0).getJSONArray("tripPoints");
                        try {
                            JSONObject json_obj = trips.getJSONObject(0);
                            //latitude and longitude are stored swapped here
                            latestLatToMultiTrip = Double.parseDouble(json_obj.getString("longitude"));
                            latestLongToMultiTrip = Double.parseDouble(json_obj.getString("latitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } try {
                            // Entry 0 fills the To fields and entry 1 the From fields. A missing
                            // entry throws JSONException, which is caught and leaves that pair at
                            // -10000.
                            JSONObject json_obj = trips.getJSONObject(1);
                            //latitude and longitude are stored swapped here
                            latestLatFromMultiTrip = Double.parseDouble(json_obj.getString("longitude"));
                            latestLongFromMultiTrip = Double.parseDouble(json_obj.getString("latitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        latestMapPopUpIsTrip = true;
                        // Swapped back: the ...Long...MultiTrip fields hold the latitudes.
                        MapRoute gmpd = new MapRoute(ViewProfileNotificationActivity.this, latestLongFromMultiTrip, latestLatFromMultiTrip, latestLongToMultiTrip, latestLatToMultiTrip);
                        gmpd.execute();
                    }
                }

            }

        });
    }


    /**
     * First of three chained ContactRequestsRecord lookups for sender = signed-in user and
     * receiver = viewed user. Here it looks for a record in any state other than "sent".
     */
    private void checkDisableConnectButton() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
        query.whereEqualTo("senderId", currentUser.getObjectId());
        query.whereEqualTo("receiverId", userViewedId);
        query.whereNotEqualTo("states","sent");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // No such record (or a failed query, which also gives a null object) means no
                // decided request exists, so the "sent" record's age is checked next.
                if (object == null) {
                    disableConnectButton = false;
                    checkStatesUpdateDate();
                } else {
                    // A state of "none" leaves the button enabled. Any other non-"sent" state, or
                    // none yet (a record whose state is still being set), disables it unless
                    // checkApprovedState later finds "approved" and enables it again.
                    if ("none".equalsIgnoreCase(object.getString("states"))) {
                        // checkApprovedState only starts a query here. Its callback arrives later,
                        // after the flag below is set, and may then override it.
                        checkApprovedState();
                        disableConnectButton = false;
                    } else {
                        checkApprovedState();
                        disableConnectButton = true;
                    }
                }
            }
        });
    }

    /**
     * Looks for this user's pending "sent" request to the viewed user. A request at most 14 days
     * old keeps the button disabled, and from 15 days on another request may be sent.
     */
    private void checkStatesUpdateDate() {

        final Date today = new Date();
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
        query.whereEqualTo("senderId", currentUser.getObjectId());
        query.whereEqualTo("receiverId", userViewedId);
        query.whereEqualTo("states", "sent");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // No pending request either: the button keeps the flag's false value and becomes
                // enabled, and touches are unblocked.
                if (object == null) {
                    disableOrEnableConnectButton();
                } else {
                    try {
                        // Days are whole UTC days, for example a record updated 16 calendar days
                        // ago gives 16 and enables the button.
                        int days = getDifferenceDays(today, object.getUpdatedAt());
                        if (days >= 15) {
                            disableConnectButton = false;
                            invalidateOptionsMenu();
                            disableOrEnableConnectButton();
                        } else {
                            //Disable
                            disableConnectButton = true;
                            invalidateOptionsMenu();
                            disableOrEnableConnectButton();
                        }
                    } catch (Exception e1) {
                        Log.e("updatedAt", e1.toString());
                    }
                }
            }
        });
    }

    /**
     * Clears the touch block set in onCreate and applies disableConnectButton to the button's
     * alpha and enabled state. Every query callback calls it, so whichever finishes last decides
     * the final state.
     */
    private void disableOrEnableConnectButton() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if(disableConnectButton) {
            connection_request_button.getBackground().setAlpha(128);
            connection_request_button.setEnabled(false);
        }
        else {
            connection_request_button.getBackground().setAlpha(255);
            connection_request_button.setEnabled(true);
        }

    }

    /**
     * Subtracts whole days since the epoch, 86,400,000 ms each, rather than dividing the time
     * difference. Example: d1 = 2 days 1 hour and d2 = 1 day 23 hours give 2 - 1 = 1, although
     * only 2 hours separate them.
     */
    public static int getDifferenceDays(Date d1, Date d2) {
        return (int) (d1.getTime() / (24 * 60 * 60 * 1000)) - (int) (d2.getTime() / (24 * 60 * 60 * 1000));
    }

    /**
     * Looks for an "approved" request from the signed-in user to the viewed user. Finding one sets
     * isApproved and forces the button on, overriding the disable from checkDisableConnectButton.
     */
    private void checkApprovedState() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
        query.whereEqualTo("senderId", currentUser.getObjectId());
        query.whereEqualTo("receiverId", userViewedId);
        query.whereEqualTo("states", "approved");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (object == null) {
                    isApproved = false;
                    disableOrEnableConnectButton();
                } else {
                    try {
                        isApproved = true;
                        disableConnectButton = false;
                        invalidateOptionsMenu();
                        disableOrEnableConnectButton();
                    }catch(Exception e1) {}
                }
            }
        });
    }

    /**
     * Sends the request through the connectRequestForContact cloud function. Only after it
     * succeeds is the request also recorded locally through saveContactRequestToDatabase and
     * requestSent, so a failed send leaves no record and the button stays as it was.
     */
    private void sendConnectRequest(String receivingUser, String postingUserName, String postingUserMobile, String postingUser) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("receivingUser", receivingUser);
        params.put("postingUser", postingUser);
        params.put("postingUserName", postingUserName);
        params.put("postingUserMobile", postingUserMobile);
        ParseCloud.callFunctionInBackground("connectRequestForContact", params, new FunctionCallback<String>() {
            public void done(String success, ParseException e) {
                if (e == null) {
                    Log.e("Successful", "Push");
                    // The button is disabled right away, matching what checkStatesUpdateDate will
                    // find for the next 14 days once the record is marked "sent".
                    disableConnectButton = true;
                    invalidateOptionsMenu();
                    disableOrEnableConnectButton();
                    sentContactDialog("Connection request sent successfully!");
                    // clickedObj's objectId is the same value as userViewedId, which was passed to
                    // the cloud function above.
                    saveContactRequestToDatabase(clickedObj.getObjectId(), postingUser, postingUserName);
                } else {
                    sentContactDialog("Connection request could not be sent. Please try again later.");
                }
            }
        });
    }

    /**
     * Creates a new ContactRequestsRecord with sender, receiver and message but no states value.
     * Each send adds another record, and only a successful save goes on to requestSent.
     */
    private void saveContactRequestToDatabase(String receivingUser, String postingUser, String postingUserName) {
        ParseObject contactRequestRecordObject = new ParseObject("ContactRequestsRecord");
        contactRequestRecordObject.put("senderId", postingUser);
        contactRequestRecordObject.put("receiverId", receivingUser);
        contactRequestRecordObject.put("message", postingUserName + " wishes to connect with you on WhatsApp.");
        contactRequestRecordObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.e("contactrequestrecord","success");
                    requestSent(receivingUser, postingUser);
                }
                else {
                    Log.e("contactrequestrecord_error",e.toString());
                }
            }
        });
    }

    /**
     * Asks the setStateContactRequest cloud function to mark the sender/receiver pair as "sent".
     * It runs only after the record exists, and a failure is not reported to the user.
     */
    private void requestSent(String receivingUser, String postingUser) {

        ParseUser.getCurrentUser();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("senderId", postingUser);
        params.put("receiverId", receivingUser);
        params.put("states", "sent");
        ParseCloud.callFunctionInBackground("setStateContactRequest", params, new FunctionCallback<String>() {
            public void done(String success, ParseException e) {
                if (e == null) {
                    Log.e("Successful", "Push");
                }
            }
        });
    }

    /**
     * Appends the course in bold and the college text to the detail line. Because it runs only
     * from the college callback, collegeDetailsOfUser is already set when the course arrives.
     */
    private void grabCourseData() {
        ParseObject courseObject = clickedObj.getParseObject("course");
        if (courseObject != null) {
            courseObject.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        // Example result: "<age> <bullet> <country> <b>course</b> at
                        // <b>college</b>".
                        courseDetailsOfUser = "<b>" + object.getString("course") + "</b>";
                        pOtherDetails.setText(Html.fromHtml(mainBodyDetailsOfUser + courseDetailsOfUser + collegeDetailsOfUser));
                    }
                }
            });
        }
    }

    /**
     * Background download of a Google Static Maps image that draws a trip: a marker at each end
     * and a red line between them. The result is shown in cStaticMap.
     */
    private class MapRoute extends AsyncTask<String, Void, Bitmap> {
        InputStream in = null;
        Bitmap bmp = null;
        Context mContext;
        String URL = "";
        double lat_from;
        double long_from;
        double lat_to;
        double long_to;

        public MapRoute(Context mContext, double lat_from, double long_from,double lat_to, double long_to) {
            this.lat_from = lat_from;
            this.long_from = long_from;
            this.lat_to = lat_to;
            this.long_to = long_to;
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The map is centred on the From point at zoom 2, a world-level view in which both
            // ends of a long trip fit.
            String URLStart = "http://maps.google.com/maps/api/staticmap?center=" + lat_from + "," + long_from
                    + "&zoom=2&size=600x400&markers=";
            // %7C is the encoded "|" that separates the two marker positions. The same string is
            // reused as the path's point list.
            String markers = lat_from + "," + long_from + "%7C" + lat_to + "," + long_to;
            try {
                URLEncoder.encode(markers, "UTF-8");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            String path = "&path=color:0xff0000ff%7Cweight:5%7C";
            try {
                URLEncoder.encode(path, "UTF-8");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            String sensor = "&sensor=false";
            // Parameter order: center and size, markers, path style, then the same two points as
            // the path, then sensor.
            URL = URLStart + markers + path + markers + sensor;
            HttpClient httpclient = new DefaultHttpClient();

            HttpGet request = new HttpGet(URL);
            try {
                HttpEntity HEntity = httpclient.execute(request).getEntity();
                in = HEntity.getContent();
                // decodeStream yields null when the response is not a decodable image. Only an
                // IOException makes the method return early.
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return bmp;
        }

        /**
         * The view is made visible even when result is null, in which case setImageBitmap leaves
         * it empty.
         */
        protected void onPostExecute(Bitmap result) {
            cStaticMap.setVisibility(View.VISIBLE);
            ImageController.ResizeRichImages(result, mContext);
            cStaticMap.setImageBitmap(result);
            if (result != null) {
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Background download of a Google Static Maps image for a single place: centred on the point
     * at zoom 4, with a blue marker labelled "!".
     */
    private class GrabMapData extends AsyncTask<String, Void, Bitmap> {
        InputStream in = null;
        Bitmap bmp = null;
        Context mContext;
        double latitude;
        double longitude;
        public GrabMapData(Context mContext, double latitude,double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String URLStart = "http://maps.google.com/maps/api/staticmap?center=";
            String marker = latitude + "," + longitude;
            String zoon = "&zoom=4&size=600x400";
            String sensor = "&sensor=false&markers=color:blue%7Clabel:!%7C" + latitude + "," + longitude;
            String URL = URLStart + marker + zoon + sensor;
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(URL);
            try {
                HttpEntity HEntity = httpclient.execute(request).getEntity();
                in = HEntity.getContent();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return bmp;
        }

        /**
         * Same handling as MapRoute: the view is shown and given the result, even when the
         * download returned null.
         */
        protected void onPostExecute(Bitmap result) {
            cStaticMap.setImageBitmap(result);
            cStaticMap.setVisibility(View.VISIBLE);
            ImageController.ResizeRichImages(result, mContext);
            if (result != null) {
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Shows the result of a connect request with the given message. The custom layout's button
     * only closes the dialog and logs an analytics event.
     */
    private void sentContactDialog(String message) {
        QustomDialogBuilder builder = new QustomDialogBuilder(this);
        // Set the dialog title
        builder.setTitle("Request Sent");
        // Set the dialog message
        builder.setMessage(message);
        builder.setDividerColor(ColorController.bright_green);
        View v = builder.setCustomView(R.layout.dialog_contact_request_sent, ViewProfileNotificationActivity.this);
        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
        saveMobileBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        saveMobileBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AnalyticsEventTrackingHelper.action)
                        .setAction("Editing profile to connect via WhatsApp -Android")
                        .setLabel("Edit Profile")
                        .build());
            }
        });

        // Create the alert dialog
        alertDialog = builder.create();
        // Styles the positive button when the dialog is shown, using the title typeface at 17sp.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
            }
        });
        alertDialog.show();
    }

    /**
     * Filled asynchronously by downloadProfileImageForContactSaving and read when the contact is
     * saved. It stays null if the download has not finished or has failed.
     */
    Bitmap profile_photo;

    /**
     * Offered once a request is approved: shows the viewed user's name and lets the signed-in user
     * add them to the device contacts with number and photo. The dialog cannot be dismissed by
     * back or an outside tap, only through its buttons.
     */
    private void viewApprovedContactDialog(String name, String mobile) {
        QustomDialogBuilder builder = new QustomDialogBuilder(this);
        // Set the dialog title
        builder.setTitle("Save Contact");
        builder.setCancelable(false);
        builder.setDividerColor(ColorController.bright_green);
        View v = builder.setCustomView(R.layout.save_contact, this);
        TextView message = (TextView) v.findViewById(R.id.message);
        message.setTypeface(TypeFaceController.generalTextFace(this));
        // The HTML font tag sets the message colour, and the name is inserted into the sentence as
        // is.
        message.setText(Html.fromHtml("<font color='#66625f'>" + "You are already connected with " + name + ". Do you want to save the contact?" + "</font>"));
        // Started as soon as the dialog opens, so the photo can download while the user reads the
        // prompt.
        downloadProfileImageForContactSaving();
        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
        saveMobileBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        // The positive slot is labelled "Cancel" and simply closes the dialog.
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                alertDialog.cancel();
            }
        });
        saveMobileBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                // profile_photo is filled only when the Picasso download started above has
                // finished. Until then, or if compression fails, bitmapToByteArray returns null
                // and the contact is created without a photo.
                row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapToByteArray(profile_photo));
                data.add(row);
                // SHOW_OR_CREATE_CONTACT with a tel: URI opens an existing contact with that
                // number, or offers to create one prefilled with the name and the photo row.
                Intent contactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, ContactsContract.Contacts.CONTENT_URI);
                contactIntent.setData(Uri.parse("tel:" + mobile));
                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                int PICK_CONTACT = 100;
                startActivityForResult(contactIntent, PICK_CONTACT);
                // The activity closes right after launching the contacts screen, so the user
                // returns to the previous screen.
                finish();
            }
        });

        // Create the alert dialog
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
            }
        });
        alertDialog.show();
    }

    /**
     * Compresses to JPEG at quality 100 for the contact's photo column. A null bitmap throws
     * inside the try and the method returns null.
     */
    private byte[] bitmapToByteArray(Bitmap bmp) {
        byte[] bs = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            bs = stream.toByteArray();
        } catch (Exception e) {
        }


        return bs;

    }

    /**
     * Loads the viewed user's photo into memory for the contact. fetchIfNeeded only returns the
     * loaded object here because the dialog opens after the user fetch has completed.
     */
    public void downloadProfileImageForContactSaving() {
        try {
            Picasso.with(this)
                    .load(clickedObj.fetchIfNeeded().getParseFile("profilePhoto").getUrl())
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Stored for the save button. Nothing is redrawn, because the bitmap
                            // is only needed when the contact is created.
                            profile_photo = bitmap;
                        }


                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }
                    });
        } catch (Exception e3) {
            // also a student without a photo: getParseFile returns null
            Log.e("imageUrl", e3.toString());
        }
    }

    /**
     * Shown when the signed-in user has not enabled WhatsApp. Its button closes the dialog and
     * opens the profile editor with their current data.
     */
    private void updateProfileDialog() {
        QustomDialogBuilder builder = new QustomDialogBuilder(this);
        // Set the dialog title
        builder.setTitle("Update Profile");
        // Set the dialog message
        builder.setMessage("Enable WhatsApp on your profile to connect with other students via WhatsApp");
        builder.setDividerColor(ColorController.bright_green);
        View v = builder.setCustomView(R.layout.dialog_add_your_contact, ViewProfileNotificationActivity.this);
        Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
        saveMobileBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                alertDialog.cancel();
            }
        });
        saveMobileBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                gatherUserDataForEditingUser();
            }
        });

        // Create the alert dialog
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(17);
                button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
            }
        });
        alertDialog.show();
    }

    /**
     * Builds a Student from the signed-in user's fields and opens EditYourProfile with it as the
     * "studentObject" extra. College and course names are added to the same object by background
     * fetches.
     */
    private void gatherUserDataForEditingUser() {
        final ParseObject user = ParseUser.getCurrentUser();
        final Student studentUserObject = new Student();
        studentUserObject.setStatusString(StudentController.getStatus(user, "status"));
        studentUserObject.setFirstName(user.getString("firstName"));
        studentUserObject.setLastName(user.getString("lastName"));
        studentUserObject.setCountryFrom(user.getString("countryFrom"));
        studentUserObject.setMobile(user.getString("mobile"));
        // isConnected is passed as the string "true" or "false".
        studentUserObject.setConnected("" + user.getBoolean("isConnected"));

        // The college and course fetches run in the background and fill studentUserObject later.
        // They may not finish before the object is put into the intent below.
        grabCollegeData(user, studentUserObject);
        studentUserObject.setEmail(user.getString("email"));
        try {
            // Any failure while reading the date, such as a missing dateOfBirth, leaves the age
            // string empty instead of stopping the editor from opening.
            if (user.getDate("dateOfBirth").toString() != null) {
                studentUserObject.setDateOfBirthStr(TimeSplitterController.generateAge(user.getDate("dateOfBirth").toString()));
            } else {
                studentUserObject.setDateOfBirthStr("");
            }
        } catch (Exception e) {
            studentUserObject.setDateOfBirthStr("");
        }
        Intent i = new Intent(this, EditYourProfile.class);
        // The bitmapStr extra is added only when the Student already holds image bytes. A failed
        // decode falls back to resizeToCircle on the null bitmap.
        if (studentUserObject.getByteArray() != null) {

            Bitmap tempBitmap = ImageController.BitmapCompressProfilePhoto(studentUserObject.getByteArray());
            if (tempBitmap != null) {
                tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, this);
            } else {
                tempBitmap = ImageController.resizeToCircle(tempBitmap,this);
            }
            String s = ImageController.bitmapToStringOld(tempBitmap,this);
            i.putExtra("bitmapStr", s);
        }
        i.putExtra("studentObject", studentUserObject);
        startActivity(i);
    }

    /**
     * Same lookup as setData uses for the viewed user, here for the signed-in user: "studentsName"
     * is preferred over "name", and the course fetch starts only after the college has arrived.
     */
    private void grabCollegeData(final ParseObject user, final Student studentUserObject) {
        ParseObject collegeObject = user.getParseObject("college");
        if (collegeObject != null) {
            collegeObject.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        if (object.getString("studentsName") != null) {
                            studentUserObject.setCollegeName(object.getString("studentsName"));
                            grabCourseData(user, studentUserObject);

                        } else {
                            studentUserObject.setCollegeName(object.getString("name"));
                            grabCourseData(user, studentUserObject);
                        }
                    }
                }
            });
        }
    }

    /**
     * Overload of grabCourseData that writes the course name into the Student instead of the
     * on-screen text. Nothing happens if the user has no course or the fetch fails.
     */
    public void grabCourseData(ParseObject user, final Student studentUserObject) {
        ParseObject courseObject = user.getParseObject("course");
        if (courseObject != null) {
            courseObject.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        studentUserObject.setCourseName(object.getString("course"));
                    }
                }
            });
        }
    }
}

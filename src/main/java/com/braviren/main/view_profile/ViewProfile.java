/*
 * Shows another student's profile. The student comes from the intent's "studentObject" extra and
 * is fetched from Parse as a "_User" row; on success, separate background queries fill in the
 * photo, the name and details, the question-and-answer entries and the favourites/readers line. In
 * parallel, setLastLocation asks the "studentsPosts" cloud function for posts and draws the newest
 * location or trip as a static map through GrabMapData or MapRoute. checkDisableConnectButton,
 * checkStatesUpdateDate and checkApprovedState query "ContactRequestsRecord" to set
 * disableConnectButton and isApproved, and touches stay blocked until disableOrEnableConnectButton
 * clears the window flag. Pressing the button saves an approved contact, sends a request, or asks
 * the current user to edit their own profile.
 */
package com.braviren.main.view_profile;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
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

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's own fields carry state between the many Parse callbacks, so each callback reads
 * whatever the others have written by the time it runs.
 */
public class ViewProfile extends AppCompatActivity {

	private ImageView profileImgOnProfile, cStaticMap;
	private TextView pFirstName, pOtherDetails,  pFollowersAndReaders, pUpdated, listSeparatorId, numberOfPosts, numberOfStoryViews, numberOfFavourites, featuredText;
	Button connection_request_button;
	private Student stud;
	private View view4, view5, view6;
	/**
	 * Holds the Student passed in the intent; the code only ever adds that one entry to it.
	 */
	private List<Student> studentDetails = new ArrayList<>();;
	/**
	 * Starts as an id-only pointer built in onCreate and is replaced by the fully fetched user
	 * once the background fetch succeeds.
	 */
	private ParseObject userViewed;
	/**
	 * Collects the first object of each group returned by "studentsPosts" so that
	 * doWhatAysncDoesTestMethod can render older question/answer pairs.
	 */
	private List<ParseObject> oldPostParseObjectList = new ArrayList<>();
	private String userViewedId, mainBodyDetailsOfUser, collegeDetailsOfUser, courseDetailsOfUser, bitmapStr, dateOfBirthStr;
	private LinearLayout questionAnswerChildLayout, questionAnswerLayout;
	/**
	 * These coordinates keep their starting value until setLastLocation finds a post with a
	 * location or trip points.
	 */
	private double latestLat = -10000.0;
	private double latestLong = -10000.0;
	/**
	 * Read from the "fromHomeScreen" extra; it decides which menu is inflated and which menu items
	 * are handled.
	 */
	boolean fromHomeScreen = false;
	/**
	 * The four trip fields are filled from the "tripPoints" JSON with the latitude and longitude
	 * keys crossed relative to their names (see setLastLocation).
	 */
	protected double latestLongToMultiTrip = -10000.0;
	protected double latestLatToMultiTrip = -10000.0;
	protected double latestLongFromMultiTrip = -10000.0;
	protected double latestLatFromMultiTrip = -10000.0;
	/**
	 * The map click opens a dialog only when exactly one of these two flags is true; if the newest
	 * post has both a location and trip points, both flags are set and the click does nothing.
	 */
	private boolean latestMapPopUpIsStandard = false;
	private boolean latestMapPopUpIsTrip = false;
	private Tracker mTracker;
	/**
	 * Shared by all three dialog builders; each one overwrites it before showing, and the button
	 * handlers cancel whichever dialog is current when they run.
	 */
	private AlertDialog alertDialog = null;
	TableRow featured_row;
	/**
	 * Set by the request-state queries and after a successful send; disableOrEnableConnectButton
	 * turns it into the button's enabled state.
	 */
	boolean disableConnectButton = false;
	/**
	 * True only after checkApprovedState finds an "approved" record; it switches the button from
	 * sending a request to offering to save the contact.
	 */
	private boolean isApproved = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the screen, starts the user fetch, the location lookup and the request-state
		// chain, and wires the click handlers.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_view_standard);

        //block touches until the connect button state is known
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		
		//this is to grab the tracker which is controlled globally for analytics
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();
		
		//fallback fonts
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
		listSeparatorId = (TextView) findViewById(R.id.listSeparatorId);
		pFollowersAndReaders.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		featuredText = (TextView) findViewById(R.id.featuredText);
		featuredText.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		connection_request_button.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		// The button starts half transparent (alpha 128 out of 255) and disabled; only
		// disableOrEnableConnectButton changes that once the request state is known.
		connection_request_button.getBackground().setAlpha(128);
		connection_request_button.setEnabled(false);

		
		
        //////////////this stuff is not in use
		view4 = findViewById(R.id.view4);
		view5 = findViewById(R.id.view5);
		view6 = findViewById(R.id.view6);
		numberOfPosts = (TextView) findViewById(R.id.totalNumberOfPosts);
		numberOfStoryViews = (TextView) findViewById(R.id.totalNumberOfStoryViews);
		numberOfFavourites = (TextView) findViewById(R.id.totalNumberOfFavourites);
		featured_row = (TableRow) findViewById(R.id.featured_row);
		numberOfPosts.setVisibility(View.GONE);
		numberOfStoryViews.setVisibility(View.GONE);
		numberOfFavourites.setVisibility(View.GONE);
		view4.setVisibility(View.GONE);
		view5.setVisibility(View.GONE);
		view6.setVisibility(View.GONE);
        //////////////////////////////////////////////////////////////////////////////////////////

		

		//////////////the question/answer section stays hidden until data arrives

		questionAnswerChildLayout = (LinearLayout)findViewById(R.id.questionAnswerChildLayout);
		questionAnswerLayout = (LinearLayout)findViewById(R.id.questionAnswerLayoutHolder);
		pUpdated.setVisibility(View.GONE);
		questionAnswerLayout.setVisibility(View.GONE);
		questionAnswerChildLayout.setVisibility(View.GONE);

		////////////////////////////////////////////////////////////

		
		//retrieve your data from the intent
		try{
            // Without a "studentObject" extra, or if reading it throws, the activity is finished;
            // otherwise the viewed user's id comes from the parcelled Student.
            Intent i = getIntent();
            if(i.hasExtra("studentObject")){
                stud = i.getParcelableExtra("studentObject");
                studentDetails.add(stud);
                userViewedId = stud.getStudentId();
            }else{
                this.finish();
            }
        }catch (Exception e){
		    this.finish();
        }
        ////////////////////////////////////
        //start of toolbar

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
		// The photo string goes onto the same Student taken from "studentObject"; any exception
		// while reading these extras finishes the activity.
		Bundle extra = getIntent().getExtras();
		//capture the intent extras from the user object
		if(extra != null){
            try{
                bitmapStr = extra.getString("bitmapStr");
                stud.setProfilePhotoByte(bitmapStr);
                dateOfBirthStr = extra.getString("dateOfBirthStr");
                fromHomeScreen = extra.getBoolean("fromHomeScreen");
            }catch (Exception e){
                this.finish();
            }
		}
		
		//get the parse student object and process it
		userViewed =  ParseObject.createWithoutData("_User", userViewedId);
		userViewed.fetchInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject object, ParseException e) {
				if(e == null){
					userViewed = object;
					invalidateOptionsMenu();
					try {
						setProfilePhoto(object);
						setData();
						setQuestionAnswer(ViewProfile.this);
					    setReadersAndFollowers();
					} catch (java.text.ParseException e1) {
						e1.printStackTrace();
					}
				}
			}
			
		});

		profileImgOnProfile.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				try
				{
					// A user without a photo makes this chain throw, and the exception is only
					// logged, so the zoom screen opens only when a file URL exists.
					if(userViewed.getParseFile("profilePhoto").getUrl() != null)
					{
						Intent i = new Intent(ViewProfile.this, ImageZoomFriends.class);
						i.putExtra("imageUrl", userViewed.getParseFile("profilePhoto").getUrl());
						startActivity(i);
					}
				}
				catch (Exception e)
				{
                    Log.e("ImageException", e.toString());
				}

			}
			
		});
		
		cStaticMap.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//We don't want it to be clicked twice by accident.
				cStaticMap.setEnabled(false);
				
				// The map view is re-enabled 1000 ms after a click, which absorbs accidental
				// double taps.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				      @Override
				      public void run() {
				    	  cStaticMap.setEnabled(true);
				      }
				 }, 1000);
				// The standard popup receives one point; the trip popup receives the From pair,
				// then the To pair, in the same field order that setLastLocation passes to
				// MapRoute.
				if(latestMapPopUpIsStandard && !latestMapPopUpIsTrip)
				{
	//					Grab most recent location post lat/long and send it to the mapPopUp.
					FragmentManager fm = getFragmentManager();
					MapPopUpDialog newFragment = MapPopUpDialog.newInstance(latestLat, latestLong, "FromClick");
					newFragment.setRetainInstance(true);
					newFragment.show(fm, "fragment_dialog");
				}
				if(latestMapPopUpIsTrip && !latestMapPopUpIsStandard)
				{
	//					Send the most recent trip points to the mapPopUp.
					FragmentManager fm = getFragmentManager();
					MapPopUpDialog newFragment = MapPopUpDialog.newInstance(latestLongFromMultiTrip, latestLatFromMultiTrip, latestLongToMultiTrip,latestLatToMultiTrip, true, 10);
					newFragment.setRetainInstance(true);
					newFragment.show(fm, "fragment_dialog");
				}
				
			}
		});
		

		// Runs right away, without waiting for the fetch, because it needs only the object id that
		// the pointer already holds.
		setLastLocation();
		checkDisableConnectButton();

		connection_request_button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory(AnalyticsEventTrackingHelper.action)
						.setAction("Connect via WhatsApp Button clicked -Android")
						.setLabel("View Profile")
						.build());

				// A connected current user with an approved record gets the save-contact dialog
				// built from the viewed user's name and mobile. A connected user without approval
				// sends a request with their own full name, mobile and id. A user who is not
				// connected is sent to the profile-update dialog.
				ParseUser currentUser = ParseUser.getCurrentUser();
				if(currentUser.getBoolean("isConnected")){
					if(isApproved){
						viewApprovedContactDialog(userViewed.getString("firstName") + " " + userViewed.getString("lastName"), userViewed.getString("mobile"));
					}else{
						sendConnectRequest(userViewedId, currentUser.get("firstName").toString() + " " +currentUser.get("lastName").toString(), currentUser.get("mobile").toString(), currentUser.getObjectId());
					}

				}else{
					updateProfileDialog();
				}
			}

		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		if(fromHomeScreen){
            getMenuInflater().inflate(R.menu.home_menu, menu);
        }else{
            Boolean isConnected = false;
            // Before the fetch completes, the menu is left empty and the button's visibility is
            // left untouched.
            if(!userViewed.isDataAvailable()){
                return true; // built again once the background fetch in onCreate has the user
            }
            try {
                // The data is already available at this point, so fetchIfNeeded returns the cached
                // object rather than fetching again.
                isConnected = userViewed.fetchIfNeeded().getBoolean("isConnected");
            } catch (ParseException e) {
                Log.e("isConnected",e.toString());
            }
            // The post-login menu appears, and the button's visibility is set, only when the
            // viewed user is connected; the button is hidden on the user's own profile, found by
            // comparing object ids without regard to case.
            if(isConnected){
                ParseUser currentUser = ParseUser.getCurrentUser();
                if(userViewed.getObjectId().equalsIgnoreCase(currentUser.getObjectId())){
                    connection_request_button.setVisibility(View.GONE);
                }else{
                    connection_request_button.setVisibility(View.VISIBLE);
                }

                getMenuInflater().inflate(R.menu.home_menu_post_login, menu);

            }
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		if(fromHomeScreen){
			
			switch (item.getItemId()){

            case R.id.home_login_string:
                //open up the login activity.
                i = new Intent(ViewProfile.this, Login.class);
                startActivity(i);
                return true;

			}
		}else{
		    switch (item.getItemId()) {
                default:
                    break;
            }
        }
		
        return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if(disableConnectButton){
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Starts the request-state chain by looking for a record from the current user to the viewed
	 * user whose state is anything except "sent". No record, or a query error, leads to
	 * checkStatesUpdateDate. State "none" enables the button. Any other state disables it first,
	 * and checkApprovedState then re-enables it if the state is "approved". Trace: state
	 * "approved" sets the flag to true, then checkApprovedState finds the record, sets isApproved
	 * and clears the flag, so the button ends up enabled.
	 */
	private void checkDisableConnectButton(){
		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
		query.whereEqualTo("senderId", currentUser.getObjectId());
		query.whereEqualTo("receiverId", userViewedId);
		query.whereNotEqualTo("states", "sent");

		query.getFirstInBackground(new GetCallback<ParseObject>() {

			public void done(ParseObject object, ParseException e) {
				if(object == null){
					//no request in a state other than "sent"; check the age of a sent one.
					disableConnectButton = false;
					checkStatesUpdateDate();
				}
				else
				{
					if("none".equalsIgnoreCase(object.getString("states"))){
						//the request is in state "none".
						Log.e("tagged", "yes");
						disableConnectButton = false;
						checkApprovedState();
					}else{
						//the request is in another state.
						Log.e("tagged", "no");
						disableConnectButton = true;
						checkApprovedState();
					}

				}
			}
		});

	}

	/**
	 * Looks at a request still in state "sent" and decides from its age whether another request
	 * may be sent.
	 */
	private void checkStatesUpdateDate(){

		// Today's date is taken before the query starts, so the day count compares against the
		// moment of the call, not the moment of the response.
		final Date today = new Date();

		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseQuery<ParseObject> query2 = ParseQuery.getQuery("ContactRequestsRecord");
		query2.whereEqualTo("senderId", currentUser.getObjectId());
		query2.whereEqualTo("receiverId", userViewedId);
		query2.whereEqualTo("states", "sent");

		query2.getFirstInBackground(new GetCallback<ParseObject>() {

			public void done(ParseObject object, ParseException e) {
				// With no sent record, the flag is still false from checkDisableConnectButton, so
				// the button is enabled.
				if(object == null){
					//the user has not sent a request before.
					disableOrEnableConnectButton();
				}
				else
				{
					try{;
						// A request last updated 15 or more days ago unlocks the button again.
						// Updated 3 days ago gives 3, so the button stays disabled; 15 days gives
						// 15, so it is enabled.
						if(getDifferenceDays(today, object.getUpdatedAt()) >= 15){
							disableConnectButton = false;
							invalidateOptionsMenu();
							disableOrEnableConnectButton();
						}else{
							disableConnectButton = true;
							invalidateOptionsMenu();
							disableOrEnableConnectButton();
						}
					}catch (Exception e2){
						Log.e("updatedAt", e2.toString());
					}


				}
			}
		});

	}

	/**
	 * Ends every request-state chain: it lifts the touch block set in onCreate, then shows the
	 * button fully opaque and enabled, or half transparent and disabled, according to
	 * disableConnectButton.
	 */
	private void disableOrEnableConnectButton(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		if(disableConnectButton){
			connection_request_button.getBackground().setAlpha(128);
			connection_request_button.setEnabled(false);
		}else{
			connection_request_button.getBackground().setAlpha(255);
			connection_request_button.setEnabled(true);
		}
	}


	//return the number of days between the two dates
	public static int getDifferenceDays(Date d1, Date d2) {
	        // Each timestamp is divided by 86,400,000 ms (one day) before subtracting, so the
	        // result counts UTC midnights crossed, not whole 24-hour spans. Trace: d2 at 23:00 UTC
	        // and d1 at 01:00 UTC the next day gives 1 although only two hours passed. The result
	        // is positive when d1 is later.
	        int daysdiff = 0;
	        long diff = d1.getTime() / (1000 * 60 * 60 * 24) - d2.getTime() / (1000 * 60 * 60 * 24);
	        daysdiff = (int) diff;
	        return daysdiff;
	}

	/**
	 * Sets isApproved from whether an "approved" record exists. Without one, the button keeps
	 * whatever flag the caller set; with one, the button is forced enabled so that a click opens
	 * the save-contact dialog.
	 */
	private void checkApprovedState(){
		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
		query.whereEqualTo("senderId", currentUser.getObjectId());
		query.whereEqualTo("receiverId", userViewedId);
		query.whereEqualTo("states", "approved");

		query.getFirstInBackground(new GetCallback<ParseObject>() {

			public void done(ParseObject object, ParseException e) {
				if(object == null){
					isApproved = false;
					disableOrEnableConnectButton();
				}
				else
				{
					try{;
						isApproved = true;
						disableConnectButton = false;
						invalidateOptionsMenu();
						disableOrEnableConnectButton();
					}catch (Exception e2){
					}


				}
			}
		});

	}

	/**
	 * Calls the "connectRequestForContact" cloud function. On success the button is disabled, a
	 * confirmation is shown, and the ContactRequestsRecord row is then created or re-marked. On
	 * failure only the error dialog appears and the button state is unchanged.
	 */
	private void sendConnectRequest(final String receivingUser, final String postingUserName, String postingUserMobile, final String postingUser){

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("receivingUser", receivingUser);
		params.put("postingUser", postingUser);
		params.put("postingUserName", postingUserName);
		params.put("postingUserMobile", postingUserMobile);
		ParseCloud.callFunctionInBackground("connectRequestForContact", params, new FunctionCallback<String>() {


			@Override
			public void done(String success, ParseException error) {
				if(error == null){
					disableConnectButton = true;
					invalidateOptionsMenu();
					disableOrEnableConnectButton();
					sentContactDialog("Connection request sent successfully!");
					checkExistanceOfRequestInDatabase(receivingUser,  postingUser, postingUserName);

				}else{
					sentContactDialog("Connection request could not be sent. Please try again later.");
				}
			}


		});
	}
	private void saveContactRequestToDatabase(final String receivingUser, final String postingUser, final String postingUserName) {
		// The new record gets sender, receiver and message but no "states" value; that value is
		// set afterwards by requestSent through the cloud function, and only if this save
		// succeeds.
		ParseObject contactRequestRecordObject = new ParseObject("ContactRequestsRecord");
		contactRequestRecordObject.put("senderId", postingUser);
		contactRequestRecordObject.put("receiverId", receivingUser);
		contactRequestRecordObject.put("message", postingUserName + " wishes to connect with you on WhatsApp.");

	contactRequestRecordObject.saveInBackground(new SaveCallback() {
		@Override
		public void done(ParseException e) {
			if(e == null){
				// mark the request as sent once the record has been saved
				requestSent(receivingUser, postingUser);
			}
		}
	});
	}

	boolean requestExists = false;
	/**
	 * Prevents duplicate rows: an existing "sent" record is only re-marked through requestSent,
	 * while no match, or a query error, creates a new record.
	 */
	private void checkExistanceOfRequestInDatabase(final String receivingUser, final String postingUser, final String postingUserName){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ContactRequestsRecord");
		query.whereEqualTo("senderId", postingUser);
		query.whereEqualTo("receiverId", receivingUser);
		query.whereEqualTo("states", "sent");

		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> parseObjectList, ParseException eg) {
				if(eg == null && parseObjectList.size() > 0) {
					requestExists = true;
					requestSent(receivingUser, postingUser);
				}else{
					requestExists = false;
					saveContactRequestToDatabase(receivingUser, postingUser, postingUserName);
				}
			}
		});

	}



	/**
	 * Finds the newest post that has either a geo point or trip points and draws it on cStaticMap,
	 * setting the fields that the map click later uses.
	 */
	private void setLastLocation()
	{
		//Grab user location
		//////////////////////////////////////////////////////////////////////////////////////
		// This is to display the latest location or trip on a static google map
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userViewed.getObjectId());
		params.put("skip", 0);
		ParseCloud.callFunctionInBackground("studentsPosts", params,
				new FunctionCallback<List<List<ParseObject>>>() {
					@Override
					public void done(List<List<ParseObject>> results, ParseException error) {
						// A null or empty result leaves the map hidden and the coordinates
						// untouched.
						if(results == null || results.size() == 0){

						} else{
							// Only the first object of each inner list is examined.
							// timeResetter[0] holds the newest creation time seen so far, and the
							// strict comparison keeps the earlier index on ties. Trace: groups
							// with times 100 (location), 300 (no location or trip) and 200 (trip)
							// give index 2.
							final long[] timeResetter = {0, 0};
							int positionOfLatestTime = 0;
							for(int i = 0; i < results.size(); i++)
							{
								if(results.get(i).get(0).getParseGeoPoint("location") != null || results.get(i).get(0).getJSONArray("tripPoints") != null)
								{
									Date dateTime = results.get(i).get(0).getCreatedAt();
									
									long tempTime = dateTime.getTime();
									if(tempTime > timeResetter[0]){
										timeResetter[0] = tempTime;
										positionOfLatestTime = i;
									}
								}
								
							}
							
								// If no group qualified, the index stays 0; that object has
								// neither field, so nothing is drawn. If the object has both
								// fields, both tasks run, and whichever finishes last sets the
								// image.
								if(results.get(positionOfLatestTime).get(0).getParseGeoPoint("location") != null){
									ParseGeoPoint po =  results.get(positionOfLatestTime).get(0).getParseGeoPoint("location");
									latestLat = po.getLatitude();
									latestLong = po.getLongitude();
									latestMapPopUpIsStandard = true;
									GrabMapData gmpd = new GrabMapData(ViewProfile.this, latestLat, latestLong);
									gmpd.execute();
								}
								if(results.get(positionOfLatestTime).get(0).getJSONArray("tripPoints") != null){
									JSONArray trips = results.get(positionOfLatestTime).get(0).getJSONArray("tripPoints");
					    			try {
										JSONObject json_obj = trips.getJSONObject(0);
										// Element 0 of "tripPoints" fills the To pair and element
										// 1 fills the From pair. If an element is missing, the
										// JSONException is caught and that pair keeps its starting
										// value.
										latestLatToMultiTrip = Double.parseDouble(json_obj.getString("longitude"));
										latestLongToMultiTrip = Double.parseDouble(json_obj.getString("latitude"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
					    			try {
					    				JSONObject json_objsecond = trips.getJSONObject(1);
					    				latestLatFromMultiTrip = Double.parseDouble(json_objsecond.getString("longitude"));
					    				latestLongFromMultiTrip = Double.parseDouble(json_objsecond.getString("latitude"));
					    			} catch (JSONException e) {
										e.printStackTrace();
									}
					    			latestMapPopUpIsTrip = true;
					    			//swapped back: the ...Long...MultiTrip fields hold the latitudes read above
					    			MapRoute gmpd = new MapRoute(ViewProfile.this, latestLongFromMultiTrip, latestLatFromMultiTrip, latestLongToMultiTrip, latestLatToMultiTrip);
					    			gmpd.execute();
								}
								
						
						}

					}
						
				}
		);
		////////////////////////////////////////////////////////////////////////////////////
	}
	
	/**
	 * Always loads into the profile image at 300x300 with the rounded transform. An empty URL or a
	 * missing file, which throws and is caught, falls back to the no_image drawable.
	 */
	private void setProfilePhoto(ParseObject object)
	{
		try{
			if (object.getParseFile("profilePhoto").getUrl() == null || object.getParseFile("profilePhoto").getUrl().equalsIgnoreCase(""))
			{
					Picasso.with(getApplicationContext()).load(R.drawable.no_image).error(R.drawable.no_image).resize(300, 300).transform (new RoundedRectangleTransform()).into(profileImgOnProfile);
			}
			else
			{
					Picasso.with(getApplicationContext()).load(object.getParseFile("profilePhoto").getUrl()).error(R.drawable.no_image).resize(300, 300).transform (new RoundedRectangleTransform()).into(profileImgOnProfile);
			}
		}catch (Exception e)
		{

            Picasso.with(getApplicationContext()).load(R.drawable.no_image).error(R.drawable.no_image).resize(300, 300).transform (new RoundedRectangleTransform()).into(profileImgOnProfile);
		}
	}
	
	//find out the number of favourites and readers
	private void setReadersAndFollowers()
	{
		// Matches ViewCount rows whose "userId" points to the viewed user and reads only the first
		// row. The favourites count is the size of the "favouriteCounter" list (0 when absent),
		// and readers comes from "ViewCounter". With no row the line is hidden; on a query error
		// it keeps its layout text.
		ParseQuery<ParseObject> vc = ParseQuery.getQuery("ViewCount");
		vc.whereEqualTo("userId", userViewed);
		vc.findInBackground(new FindCallback<ParseObject>() {

			public void done(List<ParseObject> parseObjectList,
					ParseException e) {
				if(e == null)
				{			
					if(parseObjectList.size() > 0)
					{
						@SuppressWarnings("unchecked")
						List<String> totalViews = (List<String>) parseObjectList.get(0).get("favouriteCounter");
						int tViews = parseObjectList.get(0).getNumber("ViewCounter").intValue();
						if(totalViews == null)
						{
							pFollowersAndReaders.setText("0 favourites " + YourStoryFragment.bulletText + " " + tViews + " readers");
						}
						else
						{
							pFollowersAndReaders.setText(totalViews.size() + " favourites " + YourStoryFragment.bulletText + " " + tViews + " readers");
						}
						
					}
					else
					{
						pFollowersAndReaders.setVisibility(View.GONE);
					}

				}
			}

		});
	}
	
	/**
	 * Fills the name and detail lines, then starts the college fetch, which chains to the course
	 * fetch so that the course and college text are added together.
	 */
	private void setData() throws java.text.ParseException
	{
		
		try{
			// If "dateOfBirth" is missing, calling toString on the null date throws, and the
			// fallback builds the same line without the age. The <br/> splits country and status
			// onto two lines once Html.fromHtml renders the text.
			mainBodyDetailsOfUser = TimeSplitterController.generateAge(userViewed.getDate("dateOfBirth").toString()) + " " + YourStoryFragment.bulletText + " " + userViewed.getString("countryFrom") + " <br/>" + 
					StudentController.getStatus(userViewed, "status") + " ";
		}catch (Exception e){
			mainBodyDetailsOfUser = userViewed.getString("countryFrom") + " <br/>" + 
					StudentController.getStatus(userViewed, "status") + " ";
		}

		
		pFirstName.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		pFirstName.setText(Html.fromHtml(userViewed.getString("firstName") + " " + userViewed.getString("lastName")));
        connection_request_button.setText("Connect via WhatsApp");

		try{
			// The featured row shows only when "featuredRating" is above 0; any exception hides
			// it.
			if(userViewed.getInt("featuredRating") > 0){
				featured_row.setVisibility(View.VISIBLE);
			}else{
				featured_row.setVisibility(View.GONE);
			}
		}catch (Exception e){
			featured_row.setVisibility(View.GONE);
		}


		pOtherDetails.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		pOtherDetails.setText(Html.fromHtml(mainBodyDetailsOfUser));
		ParseObject collegeObject = userViewed.getParseObject("college");
		if(collegeObject != null){
			collegeObject.fetchInBackground(new GetCallback<ParseObject>() {

				@Override
				public void done(ParseObject object, ParseException e) {
					if(e == null){
						// The college's "studentsName" is preferred over its "name". Without a
						// college pointer the course is never fetched, and the details stay at the
						// main text alone.
						if(object.getString("studentsName") != null){
							collegeDetailsOfUser = " at <b>" + object.getString("studentsName") + "</b>";
							grabCourseData();  // the course text is shown together with the college text
						}else{
							collegeDetailsOfUser = " at <b>" + object.getString("name") + "</b>";
							grabCourseData();  // the course text is shown together with the college text
						}
					}
				}
			});
		}

	}

	/**
	 * Must run after collegeDetailsOfUser is set, because it appends both strings. The final text
	 * is the main details, then the bold course, then " at " with the bold college.
	 */
	private void grabCourseData(){
		final ParseObject courseObject = userViewed.getParseObject("course");
		if(courseObject != null){
			courseObject.fetchInBackground(new GetCallback<ParseObject>() {

				@Override
				public void done(ParseObject object, ParseException e) {
					if(e == null){
						courseDetailsOfUser = "<b>" + object.getString("course") + "</b>";
						pOtherDetails.setText(Html.fromHtml(mainBodyDetailsOfUser + courseDetailsOfUser + collegeDetailsOfUser));
					}
				}
			});
		}
	}
	
	/**
	 * Both sections start hidden. Relation entries, when there are any, become Q/A text pairs; an
	 * empty relation falls back to the legacy posts; a query error leaves both sections hidden.
	 */
	private void setQuestionAnswer(Context mContext)
	{
		questionAnswerLayout.setVisibility(View.GONE);
		questionAnswerChildLayout.setVisibility(View.GONE);
		final Context c = mContext;
		ParseRelation<ParseObject> QnA = userViewed.getRelation("userprofileqas");
		if(QnA != null)
		{
			QnA.getQuery().findInBackground(new FindCallback<ParseObject>() {

				public void done(List<ParseObject> results, ParseException e) {
					if(e == null)
					{
						if(results.size() == 0)
						{
							//sift through the legacy system.
							CloudCallStudentPosts(userViewed);
						}
						else if(results.size() != 0)
						{
							//the profile question/answer entries
							questionAnswerLayout.setVisibility(View.VISIBLE);
			    			questionAnswerChildLayout.setVisibility(View.VISIBLE);
			    			

							TextView questionTxt = new TextView(c);
							questionTxt.setTextSize(18);
							
			    			TextView answerTxt = new TextView(c);
			    			answerTxt.setTextSize(18);
			    			
			    			// Each entry adds a question view with top padding 20 and an answer
			    			// view with padding 20 above and 30 below, so consecutive pairs are
			    			// spaced apart.
			    			for(int i = 0; i < results.size(); i++)
			    			{
			    				TextView questionTxt1 = new TextView(c);
			    				questionTxt1.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
			    				questionTxt1.setTextSize(17);
			    				questionTxt1.setPadding(0, 20, 0, 0);
			    				questionTxt1.setText(Html.fromHtml("<b> Q: </b> " + results.get(i).get("questionStr")));
			    				questionAnswerChildLayout.addView(questionTxt1);
			    				
			    				TextView answerTxt1 = new TextView(c);
			    				answerTxt1.setTextSize(17);
			    				answerTxt1.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
			    				answerTxt1.setPadding(0, 20, 0, 30);
			    				answerTxt1.setText(Html.fromHtml("<b> A: </b> " + results.get(i).get("answer")));
			    				questionAnswerChildLayout.addView(answerTxt1);
			    			}
						}
						
					}
					
				}
				
				
	
			});
		}
	}
	
	/**
	 * Calls "studentsPosts" a second time, from the start (skip 0), and keeps the first object of
	 * each group for the legacy question/answer display; nothing is rendered for an empty or null
	 * result.
	 */
	public void CloudCallStudentPosts(ParseObject s)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userid", s.getObjectId());
		params.put("skip", 0);
		ParseCloud.callFunctionInBackground("studentsPosts", params,
				new FunctionCallback<List<List<ParseObject>>>() {
					@Override
					public void done(List<List<ParseObject>> results, ParseException error) {
						if(results == null || results.size() == 0){

						} else{
							for(int i = 0; i < results.size(); i++)
							{
								ParseObject po = results.get(i).get(0);
								oldPostParseObjectList.add(po);
							}
							doWhatAysncDoesTestMethod(ViewProfile.this);
						}

					}
						
				}
		);
	}
	
/**
 * Runs on the UI thread because it adds views. Only posts with both a non-null "question" and
 * "answer" produce a pair, and the sections become visible only if at least one such post exists.
 */
private void doWhatAysncDoesTestMethod(Context mContext)
{
	final Context c = mContext;
	runOnUiThread(new Runnable() {
	    public void run() {
	    	if(oldPostParseObjectList.size() != 0)
	    	{
	    		for(int i = 0; i < oldPostParseObjectList.size(); i++)
		    	{

		    		//This is for the legacy Question answer so that the data of old store stays.
		    		if(oldPostParseObjectList.get(i).getString("question") != null && oldPostParseObjectList.get(i).getString("answer") != null)
		    		{
		    			questionAnswerLayout.setVisibility(View.VISIBLE);
		    			questionAnswerChildLayout.setVisibility(View.VISIBLE);
		    			
		    			ImageView qAndALogo = new ImageView(c);

		    			TextView questionTxt = new TextView(c);
		    			questionTxt.setTextSize(17);
		    			TextView answerTxt = new TextView(c);
		    			answerTxt.setTextSize(17);

		    			
		    			questionTxt.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		    			answerTxt.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		    			
		    			TextView questionTxt1 = new TextView(c);
		    			questionTxt1.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		    			questionTxt1.setTextSize(17);
		    			questionTxt1.setPadding(0, 20, 0, 0);
		    			questionTxt1.setText(Html.fromHtml("<b> Q: </b> " + oldPostParseObjectList.get(i).get("question")));
		    			questionAnswerChildLayout.addView(questionTxt1);
		    			
		    			TextView answerTxt1 = new TextView(c);
		    			answerTxt1.setTextSize(17);
		    			answerTxt1.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		    			answerTxt1.setPadding(0, 20, 0, 30);
		    			answerTxt1.setText(Html.fromHtml("<b> A: </b> " + oldPostParseObjectList.get(i).get("answer")));
		    			questionAnswerChildLayout.addView(answerTxt1);
		    		}
		    	}
	    	}
	    	
	    }
	});
}

	///DIALOGS
	///////////////////////////////////////////////////////////////////
	private void updateProfileDialog()
	{
		// The positive button, labelled "Cancel", only closes the dialog. The save button records
		// an analytics event and opens EditYourProfile with the current user's data.
		QustomDialogBuilder builder = new QustomDialogBuilder(ViewProfile.this);
		builder.setTitle("Update Profile");
		builder.setMessage("Enable WhatsApp on your profile to connect with other students via WhatsApp");
		builder.setDividerColor(ColorController.bright_green);
		View v = builder.setCustomView(R.layout.dialog_add_your_contact, this);
		Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
		saveMobileBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			alertDialog.cancel();
			        }
		});
		saveMobileBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.cancel();
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(AnalyticsEventTrackingHelper.action)
							.setAction("Editing profile to connect via WhatsApp -Android")
							.setLabel("Edit Profile")
							.build());
					gatherUserDataForEditingUser();
				}
				
			});
				// alertDialog is assigned before show, so the button listeners above find this
				// dialog when they run; onShow restyles the positive button once it exists.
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

	private void sentContactDialog(String message)
	{
		// A one-button dialog that shows the given message; the single button just dismisses it.
		QustomDialogBuilder builder = new QustomDialogBuilder(ViewProfile.this);
		builder.setTitle("Request Sent");
		builder.setMessage(message);
		builder.setDividerColor(ColorController.bright_green);
		View v = builder.setCustomView(R.layout.dialog_contact_request_sent, this);
		Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
		saveMobileBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		saveMobileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}

		});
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
	 * Writes one boolean to the default shared preferences; commit writes synchronously before
	 * returning.
	 */
	public void saveInPreferenceBoolean(String name, boolean content)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(name, content);
		editor.commit();
	}
	
	/**
	 * Returns false when the key has never been saved.
	 */
	public boolean getFromPreferenceBoolean(String variable_name)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		return prefs.getBoolean(variable_name, false);
	}

    //////////////////////////////////////////////////////

    private void gatherUserDataForEditingUser() {
        // Copies the current user's profile fields into a new Student for EditYourProfile; the
        // college and course names are filled in later on the same object by the background
        // fetches.
        final ParseObject user = ParseUser.getCurrentUser();
        final Student studentUserObject = new Student();
        studentUserObject.setStatusString(StudentController.getStatus(user, "status"));
        studentUserObject.setFirstName(user.getString("firstName"));
        studentUserObject.setLastName(user.getString("lastName"));
        studentUserObject.setCountryFrom(user.getString("countryFrom"));
        studentUserObject.setMobile(user.getString("mobile"));
        studentUserObject.setConnected("" + user.getBoolean("isConnected"));
        grabCollegeData(user, studentUserObject);
        studentUserObject.setEmail(user.getString("email"));
        // A missing date of birth throws on toString, and the catch stores an empty age string.
        try {
            if(user.getDate("dateOfBirth").toString() != null){
                studentUserObject.setDateOfBirthStr(TimeSplitterController.generateAge(user.getDate("dateOfBirth").toString()));
            }else{
                studentUserObject.setDateOfBirthStr("");
            }
        } catch (Exception e1) {
            studentUserObject.setDateOfBirthStr("");
        }
        Intent i = new Intent(ViewProfile.this, EditYourProfile.class);
        // When the Student has image bytes, they are compressed, cropped to a circle and encoded
        // under "bitmapStr", the same extra name onCreate reads for the photo.
        if(studentUserObject.getByteArray() != null){
            Bitmap tempBitmap = ImageController.BitmapCompressProfilePhoto(studentUserObject.getByteArray());
            if(tempBitmap != null){
                tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, ViewProfile.this);
            }else{
                tempBitmap = ImageController.resizeToCircle(tempBitmap, ViewProfile.this);
            }
            String bitmapStr = ImageController.bitmapToStringOld(tempBitmap, ViewProfile.this);
            i.putExtra("bitmapStr", bitmapStr);
        }

        i.putExtra("studentObject", studentUserObject);
        startActivity(i);
    }

    /**
     * The college's "studentsName" is preferred over "name", and the course is fetched only after
     * the college fetch succeeds.
     */
    private void grabCollegeData(final ParseObject user, final Student studentUserObject){
        final ParseObject collegeObject = user.getParseObject("college");
        if(collegeObject != null){
            collegeObject.fetchInBackground(new GetCallback<ParseObject>() {

                @Override
                public void done(ParseObject object, ParseException e) {
                    if(e == null){
                        if(object.getString("studentsName") != null){
                            studentUserObject.setCollegeName(object.getString("studentsName"));
                            grabCourseData(user, studentUserObject);
                        }else{
                            studentUserObject.setCollegeName(object.getString("name"));
                            grabCourseData(user, studentUserObject);
                        }
                    }
                }
            });
        }
    }

    /**
     * Puts the fetched course name on the Student; if the user has no course pointer, or the fetch
     * fails, the course stays unset.
     */
    public void grabCourseData(ParseObject user, final Student studentUserObject){
        final ParseObject courseObject = user.getParseObject("course");
        if(courseObject != null){
            courseObject.fetchInBackground(new GetCallback<ParseObject>() {

                @Override
                public void done(ParseObject object, ParseException e) {
                    if(e == null){
                        studentUserObject.setCourseName(object.getString("course"));
                    }
                }
            });
        }
    }


    /**
     * Asks the "setStateContactRequest" cloud function to put this sender/receiver record into
     * state "sent"; the result, including any error, is ignored.
     */
    private void requestSent(String receivingUser, String postingUser){

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("senderId", postingUser);
        params.put("receiverId", receivingUser);
        params.put("states", "sent");
        String module = "setStateContactRequest";

        ParseCloud.callFunctionInBackground(module, params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException error) {

            }
        });

    }

	/**
	 * Not cancelable by tapping outside. The photo download starts while the dialog is being
	 * built, so the photo is attached only if it has finished loading before the save button is
	 * pressed.
	 */
	private void viewApprovedContactDialog(final String name, final String mobile){
		QustomDialogBuilder builder = new QustomDialogBuilder(ViewProfile.this);
		builder.setTitle("Save Contact");
		builder.setCancelable(false);
		builder.setDividerColor(ColorController.bright_green);
		View v = builder.setCustomView(R.layout.save_contact, this);
		TextView message_TextView = (TextView)v.findViewById(R.id.message);
		message_TextView.setTypeface(TypeFaceController.generalTextFace(ViewProfile.this));
		message_TextView.setText(Html.fromHtml("<font color='#66625f'>You are already connected with " + name + ". Do you want to save the contact?</font>"));


		downloadProfileImageForContactSaving();

		Button saveMobileBtn = (Button) v.findViewById(R.id.saveMobileBtn);
		saveMobileBtn.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				alertDialog.cancel();
			}
		});
		saveMobileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();

				// The contact photo travels as a Photo data row. If no bitmap has loaded,
				// bitmapToByteArray returns null and the row carries no image bytes.
				ArrayList<ContentValues> data = new ArrayList<ContentValues>();

				ContentValues row = new ContentValues();
				row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapToByteArray(profile_photo));
				data.add(row);


				// SHOW_OR_CREATE_CONTACT, given a tel: URI, lets the contacts app open an existing
				// contact with that number or create a new one prefilled with the name and photo
				// row. The activity then finishes right after launching it.
				Intent contactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,ContactsContract.Contacts.CONTENT_URI);
				contactIntent.setData(Uri.parse("tel:" + mobile));
				contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
				contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

				int PICK_CONTACT = 100;
				startActivityForResult(contactIntent, PICK_CONTACT);


				ViewProfile.this.finish();
			}

		});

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
	 * Written only by the Picasso target in downloadProfileImageForContactSaving; it stays null
	 * until a download succeeds.
	 */
	Bitmap profile_photo;
	public void downloadProfileImageForContactSaving(){
		try{
			// A failed load leaves profile_photo unchanged, and a missing photo file throws before
			// loading starts, which is only logged.
			Picasso.with(ViewProfile.this).load(userViewed.fetchIfNeeded().getParseFile("profilePhoto").getUrl()).into(new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					profile_photo = bitmap;
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {

				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {

				}
			});

		}catch (Exception e){
			//also a student without a photo: getParseFile returns null
			Log.e("imageUrl", e.toString());
		}
	}

	/**
	 * Encodes as JPEG at quality 100. A null bitmap makes compress throw, the exception is caught,
	 * and null is returned.
	 */
	private byte[] bitmapToByteArray(Bitmap bmp){
		byte[]bs = null;
		try{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			bs = stream.toByteArray();
		}catch (Exception e){

		}
		return bs;

	}
	///////////////////////////////////////////////////////////AsyncTask classes///////////////////////////////////////////:
	////////////////////////////////////////////////////////////////////////////////////
	
	//This is to display a static map from longtitude and latitude
	private class GrabMapData extends AsyncTask<String, Void, Bitmap>{
		Context mContext;
		double latitude;
		double longitude;

		public GrabMapData(Context mContext, double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			InputStream in=null; 
			String URL = "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=4&size=600x400&sensor=false&markers=color:blue%7Clabel:!%7C" + latitude + "," + longitude;
			HttpClient httpclient = new DefaultHttpClient();
			
			HttpGet request = new HttpGet(URL);
			try {
				in = httpclient.execute(request).getEntity().getContent();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
				// A null result clears the image but still makes the map view visible.
				cStaticMap.setImageBitmap(result);
				cStaticMap.setVisibility(View.VISIBLE);
				ImageController.ResizeRichImages(result, mContext);
		    if (result != null) {
		        super.onPostExecute(result);
		    }
		}
		
	}
	/////////////////////////////////////////////
	/////////////////////////////////////////////
	/////////////////////////////////////////////
	//this is to display a trip from 2 long/lat points
	private class MapRoute extends AsyncTask<String, Void, Bitmap>{
		/**
		 * Draws a trip as a 600x400 static map at zoom 2, centered on the From point, with markers
		 * at both points and a red line of weight 5 between them.
		 */
		Context mContext;
		double lat_from ;
		double long_from;
		double lat_to ;
		double long_to ;
		Bitmap bmp = null;
		InputStream in = null;
		String URL = "";

		public MapRoute(Context mContext, double lat_from,double long_from, double lat_to , double long_to ) {
			this.lat_from = lat_from;
			this.long_from = long_from;
			this.lat_to = lat_to;
			this.long_to = long_to;
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected Bitmap doInBackground(String... params) {

			String URLStart = "http://maps.google.com/maps/api/staticmap?center="+this.lat_from+","+this.long_from+"&zoom=2&size=600x400&markers=";
			// The same "from|to" string serves as both the marker list and the path, which is why
			// it is appended twice when the URL is built.
			String from = lat_from + "," + long_from +"%7C" + lat_to+","+long_to;
			try {
				URLEncoder.encode(from,"UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			String endPath = "&path=color:0xff0000ff%7Cweight:5%7C";
			try {
				URLEncoder.encode(endPath,"UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			String sensorEnd = "&sensor=false";
			
			// The full URL is the centre and size part, then the markers, then the path style
			// followed by the same two points, then the sensor flag.
			URL = URLStart + from + endPath + from + sensorEnd;
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(URL);
			
			try {
				in = httpclient.execute(request).getEntity().getContent();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Like GrabMapData, a null result still makes the map view visible, now with no image.
			cStaticMap.setVisibility(View.VISIBLE);
			ImageController.ResizeRichImages(result, mContext);
			cStaticMap.setImageBitmap(result);
			if (result != null) {
				super.onPostExecute(result);
			}
		}
		
	}
	

	
	
}

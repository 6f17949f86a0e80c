/*
 * Shows an animated waiting screen while a new user's profile is written to Parse, then opens the
 * main tabbed screen. onCreate reads the sign-up values from default SharedPreferences and from
 * the launching intent's extras, branching on the stored "facebookAccount" flag. It then starts
 * StartParseDownload and also posts that same object to the static handler as a 50-second
 * fallback. The task either signs up a new ParseUser or fills in and saves the already-current
 * user. Its callbacks cancel the task and then either go to BraviRenMainTabbed through
 * goIntoMainScreen or show a retry dialog, which appears only while the lifecycle-maintained
 * activityActive flag is true.
 */
package com.braviren.not_registered.account_creation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.objects.student.Student;
import com.braviren.utilities.GifMovieView;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatingProfileScreen extends AppCompatActivity {

	/**
	 * Static, so every instance of this screen shares it; the delayed run posted in onCreate stays
	 * queued on it even after this activity finishes.
	 */
	private static Handler handler = new Handler();
	private String username, email, password, firstName, lastName, facebookFirstName, facebookLastName,
			countryFrom, facebookCountryFrom, facebookEmail, collegeId, courseId, mobile;
	private ParseObject parObj;
	private ImageView creating_profile_face;
	private Animation zoom_in;
    /**
     * activityActive starts true, so a callback that arrives before the first onResume can still
     * show the retry dialog.
     */
    private boolean facebookAccount = false, collegeExists, isConnected, activityActive = true;
	private byte[] byteArray;
	private int typeOfStudent;
	/**
	 * Static so the sign-up callbacks and the dialog's Cancel button can reach the running task;
	 * each onCreate overwrites it with a new task.
	 */
	static StartParseDownload execTask;
	/**
	 * Zero is written to "postCount" on both paths and read back into the Student passed to the
	 * main screen.
	 */
	private Number postCount = 0;
    WebView webviewActionView;
	private Date facebookDateOfBirth, nonFBdateOfBirth;
    private Tracker mTracker;
    private JSONObject authData;
	
	/**
	 * Left empty so the back key does nothing while the profile is being saved; the dialog's
	 * Cancel button is the way out on failure.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creating_profile_screen);
		
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		creating_profile_face = (ImageView) findViewById(R.id.creating_profile_face);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Study Story");
		
		//We need to pull byteArray data from last object
		Intent i = getIntent();
		Bundle extras = i.getExtras();

        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();
		
		// A missing key gives "", which Boolean.valueOf turns into false, so the non-Facebook
		// branch runs.
		facebookAccount = Boolean.valueOf(getFromPreference("facebookAccount"));
		
		if(facebookAccount == false){
			firstName = getFromPreference("firstName");
			lastName = getFromPreference("lastName");
			countryFrom = getFromPreference("countryFrom");
			// extras is used without a null check in both branches, so the launching intent must
			// carry these extras.
			typeOfStudent = extras.getInt("status");
			byteArray = extras.getByteArray("byteArray");
			mobile = extras.getString("mobile");
			isConnected = extras.getBoolean("isConnected");
			collegeExists = getFromPreferenceBoolean("collegeExists");
			username = getFromPreference("username");
			email = getFromPreference("email");
			password = extras.getString("password");
            // The stored "dateOfBirth" must be a numeric string of epoch milliseconds;
            // Long.parseLong throws on an empty or non-numeric value.
            long timeDetails = Long.parseLong(getFromPreference("dateOfBirth"));
            // Zero leaves nonFBdateOfBirth null, and the account is then made without
            // "dateOfBirth".
            if(timeDetails != 0) {
                nonFBdateOfBirth = new Date();
                nonFBdateOfBirth.setTime(timeDetails);
            }
			// collegeId and courseId are loaded only when collegeExists, which is the only case in
			// which the task reads them.
			if(collegeExists){
				collegeId = getFromPreference("collegeId");
				courseId = getFromPreference("courseId");
			}

		}
		else if(facebookAccount){
            byteArray = extras.getByteArray("byteArray");
			collegeExists = getFromPreferenceBoolean("collegeExists");
			try {
				// If the extra is not valid JSON, the exception is only printed and authData stays
				// null.
				authData = new JSONObject(extras.getString("authData"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			facebookFirstName = (extras.getString("firstName"));
            facebookLastName = (extras.getString("lastName"));
            // Keeps only the text after the last comma and drops all whitespace; for example,
            // "Dublin, Ireland" first becomes " Ireland" through the greedy ".*," match and then
            // "Ireland".
            facebookCountryFrom = extras.getString("countryFrom").replaceAll(".*,","").replaceAll("\\s+","");
            String tempDob  = extras.getString("dateOfBirthLong");
            System.out.println("Converted Date : " + convertStringToDate(tempDob));
            // Called for its side effect of setting facebookDateOfBirth; the string is parsed
            // twice, and this second parse replaces the first result.
            convertStringToDate(extras.getString("dateOfBirthLong"));
			typeOfStudent = extras.getInt("status");
			facebookEmail = extras.getString("email");
			if(collegeExists){
				collegeId = getFromPreference("collegeId");
				courseId = getFromPreference("courseId");
			}
            mobile = extras.getString("mobile");
            isConnected = extras.getBoolean("isConnected");
		}
		
		
		// The same object serves as the timeout Runnable and the AsyncTask, so run() fires 50000
		// ms (50 seconds) later even if sign-up has already finished, because cancelling the task
		// does not remove the posted callback.
		execTask = new StartParseDownload();
	    handler.postDelayed(execTask, 50000);
	    // execute runs doInBackground on a worker thread; onCreate continues immediately to start
	    // the animations.
	    execTask.execute();
		
		zoom_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        setAnimation();

        GifMovieView gif1 = (GifMovieView) findViewById(R.id.gif1);
        gif1.setMovieResource(R.drawable.loader_bar_xhdpi);
	}

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
        activityActive = true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        activityActive = false;
    }

    @Override
    protected void onStop(){
        super.onStop();
        activityActive = false;
    }

    private void setAnimation(){

        TranslateAnimation animation = new TranslateAnimation(0, 140, 0, 10); // new TranslateAnimation(xFrom,xTo, yFrom,yTo)
        animation.setDuration(1000);  // animation duration
        animation.setRepeatMode(Animation.REVERSE);  // repeat animation (left to right, right to left )
        animation.setRepeatCount(Animation.INFINITE);  // animation repeat count

        AnimationSet s = new AnimationSet(false);//false means don't share interpolators
        // The rotation is also set to repeat forever, so both animations in the set loop together
        // with the reversing translation.
        Animation rotation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.write_story_icon_animation);
        rotation.setRepeatCount(Animation.INFINITE);
        s.addAnimation(rotation);
        // The scale is reset to 1 so the animation set starts from the view's normal size.
        creating_profile_face.setScaleX(1F);
        creating_profile_face.setScaleY(1F);
        s.addAnimation(animation);

        creating_profile_face.startAnimation(s);
    }


	/**
	 * Tags the Parse installation with the new user's id before navigating, and stores
	 * "loginStatus" as the string "true". Passing the Student as an extra requires it to be
	 * Serializable or Parcelable. finish() removes this screen so the user cannot return to it
	 * from the main screen.
	 */
	private void goIntoMainScreen(Student s){
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("userId", s.getStudentId());
        installation.saveInBackground();

        saveInPreference("loginStatus", "true");
		Intent i = new Intent(getApplicationContext(), BraviRenMainTabbed.class);
		i.putExtra("studentObject", s);
        i.putExtra("brandNewAccount", true);
		startActivity(i);
		finish();
	}

	TextView mTitle;
	
	 /**
	  * Does the save in doInBackground; run() is the timeout clean-up that the handler calls
	  * independently of the task's lifecycle.
	  */
	 public class StartParseDownload extends AsyncTask<String, Void, Boolean> implements Runnable
	    {


        private boolean result = false;
	        private ProgressDialog dialog;


	        @Override
	        protected void onPreExecute() {

	    	}
	        @Override
			protected void onPostExecute(Boolean success) {
			
				super.onPostExecute(success);
			}


		@Override
		protected Boolean doInBackground(String... args) {

			// The lock is on this task instance, and each retry creates a new instance, so it does
			// not serialize separate tasks.
			synchronized (this) {

				if(facebookAccount == false){
					
					ParseUser user = new ParseUser();
					user.setUsername(username);
					user.setPassword(password);
					user.setEmail(email);
					
					// byteArray must be non-null here; its length is logged before use.
					Log.i("User has stuff ", " now: "+byteArray.length);

					final ParseFile pf = new ParseFile("profilePhoto.jpg", byteArray);
					// The photo is uploaded synchronously on the worker thread before sign-up; a
					// failed upload is only printed, and sign-up still goes ahead with this file.
					try {
						pf.save();
					} catch (com.parse.ParseException e1) {
						e1.printStackTrace();
					}
					
					// With an empty photo array no sign-up is attempted and no callback runs, so
					// only the delayed run() follows.
					if(byteArray.length != 0){
						user.put("profilePhoto", pf);

						user.put("agreesWithTermsAndConditions", true);
						// The terms version is stored as a number, while "appVersion" is stored as
						// a string.
						user.put("agreesWithTermsAndConditionsVersion", 2);
						user.put("appVersion", "2");
						
						user.put("firstName", firstName);
						user.put("lastName", lastName);
						user.put("status", typeOfStudent);
						user.put("countryFrom", countryFrom);
						// Only set when onCreate found a non-zero stored timestamp.
						if(nonFBdateOfBirth != null)
							user.put("dateOfBirth", nonFBdateOfBirth);
                        user.put("detailsAdded", true);
						user.put("postCount", postCount);
                        // Any exception from these two puts is swallowed, and sign-up continues
                        // without those fields.
                        try {
                            user.put("mobile", mobile);
                            user.put("isConnected", isConnected);
                        } catch(Exception e){

                        }

						if(collegeExists){
							// createWithoutData builds a pointer from the object id alone, without
							// fetching the College or Course row.
							user.put("college", ParseObject.createWithoutData("Colleges", collegeId));
							user.put("course", ParseObject.createWithoutData("Courses", courseId));
						}
						Log.i("Tryign to run sign up now ", " now ");
						user.signUpInBackground(new SignUpCallback() {
							
							@Override
							public void done(com.parse.ParseException signUpError) {
								if (signUpError == null) {
						
									// After a successful sign-up the new user becomes the current
									// user, so its object id is read from there.
									parObj = ParseUser.getCurrentUser();
									Log.i("WE HAVE SAVED SIGN UP. CHECK DATABASE" 
											,"CHECK DATABASE WITH ALL DATA ");
				            		
				            		execTask.cancel(true);

				            		Student s = new Student();
				            		s.setStudentId(parObj.getObjectId());
				            		// Reads back the zero stored from postCount, so the main
				            		// screen starts with a post count of 0.
				            		s.setPostCount(parObj.getNumber("postCount").intValue());
				            		goIntoMainScreen(s);
				        
								}
								else{
									
									Log.e("ERROR ", " "+signUpError);
									Log.e("ERROR ", " "+signUpError.getMessage());
									
									execTask.cancel(true);

                                    // The dialog is shown only while the activity is in the
                                    // foreground; otherwise the failure is just logged.
                                    if(activityActive) {
                                        noParseConnectionAlert(CreatingProfileScreen.this, "Hey there!",
                                                "We are having issues creating your profile. Please try after sometime!");
                                    }
								}
							}
						});
						
					}
				}	
				
				if(facebookAccount == true){
					
					// The Facebook path updates the user that is already logged in instead of
					// creating one, so a current user must exist.
					parObj = ParseUser.getCurrentUser();

			   		final ParseFile pf = new ParseFile("profilePhoto.jpg", byteArray);
					
					// As on the other path, an empty photo array skips the save entirely.
					if(byteArray.length != 0){
						parObj.put("profilePhoto", pf);
						parObj.put("agreesWithTermsAndConditions", true);
						parObj.put("agreesWithTermsAndConditionsVersion", 2);
						parObj.put("appVersion", "2");
						parObj.put("status", typeOfStudent);
                        parObj.put("detailsAdded", true);
						parObj.put("postCount", postCount);
						parObj.put("firstName", facebookFirstName);
						parObj.put("lastName", facebookLastName);
						parObj.put("countryFrom", facebookCountryFrom);
						parObj.put("email", facebookEmail);
                        System.out.println(facebookDateOfBirth);
                        // facebookDateOfBirth is null if both parses in onCreate failed, and the
                        // null is put as is.
                        parObj.put("dateOfBirth", facebookDateOfBirth);
                        try {
                            parObj.put("mobile", mobile);
                            parObj.put("isConnected", isConnected);
                        } catch (Exception e){

                        }

	                    if(collegeExists){
	                    	parObj.put("college", ParseObject.createWithoutData("Colleges", collegeId));
	    					parObj.put("course", ParseObject.createWithoutData("Courses", courseId));
	                    }

                        parObj.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(com.parse.ParseException saveError) {
                                if (saveError == null) {
                                    Student s = new Student();
                                    s.setStudentId(parObj.getObjectId());
                                    s.setPostCount(parObj.getNumber("postCount").intValue());
                                    goIntoMainScreen(s);
                                    execTask.cancel(true);

                                }
                                else {
                                    Log.e("facebookError", saveError.toString());
                                    execTask.cancel(true);

                                    if(activityActive) {
                                        noParseConnectionAlert(CreatingProfileScreen.this, "Hey there! ",
                                                "We're having issues connecting to Facebook! Retry?");
                                    }
                                }
                            }


                        });
					}
					
				}
				
			
		}
		
		// Always returns false; the outcome is handled inside the save callbacks, and
		// onPostExecute only calls super.
		return false;
	}

		@Override
        protected void onCancelled() {
            Log.e("Task cancelled", "Task cancelled");
        }

		 @Override
		 protected void onCancelled(Boolean result) {
			 Log.e("Task cancelled", "Task cancelled, result: " + result);
		 }

		@Override
		public void run() {
			// Runs after the delay posted in onCreate, when the task took too long.
			Log.e("IN RUNNABLE RUN ", " NOW ");
			
			// A user who finished sign-up normally has an email set, so only an incomplete
			// registration is removed. The delete runs synchronously on the handler's thread.
			if(ParseUser.getCurrentUser() != null){
				if(ParseUser.getCurrentUser().getEmail() == null){
					// A current user without an email has not finished registration,
					// so the incomplete user is deleted.
					 try {
						ParseUser.getCurrentUser().delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				
				}
			}	
		}

    }

    public void reGenerateParseUser(){
        Arrays.asList("public_profile", "user_about_me", "user_birthday", "email", "user_location");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        FacebookSdk.sdkInitialize(getApplicationContext());

    }

    /**
     * The Retry button logs an analytics event. For non-Facebook users it then starts a fresh
     * task, because an AsyncTask instance can execute only once. That new task is neither stored
     * in execTask nor posted to the handler. For Facebook users Retry calls reGenerateParseUser
     * instead.
     */
    public void noParseConnectionAlert(final Activity activity, String title, String message) {

        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(activity);
        qustomDialogBuilder.setTitle(title);
        qustomDialogBuilder.setDividerColor(ColorController.bright_green);
        qustomDialogBuilder.setMessage(message);
        qustomDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Retry Button clicked -Android")
                        .setLabel("Creating Profile retry")
                        .build());
                if (facebookAccount) {
                    reGenerateParseUser();
                } else {
                    new StartParseDownload().execute();
                }
            }
        });
        qustomDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Cancel Button clicked -Android")
                        .setLabel("Creating Profile retry Cancel")
                        .build());
                // Cancels whatever task execTask holds and closes the activity that was passed in,
                // which is this screen in every call shown.
                execTask.cancel(true);
                activity.finish();
            }
        });
        AlertDialog dialog = qustomDialogBuilder.create();
        // The buttons are styled in an OnShowListener because AlertDialog.getButton returns null
        // until the dialog has been shown.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;

                Button buttonPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonNeg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // setTextSize(float) interprets the value as scaled pixels, so both buttons use
                // 17sp.
                int textSize = 17;
                buttonPos.setTextSize(textSize);


                buttonPos.setTypeface(TypeFaceController.titleFace(activity.getApplicationContext()));
                buttonNeg.setTextSize(textSize);
                buttonNeg.setTypeface(TypeFaceController.titleFace(activity.getApplicationContext()));

            }
        });

        dialog.show();

    }

    /**
     * commit() writes synchronously and blocks until the value is stored.
     */
    public void saveInPreference(String name, String content) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, content);
        editor.commit();
    }

    /**
     * Returns "" when the key is missing; callers such as the dateOfBirth parse depend on this.
     */
    public String getFromPreference(String variable_name) {
        //Retreive stored data from Shared Preferences
        return PreferenceManager.getDefaultSharedPreferences(this).getString(variable_name, "");
    }
    /**
     * Parses "MM/dd/yyyy" into facebookDateOfBirth and always returns an empty string. On a
     * ParseException the field keeps its previous value, which is null before the first successful
     * parse. The getTime/setTime pair leaves the date unchanged.
     */
    public String convertStringToDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            facebookDateOfBirth = dateFormat.parse(dateString);
            long milliseconds = facebookDateOfBirth.getTime();
            facebookDateOfBirth.setTime(milliseconds);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
    public void saveInPreferenceBoolean(String name, boolean content){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, content);
        editor.commit();
    }
    /**
     * Returns false for a missing key, so collegeExists defaults to false and the college and
     * course ids are not read.
     */
    public boolean getFromPreferenceBoolean(String variable_name){
        //Retreive stored data from Shared Preferences
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(variable_name, false);
    }

}

/*
 * Login screen that signs users in with username and password through Parse, or through Facebook
 * via ParseFacebookUtils, and opens the sign-up and forgot-password screens. Each button sends an
 * analytics event through the application's tracker before it acts. A password login builds a
 * Student from the returned user and passes it to BraviRenMainTabbed. A Facebook login sends a new
 * user to LoadingFacebookDetails and first fetches the stored record of a returning user.
 * Successful logins put the user id on the Parse installation and store loginStatus in the default
 * shared preferences, and onActivityResult must forward results to ParseFacebookUtils for the
 * Facebook callback to fire.
 */
package com.braviren.not_registered.account_creation;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.NetworkController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ParseApplication;

import java.util.Arrays;
import java.util.List;

public class Login extends AppCompatActivity {
	private EditText username, password;
	private Button beginRegister, registerWithFb, loginBtn, forgotBtn;
	TextView mTitle;
	CallbackManager callbackManager;
	private String facebookId;
	private Context mContext; 
	/**
	 * Shared by the password and Facebook logins; each login call replaces it with a new
	 * ProgressDialog.
	 */
	private Dialog progressDialog;
	ProgressDialog progress;
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook SDK is initialised before its other classes, such as CallbackManager below,
		// are used.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_login);
    	callbackManager = CallbackManager.Factory.create();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);	
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		mTitle.setText("Study Story");
		// Up navigation behaves like the back button.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});  
		//Google Analytics instance.
        ParseApplication application = (ParseApplication) getApplication();
        // The tracker comes from the application object, so every screen that asks for it shares
        // the same instance.
        mTracker = application.getDefaultTracker();
		username= (EditText) findViewById(R.id.username);
		password= (EditText) findViewById(R.id.password);
		beginRegister = (Button) findViewById(R.id.beginRegister);
		registerWithFb = (Button) findViewById(R.id.registerWithFb);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		forgotBtn = (Button) findViewById(R.id.forgotBtn);
		mContext=this;


		forgotBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		username.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		password.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		beginRegister.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		registerWithFb.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		loginBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));	
		
		registerWithFb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
		      	   // Without a connection the click does nothing: no event is sent and no message
		      	   // is shown, unlike the login button.
		      	   if(NetworkController.isConnectingtoInternet(getApplicationContext())){
	            		// Build and send an Event.
				
		           		mTracker.send(new HitBuilders.EventBuilder()
		        		.setCategory(AnalyticsEventTrackingHelper.action)
		        		.setAction("Register with Facebook Button clicked -Android")
		        		.setLabel(registerWithFb.getText().toString())
		                .build()); 
		        registerWithFb();
		      	   }
			}
		});
		beginRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
	            // Build and send an Event.


				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(AnalyticsEventTrackingHelper.action)
				.setAction("Register User Button clicked -Android")
				.setLabel(beginRegister.getText().toString())
				.build()); 
            	
	        	Intent i = new Intent(getApplicationContext(), SignUp.class); 
	        	i.putExtra("signUpCaller", "Login");
	        	// Finishing before starting SignUp removes Login from the back stack; "Login" is
	        	// passed as the signUpCaller extra.
	        	finish();
	        	startActivity(i);
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		           if(NetworkController.isConnectingtoInternet(getApplicationContext())){
		        	    // Build and send an Event.

						mTracker.send(new HitBuilders.EventBuilder()
						.setCategory(AnalyticsEventTrackingHelper.action)
						.setAction("Login Button clicked -Android")
						.setLabel(loginBtn.getText().toString())
						.build()); 

		        	   attemptLogin();
		           }else{
		        	   Toast.makeText(getApplicationContext(), "No interent connection", Toast.LENGTH_LONG).show();
		           }

			}
		});
		forgotBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // Build and send an Event.

				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(AnalyticsEventTrackingHelper.action)
				.setAction("Forgot Password Button clicked -Android")
				.setLabel(forgotBtn.getText().toString())
				.build()); 


				// ForgotPassword opens on top of this screen, so back returns here.
				Intent i = new Intent(getApplicationContext(), ForgotPassword.class); 
				startActivity(i);
			}
		});
	     password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int id, KeyEvent key) {
	                // The keyboard Done action logs in only when there is a connection and does
	                // nothing otherwise; returning false leaves the event unconsumed, so default
	                // handling still runs.
	                if (id == EditorInfo.IME_ACTION_DONE && NetworkController.isConnectingtoInternet(mContext)) {
	                    attemptLogin();
	                }
	                return false;
	            }
	        });
	
	}
	
	private void attemptLogin(){
		String mUsername = username.getText().toString();
		String mPassword = password.getText().toString();
        // Clearing first stops error markers from a previous attempt from staying on fields that
        // are now filled.
        clearErrors();
        boolean hasEmptyField = false;
        View focusView = null;
        if (TextUtils.isEmpty(mUsername)) {
            username.setError(getString(R.string.error_with_field)); // Put error messages in resource file.
            focusView = username;
             // hasEmptyField is true when a field is empty; the password check runs last, so when both
             // are empty focus goes to the password field.
             hasEmptyField = true;
        }
 
        if (TextUtils.isEmpty(mPassword)) {
            password.setError(getString(R.string.error_with_field));
            focusView = password;
            hasEmptyField = true;
        }
 
        if (hasEmptyField) {
            focusView.requestFocus();
        } else {
            login(mUsername, mPassword);
        }
		
	}
	
	private void login(String username, String password) {
		// A modal, indeterminate dialog is shown while the request runs; the callback dismisses it
		// first, so it closes on both outcomes.
		progressDialog = ProgressDialog.show(Login.this,"", "Signing in...", true);

        ParseUser.logInInBackground(username, password, new LogInCallback() {

            public void done(ParseUser user, ParseException e) {
            	progressDialog.dismiss();
                if (e == null) {
                	Student s = new Student();
                	s.setStudentId(user.getObjectId());
                	// A user lacking postCount counts 0 posts; featuredRating falls back to 0.
                	s.setPostCount(user.getInt("postCount"));
                	if(user.getNumber("featuredRating")!=null)
                		s.setFeaturedRating(user.getNumber("featuredRating").intValue());
                	else
                		s.setFeaturedRating(0);
                    loginSuccess(s);
                } else {
                	
                	// Every failure shows this same message, whatever the ParseException was.
                	PopUpDialogController.basicMessageDialog(mContext, "Error", "Username or password is incorrect");
                }
            }
        });
    }
	
	private void loginSuccess(Student s){
		// Records the user id on this device's Parse installation; saveInBackground does not hold
		// up the switch to the main screen.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("userId", s.getStudentId());
		installation.saveInBackground();
		
        saveInPreference("loginStatus", "true");
    	// The Student goes as the studentObject extra, and finish removes Login so back does not
    	// return to it.
    	Intent i = new Intent(this	, BraviRenMainTabbed.class);  
    	i.putExtra("studentObject", s);
    	startActivity(i);
    	finish();
	}
    private void clearErrors(){
    	username.setError(null);
    	password.setError(null);
    
    }
	
	private void loginViaFacebook(){
		// Builds a pointer to the current user's _User row and fetches it; this relies on the
		// Facebook login having just set a current user.
		ParseObject objectUser = ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());
		objectUser.fetchInBackground(new GetCallback<ParseObject>() {
		  @Override
		  public void done(ParseObject object, ParseException e) {
			      // On a fetch error nothing happens: the progress dialog is already closed and
			      // the screen stays on Login.
			      if (e == null) {
			    	  Student s = new Student();
			    	  s.setStudentId(object.getObjectId());
			    	  // A missing postCount becomes 0; featuredRating is not set on this path,
			    	  // unlike the password login.
			    	  if(object.getNumber("postCount")==null){
			    		  s.setPostCount(0);
			    	  }else{
			    		  s.setPostCount(object.getNumber("postCount").intValue());
			    	  }
				    	
				 		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						installation.put("userId", object.getObjectId());
						installation.saveInBackground();
						saveInPreference("loginStatus", "true");
				    	Intent i = new Intent(Login.this	, BraviRenMainTabbed.class);  
				    	i.putExtra("studentObject", s);
				    	startActivity(i);
				    	finish();
			   		}
		  }
		});
	}
	private void newAccountFaceBook(){
		// New Facebook users go to LoadingFacebookDetails to read their profile, and
		// facebookAccount is stored as "true" first.
		Intent i = new Intent(getApplicationContext(), LoadingFacebookDetails.class); 
		saveInPreference("facebookAccount", "true");
		startActivity(i);
		finish();
		
					
	}
	
	private boolean noNullValues(){
		ParseUser user = ParseUser.getCurrentUser();
		if(user!=null && user.getEmail()!=null && user.getUsername()!=null){
			return true;
	    }		
		return false;
	}
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the Facebook login result to Parse, which then calls the LogInCallback given in
        // registerWithFb.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
    
    private void registerWithFb(){
    	
		//customProgressDialog before logging in
		progressDialog = ProgressDialog.show(Login.this,"", "Logging in...", true);   		
		// Cancelable, so the user can dismiss it; the login callback still runs afterwards.
		progressDialog.setCancelable(true);
		// The permissions to request from the user
		List<String> permissions = Arrays.asList("public_profile",
					"user_about_me", "user_birthday", "email",
					"user_location");

		// Requests these read permissions; the new-or-returning check in the callback decides the
		// next screen.
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				// The dialog is cancelled on every outcome; on an error or a null user nothing
				// else happens.
				progressDialog.cancel();
				if (err == null) {
					//Dismiss dialog when logged in
					progressDialog.cancel();
					if (user != null) {
						// isNew is true when this Facebook login created the Parse user.
						if (user.isNew()) {
							newAccountFaceBook();
						} else {
							loginViaFacebook();
						}
					}
				}
			}
		});

    }
	@Override
	public void onResume() {
		super.onResume();
	}
    
    public void saveInPreference(String name, String content){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
 	   	SharedPreferences.Editor editor = preferences.edit();
 	   	editor.putString(name, content);
 	   	// commit writes synchronously, and its boolean result is ignored.
 	   	editor.commit();
 	   
    }
    public String getFromPreference(String variable_name){
    	// Returns an empty string when the key was never saved.
    	return PreferenceManager.getDefaultSharedPreferences(this).getString(variable_name, "");
    	
    }
}

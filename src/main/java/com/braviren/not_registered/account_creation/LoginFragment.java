/*
 * Signs an existing user in, either with a username and password checked by Parse or through
 * Facebook via ParseFacebookUtils, and opens the sign-up and password-reset screens. Each button
 * click first sends an analytics event to the shared Tracker and then starts its flow. A password
 * login passes attemptLogin's field checks, then login, then loginSuccess, which opens the main
 * tabbed screen with a Student extra and finishes the host activity. A Facebook login goes to
 * newAccountFaceBook for a user Parse has just created, or to loginViaFacebook otherwise. Both
 * paths record their state in the default SharedPreferences through saveInPreference.
 */
package com.braviren.not_registered.account_creation;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class LoginFragment extends Fragment{

	ProgressDialog progress;

	private Button registerWithFb, loginBtn, forgotBtn, beginRegister;
	private EditText username, password;
	private String facebookId;

	CallbackManager callbackManager;

	private Dialog progressDialog;

	private Context mContext;
	private Tracker mTracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initializes the Facebook SDK with the application context before the CallbackManager
        // below is created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		View rootView = inflater.inflate(
				R.layout.fragment_login, container, false);

        callbackManager = CallbackManager.Factory.create();

        // The cast needs the host application to be a ParseApplication, or a ClassCastException is
        // thrown here.
        ParseApplication application = (ParseApplication)getActivity().getApplication();
		mTracker = application.getDefaultTracker();

		username = (EditText)rootView.findViewById(R.id.username);
		password = (EditText)rootView.findViewById(R.id.password);
		beginRegister = (Button)rootView.findViewById(R.id.beginRegister);
		registerWithFb = (Button)rootView.findViewById(R.id.registerWithFb);
		loginBtn = (Button)rootView.findViewById(R.id.loginBtn);
		forgotBtn = (Button)rootView.findViewById(R.id.forgotBtn);

		// mContext is the host activity, which the listeners and the preference helpers use later,
		// so those paths need the fragment to stay attached.
		mContext = getActivity();

		forgotBtn.setTypeface(TypeFaceController.generalTextFace(mContext.getApplicationContext()));
		username.setTypeface(TypeFaceController.generalTextFace(mContext.getApplicationContext()));
		password.setTypeface(TypeFaceController.generalTextFace(mContext.getApplicationContext()));
		beginRegister.setTypeface(TypeFaceController.generalTextFace(mContext.getApplicationContext()));
		registerWithFb.setTypeface(TypeFaceController.generalTextFace(mContext.getApplicationContext()));
		loginBtn.setTypeface(TypeFaceController.generalTextFace(mContext.getApplicationContext()));

		registerWithFb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With no connection this click does nothing and shows no toast, unlike the login
				// button.
				if(NetworkController.isConnectingtoInternet(mContext.getApplicationContext())){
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
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AnalyticsEventTrackingHelper.action)
                        .setAction("Register User Button clicked -Android")
                        .setLabel(beginRegister.getText().toString())
                        .build());
                Intent i =  new Intent(mContext.getApplicationContext(), SignUp.class);
				// SignUp reads this extra into its signUpCaller field.
				i.putExtra("signUpCaller","Login");
                startActivity(i);
            }
        });

		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(NetworkController.isConnectingtoInternet(mContext.getApplicationContext())){
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(AnalyticsEventTrackingHelper.action)
							.setAction("Login Button clicked -Android")
							.setLabel(loginBtn.getText().toString())
							.build());
					attemptLogin();
				}
				else{
					Toast.makeText(mContext.getApplicationContext(), "No interent connection", Toast.LENGTH_LONG).show();
				}
			}
		});

        forgotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AnalyticsEventTrackingHelper.action)
                        .setAction("Forgot Password Button clicked -Android")
                        .setLabel(forgotBtn.getText().toString())
                        .build());
                Intent i =  new Intent(mContext.getApplicationContext(), ForgotPassword.class);
                startActivity(i);
            }
        });

        // Pressing Done on the password keyboard runs the same checks as the login button, but
        // only when online. Returning false leaves the action unconsumed, so the default handling
        // still runs.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action_id, KeyEvent key_event) {
                if((action_id == EditorInfo.IME_ACTION_DONE)&&NetworkController.isConnectingtoInternet(mContext)){
                    attemptLogin();
                }
                return false;
            }
        });

		return rootView;
	}

	/**
	 * Checks both fields before any network call, so both errors can show at once. Focus ends on
	 * the last empty field checked: with username "" and password "", both fields get errors and
	 * password takes focus.
	 */
	private void attemptLogin(){
		String mUsername = username.getText().toString();
		String mPassword = password.getText().toString();
		View focusView = null;
		clearErrors();
		boolean hasEmptyField = false;
		if(TextUtils.isEmpty(mUsername)){
			username.setError(getString(R.string.error_with_field));
			focusView = username;
			hasEmptyField = true;
		}
		if(TextUtils.isEmpty(mPassword)){
			password.setError(getString(R.string.error_with_field));
			focusView = password;
			hasEmptyField = true;
		}

		if(hasEmptyField){
			// focusView is non-null here because hasEmptyField is set only together with it.
			focusView.requestFocus();
		}
		else{
			login(mUsername, mPassword);
		}
	}

	private void login(String username, String password){
		// The dialog is not cancelable and is dismissed first in the callback, so it closes on
		// success and on failure alike.
		progressDialog = ProgressDialog.show(getActivity(), "", "Signing in...", true);
		ParseUser.logInInBackground(username, password, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				progressDialog.dismiss();
				if(e == null){
					Student s = new Student();
					s.setStudentId(user.getObjectId());
					s.setPostCount(user.getInt("postCount"));
					// A missing featuredRating defaults to 0, and a stored number is truncated by
					// intValue, so 4.7 becomes 4.
					if(user.getNumber("featuredRating") != null)
						s.setFeaturedRating(user.getNumber("featuredRating").intValue());
					else
						s.setFeaturedRating(0);
					loginSuccess(s);
				}
				else{
					// Every ParseException, including a network failure, gives this same
					// credentials message.
					PopUpDialogController.basicMessageDialog(mContext, "Error", "Username or password is incorrect");
				}
			}
		});
	}

	private void loginSuccess(Student s){
		// Stores the user's object id on this device's installation record. The save runs in the
		// background, and navigation does not wait for it.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("userId", s.getStudentId());
		Log.e("userId", s.getStudentId());
		installation.saveInBackground();
		// The flag is stored as the string "true", not as a boolean.
		saveInPreference("loginStatus", "true");
		Intent i = new Intent(getActivity(), BraviRenMainTabbed.class);
		i.putExtra("studentObject", s);
		startActivity(i);
		// Finishing the host activity keeps Back on the main screen from returning to login.
		getActivity().finish();
	}

	private void clearErrors(){
		username.setError(null);
		password.setError(null);
	}

	private void loginViaFacebook(){

		// Needs a logged-in current user. It is reached only after a Facebook login returned a
		// non-null user.
		ParseObject objectUser = ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());

		// Re-fetches the user row from the server. On an error nothing happens and the user stays
		// on this screen. Unlike login, this path sets no featuredRating, and a null postCount
		// becomes 0.
		objectUser.fetchInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) {
					Student s = new Student();
					s.setStudentId(object.getObjectId());
					if (object.getNumber("postCount") == null)
						s.setPostCount(0);
					else
						s.setPostCount(object.getNumber("postCount").intValue());

					saveInPreference("loginStatus", "true");
					Intent i = new  Intent(getActivity(), BraviRenMainTabbed.class);
					i.putExtra("studentObject", s);
					startActivity(i);
					getActivity().finish();
				}
			}
		});
	}

	private void newAccountFaceBook(){
		Intent i = new Intent(getActivity().getApplicationContext(), LoadingFacebookDetails.class);
        // Marks the session as a Facebook account before handing over to LoadingFacebookDetails.
        saveInPreference("facebookAccount", "true");
		startActivity(i);
		getActivity().finish();
	}

	private boolean noNullValues(){

		ParseUser user = ParseUser.getCurrentUser();
		return(user != null && user.getEmail()!= null && user.getUsername() != null);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // The login that registerWithFb starts relies on this forwarding to receive the Facebook
        // result.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
	}

	private void registerWithFb(){

		// The user can cancel this dialog with Back while the Facebook login runs.
		progressDialog = ProgressDialog.show(mContext, "", "Logging in...", true);
		progressDialog.setCancelable(true);

		List<String> permissions = Arrays.asList("public_profile", "user_about_me", "user_birthday", "email", "user_location");
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				// Only a successful login with a non-null user moves on. isNew is true when Parse
				// created the user during this login.
				if(err == null) {
					progressDialog.cancel();
					if (user != null) {
						if (user.isNew() == true) {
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
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, content);
		// commit writes synchronously, and its boolean result is not checked.
		editor.commit();
	}

	public String getFromPreference(String variable_name){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Returns "" when the key was never saved.
		return preferences.getString(variable_name, "");
	}
}

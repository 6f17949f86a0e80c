/*
 * Collects an email and a password for a new account, or starts a Facebook sign-in instead. The
 * email is checked locally, then a Parse query on the _User class confirms that no user has it.
 * Only after that are the details passed on to AddDetails; no account is created in this class. On
 * the Facebook path, new users and existing users without an email go to LoadingFacebookDetails,
 * and the others are fetched and sent to the main tabbed screen. State passes to later screens
 * through the default SharedPreferences keys "email", "username", "facebookAccount" and
 * "loginStatus", and through a "password" intent extra.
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
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.braviren.controllers.NetworkController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.objects.student.Student;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* This Activity signs up a new user to the application */
public class SignUp extends AppCompatActivity {

	private EditText passwordSignUp, emailSignUp;

	private Button registerWithFb, signUpBtn;

	private String mUsername;
	private String mPassword;
	private String mEmail;

	public static String TAG = "SignUp";

    TextView mTitle;

	private ParseUser user;

	private Context mContext;

	ProgressDialog progress;

	private String facebookId;

	private TextView welcomeToStudy, pleaseEnter;

	private Dialog progressDialog;

	String signUpCaller;

	private ScrollView scrollView1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		Bundle extras = getIntent().getExtras();
		// signUpCaller stays null when the activity is started without extras. LoginFragment
		// passes "Login".
		if (extras != null) {
			signUpCaller = extras.getString("signUpCaller");
		}

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);

		mTitle = (TextView) toolbar
				.findViewById(R.id.toolbar_title);

		//Apply the custom font to the title TextView
		mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		mTitle.setText("Study Story");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar's up arrow behaves exactly like the Back button.
				onBackPressed();
			}
		});

		passwordSignUp = (EditText)findViewById(R.id.passwordSignUp);
		emailSignUp = (EditText)findViewById(R.id.emailSignUp);
		signUpBtn = (Button) findViewById(R.id.signUpBtn);
		registerWithFb = (Button)findViewById(R.id.registerWithFb);
		welcomeToStudy = (TextView)findViewById(R.id.welcomeToStudy);
		pleaseEnter = (TextView)findViewById(R.id.pleaseEnter);
		scrollView1 = (ScrollView)findViewById(R.id.scrollView1);

		welcomeToStudy.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		pleaseEnter.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		passwordSignUp.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		emailSignUp.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		registerWithFb.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		signUpBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));

		// Prefills the email from the saved "email" preference, which is "" if none was saved, and
		// the password from this activity's "password" extra.
		emailSignUp.setText(getFromPreference("email"));
		passwordSignUp.setText(getIntent().getStringExtra("password"));

		callbackManager = CallbackManager.Factory.create();

		mContext = this;

		signUpBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(NetworkController.isConnectingtoInternet(mContext))
					createUserAccount();
			}

		});

		registerWithFb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(NetworkController.isConnectingtoInternet(getApplicationContext())){
					registerWithFb();
				}
			}
		});

		passwordSignUp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int action_id, KeyEvent key_event) {
				if((action_id == EditorInfo.IME_ACTION_DONE)&&NetworkController.isConnectingtoInternet(mContext)){
					createUserAccount();
				}
				return false;
			}
		});
	}

	CallbackManager callbackManager;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Focus is read before dispatch because the touch may move focus. The keyboard logic runs
		// only when an EditText was focused beforehand.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		if (v instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the field's parent coordinates so it can be
			// compared with getLeft and getRight. Example: a field with left 20 drawn at screen x
			// 100, touched at rawX 90, gives x = 90 + 20 - 100 = 10, which is less than 20, so the
			// touch is outside.
			float x = ev.getRawX() + w.getLeft() - scrcoords[0];
			float y = ev.getRawY() + w.getTop() - scrcoords[1];
			// Hide the keyboard when a touch ends outside the focused field
			if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
	}

	/**
	 * The email is checked in order: empty, then no "@", then the full pattern. Each failure sets
	 * the same kind of error. Because email is checked after password, email takes focus when both
	 * fail. For example, "name" fails at the "@" check.
	 */
	private void createUserAccount(){
		cleanErrors();

		View focusView = null;
		boolean ifError = false;
		mEmail = emailSignUp.getText().toString();
		mPassword = passwordSignUp.getText().toString();

		if(TextUtils.isEmpty(mPassword)){
			passwordSignUp.setError(getString(R.string.error_with_field));
			focusView = passwordSignUp;
			ifError = true;
		}

		if(TextUtils.isEmpty(mEmail)){
			emailSignUp.setError(getString(R.string.error_with_field));
			focusView = emailSignUp;
			ifError = true;
		}
		else if(!mEmail.contains("@")){
			emailSignUp.setError(getString(R.string.error_email));
			focusView = emailSignUp;
			ifError = true;
		}
		else if(!validEmail(mEmail)){
			emailSignUp.setError(getString(R.string.error_email));
			focusView = emailSignUp;
			ifError = true;
		}

		if(ifError){
			focusView.requestFocus();
		}
		else{
			// This dialog stays open until the query callback. It is dismissed there on a taken
			// email or an error, or in logUserInAndMoveIntent.
			progress = ProgressDialog.show(this, "", "Checking availablity....", true);
			checkifEmailIsTaken();
		}
	}

	private boolean validEmail(String email) {
		Pattern pattern;
		Matcher matcher;

		pattern = Patterns.EMAIL_ADDRESS;

		matcher = pattern.matcher(email);
		// matches() requires the whole string to fit Patterns.EMAIL_ADDRESS, not just a substring.
		return matcher.matches();
	}

	private void registerNewUser(){
		// Hands over to AddDetails without creating a Parse user at this point.
		logUserInAndMoveIntent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
	}

    private void checkifEmailIsTaken(){
        // Any row whose email equals the typed text counts as taken. A query error shows a retry
        // message instead of moving on.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");

        query.whereEqualTo("email", emailSignUp.getText().toString());

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objectResult, com.parse.ParseException error) {
                if (error == null) {
                    if (objectResult.size() > 0) {
                        progress.dismiss();
                        PopUpDialogController.basicMessageDialog(SignUp.this, "Oops!", "Email address already exists!");
                    } else {
                        registerNewUser();
                    }
                } else {
                    progress.dismiss();
                    PopUpDialogController.basicMessageDialog(SignUp.this, "Oops!", "Can't check the email address. Please try again later");
                }
            }
        });
    }

	private void cleanErrors(){
		passwordSignUp.setError(null);
		emailSignUp.setError(null);
	}

	/**
	 * Saves the email as both the username and the email, and marks the account as non-Facebook.
	 * The password travels only as an intent extra. finish() only schedules the close, so starting
	 * the next activity afterwards still works.
	 */
	private void logUserInAndMoveIntent(){
		Intent i = new Intent(getApplicationContext(), AddDetails.class);
		saveInPreference("facebookAccount", "false");
		saveInPreference("username", emailSignUp.getText().toString());
		saveInPreference("email", emailSignUp.getText().toString());
		i.putExtra("password", passwordSignUp.getText().toString());
		progress.dismiss();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(i);
	}

	private void registerWithFb(){

		progressDialog = ProgressDialog.show(this, "", "Logging in...", true);
		progressDialog.setCancelable(true);

		List<String> permissions = Arrays.asList("public_profile", "user_about_me", "user_birthday", "email", "user_location");
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {

				// The dialog is cancelled before anything else, so it closes whatever the outcome.
				// A failed login leaves user null and does nothing more.
				progressDialog.cancel();

				if (user != null) {
					if (user.isNew() == true) {

						signInWithFacebook();

					} else {

						// An existing Facebook user with no email is sent through the same details
						// screen as a new one.
						if (user.getEmail() == null) {
							signInWithFacebook();
						}
						else{
							loginViaExistingFacebook();
						}
					}
				}

			}
		});
	}

	private void loginViaExistingFacebook(){

		ParseUser.getCurrentUser();
		ParseObject objectUser = ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());
		// On a fetch error nothing happens and the user stays on this screen.
		objectUser.fetchInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) {

					Student s = new Student();
					s.setStudentId(object.getObjectId());
					s.setPostCount(object.getInt("postCount"));
					saveInPreference("loginStatus", "true");
					Intent i = new Intent(SignUp.this, BraviRenMainTabbed.class);
					i.putExtra("studentObject", s);
					startActivity(i);
					finish();
				}
			}
		});
	}

	private void signInWithFacebook(){

		Intent i = new Intent(getApplicationContext(), LoadingFacebookDetails.class);
		saveInPreference("facebookAccount", "true");
		finish();
		startActivity(i);
	}

	public void saveInPreference(String name, String content){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, content);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public String getFromPreference(String variable_name){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns "" for a key that was never saved.
		return preferences.getString(variable_name, "");
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Scales by xdpi over DENSITY_DEFAULT, which is 160. For example, 10 dp at an xdpi of 320
		// gives round(10 × 2) = 20 px.
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}
}

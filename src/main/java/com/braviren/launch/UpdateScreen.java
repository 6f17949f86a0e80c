/*
 * Shows an update prompt opened by SplashScreenActivity. onCreate reads which kind of update was
 * sent and the two version values, and wires the buttons: Download opens the store page and leaves
 * this screen open, while Skip records the server version as skipped and then runs the same terms
 * and login checks as the splash screen to choose onboarding, the home screen or the main tabbed
 * screen. Both buttons send an analytics event first.
 */
package com.braviren.launch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.objects.student.Student;
import com.braviren.onboarding.IntroScreensActivity;
import com.braviren.utilities.ParseApplication;

public class UpdateScreen extends Activity {

	private Button downloadBtn, skipBtn;
	private Menu menu;
	/**
	 * Set only when the enforce marker extra is present; read by updateMenuTitles.
	 */
	private boolean enforcedUpdate = false;
	double installedVersion, serverVersion;
	private Tracker mTracker;
	
	ParseUser user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_screen);
		downloadBtn = (Button)findViewById(R.id.downloadBtn);
		downloadBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		
		skipBtn = (Button)findViewById(R.id.skipBtn);
		skipBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
		
		ParseApplication application = (ParseApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		Bundle extra = getIntent().getExtras();
		if(extra != null){
			// The Skip button is made visible only for the not-enforced marker; for an enforced
			// update nothing here shows it.
			if(extra.getString("needUpdateNotEnforced") != null && extra.getString("needUpdateNotEnforced").contentEquals("needUpdateNotEnforced"))
			{
				skipBtn.setVisibility(View.VISIBLE);
			}
	
			if(extra.getString("enforceAnUpdateStr") != null && extra.getString("enforceAnUpdateStr").contentEquals("enforceAnUpdateStr"))
			{
				enforcedUpdate = true;
			}
			
			// getDouble gives 0.0 for a missing key. The installed version arrives under
			// appVersionCode and the server version under appVersionName.
			installedVersion = extra.getDouble("appVersionCode");
			serverVersion = extra.getDouble("appVersionName");
		
		}
		
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The event is sent before leaving for the store, labelled with the button's
				// current text.
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(AnalyticsEventTrackingHelper.action)
				.setAction("Download New Version Button clicked -Android")
				.setLabel(downloadBtn.getText().toString())
				.build());
				
				downloadPage();
			}
		});
		
		
		skipBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(AnalyticsEventTrackingHelper.action)
				.setAction("Skip Download Button clicked -Android")
				.setLabel(skipBtn.getText().toString())
				.build());
				goToMainMenu();
				
			}
		});
	}//END ONCREATE
	
	private void downloadPage(){
		// The market scheme needs a store app to handle it (without one a toast says so); this
		// activity stays open after the intent is sent.
		String htmlStringForAppStore = "market://details?id=com.zentalia.braviren";
		Uri uri = Uri.parse(htmlStringForAppStore);
		 Intent intent = new Intent(Intent.ACTION_VIEW, uri);		    
		 try {
		    startActivity(intent);
		 } catch (ActivityNotFoundException e) {
		    Toast.makeText(getApplicationContext(), "No app store found to download the update", Toast.LENGTH_LONG).show();
		 }
	}
	
	/**
	 * For a normal update the skip item is titled Skip; for an enforced one it is disabled and its
	 * title blanked.
	 */
	private void updateMenuTitles(){
		MenuItem skipUpdateMenu = menu.findItem(R.id.skip_update);
			if(!enforcedUpdate){
				skipUpdateMenu.setTitle("Skip");
			}else{
				skipUpdateMenu.setEnabled(false);
				skipUpdateMenu.setTitle("");
			}
	}
	

private void goToMainMenu()
{
	// Storing the server version, e.g. "2.2", replaces the installed version SplashScreenActivity
	// saved, so on later launches hasSkippedVersionName lets the user through while the server
	// keeps reporting 2.2, and a newer value prompts again.
	saveInPreference("SkippedVersionName", ""+serverVersion);
	assignSessionVaraiable();
}


private void loginSuccess(Student s){
	Intent i = new Intent(this,BraviRenMainTabbed.class);
	i.putExtra("studentObject", s);

	startActivity(i);
	finish();
}

private void assignSessionVaraiable(){
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	boolean agreeTandC = preferences.getBoolean("agreeTandC", false);
	// A missing agreeTandC counts as false and leads to onboarding.
	if(agreeTandC)//They accepted it
	{
		checkIfUserIsLoggedIntoParseAlready();
		
		
	}
	else{
		runOnBoarding();
	}
}//END

private void checkIfUserIsLoggedIntoParseAlready(){
		// Automatic users make getCurrentUser return an anonymous user rather than null when
		// nobody is logged in.
		ParseUser.enableAutomaticUser();
		user = ParseUser.getCurrentUser();
		user.saveInBackground();
		// Id and email together mean a registered session: the user row is fetched and only
		// postCount is copied into the Student.
		if ((user.getObjectId() != null) && user.getEmail() != null) {
		
			saveInPreference("loginType","new");
			
			
			ParseObject objectUser = ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());
			objectUser.fetchInBackground(new GetCallback<ParseObject>() {
				  public void done(ParseObject object, ParseException e) {
				    if (e == null) {
				      
				      Student s = new Student();
				      s.setPostCount(object.getInt("postCount"));
				      
				      
				      loginSuccess(s);
				      
				    } else {//Not fetched (no network, or the session ended): they can log in again
				    	startActivity(new Intent(UpdateScreen.this, HomeActivityTabbed.class));
				    	finish();
				    }
				  }
				});
			
		    } else if ((user.getObjectId() == null)|| user.getEmail() == null) {
		    	// An account without email is deleted remotely and logged out once the delete
		    	// succeeds; the home screen opens without waiting for that.
		    	if (user.getEmail() == null) {
					saveInPreference("deleteuser","true");

					user.deleteInBackground(new DeleteCallback() {
						public void done(ParseException e) {
							if (e == null) {
								ParseUser.logOut();
							}
						}
					});
				}
		    	saveInPreference("loginType","existing");
		    	 Intent i = new Intent(this,HomeActivityTabbed.class);
					startActivity(i);
					finish();
		    	
		    }
		
		}


private void runOnBoarding()
{
	Intent i = new Intent(getApplicationContext(), IntroScreensActivity.class);
	startActivity(i);
	finish();
}


public void saveInPreference(String name, String content) {
	SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(this);
	SharedPreferences.Editor editor = preferences.edit();
	editor.putString(name, content);
	// commit writes synchronously, so SkippedVersionName is stored before the next activity
	// starts.
	editor.commit();
}

// getPreference()

public String getFromPreference(String variable_name) {
	SharedPreferences mySharedPreferences = PreferenceManager
			.getDefaultSharedPreferences(this);
	// Missing keys read as an empty string.
	return mySharedPreferences.getString(variable_name, "");
}

}//CLASS

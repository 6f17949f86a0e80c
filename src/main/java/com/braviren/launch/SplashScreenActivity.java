/*
 * Decides where the app goes after launch. onCreate loads the analytics tracker and reports the
 * app open, then asks a cloud function for the required Android version. Its callback compares
 * that value with the first three characters of the installed version name and opens UpdateScreen
 * (normal or enforced), or continues when no update is due or the call fails. Continuing checks
 * the stored terms flag and then whether the current user has an id and email, and finishes into
 * onboarding, the home screen or the main tabbed screen. The default shared preferences carry
 * state across steps and launches, above all SkippedVersionName, which UpdateScreen also writes.
 */
package com.braviren.launch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.objects.student.Student;
import com.braviren.onboarding.IntroScreensActivity;
import com.braviren.utilities.ParseApplication;

import java.util.HashMap;
import java.util.List;

public class SplashScreenActivity extends Activity {
	private String facebookId;
	ParseUser user;
	
	Tracker tracker;
	String versionName;
	int versionCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);
		
		//Analytics Tracking
				ParseApplication application = (ParseApplication) getApplication();
				tracker = application.getDefaultTracker();
				
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {

					e.printStackTrace();
				}
				
		ParseAnalytics.trackAppOpened(getIntent());
		
		
// The cloud call is asynchronous: onCreate returns at once and all navigation happens later in its
// callback.
checkToSeeIfToLoadDownloadScreen();		
	}//END ON CREATE
	
	
	private void runOnBoarding()
	{
		Intent i = new Intent(getApplicationContext(), IntroScreensActivity.class);
		startActivity(i);
		finish();
	}
	
	
	
	
	/**
	 * Keeps only the first three characters and parses them, so "2.15.1" gives "2.1" = 2.1 and
	 * "10.4" gives "10." = 10.0; names shorter than three characters are parsed whole, so "3"
	 * gives 3.0. A prefix that is not a number throws NumberFormatException.
	 */
	private static double convertAppVersionNameToDouble(String appVersionName)
	{
		double returnDoubleValue;
		if(appVersionName.length() >= 3)
		{
			appVersionName.indexOf(appVersionName, 3);
			String subString = appVersionName.substring(0,3);
		returnDoubleValue = Double.parseDouble(subString);
		}
		else{
			returnDoubleValue = Double.parseDouble(appVersionName);
		}
		return returnDoubleValue;
	}
	//convertAppVersionNameToDouble
	
	
	private void checkToSeeIfToLoadDownloadScreen()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("versionOfAndroidOnPhone",convertAppVersionNameToDouble(getAppVersionName())+"");
		// The server answers with a Number; the value 100000 is the sentinel checked in
		// hasNotSkippedVersionName.
		ParseCloud.callFunctionInBackground("checkVersionForUpdateAndroid", params, new FunctionCallback<Number>() {
		  public void done(Number responseFromParse, ParseException e) {
		      if (e == null) {
		    	  
		    	  Log.e("responseDouble", responseFromParse+"");
		    	  double appVersionCode = getAppVersionCode();
		    	  double appVersionName = convertAppVersionNameToDouble(getAppVersionName());
		    	  
		    	  Log.e("appVersionCode", appVersionCode+"");
		    	  Log.e("appVersionName", appVersionName+"");
		    	  Log.e("SkippedVersionName", getFromPreference("SkippedVersionName"));
		    	  Log.e("Server v App", (appVersionName)+ " "+responseFromParse.doubleValue());
		    	  
			// With server 2.1 and installed "2.15" (2.1) there is no update; with server 2.2 the
			// update branch runs. Equal values count as up to date.
			if(responseFromParse.doubleValue() <= (appVersionName))
			{
					// 1. no update
		    	  saveInPreference("SkippedVersionName","");
				// SkippedVersionName was cleared just before this, so the next newer server
				// version starts again from the not-skipped branch.
				assignSessionVaraiable();
			}
			else
			{
				//update needed
				userSkippedVersionUpdate(responseFromParse.doubleValue(), appVersionName);
				
			}
		      }else{
					
					assignSessionVaraiable();//Allow them to log in
				}
		  }
		});
		
	}
	//checkToSeeIfToLoadDownloadScreen()
	
	
	private void userSkippedVersionUpdate(Double responseFromParse, double appVersionName)
	{
		// getFromPreference returns "" for a missing key, so a fresh install and a cleared value
		// both take the not-skipped branch.
		if(getFromPreference("SkippedVersionName").equalsIgnoreCase("") )//They have not Skipped a version
		{
			//Run Update Method
			hasNotSkippedVersionName(responseFromParse, appVersionName);
					}
		else {
			//Run Skipped Update
			hasSkippedVersionName(responseFromParse, appVersionName);
		}
	}
	//userSkippedVersionUpdate
	
	
	private void hasSkippedVersionName(Double responseFromParse, double appVersionName)
	{
		// The stored string was written from a Double, e.g. "2.1", and Double.toString values
		// parse back to the same double, so == works here. A non-empty value that does not parse
		// would throw NumberFormatException.
		if(responseFromParse.doubleValue() == Double.parseDouble(getFromPreference("SkippedVersionName")))// allow user to go through if the server version is the one they skipped
		{
			assignSessionVaraiable();	
		}
		else{//Final Check
			hasNotSkippedVersionName(responseFromParse,appVersionName);
		}
	}//hasSkippedVersionName
	
	
	
	private void hasNotSkippedVersionName(Double responseFromParse, double appVersionName)
	{
		if(responseFromParse.doubleValue() == 100000.0)//100000 is used to enforce an update in parse
		{
			enfornceUpdateScreen(responseFromParse.doubleValue(),appVersionName);	
		}
		else{//Final Check
			normalUpdateScreen(responseFromParse.doubleValue(),appVersionName);
		}
	}
	
	//END
	
	
	
	private void normalUpdateScreen(Double responseFromParse, Double appVersionName)
	{
		// Records the installed version, e.g. "2.1", before UpdateScreen opens; if the user taps
		// Skip there, UpdateScreen overwrites it with the server version.
		saveInPreference("SkippedVersionName",""+appVersionName);
		
		Intent i = new Intent(getApplicationContext(), UpdateScreen.class);
		// UpdateScreen reads the server value back from the appVersionName key and the installed
		// value from appVersionCode, and this marker extra makes its Skip button visible.
		i.putExtra("needUpdateNotEnforced", "needUpdateNotEnforced");
		i.putExtra("appVersionName", responseFromParse);
		i.putExtra("appVersionCode", appVersionName);
		startActivity(i);
		finish();
	}
	
	private void enfornceUpdateScreen(Double responseFromParse, Double appVersionName)
	{
		//reset variable, ensuring that they will see another update screen if another update comes along
		saveInPreference("SkippedVersionName","");
		
		Intent i = new Intent(getApplicationContext(), UpdateScreen.class);
		// This marker sets UpdateScreen's enforcedUpdate flag; no not-enforced extra is sent, so
		// its Skip button is not made visible.
		i.putExtra("enforceAnUpdateStr", "enforceAnUpdateStr");
		i.putExtra("appVersionName", responseFromParse);
		i.putExtra("appVersionCode", appVersionName);
		startActivity(i);
		finish();
	}
	
	public double getAppVersionCode() {
    	PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {			
			e.printStackTrace();
		}
		double verCode = pInfo.versionCode;
    	return verCode;
    }
	//getAppVersionCode()
	
	
	public String getAppVersionName() {
    	PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {			
			e.printStackTrace();
		}
		String version = pInfo.versionName;
    	return version;
    }
	//getAppVersionName()
	
	private void runParseCloudCallForUpdate()
	{
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		ParseCloud.callFunctionInBackground("updateApplication", params, new FunctionCallback<List<ParseObject>>() {
			  public void done(List<ParseObject> objects, ParseException e) {
			  }
			});
		
		
	}
	//runParseCloudCallForUpdate()
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so each time the splash becomes visible one screen view is sent;
		// the tracker was assigned in onCreate, which runs first.
		tracker.setScreenName("Splash Screen");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	//onStart	
	
	public void onStop(){
		super.onStop();
	}
	//END ON STOPs
	
	private void assignSessionVaraiable(){
		// agreeTandC is written true by TermsAndConditionsNew on acceptance; a missing value
		// counts as false and sends the user to onboarding.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean agreeTandC = preferences.getBoolean("agreeTandC", false);
		if(agreeTandC)//They accepted it
		{
			checkIfUserIsLoggedIntoParseAlready();
			
			
		}
		else{
			runOnBoarding();
		}
		
	}//END
	
	
	private void checkIfUserIsLoggedIntoParseAlready(){
		// With automatic users enabled, getCurrentUser returns an anonymous user when nobody is
		// logged in, so user is not null below.
		ParseUser.enableAutomaticUser();
		user = ParseUser.getCurrentUser();
		user.saveInBackground();
		// A user with both an object id and an email counts as logged in; the stored user row is
		// fetched to build the Student passed on to the main screen.
		if ((user.getObjectId() != null) && user.getEmail() != null) {
		
			saveInPreference("loginType","new");
			
			
			ParseObject objectUser = ParseObject.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());
			objectUser.fetchInBackground(new GetCallback<ParseObject>() {
				  public void done(ParseObject object, ParseException e) {
				    if (e == null) {
				      
				      Student s = new Student();
				      // A fetched user with no postCount field counts 0 posts.
				      s.setPostCount(object.getInt("postCount"));
				      // featuredRating falls back to 0.
				      if ((object.getNumber("featuredRating") != null)){
				    	  s.setFeaturedRating(object.getNumber("featuredRating").intValue());                                                      
				    	 
				      }else{
				    	  s.setFeaturedRating(0);
				      }
				      loginSuccess(s);
				      
				    } else {//Not fetched (no network, or the session ended): they can log in again
				    	startActivity(new Intent(SplashScreenActivity.this, HomeActivityTabbed.class));
				    	finish();
				    }
				  }
				});
			
		    } else if ((user.getObjectId() == null)|| user.getEmail() == null) {
		    	// An automatic user with no email is deleted remotely, and once deleted dropped as the
		    	// current user; the deletion is recorded locally.
		    	if (user.getEmail() == null) {
					// The deleteuser flag is committed before the delete is sent, so it is stored
					// whether or not the deletion succeeds.
					saveInPreference("deleteuser","true");

					user.deleteInBackground(new DeleteCallback() {
						public void done(ParseException e) {
							if (e == null) {
								ParseUser.logOut();
							}
						}
					});
				}
		    	// Navigation does not wait for the delete callback; the home screen opens straight
		    	// away.
		    	saveInPreference("loginType","existing");
		    	 Intent i = new Intent(this,HomeActivityTabbed.class);
					startActivity(i);
					finish();
		    	
		    }
		
		}
	
	//END
	
	private void loginSuccess(Student s){
		saveInPreference("loginStatus","true");
		
		
		Intent i = new Intent(this,BraviRenMainTabbed.class);
		i.putExtra("studentObject", s);

		startActivity(i);
		finish();
	}
	
	public void saveInPreference(String name, String content) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, content);
		// commit writes synchronously, so the value is stored before the next step or activity
		// reads it.
		editor.commit();
	}

	// getPreference()
	
	public String getFromPreference(String variable_name) {
		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Missing keys read as "", which the version checks treat as nothing skipped.
		return mySharedPreferences.getString(variable_name, "");
	}
	
	@Override
	public void onBackPressed() {//the onBackPressed() gets called when the user presses the back key
		
		//then don't perform anything, just exit the app(THIS IS A SPLASHSCREEN)
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		// System.exit ends the process, so a pending cloud or fetch callback from this screen
		// never runs.
		System.exit(0);
		return;
	}

}//CLASS END

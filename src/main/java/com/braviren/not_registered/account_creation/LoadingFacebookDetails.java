/*
 * Fetches the signed-in user's Facebook profile with a Graph "me" request, downloads the profile
 * picture, and hands both to SelectPhoto. onCreate starts the request only when the current Parse
 * user is authenticated. The request callback parses the JSON into fields and an authData object,
 * then runs obtainFaceBookProfilePhotoTask, whose onPostExecute encodes the bitmap and calls
 * goToPhotoBeforeSave to launch SelectPhoto with everything as extras. Those fields are state
 * shared between the steps, so authData and the name fields must be set before the photo task
 * completes. A JSON error stops the flow with a dialog whose OK button finishes the activity.
 */
package com.braviren.not_registered.account_creation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.zentalia.braviren.R;
import com.parse.ParseUser;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.objects.student.Student;
import com.braviren.utilities.GifMovieView;
import com.braviren.utilities.QustomDialogBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingFacebookDetails extends AppCompatActivity{
   
    private ParseUser currentUser = null;
    private ParseUser user;
    private Student student;
    /**
     * String form of the downloaded picture produced by ImageController.bitmapToStringHighRez;
     * while it is null, SelectPhoto gets no faceBookImgString extra.
     */
    private String faceBookImgString=null;
    String firstName;
    /**
     * Facebook numeric id, which the photo task uses to build the picture URL, so it must be set
     * before that task runs.
     */
    long userId;
    String lastName;
    String birthDay;
	String countryFrom;
    Date dateOfBirth;
    /**
     * Assigned only when the birthday parses, and never put into the intent; the raw birthDay
     * string is sent instead.
     */
    long dateLongTime;
    String email;
    TextView mTitle;
    private ImageView posting_story_image;
    
  //this activity is only launched for a new facebook account; it reads the
  //name, email, birthday and location from the facebook profile
    JSONObject authData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

		setContentView(R.layout.activity_loading_facebook_details);
		//setting action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);	
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
		mTitle.setText("Study Story");
		posting_story_image = (ImageView) findViewById(R.id.posting_story_image);
				// The zoom animator is loaded from resources and runs on the image while the
				// profile request is in flight.
				Animator set = (AnimatorSet) AnimatorInflater.loadAnimator(LoadingFacebookDetails.this, R.anim.zoom_in_out_animation);
				set.setTarget(posting_story_image);
				set.start();		
				
		GifMovieView gif1 = (GifMovieView) findViewById(R.id.gif1);
		gif1.setMovieResource(R.drawable.loader_bar_xhdpi);

        // Without an authenticated Parse user no request is made, and the screen stays on the
        // loading animation.
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            if (currentUser.isAuthenticated())
            
            fromFaceBookLogin();
        }
    }
       

        private void fromFaceBookLogin() {

            // Only the "fields" entry is set, further down after the callback is built; the
            // parameters must be attached before executeAsync.
            Bundle params = new Bundle();

            // Constructor for creating a request
            GraphRequest request = GraphRequest
                    .newMeRequest(AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                                    // A null object means the request failed, and only then is the
                                    // error branch below consulted.
                                    if (jsonObject != null) {
                                        JSONObject userProfile = new JSONObject();
                                        try {
                                        	Log.e("jsonObject", jsonObject.toString());
                                            //create a userData object
                                        	userProfile.put("facebookId", jsonObject.getLong("id"));
                                        	userId=jsonObject.getLong("id");
                                            userProfile.put("name", jsonObject.getString("name"));
											// Splitting on a single space gives "Ann Lee" -> first
											// "Ann", last "Lee"; a one-word name has an empty last
											// name, and a third word is dropped.
											String[] splitter = jsonObject.getString("name").split(" ");
                                            firstName = splitter[0];
                                            lastName = splitter.length > 1 ? splitter[1] : "";
                                            // Gender is optional (its permission is not asked
                                            // for). JSONObject.getString throws JSONException for
                                            // a missing key instead of returning null, so a profile
                                            // without email or birthday lands in the catch and
                                            // shows the error dialog.
                                            if (jsonObject.has("gender")) {
                                                userProfile.put("gender", jsonObject.getString("gender"));
                                            }
                                            // optString returns an empty string when gender is
                                            // absent, so this log never throws.
                                            Log.e("gender", jsonObject.optString("gender"));
                                            if (jsonObject.getString("email") != null) {
                                                userProfile.put("email", jsonObject.getString("email"));
                                            }
                                            email = jsonObject.getString("email");
                                            Log.e("email", jsonObject.getString("email"));
                                            birthDay=jsonObject.getString("birthday");
                                    	    // A birthday that does not match the pattern leaves
                                    	    // dateOfBirth null instead of throwing.
                                    	    dateOfBirth=alterFaceBookDateObject(birthDay);
                                    	    // The location value is read as a string and parsed
                                    	    // again as its own JSON object; any failure there,
                                    	    // including a missing location, leaves countryFrom
                                    	    // empty instead of aborting the profile.
                                    	    try{JSONObject locationEntity = new JSONObject(jsonObject.getString("location"));
                                    	     countryFrom = pushBackCountry(locationEntity.getString("name"));
                                    	    }catch(Exception e){
                                    	    	countryFrom="";
                                    	    }

                                            authData=userProfile;  
                                            try {
												// get() waits here for the download result; the move
												// to SelectPhoto happens afterwards in the task's
												// onPostExecute, not in this callback.
												new obtainFaceBookProfilePhotoTask(LoadingFacebookDetails.this).execute().get();
											} catch (InterruptedException e) {
												Log.e("Exception", e.toString());
												e.printStackTrace();
											} catch (ExecutionException e) {
												Log.e("Exception", e.toString());
												e.printStackTrace();
											}
   
                                            
                                            
                                        } catch (JSONException e) {
                                        	Log.e("Error parsing returned user data", "" + e);
                                        	basicMessageDialog("Oops!", "There is something wrong with your Facebook profile, please try normal login/signup");
                                        } 
                                    }


                                    else if (graphResponse.getError() != null) {
                                        // Errors are only logged by category: the user sees no
                                        // dialog and the activity stays on the loading screen.
                                        switch (graphResponse.getError().getCategory()) {
                                            case LOGIN_RECOVERABLE:
                                                Log.e("Authentication error", "Authentication error: " + graphResponse.getError());
                                                break;
                                            case TRANSIENT:
                                                Log.e("Transient error. Try again", "Transient error. Try again. " + graphResponse.getError());
                                                break;
                                            case OTHER:
                                                Log.e("Some other error", "Some other error: " + graphResponse.getError());
                                                break;
                                        }
                                    }
                                }
                            });
            // The request asks Graph for just these six fields; executeAsync returns at once, and
            // the callback above runs when the response arrives.
            params.putString("fields", "id,name,email,gender,birthday,location");
            request.setParameters(params);
            request.executeAsync();
        }
        /**
         * Downloads the profile picture off the main thread; the constructor does not keep its
         * context, and the task reads userId from the activity.
         */
        class obtainFaceBookProfilePhotoTask extends AsyncTask<Void, Void, Bitmap> {
  		  
  		  public obtainFaceBookProfilePhotoTask(Context mContext) {
  		  }
			
			protected void onPreExecute() {
				
			}

			protected Bitmap doInBackground(Void... params) {
				
				URL aURL;
				Bitmap bm = null;
				try {
					aURL = new URL("https://graph.facebook.com/"+userId+"/picture?type=large&width="+230+"&height="+230);
					URLConnection conn = aURL.openConnection();
			        conn.setUseCaches(true);
			        conn.connect();
			        InputStream is;
					is = conn.getInputStream();
				    BufferedInputStream bis = new BufferedInputStream(is);
				    bm = BitmapFactory.decodeStream(bis);
				    bis.close();
				    is.close();
				} catch (IOException e) {	
					e.printStackTrace();
				}
				return bm;
			}

			/**
			 * Runs on the main thread after doInBackground, which lets it start the next activity.
			 */
			protected void onPostExecute(Bitmap bm) {
				faceBookImgString= ImageController.bitmapToStringHighRez(bm, getApplicationContext());
				goToPhotoBeforeSave(true);
			}
  	  }
        
        /**
         * Packs the parsed profile into extras for SelectPhoto; fromFaceBook becomes the boolean
         * facebookAccount extra.
         */
        private void goToPhotoBeforeSave(boolean fromFaceBook){
        	Intent i = new Intent(getApplicationContext(), SelectPhoto.class);
        	i.putExtra("facebookAccount", fromFaceBook);
        	i.putExtra("authData", authData.toString());
           	i.putExtra("firstName", firstName);
        	i.putExtra("lastName", lastName); 
        	i.putExtra("countryFrom", countryFrom);
        	i.putExtra("email", email);
        	// the birthday may not parse (e.g. only a year is shared)
        	if(dateOfBirth!=null){
        		dateLongTime=dateOfBirth.getTime();
        	}
        	// birthDay is logged and then sent as the raw Facebook string under dateOfBirthLong;
        	// dateLongTime is computed above but not put in the intent.
        	Log.e("dateLongTime", birthDay);
        	i.putExtra("dateOfBirthLong", birthDay);
        	// Marks the account as Facebook-based in the default shared preferences, under the
        	// same key that Login writes.
        	saveInPreference("facebookAccount", "true");
        	if(faceBookImgString!=null){
        		try{
        			i.putExtra("faceBookImgString", faceBookImgString);
        		}catch(Exception e){
        			Log.e("fbimage", e.toString());
        		}
        	}
         	startActivity(i);
        
        }
        @Override
        public void onPause() {
            super.onPause();
            Log.e("onPause", "yeah");
        }
        /**
         * Returns the last of exactly three comma-separated parts without trimming, so "Cork,
         * Munster, Ireland" gives " Ireland"; "Paris, France" or a four-part name is returned
         * whole.
         */
        private String pushBackCountry(String location)
        {
        	String[] splitter = location.split(",");
        	if(splitter.length==3)
        		return splitter[2];
        	else
        		return location;
        }
        /**
         * Parses with the pattern dd/MM/yy in the device's default locale; on ParseException it
         * prints the stack trace and returns null.
         */
        @SuppressLint("SimpleDateFormat")
		private Date alterFaceBookDateObject(String fromFacebook){
        	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        	Date date=null;
		     try {
 		        date = sdf.parse(fromFacebook);
 
 		     } catch (ParseException e) {
 		        e.printStackTrace();
 		     }
    		return date; 
    		
		}
        /**
         * Shows a one-button dialog whose OK finishes this activity, which ends the Facebook flow.
         */
        public void basicMessageDialog(String title, String message){
    		QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(this);
    		qustomDialogBuilder.setTitle(title);
    		qustomDialogBuilder.setDividerColor(ColorController.bright_green);
    		qustomDialogBuilder.setMessage(message);
    		qustomDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface arg0, int arg1)
                  {
                	  finish();

                  }
              });
    		qustomDialogBuilder.create().show();		

    	}	
        /**
         * commit writes synchronously, and its boolean result is ignored.
         */
        public void saveInPreference(String name, String content){
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
     	   	SharedPreferences.Editor editor = preferences.edit();
     	   	editor.putString(name, content);
     	   editor.commit();
     	   
        }
        /**
         * Returns an empty string when the key was never saved.
         */
        public String getFromPreference(String variable_name){
        	return PreferenceManager.getDefaultSharedPreferences(this).getString(variable_name, "");
        	
        }

    
    
}

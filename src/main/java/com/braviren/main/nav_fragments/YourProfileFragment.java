/*
 * Shows the signed-in user's own profile: name, an age, country and status line, course and
 * college, photo, favourite and reader counts, the profile questions already answered, and a
 * static map of the most recent post that has a location or trip. Each piece is fetched from Parse
 * in a background callback that writes into fields and views. onCreateView starts the question,
 * count and location loads, and onResume reloads the photo, text details and answered-question
 * list each time the screen returns. The options menu opens story writing, the edit screen, or a
 * dialog that offers a random unanswered question; saving an answer runs an AsyncTask that stores
 * it and then refreshes both question lists. Two more AsyncTasks download a static map image for a
 * single point or for a trip.
 */
package com.braviren.main.nav_fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.braviren.adapters.QuestionAnswerAdapter;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.StudentController;
import com.braviren.controllers.TimeSplitterController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.controllers.WriteStoryActivityOpenController;
import com.braviren.main.your_profile.EditYourProfile;
import com.braviren.objects.question.Question;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ImageZoomFriends;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.maps.MapPopUpDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnItemSelectedListener methods are empty; taps on the multi-choice answers are handled by a
 * separate item click listener set in createQuestionPopUp.
 */
public class YourProfileFragment extends Fragment implements AdapterView.OnItemSelectedListener{

  //position of the highlighted answer in the multi choice list
  public static int highlightPoistion = -1;

  //initialize variables
  private ParseObject user = ParseUser.getCurrentUser();
  /**
   * Filled field by field by setData, grabCollegeData, grabCourseData and setProfileImg, then
   * handed whole to the edit screen by editPage, so it holds whatever of those loads had finished
   * at the time of the tap.
   */
  private Student studentUserObject = new Student();

  private View myView;
  //pFirstName is the title name. pOtherDetails is under the title which has major, college, country.
  private TextView pFirstName, pOtherDetails, pUpdated;
  //set a photo at the top to represent yourself.
  private ImageView pPhotoView;
  //list separator is between info and question+answer
  private TextView listSeparatorId;
  private ProgressBar progressBar;
  private TextView pFollowersAndReaders;
  private LinearLayout questionAnswerLayout, questionAnswerChildLayout;
  /**
   * Profile photo file read from the user in setProfileImg; it is null when the user has no
   * profilePhoto.
   */
  private ParseFile pf;
  private byte[] array;
  private Bitmap bmp;
  /**
   * Text of the question now shown in the dialog; it is stored as questionStr on the saved answer
   * so the profile can list it without fetching the Question row.
   */
  private String globalQuestionString;
  /**
   * Question row now shown; its objectId becomes the question pointer of the saved answer, which
   * pullQuestion and updateQuestion later match to skip it.
   */
  private ParseObject questionObject;
  /**
   * Free-text input of the current dialog; it is reassigned each time createQuestionPopUp builds a
   * new dialog.
   */
  private EditText answerEditText;
  int sampleSize;
  private Context mContext;

  //new backend Q and A system
  private AlertDialog dialog = null;
  /**
   * Pool that questions are drawn from; pullQuestion and updateQuestion remove answered entries in
   * place, so it only shrinks until the Question query runs again.
   */
  private List<ParseObject> QandAList = new ArrayList<>();
  /**
   * Answers the user has already saved, newest first; each entry's question pointer is compared by
   * objectId with the rows in QandAList.
   */
  private List<ParseObject> UserProfileQA = new ArrayList<>();
  /**
   * Kept as a field so pullQuestion and updateQuestion can set the message of the dialog it built.
   */
  private QustomDialogBuilder builder;
  /**
   * This list and listWithMultiChoiceAnswers are the lists given to the adapter; they are cleared
   * and refilled in place, never replaced, so notifyDataSetChanged shows the new choices.
   */
  private List<Question> questionObjectList = new ArrayList<>();
  private List<String> listWithMultiChoiceAnswers = new ArrayList<>();
  /**
   * True when the current question carries an answers list; it decides whether Save reads
   * multiAnswer or the text field.
   */
  private boolean multiAnswerOption = false;
  /**
   * Text of the tapped choice; an empty string means no choice has been picked, and Save then does
   * nothing.
   */
  private String multiAnswer = "";
  /**
   * -10000 lies outside every valid latitude (-90 to 90) and longitude (-180 to 180), so it marks
   * a coordinate that has not been found yet.
   */
  private double latestLat = -10000;
  private double latestLong = -10000;
  /**
   * Endpoints of a trip post, using the same -10000 marker; setLastLocation fills them and
   * MapRoute draws the route between them.
   */
  protected double latestLongToMultiTrip = -10000;
  protected double latestLatToMultiTrip = -10000;
  protected double latestLongFromMultiTrip = -10000;
  protected double latestLatFromMultiTrip = -10000;
  /**
   * Set when the latest located post has a single location; the map click then opens the
   * single-point popup, otherwise the trip popup.
   */
  private boolean latestMapPopUpIsStandard = false;
  private boolean latestMapPopUpIsTrip = false;
  private int totalPostsUserHadMade = 0;
  private ImageView cStaticMap;

  /**
   * Multi-choice ListView of the current dialog; pullQuestion and updateQuestion switch it and the
   * text field between visible and gone.
   */
  private ListView answerListForArraysGlobal;
  private QuestionAnswerAdapter questionAnswerAdapter;
  private View view4, view5, view6;
  TableRow featured_row;
  private TextView numberOfPosts, numberOfStoryViews, numberOfFavourites,featuredText;
  private TextView questionTextGlobal;

  // GoogleAnalytics
  Tracker mTracker;

  /**
   * Finds views and starts the background loads; the name, details and photo are filled by
   * onResume, which runs after this method.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.your_profile_fragment, container, false);
    myView = view;
    mContext = myView.getContext();
    // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
    // invoked.
    setHasOptionsMenu(true);

    // Obtain the shared Tracker instance.
    ParseApplication application = (ParseApplication) getActivity().getApplication();
    // The tracker is used in onStart to report each screen view.
    mTracker = application.getDefaultTracker();

    //find views
    pFirstName = (TextView)myView.findViewById(R.id.pFirstName);
    pOtherDetails = (TextView)myView.findViewById(R.id.pOtherDetails);
    pFirstName.setTypeface(TypeFaceController.titleFace(getActivity()));
    pOtherDetails.setTypeface(TypeFaceController.generalTextFace(mContext));
    pUpdated = (TextView)myView.findViewById(R.id.pUpdated);
    pUpdated.setTypeface(TypeFaceController.generalTextFace(mContext));
    pPhotoView = (ImageView)myView.findViewById(R.id.profileImgOnProfile);
    //Load invisible but later will be made visible
    pPhotoView.setVisibility(View.GONE);
    cStaticMap = (ImageView)myView.findViewById(R.id.cStaticMap);
    listSeparatorId = (TextView)myView.findViewById(R.id.listSeparatorId);
    listSeparatorId.setTypeface(TypeFaceController.titleFace(mContext));
    progressBar = (ProgressBar)myView.findViewById(R.id.progressBar);
    pFollowersAndReaders = (TextView)myView.findViewById(R.id.pFollowersAndReaders);
    pFollowersAndReaders.setTypeface(TypeFaceController.generalTextFace(mContext));
    view4 = (View)myView.findViewById(R.id.view4);
    view5 = (View)myView.findViewById(R.id.view5);
    view6 = (View)myView.findViewById(R.id.view6);
    numberOfPosts = (TextView)myView.findViewById(R.id.totalNumberOfPosts);
    numberOfStoryViews = (TextView)myView.findViewById(R.id.totalNumberOfStoryViews);
    numberOfFavourites = (TextView)myView.findViewById(R.id.totalNumberOfFavourites);
    // The three totals stay hidden; only pFollowersAndReaders shows counts on this screen.
    numberOfPosts.setVisibility(View.GONE);
    numberOfStoryViews.setVisibility(View.GONE);
    numberOfFavourites.setVisibility(View.GONE);
    featuredText = (TextView)myView.findViewById(R.id.featuredText);
    featured_row = (TableRow)myView.findViewById(R.id.featured_row);
    featuredText.setTypeface(TypeFaceController.generalTextFace(mContext));
    //Load invisible but later will be made visible
    view4.setVisibility(View.GONE);
    view5.setVisibility(View.GONE);
    view6.setVisibility(View.GONE);
    questionAnswerLayout = (LinearLayout)myView.findViewById(R.id.questionAnswerLayoutHolder);
    questionAnswerChildLayout = (LinearLayout)myView.findViewById(R.id.questionAnswerChildLayout);

    //grab all questions
    QandAList.add(user);
    // Every Question row is fetched without a filter; answered ones are removed only when a
    // question is drawn.
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Question");
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> questions, ParseException exception) {
        // The list is replaced wholesale, dropping the placeholder; a failed query keeps the old
        // list.
        if (exception != null) {
          return;
        }
        QandAList = questions;
        // If the user opened the question dialog before this query returned, the dialog still
        // shows its loading text, so a question is drawn into it now.
        if (dialog != null && dialog.isShowing() ){
          updateQuestion();
        }
      }
    });

    //Get the questions the user has already answered
    grabUserQuestionAndAnswerCount();

    //show the location of the latest post
    setLastLocation();

    //Set readers and favourite counter
    setReadersAndFollowers();

    //open the large image of your profile picture
    pPhotoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The zoom screen opens only when the photo file has a URL.
        if(user.getParseFile("profilePhoto").getUrl() != null){
          Intent i = new Intent(getActivity(), ImageZoomFriends.class);
          i.putExtra("imageUrl", user.getParseFile("profilePhoto").getUrl());
          getActivity().startActivity(i);
        }
      }
    });

    //open map on pop up
    cStaticMap.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabling the map for 1000 ms keeps a fast double tap from opening two map dialogs.
        cStaticMap.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            cStaticMap.setEnabled(true);
          }
        }, 1000L);
        // setLastLocation sets the flag only for a post with a single location; in every other
        // case the trip endpoints are used.
        if(latestMapPopUpIsStandard == true){
          String label = "TEST LABEL";
          FragmentManager fm = ((Activity) mContext).getFragmentManager();
          MapPopUpDialog newFragment = MapPopUpDialog.newInstance(latestLat,latestLong,label);
          newFragment.setRetainInstance(true);
          newFragment.show(fm, "fragment_dialog");
        }else{
          // trip
          FragmentManager fm = ((Activity) mContext).getFragmentManager();
          // Both endpoints come from setLastLocation, From first and To second.
          MapPopUpDialog newFragment = MapPopUpDialog.newInstance(latestLatFromMultiTrip,latestLongFromMultiTrip,latestLatToMultiTrip,latestLongToMultiTrip,true,10);
          newFragment.setRetainInstance(true);
          newFragment.show(fm, "fragment_dialog");
        }
      }
    });

    return view;
  }

  /*
With the viewCount and favouriteCounter this method
finds out how many people are following and how many people have
read story
*/
  private void setReadersAndFollowers() {
    // Reads the current user's ViewCount row; only the first row of the result is used.
    ParseQuery<ParseObject> vc = ParseQuery.getQuery("ViewCount");
    vc.whereEqualTo("userId", ParseUser.getCurrentUser());
    vc.findInBackground(new FindCallback<ParseObject>() {
      public void done(final List<ParseObject> parseObjectList, ParseException e) {
        if (e == null) {
          if (parseObjectList.size() > 0) {

            // favouriteCounter is a list with one entry per favourite, so its size is the count;
            // for 3 entries and a ViewCounter of 42 the text reads 3 favourites, then
            // YourStoryFragment.bulletText, then 42 readers.
            List<String> favouriteCounter = (List<String>) parseObjectList.get(0).get("favouriteCounter");
            int tViews = parseObjectList.get(0).getNumber("ViewCounter").intValue();

            if (favouriteCounter == null) {
              pFollowersAndReaders.setText("0 favourites " + YourStoryFragment.bulletText + " " + tViews + " readers");
              pFollowersAndReaders.setTypeface(TypeFaceController.generalTextFace(mContext));
            } else {
              pFollowersAndReaders.setText(favouriteCounter.size() + " favourites " + YourStoryFragment.bulletText + " " + tViews + " readers");
              pFollowersAndReaders.setTypeface(TypeFaceController.generalTextFace(mContext));
            }

          } else {
            // With no ViewCount row the line is hidden; on a query error nothing changes and the
            // layout's own text stays.
            pFollowersAndReaders.setVisibility(View.GONE);
          }

        }
      }
    });
  }

  /*
With the viewCount and favouriteCounter this method
finds out how many people are following
*/
  private void setFavouriteCounter(){
    // The text starts at 0 so it has a value before the query returns or when it fails.
    numberOfFavourites.setText("Number of followers: 0");
    ParseQuery<ParseObject> vc = ParseQuery.getQuery("ViewCount");
    vc.whereEqualTo("userId", ParseUser.getCurrentUser());
    vc.findInBackground(new FindCallback<ParseObject>() {
      public void done(final List<ParseObject> parseObjectList, ParseException e) {
        if (e == null) {
          if (parseObjectList.size() > 0) {
            List<String> favouriteCounter = (List<String>)parseObjectList.get(0).get("favouriteCounter");
            numberOfFavourites.setText("Number of followers: " + favouriteCounter.size());
          } else {
            // This branch runs only for an empty result, so it always writes 0.
            numberOfFavourites.setText("Number of followers: " + parseObjectList.size());
          }
        }
      }
    });
  }

  /*
Fetches the questions the user has already answered
so they are not asked again.
 */
  private void grabUserQuestionAndAnswerCount(){
    // The user's answers are reached through the userprofileqas relation, newest first.
    ParseRelation <ParseObject> queryQA = ParseUser.getCurrentUser().getRelation("userprofileqas");
    queryQA.getQuery().orderByDescending("createdAt").findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> userProfileQA, ParseException e) {
        if (e == null){
          // The list is replaced only on success, so a failed query keeps the previous answers for
          // the skip check.
          UserProfileQA = userProfileQA;
        }
      }
    });
  }

  /*
 * Set all the questions to the app
 * */
  private void setUpInitialInformation(){
    // Repeats the two loads that onCreateView and grabUserQuestionAndAnswerCount make: all
    // questions, then the user's answered ones.
    QandAList.add(user);
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Question");
    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> questions, ParseException exception) {
        if (exception != null) {
          return;
        }
        QandAList = questions;
        if (dialog != null && dialog.isShowing() ){
          updateQuestion();
        }
      }
    });

    // Uses the user field captured when the fragment was built, where
    // grabUserQuestionAndAnswerCount asks ParseUser again.
    ParseRelation <ParseObject> queryQA = user.getRelation("userprofileqas");
    queryQA.getQuery().orderByDescending("createdAt").findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> userProfileQA, ParseException e) {
        if (e == null){
          UserProfileQA = userProfileQA;
        }
      }
    });
  }

  /*
  This method calls cloud function to check
  from the latest post the position
  */
  private void setLastLocation(){
    // The cloud function is asked for this user's posts from the first one on, with no offset.
    HashMap<String, Object> params = new HashMap<> ();
    params.put("userid", user.getObjectId());
    params.put("skip", 0);
    // The result is a list of lists; in each inner list only the first object is read as the post.
    ParseCloud.callFunctionInBackground("studentsPosts", params, new FunctionCallback <List<List<ParseObject>>>() {
      public void done(List<List<ParseObject>> posts, ParseException exception) {

        if (posts != null && posts.size() != 0){

          // Keeps the newest post that has a location or tripPoints; for posts at times 100
          // (location), 300 (neither) and 200 (trip) it picks index 2. If no post qualifies, the
          // index stays 0.
          long timeResetter = 0;
          int positionOfLatestTime =0;

          for (int i = 0; i < posts.size(); i++){
            if (posts.get(i).get(0).getParseGeoPoint("location") != null || posts.get(i).get(0).getJSONArray("tripPoints") != null ) {
              Date dateTime = posts.get(i).get(0).getCreatedAt();
              long tempTime = dateTime.getTime();

              if (tempTime > timeResetter){
                timeResetter = tempTime;
                positionOfLatestTime = i;
              }
            }
          }


          // A single location takes priority when the chosen post has both a location and
          // tripPoints.
          if (posts.get(positionOfLatestTime).get(0).getParseGeoPoint("location") != null){
            latestMapPopUpIsStandard = true;
            ParseGeoPoint po = posts.get(positionOfLatestTime).get(0).getParseGeoPoint("location");

            if (po != null){
              double latitudeNmb = po.getLatitude();
              double longitudeNbm = po.getLongitude();
              // A point with a zero latitude or longitude is not stored, so the markers stay at
              // -10000 and no map is fetched.
              if (latitudeNmb != 0 && longitudeNbm !=0){
                latestLat = latitudeNmb;
                latestLong = longitudeNbm;
              }
            }

            if (latestLat != -10000 && latestLong != -10000 ){
              latestMapPopUpIsStandard = true;
              // Asynchronously get the location image
              GrabMapData gmpd = new GrabMapData(latestLat,latestLong);
              gmpd.execute();
            }
          } else if (posts.get(positionOfLatestTime).get(0).getJSONArray("tripPoints") != null){
            // The trip case starts by reading tripPoints as an array of arrays of points; if that
            // read throws, jArray stays null and the flat layout below is tried.
            latestMapPopUpIsTrip = true;

            JSONArray jArray = null;
            try {
              jArray = posts.get(positionOfLatestTime).get(0).getJSONArray("tripPoints").getJSONArray(0);
            } catch (JSONException e1) {
              Log.e("Error", e1.getMessage());
              try {
                Log.e("jArray", "" + posts.get(positionOfLatestTime).get(0).getJSONArray("tripPoints").getJSONArray(0).toString());
              }catch (Exception ex){}
              e1.printStackTrace();
            }

            if (jArray != null){

              for (int p = 0; p < jArray.length();p++){
                JSONObject obj;
                try {
                  obj = jArray.getJSONObject(p);
                  // The first point becomes the To end and each later point overwrites the From
                  // end, so with points A, B, C To is A and From is C.
                  if (p == 0 ){
                    latestLatToMultiTrip = Double.parseDouble(obj.getString("latitude"));
                    latestLongToMultiTrip = Double.parseDouble(obj.getString("longitude"));
                  } else {
                    latestLatFromMultiTrip = Double.parseDouble(obj.getString("latitude"));
                    latestLongFromMultiTrip = Double.parseDouble(obj.getString("longitude"));
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }

            } else if (posts.get(positionOfLatestTime).get(0).get("htmlContent") == null && posts.get(positionOfLatestTime).get(0).getJSONArray("tripPoints") != null){

              // Flat layout: element 0 gives the From end and element 1 the To end; this runs only
              // when the post has no htmlContent.
              JSONArray trips = posts.get(positionOfLatestTime).get(0).getJSONArray("tripPoints");

              latestLatToMultiTrip = 0;
              latestLongToMultiTrip = 0;
              latestLatFromMultiTrip = 0;
              latestLongFromMultiTrip = 0;

              JSONObject json_obj;

              try {

                json_obj = trips.getJSONObject(0);

                latestLongFromMultiTrip = Double.parseDouble(json_obj.getString("longitude"));
                latestLatFromMultiTrip = Double.parseDouble(json_obj.getString("latitude"));

              } catch (JSONException e1) {
                e1.printStackTrace();
              }


              try {
                json_obj = trips.getJSONObject(1);
                latestLongToMultiTrip = Double.parseDouble(json_obj.getString("longitude"));
                latestLatToMultiTrip = Double.parseDouble(json_obj.getString("latitude"));
              } catch (JSONException e) {
                e.printStackTrace();
              }

            }

            // The route image is fetched only when all four values have moved off the -10000
            // marker.
            if (latestLongToMultiTrip != -10000 && latestLatToMultiTrip != -10000 && latestLongFromMultiTrip != -10000 && latestLatFromMultiTrip != -10000 ){

              // Asynchronously get the tripPoints route image
              MapRoute gmpd = new MapRoute(mContext, latestLatFromMultiTrip, latestLongFromMultiTrip, latestLatToMultiTrip, latestLongToMultiTrip );
              gmpd.execute();
            }

          }
        }
      }
    });
  }

  /*
 * grabs data from server, question and answer
 * */
  private void setQuestionAnswer(){

    // Both layouts stay hidden until the query returns at least one answer.
    questionAnswerLayout.setVisibility(View.GONE);
    questionAnswerChildLayout.setVisibility(View.GONE);

    //relation to the questions the user has answered
    ParseRelation<ParseObject> QnA = user.getRelation("userprofileqas");
    if (QnA != null) {
      QnA.getQuery().orderByDescending("createdAt").findInBackground((new FindCallback<ParseObject>() {
        @Override
        public void done(List<ParseObject> results, ParseException e) {
          // A failed query or an empty relation leaves the section hidden.
          if (e == null && results.size() != 0){

            questionAnswerLayout.setVisibility(View.VISIBLE);
            questionAnswerChildLayout.setVisibility(View.VISIBLE);

            //create views
            new View(mContext);
            new TextView(mContext);
            new TextView(mContext);
            // Each answer adds two rows, so 3 saved answers add 6 TextViews in order: question,
            // answer, question, answer, and so on.
            for (int i = 0; i < results.size(); i++) {
              //create textView
              final TextView questionTxt = new TextView(mContext);
              questionTxt.setTextSize(17);
              questionTxt.setTypeface(TypeFaceController.generalTextFace(mContext));
              questionTxt.setPadding(0, 20, 0, 0);
              // The question text is concatenated into HTML, so Html.fromHtml renders the bold
              // prefix along with any markup stored in the text.
              questionTxt.setText(Html.fromHtml("<b> Q: </b> " + results.get(i).get("questionStr") ));
              //add onto the linear Layout
              questionAnswerChildLayout.addView(questionTxt);

              final TextView answerTxt = new TextView(mContext);
              answerTxt.setTextSize(17);
              answerTxt.setTypeface(TypeFaceController.generalTextFace(mContext));
              answerTxt.setPadding(0, 20, 0, 30);
              answerTxt.setText(Html.fromHtml("<b> A: </b> " + results.get(i).get("answer") ));
              //add onto the linear Layout
              questionAnswerChildLayout.addView(answerTxt);

              //create line seperator
              if (results.size() > 1) {
                View line = new View(mContext);
                line.setBackgroundResource(R.drawable.grey_line_small);
              }
            }
          }
        }
      }));
    }
  }

  /*
   *Data source is the server and creates a student object
   * */
  private void setData() throws java.text.ParseException{

    // When reading or formatting the date of birth throws, the catch builds the same line without
    // the age.
    try {
      if ( user.getDate("dateOfBirth").toString() != null){
        mainBodyDetailsOfUser = TimeSplitterController.generateAge(user.getDate("dateOfBirth").toString()) + " " + YourStoryFragment.bulletText + " " + user.getString("countryFrom") + " <br/>" +  StudentController.getStatus(user, "status") + " ";
      } else {
        mainBodyDetailsOfUser = user.getString("countryFrom") + " <br/>" + StudentController.getStatus(user, "status") + " ";
      }
    } catch (Exception e){
      mainBodyDetailsOfUser = user.getString("countryFrom") + " <br/>" + StudentController.getStatus(user, "status") + " ";
    }

    // Logged at error level, so the status shows in the log on every resume.
    Log.e("Status", StudentController.getStatus(user, "status"));

    studentUserObject.setStatusString(StudentController.getStatus(user, "status"));

    // First and last name are passed through Html.fromHtml, so markup stored in them is rendered.
    pFirstName.setText(Html.fromHtml(user.getString("firstName") + " " + user.getString("lastName")));

    //show the featured row if the user has a featured rating
    try {
      // A positive featuredRating shows the featured row; a missing value or any exception hides
      // it.
      if (user.getInt("featuredRating") > 0){
        featured_row.setVisibility(View.VISIBLE);
      } else {
        featured_row.setVisibility(View.GONE);
      }
    } catch (Exception e){
      featured_row.setVisibility(View.GONE);
    }

    pOtherDetails.setText(Html.fromHtml(mainBodyDetailsOfUser));
    studentUserObject.setFirstName(user.getString("firstName"));
    studentUserObject.setLastName(user.getString("lastName"));
    studentUserObject.setCountryFrom(user.getString("countryFrom"));
    studentUserObject.setMobile(user.getString("mobile"));
    studentUserObject.setConnected("" + user.getBoolean("isConnected"));
    // The college and course arrive later and rewrite pOtherDetails; the text set above is the
    // version shown until then.
    grabCollegeData();
    studentUserObject.setEmail(user.getString("email"));

    try {
      if ( user.getDate("dateOfBirth").toString() != null){
        studentUserObject.setDateOfBirthStr(TimeSplitterController.generateAge(user.getDate("dateOfBirth").toString()));
      } else {
        studentUserObject.setDateOfBirthStr("");
      }
    } catch (Exception e){
      studentUserObject.setDateOfBirthStr("");
    }

    // This call sits outside the try blocks, so if it throws, setData returns early, pUpdated is
    // not filled and onResume's catch receives the exception.
    saveInPreference("Date Of Birth Edit", user.getDate("dateOfBirth").toString());
    // The last update time is the server's updatedAt for the user, formatted by
    // TimeSplitterController.getDate.
    if (user.getUpdatedAt() != null){
      StringBuilder strBuilder = new StringBuilder();
      strBuilder.append("Last update : " + TimeSplitterController.getDate(user.getUpdatedAt().getTime()) );
      pUpdated.setText(strBuilder.toString());
    }
    Date dob = user.getDate("dateOfBirth");
  }

  /*
  * set college data using server
  * */

  private String collegeDetailsOfUser;
  private String courseDetailsOfUser;
  private String mainBodyDetailsOfUser;

  /**
   * Fetches the college first and only then the course, so collegeDetailsOfUser is set before
   * grabCourseData combines the strings; without a college, neither is shown.
   */
  private void grabCollegeData(){
    //grab college name
    ParseObject collegeObject = user.getParseObject("college");
    if (collegeObject != null) {
      collegeObject.fetchInBackground(new GetCallback<ParseObject>() {
        public void done(final ParseObject object, ParseException e) {
          if (e == null) {

            // studentsName is preferred; the college name is used only when it is missing.
            if (object.getString("studentsName") != null){
              collegeDetailsOfUser = " at <b>" + object.getString("studentsName") + "</b>";
              studentUserObject.setCollegeName(object.getString("studentsName"));
              grabCourseData();
            }else{
              collegeDetailsOfUser = " at <b>" + object.getString("name") + "</b>";
              studentUserObject.setCollegeName(object.getString("name"));
              grabCourseData();
            }
          }
        }
      });
    }
  }

  /*
  *Set course data for from server
  * */
  public void grabCourseData(){
    // Called from grabCollegeData after the college text is set; called alone,
    // collegeDetailsOfUser may not be filled yet.
    ParseObject courseObject = user.getParseObject("course");
    if (courseObject != null) {
      courseObject.fetchInBackground(new GetCallback<ParseObject>() {
        public void done(final ParseObject object, ParseException e) {
          if (e == null) {
            courseDetailsOfUser = "<b>" + object.getString("course") + "</b>";
            studentUserObject.setCourseName(object.getString("course"));
            // The final line is the main details followed by course then college, so a course
            // Physics at college X ends with Physics at X, both in bold.
            pOtherDetails.setText(Html.fromHtml(mainBodyDetailsOfUser+ courseDetailsOfUser + collegeDetailsOfUser));
          }
        }
      });
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    // The menu items handled below come from this menu resource.
    inflater.inflate(R.menu.your_profile_fragment, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    switch (item.getItemId()) {

      // write a story
      case R.id.write_story_icon:
        WriteStoryActivityOpenController.moveToWriteStory(mContext);
        return true;

      // edit the profile
      case R.id.edit_item:
        editPage();
        return true;

      // The switch item opens the question dialog with a random unanswered question.
      case R.id.switch_item:
        pullQuestion();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Opens the edit screen with the student object and, when photo bytes were stored by
   * setProfileImg, the photo as a string.
   */
  private void editPage(){
    Intent i = new Intent( mContext, EditYourProfile.class);
    if (studentUserObject.getByteArray() != null){

      // The stored bytes are compressed into a bitmap and rounded into a circle before being
      // turned into a string extra.
      Bitmap tempBitmap = ImageController.BitmapCompressProfilePhoto(studentUserObject.getByteArray());

      if (tempBitmap != null){
        tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, mContext);
      } else {
        tempBitmap = ImageController.resizeToCircle(tempBitmap, mContext);
      }

      String bitmapStr = ImageController.bitmapToStringOld(tempBitmap, mContext);
      i.putExtra("bitmapStr", bitmapStr);
    }

    // The student object carries the fields copied in setData, grabCollegeData and grabCourseData.
    i.putExtra("studentObject", studentUserObject);
    startActivity(i);
  }
  /* This method creates all the parts of
   * the dialog
   */
  private void createQuestionPopUp(String question){

    // Builds a new dialog each call and points the shared fields at its views, so later updates
    // always reach the newest dialog.
    builder = new QustomDialogBuilder(mContext);

    builder.setDividerColor(ColorController.bright_green);
    builder.setTitle("Answer a question!");

    // The custom layout supplies the question text, free-text field, choice list and the Save and
    // Skip buttons.
    View v = builder.setCustomView(R.layout.dialog_question_answer, mContext);

    EditText edt = (EditText) v.findViewById(R.id.dialog_edit_Text);
    answerEditText = edt;
    Button btn = (Button) v.findViewById(R.id.dialog_button);
    TextView questionText = (TextView) v.findViewById(R.id.dialog_display_question);
    questionTextGlobal = questionText;
    questionText.setText(question);
    Button dialog_skip_button = (Button) v.findViewById(R.id.dialog_skip_button);
    //if the question is an array change edit text to a array
    ListView answerListForArrays = (ListView)v.findViewById(R.id.answerListForArrays);
    answerListForArraysGlobal = answerListForArrays;

    edt.setHint("Answer");
    btn.setText("Save");

    // The positive slot is labelled Cancel with an empty handler; the dialog closes on the tap
    // without saving.
    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int which) {

      }
    });

    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Free text must be non-empty and a multi-choice answer must have a picked row; otherwise
        // the tap does nothing.
        if ((!multiAnswerOption) && !(answerEditText.getText().toString().contentEquals(""))) {
          saveQuestionToUser();
        } else if (multiAnswerOption && (!multiAnswer.contentEquals(""))) {
          highlightPoistion = -1;
          saveQuestionToUser();
        }
      }
    });

    // Skip clears the text and highlight and draws another question into the same dialog without
    // saving anything.
    dialog_skip_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        highlightPoistion = -1;
        edt.setText("");
        updateQuestion();
      }
    });

    // The adapter keeps the two list objects it is given, which is why the question methods refill
    // them in place.
    questionAnswerAdapter = new QuestionAnswerAdapter (mContext, listWithMultiChoiceAnswers, questionObjectList);
    answerListForArrays.setAdapter(questionAnswerAdapter);

    answerListForArrays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // highlightPoistion records the tapped row and multiAnswer its text; Save then stores that
        // text as the answer.
        highlightPoistion = position;

        LinearLayout container = (LinearLayout) view.findViewById(R.id.linearLayoutTestCase);
        multiAnswer = questionObjectList.get(position).getAnswer();
        container.setBackgroundColor(mContext.getResources().getColor(R.color.bright_green));
        questionAnswerAdapter.notifyDataSetChanged();

      }
    });

    // The dialog is kept in the field so the question query's callback and pullQuestion can test
    // whether it is showing.
    dialog = builder.create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialog)
      {
        // The positive button exists only once the dialog is shown, so its font is set in the show
        // listener.
        Button button = ( (AlertDialog) dialog ).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextSize(17);
        button.setTypeface(TypeFaceController.titleFace(mContext));
      }
    });

    dialog.show();
  }

  // * Pulls a question the user has not answered yet
  // * and displays it in the question dialog.
  private void pullQuestion() {

    //CHECK TO SEE IF USER HAS ANSWERED QUESTION 
    if (UserProfileQA.size() != 0) {
      // Removes every question whose objectId matches the question pointer of a saved answer.
      if (QandAList.size() != 0) {
        for (int i = 0; i < UserProfileQA.size(); i++) {
          for (int j = 0; j < QandAList.size(); j++) {
            if (QandAList.get(j).getObjectId().contentEquals(UserProfileQA.get(i).getParseObject("question").getObjectId())) {
              QandAList.remove(j);
            }
          }
        }
      }
    }

    //create a random object
    Random rand = new Random();

    if(QandAList.size() == 1){
    }

    // A new dialog is built when none exists or the last one was closed, so an open dialog is
    // reused.
    if(dialog == null){
      createQuestionPopUp("Loading questions!");
    }

    if (dialog != null && !dialog.isShowing()) {
      createQuestionPopUp("Loading questions!");
    }

    // nextInt(size) returns 0 to size-1, so with 5 questions randomNum is 0..4; with none left
    // the dialog keeps its opening message.
    if (QandAList.size() == 0) return;
    int randomNum = rand.nextInt((QandAList.size() - 1) + 1) + 0;

    //loop throw object to get a new question
    for (int i = 0; i < QandAList.size(); i++) {
      // The reference comparison matches only the element at randomNum; if that question has
      // shouldBePushed false, this call changes nothing and the dialog keeps its previous text.
      if (QandAList.get(i) == QandAList.get(randomNum) && QandAList.get(i).getBoolean("shouldBePushed") == true) {

        // Without an answers list the question is free text: the choices are emptied and the text
        // field shown.
        if (QandAList.get(i).getList("answers") == null) {
          multiAnswerOption = false;
          questionObject = QandAList.get(i);
          listWithMultiChoiceAnswers.clear();
          questionObjectList.clear();
          answerEditText.setVisibility(View.VISIBLE);
          answerListForArraysGlobal.setVisibility(View.GONE);
          questionAnswerAdapter.notifyDataSetChanged();
        }

        // With an answers list each entry becomes both a choice string and an unclicked Question,
        // and the list view replaces the text field.
        if (QandAList.get(i).getList("answers") != null) {
          questionObject = QandAList.get(i);
          answerEditText.setVisibility(View.GONE);
          answerListForArraysGlobal.setVisibility(View.VISIBLE);
          multiAnswerOption = true;
          listWithMultiChoiceAnswers.clear();
          questionObjectList.clear();
          for (int j = 0; j < QandAList.get(i).getList("answers").size(); j++) {
            listWithMultiChoiceAnswers.add((String) QandAList.get(i).getList("answers").get(j));
            Question q = new Question();
            q.setAnswer((String) QandAList.get(i).getList("answers").get(j));
            q.setIfClicked(false);
            questionObjectList.add(q);
          }
          questionAnswerAdapter.notifyDataSetChanged();
        }

        if (listWithMultiChoiceAnswers != null) {

        }
        // The question text is stored for the save and written both to the builder and to the
        // dialog's question view.
        globalQuestionString = QandAList.get(i).getString("question");
        builder.setMessage(QandAList.get(i).getString("question"));
        questionTextGlobal.setText(QandAList.get(i).getString("question"));
      }
    }
  }

  /*
   * Shows another question the user has not answered yet
   * in the open dialog.
   */
  private void updateQuestion(){

    //CHECK TO SEE IF USER HAS ANSWERED QUESTION
    for (int i = 0; i < UserProfileQA.size(); i++){
      // Same answered-question filter as pullQuestion, run again because an answer may have been
      // saved since.
      for (int j = 0; j < QandAList.size(); j++){
        if (QandAList.get(j).getObjectId().contentEquals(UserProfileQA.get(i).getParseObject("question").getObjectId())) {
          QandAList.remove(j);
        }
      }
    }

    Random rand = new Random();
    // Same bound as in pullQuestion: with 3 remaining questions randomNum is 0..2, and an empty
    // list leaves the dialog as it is.
    if (QandAList.size() == 0) return;
    int randomNum = rand.nextInt((QandAList.size() - 1) + 1) + 0;

    for (int i = 0; i < QandAList.size(); i++) {
      // As in pullQuestion, only the randomly chosen element is used, and a question with
      // shouldBePushed false leaves the dialog unchanged.
      if (QandAList.get(i) == QandAList.get(randomNum) && QandAList.get(i).getBoolean("shouldBePushed") == true) {

        if (QandAList.get(i).getList("answers") == null) {
          questionObject = QandAList.get(i);
          multiAnswerOption = false;
          listWithMultiChoiceAnswers.clear();
          questionObjectList.clear();
          answerEditText.setVisibility(View.VISIBLE);
          answerListForArraysGlobal.setVisibility(View.GONE);
          questionAnswerAdapter.notifyDataSetChanged();
        }

        if (QandAList.get(i).getList("answers") != null) {
          questionObject = QandAList.get(i);
          answerEditText.setVisibility(View.GONE);
          answerListForArraysGlobal.setVisibility(View.VISIBLE);
          multiAnswerOption = true;
          listWithMultiChoiceAnswers.clear();
          questionObjectList.clear();
          for (int j = 0; j < QandAList.get(i).getList("answers").size(); j++) {
            listWithMultiChoiceAnswers.add((String) QandAList.get(i).getList("answers").get(j));
            Question q = new Question();
            q.setAnswer((String) QandAList.get(i).getList("answers").get(j));
            q.setIfClicked(false);
            // Unlike pullQuestion, each choice also records its index in the list.
            q.setIdForPosition(j);
            questionObjectList.add(q);
          }
          questionAnswerAdapter.notifyDataSetChanged();
        }

        if (listWithMultiChoiceAnswers != null) {

        }
        // The new question replaces the text of the open dialog; the answer fields are already
        // reset above.
        globalQuestionString = QandAList.get(i).getString("question");
        builder.setMessage(QandAList.get(i).getString("question"));
        questionTextGlobal.setText(QandAList.get(i).getString("question"));
      }
    }
  }

  /*
 *This methods saves the question and answers.
 */
  private void saveQuestionToUser(){
    // The task receives the question dialog so it can close it once the save succeeds.
    AlertDialog dialogFinal = dialog;
    new SaveQuestionAnswer(mContext, dialogFinal).execute();
  }



  /*
 * Sets empty questionAnswerLayout which is a container view first
 * */
  private void wipeQandAListAndSetUpQuestions(){
    //remove all views from the layout
    questionAnswerChildLayout.removeAllViews();
    //show the questions the user has answered
    setQuestionAnswer();
  }

  /*
  * Gets photo from the server
  * */
  private void setProfileImg() {
    // A user without a profilePhoto has no photo to load.
    pf = (ParseFile) user.get("profilePhoto");
    if (pf == null) {
      progressBar.setVisibility(View.GONE);
      return;
    }
    // The file is downloaded in the background; the callback decodes it and updates the view.
    pf.getDataInBackground(new GetDataCallback() {

      @Override
      public void done(byte[] data, ParseException e) {
        array = data;
        // A null download decodes to null and takes the placeholder branch below.
        bmp = array != null ? BitmapFactory.decodeByteArray(array, 0,
                array.length) : null;
        if (bmp != null) {
          // The raw bytes are kept for editPage only when they decode to a bitmap.
          studentUserObject.setByteArray(data);
          bmp = ImageController.transferSquare(bmp);
          // The square image is doubled in size before the rounded-edge resize.
          bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2, true);
          bmp = ImageController.resizeToRoundEdgeSquareSmall(bmp, mContext);
          pPhotoView.setImageBitmap(bmp);
          bmp = null;
          pPhotoView.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
        } else {
          //create a empty image
          Drawable noImg = mContext.getResources().getDrawable(R.drawable.placeholder_profile);
          // The placeholder drawable goes through the same square and rounded-edge steps as a real
          // photo.
          bmp = ImageController.drawableToBitmap(noImg);
          bmp = ImageController.transferSquare(bmp);
          bmp = ImageController.resizeToRoundEdgeSquareSmall(bmp, mContext);
          pPhotoView.setImageBitmap(bmp);
          pPhotoView.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
          bmp = null;
        }
      }
    });
  }

  /**
   * Empty handlers kept to satisfy the listener interface.
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }


  /**
   * Reloads the photo and details each time the screen becomes active, so edits made on the edit
   * screen appear on return.
   */
  @Override
  public void onResume() {
    super.onResume();

    try {
      setProfileImg();
      setData();
    }catch (Exception e){
      e.printStackTrace();
    }
    // Runs even if setData threw, so the answered questions are always redrawn.
    wipeQandAListAndSetUpQuestions();

  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /*
   *this method saves inside the preference for easy access
   */
  public void saveInPreference (String name, String content){
    // Values go to the app's default shared preferences, read back by getFromPreference.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(name, content);
    // commit writes synchronously before returning.
    editor.commit();
  }

  /*
   * getData from preference
  */
  public String getFromPreference (String variable_name){
    // A missing key returns an empty string.
    return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(variable_name, "");
  }

  // GoogleAnalytics
  @Override
  public void onStart() {
    super.onStart();
    // The screen name is set before the hit is sent, so the screen view is recorded under this
    // name on every start.
    mTracker.setScreenName("Your Profile Screen (Logged In) -Android");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }




  /* ****************************************************
   * This task sends the question and answer to the back
   * end it will then wait for a response and dismiss the dialog
   ************************************************************/
  private class SaveQuestionAnswer extends AsyncTask<String, Void, Boolean> {

    /**
     * The progress dialog shows while the answer saves; ad is the question dialog, closed only
     * after a successful save.
     */
    private Context mContext;
    private ProgressDialog dialog;
    private AlertDialog ad;

    /**
     * The progress dialog built here is replaced by a fresh one in onPreExecute.
     */
    public SaveQuestionAnswer(Context mContext, AlertDialog dialogOnScreen) {
      this.mContext = mContext;
      this.ad = dialogOnScreen;
      dialog = new ProgressDialog(mContext);
    }


    @Override
    protected void onPreExecute() {
      // Prepare Dialog
      dialog = new ProgressDialog(mContext);
      // The progress dialog cannot be cancelled, so the user waits until the save finishes.
      dialog.setMessage("Saving Answer");
      dialog.setIndeterminate(false);
      dialog.setCancelable(false);
      dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dialog.show();
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // The refresh runs only if the progress dialog is still showing; a failed save keeps the
      // question open and says so.
      if (dialog.isShowing()) {
        dialog.dismiss();
        if (!success) {
          PopUpDialogController.basicMessageDialog(mContext, "Can't save answer", "Please try again later");
          return;
        }
        ad.dismiss();
        // The answered list is reloaded first, then the profile section is cleared and redrawn
        // from the relation.
        grabUserQuestionAndAnswerCount();
        wipeQandAListAndSetUpQuestions();
      }
    }


    @Override
    protected Boolean doInBackground(String... args) {

      // b becomes true only once the answer is saved and added to the relation, and false if the
      // user save fails.
      Boolean b;

      try {
        //create UserProfileQA to be able to stop question from showing again
        ParseObject postObject = new ParseObject("UserProfileQA");
        //Pointer to user and current user
        postObject.put("user", ParseObject.createWithoutData("_User", user.getObjectId()));

        //add column question to UserProfileQA
        //if it is a regular question or array
        if (multiAnswerOption == false) {
          // The answer comes from the text field or the picked choice, depending on the kind of
          // question shown.
          postObject.put("answer", answerEditText.getText().toString());
        } else if (multiAnswerOption == true) {
          postObject.put("answer", multiAnswer);
        }

        //add question to object
        postObject.put("questionStr", globalQuestionString);

        // The question pointer is what pullQuestion and updateQuestion match to skip this question
        // later.
        postObject.put("question", ParseObject.createWithoutData("Question", questionObject.getObjectId()));

        try {
          // A failed save is reported as a failure and the answer is not added to the relation.
          postObject.save();
        } catch (ParseException e1) {
          e1.printStackTrace();
          return false;
        }

        //adds ParseObject to the the relationship so you can
        //display on another page or send to user directly
        ParseRelation<ParseObject> relation = user.getRelation("userprofileqas");
        // The relation change is stored on the server only by the user.save call below.
        relation.add(postObject);
        b = true;

        try {
          // If this save fails, the answer row already exists on the server but the task reports
          // failure.
          user.save();
        } catch (ParseException e1) {
          e1.printStackTrace();
          b = false;
        }
      } catch (Exception e) {
        // Any other exception while building the answer also reports failure.
        b = false;
      }
      return b;
    }
  }

  /**
   * Downloads a static map image with markers at both trip ends and a path between them, then
   * shows it in cStaticMap.
   */
  private class MapRoute extends AsyncTask<String, Void, Bitmap> {

    InputStream in = null;
    Bitmap bmp = null;
    String URL = "";
    double lat_from;
    double long_from;
    double lat_to;
    double long_to;


    /**
     * The context argument is not stored; only the four coordinates are kept.
     */
    public MapRoute(Context mContext, double lat_from , double long_from ,double lat_to , double long_to ) {
      this.lat_from = lat_from;
      this.long_from = long_from;
      this.lat_to = lat_to;
      this.long_to = long_to;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Bitmap doInBackground(String... params) {

      URL =  "&path=color:0xff0000ff%7Cweight:5%7C50.8202008,-0.1324898%7C51.447341,-0.0761212" ;

      // The map is centred on the From end at zoom 2 and 600x400 pixels.
      String URLStart = "http://maps.google.com/maps/api/staticmap?center=" + lat_from + "," + long_from + "&zoom=2&size=600x400&markers=";

      // %7C is the percent-encoded form of |, which separates the two points in both the markers
      // and the path.
      String from = (lat_from + "," + long_from + "%7C" + lat_to + "," + long_to);

      try {
        URLEncoder.encode(from, "UTF-8");
      } catch (UnsupportedEncodingException e2) {
        e2.printStackTrace();
      }

      String endPath = "&path=color:0xff0000ff%7Cweight:5%7C";

      try {
        URLEncoder.encode(endPath, "UTF-8");
      } catch (UnsupportedEncodingException e2) {
        e2.printStackTrace();
      }

      String sensorEnd = "&sensor=false";


      // The same point pair is used for the markers and the path, so the line is drawn between the
      // two markers.
      URL = URLStart + from + endPath + from + sensorEnd  ;

      Log.e("URL" , URL);

      // A blocking HTTP GET on the task's background thread; an IO error returns null.
      HttpClient httpclient = new DefaultHttpClient();
      HttpGet request = new HttpGet(URL);
      try {
        in = httpclient.execute(request).getEntity().getContent();
        // If the response is not an image, decodeStream returns null.
        bmp = BitmapFactory.decodeStream(in);
        in.close();
      } catch (IOException e1) {
        e1.printStackTrace();
        return null;
      }
      return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      // The map view is shown even when the download failed, with a null bitmap.
      cStaticMap.setVisibility(View.VISIBLE);
      cStaticMap.setImageBitmap(result);
      if (result == null) {
        return;
      }
      super.onPostExecute(result);
    }
  }

  /**
   * Downloads a static map centred on one point with a single marker and shows it in cStaticMap.
   */
  private class GrabMapData extends AsyncTask<String, Void, Bitmap> {

    InputStream in = null;
    Bitmap bmp = null;
    double latitude;
    double longitude;

    public GrabMapData(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Bitmap doInBackground(String... params) {

      // Zoom 4 and 600x400 pixels, with one blue marker at the post's location.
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
      // As in MapRoute, the view becomes visible even when the result is null.
      cStaticMap.setVisibility(View.VISIBLE);
      cStaticMap.setImageBitmap(result);
      if (result == null) {
        return;
      }
      super.onPostExecute(result);
    }
  }
}

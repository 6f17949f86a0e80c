/*
 * Shows one college's profile. On create it hides every detail view behind a spinner, queries the
 * Parse "Colleges" class by the id passed in the intent, and fills in name, website and address,
 * plus email and phone when they are present. A successful query also calls a cloud function for
 * up to eight students. GrabStudents turns those students into circular photo tiles in a grid, and
 * tapping a tile opens that student's story. If the row has a location, NetworkTask downloads a
 * static map image, and tapping the map opens a map dialog. The fields hold the views, the college
 * id and the navigation extras that are passed on to later screens.
 */
package com.braviren.not_registered.college_view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.ScreenSizeController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.college.College;
import com.braviren.objects.college.CollegeController;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.maps.MapPopUpDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Activity for one college, identified by the "CollegeId" extra; all of its data arrives through
 * asynchronous callbacks that write into the view fields below.
 */
public class CollegeDetailsActivity extends AppCompatActivity {

    /**
     * Parse objectId of the college, read from the intent; it keys the college query, the student
     * cloud call and the extra sent to the student list.
     */
    public String collegeId;

    ImageView cCollegeImg;
    ImageView cStaticMap;
    TextView cName, cNumber, cEmail, cWebSite, cAddress, cStudentsAt;
    /**
     * Read from the intent and forwarded unchanged to the student list and the story screen.
     */
    boolean fromHomeScreen;

    TextView mTitle;
    /**
     * The "Button" extra, forwarded unchanged to CollegeStudentListActivity.
     */
    private String fromButton;
    /**
     * Index at which the next student tile is inserted into the grid; onProgressUpdate increments
     * it after each insertion, so tiles appear in the order their downloads complete.
     */
    private int pos = 0;
    /**
     * Companion views that are shown along with content: view1 with the phone, view2 with the
     * email, and view3 and view4 once a college row has been displayed.
     */
    private View view1, view2, view3, view4;

    private Tracker mTracker;

    /**
     * Spinner for the static map; onCreate hides it and NetworkTask hides it again on success.
     */
    private ProgressBar progressBar;
    /**
     * Spinner shown while the college query runs. It is hidden only inside a matching row, so it
     * stays visible if the query fails or no row passes the status check.
     */
    private ProgressBar progressBarCollege;

    Button more_button;

    // Grid View
    private GridLayout cGridLayout;
    /**
     * Number of student tiles to build. GrabStudents overwrites it with min(list size, 8) before
     * any loop reads it, so the initial 40 is not used by that task.
     */
    private int maxSize = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is hidden and the custom toolbar_title TextView shows the title in
        // the app's title typeface instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Study Story");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // When the intent has no extras, collegeId stays null and the query below matches no row.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            collegeId = extras.getString("CollegeId");
            fromButton = extras.getString("Button");
            fromHomeScreen = extras.getBoolean("fromHomeScreen");
        }

        Log.e("CollegeDetailsActivity", "opened");

        progressBarCollege = (ProgressBar) findViewById(R.id.progressBarCollege);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        cName = (TextView) findViewById(R.id.cName);
        cNumber = (TextView) findViewById(R.id.cNumber);
        cEmail = (TextView) findViewById(R.id.cEmail);
        cWebSite = (TextView) findViewById(R.id.cWebSite);
        cAddress = (TextView) findViewById(R.id.cAddress);
        cStaticMap = (ImageView) findViewById(R.id.cStaticMap);
        cCollegeImg = (ImageView) findViewById(R.id.cCollegeImg);
        cStudentsAt = (TextView) findViewById(R.id.cStudentsAt);
        cGridLayout = (GridLayout) findViewById(R.id.cGridLayout);
        more_button = (Button) findViewById(R.id.more_button);
        // LinkMovementMethod makes the anchor that is later set through Html.fromHtml respond to
        // taps.
        cWebSite.setMovementMethod(LinkMovementMethod.getInstance());
        view1 = (View) findViewById(R.id.view1);
        view2 = (View) findViewById(R.id.view2);
        view3 = (View) findViewById(R.id.view3);
        view4 = (View) findViewById(R.id.view4);

        cName.setTypeface(TypeFaceController.titleFace(this));
        cNumber.setTypeface(TypeFaceController.generalTextFace(this));
        cEmail.setTypeface(TypeFaceController.generalTextFace(this));
        cWebSite.setTypeface(TypeFaceController.generalTextFace(this));
        cAddress.setTypeface(TypeFaceController.generalTextFace(this));
        more_button.setTypeface(TypeFaceController.generalTextFace(this));

        // Every detail view starts hidden; the query callback reveals each one only when it has
        // data, so a half-loaded screen never shows empty labels.
        cName.setVisibility(View.GONE);
        cNumber.setVisibility(View.GONE);
        cEmail.setVisibility(View.GONE);
        cWebSite.setVisibility(View.GONE);
        cAddress.setVisibility(View.GONE);
        cStudentsAt.setVisibility(View.GONE);
        cCollegeImg.setVisibility(View.GONE);
        cStaticMap.setVisibility(View.GONE);
        cGridLayout.setVisibility(View.GONE);


        progressBarCollege.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        view1.setVisibility(View.GONE);
        view2.setVisibility(View.GONE);
        view3.setVisibility(View.GONE);
        view4.setVisibility(View.GONE);
        // Starts the background college query; the student grid and the map are both triggered
        // from its callback.
        getCollegeDetails();

        more_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event labelled with the button's current text before the
                // student list opens.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AnalyticsEventTrackingHelper.action)
                        .setAction("More Students Button Clicked (Not Member) -Android")
                        .setLabel(more_button.getText().toString())
                        .build());
                Intent i = new Intent(getApplicationContext(),
                        CollegeStudentListActivity.class);
                // Passes the college id, the displayed name (empty if the query has not finished)
                // and the navigation extras to the full student list.
                i.putExtra("collegeId", collegeId);
                i.putExtra("collegeName", cName.getText());
                i.putExtra("Button", fromButton);
                i.putExtra("fromActivity", "CollegeDetailsActivity");
                i.putExtra("fromHomeScreen", fromHomeScreen);
                startActivity(i);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs a background Parse query for the "Colleges" row whose objectId equals collegeId and
     * populates the screen from its callback. When the query returns an error, nothing is changed
     * and the loading spinner stays visible.
     */
    private void getCollegeDetails() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
        query.whereEqualTo("objectId", collegeId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Collect students at the college below
                    pullStudentsFromCollegeTestToAysnc();
                    // The query was successful.
                    for (int i = 0; i < objects.size(); i++) {
                        // Only rows whose status equals true are shown; a missing status is not true.
                        if (Boolean.TRUE.equals(objects.get(i).get("status"))) {
                            College college = new College();
                            // check if college contains students name
                            if( CollegeController.getValue(objects.get(i), "studentsName") !=null
                                    && !CollegeController.getValue(objects.get(i), "studentsName").contentEquals("")) {
                                college.setStudentsNameForCollege(CollegeController.getValue(objects.get(i), "studentsName"));
                            } else {
                                college.setNameForCollege(CollegeController.getValue(objects.get(i), "name"));
                            }
                            college.setCollegeUnqId(objects.get(i).getObjectId().toString());
                            college.setWebSiteForCollege(CollegeController.getValue(objects.get(i), "website"));
                            college.setAddressForCollege(CollegeController.getValue(objects.get(i), "address"));
                            college.setPhone(CollegeController.getValue(objects.get(i), "phone"));
                            college.setImage(CollegeController.getImage(objects.get(i), "imageFile"));
                            college.setEmail(CollegeController.getValue(objects.get(i), "email"));
                            college.setLocation(CollegeController.getLocation(objects.get(i), "location"));
                            ParseGeoPoint collegeLocation = objects.get(i).getParseGeoPoint("location");
                            String locationStr = null;
                            // A row without a location makes getParseGeoPoint return null; the
                            // resulting exception is caught, locationStr stays null, and no map is
                            // fetched.
                            try {
                                locationStr = collegeLocation.getLatitude() + "," + collegeLocation.getLongitude();
                            } catch (Exception e1) {
                                Log.e("Location Error", e1.toString());
                            }
                            // The college image is downloaded separately; if it cannot be decoded,
                            // the bundled no_image drawable is shown instead.
                            final ParseFile pf = objects.get(i).getParseFile("imageFile");
                            if (pf != null) {
                                pf.getDataInBackground(new GetDataCallback() {
                                    @Override
                                    public void done(byte[] data, ParseException e) {
                                        if (e == null) {
                                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                            if (bmp == null) {
                                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                                            }
                                            cCollegeImg.setVisibility(View.VISIBLE);
                                            Display display = getWindowManager().getDefaultDisplay();
                                            Point size = new Point();
                                            display.getSize(size);
                                            int width = size.x;
                                            int height = size.y;

                                            // The image is stretched to the screen width minus 20
                                            // pixels and to a quarter of the screen height; on a
                                            // 1080x1920 display, for example, that gives a
                                            // 1060x480 bitmap, whatever the source's aspect ratio.
                                            cCollegeImg.setImageBitmap(Bitmap.createScaledBitmap(bmp, width-20, height/4, true));

                                        }
                                    }
                                });


                            }
                            cName.setText(CollegeController.getValue(objects.get(i), "name"));
                            cStudentsAt.setText("Students at " + cName.getText());
                            String tempwebsite = CollegeController.getValue(objects.get(i), "website");
                            cWebSite.setText(Html.fromHtml("<a href=http://" + tempwebsite + ">" + tempwebsite + "</a>"));
                            cAddress.setText(CollegeController.getValue(objects.get(i), "address"));

                            // Email is shown only when it is non-null, non-empty and not just
                            // whitespace; otherwise cEmail and view2 stay hidden.
                            if (CollegeController.getValue(objects.get(i), "email") != null
                                    && CollegeController.getValue(objects.get(i), "email").length() > 0
                                    && !CollegeController.getValue(objects.get(i), "email").trim().equals("")) {
                                cEmail.setText(CollegeController.getValue(objects.get(i), "email"));
                                cEmail.setVisibility(View.VISIBLE);
                                view2.setVisibility(View.VISIBLE);
                            }

                            // Uses the same three checks as email; when they pass, the phone and
                            // view1 become visible.
                            if (CollegeController.getValue(objects.get(i), "phone") != null
                                    && CollegeController.getValue(objects.get(i), "phone").length() > 0
                                    && !CollegeController.getValue(objects.get(i), "phone").trim().equals("")) {
                                cNumber.setText(CollegeController.getValue(objects.get(i), "phone"));
                                cNumber.setVisibility(View.VISIBLE);
                                view1.setVisibility(View.VISIBLE);
                            }

                            cName.setVisibility(View.VISIBLE);
                            cWebSite.setVisibility(View.VISIBLE);

                            cAddress.setVisibility(View.VISIBLE);

                            progressBar.setVisibility(View.INVISIBLE);
                            progressBarCollege.setVisibility(View.INVISIBLE);
                            view3.setVisibility(View.VISIBLE);
                            view4.setVisibility(View.VISIBLE);

                            // Tapping the email opens a chooser of apps that handle a mailto:
                            // address prefilled with the displayed text.
                            cEmail.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                            "mailto", cEmail.getText().toString(), null));
                                    startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                                }
                            });

                            cNumber.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ACTION_CALL places the call directly instead of opening the
                                    // dialer, which Android permits only with the CALL_PHONE
                                    // permission.
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:" + cNumber.getText().toString()));
                                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(callIntent);
                                }
                            });
                            progressBarCollege.setVisibility(View.INVISIBLE);
                            // The coordinates are joined into text above and split back here.
                            // Double text never contains a comma, so the split always yields two
                            // parts: "40.5,-74.2" becomes 40.5 and -74.2.
                            if (locationStr != null) {
                                String stringst[] = locationStr.split(",");
                                final double latitude = Double.valueOf(stringst[0]);
                                final double longitude = Double.valueOf(stringst[1]);
                                // Fetches the static map image off the main thread; the map view
                                // becomes visible only if the download succeeds.
                                NetworkTask task = new NetworkTask(latitude, longitude);
                                task.execute();
                                cStaticMap.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Block repeated taps for a second
                                        cStaticMap.setEnabled(false);

                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                cStaticMap.setEnabled(true);
                                            }
                                        }, 1000);


                                        FragmentManager fm = getFragmentManager();
                                        MapPopUpDialog newFragment = MapPopUpDialog.newInstance(latitude, longitude, "label");
                                        // Retaining the instance keeps the dialog fragment across
                                        // configuration changes such as rotation.
                                        newFragment.setRetainInstance(true);
                                        newFragment.show(fm, "fragment_dialog");

                                    }
                                });
                            }
                        }

                    }
                }

            }
        });
    }

    /**
     * Calls the Parse cloud function "collegeProfileStudents" for the first page of at most 8
     * students of this college (skip 0, limit 8). A non-empty result starts GrabStudents; an error
     * is only logged, and an empty list leaves the grid, its heading and the more button hidden.
     */
    private void pullStudentsFromCollegeTestToAysnc() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("skip", 0);
            params.put("college", collegeId);
            params.put("limit", 8);
            ParseCloud.callFunctionInBackground("collegeProfileStudents", params, new FunctionCallback<List<ParseObject>>() {

                @Override
                public void done(List<ParseObject> studentArrayList, ParseException exception) {


                    if (exception == null) {
                        if ((studentArrayList != null) && (studentArrayList.size() != 0)) {
                            new GrabStudents(studentArrayList, CollegeDetailsActivity.this).execute();
                        }
                    } else {
                        Log.e("ParseException", exception.toString());
                    }
                }
            });

        } catch (Exception e) {
        }
    }


    /**
     * Builds one ImageView tile per student, up to 8. Each tile's photo is fetched by a separate
     * Parse download whose callback publishes the tile; onProgressUpdate then adds it to the grid
     * on the UI thread.
     */
    private class GrabStudents extends AsyncTask<Void, ImageView, Void> {
        List<ParseObject> studentArrayList;
        Context mContext;

        /**
         * The list is kept so that click handlers can look up the tapped student later by index.
         */
        public GrabStudents(List<ParseObject> list, Context context) {
            studentArrayList = list;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Void doInBackground(Void... params) {
            ScreenSizeController.getScreenWidth(mContext);
            ScreenSizeController.getScreenHeight(mContext);
            ImageController.denPixel(mContext);

            // Caps the tile count at 8: a list of 12 gives 8 tiles and a list of 5 gives 5.
            if (studentArrayList.size() >= 8) {
                maxSize = 8;
            } else {
                maxSize = studentArrayList.size();
            }
            for (int i = 0; i < maxSize; i++) {
                final ImageView myButton = new ImageView(mContext);
                myButton.setAdjustViewBounds(true);
                Point size = new Point();
                myButton.setPadding(3, 3, 3, 3);
                // The id is the student's position in the list
                myButton.setId(i);

                final ParseFile pf = studentArrayList.get(i).getParseFile("profilePhoto");
                if (pf != null) {
                    studentArrayList.get(i).getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] data, ParseException e) {
                            if (e == null) {

                                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                // An undecodable photo, or an exception during resizing, leaves
                                // the tile without an image, but the tile is still published
                                // below.
                                if( bmp != null ) {
                                    try {
                                        // Target edge in pixels is 70 scaled by density: medium
                                        // 70, high 105, xhigh 140, xxhigh 210 and 560 dpi 280. Any
                                        // other density keeps the decoded size before the circle
                                        // transform.
                                        switch ( getResources().getDisplayMetrics().densityDpi) {
                                            case DisplayMetrics.DENSITY_MEDIUM:
                                                bmp = ImageController.getResizedBitmapNew(bmp, 70, 70);
                                                break;
                                            case DisplayMetrics.DENSITY_HIGH:
                                                bmp = ImageController.getResizedBitmapNew(bmp, 70 * 3 / 2, 70 * 3 / 2);
                                                break;
                                            case DisplayMetrics.DENSITY_XHIGH:
                                                bmp = ImageController.getResizedBitmapNew(bmp, 70 * 2, 70 * 2);
                                                break;
                                            case DisplayMetrics.DENSITY_XXHIGH:
                                                bmp = ImageController.getResizedBitmapNew(bmp, 70 * 3, 70 * 3);
                                                break;
                                            // 560 dpi gets 70 * 4 = 280 px.
                                            case DisplayMetrics.DENSITY_560:
                                                bmp = ImageController.getResizedBitmapNew(bmp, 70 * 4, 70 * 4);
                                                break;
                                            default:
                                                break;
                                        }
                                        Bitmap circularBitmap = ImageController.transform(bmp);
                                        myButton.setImageBitmap(circularBitmap);
                                    } catch ( Exception e1 ) {

                                    }
                                }
                             } else {
                                myButton.setImageBitmap(ImageController.resizeToHighResolutionCircle(null, mContext));
                            }
                            // Publishing from the download callback hands the button to
                            // onProgressUpdate, which adds it to the grid on the UI thread. A failed
                            // download publishes it too, with the placeholder circle.
                            publishProgress(myButton);
                        }
                    });
                } else {
                    // A student with no photo gets the placeholder circle that their tap sends on.
                    myButton.setImageBitmap(ImageController.resizeToHighResolutionCircle(null, mContext));
                    publishProgress(myButton);
                }
                // Every tile gets this listener, including ones whose photo download failed.
                myButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            // The view id was set to the loop index, so it selects this tile's
                            // student from studentArrayList no matter where the tile sits in the
                            // grid.
                            int position = myButton.getId();
                            final Student s = new Student();

                                final Intent i = new Intent(mContext, ViewStory.class);
                                s.setStudentId(studentArrayList.get(position).getObjectId());
                                s.setFirstName(studentArrayList.get(position).getString("firstName"));
                                s.setLastName(studentArrayList.get(position).getString("lastName"));
                                s.setCountryFrom(studentArrayList.get(position).getString("countryFrom"));
                                s.setCollegeName(cName.getText().toString());
                                s.setByteArray(studentArrayList.get(position).getBytes("profilePhoto"));
                                if(studentArrayList.get(position).getParseFile("profilePhoto")!= null)
                                {
                                    // The photo is downloaded again on tap, turned into a circle
                                    // and encoded as the "bitmapStr" extra. If this download
                                    // fails, the story screen is not opened.
                                    studentArrayList.get(position).getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] byteData, ParseException e) {
                                            if (e == null) {
                                                Bitmap bitmap = ImageController.BitmapCompress(byteData);
                                                String bitmapStr = null;
                                                if( bitmap != null ) {
                                                    bitmap = ImageController.resizeToHighResolutionCircle(bitmap, mContext);
                                                    bitmapStr = ImageController.bitmapToStringOld(bitmap, mContext);
                                                } else {
                                                    bitmap = ImageController.resizeToHighResolutionCircle(bitmap, mContext);
                                                    bitmapStr = ImageController.bitmapToStringOld(bitmap, mContext);
                                                }
                                                // The bitmap is recycled after encoding because only
                                                // the string form is passed to the next screen.
                                                bitmap.recycle();
                                                i.putExtra("bitmapStr", bitmapStr);
                                                i.putExtra("studentObject", s);
                                                i.putExtra("Button", "browseStoriesButton");
                                                i.putExtra("fromHomeScreen", fromHomeScreen);
                                                mContext.startActivity(i);
                                            }
                                        }
                                    });
                                } else {
                                    // A student without a photo file gets the placeholder circle
                                    // immediately, with no download.
                                    Bitmap bitmap = ImageController.resizeToHighResolutionCircle(null, mContext);
                                    String bitmapStr = ImageController.bitmapToStringOld(bitmap, mContext);
                                    i.putExtra("bitmapStr", bitmapStr);
                                    i.putExtra("studentObject", s);
                                    i.putExtra("Button", "browseStoriesButton");
                                    mContext.startActivity(i);
                                }

                    }
                });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ImageView... myButton) {
            // The first published tile reveals the grid, the "Students at" heading and the more
            // button; later calls repeat this with no further effect.
            cGridLayout.setVisibility(View.VISIBLE);
            cStudentsAt.setVisibility(View.VISIBLE);
            more_button.setVisibility(View.VISIBLE);
            // Tiles carry ids from 0 upward and are inserted at pos. For example, if downloads for
            // students 2, 0 and 1 finish in that order, they fill grid positions 0, 1 and 2 in
            // that order.
            if (myButton[0].getId() != -1) {
                cGridLayout.addView(myButton[0], pos);
                pos++;
            } else if (myButton[0].getId() == -1) {
                cGridLayout.setVisibility(View.VISIBLE);
                // Add a progress bar
                for (int i = 0; i < maxSize; i++) {
                    ProgressBar pb = new ProgressBar(mContext, null, android.R.attr.progressBarStyleLarge);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.WRAP_CONTENT,
                            AbsListView.LayoutParams.WRAP_CONTENT);
                    Point size = new Point();
                    Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
                    display.getSize(size);
                    params.width = params.height = size.x;
                    pb.setLayoutParams(params);
                    cGridLayout.addView(pb, i);
                }
            }
        }

        @Override
        protected void onPostExecute(Void v) {
        }
    }


    /**
     * Downloads a Google Static Maps image centred on the college with a blue marker, and shows it
     * in cStaticMap when decoding succeeds.
     */
    private class NetworkTask extends AsyncTask<String, Void, Bitmap> {
        Bitmap bmp = null;
        InputStream in = null;
        double latitude, longitude;

        public NetworkTask(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The centre and the marker use the same coordinates; the map has zoom 14 and is
            // 600x400 pixels, and %7C is the URL-encoded "|" that separates the marker options.
            String URL = "http://maps.google.com/maps/api/staticmap?center="
                    + latitude
                    + ","
                    + longitude
                    + "&zoom=14&size=600x400&sensor=false&markers=color:blue%7Clabel:!%7C" + latitude
                    + "," + longitude;
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(URL);

            try {
                in = httpclient.execute(request).getEntity().getContent();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {

                e.printStackTrace();

                // On a network error the task returns null, so onPostExecute leaves the map
                // hidden.
                return null;
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // A null result, from an IOException or an undecodable response, leaves cStaticMap
            // hidden as set in onCreate, so its tap listener cannot be reached.
            if (result != null) {
                progressBar.setVisibility(View.GONE);
                cStaticMap.setVisibility(View.VISIBLE);
                cStaticMap.setImageBitmap(result);
                super.onPostExecute(result);
            }

        }
    }
}

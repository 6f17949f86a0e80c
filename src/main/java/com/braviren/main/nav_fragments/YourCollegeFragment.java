/*
 * Shows the signed-in user's college profile: it fetches the college object the current Parse user
 * points to, fills in the name, contact details, website and address, and loads the college photo,
 * a static map and a grid of student photos. onCreateView binds and hides every content view, then
 * calls populateCollegeData, whose fetch callback stores the college in objectParse, starts the
 * cloud call for students and starts NetworkTask for the map. Student results go to GrabStudents,
 * which builds one ImageView per student, downloads each photo and hands each finished view to
 * onProgressUpdate through publishProgress, where it is added to the grid at the shared pos index.
 * The more button and the map tap handler depend on state that only the fetch callback sets, so
 * they work only after that callback has run.
 */
package com.braviren.main.nav_fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.braviren.adapters.CollegeSelectionAdapter;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.ScreenSizeController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.not_registered.college_view.CollegeStudentListActivity;
import com.braviren.objects.college.College;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.maps.MapPopUpDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fragment for the logged-in college screen. onCreateView casts the host's Application to
 * ParseApplication, so it can only run inside an app whose Application class is ParseApplication.
 */
public class YourCollegeFragment extends Fragment {

    /**
     * Set in the fetch callback from the college's "objectId" string field. The more button does
     * not read it; it reads objectParse.getObjectId() instead.
     */
    public String collegeId;

    //Views
    private Context mContext;
    /**
     * cName's text is reused after it is set: it fills the "Students at" label, the collegeName
     * extra and each Student's college name.
     */
    private TextView cName, cNumber, cEmail, cWebSite, cAddress, cStudentsAt;
    private ImageView cCollegeImg, cStaticMap;
    private GridLayout cGridLayout;
    /**
     * Made visible in onProgressUpdate when the first student view arrives, which happens only
     * after the fetch callback has set objectParse.
     */
    Button more_button;
    /**
     * view1 is shown only with a phone number and view2 only with an email. view3 and view4 are
     * shown whenever the college fetch succeeds.
     */
    private View view1, view2, view3, view4;
    private View myView;
    /**
     * progressBarCollege spins until the college fetch succeeds. progressBar starts hidden and is
     * hidden again when the map image arrives.
     */
    private ProgressBar progressBar, progressBarCollege;
    private ProgressDialog mProgressDialog;
    /**
     * Read once, when the fragment instance is created, not each time the view is rebuilt.
     */
    private ParseObject user = ParseUser.getCurrentUser();
    /**
     * Stays null until the college fetch succeeds. The more button and
     * pullStudentsFromCollegeTestToAysnc both call getObjectId on it.
     */
    private ParseObject objectParse = null;

    //Adapter
    private CollegeSelectionAdapter advAdapter;
    private List<College> arrayCollegeListTest = new ArrayList<College>();
    /**
     * The starting value is replaced by GrabStudents with min(result count, 8). onProgressUpdate
     * also reads it as the number of placeholder spinners.
     */
    private int maxSize = 40;
    /**
     * Next insertion index in cGridLayout. It goes up by one for each student view added, so the
     * grid order follows the order views are published, not the list order.
     */
    private int pos = 0;

    //Analytics
    Tracker mTracker;

    /**
     * Binds views, applies typefaces, hides all college content behind progressBarCollege and
     * starts the asynchronous fetch. The views are filled in later by callbacks, after this method
     * has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.college_view_standard, container, false);
        mContext = myView.getContext();
        // Initializations
        ParseApplication application = (ParseApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        cName = (TextView) myView.findViewById(R.id.cName);
        cNumber = (TextView) myView.findViewById(R.id.cNumber);
        cEmail = (TextView) myView.findViewById(R.id.cEmail);
        cWebSite = (TextView) myView.findViewById(R.id.cWebSite);
        cAddress = (TextView) myView.findViewById(R.id.cAddress);
        cStudentsAt = (TextView) myView.findViewById(R.id.cStudentsAt);
        more_button = (Button) myView.findViewById(R.id.more_button);

        cName.setTypeface(TypeFaceController.titleFace(mContext));
        cNumber.setTypeface(TypeFaceController.generalTextFace(mContext));
        cEmail.setTypeface(TypeFaceController.generalTextFace(mContext));
        cWebSite.setTypeface(TypeFaceController.generalTextFace(mContext));
        cAddress.setTypeface(TypeFaceController.generalTextFace(mContext));
        cStudentsAt.setTypeface(TypeFaceController.generalTextFace(mContext));
        more_button.setTypeface(TypeFaceController.generalTextFace(mContext));
        // Makes the anchor that Html.fromHtml later puts into cWebSite respond to taps.
        cWebSite.setMovementMethod(LinkMovementMethod.getInstance());

        cCollegeImg = (ImageView) myView.findViewById(R.id.cCollegeImg);
        cStaticMap = (ImageView) myView.findViewById(R.id.cStaticMap);
        cGridLayout = (GridLayout) myView.findViewById(R.id.cGridLayout);

        progressBar = (ProgressBar) myView.findViewById(R.id.progressBar);
        progressBarCollege = (ProgressBar) myView.findViewById(R.id.progressBarCollege);

        view1 = (View) myView.findViewById(R.id.view1);
        view2 = (View) myView.findViewById(R.id.view2);
        view3 = (View) myView.findViewById(R.id.view3);
        view4 = (View) myView.findViewById(R.id.view4);

        // Everything stays hidden until the fetch callback reveals only the fields that have data.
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

        //Hide views
        view1.setVisibility(View.GONE);
        view2.setVisibility(View.GONE);
        view3.setVisibility(View.GONE);
        view4.setVisibility(View.GONE);

        cWebSite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Returns at once. The fetch runs in the background and fills the views when it completes.
        populateCollegeData();

        setHasOptionsMenu(true);

        // Sends an analytics event labelled with the button text, then opens the student list for
        // this college. It dereferences objectParse, which is set before the button is made
        // visible.
        more_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("More Students Button Clicked -Android")
                        .setLabel(more_button.getText().toString())
                        .build());
                Intent i = new Intent(mContext, CollegeStudentListActivity.class);
                // Logs the id at error level, apparently for tracing.
                Log.e("collegeId", objectParse.getObjectId());
                i.putExtra("collegeId", objectParse.getObjectId());
                // getText returns a CharSequence, so the extra is stored as a CharSequence rather
                // than a String.
                i.putExtra("collegeName", cName.getText());
                i.putExtra("Button", "notbrowseStoriesButton");
                i.putExtra("fromActivity", "YourCollegeFragment");
                startActivity(i);

            }

        });

        return myView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so each return to this screen sends another screen view.
        mTracker.setScreenName("Your College (Logged In) -Android");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fetches the current user's college and displays its details
     */
    private void populateCollegeData() {
        // The "college" field holds only a reference. fetchInBackground loads its fields, and the
        // callback then fills the UI. If the user has no college, the else branch runs.
        ParseObject obj = user.getParseObject("college");
        if(obj != null) {
            //Fetch the college information
            obj.fetchInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    // On a failed fetch nothing changes: progressBarCollege keeps spinning and
                    // every field stays hidden.
                    if (e == null) {
                        // Must be set before the student call, which reads
                        // objectParse.getObjectId().
                        objectParse = object;
						/*
						 * Grab students from server and add them to the grid
						 */
                        pullStudentsFromCollegeTestToAysnc();

                        //Grabs the college image ///////////////
                        ParseFile pf = object.getParseFile("imageFile");
                        if (pf != null) {
                            pf.getDataInBackground(new GetDataCallback() {
                                public void done(byte[] byteArray, ParseException e) {
                                    // decodeByteArray returns null for bytes it cannot decode. In
                                    // that case, and when the download fails, cCollegeImg stays
                                    // hidden.
                                    if (e == null && byteArray != null) {
                                        Bitmap bmp = BitmapFactory.decodeByteArray(
                                                byteArray, 0, byteArray.length);
                                        if (bmp != null) {
                                            // Get Screen Width
                                            Display display = ((Activity) mContext)
                                                    .getWindowManager()
                                                    .getDefaultDisplay();
                                            Point size = new Point();
                                            display.getSize(size);
                                            int width = size.x;
                                            int height = size.y;

                                            // Stretches the photo to the screen width minus 20 px
                                            // and a quarter of the screen height, without keeping
                                            // its aspect ratio. On a 1080x1920 screen the bitmap
                                            // is 1060x480.
                                            cCollegeImg
                                                    .setImageBitmap(Bitmap
                                                            .createScaledBitmap(bmp,
                                                                    width - 20,
                                                                    height / 4,
                                                                    true));
                                            cCollegeImg.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                        //Grabs the college name ///////////////
                        cName.setText(object.getString("name"));
                        /* Sets the collegeId variable to its objectId
						 */
                        collegeId = object.getString("objectId");

                    /*
                     * cEmail: Only display the college email if it
					 * exists, makes it look nicer
					 */
                        if (object.getString("email") != null
                                && object.getString("email").length() > 0
                                && !object.getString("email").trim().equals("")) {
                            cEmail.setText(object.getString("email"));
                            cEmail.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A mailto URI built from the displayed address. The chooser
                                    // lets the user pick an email app.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                                            Uri.fromParts(
                                                    "mailto", cEmail.getText().
                                                            toString(), null));
                                    startActivity(Intent.createChooser(intent, "Choose an Email client :"));

                                }
                            });
                            cEmail.setVisibility(View.VISIBLE);
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (object.getString("phone") != null
                                && object.getString("phone").length() > 0
                                && !object.getString("phone").trim().equals("")) {
                            cNumber.setText(object.getString("phone"));
                            cNumber.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ACTION_CALL places the call directly instead of opening the
                                    // dialer. The platform requires the CALL_PHONE permission for
                                    // this.
                                    Intent callIntent = new Intent(
                                            Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:"
                                            + cNumber.getText().toString()));
                                    callIntent
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(callIntent);
                                }
                            });

                            cNumber.setVisibility(View.VISIBLE);
                            view1.setVisibility(View.VISIBLE);
                        }

                    /*
                     * Creates a clickable link that shows the
					 * college webpage
					 */
                        cWebSite.setText(Html.fromHtml("<a href=http://"
                                + object.getString("website") + ">"
                                + object.getString("website") + "</a>"));
                        cAddress.setText(object.getString("address"));
                        // The label is filled in here, but onProgressUpdate shows it only once a
                        // student view exists.
                        cStudentsAt.setText("Students at " + cName.getText());

                        cName.setVisibility(View.VISIBLE);
                        cWebSite.setVisibility(View.VISIBLE);
                        cAddress.setVisibility(View.VISIBLE);

                        // INVISIBLE keeps the space the bars take up in the layout, where GONE
                        // would release it.
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBarCollege.setVisibility(View.INVISIBLE);

                        view3.setVisibility(View.VISIBLE);
                        view4.setVisibility(View.VISIBLE);

                        // A college without a location shows no map.
                        ParseGeoPoint pg = object.getParseGeoPoint("location");
                        if (pg == null) {
                            return;
                        }
                        // The coordinates are joined into a string and split back apart, which
                        // gives the same numbers. For example, 40.5 and -73.9 become "40.5,-73.9"
                        // and parse back to 40.5 and -73.9. They are final so the map click
                        // listener can capture them.
                        String latlng = pg.getLatitude() + "," + pg.getLongitude();
                        String[] stringst = latlng.split(",");
                        final double latitude = Double.valueOf(stringst[0]);
                        final double longtitude = Double.valueOf(stringst[1]);
                        // Load the static map image of the college location

                        NetworkTask n = new NetworkTask(latitude, longtitude);
                        n.execute();

                        cStaticMap.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disables the map for 1000 ms after a tap, so a quick second tap
                                // cannot open a second dialog.
                                cStaticMap.setEnabled(false);
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cStaticMap.setEnabled(true);
                                    }
                                }, 1000);
                                // Uses the platform FragmentManager from android.app, not the
                                // support one this fragment extends, to show the dialog.
                                // setRetainInstance keeps the dialog instance across configuration
                                // changes.
                                FragmentManager fm = ((Activity) mContext).getFragmentManager();
                                MapPopUpDialog newFragment = MapPopUpDialog.newInstance(latitude, longtitude, "");
                                newFragment.setRetainInstance(true);
                                newFragment.show(fm, "fragment_dialog");
                            }
                        });

                    }
                }
            });
        } else {
            // With no college set, only progressBar changes. progressBarCollege keeps spinning and
            // all content stays hidden.
            progressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Calls the "collegeProfileStudents" cloud function for the first page of students (skip 0,
     * limit 8) of the current college. A non-null result list is passed to GrabStudents. Any
     * exception thrown while building the call is caught and ignored.
     */
    private void pullStudentsFromCollegeTestToAysnc() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("skip", 0);
            params.put("college", objectParse.getObjectId());
            params.put("limit", 8);

            ParseCloud.callFunctionInBackground("collegeProfileStudents",
                    params, new FunctionCallback<List<ParseObject>>() {
                        public void done(
                                List<ParseObject> studentArrayList,
                                ParseException e) {
                            // On failure the error is only logged, and the grid, label and more
                            // button stay hidden.
                            if (e == null) {
                                if (studentArrayList != null) {
                                    GrabStudents gs = new GrabStudents(
                                            studentArrayList, mContext);
                                    gs.execute();
                                }

                            } else {
                                Log.e("ParseException", e.toString());
                            }
                        }
                    });

        } catch (Exception e) {
        }

    }

    /**
     * Creates and shows a new indeterminate-style loading dialog titled with str, replacing the
     * reference held in mProgressDialog.
     */
    public void startDialog(String str) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(str); // Setting Title
        mProgressDialog.setMessage("Loading..."); // Setting Message
        mProgressDialog.setIndeterminate(false); // Progress Dialog Style
        mProgressDialog.show(); // Display Progress Dialog
    }



    /**
     * Downloads a 600x400 static map image centred on one coordinate pair, with a marker on it,
     * and shows it in cStaticMap.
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
            // center=<lat>,<lng>, the order the static map service expects. Example: the call
            // NetworkTask(-33.9, 151.2) produces center=-33.9,151.2 and the same pair for the marker.
            String URL = ("http://maps.google.com/maps/api/staticmap?center="
                    + latitude + "," + longitude
                    + "&zoom=14&size=600x400&sensor=false&markers=color:blue%7Clabel:!%7C"
                    + latitude + "," + longitude);
            // Apache HttpClient, which older Android versions bundle. The request is a blocking
            // GET, so it runs here in doInBackground.
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(URL);
            HttpResponse response;
            try {
                response = httpclient.execute(request);
                in = response.getEntity().getContent();
                // decodeStream returns null when the response is not a decodable image.
                // onPostExecute then leaves the map hidden.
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
            // With no bitmap, cStaticMap stays GONE, has no image and keeps the click listener set
            // earlier.
            if (result != null) {
                progressBar.setVisibility(View.GONE);
                cStaticMap.setVisibility(View.VISIBLE);
                cStaticMap.setImageBitmap(result);
                super.onPostExecute(result);
            }

        }
    }

    /**
     * Builds one ImageView per returned student, up to eight. It starts a photo download for each
     * one and sends each view whose download succeeds to the UI thread as progress.
     */
    private class GrabStudents extends AsyncTask<Void, ImageView, Void> {
        List<ParseObject> studentArrayList;
        /**
         * Holds the same Context the fragment passes in. Inside this task it shadows the
         * fragment's field of the same name.
         */
        Context mContext;

        public GrabStudents(List<ParseObject> list, Context context) {
            studentArrayList = list;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... unused) {
            //Function call to get the height and width of the screen
            ScreenSizeController.getScreenWidth(mContext);
            ScreenSizeController.getScreenHeight(mContext);

            // Scale factor used only in the null-bitmap branch to size a 64-unit square.
            final float pixels = ImageController.denPixel(mContext);

            //Show at most 8 students (Grid based)
            if (studentArrayList.size() >= 8) {
                maxSize = 8;
            } else {
                maxSize = studentArrayList.size();
            }

            for (int i1 = 0; i1 < maxSize; i1++) {
                final ImageView myButton = new ImageView(mContext);
                myButton.setAdjustViewBounds(true);
                // Get Screen Width
                Display display = ((Activity) mContext).getWindowManager()
                        .getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

				/*
                 * Modifies the layout each image is set too by properties and
				 * size
				 */
                myButton.setPadding(3, 3, 3, 3);

                // The id equals the list index, 0 to 7. The click handler reads it back to find
                // the student, and because it is never -1, onProgressUpdate adds every published
                // view to the grid.
                myButton.setId(i1);
                final int iterator1 = i1;

                //This gets the image and all the required variables and searches
                //for the image
                ParseFile pf = studentArrayList.get(iterator1).getParseFile("profilePhoto");
                // A student without a profilePhoto is never published, so it gets no grid cell,
                // although its click listener is still attached.
                if (pf != null) {
                    studentArrayList
                            .get(iterator1).getParseFile("profilePhoto")
                            .getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] ba, ParseException e) {
                                    // Each download completes on its own schedule, so views are
                                    // published, and placed in the grid, in completion order
                                    // rather than list order.
                                    if (e == null) {
                                        try {
                                            Bitmap bmp = BitmapFactory
                                                    .decodeByteArray(ba, 0,
                                                            ba.length);
                                            if (bmp == null) {
                                                bmp = null;
                                                bmp = ImageController.resizeToHighResolutionCircle(bmp,mContext);
                                                bmp = Bitmap
                                                        .createScaledBitmap(bmp,
                                                                (int) (pixels * 64),
                                                                (int) (pixels * 64),
                                                                true);
                                                myButton.setImageBitmap(bmp);
                                            } else {
                                                try {
                                                    // Sizes scale from 70 px at medium density. For
                                                    // example, a 480 dpi (DENSITY_XXHIGH) device gets
                                                    // 210x210. Densities not listed keep the decoded
                                                    // size before the transform is applied.
                                                    switch (getResources().getDisplayMetrics().densityDpi) {
                                                        case DisplayMetrics.DENSITY_MEDIUM:
                                                            bmp = ImageController.getResizedBitmapNew(
                                                                    bmp, 70, 70);

                                                            break;
                                                        case DisplayMetrics.DENSITY_HIGH:
                                                            bmp = ImageController.getResizedBitmapNew(
                                                                    bmp, 105, 105);

                                                            break;
                                                        case DisplayMetrics.DENSITY_XHIGH:
                                                            bmp = ImageController.getResizedBitmapNew(
                                                                    bmp, 140, 140);

                                                            break;
                                                        case DisplayMetrics.DENSITY_XXHIGH:
                                                            bmp = ImageController.getResizedBitmapNew(
                                                                    bmp, 210, 210);

                                                            break;
                                                        case DisplayMetrics.DENSITY_560:
                                                            bmp = ImageController.getResizedBitmapNew(
                                                                    bmp, 280, 280);

                                                            break;

                                                        default:

                                                    }
                                                    // Every decoded photo goes through
                                                    // ImageController.transform before display, whatever
                                                    // the density branch did.
                                                    myButton.setImageBitmap(ImageController.transform(bmp));
                                                } catch (Exception f) {

                                                }
                                            }

                                            // Reached only when the download succeeded and nothing
                                            // threw. Any exception skips publishing, so that
                                            // student never appears in the grid.
                                            publishProgress(myButton);
                                        } catch (Exception f) {

                                        }
                                    }

                                }
                            });
                }


                //When clicked we pass the passed the user to the viewStoryActivity
                //We copy only the necessary information about the user to the Student
                //object
                myButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // The view id is the student's index in studentArrayList, set when the
                        // view was created.
                        int position = myButton.getId();

                        Student s = new Student();
                        Intent i = new Intent(mContext,
                                ViewStory.class);

                        s.setStudentId(studentArrayList.get(
                                position).getObjectId());
                        s.setFirstName(studentArrayList.get(
                                position).getString("firstName"));
                        s.setLastName(studentArrayList.get(
                                position).getString("lastName"));
                        s.setCountryFrom(studentArrayList.get(
                                position).getString(
                                "countryFrom"));
                        s.setCollegeName(cName.getText()
                                .toString());
                        s.setByteArray(studentArrayList.get(
                                position).getBytes(
                                "profilePhoto"));

                        // A student with a photo has it downloaded again, compressed, cropped to a
                        // circle and serialized before ViewStory starts. Only after that download
                        // succeeds does the activity open, with Button set to
                        // "notbrowseStoriesButton".
                        if (studentArrayList.get(position)
                                .getParseFile("profilePhoto") != null) {
                            studentArrayList.get(position)
                                    .getParseFile("profilePhoto")
                                    .getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(
                                                byte[] byteData,
                                                ParseException e) {
                                            if (e == null) {
                                                Bitmap bitmap = ImageController.BitmapCompress(byteData);
                                                String bitmapStr;
                                                if (bitmap != null) {
                                                    bitmap = ImageController.resizeToHighResolutionCircle(bitmap,mContext);
                                                    bitmapStr = ImageController.bitmapToStringOld(bitmap,mContext);
                                                } else {

                                                    bitmap = ImageController.resizeToHighResolutionCircle(bitmap,mContext);
                                                    bitmapStr = ImageController.bitmapToStringOld(bitmap,mContext);
                                                }

                                                //Recycles a bitmap freeing up used memory
                                                bitmap.recycle();

                                                i.putExtra(
                                                        "bitmapStr",
                                                        bitmapStr);
                                                i.putExtra(
                                                        "studentObject",
                                                        s);
                                                i.putExtra(
                                                        "Button",
                                                        "notbrowseStoriesButton");
                                                mContext.startActivity(i);
                                            }
                                        }
                                    });
                        } else {

                            // Without a photo, a circle bitmap is built from a null input. This
                            // path sets Button to "browseStoriesButton", unlike the photo path.
                            Bitmap bitmap = ImageController.resizeToHighResolutionCircle(null,mContext);
                            bitmap = ImageController.resizeToHighResolutionCircle(bitmap,mContext);
                            String bitmapStr = ImageController.bitmapToStringOld(bitmap,mContext);
                            i.putExtra("bitmapStr",
                                    bitmapStr);
                            i.putExtra("studentObject",
                                    s);
                            i.putExtra("Button",
                                    "browseStoriesButton");
                            mContext.startActivity(i);
                        }

                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void t) {

        }

        @Override
        protected void onProgressUpdate(ImageView... myButton) {
            // The first published view reveals the grid, the "Students at" label and the more
            // button together.
            if ((cGridLayout.getVisibility() == View.INVISIBLE) || (cGridLayout.getVisibility() == View.GONE)) {
                cGridLayout.setVisibility(View.VISIBLE);
                cStudentsAt.setVisibility(View.VISIBLE);
                more_button.setVisibility(View.VISIBLE);
            }

            try {

                // A real student view is inserted at pos. An id of -1 instead fills the grid with
                // maxSize large spinners, each a fifth of the screen width square: on a 1080 px
                // wide screen each is 216x216.
                if (myButton[0].getId() != -1) {
                    cGridLayout.addView(myButton[0], pos);
                    pos++;
                } else if (myButton[0].getId() == -1) {
                    cGridLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < maxSize; i++) {

                        ProgressBar pb = new ProgressBar(mContext, null,
                                android.R.attr.progressBarStyleLarge);
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.WRAP_CONTENT,
                                AbsListView.LayoutParams.WRAP_CONTENT);
                        // Placeholder spinners sized to a fifth of the screen width
                        Display display2 = ((Activity) mContext)
                                .getWindowManager().getDefaultDisplay();
                        Point size2 = new Point();
                        display2.getSize(size2);
                        int width2 = size2.x;
                        params.height = width2 / 5;
                        params.width = width2 / 5;
                        pb.setLayoutParams(params);
                        cGridLayout.addView(pb, i);
                    }

                }
            } catch (Exception f) {
                // Any exception while adding views hides the whole grid.
                cGridLayout.setVisibility(View.GONE);
            }

        }
    }

}

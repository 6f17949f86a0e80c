/*
 * Shows the students of one college as a scrolling list that grows page by page from a Parse cloud
 * function. onCreate reads the college id and the caller from the intent, sets up the toolbar and
 * the RecyclerView, then asks for the first page. A scroll listener asks for the next page when
 * the last row comes into view, moving the skip offset by 10. Each response is turned into Student
 * objects on a background AsyncTask and appended one at a time on the UI thread. Photos and
 * college names load later through Parse callbacks, which then refresh the adapter. Tapping a row
 * opens ViewStory for that student.
 */
package com.braviren.not_registered.college_view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.braviren.adapters.RecyclerViewAdapterCollege;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TimeSplitterController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.student.Student;
import com.braviren.utilities.DividerItemDecoration;
import com.braviren.utilities.RecyclerItemClickListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * CollegeStudentListActivity
 * <p>
 * shows the students of a college
 */
public class CollegeStudentListActivity extends AppCompatActivity {
    /**
     * Backing list shared with mAdapter; it only grows, in onProgressUpdate, and is never cleared
     * here, so each page is appended after the previous ones.
     */
    private List<Student> arrayBrowseList = new ArrayList<Student>();
    RecyclerViewAdapterCollege mAdapter;
    RecyclerView recyclerView;
    private List<ParseObject> newList;
    /**
     * Offset sent as "skip": 0 for the first request, then 10, 20, and so on, and moved back by 10
     * when a page request returns no list.
     */
    private int skipParam = 0;
   /**
    * True while a next-page request is pending, so repeated onScrolled calls at the bottom send
    * only one request. It is cleared by a null response or by the first student converted from a
    * page, so an empty page leaves it true and later scrolls send no request.
    */
   private boolean profiles_loaded = false;
    LinearLayoutManager mLayoutManager;
    private int currentVisibleItemCount;
    private int currentScrollState;
    private String fromActivity;
    int visibleItemCount,totalItemCount,pastVisiblesItems,positionOfSpinner;
    String collegeId,collegeName;
    private String fromButton;
    boolean fromHomeScreen;



    /**
     * Starts null and is replaced in onCreate by the result of resizeToRoundEdgeSquare; that
     * result is the bitmap given to students without a profile photo.
     */
    Bitmap noImage = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_student_list);
        // collegeId and collegeName are read from the intent directly, the rest from the bundle;
        // without extras all five fields keep their defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            collegeId = getIntent().getStringExtra("collegeId");
            collegeName = getIntent().getStringExtra("collegeName");
            fromButton = extras.getString("Button");
            fromActivity =extras.getString("fromActivity");
            fromHomeScreen = extras.getBoolean("fromHomeScreen");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        final TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Study Story");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle the back button click
                onBackPressed();
            }
        });
        // set recycler viewer
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // resize the placeholder image to a round edged square for students without a photo

        noImage = ImageController.resizeToRoundEdgeSquare(noImage,getApplicationContext());
        // set the layout
        mLayoutManager = new LinearLayoutManager(this);
        // The same layout manager is read by the scroll listener to find the last visible row.
        recyclerView.setLayoutManager(mLayoutManager);

        //create a new adapter passing in the context and the items
        mAdapter = new RecyclerViewAdapterCollege(getApplicationContext(),arrayBrowseList);

        recyclerView.setAdapter(mAdapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The first page is requested before the click and scroll listeners are added; its result
        // arrives later in the FunctionCallback.
        pullStudentsFromCollegeTestToAysnc();
        // set listener to RecyclerItemClickListener
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // open ViewStory and pass the student
                        try {
                            // The row position indexes the adapter's items, which are the Student
                            // objects appended to arrayBrowseList.
                            Student s = (Student) mAdapter.getObjectAt(position);
                            Intent i = new Intent(getApplicationContext(), ViewStory.class);
                            i.putExtra("fromHomeScreen", fromHomeScreen);
                            i.putExtra("Button", "notbrowseStoriesButton");
                            // Stays null, so ViewStory shows no age, if the date of birth is missing
                            // or generateAge throws ParseException.
                            String dateOfBirthStr = null;
                            try {
                                if (s.getDateOfBirth() != null) {
                                    dateOfBirthStr = TimeSplitterController.generateAge(s.getDateOfBirth().toString());
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The photo bytes arrive asynchronously, so a row tapped before its
                            // download finishes opens ViewStory without "bitmapStr".
                            if (s.getByteArray() != null) {
                                Bitmap tempBitmap = ImageController.BitmapCompress(s.getByteArray());
                                if(tempBitmap != null){
                                    tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, getApplicationContext());
                                }else{
                                    tempBitmap = ImageController.resizeToCircle(tempBitmap, getApplicationContext());
                                }
                                String bitmapStr = ImageController.bitmapToStringOld(tempBitmap, getApplicationContext());
                                i.putExtra("bitmapStr", bitmapStr);
                                // The bitmap is recycled only after it has been turned into the
                                // string extra, which is what carries the image onward.
                                tempBitmap.recycle();
                            }
                            i.putExtra("dateOfBirthStr", dateOfBirthStr);
                            // pass the student object
                            i.putExtra("studentObject", s);
                            // This overwrites the "Button" value put earlier, so ViewStory
                            // receives fromButton, or null when no extras were given.
                            i.putExtra("Button", fromButton);
                            startActivity(i);
                        } catch (Exception e) {
                            // Any failure while building the intent, such as a failed cast, is
                            // only logged, and no activity is started.
                            Log.e("List issue", e.toString());
                        }
                    }
                })
        );

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            // Holds the previous scroll state; onScrollStateChanged records each new state here.
            int currentState = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                // Example: first visible position 5 plus 5 attached children equals a total of 10,
                // so the last row is on screen. The non-zero check stops a request while the list
                // is still empty.
                if ( (pastVisiblesItems + visibleItemCount == totalItemCount) && (totalItemCount != 0)) {
                    if(!profiles_loaded){
                        profiles_loaded = true;
                        // Example: after the first page skip is 0, so this request sends 10 and
                        // the next sends 20.
                        skipParam = skipParam + 10;
                        System.gc();
                        pullStudentsFromCollegeTestToAysnc();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (currentState == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE){
                }
                currentState  = newState;
            }
        });


    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    /**
     * Builds the cloud parameters from skipParam and collegeId, picks the function by caller, and
     * hands any returned list to populateList.
     */
    private void pullStudentsFromCollegeTestToAysnc() {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        Log.e("skipParam",""+skipParam);
        params.put("skip", skipParam);
        params.put("college", collegeId);

        String functionToCall;
        // Compared without case, so "collegedetailsactivity" also selects the no-user function;
        // any other caller gets collegeMatchFeatured.
        if(fromActivity.equalsIgnoreCase("CollegeDetailsActivity")){
            functionToCall = "collegeMatchNoUserFeatured";
        }else{
            functionToCall = "collegeMatchFeatured";
        }
        ParseCloud.callFunctionInBackground(functionToCall, params, new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(final List<ParseObject> studentArrayList, com.parse.ParseException e) {
                // A null result, e.g. on error, leaves the list unchanged; a failed page request
                // clears profiles_loaded and takes skip back, so the next scroll asks for it again.
                if (studentArrayList != null) {
                       // newList is replaced per response; each AddStringTask takes the one it
                       // converts when it is made.
                       newList = studentArrayList;
                       populateList();
                } else if (profiles_loaded) {
                       skipParam = skipParam - 10;
                       profiles_loaded = false;
                }

            }
        });
    }
    /**
     * Starts a new conversion task for the list stored by the latest response.
     */
    public void populateList() {
        new AddStringTask().execute();
    }
    /**
     * Converts ParseObjects to Students off the UI thread and publishes each one as progress so
     * the UI thread can append it.
     */
    class AddStringTask extends AsyncTask<Void, Student, Void> {
        List<Student> random;
        // Taken on the UI thread: a newer response replaces the activity's newList mid-loop.
        final List<ParseObject> newList = CollegeStudentListActivity.this.newList;
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void... unused) {
            // One Student is built and published per returned object; an empty list publishes
            // nothing.
            for (int i=0;i<newList.size();i++) {
                // Cleared from the background thread as each item is built, which lets the scroll
                // listener request the next page once this one is being shown.
                profiles_loaded = false;
                final Student student = new Student();
                if(newList.size() > 0 ){
                    student.setStudentId(newList.get(i).getObjectId());
                    student.setFirstName(newList.get(i).getString("firstName"));

                    student.setLastName(newList.get(i).getString("lastName"));

                    student.setCreatedAt(newList.get(i).getCreatedAt());

                    student.setDateOfBirth(newList.get(i).getDate("dateOfBirth"));

                }

                if(newList.size() > 0 ){
                    student.setCountryFrom(newList.get(i).getString("countryFrom"));
                }

                if(newList.size() > 0 ){
                    if(newList.get(i).getDate("featuredDate")!= null){
                        // The featured date is kept as epoch milliseconds, with 0 when the field
                        // is missing.
                        student.setFeaturedDateLong(newList.get(i).getDate("featuredDate").getTime());

                    }else{
                        student.setFeaturedDateLong(0);
                    }
                    student.setFeaturedRating(newList.get(i).getInt("featuredRating"));
                }

                // The Student is published before its photo bytes exist; the download callback
                // fills the byte array and refreshes the adapter. A failed download leaves the
                // bytes null while hasProfileImage stays true.
                if (newList.get(i).getParseFile("profilePhoto") != null) {
                    student.setHasProfileImage(true);
                    newList.get(i).getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] data, com.parse.ParseException e) {
                            if(e==null && data != null){
                                try{
                                    student.setByteArray(data);
                                    mAdapter.notifyDataSetChanged();
                                } catch (IllegalArgumentException ignored) {
                                } catch (OutOfMemoryError oome) {
                                    System.gc();
                                }
                            }
                        }
                    });
                    student.setProfilePhotoUrl(newList.get(i).getParseFile("profilePhoto").getUrl());
                } else {
                    student.setHasProfileImage(false);
                    student.setBitmapProfile(noImage);
                }

                // The college pointer is fetched if needed. Its "studentsName" is used unless it
                // is null or the literal text "null", in which case "name" is used. Example:
                // studentsName "null" and name "X" gives X.
                if (newList.get(i).getParseObject("college") != null) {
                    newList.get(i).getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, com.parse.ParseException e) {
                            if (e == null) {
                                // set college
                                if (object.getString("studentsName") != null && !object.getString("studentsName").contentEquals("null")) {
                                    student.setCollegeName(object.getString("studentsName"));
                                } else {
                                    student.setCollegeName(object.getString("name"));
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                // Hands the student to onProgressUpdate, so it is listed before its photo or
                // college name callbacks finish.
                publishProgress(student);

            }
            return (null);
        }
        @Override
        protected void onProgressUpdate(Student... student) {
            // The only place the shared list grows, and it runs on the UI thread, followed by a
            // refresh.
            arrayBrowseList.add(student[0]);
            mAdapter.notifyDataSetChanged();

        }
        @Override
        protected void onPostExecute(Void unused) {

        }

    }
}

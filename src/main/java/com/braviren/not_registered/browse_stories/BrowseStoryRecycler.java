/*
 * Shows a scrolling list of students fetched page by page from the Parse cloud function
 * "automaticMatchFeaturedBrowse", and opens a student's story when a row is tapped. onCreate wires
 * a RecyclerView adapter over arrayBrowseList and requests the first page only when the launching
 * intent's "Button" extra is "browseStoriesButton". Each cloud reply is stored in newList and
 * handed to a fresh AddStringTask, which turns each ParseObject into a Student off the UI thread
 * and publishes them one at a time into the shared list. Profile photos and college names arrive
 * later through their own callbacks, each refreshing the adapter. The scroll listener, the cloud
 * callback and the task coordinate through skipParam and flag_loading, so that only one
 * scroll-triggered page request is pending at a time.
 */
package com.braviren.not_registered.browse_stories;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.braviren.adapters.RecyclerViewAdapter;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TimeSplitterController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.not_registered.account_creation.Login;
import com.braviren.objects.student.Student;
import com.braviren.utilities.DividerItemDecoration;
import com.braviren.utilities.RecyclerItemClickListener;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrowseStoryRecycler extends Activity {

    RecyclerViewAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    RecyclerView recyclerView;
    /**
     * Shared with the adapter built in onCreate, so rows appear as onProgressUpdate appends;
     * nothing here clears it, so each page is added after the rows already shown.
     */
    private CopyOnWriteArrayList<Student> arrayBrowseList = new CopyOnWriteArrayList<Student>();
    private String fromButton;
    /**
     * Latest page returned by the cloud function; each AddStringTask copies it when the task is
     * constructed.
     */
    private List<ParseObject> newList;
    private String searchStringResult;
    private ProgressBar progressBar;
    private ProgressDialog mProgressDialog;
    /**
     * Offset sent as "skip"; rises by 10 for each scroll-triggered request and falls by 10 when
     * such a request returns no result, e.g. two loads give 20, and a failed second load puts it
     * back to 10.
     */
    private int skipParam = 0;
    /**
     * Written on every onScrolled call and only read inside that same call.
     */
    int visibleItemCount;
    int totalItemCount;
    int pastVisiblesItems;
    /**
     * Decoded and rounded once in onCreate, then given to every student that has no profile photo.
     */
    Bitmap noImage = null;
    /**
     * Set when a scroll-triggered request starts and cleared when its batch starts converting or
     * the request fails; while set, further scrolling sends no request. The first request from
     * onCreate never sets it.
     */
    private boolean flag_loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_story_recycler);

        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#009945")));
        bar.setTitle("Search Results");
        bar.setIcon(R.drawable.statusbar_icon);

        int titleId = getResources().getIdentifier("action_bar_title", "id",
                "android");
        // An action bar built on a Toolbar has no view with that id.
        TextView yourTextView = (TextView) findViewById(titleId);
        if (yourTextView != null) {
            yourTextView.setTextColor(getResources().getColor(R.color.white_colour));
            yourTextView.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        }

        recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);

        // The placeholder is built once here rather than per row, because every student without a
        // photo reuses this same bitmap.
        noImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.no_image);
        noImage = ImageController.resizeToRoundEdgeSquare(noImage,
                getApplicationContext());

        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter holds arrayBrowseList itself, so later additions only need
        // notifyDataSetChanged to show.
        mAdapter = new RecyclerViewAdapter(getApplicationContext(),arrayBrowseList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, final int position) {
                        try {
                            // The tapped position indexes the adapter's data, which is
                            // arrayBrowseList.
                            final Student s = (Student) mAdapter.getObjectAt(position);
                            final Intent i = new Intent(getApplicationContext(),
                                    ViewStory.class);

                            // Passes on where this screen was opened from, so ViewStory receives
                            // the same origin.
                            if ("browseStoriesButton"
                                    .equalsIgnoreCase(fromButton)) {
                                i.putExtra("Button", "browseStoriesButton");
                            } else {
                                i.putExtra("Button", "notbrowseStoriesButton");
                            }

                            String dateOfBirthStr = "";
                            try {
                                // If the birth date is missing or cannot be parsed,
                                // "dateOfBirthStr" is simply left out of the intent and the click
                                // still proceeds.
                                if (s.getDateOfBirth() != null) {
                                    dateOfBirthStr = TimeSplitterController.generateAge(s.getDateOfBirth().toString());
                                    i.putExtra("dateOfBirthStr", dateOfBirthStr);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            String bitmapStr;
                            Bitmap tempBitmap;
                            // Only a student whose photo bytes have already arrived gets a
                            // "bitmapStr" extra; the bitmap is turned into a string for the intent
                            // and then recycled, because only the string is passed on.
                            if (s.getByteArray() != null) {
                                tempBitmap = ImageController.BitmapCompress(s.getByteArray());
                                if (tempBitmap != null) {
                                    tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap,
                                            getApplicationContext());
                                } else {
                                    tempBitmap = ImageController.resizeToCircle(tempBitmap,
                                            getApplicationContext());
                                }

                                bitmapStr = ImageController.bitmapToStringOld(tempBitmap,
                                        getApplicationContext());
                                i.putExtra("bitmapStr", bitmapStr);
                                tempBitmap.recycle();
                            }

                            // The Student is attached and ViewStory started 50 ms later on this
                            // thread's looper; the age and photo extras are already in the intent
                            // by then.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    i.putExtra("studentObject", s);
                                    startActivity(i);
                                }
                            }, 50);
                            Log.e("Clicked", "" + position);
                        } catch (Exception e) {
                            Log.e("List issue", e.toString());
                        }
                    }
                })
        );

        // Both extras may be absent; fromButton then stays null and the first page is never
        // requested.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            searchStringResult = extras.getString("searchString");
            fromButton = extras.getString("Button");
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The spinner stays visible until the first student of a batch is published.
        progressBar.setVisibility(View.VISIBLE);

        // The first request goes out with skipParam still 0.
        if ("browseStoriesButton".equalsIgnoreCase(fromButton)) {
            callCloudFunctionBrowseStories();
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int currentState = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Child count, total item count and first visible position together tell whether
                // the last row is on screen.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // load the next page once the last item is visible
                if ((pastVisiblesItems + visibleItemCount) == totalItemCount) {
                    // An empty list never triggers paging, so paging only continues after the
                    // first page has added rows.
                    if (totalItemCount != 0 && !flag_loading) {
                            flag_loading = true;
                            skipParam = skipParam + 10;
                            System.gc();
                        callCloudFunctionBrowseStories();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The previous state is kept so a change from settling to idle can be detected on
                // the next call.
                if (currentState == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE) {

                }
                currentState = newState;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // The login item opens Login; every other item goes to the default handling.
        switch (item.getItemId()) {
            case R.id.home_login_string:
                Intent i = new Intent(this, Login.class);
                startActivity(i);
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    public void populateList() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        new AddStringTask().execute();
    }

    /**
     * Sends the current skip offset to the cloud function. A failed page request clears
     * flag_loading and takes skip back, so the next scroll asks for that page again.
     */
    public void callCloudFunctionBrowseStories() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Each call sends the current offset, so the page returned depends on skipParam at the
        // moment of the call.
        params.put("skip", skipParam);
        ParseCloud.callFunctionInBackground("automaticMatchFeaturedBrowse",
                params, new FunctionCallback<List<ParseObject>>() {
            public void done(List<ParseObject> result, com.parse.ParseException e) {
                // A null result with the flag unset, as when the first request fails, changes
                // nothing and leaves the spinner showing.
                if (result != null) {
                    // Each reply replaces the previous page rather than adding to it. The task
                    // below takes this field when it is made.
                    newList = result;
                    populateList();
                } else if (flag_loading) {
                    skipParam = skipParam - 10;
                    flag_loading = false;
                }
            }
        });
    }

    /**
     * Converts one page of ParseObjects into Students in the background, handing each to the UI
     * thread as soon as its fields are copied.
     */
    class AddStringTask extends AsyncTask<Void, Student, Void> {
        ProgressDialog pd;
        List<Student> random;
        // The page this task converts, taken on the UI thread when the task is made: a later
        // reply replaces the activity's newList while this loop still runs.
        final List<ParseObject> newList = BrowseStoryRecycler.this.newList;

        @Override protected void onPreExecute() {
            // The flag is cleared on the UI thread as this batch's conversion starts, so the
            // scroll listener may request the next page while this batch is still being converted.
            flag_loading = false;
        }

        @Override protected Void doInBackground(Void... unused) {

            // Fields read directly from each ParseObject are copied here; the photo bytes and the
            // college name are filled in later by callbacks on the same Student.
            for (int i = 0; i < newList.size(); i++) {
                final Student student = new Student();
                if (newList.size() > 0) {
                    student.setStudentId(newList.get(i).getObjectId());
                    student.setFirstName(newList.get(i).getString("firstName"));
                    student.setLastName(newList.get(i).getString("lastName"));

                    student.setCreatedAt(newList.get(i).getCreatedAt());
                    student.setDateOfBirth(newList.get(i).getDate("dateOfBirth"));
                }

                if (newList.get(i).getParseFile("profilePhoto") == null) {

                }
                // The photo URL is stored at once, while the bytes download in the background;
                // when they arrive the Student gets its byte array and the adapter refreshes, and
                // a failed or empty download leaves the row without bytes.
                if (newList.get(i).getParseFile("profilePhoto") != null) {
                    student.setHasProfileImage(true);
                    newList
                            .get(i)
                            .getParseFile("profilePhoto")
                            .getDataInBackground(
                                    new GetDataCallback() {

                                        @Override
                                        public void done(byte[] data,
                                                         com.parse.ParseException e) {
                                            if (e == null) {
                                                if (data != null) {
                                                    try {
                                                        student.setByteArray(data);
                                                        mAdapter.notifyDataSetChanged();
                                                    } catch (IllegalArgumentException ex) {

                                                    } catch (OutOfMemoryError error) {
                                                        System.gc();

                                                    }
                                                }
                                            }
                                        }

                                    });

                    student.setProfilePhotoUrl(newList.get(i)
                            .getParseFile("profilePhoto").getUrl());
                } else {
                    student.setHasProfileImage(false);
                    student.setBitmapProfile(noImage);
                }

                if (newList.size() > 0) {
                    student.setCountryFrom(newList.get(i).getString(
                            "countryFrom"));
                }

                // The college object is fetched only if needed; its "studentsName" is used unless
                // it is null or the literal text "null", in which case "name" is used.
                if (newList.size() > 0
                        && newList.get(i).getParseObject("college") != null) {
                    newList.get(i).getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, com.parse.ParseException e) {
                            if (e == null) {
                                if (object.getString("studentsName") == null
                                        || object.getString("studentsName").contentEquals("null")) {
                                    student.setCollegeName(object.getString("name"));
                                } else {
                                    student.setCollegeName(object.getString("studentsName"));
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                // The featured date is kept as epoch milliseconds, with 0 standing for a missing
                // date.
                if (newList.size() > 0) {
                    if (newList.get(i).getDate("featuredDate") != null) {
                        student.setFeaturedDateLong(newList.get(i)
                                .getDate("featuredDate").getTime());
                    } else {
                        student.setFeaturedDateLong(0);
                    }
                    student.setFeaturedRating(newList.get(i).getInt(
                            "featuredRating"));
                }

                // Each Student goes to onProgressUpdate as soon as it is built, and the 100 ms
                // pause spaces rows out, so a page of 10 takes at least a second to fill.
                publishProgress(student);
                SystemClock.sleep(100);
            }
            return (null);
        }

        @Override
        protected void onProgressUpdate(Student... student) {
            // Runs on the UI thread, so the spinner is hidden and the shared list grows only from
            // there.
            progressBar.setVisibility(View.INVISIBLE);
            arrayBrowseList.add(student[0]);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void unused) {

        }

    }
}

package com.braviren.main.registered_user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zentalia.braviren.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.braviren.adapters.RecyclerViewAdapterSearch;
import com.braviren.controllers.CacheController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TimeSplitterController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.student.Student;
import com.braviren.utilities.DividerItemDecoration;
import com.braviren.utilities.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class displays the search results to the user when he searches for a student.
 * <p/>
 * More results are loaded as the user scrolls to the end of the list.
 *
 */
public class SearchSelection extends AppCompatActivity {
    /**
     * Backing list shared with the adapter by reference; it is only appended to on the UI thread
     * in onProgressUpdate and cleared in resetAdapterDetails.
     */
    private List<Student> arrayBrowseList = new ArrayList<>();
    Bitmap noImage = null;
    private List<ParseObject> newList;
    RecyclerView recyclerView;
    int pastVisiblesItems;
    int visibleItemCount;
    int totalItemCount;
    private int currentScrollState;
    private int currentVisibleItemCount;
    RecyclerViewAdapterSearch mAdapter;
    LinearLayoutManager mLayoutManager;
    /**
     * Guards the scroll listener so only one page request is in flight; set true when a page is
     * requested and reset to false once AddStringTask has added that page's rows (it stays true
     * after an empty page, which ends paging) or the request has failed.
     */
    private boolean profiles_loaded = false;
    /**
     * Becomes true once any page has been populated, so an empty later page is not reported to the
     * user as "no results".
     */
    private boolean isDataPresent = false;
    private String searchStringResult;
    /**
     * The task adding the latest page's rows; a refresh cancels it.
     */
    private AsyncTask<Void, Student, Void> addStringTask;
    SwipyRefreshLayout swipyrefreshlayout;
    String refreshProgressDirection;
    private int positionOfSpinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_search);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            searchStringResult = extras.getString("searchString"); // searchString is null in case it's not sent
        }

        // custom action bar :)
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);

        // set the title of the toolbar
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

        mTitle.setText("Search Results");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewBrowseFragment);
        noImage = ImageController.resizeToRoundEdgeSquare(noImage, this);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new RecyclerViewAdapterSearch(this, arrayBrowseList);

        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        
        swipyrefreshlayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setColorSchemeResources(R.color.progresscolorPrimary, R.color.progresscolorPrimaryDark, R.color.progresscolorAccent);

        swipyrefreshlayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only a pull from the top restarts the search; pulls from the bottom are ignored
                // here because paging is driven by the scroll listener instead.
                refreshProgressDirection = direction.toString();
                if (refreshProgressDirection.equalsIgnoreCase("top")) {
                    if (resetAdapterDetails()) {
                        cloudCallSearchForUser(searchStringResult);
                    }
                }
            }
        });

        // First page is requested immediately with skip 0; searchStringResult may be null if the
        // intent carried no extras.
        cloudCallSearchForUser(searchStringResult);

        // This item click listener sends the user from here to another activity view the student's story
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Student s = (Student) mAdapter.getObjectAt(position);
                Intent i = new Intent(SearchSelection.this, ViewStory.class);
                i.putExtra("Button", "notbrowseStoriesButton");

                // converts the DOB of the student to a String to be used as data for the class
                String dateOfBirthStr = "";
                try {
                    // Failures here leave dateOfBirthStr as an empty string, so the extra is
                    // always present even when the date is null.
                    dateOfBirthStr = TimeSplitterController.generateAge(s.getDateOfBirth().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // converts the byte[] to a bitmap string to pass along with the intent
                if (s.getByteArray() != null) {
                    Bitmap tempBitmap = ImageController.BitmapCompress(s.getByteArray());

                    if (tempBitmap != null) {
                        tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, SearchSelection.this);
                    } else {
                        tempBitmap = ImageController.resizeToCircle(tempBitmap, SearchSelection.this);
                    }

                    // The bitmap is turned into a string before recycle() is called; recycling
                    // first would leave nothing to encode.
                    String bitmapStr = ImageController.bitmapToStringOld(tempBitmap, SearchSelection.this);

                    i.putExtra("bitmapStr", bitmapStr);
                    tempBitmap.recycle();
                }

                i.putExtra("dateOfBirthStr", dateOfBirthStr);
                // The Student itself is passed along too, so ViewStory gets both the object and
                // the pre-built image string.
                i.putExtra("studentObject", s);
                startActivity(i);
            }
        })
        );

        // load the next 10 students using the cloud code function when the end of the list is reached
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int currentState = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // Fires when the last item is fully in view, e.g. first visible 5 plus 5 visible
                // children equals 10 items; the zero check stops an empty list from triggering a
                // load.
                if ((pastVisiblesItems + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                    if (!profiles_loaded) {
                        profiles_loaded = true;

                        // Skips the results already loaded so the same data isn't grabbed again
                        skipParam = skipParam + 10;
                        System.gc();
                        cloudCallSearchForUser(searchStringResult);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (profiles_loaded) {
                    swipyrefreshlayout.setRefreshing(false);
                }

                if (currentState == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE) {
                }
                currentState = newState;
            }
        });

    }

    /**
     * Offset sent as the "skip" parameter of the cloud search; advanced by 10 per page.
     */
    private int skipParam = 0;

    /**
     * Triggers the Cloud function 'studentSearch' using the search string that was passed in with the intent
     * @param searchString = user search string
     */
    private void cloudCallSearchForUser(String searchString) {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("searchString", searchString);
        params.put("skip", skipParam);

        // The callback runs on the main thread; on an error the spinner stops, the user is told,
        // and the failed page is asked for again at the next scroll to the end.
        ParseCloud.callFunctionInBackground("studentSearch", params, new FunctionCallback<List<ParseObject>>() {

            public void done(List<ParseObject> results, ParseException e) {

                if (results != null) {
                    // Only an empty first page shows the dialog; an empty later page falls through
                    // to populateList with nothing to add.
                    if (results.size() == 0 && !isDataPresent) { // If no data is found we tell the user
                        swipyrefreshlayout.setRefreshing(false);
                        PopUpDialogController.cancelProgressAndActivitySearch(SearchSelection.this, "Sorry we can't find anything that matches your search", "Sorry");

                    } else {
                        newList = results;
                        populateList();
                    }
                } else {
                    swipyrefreshlayout.setRefreshing(false);
                    if (profiles_loaded) {
                        skipParam = skipParam - 10;
                        profiles_loaded = false;
                    }
                    PopUpDialogController.basicMessageDialog(SearchSelection.this, "Sorry", "Please try again later");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks that data has arrived and hands newList to a background task that converts it into
     * Student rows.
     */
    public void populateList() {
        isDataPresent = true;
        addStringTask = new AddStringTask().execute();
    }

    /**
     * This clears the loaded results and resets the adapter so the search can start again from the beginning.
     *
     * @return always true
     */
    public boolean resetAdapterDetails() {
        // newList is null until the first page arrives, so the clear can throw; the catch keeps
        // the reset from crashing, but the statements after that point are then skipped.
        try {
            skipParam = 0;
            // The rows of a page still being added belong to the old search.
            if (addStringTask != null) {
                addStringTask.cancel(false);
            }
            newList.clear();
            arrayBrowseList.clear();
            mAdapter.notifyDataSetChanged();
            CacheController.trimCache(SearchSelection.this);
        } catch (Exception e) {
            Log.e("Reset Error", "" + e.getMessage());
        }
        return true;
    }


    /**
     * The Idea behind this async task is to add the students one at a time asynchronously
     * <p/>
     * The main part of the list apart from the byte[] image file is set up here
     */
    class AddStringTask extends AsyncTask<Void, Student, Void> {

        List<Student> random;
        /**
         * The page this task adds, copied when the task is made on the UI thread: the next page or
         * a refresh replaces or clears the activity's newList while this loop still reads it.
         */
        final List<ParseObject> newList = new ArrayList<>(SearchSelection.this.newList);

        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... unused) {

            for (int i = 0; i < newList.size(); i++) {

                final Student student = new Student();
                if (newList.size() > 0) {
                    student.setStudentId(newList.get(i).getObjectId());
                    student.setFirstName(newList.get(i).getString("firstName"));
                    student.setLastName(newList.get(i).getString("lastName"));
                    student.setCreatedAt(newList.get(i).getCreatedAt());
                    student.setDateOfBirth(newList.get(i).getDate("dateOfBirth"));
                }

                if (newList.size() > 0) {
                    student.setCountryFrom(newList.get(i).getString("countryFrom"));
                }

                // Check if the profile photo file is present or not
                if (newList.get(i).getParseFile("profilePhoto") != null) {
                    student.setHasProfileImage(true);
                    newList.get(i).getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] data, ParseException e) {

                            if (e == null && data != null) { // Check that data is present
                                try {
                                    student.setByteArray(data);
                                    mAdapter.notifyDataSetChanged();
                                } catch (IllegalArgumentException exception) {
                                } catch (OutOfMemoryError exception) {
                                    System.gc();
                                }
                            }
                        }
                    });

                    // Also keep the profile photo URL
                    student.setProfilePhotoUrl(newList.get(i).getParseFile("profilePhoto").getUrl());

                } else { // No profile photo available, use the placeholder image
                    student.setHasProfileImage(false);
                    // The placeholder is shared by every student without a photo.
                    student.setBitmapProfile(noImage);
                }

                if (newList.get(i).getParseObject("college") != null) {
                    newList.get(i).getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                // The literal text "null" is treated like a missing value, falling
                                // back to the college's "name" field.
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
                // Hands the student to onProgressUpdate on the UI thread, where it is appended to
                // the adapter list.
                publishProgress(student);
            }

            return (null);
        }

        protected void onProgressUpdate(Student... student) {
            if (isCancelled()) {
                return; // a refresh has cleared the list since this row was published
            }
            swipyrefreshlayout.setRefreshing(false);
            arrayBrowseList.add(student[0]); // Add the student to the list backing the adapter
            mAdapter.notifyDataSetChanged();
        }

        protected void onPostExecute(Void unused) {
            swipyrefreshlayout.setRefreshing(false);
            // Re-opens paging once the whole page is in, allowing the next scroll to the end to
            // request more; an empty page ends it.
            profiles_loaded = newList.isEmpty();
        }
    }

}

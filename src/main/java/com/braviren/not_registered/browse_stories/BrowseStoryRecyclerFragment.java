/*
 * Shows a pull-to-refresh list of students, fetched ten at a time by skip offset from the Parse
 * cloud function automaticMatchFeaturedBrowse. Each page reply is copied into an AddStringTask,
 * which turns every ParseObject into a Student on a background thread and hands them one by one to
 * the UI thread. There they are appended to arrayBrowseList, the same list instance the adapter
 * shows. Photos and college names arrive later through Parse callbacks that fill in the
 * already-listed Student and redraw. A top pull resets the offset and the list; reaching the
 * bottom asks for the next page; tapping a row opens ViewStory with that student.
 */
package com.braviren.not_registered.browse_stories;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentalia.braviren.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.braviren.adapters.RecyclerViewAdapter;
import com.braviren.controllers.CacheController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TimeSplitterController;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.student.Student;
import com.braviren.utilities.DividerItemDecoration;
import com.braviren.utilities.RecyclerItemClickListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrowseStoryRecyclerFragment extends Fragment {


    /**
     * Latest page of raw results from the cloud function, replaced by each successful reply and
     * cleared on a top refresh.
     */
    private List<ParseObject> newList;
    /**
     * Passed to the adapter itself in onCreateView, so Students added or changed here show after
     * the next notifyDataSetChanged.
     */
    private CopyOnWriteArrayList<Student> arrayBrowseList = new CopyOnWriteArrayList<Student>();
    RecyclerViewAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    RecyclerView recyclerView;
    SwipyRefreshLayout swipyrefreshlayout;
    /**
     * Direction of the latest pull as text; only the value "top" triggers a reload.
     */
    String refreshProgressDirection;
    private String searchStringResult;
    /**
     * Sent as the "Button" extra to ViewStory on every tap.
     */
    private String fromButton = "notbrowseStoriesButton";
    /**
     * Offset sent as the "skip" parameter: 0 for the first page, then 10, 20 and so on as the
     * bottom is reached.
     */
    private int skipParam = 0;
    /**
     * Set true when a page request starts from scrolling and reset to false as soon as the
     * conversion of the results begins, or when the request fails, so only one page request is
     * issued per reached bottom.
     */
    private boolean flag_loading = false;
    /**
     * Counts top pulls, so a conversion task made before the latest one adds no more of its old
     * page to the cleared list.
     */
    private int refreshCount = 0;
    /**
     * These three are rewritten by the scroll listener on every scroll event.
     */
    int visibleItemCount;
    int totalItemCount;
    int pastVisiblesItems;
    /**
     * Decoded once per created view and shared by every Student whose record has no profile photo.
     */
    Bitmap noImage = null;

    /**
     * Builds the list and its listeners, then asks for the page at the current offset, before the
     * scroll listener is attached.
     */
    @Override
    public View onCreateView (final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_browse_story_recycler, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);

        noImage = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
        noImage = ImageController.resizeToRoundEdgeSquare(noImage, getActivity().getApplicationContext());
        // Create a new instance of LinearLayoutManager
        mLayoutManager = new LinearLayoutManager(getActivity());

        // Set the layout manager to your recyclerview
        recyclerView.setLayoutManager(mLayoutManager);

        // Pass in the data and get back a RecyclerViewAdapter
        mAdapter = new RecyclerViewAdapter(getActivity().getApplicationContext(), arrayBrowseList);

        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Log.e("position",""+position);
                        try {
                            // Any exception in this handler, such as a position with no item, is
                            // logged and no screen opens.
                            final Student s = (Student) mAdapter.getObjectAt(position);


                            final Intent i = new Intent(getActivity().getApplicationContext(), ViewStory.class);
                            i.putExtra("Button", fromButton);
                            i.putExtra("fromHomeScreen", true);
                            try {
                                // A student with no birth date opens without an age.
                                if (s.getDateOfBirth() != null) {
                                    String dateOfBirthStr = TimeSplitterController.generateAge(s.getDateOfBirth().toString());
                                    i.putExtra("dateOfBirthStr", dateOfBirthStr);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The bytes exist only once the background photo download has
                            // finished; a row tapped before that opens with no "bitmapStr" extra.
                            if (s.getByteArray() != null) {
                                Bitmap tempBitmap = ImageController.BitmapCompress(s.getByteArray());
                                if (tempBitmap != null) {
                                    tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, getActivity().getApplicationContext());
                                }else{
                                    tempBitmap = ImageController.resizeToCircle(tempBitmap,getActivity().getApplicationContext());
                                }
                                // The bitmap is turned into a string before it is recycled, so the
                                // extra keeps the image after recycle() frees the pixels.
                                String bitmapStr = ImageController.bitmapToStringOld(tempBitmap ,getActivity().getApplicationContext());
                                i.putExtra("bitmapStr", bitmapStr);
                                tempBitmap.recycle();
                            }
                            // The Student extra and the start are posted 50 ms later on the
                            // Handler of the thread that handled the tap.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    i.putExtra("studentObject", s);
                                    startActivity(i);
                                }
                            }, 50);
                        }catch (Exception e){
                            Log.e("List issue",e.toString());
                        }
                    }
                }));
        swipyrefreshlayout = (SwipyRefreshLayout)rootView.findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setColorSchemeResources(R.color.progresscolorPrimary, R.color.progresscolorPrimaryDark, R.color.progresscolorAccent);
        swipyrefreshlayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshProgressDirection = direction.toString();
                // A bottom pull does nothing here; loading further pages is left to the scroll
                // listener.
                if (refreshProgressDirection.equalsIgnoreCase("top")){
                    // resetAdapterDetails always returns true, so a top pull always requests the
                    // first page again.
                    if (resetAdapterDetails()){
                        callCloudFunctionBrowseStories();
                    }
                }
            }
        });
        callCloudFunctionBrowseStories();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int currentState = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // Load the next page once the last item is visible
                if ( (pastVisiblesItems + visibleItemCount == totalItemCount) && totalItemCount!=0 ) {
                    if(!flag_loading){
                        flag_loading = true;
                        // Advanced before the call so the request already uses the next offset; a
                        // failed request takes it back, so the next scroll asks for that page
                        // again.
                        skipParam = skipParam + 10;
                        // Only a hint to the runtime to collect garbage; the request goes ahead
                        // either way.
                        System.gc();
                        callCloudFunctionBrowseStories();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // While a scroll-started page request is pending, any scroll state change stops
                // the refresh spinner.
                if(flag_loading){
                    swipyrefreshlayout.setRefreshing(false);
                }
                if(currentState == RecyclerView.SCROLL_STATE_SETTLING && newState == RecyclerView.SCROLL_STATE_IDLE){

                }
                currentState = newState;
            }
        });
        return rootView;
    }//End of onCreateView

    /**
     * Each call makes a new task, which snapshots the current newList at that moment.
     */
    public void populateList(){
        new AddStringTask().execute();
    }


    /**
     * Results replace newList wholesale and are converted on a new AddStringTask; an empty result
     * still starts a task, which adds nothing. An error is logged, stops the spinner and lets the
     * failed page be asked for again.
     */
    public void callCloudFunctionBrowseStories(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("skip",skipParam);
        ParseCloud.callFunctionInBackground("automaticMatchFeaturedBrowse", params, new FunctionCallback<List<ParseObject>>() {
            public void done(List<ParseObject> results, com.parse.ParseException e) {
                // A null result with no error changes nothing: no task is started and the spinner
                // is left as it is.
                if (e == null) {
                    if (results != null){
                        newList = results;
                        populateList();
                    }
                } else {
                    Log.e("DataError", e.toString());
                    swipyrefreshlayout.setRefreshing(false);
                    if (flag_loading) {
                        // Example: a request sent at skip 20 that fails puts skipParam back to 10,
                        // so the next bottom reach asks for 20 again.
                        skipParam = skipParam - 10;
                        flag_loading = false;
                    }
                }
            }
        });
    }
    /**
     * Bumps refreshCount first, so even if a later step throws, tasks already running stop adding
     * their old pages; returns true in every case.
     */
    public boolean resetAdapterDetails(){
        refreshCount++;
        try {
            skipParam = 0;
            // If no reply has arrived yet newList is null; the exception is caught and logged,
            // leaving arrayBrowseList uncleared and the adapter and cache untouched.
            newList.clear();
            arrayBrowseList.clear();
            mAdapter.notifyDataSetChanged();
            // Runs after the list is cleared, as part of each top refresh.
            CacheController.trimCache(getActivity());
        }catch (Exception e){
            Log.e("Reset Error",""+e.getMessage());
        }
        return true;
    }
    /**
     * Converts one page into Students, publishing each as soon as it is built; slow parts (photo
     * bytes, college) are started as callbacks that later fill in the same Student object.
     */
    class AddStringTask extends AsyncTask<Void,Student,Void> {
        List<Student> random;
        ProgressDialog pd;
        // The page this task converts, taken on the UI thread when the task is made: a later
        // reply or a refresh replaces or clears the fragment's newList while this loop still runs.
        final List<ParseObject> newList = new ArrayList<ParseObject>(BrowseStoryRecyclerFragment.this.newList);
        final int refresh = refreshCount;

        @Override
        protected void onPreExecute(){
            // Cleared on the UI thread at the start of conversion, not at the end, so scrolling to
            // the bottom again while items are still arriving can start the next page request.
            flag_loading = false;
        }
        @Override
        protected Void doInBackground(Void... unused) {
            for (int i = 0; i < newList.size(); i++) {
                final Student student = new Student();
                if (newList.size() > 0){
                    student.setStudentId(newList.get(i).getObjectId());
                    student.setFirstName(newList.get(i).getString("firstName"));
                    student.setLastName(newList.get(i).getString("lastName"));
                    student.setCreatedAt(newList.get(i).getCreatedAt());
                    student.setDateOfBirth(newList.get(i).getDate("dateOfBirth"));
                }
                if (newList.get(i).getParseFile("profilePhoto") == null) {
                }
                // A photo marks the Student as having an image and starts a download; the bytes
                // land on the Student that may already be shown, and the row redraws then.
                if (newList.get(i).getParseFile("profilePhoto") != null) {
                    student.setHasProfileImage(true);
                    newList.get(i).getParseFile("profilePhoto").getDataInBackground(new GetDataCallback(){

                        @Override
                        public void done(byte[] data, com.parse.ParseException e) {
                            if (e == null){
                                if (data != null){
                                    try {
                                        student.setByteArray(data);
                                        mAdapter.notifyDataSetChanged();
                                    } catch (IllegalArgumentException e2) {
                                    } catch (OutOfMemoryError error) {
                                        System.gc();
                                    }
                                }
                            }
                        }
                    });
                    // The URL is stored too; if reading it throws, the URL is set to null and the
                    // download above still goes on.
                    try {
                        student.setProfilePhotoUrl(newList.get(i).getParseFile("profilePhoto").getUrl());
                    }catch (Exception e){
                        student.setProfilePhotoUrl(null);
                    }
                }else{
                    // Records without a photo get the shared placeholder bitmap straight away.
                    student.setHasProfileImage(false);
                    student.setBitmapProfile(noImage);
                }
                if (newList.size() > 0) {
                    student.setCountryFrom(newList.get(i).getString("countryFrom"));
                }
                // The college pointer is fetched only when needed; the callback prefers
                // studentsName, and falls back to name when studentsName is null or the literal
                // text "null".
                if (newList.size() > 0 && newList.get(i).getParseObject("college") != null) {
                    newList.get(i).getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, com.parse.ParseException e) {
                            if (e == null) {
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

                if (newList.size() > 0) {
                    // Stored as epoch milliseconds, with 0 standing for a missing featured date.
                    if (newList.get(i).getDate("featuredDate") != null){
                        student.setFeaturedDateLong(newList.get(i).getDate("featuredDate").getTime());
                    }else{
                        student.setFeaturedDateLong(0);
                    }
                    student.setFeaturedRating(newList.get(i).getInt("featuredRating"));
                }
                // Each Student is published before the 100 ms pause, so a 10-record page appears
                // over about one second or more.
                publishProgress(student);
                SystemClock.sleep(100);
            }
            return(null);
        }

        @Override
        protected void onProgressUpdate(Student... student) {
            // Example: a task made when refreshCount was 2 drops every remaining Student once a
            // top pull has raised refreshCount to 3.
            if (refresh != refreshCount) {
                return;
            }
            // The spinner stops as soon as the first Student of this page is shown.
            swipyrefreshlayout.setRefreshing(false);
            arrayBrowseList.add(student[0]);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Also reached for an empty page, where no progress update ran to stop the spinner.
            swipyrefreshlayout.setRefreshing(false);
        }
    }
}

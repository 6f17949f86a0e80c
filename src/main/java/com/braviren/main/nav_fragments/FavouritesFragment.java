/*
 * Shows the current user's favourite students in a RecyclerView and opens a story screen for the
 * tapped student. grabFavourites queries the user's "favourites_relationship" relation. A
 * non-empty result is fetched in full by fetchAllAndDisplay and is also written into the user's
 * "favourites" id array by updateBaseFavourites. AddStringTask turns each fetched user into a
 * Student on a background thread and passes them one at a time to the UI thread, which appends
 * them to arrayFavouritesList behind mAdapter. Profile photos and college names arrive later
 * through their own callbacks and refresh the list again. onResume reloads everything when the id
 * array has become smaller than the count last read from the relation.
 */
package com.braviren.main.nav_fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.braviren.adapters.RecyclerViewAdapter;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.TimeSplitterController;
import com.braviren.controllers.WriteStoryActivityOpenController;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.student.Student;
import com.braviren.utilities.DividerItemDecoration;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.RecyclerItemClickListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class FavouritesFragment extends Fragment {

    RecyclerView recyclerView;
    RecyclerViewAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    /**
     * Scroll-position figures, refreshed by the scroll listener on every scroll event.
     */
    int pastVisiblesItems;
    int visibleItemCount;
    int totalItemCount;
    /**
     * Visible until the first Student reaches onProgressUpdate, or until the query fails or
     * returns nothing.
     */
    private ProgressBar progressBarFavourites;


    private View myView;
    private Context mContext;
    /**
     * Users returned by the latest fetchAllInBackground. It is set to null when a fetch starts and
     * is read by AddStringTask.
     */
    private List<ParseObject> newList;
    /**
     * Backing list for mAdapter. Students are appended in onProgressUpdate, and the list is
     * cleared only by onResume's reload.
     */
    private List<Student> arrayFavouritesList = new ArrayList<Student>();
    private ImageView noFavouritesImage;
    /**
     * Placeholder avatar, decoded and given rounded edges once in onCreateView, then used for
     * every student without a profile photo.
     */
    Bitmap noImage = null;
    Tracker mTracker;

    /**
     * Captured when the fragment object is constructed, so a later change of current user is not
     * seen through this field.
     */
    private ParseUser user = ParseUser.getCurrentUser();
    /**
     * Snapshot of the user's "favourites" id array, read in updateBaseFavourites and in onResume.
     */
    private List<String> favourite;
    /**
     * Pointers holding only user ids, built by populateList(List); entries remain until onResume
     * clears the list.
     */
    private List<ParseObject> tempList = new ArrayList();
    private List<ParseObject> UserProfileFavourites = new ArrayList<ParseObject>();
    /**
     * Size of the relation result from the last successful grabFavourites; onResume compares the
     * id array's size with it.
     */
    private int originalCount;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_favourites, container, false);
        myView = view;
        mContext = myView.getContext();

        // Relies on the host activity having a framework action bar; the mode, green background
        // and icon are set on it.
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ActionBar bar = getActivity().getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#009945")));
        bar.setIcon(R.drawable.titlebar_favourite_click);

        recyclerView = (RecyclerView) myView.findViewById(R.id.recyclerViewFavouriteFragment);
        noImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.no_image);
        noImage = ImageController.resizeToRoundEdgeSquare(noImage, getActivity().getApplicationContext());


        mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter wraps arrayFavouritesList itself, so rows appear by adding to that list and
        // then calling notifyDataSetChanged.
        mAdapter = new RecyclerViewAdapter(mContext, arrayFavouritesList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        progressBarFavourites = (ProgressBar) myView.findViewById(R.id.progressBarFavourites);
        noFavouritesImage = (ImageView) myView.findViewById(R.id.noFavouritesImage);


        // Obtain the shared Tracker instance.
        ParseApplication application = (ParseApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Starts the asynchronous load; the listeners attached below do not wait for its results.
        grabFavourites();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter's object at the tapped position is cast to Student.
                Student s = (Student) mAdapter.getObjectAt(position);
                Intent i = new Intent(mContext, ViewStory.class);
                i.putExtra("Button", "notbrowseStoriesButton");
                String dateOfBirthStr = "";
                try {
                    // The age text stays "" when the student has no date of birth or when
                    // generateAge throws, because both cases end in the catch.
                    dateOfBirthStr = TimeSplitterController.generateAge(s.getDateOfBirth().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Loaded photo bytes are decoded, cut to a circle and sent to the story screen as
                // a string extra; a student whose bytes have not arrived sends no "bitmapStr".
                if (s.getByteArray() != null) {
                    Bitmap tempBitmap = ImageController.BitmapCompress(s.getByteArray());
                    if (tempBitmap != null) {
                        tempBitmap = ImageController.resizeToHighResolutionCircle(tempBitmap, mContext);

                    } else {
                        tempBitmap = ImageController.resizeToCircle(tempBitmap, mContext);

                    }
                    String bitmapStr = ImageController.bitmapToStringOld(tempBitmap, mContext);

                    i.putExtra("bitmapStr", bitmapStr);
                    // The bitmap is recycled once converted, since only its string form leaves
                    // this method.
                    tempBitmap.recycle();
                }
                i.putExtra("dateOfBirthStr", dateOfBirthStr);
                // Putting an object into an Intent requires Student to be Serializable or
                // Parcelable.
                i.putExtra("studentObject", s);
                startActivity(i);
            }
        }));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int currentState = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                if ((pastVisiblesItems + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                    //VERY END OF LIST
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (currentState == recyclerView.SCROLL_STATE_SETTLING && newState == recyclerView.SCROLL_STATE_IDLE) {
                }
                currentState = newState;
            }
        });

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.write_story_icon_only, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.write_story_icon:
                WriteStoryActivityOpenController.moveToWriteStory(mContext);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void grabFavourites() {

        ParseRelation<ParseObject> queryFavourite = user.getRelation("favourites_relationship");


        queryFavourite.getQuery().findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> userProfileFavourites, com.parse.ParseException e) {
                if (e == null) {
                    originalCount = userProfileFavourites.size();
                    UserProfileFavourites = userProfileFavourites;

                    // An empty relation shows the no-favourites image and hides both the list and
                    // the spinner.
                    if (userProfileFavourites.size() != 0 && userProfileFavourites !=null) {
                        // Both calls get the same list: the first fetches full user rows for
                        // display, the second rewrites the id array from it.
                        fetchAllAndDisplay(userProfileFavourites);
                        updateBaseFavourites(userProfileFavourites);
                    } else {
                        noFavouritesImage.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        progressBarFavourites.setVisibility(View.GONE);
                    }
                } else {
                    // A query error shows the same empty state as having no favourites.
                    Log.e("ERROR", e.toString());
                    noFavouritesImage.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    progressBarFavourites.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateBaseFavourites(List<ParseObject> updateBaseFavourites) {
        favourite = (List<String>) user.get("favourites");
        List<String> objectIds = new ArrayList<String>();

        // The array is removed and rebuilt in relation order, so it ends up mirroring the
        // relation. For example, a relation holding users A and B yields ["A","B"], whatever the
        // array held before.
        ParseUser.getCurrentUser().remove("favourites");

        for (int i = 0; i < updateBaseFavourites.size(); i++) {
            objectIds.add(updateBaseFavourites.get(i).getObjectId());
            ParseUser.getCurrentUser().add("favourites", updateBaseFavourites.get(i).getObjectId());
            // A background save is started after each id is added.
            ParseUser.getCurrentUser().saveInBackground();
        }
    }

    public void populateList(List<String> fav) {
        for (int i = 0; i < fav.size(); i++) {
            // Creates a pointer from the id alone; fetchAllAndDisplay loads the full rows.
            ParseObject po = ParseObject.createWithoutData("_User", fav.get(i));
            tempList.add(po);

        }
        fetchAllAndDisplay(tempList);
    }

    public void fetchAllAndDisplay(List<ParseObject> list) {
        // AddStringTask reads newList, so the task is started only after the fetch has set it.
        newList = null;

        ParseObject.fetchAllInBackground(list, new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, com.parse.ParseException e) {

                // On a fetch error nothing is displayed.
                if (e == null) {
                    newList = objects;

                    displayData();
                }
            }
        });
    }

    private void displayData() {
        // Each call starts a new task, and that task reads the shared newList when it runs.
        new AddStringTask().execute();
    }


    /**
     * Builds Student objects off the UI thread and publishes each one as soon as it is filled;
     * only onProgressUpdate touches the list shown on screen.
     */
    class AddStringTask extends AsyncTask<Void, Student, Void> {
        List<Student> random;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... unused) {
            // One Student is built for each fetched user and published right after it is filled.
            for (int i = 0; i < newList.size(); i++) {
                final Student student = new Student();
                if (newList.size() > 0) {
                    student.setStudentId(newList.get(i).getObjectId());
                    student.setFirstName(newList.get(i).getString("firstName"));
                    student.setLastName(newList.get(i).getString("lastName"));
                    student.setCreatedAt(newList.get(i).getCreatedAt());
                    student.setDateOfBirth(newList.get(i).getDate("dateOfBirth"));
                    student.setEmail(newList.get(i).getString("email"));


                    if (newList.get(i).getParseFile("profilePhoto") == null) {

                    }

                    // Photo bytes load in a separate callback. The Student has usually been
                    // published by then, so notifyDataSetChanged redraws its row when the bytes
                    // arrive, while the photo URL is stored straight away.
                    if (newList.get(i).getParseFile("profilePhoto") != null) {
                        student.setHasProfileImage(true);

                        newList.get(i).getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {
                            public void done(byte[] data, com.parse.ParseException dataException) {
                                if (dataException == null && data != null) {
                                    try {
                                        student.setByteArray(data);

                                        mAdapter.notifyDataSetChanged();

                                    } catch (IllegalArgumentException ex) {

                                    } catch (OutOfMemoryError ex) {
                                        // An out-of-memory error while storing the bytes triggers
                                        // a garbage-collection request, and the image is dropped.
                                        System.gc();
                                    }

                                }
                            }
                        });

                        student.setProfilePhotoUrl(newList.get(i).getParseFile("profilePhoto").getUrl());
                    } else {
                        student.setHasProfileImage(false);
                        // Students without a photo share the single placeholder bitmap.
                        student.setBitmapProfile(noImage);
                    }

                    if (newList.size() > 0) {
                        student.setCountryFrom(newList.get(i).getString("countryFrom"));
                    }


                    // The college is fetched lazily. studentsName is used unless it is null or the
                    // literal text "null", in which case the formal name is used; for example,
                    // "null" falls back to name.
                    if (newList.get(i).getParseObject("college") != null) {

                        newList.get(i).getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject collegeObj, com.parse.ParseException error) {

                                if (error == null) {
                                    if(collegeObj.getString("studentsName") != null && !collegeObj.getString("studentsName").contentEquals("null")) {
                                        student.setCollegeName(collegeObj.getString("studentsName"));
                                    } else {
                                        student.setCollegeName(collegeObj.getString("name"));
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                    }

                if (newList.get(i).getDate("featuredDate") != null) {
                    // The featured date is stored in epoch milliseconds, and as 0 when the date is
                    // absent.
                    student.setFeaturedDateLong(newList.get(i).getDate("featuredDate").getTime());
                } else {
                    student.setFeaturedDateLong(0);
                }

                student.setFeaturedRating(newList.get(i).getInt("featuredRating"));
            }

            publishProgress(student);
        }

        return null;
    }

    /**
     * Runs on the UI thread once for each published Student: it hides the spinner, appends the
     * student and redraws the list.
     */
    protected void onProgressUpdate(Student... student) {
        progressBarFavourites.setVisibility(View.GONE);

        arrayFavouritesList.add(student[0]);
        mAdapter.notifyDataSetChanged();

}

protected void onPostExecute(Void unused)

{

}
}

    public void startDialog(String message){
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the "favourites" array from the captured user object, without asking the server.
        favourite = (List<String>) user.get("favourites");

        if (favourite != null) {
            int newCount = favourite.size();

            //checking for new developments and clearing the list, getting new stuff, and repainting
            if (newCount < originalCount) {
                // Both lists are cleared so the reload does not append to old rows. For example,
                // with originalCount 5, an array of 4 triggers a reload, while 5 or more triggers
                // nothing.
                tempList.clear();
                arrayFavouritesList.clear();
                grabFavourites();
                // Redraws the now-empty list at once; the new rows arrive later through
                // grabFavourites.
                mAdapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends an analytics screen-view hit each time the fragment starts.
        mTracker.setScreenName("Favourites List (Logged In) -Android");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}

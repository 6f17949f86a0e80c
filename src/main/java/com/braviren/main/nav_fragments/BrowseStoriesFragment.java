/*
 * Shows a paged, filterable list of students fetched through Parse, and opens a student's story
 * when a row is tapped. A spinner in the activity's toolbar picks the filter. loadList resets the
 * paging state and calls the matching request method. Each method sends an analytics event, passes
 * the current skip offset, stores any result in newList and calls populateList. populateList
 * starts an AddStringTask that turns each ParseObject into a Student in the background and appends
 * it to arrayBrowseList, the list the adapter draws from. Scrolling to the last row adds 10 to
 * skipParam and repeats the current filter's request, while a pull from the top reloads the
 * current filter from offset zero.
 */
package com.braviren.main.nav_fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.braviren.adapters.RecyclerViewAdapterBrowse;
import com.braviren.controllers.CacheController;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.GeoLocationController;
import com.braviren.controllers.ImageController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.registered_user.SearchSelection;
import com.braviren.main.registered_user.notifications_stack.NotificationActivity;
import com.braviren.main.registered_user.profile.SmartYourProfileActivity;
import com.braviren.main.registered_user.settings.SettingsActivity;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.student.Student;
import com.braviren.utilities.DividerItemDecoration;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Paging state (skipParam, flag_loading, positionOfSpinner) lives on the fragment. The scroll
 * listener, the refresh listener, the spinner listener and the request callbacks all read and
 * change the same values.
 */
@SuppressLint("NewApi")
public class BrowseStoriesFragment extends Fragment {

    RecyclerView recyclerView;
    Spinner mNavigationSpinner;
    LinearLayoutManager mLayoutManager;
    RecyclerViewAdapterBrowse mAdapter;
    Toolbar toolbar;
    SwipyRefreshLayout swipyrefreshlayout;
    /**
     * Written by the scroll listener on each scroll event and read only there: the layout
     * manager's child count, total item count and first visible position.
     */
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Holds the string form of the last swipe-refresh direction, which the refresh listener
     * compares with top.
     */
    String refreshProgressDirection;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private View myView;
    /**
     * The same list object is passed to the adapter. It is appended in onProgressUpdate and
     * cleared in resetAdapterDetails, both on the UI thread, so the adapter sees those changes
     * once notifyDataSetChanged is called.
     */
    private CopyOnWriteArrayList<Student> arrayBrowseList = new CopyOnWriteArrayList<Student>();
    /**
     * Stays false until loadList has run once; loadList uses it to skip the first position-0
     * selection.
     */
    private boolean itemSelected = false;
    /**
     * Offset sent as skip with each paged request. It is 0 after every reset and grows by 10 per
     * page, so the third page of a filter is requested with skip 20.
     */
    private int skipParam = 0;
    /**
     * True from the moment the scroll listener asks for another page until the next AddStringTask
     * starts building rows. It keeps repeated bottom-of-list scroll events from sending more
     * requests.
     */
    private boolean flag_loading = false;
    /**
     * Latest page of results from a cloud call or the favourites query. populateList hands it to a
     * new AddStringTask, which captures it in onPreExecute.
     */
    private List<ParseObject> newList;
    /**
     * Bitmap given to every Student whose row has no profile photo.
     */
    Bitmap noImage = null;
    private GeoLocationController gps;
    /**
     * Static so the static basicMessageDialog can reach it. It holds the view from the most recent
     * onCreateView.
     */
    private static TextView no_result_textView;
    SearchView searchView;
    /**
     * Spinner position of the current filter, set by loadList. The scroll listener reads it to
     * choose which request fetches the next page. It starts at 0, which matches the default list
     * loaded in onCreateView.
     */
    private int positionOfSpinner;

    //analytics
    Tracker mTracker;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BrowseStoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        myView = view;

        // Taken from the inflated view and kept for the adapter, dialogs, GPS controller and cache
        // trimming that run later in callbacks.
        mContext = myView.getContext();
        recyclerView = (RecyclerView) myView.findViewById(R.id.recyclerViewBrowseFragment);

        noImage = ImageController.resizeToRoundEdgeSquare(noImage, mContext);

        /**
         * List View Setup Start
         */
        mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter receives arrayBrowseList itself, not a copy. Rows appended by AddStringTask
        // and clears done by resetAdapterDetails reach the screen through notifyDataSetChanged.
        mAdapter = new RecyclerViewAdapterBrowse(mContext, arrayBrowseList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL_LIST));


        /**
         * Analytics
         */
        ParseApplication application = (ParseApplication) getActivity().getApplication();
        // The cast requires the activity's application object to be a ParseApplication. Every
        // request method and onStart send through this tracker, so it must be set before
        // callCloudFunction runs below.
        mTracker = application.getDefaultTracker();

        //
        // Spinner Drop down elements
        //
        String[] array = new String[]{"All", "Featured", "Favourites", "Age", "Nationality", "Study Dates", "Your College", "Location"};
        // Creating adapter for spinner
        ArrayAdapter<String> list = new ArrayAdapter<String>(mContext, R.layout.delete_this, array) {
            // Rows of the open dropdown get the fixed colour parsed from the string, and getView
            // below colours the closed spinner's label white. Both depend on the row layout
            // containing a dropdown_text view.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Builds the row through the base getView rather than getDropDownView, so the open
                // and closed states share one layout and differ only in text colour.
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(R.id.dropdown_text);
                text.setTextColor(Color.parseColor("#1f1f1f"));
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(R.id.dropdown_text);
                text.setTextColor(Color.WHITE);
                return view;
            }
        };
        list.setDropDownViewResource(R.layout.delete_this);


        // The toolbar and spinner are looked up in the activity's layout, not in this fragment's
        // view. The activity must already hold a browse_spinner view, or the calls on
        // mNavigationSpinner below throw.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mNavigationSpinner = (Spinner) getActivity().findViewById(R.id.browse_spinner);
        // Spinner positions map to loadList's cases in array order: 0 All, 1 Featured, 2
        // Favourites, 3 Age, 4 Nationality, 5 Study Dates, 6 Your College, 7 Location.
        mNavigationSpinner.setAdapter(list);
        mNavigationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Every selection, including the first position-0 one, goes through loadList,
                // which decides whether a reload is needed.
                loadList(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        swipyrefreshlayout = (SwipyRefreshLayout) myView.findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setColorSchemeResources(R.color.progresscolorPrimary,
                R.color.progresscolorPrimaryDark,
                R.color.progresscolorAccent);
        swipyrefreshlayout.setOnRefreshListener(
                new SwipyRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh(SwipyRefreshLayoutDirection direction) {


                        // The direction's string form is compared without regard to case, so only
                        // a pull at the top reloads. A pull in any other direction does nothing in
                        // this listener.
                        refreshProgressDirection = direction.toString();

                        if (refreshProgressDirection.equalsIgnoreCase("top")) {
                            // Reloading goes through loadList with the current position. The list
                            // is cleared and the offset goes back to 0 before the first page is
                            // requested again.
                            loadList(mNavigationSpinner.getSelectedItemPosition());
                        }


                    }
                });


        // The typeface applies to the message that basicMessageDialog later writes into this view.
        no_result_textView = (TextView) myView.findViewById(R.id.no_result_textView);
        no_result_textView.setTypeface(TypeFaceController.titleFace(getActivity()));

        /**
         * Load list by default
         */
        callCloudFunction();

        /**
         * Item click handler for list view
         */
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext,
                new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        //view is what you clicked, position indicates which was clicked

                        try {
                            // Any exception thrown while resolving the row or starting ViewStory
                            // is swallowed, so a failed tap simply opens nothing.
                            Student s = mAdapter.getObjectAt(position);

                            Intent i = new Intent(mContext, ViewStory.class);
                            i.putExtra("Button", "notbrowseStoriesButton");
                            i.putExtra("studentObject", s);
                            startActivity(i);

                        } catch (Exception e) {
                        }

                    }
                }));


        /**
         * Recycler view scroll listener
         */

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Holds the previous scroll state between onScrollStateChanged calls.
            int currentState = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {


                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();

                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // The last row is on screen when first visible position plus visible count equals
                // the item count. For example, first visible 5 with 5 rows shown and 10 items
                // gives 5 + 5 == 10, which requests the next page. The non-zero check keeps an
                // empty list from triggering a request.
                if ((pastVisiblesItems + visibleItemCount) == totalItemCount)
                    if (totalItemCount != 0) {
                        // Repeated scroll events at the bottom arrive before the next page comes
                        // back. This guard sends only one request per offset until AddStringTask
                        // clears the flag.
                        if (!flag_loading) {

                            flag_loading = true;

                            //set the next skip
                            skipParam = skipParam + 10;


                            System.gc();


                            // Each case repeats the filter chosen in loadList with the new offset.
                            // Position 2 has no case, so the favourites list is never extended by
                            // scrolling.
                            switch (positionOfSpinner) {
                                case 0:
                                    callCloudFunction();
                                    break;
                                case 1:
                                    callCloudFeatured();
                                    break;
                                case 3:
                                    callCloudAge();
                                    break;
                                case 4:
                                    callCloudNationalityMatch();
                                    break;
                                case 5:
                                    callCloudStudyDates();
                                    break;
                                case 6:
                                    callCloudCollegeProfile();
                                    break;
                                case 7:
                                    callCloudNearMe();
                                    break;
                            }


                        }


                    }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // While another page is being requested, any change of scroll state hides the
                // swipe indicator.
                if (flag_loading == true) {
                    swipyrefreshlayout.setRefreshing(false);
                }

                if (currentState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                        && newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                }
                // Saved so the next call can compare the old state with the new one.
                currentState = newState;
            }
        });

        setHasOptionsMenu(true);

        return view;
    }


    /**
     * The spinner belongs to the activity's toolbar, so it is shown again whenever this fragment
     * becomes visible. The null check covers calls made before onCreateView has looked the spinner
     * up.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mNavigationSpinner != null) {
            mNavigationSpinner.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Called because onCreateView calls setHasOptionsMenu(true). The search item's action view
     * must be a support SearchView for the cast below to succeed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.browse_story_fragment, menu);

        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query opens SearchSelection with the text under searchString. This
                // fragment's own list is not filtered by the query.
                Intent i = new Intent(getActivity().getApplicationContext(), SearchSelection.class);
                i.putExtra("searchString", query);
                startActivity(i);


                Log.e("queryText", query);
                // Returning false lets the SearchView also carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("queryText", newText);
                // Text changes are only logged. Returning false leaves any further handling to the
                // SearchView.
                return false;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, profile and notifications each open their activity and return true as handled.
        // Any other id is passed to the superclass.
        switch (item.getItemId()) {

            case R.id.settings:
                Intent i = new Intent(getActivity().getApplicationContext(), SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.profile:
                Intent yourProfileIntent = new Intent(getActivity().getApplicationContext(), SmartYourProfileActivity.class);
                startActivity(yourProfileIntent);
                break;

            case R.id.notifications:
                Intent notificationsIntent = new Intent(getActivity().getApplicationContext(), NotificationActivity.class);
                startActivity(notificationsIntent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Set list
     */
    public void populateList() {

        // The indicator stays on until AddStringTask publishes its first row or finishes, so an
        // empty page also turns it off. A new task is made on each call because an AsyncTask
        // instance can execute only once.
        swipyrefreshlayout.setRefreshing(true);

        //call async task here
        new AddStringTask().execute();
    }


    /**
     * Default matcher: Automatic, All and Featured
     */
    private void callCloudFunction() {

        /**
         * Analytics
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Browse All Students (Logged In) -Android")
                .setLabel("Browse All Students")
                .build());

        // Hidden before every request so a message left by an earlier filter does not stay over
        // the new list.
        no_result_textView.setVisibility(View.GONE);

        final HashMap<String, Object> params = new HashMap<String, Object>();

        // skip is the offset into the server's matches: 0 for a fresh list, then 10, 20 and so on
        // as the scroll listener pages on.
        params.put("skip", skipParam);
        ParseCloud.callFunctionInBackground("automaticMatchFeaturedBrowse", params, new FunctionCallback<List<ParseObject>>() {

            @Override
            public void done(List<ParseObject> results, ParseException e) {
                // Only a non-null result list is used; errors are not logged here. An empty but
                // non-null page still goes through populateList, which clears flag_loading and the
                // refresh indicator.
                if (results != null) {
                    newList = results;
                    populateList();
                }
            }
        });

    }

    /**
     * Featured clients only: Featured Only
     */
    private void callCloudFeatured() {

        /**
         * Analytics
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Browse Featured Students (Logged In) -Android")
                .setLabel("Browse Featured Students")
                .build());

        no_result_textView.setVisibility(View.GONE);


        final HashMap<String, Object> params = new HashMap<String, Object>();
        // The featured-only request pages with the same skip offset as the default list.
        params.put("skip", skipParam);
        ParseCloud.callFunctionInBackground("automaticMatchFeaturedOnly", params, new FunctionCallback<List<ParseObject>>() {

            @Override
            public void done(List<ParseObject> results, ParseException e) {
                // result is the list of students
                if (results != null) {
                    newList = results;
                    populateList();
                }

            }
        });
    }


    /**
     * Match by age
     */
    private void callCloudAge() {

        /**
         * Analytics
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Browse Students Age Filter (Logged In) -Android")
                .setLabel("Browse Students Age Filter")
                .build());


        no_result_textView.setVisibility(View.GONE);

        // The age filter sends the current user's date of birth together with the offset.
        ParseUser user = ParseUser.getCurrentUser();

        final HashMap<String, Object> params = new HashMap<String, Object>();


        try {
            // If the user has no dateOfBirth, getDate returns null and toString throws. The catch
            // below then shows the same invalid-birthday dialog as this branch.
            if(user.getDate("dateOfBirth").toString() == null){
                //popup to say can't get birthday
                basicMessageDialog(mContext, "Invalid birthday", "Please select a valid birthday in your profile", "You don't have a valid birthday! You can change that in your profile");
            }else{
                /**
                 * If valid birthday
                 */

                params.put("skip", skipParam);
                params.put("dob", user.getDate("dateOfBirth"));

                ParseCloud.callFunctionInBackground("ageMatchFeatured", params, new FunctionCallback<List<ParseObject>>() {

                    @Override
                    public void done(List<ParseObject> results, ParseException e) {
                        // Errors are only logged. No dialog is shown and the refresh indicator is
                        // left as it is.
                        if (e == null) {

                            // An empty page counts as no match only while the list is still empty.
                            // For example, a page of 0 rows after 10 shown rows goes through
                            // populateList and simply adds nothing.
                            if (results.size() == 0 && mAdapter.getItemCount() == 0) {
                                //popup to say can't get birthday
                                basicMessageDialog(mContext, "Invalid birthday", "Please select a valid birthday in your profile", "You don't have a valid birthday! You can change that in your profile");

                            } else {
                                newList = results;
                                populateList();
                            }
                        } else {
                            Log.e("Error - ", "" + e.getMessage());
                        }
                    }
                });

            }


        }catch(Exception e){
            //popup to say can't get birthday
            basicMessageDialog(mContext, "Invalid birthday", "Please select a valid birthday in your profile", "You don't have a valid birthday! You can change that in your profile");
        }



    }




    /**
     * Match by nationality
     */
    public void callCloudNationalityMatch() {


        /**
         * Analytics
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Browse Students Nationality Filter (Logged In) -Android")
                .setLabel("Browse Students Nationality Filter")
                .build());


        no_result_textView.setVisibility(View.GONE);

        ParseUser user = ParseUser.getCurrentUser();

        final HashMap<String, Object> params = new HashMap<String, Object>();

        // Students are matched on the current user's countryFrom value. Parse's getString gives
        // null when the field is missing.
        params.put("countryFrom", user.getString("countryFrom"));
        params.put("skip", skipParam);
        ParseCloud.callFunctionInBackground("nationalityMatchFeatured", params, new FunctionCallback<List<ParseObject>>() {

            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {

                    // Follows the same empty-page rule as the age filter, but uses
                    // PopUpDialogController's dialog instead of basicMessageDialog, so
                    // no_result_textView is not filled in.
                    if (results.size() == 0 && mAdapter.getItemCount() == 0) {
                        PopUpDialogController.basicMessageDialog(mContext, "No data found", "Try different option");
                    } else {
                        newList = results;
                        populateList();
                    }
                } else {
                    Log.e("Error - ", "" + e.getMessage());
                }

            }

        });
    }


    /**
     * Study Dates Match
     */
    public void callCloudStudyDates() {

        /**
         * Analytics
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Browse Students Study Dates Filter (Logged In) -Android")
                .setLabel("Browse Students Study Dates Filter")
                .build());


        no_result_textView.setVisibility(View.GONE);


        final HashMap<String, Object> params = new HashMap<String, Object>();

        // Only the username and offset are sent, so no study dates are read on the client.
        params.put("username", ParseUser.getCurrentUser().getUsername());
        params.put("skip", skipParam);

        ParseCloud.callFunctionInBackground("currentlyStudyingMatch", params, new FunctionCallback<List<ParseObject>>() {

            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {

                    if (results.size() == 0 && mAdapter.getItemCount() == 0) {
                        PopUpDialogController.basicMessageDialog(mContext, "No data found", "Try different option");
                    } else {
                        newList = results;
                        populateList();
                    }

                } else {
                    Log.e("Error - ", "" + e.getMessage());
                }
            }
        });
    }


    /**
     * Match by Favourites
     */
    public void callCloudFavourites() {

        /**
         * Analytics
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Browse Students Study Dates Filter (Logged In) -Android")
                .setLabel("Browse Students Favourites Filter")
                .build());


        // Favourites come from the current user's favourites_relationship relation. It is queried
        // directly rather than through a cloud function, and without a skip offset.
        ParseRelation<ParseObject> queryFavourite = ParseUser.getCurrentUser().getRelation("favourites_relationship");

        // Unlike the other filters, this one does not hide no_result_textView before querying.
        queryFavourite.getQuery().findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {

                    // Applies the same rule as the other filters: the no-data dialog appears only
                    // when both the result and the list are empty.
                    if (results.size() == 0 && mAdapter.getItemCount() == 0) {
                        PopUpDialogController.basicMessageDialog(mContext, "No data found", "Try different option");
                    } else {
                        newList = results;
                        populateList();
                    }

                } else {
                    Log.e("Error - ", "" + e.getMessage());
                }

            }

        });

    }


    /**
     * Match by college profile
     */
    public void callCloudCollegeProfile() {

        /**
         * Analytics
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Browse Students College Filter (Logged In) -Android")
                .setLabel("Browse Students College Filter")
                .build());


        no_result_textView.setVisibility(View.GONE);

        // ParseUser extends ParseObject, so the college pointer is read straight from the current
        // user.
        ParseObject user = ParseUser.getCurrentUser();


        // The college is fetched first and its objectId is sent as college. If that fetch fails,
        // nothing more happens and no request is made.
        if (user.getParseObject("college") != null) {
            user.getParseObject("college").fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("skip", skipParam);
                        params.put("username", ParseUser.getCurrentUser().getUsername()); //current user username
                        params.put("college", object.getObjectId()); //users college

                        ParseCloud.callFunctionInBackground("collegeMatchFeatured", params, new FunctionCallback<List<ParseObject>>() {

                            @Override
                            public void done(List<ParseObject> results, ParseException e) {

                                if (e == null) {

                                    if (results.size() == 0 && mAdapter.getItemCount() == 0) {
                                        PopUpDialogController.basicMessageDialog(mContext, "No data found", "Try different option");
                                    } else {
                                        newList = results;
                                        populateList();
                                    }

                                } else {
                                    Log.e("Error - ", "" + e.getMessage());
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Without a college, the dialog explains the cause and the list is hidden. loadList
            // makes the list visible again on the next selection.
            basicMessageDialog(mContext, "College not found", "Please select a college in your profile", "You don't have a college of your interest in yet! You can change that in your profile");
            recyclerView.setVisibility(View.GONE);
        }
    }


    /**
     * Match by location
     */
    public void callCloudNearMe() {

        /**
         * Analytics
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Browse Students Near Me Filter (Logged In) -Android")
                .setLabel("Browse Students Near Me Filter")
                .build());


        no_result_textView.setVisibility(View.GONE);

        //create class object
        gps = new GeoLocationController(mContext);

        // check if GPS enabled
        if (gps.canGetLocation()) {
            // Coordinates are read only when canGetLocation reports a source, and are sent with
            // the username and offset.
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();

            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("longitude", longitude);
            params.put("latitude", latitude);
            params.put("username", ParseUser.getCurrentUser().getUsername());
            params.put("skip", skipParam);

            ParseCloud.callFunctionInBackground("nearMeMatchFeatured", params, new FunctionCallback<List<ParseObject>>() {
                @Override
                public void done(List<ParseObject> parseObjectList, ParseException e) {
                    if (e == null) {
                        // Uses the same empty-page rule as the other server-side filters.
                        if (parseObjectList.size() == 0 && mAdapter.getItemCount() == 0) {
                            PopUpDialogController.basicMessageDialog(mContext, "No data found", "Try different option");
                        } else {
                            newList = parseObjectList;
                            populateList();
                        }

                    } else {
                        Log.e("Error - ", "" + e.getMessage());
                    }
                }
            });


        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            basicMessageDialog(mContext, "Location not found", "Please turn on the gps!", "Location is turned off, to access this feature please enable it!");
            // The list stays hidden until loadList runs again, for example on a new selection or a
            // pull from the top.
            recyclerView.setVisibility(View.GONE);
        }


    }


    /**
     * Dialog message; on OK the no-result text is shown
     *
     * @param context
     * @param title
     */
    public static void basicMessageDialog(Context context, String title, String message, final String noResultMessage) {
        // Static so it can be called with any context. Its OK button writes to the static
        // no_result_textView, so onCreateView must have run first.
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(context);
        qustomDialogBuilder.setTitle(title);
        qustomDialogBuilder.setDividerColor(ColorController.bright_green);
        qustomDialogBuilder.setMessage(message);
        qustomDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text shown over the list comes from noResultMessage, which is separate from
                // the dialog's own message.
                no_result_textView.setVisibility(View.VISIBLE);
                no_result_textView.setText(noResultMessage);
            }
        });
        qustomDialogBuilder.create().show();

    }


    /**
     * Talk to user
     */
    public void startDialog(String message) {
        // Each call makes a new dialog and replaces the reference held in mProgressDialog.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(message);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.show();
    }

    /**
     * Load list
     */
    public void loadList(int pos) {

        // Stored before any request so that the scroll listener pages with this filter from now
        // on.
        positionOfSpinner = pos;


        // Position 0 reloads only after a first selection has been seen. The initial position-0
        // selection therefore does not repeat the request that onCreateView already made.
        if (itemSelected == true && pos == 0) {
            // resetAdapterDetails returns true in every case, so each branch sends its request
            // right after the reset.
            if (resetAdapterDetails()) {  //this should only query automatic when it is selected
                recyclerView.setVisibility(View.VISIBLE);
                callCloudFunction();
            }
        }

        // The positions are tested with separate ifs, but a given pos matches at most one of them.
        if (pos == 1) {
            if (resetAdapterDetails()) {
                recyclerView.setVisibility(View.VISIBLE);
                callCloudFeatured();
            }
        }

        if (pos == 2) {
            if (resetAdapterDetails()) {
                recyclerView.setVisibility(View.VISIBLE);
                callCloudFavourites();
            }
        }

        if (pos == 3) {
            if (resetAdapterDetails()) {
                recyclerView.setVisibility(View.VISIBLE);
                callCloudAge();
            }
        }

        if (pos == 4) {
            if (resetAdapterDetails()) {
                recyclerView.setVisibility(View.VISIBLE);
                callCloudNationalityMatch();
            }
        }

        if (pos == 5) {
            if (resetAdapterDetails()) {
                recyclerView.setVisibility(View.VISIBLE);
                callCloudStudyDates();
            }
        }

        if (pos == 6) {
            if (resetAdapterDetails()) {
                recyclerView.setVisibility(View.VISIBLE);
                callCloudCollegeProfile();
            }
        }

        if (pos == 7) {
            if (resetAdapterDetails()) {
                recyclerView.setVisibility(View.VISIBLE);
                callCloudNearMe();
            }
        }


        itemSelected = true;

    }


    /**
     * Reset adapter
     */
    private boolean resetAdapterDetails() {

        try {
            // The steps run in order inside one try. If newList is still null because no result
            // has arrived, the clear throws after skipParam is already 0. The shown list, the
            // adapter and the cache are then left as they were, and the error is logged.
            skipParam = 0;
            newList.clear();
            arrayBrowseList.clear();
            mAdapter.notifyDataSetChanged();
            // Runs on every filter change and every pull from the top, since each of those goes
            // through this reset.
            CacheController.trimCache(mContext);
        } catch (Exception e) {
            Log.e("Reset Error", "" + e.getMessage());
        }

        return true;
    }


    /**
     * A screen-view hit is sent on every start, so returning to this screen counts again.
     */
    @Override
    public void onStart() {
        super.onStart();

        //analytics
        mTracker.setScreenName("Browse Stories (Logged In) -Android");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Async load data
     */
    class AddStringTask extends AsyncTask<Void, Student, Void> {
        List<Student> random;
        ProgressDialog pd;
        // The results this page is built from, and the copy the loop reads, so that a reset or a
        // newer page on the UI thread changes neither.
        List<ParseObject> results;
        List<ParseObject> newList;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, the same thread as resetAdapterDetails and the request
            // callbacks. The reference is therefore captured before any later callback can replace
            // the fragment's newList.
            results = BrowseStoriesFragment.this.newList;
            newList = new ArrayList<ParseObject>(results);
        }

        @Override
        protected Void doInBackground(Void... unused) {


            // Cleared as soon as building starts, so the scroll listener may request the following
            // page while this one is still being appended.
            flag_loading = false;


            // Every row is built from this task's copy of the results it was started with.
            for (int i = 0; i < newList.size(); i++) {

                // A fresh Student per row. The photo and college callbacks below hold on to it and
                // fill it in after it has been published.
                final Student student = new Student();

                if (newList.size() > 0) {
                    student.setStudentId(newList.get(i).getObjectId());
                    student.setFirstName(newList.get(i).getString("firstName"));
                    student.setLastName(newList.get(i).getString("lastName"));
                    student.setCreatedAt(newList.get(i).getCreatedAt());
                    student.setDateOfBirth(newList.get(i).getDate("dateOfBirth"));
                    student.setEmail(newList.get(i).getString("email"));

                    // postCount is set only when present; otherwise the Student keeps its own
                    // default.
                    if(newList.get(i).getNumber("postCount")!=null){
                        student.setPostCount(newList.get(i).getNumber("postCount").intValue());
                    }


                }

                // Rows with a photo get the flag and URL now and the bytes later. Rows without one
                // get noImage as their bitmap.
                if (newList.get(i).getParseFile("profilePhoto") != null) {


                    student.setHasProfileImage(true);

                    // The download runs in the background and can finish after the row is already
                    // shown. The callback stores the bytes on this row's Student and redraws the
                    // whole list.
                    newList.get(i).getParseFile("profilePhoto").getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] data, ParseException error) {

                            if (error == null && data != null) {
                                try {
                                    student.setByteArray(data);
                                    mAdapter.notifyDataSetChanged();
                                } catch (IllegalArgumentException ex) {
                                    // Handle Illegal Exception

                                } catch (OutOfMemoryError e) {
                                    // Handle out of memory Exception
                                    System.gc();
                                }

                            }
                        }

                    });

                    // The URL is set right after the download starts, whether or not the download
                    // later succeeds.
                    student.setProfilePhotoUrl(newList.get(i).getParseFile("profilePhoto").getUrl());


                } else {
                    student.setHasProfileImage(false);
                    student.setBitmapProfile(noImage);
                }


                if (newList.size() > 0) {
                    student.setCountryFrom(newList.get(i).getString("countryFrom"));
                }


                // The college name is filled in by a later fetch; until then the row has none.
                if (newList.size() > 0 && newList.get(i).getParseObject("college") != null) {

                    newList.get(i).getParseObject("college").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {

                                // studentsName is used unless it is null or the literal text null.
                                // For example, studentsName null with name set gives name.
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

                    // The featured date becomes epoch milliseconds, or 0 when the row has none.
                    if (newList.get(i).getDate("featuredDate") != null) {
                        student.setFeaturedDateLong(newList.get(i).getDate("featuredDate").getTime());
                    } else {
                        student.setFeaturedDateLong(0);
                    }


                    // Parse's getInt gives 0 when the field is missing or not a number.
                    student.setFeaturedRating(newList.get(i).getInt("featuredRating"));
                }


                // Hands the partly filled Student to onProgressUpdate on the UI thread, one row at
                // a time.
                publishProgress(student);

            }


            return (null);
        }

        @Override
        protected void onProgressUpdate(Student... student) {

            // resetAdapterDetails empties the results of the list it resets, so rows of a page
            // still being built then are dropped.
            if (results.isEmpty()) {
                return;
            }
            // Appended after the rows already shown, so each page extends the list in the order
            // the server returned it.
            arrayBrowseList.add(student[0]);
            mAdapter.notifyDataSetChanged();
            // The indicator goes off as soon as the first row of the page appears.
            swipyrefreshlayout.setRefreshing(false);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Also covers an empty page, where onProgressUpdate never runs.
            swipyrefreshlayout.setRefreshing(false);
        }
    }

}

/*
 * Fragment form of the college list: it fetches active, named colleges from the Parse "Colleges"
 * class into a ListView inside a SwipyRefreshLayout, and opens CollegeDetailsActivity for the
 * tapped one. onCreateView reads the host activity's "Button" extra, wires the click and refresh
 * listeners, and starts populateList. populateList's background callback appends rows to
 * collegeListName and binds a new adapter. Pulling from the top calls resetCollegeList and then
 * populateList again. saveCollege sends an analytics event and starts the detail screen with the
 * college id, a fromHomeScreen flag and a "Button" value; it does not change the current user.
 */
package com.braviren.not_registered.college_view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.braviren.adapters.CollegeSelectionAdapter;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.CacheController;
import com.braviren.objects.college.College;
import com.braviren.objects.college.CollegeController;
import com.braviren.utilities.ParseApplication;

import java.util.ArrayList;
import java.util.List;

public class CollegeListFragment extends Fragment {

    private ListView selectCollegeList;
    private List<College> collegeListName = new ArrayList<College>();
    private List<College> arrayCollegeListTest = new ArrayList<College>();
    private CollegeSelectionAdapter advAdapter;
    private Context mContext;
    private String fromButton;
    private Tracker mTracker;
    /**
     * Drives the progress spinner: populateList turns it on, and done() turns it off on both
     * paths.
     */
    SwipyRefreshLayout swipyrefreshlayout;
    /**
     * Text of the last refresh direction; only a case-insensitive match of "top" triggers a
     * reload.
     */
    String refreshProgressDirection;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_college_list, container, false);
        // The cast needs the app's application class to be ParseApplication, or it throws
        // ClassCastException.
        ParseApplication application = (ParseApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        selectCollegeList = (ListView) rootView.findViewById(R.id.zentaliaCollegeList);
        // Extras are read from the host activity's intent, so the fragment follows whichever
        // screen launched that activity.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            fromButton = extras.getString("Button");

        }

        selectCollegeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                College c = (College) parent.getItemAtPosition(position);
                saveCollege(c);
            }
        });

        swipyrefreshlayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setColorSchemeResources(R.color.progresscolorPrimary, R.color.progresscolorPrimaryDark, R.color.progresscolorAccent);
        swipyrefreshlayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                refreshProgressDirection = direction.toString();

                // A pull from any direction other than the top leaves the list unchanged.
                if (refreshProgressDirection.equalsIgnoreCase("top")) {
                    // resetCollegeList always returns true, so the reload runs even when clearing
                    // failed.
                    if (resetCollegeList()) {
                        populateList();
                    }

                }
            }
        });

        populateList();
        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.home_login_string:
                // The login item is marked handled here without any action being taken.
                consumed = true;
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;


    }

    /**
     * Shows the spinner, then fetches up to 1000 colleges sorted by name, ascending, in the
     * background. The callback stops the spinner on either path, appends the active named rows and
     * binds a fresh adapter.
     */
    public void populateList() {

        swipyrefreshlayout.setRefreshing(true);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
        query.addAscendingOrder("name");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> avObject, ParseException e) {
                if (e == null) {

                    // The spinner is stopped before any rows are processed.
                    swipyrefreshlayout.setRefreshing(false);
                    for (int i = 0; i < avObject.size(); i++) {
                        if (avObject.get(i).get("status") != null) {
                            // only active colleges that have a name
                            if (avObject.get(i).get("status").equals(true) && ((CollegeController.getValue(avObject.get(i), "name") != null) && (!CollegeController.getValue(avObject.get(i), "name").equals("")))) {
                                College college = new College();
                                college.setNameForCollege(CollegeController.getValue(avObject.get(i), "name"));
                                college.setCollegeUnqId(avObject.get(i).getObjectId().toString());
                                college.setWebSiteForCollege(CollegeController.getValue(avObject.get(i), "website"));
                                college.setAddressForCollege(CollegeController.getValue(avObject.get(i), "address"));
                                college.setEmail(CollegeController.getValue(avObject.get(i), "email"));
                                college.setPhone(CollegeController.getValue(avObject.get(i), "phone"));
                                college.setImage(CollegeController.getImage(avObject.get(i), "imageFile"));
                                college.setEmail(CollegeController.getValue(avObject.get(i), "email"));
                                college.setLocation(CollegeController.getLocation(avObject.get(i), "location"));
                                collegeListName.add(college);

                            }
                        }
                    }


                    // A fresh adapter over collegeListName replaces whichever adapter was bound
                    // before.
                    advAdapter = new CollegeSelectionAdapter(getActivity(), collegeListName);
                    selectCollegeList.setAdapter(advAdapter);
                    advAdapter.notifyDataSetChanged();

                } else {
                    // Failure is only logged; no message is shown and the list keeps whatever it
                    // showed before.
                    Log.e("Error", e.toString());
                    swipyrefreshlayout.setRefreshing(false);
                }
            }


        });


    }

    /**
     * With true, copies names and students-names of loaded colleges into new College objects in
     * arrayCollegeListTest and binds them; with false it does nothing.
     */
    public void populateList(boolean searchingCollege) {

        if (searchingCollege == true) {
            for (College c : collegeListName) {

                College newColege = new College();
                if (c.getStudentsNameForCollege() != null) {
                    newColege.setStudentsNameForCollege(c.getStudentsNameForCollege());
                    arrayCollegeListTest.add(newColege);
                }

                if (c.getNameForCollege() != null) {
                    newColege.setNameForCollege(c.getNameForCollege());
                    arrayCollegeListTest.add(newColege);
                }

            }

            advAdapter = new CollegeSelectionAdapter(mContext, arrayCollegeListTest);
            selectCollegeList.setAdapter(advAdapter);

        }

    }

    /**
     * Sends the same analytics event as the activity, where a name X gives action "X clicked (Not
     * Member) -Android" and label "X", then opens the detail screen.
     */
    private void saveCollege(College college) {

        //Google Analytics
        if (college.getNameForCollege() != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(AnalyticsEventTrackingHelper.action)
                    .setAction(college.getNameForCollege() + " clicked (Not Member) -Android")
                    .setLabel(college.getNameForCollege())
                    .build());

        } else {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(AnalyticsEventTrackingHelper.action)
                    .setAction(college.getNameForCollege() + " clicked (Not Member) -Android")
                    .setLabel(college.getNameForCollege())
                    .build());

        }

        Intent i = new Intent(getActivity(), CollegeDetailsActivity.class);
        i.putExtra("CollegeId", college.getCollegeUnqId());
        // Marks this entry point; the flag is always true when the detail screen is opened from
        // this fragment.
        i.putExtra("fromHomeScreen", true);

        // A null or non-matching fromButton maps to "notbrowseStoriesButton", and a
        // case-insensitive match maps to "browseStoriesButton".
        if (fromButton != null) {
            if (fromButton.equalsIgnoreCase("browseStoriesButton")) {
                i.putExtra("Button", "browseStoriesButton");
            } else {
                i.putExtra("Button", "notbrowseStoriesButton");
            }
        } else {
            i.putExtra("Button", "notbrowseStoriesButton");
        }

        startActivity(i);


    }

    /**
     * Clears the current adapter and trims the cache. Any exception, including one thrown when no
     * fetch has bound an adapter yet, is logged and swallowed, and true is returned regardless.
     */
    public boolean resetCollegeList() {

        try {

            advAdapter.clear();
            CacheController.trimCache(mContext);

        } catch (Exception e) {

            // Appending "" turns a null exception message into the text "null", so the log call
            // still gets a string.
            Log.e("Reset Error", e.getMessage() + "");
        }
        return true;
    }

}

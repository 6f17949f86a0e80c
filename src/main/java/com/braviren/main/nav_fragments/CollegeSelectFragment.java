/*
 * Shows a pull-to-refresh list of colleges loaded from the Parse "Colleges" class and opens a
 * details screen for the tapped college. onCreateView wires up the list and the refresh layout,
 * then calls populateList. That method's background query builds College objects into
 * collegeListName and installs a new adapter over that list. A pull from the top edge first runs
 * resetCollegeList, which empties the adapter and trims the cache, and then repeats the query. The
 * boolean overload builds reduced copies of the loaded colleges into a second list and shows that
 * list instead.
 */
package com.braviren.main.nav_fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentalia.braviren.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.braviren.adapters.CollegeSelectionAdapter;
import com.braviren.controllers.CacheController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.not_registered.college_view.CollegeDetailsActivity;
import com.braviren.objects.college.College;
import com.braviren.objects.college.CollegeController;

import java.util.ArrayList;
import java.util.List;

public class CollegeSelectFragment extends Fragment {

    /**
     * Root view kept from onCreateView; mContext is taken from it, so both stay null until the
     * view has been inflated.
     */
    private View myView;
    private Context mContext;
    private ListView selectCollegeList;
    private CollegeSelectionAdapter advAdapter;
    /**
     * Pull-to-refresh container. populateList turns its spinner on, so it must be looked up before
     * the first populateList call.
     */
    SwipyRefreshLayout swipyrefreshlayout;
    /**
     * Text form of the last pull direction; only "top", in any letter case, triggers a reload.
     */
    String refreshProgressDirection;

    /**
     * Colleges loaded from the server. Each successful query appends to it, and the adapter built
     * in populateList wraps this same list.
     */
    private List<College> collegeListName = new ArrayList<College>();
    /**
     * Reduced copies holding only the id and name fields, filled by populateList(boolean).
     */
    private List<College> arrayCollegeListTest = new ArrayList<College>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_college_select, container, false);
        myView = view;
        mContext = myView.getContext();
        selectCollegeList = (ListView)myView.findViewById(R.id.selectCollegeList);
        selectCollegeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item at the tapped position is cast to College, so the adapter
                // must hold College items.
                College c  = (College) parent.getItemAtPosition(position);
                gotoCollegeDetailsActivity(c);
            }
        });

        swipyrefreshlayout = (SwipyRefreshLayout) myView.findViewById(R.id.swipyrefreshlayout);
        swipyrefreshlayout.setColorSchemeResources(R.color.progresscolorPrimary, R.color.progresscolorPrimaryDark, R.color.progresscolorAccent);

        swipyrefreshlayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshProgressDirection = direction.toString();
                if (refreshProgressDirection.equalsIgnoreCase("top")) {
                    // resetCollegeList returns true in every case, even when clearing fails, so
                    // every top pull leads to a reload.
                    boolean refreshComplete = resetCollegeList();
                    if (refreshComplete) {
                        populateList();
                    }
                }
            }
        });

        // First load. Its results arrive asynchronously, after onCreateView has already returned
        // the view.
        populateList();
        setHasOptionsMenu(true);

        return view;
    }

    public void populateList() {
        // The spinner shows until the callback runs; both the success path and the error path
        // switch it off.
        swipyrefreshlayout.setRefreshing(true);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
        query.addAscendingOrder("name");
        // At most 1000 rows come back, sorted by name in ascending order; rows beyond that limit
        // are not loaded.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    swipyrefreshlayout.setRefreshing(false);
                    for (int i = 0; i < results.size(); i++) {
                        // A row whose flag is missing is skipped like one set to false.
                        if(Boolean.TRUE.equals(results.get(i).get("studentsStatus"))) {
                            College college = new College();
                            // A non-empty studentsName takes priority; otherwise only the formal
                            // name is set. For example, studentsName "" falls back to name, so
                            // each College carries only one of the two name fields.
                            if (CollegeController.getValue(results.get(i), "studentsName") != null && !CollegeController.getValue(results.get(i), "studentsName").contentEquals("")) {
                                college.setStudentsNameForCollege(CollegeController.getValue(results.get(i), "studentsName"));
                            } else {
                                college.setNameForCollege(CollegeController.getValue(results.get(i), "name"));
                            }
                            college.setCollegeUnqId(results.get(i).getObjectId().toString());
                            college.setWebSiteForCollege(CollegeController.getValue(results.get(i),"website"));
                            college.setAddressForCollege(CollegeController.getValue(results.get(i),"address"));
                            college.setEmail(CollegeController.getValue(results.get(i), "email"));
                            college.setPhone(CollegeController.getValue(results.get(i), "phone"));
                            college.setImage(CollegeController.getImage(results.get(i),"imageFile"));
                            college.setEmail(CollegeController.getValue(results.get(i), "email"));
                            college.setLocation(CollegeController.getLocation(results.get(i), "location"));
                            collegeListName.add(college);
                        }
                    }
                    // Each successful load creates a new adapter that wraps collegeListName
                    // directly, not a copy of it.
                    advAdapter = new CollegeSelectionAdapter(mContext, collegeListName);
                    selectCollegeList.setAdapter(advAdapter);

                    advAdapter.notifyDataSetChanged();
                } else {
                    swipyrefreshlayout.setRefreshing(false);
                    // On failure the list keeps whatever it already showed, and the user sees a
                    // generic dialog.
                    PopUpDialogController.basicMessageDialog(mContext, "Oops!", "Please try again later");
                }
            }
        });
    }

    /**
     * Does nothing when searchingCollege is false.
     */
    public void populateList(boolean searchingCollege) {
        if(searchingCollege) {

            // Each copy keeps only the id and the name fields; website, address, image and
            // location are left unset.
            for (College c : collegeListName) {
                College newColege = new College();
                newColege.setCollegeUnqId(c.getCollegeUnqId());
                if (c.getStudentsNameForCollege() != null) {
                    newColege.setStudentsNameForCollege(c.getStudentsNameForCollege());
                    arrayCollegeListTest.add(newColege);
                }
                if (c.getNameForCollege() != null) {
                    newColege.setNameForCollege(c.getNameForCollege());
                    arrayCollegeListTest.add(newColege);
                }
            }

            // The new adapter makes the list show arrayCollegeListTest instead of collegeListName.
            advAdapter = new CollegeSelectionAdapter(mContext, arrayCollegeListTest);
            selectCollegeList.setAdapter(advAdapter);
        }

    }


    /**
     * save() blocks the calling thread until the server replies. The tab switch runs only after
     * the save succeeds, and it assumes the host activity is BraviRenMainTabbed.
     */
    private void saveCollege(College college) {
        ParseUser user = ParseUser.getCurrentUser();
        // The college is stored as a pointer to a Colleges row built from the id alone, without
        // fetching that row.
        user.put("college", ParseObject.createWithoutData("Colleges", college.getCollegeUnqId()));
        try {
            user.save();
            ((BraviRenMainTabbed) getActivity()).displayView(3);

        } catch (ParseException e) {
            // On failure the stack trace is printed and the current tab is left unchanged.
            e.printStackTrace();
        }

    }

    private void gotoCollegeDetailsActivity(College college) {
        Intent i = new Intent(getActivity(), CollegeDetailsActivity.class);
        // Only the college id and a fixed "Button" marker travel in the Intent.
        i.putExtra("CollegeId", college.getCollegeUnqId());
        i.putExtra("Button", "notbrowseStoriesButton");
        startActivity(i);
    }

    /**
     * Any error from clearing or trimming, including a null adapter before the first load
     * finishes, is logged and swallowed.
     */
    public boolean resetCollegeList() {

        try {
            advAdapter.clear();
            CacheController.trimCache(mContext);
        } catch (Exception e) {
            Log.e("Reset Error", "" + e.getMessage());
        }

        return true;
    }


}

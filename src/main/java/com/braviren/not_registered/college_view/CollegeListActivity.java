/*
 * Shows a list of active colleges fetched from the Parse "Colleges" class and opens a detail
 * screen for the one tapped. onCreate styles the action bar, reads the "Button" extra into
 * fromButton, wires the list click handler and then calls populateList. populateList shows a
 * loading dialog and queries in the background. Its callback fills collegeListName, dismisses the
 * dialog and binds a CollegeSelectionAdapter. A tap goes through saveCollege, which sends an
 * analytics event, sets the current user's "college" pointer unless the screen came from the
 * browse-stories button, and starts CollegeDetailsActivity with the college id and a "Button"
 * extra.
 */
package com.braviren.not_registered.college_view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.braviren.adapters.CollegeSelectionAdapter;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.ColorController;
import com.braviren.controllers.PopUpDialogController;
import com.braviren.controllers.TypeFaceController;
import com.braviren.not_registered.account_creation.Login;
import com.braviren.objects.college.College;
import com.braviren.objects.college.CollegeController;
import com.braviren.utilities.ParseApplication;
import com.braviren.utilities.QustomDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class CollegeListActivity extends Activity {

    private ListView selectCollegeList;
    /**
     * Active, named colleges built from query rows; it only grows here, and the adapter is given
     * this same list.
     */
    private List<College> collegeListName = new ArrayList<College>();
    private List<College> arrayCollegeListTest = new ArrayList<College>();
    private CollegeSelectionAdapter advAdapter;
    /**
     * Loading dialog created by populateList and dismissed in both branches of its callback; it is
     * null until the first populateList call.
     */
    private Dialog alert = null;
    private Context mContext;
    private String fromButton;
    /**
     * Taken from the application's default tracker in onCreate; saveCollege sends every tap event
     * through it.
     */
    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_list);
        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#009945")));
        bar.setTitle("Northwind Colleges");
        bar.setIcon(R.drawable.statusbar_icon);
        // The action bar title view is found by the platform id name "action_bar_title" so that
        // its text color and typeface can be set directly. An action bar built on a Toolbar has no
        // view with that id.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView yourTextView = (TextView) findViewById(titleId);
        if (yourTextView != null) {
            yourTextView.setTextColor(getResources().getColor(R.color.white_colour));
            yourTextView.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        }
        // The cast requires the app's application class to be ParseApplication, otherwise it
        // throws ClassCastException.
        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();


        selectCollegeList = (ListView) findViewById(R.id.zentaliaCollegeList);
        // The "Button" extra records which screen opened this one; saveCollege compares it with
        // "browseStoriesButton". It stays null when the intent has no extras, which saveCollege
        // treats as any other value.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromButton = extras.getString("Button");

        }

        selectCollegeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The cast assumes the bound adapter yields College items, which holds because
                // populateList binds a CollegeSelectionAdapter over College objects.
                College c = (College) parent.getItemAtPosition(position);
                saveCollege(c);
            }
        });

        populateList();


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
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.home_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item other than the login entry falls back to the superclass, so unhandled items
        // still get the platform's default result.
        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.home_login_string:
                // Opens the login screen on top of this one, which stays on the back stack.
                Intent i = new Intent(this, Login.class);
                startActivity(i);
                consumed = true;
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;


    }

    /**
     * Fetches up to 1000 colleges sorted by name, ascending, and binds those that pass the filter.
     * The call returns at once, and the results arrive later in done(). The dialog shown here is
     * closed there on both the success path and the failure path.
     */
    public void populateList() {

        QustomDialogBuilder qdb = new QustomDialogBuilder(this);
        qdb.setTitle("Getting list of colleges");
        qdb.setDividerColor(ColorController.bright_green);
        qdb.setMessage("...Loading...");
        alert = qdb.show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Colleges");
        query.addAscendingOrder("name");
        // Rows past the first 1000 are never fetched, so those colleges cannot appear in the list.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> avObject, ParseException e) {
                if (e == null) {


                    for (int i = 0; i < avObject.size(); i++) {
                        // Rows with no status field are skipped before equals(true) is called on
                        // the value.
                        if (avObject.get(i).get("status") != null) {
                            // only active colleges that have a name
                            if (avObject.get(i).get("status").equals(true) && ((CollegeController.getValue(avObject.get(i), "name") != null) && (!CollegeController.getValue(avObject.get(i), "name").equals("")))) {
                                College college = new College();
                                college.setNameForCollege(CollegeController.getValue(avObject.get(i), "name"));
                                // The Parse object id is kept as the college's id; saveCollege
                                // uses it for both the user's pointer and the CollegeId extra.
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

                    alert.dismiss();
                    // A new adapter over collegeListName is built on each successful fetch,
                    // replacing any earlier one.
                    advAdapter = new CollegeSelectionAdapter(CollegeListActivity.this, collegeListName);
                    selectCollegeList.setAdapter(advAdapter);
                    advAdapter.notifyDataSetChanged();

                } else {
                    // On failure the error is logged, the dialog is closed and a generic retry
                    // message is shown; no retry is attempted.
                    Log.e("Error", e.toString());
                    alert.dismiss();
                    PopUpDialogController.basicMessageDialog(CollegeListActivity.this, "Oops!", "Please try again later");
                }
            }


        });


    }

    /**
     * With true, copies the name and students-name of each loaded college into new College objects
     * appended to arrayCollegeListTest, then binds that list; with false it does nothing.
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
     * Records the tap, then opens the detail screen. The action text is the name plus a fixed
     * suffix: a college named X gives "X clicked (Not Member) -Android" with label "X".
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

        // Calling equalsIgnoreCase on the literal handles a null fromButton, so a missing extra
        // counts as not coming from the browse button and the user's college is set.
        if (!"browseStoriesButton".equalsIgnoreCase(fromButton)) {
            ParseUser user = ParseUser.getCurrentUser();
            user.put("college", ParseObject.createWithoutData("Colleges", college.getCollegeUnqId()));
        }


        Intent i = new Intent(this, CollegeDetailsActivity.class);
        i.putExtra("CollegeId", college.getCollegeUnqId());
        // Only one of two fixed values is forwarded. For example, "BROWSESTORIESBUTTON" becomes
        // "browseStoriesButton", while null or any other text becomes "notbrowseStoriesButton".
        if ("browseStoriesButton".equalsIgnoreCase(fromButton)) {
            i.putExtra("Button", "browseStoriesButton");
        } else {
            i.putExtra("Button", "notbrowseStoriesButton");
        }

        startActivity(i);


    }

}

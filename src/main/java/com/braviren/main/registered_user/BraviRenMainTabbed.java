package com.braviren.main.registered_user;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.braviren.R;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.shamanland.fab.FloatingActionButton;
import com.braviren.adapters.TabsPagerAdapterMain;
import com.braviren.analytics.AnalyticsEventTrackingHelper;
import com.braviren.controllers.TypeFaceController;
import com.braviren.main.nav_fragments.YourStoryFragment;
import com.braviren.main.registered_user.notifications_stack.NotificationActivity;
import com.braviren.main.registered_user.profile.SmartYourProfileActivity;
import com.braviren.main.registered_user.settings.SettingsActivity;
import com.braviren.main.write_story.WriteStory;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ParseApplication;

/**
 * The Main activity
 * <p/>
 * It allows clients to navigate through the top tab bar view using tabs and swiping left and right.
 */
public class BraviRenMainTabbed extends AppCompatActivity {

    /**
     * Static so setTitle can reach it; it holds the toolbar title view of the most recently
     * created instance.
     */
    static TextView actionTitle;

    int tabPosition;
    Fragment globalFragmentThatIsOpen;
    private boolean brandNewAccount = false;

    private long firstTime = 0;
    private CharSequence mTitle;
    ViewPager viewPager;

    // Code for the Spinner
    Spinner browse_spinner;
    public int yourStoryFragmentMenuId = 0;
    /**
     * The student instance passed in with the intent, holding the logged in user's data.
     */
    public Student braviRenMainStudent;

    /**
     * This instance of our Google Analytics tracker
     */
    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_story_main_tabbed);

        // custom action bar :)
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);
        
        // set up the title of the toolbar
        actionTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        actionTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));

        // Obtain the shared Tracker instance for analytics.
        ParseApplication application = (ParseApplication) getApplication();
        // The tracker comes from the application object, so it is shared across activities.
        mTracker = application.getDefaultTracker();

        // Links the Parse installation to the current user
        updateInstallationsTable();

        // ******************************************************************************************************
        // Code to set up the spinner here. Not visible by default
        browse_spinner = (Spinner) toolbar.findViewById(R.id.browse_spinner);
        // Only the Browse tab shows the spinner; onTabSelected toggles it.
        browse_spinner.setVisibility(View.GONE);
        // It gives the spinner popup a specific background on older versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            browse_spinner.setPopupBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        }


        // ******************************************************************************************************
        // Initialization
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(" Story").setIcon(R.drawable.story_tab));
        tabLayout.addTab(tabLayout.newTab().setText(" Browse").setIcon(R.drawable.browse_tab));
        tabLayout.addTab(tabLayout.newTab().setText(" College").setIcon(R.drawable.colleges_tab));

        // This makes the tabs fill the tab bar
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        setTitle("Your Story");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AnalyticsEventTrackingHelper.action)
                        .setAction("Write Story Button clicked -Android")
                        .setLabel("Write Story")
                        .build());

                Intent inte = new Intent(getApplicationContext(), WriteStory.class);
                startActivity(inte);
            }
        });

        // Here we set the viewpager adapter that supplies the fragment for each tab
        viewPager = (ViewPager) findViewById(R.id.pager);
        final TabsPagerAdapterMain adapter = new TabsPagerAdapterMain(getSupportFragmentManager(), tabLayout.getTabCount());

        // A limit of 4 keeps all three tab fragments alive while switching, so none are recreated.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

        // keep the selected tab in sync with swiping
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Tab positions 0, 1, 2 match the order of the addTab calls above; the title and spinner
        // visibility depend on that order.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Read by onCreateOptionsMenu to decide whether the college menu is inflated.
                tabPosition = tab.getPosition();
                switch (tab.getPosition()) {
                    case 0:
                        setTitle("Your Story");
                        browse_spinner.setVisibility(View.GONE);
                        break;
                    case 1:
                        setTitle("Browse");
                        browse_spinner.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        setTitle("Your College");
                        browse_spinner.setVisibility(View.GONE);
                        break;
                    default:
                        setTitle("Study Story");
                        browse_spinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Intent intentFromPrevious = getIntent();
        // recieve data from the intent
        Bundle extras = intentFromPrevious.getExtras();

        // This is used to show that the user has logged in.
        saveInPreferenceBoolean("LoggedIn", true);

        // Retrieve the bundle data coming in (if available)
        if (extras != null) {
            brandNewAccount = extras.getBoolean("brandNewAccount");
            // braviRenMainStudent stays null without extras, and onPrepareOptionsMenu
            // dereferences it.
            braviRenMainStudent = intentFromPrevious.getParcelableExtra("studentObject");
        }

        // Switch to write story if the user has just registered for the first time; not again
        // when the activity is recreated (e.g. rotated), which hands it the same extras.
        if (brandNewAccount && savedInstanceState == null) {
            Intent inte = new Intent(getApplicationContext(), WriteStory.class);
            // Cleared so the write screen is opened only once per launch of this activity.
            brandNewAccount = false;
            startActivity(inte);
        }

        // Clear the account details stored in the preferences
        saveInPreference("firstName", "");
        saveInPreference("lastName", "");
        saveInPreference("countryFrom", "");
        saveInPreferenceBoolean("collegeExists", false);
        saveInPreference("username", "");
        saveInPreference("email", "");
        saveInPreference("password", "");
        saveInPreference("dateOfBirth", "");
        saveInPreference("collegeId", "");
        saveInPreference("courseId", "");
        saveInPreference("facebookAccount", "");

        // This updates the user's app version stored on the Parse user
        updateUserAppVersion();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                long secondTime = System.currentTimeMillis();
                // Two back presses within 2000 ms close the whole task; a first press, or one
                // after a longer gap, only shows the toast and restarts the timer.
                if (secondTime - firstTime > 2000) {

                    Toast.makeText(this, "Please click BACK again to exit",
                            Toast.LENGTH_SHORT).show();
                    firstTime = secondTime;
                    return true;
                } else {
                    // No return here, so execution falls through to the default case and the super
                    // handler also sees the key.
                    ActivityCompat.finishAffinity(this);

                }
            default:
                return super.onKeyUp(keyCode, event);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu content depends on tabPosition only at creation time; it is rebuilt just when the
        // menu is invalidated.
        if (tabPosition == 2) {   // This is set on click of the tab. Only show this menu on specific fragments and pages
            getMenuInflater().inflate(R.menu.your_college_fragment, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.settings:
            {
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(i);
                break;
            }
            case R.id.profile:
            {
                Intent yourProfileIntent = new Intent(getApplicationContext(), SmartYourProfileActivity.class);
                startActivity(yourProfileIntent);
                break;
            }
            case R.id.notifications:
            {
                Intent notificationsIntent = new Intent(getApplicationContext(), NotificationActivity.class);
                startActivity(notificationsIntent);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.e("postCounter", braviRenMainStudent.getPostCount() + "");

        if (isItYourStory()) {

            // A new fragment instance is created on each call, so menuTitle is set on that
            // instance rather than on the one shown in the pager.
            YourStoryFragment yourStoryFragment = new YourStoryFragment();

            if (!yourStoryFragment.canEditItem) {
                yourStoryFragment.menuTitle = "EDIT";
            } else {
                if (braviRenMainStudent.getPostCount() == 0) {
                    yourStoryFragment.menuTitle = "EDIT";
                } else {
                    yourStoryFragment.menuTitle = "DONE";
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method retrieves the Student data object from the main activity
     *
     * @return returns the Student object containing all the important data for the logged in user
     */
    public Student getStudentDataFromMain() {
        return braviRenMainStudent;
    }


    /**
     * Currently does nothing.
     *
     * @param position - position in the array of fragments
     */
    public void displayView(int position) {

    }


    /**
     * This method allows for the updating of the app version on the user object in Parse.
     */
    private void updateUserAppVersion() {
        String appVersionName = getAppVersionName();
        // Get the current logged in user (if present).
        ParseUser user = ParseUser.getCurrentUser();
        // Assumes a logged-in user; the save is asynchronous and its result is only logged.
        user.put("appVersion", appVersionName);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.e("appVersion", "saved successfully");
                } else {
                    Log.e("appVersion", "save failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Method that dynamically retrieves the versions of the app the user has currently downloaded on their devices.
     *
     * @return - returns the version name
     */
    public String getAppVersionName() {
        PackageInfo pInfo = null;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup fails, pInfo stays null and this line throws.
        return pInfo.versionName;
    }


    /**
     * Determines when to generate certain menu options relative to the current screen
     *
     * @return true when the Your Story tab is showing
     */
    public boolean isItYourStory() {
        return viewPager.getCurrentItem() == 0;
    }


    /**
     * Method for saving data in a simple Shared preference location on the device
     * <p/>
     * It can be retrieved using "getFromPreference()"
     *
     * @param name    - name of shared preference
     * @param content - value of the shared preference
     */

    public void saveInPreference(String name, String content) {
        // will use a shared preference to save the data at this point
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, content);
        // commit() writes synchronously on the calling thread; saveInPreference is called many
        // times in onCreate.
        editor.commit();
    }


    /**
     * Retrieving of string data from the Shared Preference on the device
     *
     * @param variable_name - name of the shared preference
     * @return contents of the shared preference
     */
    public String getFromPreference(String variable_name) {
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys read as an empty string, the same value written when preferences are
        // cleared.
        return myPreferences.getString(variable_name, "");
    }


    /**
     * Code to simply keep the installations Parse table up to date for each user.
     */
    private void updateInstallationsTable() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("userId", ParseUser.getCurrentUser().getObjectId());
        installation.saveInBackground();
    }

    /**
     * Method for saving data in a simple Shared preference location on the device
     * <p/>
     * It can be retrieved using "getFromPreferenceBoolean()"
     *
     * @param name    - name of shared preference
     * @param content - value of the shared preference
     */

    public void saveInPreferenceBoolean(String name, boolean content) {
        // will use a shared preference to save the data at this point
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, content);
        editor.commit();
    }


    /**
     * Retrieving of boolean data from the Shared Preference on the device
     *
     * @param variable_name - name of the shared preference
     * @return contents of the shared preference
     */
    public boolean getFromPreferenceBoolean(String variable_name) {
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys read as false.
        return myPreferences.getBoolean(variable_name, false);
    }

    /**
     * Changing the title of the fragment view
     *
     * @param title - title of the fragment being launched
     */
    public void setTitle(String title) {

        actionTitle.setText(title);
    }

}

package com.braviren.not_registered.account_creation;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentalia.braviren.R;
import com.braviren.adapters.TabsPagerAdapterHome;
import com.braviren.controllers.TypeFaceController;

/**
 * The home screen for users who are not logged in.
 * <p/>
 * Three tabs, reached by tapping or swiping: the featured students, the log in form and the
 * colleges. Activity results reach the tab fragments through FragmentActivity, so the Facebook
 * login started from the log in tab completes there.
 */
public class HomeActivityTabbed extends AppCompatActivity {

    /**
     * Holds the time of the last back press that showed the toast.
     */
    private TextView actionTitle;
    /**
     * Starts at 0, so the first back press always shows the toast rather than exiting.
     */
    private long firstTime = 0;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tabbed);

        // custom action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown by the toolbar's own TextView, so the bar's default title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);

        actionTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        actionTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        actionTitle.setText("Featured Students");

        // The order matches the pages of TabsPagerAdapterHome: 0 browse, 1 log in, 2 colleges.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(" Browse").setIcon(R.drawable.browse_tab));
        tabLayout.addTab(tabLayout.newTab().setText(" Log in"));
        tabLayout.addTab(tabLayout.newTab().setText(" Colleges").setIcon(R.drawable.colleges_tab));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The page count comes from the tab count, so the tabs must be added before the adapter is
        // built.
        final TabsPagerAdapterHome adapter = new TabsPagerAdapterHome(getSupportFragmentManager(), tabLayout.getTabCount());
        // Keeps all three tab fragments alive, so their lists are not built again on return.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        // keep the selected tab in sync with swiping
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // After a swipe, the pager is already on this page and this call changes nothing.
                viewPager.setCurrentItem(tab.getPosition());

                switch (tab.getPosition()) {
                    case 0:
                        actionTitle.setText("Featured Students");
                        break;
                    case 1:
                        actionTitle.setText("Log in");
                        break;
                    // Covers position 2, the colleges tab.
                    default:
                        actionTitle.setText("Colleges");
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Two back presses within 2000 ms close the whole task, including any logged-in screens left
     * below this one after a log out.
     */
    @Override
    public void onBackPressed() {
        long secondTime = System.currentTimeMillis();
        // For example, presses at 10000 ms and 11500 ms exit; presses at 10000 ms and 12500 ms
        // show the toast again and restart the window.
        if (secondTime - firstTime > 2000) {
            Toast.makeText(this, "Please click BACK again to exit",
                    Toast.LENGTH_SHORT).show();
            firstTime = secondTime;
        } else {
            // Finishes this activity and every activity below it in the task with the same
            // affinity.
            ActivityCompat.finishAffinity(this);
        }
    }

}

/*
 * Checks the launch path of a signed-out user against the live backend. The test seeds a featured
 * student and an active college through LaunchTesting.master REST calls, logs out, accepts the
 * terms and launches, expecting the tabbed home. It then walks the three tabs, checking the
 * toolbar title and contents of each: the seeded student among the featured students, the log in
 * form, and the seeded college in the college list. A finally block lowers the student's featured
 * rating and deletes the college even when an assertion fails.
 */
package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.adapters.RecyclerViewAdapter;
import com.braviren.launch.LaunchTesting;
import com.braviren.objects.college.College;
import com.braviren.objects.student.Student;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SignedOutHomeTest {

    @Test
    public void tabsShowFeaturedStudentsLogInAndColleges() throws Exception {
        // Eight characters of a random UUID keep names apart between runs on the shared server.
        String unique = UUID.randomUUID().toString().substring(0, 8);
        ParseUser student = AppTesting.signUpStudent("Hana", "Home" + unique, "Japan", 2, 21, "secret1");
        // A post count of 1 and the largest int rating, so no other student's featuredRating can
        // exceed it.
        LaunchTesting.master("PUT", "users/" + student.getObjectId(), "{\"postCount\":1,\"featuredRating\":" + Integer.MAX_VALUE + "}");
        String college = "0 Home College " + unique;
        // The JSON reply is kept because its objectId is needed to delete the college afterwards.
        String created = LaunchTesting.master("POST", "classes/Colleges",
                "{\"name\":\"" + college + "\",\"status\":true,\"studentsStatus\":true}");
        ParseUser.logOut();
        try {
            LaunchTesting.acceptTerms();
            Intent next = LaunchTesting.launch();
            // A signed-out user who has accepted the terms must be routed to the tabbed home.
            assertEquals(HomeActivityTabbed.class.getName(), next.getComponent().getClassName());
            HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class, next).setup().get();
            TextView title = (TextView) home.findViewById(R.id.toolbar_title);
            TabLayout tabs = (TabLayout) home.findViewById(R.id.tab_layout);
            ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
            assertEquals(3, tabs.getTabCount());

            assertEquals("Featured Students", title.getText().toString());
            RecyclerView students = (RecyclerView) home.findViewById(R.id.recyclerView);
            // The list fills in the background, so rows are polled; the student is matched on the
            // last name that carries the unique tag.
            AppTesting.waitFor("the featured student", () -> {
                RecyclerViewAdapter shown = (RecyclerViewAdapter) students.getAdapter();
                for (int i = 0; i < shown.getItemCount(); i++) {
                    if (("Home" + unique).equals(((Student) shown.getObjectAt(i)).getLastName())) {
                        return true;
                    }
                }
                return false;
            });

            // Selecting a tab must move the pager and change the toolbar title as well.
            tabs.getTabAt(1).select();
            assertEquals(1, pager.getCurrentItem());
            assertEquals("Log in", title.getText().toString());
            assertEquals(View.VISIBLE, home.findViewById(R.id.username).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.password).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.loginBtn).getVisibility());

            tabs.getTabAt(2).select();
            assertEquals("Colleges", title.getText().toString());
            ListView colleges = (ListView) home.findViewById(R.id.zentaliaCollegeList);
            // The adapter is null until the colleges load, so it is checked before the count.
            AppTesting.waitFor("the colleges", () -> colleges.getAdapter() != null && colleges.getCount() > 0);
            boolean listed = false;
            for (int i = 0; i < colleges.getCount(); i++) {
                // The OR-assignment visits every row without breaking out, and becomes true if any
                // name matches.
                listed |= college.equals(((College) colleges.getItemAtPosition(i)).getNameForCollege());
            }
            assertTrue(listed);
        } finally {
            // out of the featured part of other tests' lists, and out of the colleges list
            LaunchTesting.master("PUT", "users/" + student.getObjectId(), "{\"featuredRating\":0}");
            LaunchTesting.master("DELETE", "classes/Colleges/" + new JSONObject(created).getString("objectId"), null);
        }
    }
}

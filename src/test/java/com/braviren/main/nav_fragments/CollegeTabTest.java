/*
 * Tests the college tab (tab 2) of the main activity for students with and without a college.
 * Without one, the tab lists colleges by name, leaves out a college saved with only a name, and
 * opens a college's details page from the list. The same screen is checked to stack no fragment
 * and to report a failed pull-down reload after the session ends. With a college, the tab shows
 * its details and a grid of its students. A college without a location hides the map. The position
 * helper finds a college's row by object id, and text reads a view's text by id.
 */
package com.braviren.main.nav_fragments;

import static com.braviren.main.registered_user.MainTabsTesting.college;
import static com.braviren.main.registered_user.MainTabsTesting.pullDown;
import static com.braviren.main.registered_user.MainTabsTesting.selectTab;
import static com.braviren.main.registered_user.MainTabsTesting.startMain;
import static com.braviren.main.registered_user.MainTabsTesting.student;
import static com.braviren.main.registered_user.MainTabsTesting.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.not_registered.college_view.CollegeDetailsActivity;
import com.braviren.not_registered.college_view.CollegeStudentListActivity;
import com.braviren.not_registered.account_creation.Screens;
import com.braviren.objects.college.College;
import com.braviren.objects.student.Student;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CollegeTabTest {

    @Test
    public void withoutACollegeTheTabListsCollegesAndOpensOne() throws Exception {
        // Sorted by name, so among the first the list holds whatever other colleges exist.
        final ParseObject college = college(unique("!000 College "), 51.5, -0.1);
        // Ida is created with null for the college, so the tab shows the college list rather than
        // a college's details.
        student("Ida", unique("College"), unique("Land"), 1, 17, null, 0, 0);
        // a college saved without its studentsStatus is left off the list (only Ida sees this one)
        ParseObject unflagged = new ParseObject("Colleges");
        unflagged.put("name", unique("!000 College "));
        unflagged.setACL(new ParseACL(ParseUser.getCurrentUser()));
        unflagged.save();
        BraviRenMainTabbed activity = startMain();
        selectTab(activity, 2);
        assertEquals("Your College", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        final ListView list = (ListView) activity.findViewById(R.id.selectCollegeList);

        // position returns -1 until the adapter is set and the college's row exists, so this waits
        // for both.
        AppTesting.waitFor("the college on the list", () -> position(list, college) >= 0);
        assertEquals(-1, position(list, unflagged));
        College shown = (College) list.getItemAtPosition(position(list, college));
        assertEquals(college.getString("name"), shown.getNameForCollege());

        // The item click is expected to start CollegeDetailsActivity with the college's object id
        // under "CollegeId".
        shadowOf(list).performItemClick(position(list, college));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollegeDetailsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(college.getObjectId(), page.getStringExtra("CollegeId"));
        // The details activity is built from the captured intent, so the check covers the id as it
        // is actually passed.
        CollegeDetailsActivity details = Robolectric.buildActivity(CollegeDetailsActivity.class, page).setup().get();
        AppTesting.waitFor("the college's page", () ->
                college.getString("name").equals(((TextView) details.findViewById(R.id.cName)).getText().toString()));
        college.delete(); // the list shows the first 100 colleges by name: leave the top to the next run
        unflagged.delete();
    }

    @Test
    public void theCollegeListStacksNoScreenAndAFailedReloadSaysSo() throws Exception {
        ParseUser me = student("Ira", unique("College"), unique("Land"), 1, 17, null, 0, 0);
        BraviRenMainTabbed activity = startMain();
        selectTab(activity, 2);
        final ListView list = (ListView) activity.findViewById(R.id.selectCollegeList);
        // A non-null adapter is the sign that the first load finished.
        AppTesting.waitFor("the college list", () -> list.getAdapter() != null);
        assertEquals("no screen stacked", 0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // With the session ended on the server, the pull-down reload fails. The dialog must appear
        // and the refresh indicator must be stopped.
        AppTesting.endSession(me);
        SwipyRefreshLayout layout = (SwipyRefreshLayout) list.getParent();
        pullDown(layout);
        AppTesting.waitFor("the message", () -> "Oops!: Please try again later".equals(Screens.dialogText()));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void aCollegeWithoutALocationShowsItsDetailsWithoutAMap() throws Exception {
        // The college is created at 0, 0, then its location field is removed and saved, so the
        // record has no location at all.
        ParseObject college = college(unique("Unmapped College "), 0, 0);
        college.remove("location");
        college.save();
        // A student enrolled at the college makes the tab show that college's details instead of
        // the list.
        student("Ivo", unique("College"), unique("Land"), 2, 22, college, 0, 0);
        BraviRenMainTabbed activity = startMain();
        selectTab(activity, 2);

        // The wait also needs the address view to be visible, so the details are known to be bound
        // before the map's visibility is read.
        AppTesting.waitFor("the college's details", () -> college.getString("name").equals(text(activity, R.id.cName))
                && activity.findViewById(R.id.cAddress).getVisibility() == View.VISIBLE);
        assertEquals("Students at " + college.getString("name"), text(activity, R.id.cStudentsAt));
        assertEquals(View.GONE, activity.findViewById(R.id.cStaticMap).getVisibility());
    }

    @Test
    public void withACollegeTheTabShowsItsDetailsStudentsAndMore() throws Exception {
        ParseObject college = college(unique("Own College "), 48.85, 2.35);
        Set<String> students = new HashSet<>();
        // Kai and Lea both belong to the college, so the grid is expected to hold exactly two
        // students.
        students.add(student("Kai", unique("College"), unique("Land"), 2, 23, college, 0, 0).getObjectId());
        ParseUser me = student("Lea", unique("College"), unique("Land"), 2, 22, college, 0, 0);
        students.add(me.getObjectId());
        BraviRenMainTabbed activity = startMain();
        selectTab(activity, 2);
        final GridLayout grid = (GridLayout) activity.findViewById(R.id.cGridLayout);

        AppTesting.waitFor("the college and its students", () -> grid.getChildCount() == 2);
        assertEquals(college.getString("name"), text(activity, R.id.cName));
        // The contact texts are fixed literals, so they must match what the college helper stores.
        assertEquals("office@college.example", text(activity, R.id.cEmail));
        assertEquals("0123 456789", text(activity, R.id.cNumber));
        assertEquals("www.college.example", text(activity, R.id.cWebSite));
        assertEquals("1 College Road", text(activity, R.id.cAddress));
        assertEquals("Students at " + college.getString("name"), text(activity, R.id.cStudentsAt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_button).getVisibility());

        // Grid order is not asserted, so the started story only has to belong to one of the two
        // students.
        grid.getChildAt(0).performClick();
        // The story may start only after a load, so the test waits for the started activity before
        // taking it.
        AppTesting.waitFor("a student's story", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent story = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewStory.class.getName(), story.getComponent().getClassName());
        assertEquals(true, students.contains(((Student) story.getParcelableExtra("studentObject")).getStudentId()));

        activity.findViewById(R.id.more_button).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollegeStudentListActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(college.getObjectId(), more.getStringExtra("collegeId"));
        assertEquals(college.getString("name"), more.getStringExtra("collegeName"));
        // The "fromActivity" extra carries the fragment's name so the student list knows where it
        // was opened from.
        assertEquals("YourCollegeFragment", more.getStringExtra("fromActivity"));
    }

    private static int position(ListView list, ParseObject college) {
        // The adapter is checked on every pass, so a list that is not loaded yet gives -1 instead
        // of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            if (college.getObjectId().equals(((College) list.getItemAtPosition(i)).getCollegeUnqId())) {
                return i;
            }
        }
        return -1;
    }

    private static String text(BraviRenMainTabbed activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Builds students on the shared backend, half of them without a country, opens the app's student
 * lists on them and scrolls each list one position at a time, checking that every laid-out row's
 * country text matches the student its adapter holds at that position. Three lists are covered:
 * search results, the browse tab set to a college, and a guest's college student list. The browse
 * and college tests then open a second list and check that the first still holds only its own
 * students. studentAt reads the student behind a position from whichever adapter class the list
 * has, and both ids and the row check depend on it.
 */
package com.braviren.adapters;

import static com.braviren.main.registered_user.MainTabsTesting.selectTab;
import static com.braviren.main.registered_user.MainTabsTesting.startMain;
import static com.braviren.main.registered_user.MainTabsTesting.student;
import static com.braviren.main.registered_user.MainTabsTesting.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.main.registered_user.MainTabsTesting;
import com.braviren.main.registered_user.SearchSelection;
import com.braviren.not_registered.college_view.CollegeStudentListActivity;
import com.braviren.not_registered.college_view.GuestColleges;
import com.braviren.objects.student.Student;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The student lists' rows as they are scrolled and their holders reused, and two lists at once. */
@RunWith(RobolectricTestRunner.class)
public class StudentRowsTest {

    @Test
    public void searchRowsShowOnlyTheirOwnStudentsCountry() throws Exception {
        // All eleven share this last name, which becomes the search query; the extra student below
        // gets another unique one, so only the eleven carry the queried name.
        String name = unique("Rows");
        for (int i = 1; i <= 11; i++) {
            // Odd i keep their country and even i lose it: for i = 1..11, students 2, 4, 6, 8 and
            // 10 have none, so rows with and without a country alternate down the list.
            withoutCountryIfEven(i, student("Finn" + i, name, unique("Land"), 2, 21, null, 0, 0));
        }
        student("Me", unique("Rows"), unique("Land"), 2, 21, null, 0, 0);
        BraviRenMainTabbed main = startMain();
        selectTab(main, 1);
        SearchView field = (SearchView) MainTabsTesting.menuItem(main, R.id.action_search).getActionView();
        field.setQuery(name, true);
        // Submitting the query makes the main screen start the search activity, and that started
        // intent is what builds it here.
        SearchSelection search = Robolectric.buildActivity(SearchSelection.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerViewBrowseFragment);
        AppTesting.waitFor("the first ten found", () -> list.getAdapter().getItemCount() >= 10);

        assertEachRowShowsItsCountry(list);
    }

    @Test
    public void browseRowsShowTheirOwnCountryAndEachScreenItsOwnList() throws Exception {
        ParseObject college = MainTabsTesting.college(unique("Rows College "), 10, 10);
        Set<String> mates = new HashSet<>();
        for (int i = 1; i <= 11; i++) {
            mates.add(withoutCountryIfEven(i, student("Mate" + i, unique("Rows"), unique("Land"), 2, 22, college, 0, 1)).getObjectId());
        }
        student("Me", unique("Rows"), unique("Land"), 2, 22, college, 0, 1);
        BraviRenMainTabbed first = startMain();
        selectTab(first, 1);
        final RecyclerView list = (RecyclerView) first.findViewById(R.id.recyclerViewBrowseFragment);
        ((Spinner) first.findViewById(R.id.browse_spinner)).setSelection(6, false); // College
        // containsAll requires every id in the list to be one of the eleven mates, so the wait
        // also goes on while the list holds anyone else, such as the student created as Me.
        AppTesting.waitFor("the college's students", () -> list.getAdapter().getItemCount() >= 10
                && mates.containsAll(ids(list)));

        assertEachRowShowsItsCountry(list);
        // a second main screen lists everyone; the first still lists the college
        BraviRenMainTabbed second = startMain();
        selectTab(second, 1);
        final RecyclerView all = (RecyclerView) second.findViewById(R.id.recyclerViewBrowseFragment);
        AppTesting.waitFor("the list of all", () -> all.getAdapter().getItemCount() >= 10);
        // Re-reads the first screen's list after the second has loaded its own: it must still hold
        // only the college's mates.
        assertTrue(mates.containsAll(ids(list)));
    }

    @Test
    public void collegeListsShowTheirOwnStudentsAndCountries() throws Exception {
        String tag = unique("");
        ParseObject college = GuestColleges.college("Rows College " + tag, true);
        Set<String> members = new HashSet<>();
        // Twelve members, more than the ten the first wait asks for, so the list must load past
        // that first batch before it equals the whole set.
        for (int i = 1; i <= 12; i++) {
            members.add(withoutCountryIfEven(i, GuestColleges.student("Row" + i, tag, college)).getObjectId());
        }
        ParseObject other = GuestColleges.college("Other College " + tag, true);
        String lone = GuestColleges.student("Lone", tag, other).getObjectId();
        // Logs out so the college lists are opened as a guest, as studentsOf's screen expects.
        ParseUser.logOut();

        final RecyclerView list = studentsOf(college);
        AppTesting.waitFor("the first page", () -> list.getAdapter().getItemCount() >= 10);
        assertEachRowShowsItsCountry(list);
        // Waits until the ids are exactly the twelve members, none missing and none extra.
        AppTesting.waitFor("the second page", () -> ids(list).equals(members));
        assertEachRowShowsItsCountry(list);

        final RecyclerView otherList = studentsOf(other);
        AppTesting.waitFor("the other college's student", () -> ids(otherList).contains(lone));
        // Opening the other college's list must not have changed this one: it still holds exactly
        // the members, without the lone student.
        assertEquals(members, ids(list));
    }

    private static ParseUser withoutCountryIfEven(int i, ParseUser student) throws Exception {
        // i % 2 == 0 picks even i; the field is removed and saved on the server, so the app reads
        // that student with no country.
        if (i % 2 == 0) {
            student.remove("countryFrom");
            student.save();
        }
        return student;
    }

    /** The college's students as its page's "more" button opens them for a guest. */
    private static RecyclerView studentsOf(ParseObject college) {
        // Each call builds its own activity, so two calls give two screens, each with its own
        // list.
        CollegeStudentListActivity screen = Robolectric.buildActivity(CollegeStudentListActivity.class, new Intent()
                .putExtra("collegeId", college.getObjectId()).putExtra("collegeName", college.getString("name"))
                .putExtra("Button", "notbrowseStoriesButton").putExtra("fromActivity", "CollegeDetailsActivity")
                .putExtra("fromHomeScreen", true)).setup().get();
        return (RecyclerView) screen.findViewById(R.id.recyclerView);
    }

    /** Scrolls down row by row: each row laid out shows its own student's country, or none. */
    private static void assertEachRowShowsItsCountry(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to i and idling the main looper lets the list lay out and bind the rows
            // around position i, reusing holders of rows scrolled away; every child then attached
            // is checked, not only row i.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                // A student with no country must show empty text, so a reused holder that kept an
                // earlier student's country fails here.
                String country = studentAt(list, list.getChildAdapterPosition(row)).getCountryFrom();
                assertEquals(country == null ? "" : country, ((TextView) row.findViewById(R.id.countryTxt)).getText().toString());
            }
        }
    }

    private static Set<String> ids(RecyclerView list) {
        // A set, so a student listed twice counts once and order does not matter.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ids.add(studentAt(list, i).getStudentId());
        }
        return ids;
    }

    private static Student studentAt(RecyclerView list, int position) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Search and college adapters hand back a plain object that is cast to Student; any
        // adapter of neither class is taken as the browse adapter, and another type would fail
        // with a ClassCastException.
        if (adapter instanceof RecyclerViewAdapterSearch) {
            return (Student) ((RecyclerViewAdapterSearch) adapter).getObjectAt(position);
        }
        if (adapter instanceof RecyclerViewAdapterCollege) {
            return (Student) ((RecyclerViewAdapterCollege) adapter).getObjectAt(position);
        }
        return ((RecyclerViewAdapterBrowse) adapter).getObjectAt(position);
    }
}

/*
 * Robolectric tests of the logged-out college screens, run against Parse data that the tests
 * create themselves. Each test makes its colleges and students through GuestColleges helpers and
 * logs out. It then builds a screen and polls with waitFor until the asynchronous loads reach a
 * view, and asserts on the rows and on the Intents that taps record. Every name carries a
 * per-instance random tag, and every college made through college(...) goes into a shared list
 * that the @After hook deletes. The one test that calls GuestColleges.offline() runs the Runnable
 * it returns in a finally block.
 */
package com.braviren.not_registered.college_view;

import static com.braviren.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.adapters.RecyclerViewAdapterCollege;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.not_registered.account_creation.Screens;
import com.braviren.objects.college.College;
import com.braviren.objects.student.Student;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GuestCollegesTest {

    /**
     * The first eight hex characters of a random UUID are added to every name a test creates, so
     * runs that share the backend don't collide and each test can pick out its own rows.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private final List<ParseObject> colleges = new ArrayList<ParseObject>();

    /** The test's colleges leave the list, which holds the first 1000 colleges by name. */
    @After
    public void deleteColleges() throws Exception {
        // JUnit runs @After even when the test fails, so a failed assertion still removes the
        // colleges it made.
        ParseObject.deleteAll(colleges);
    }

    /**
     * Wraps GuestColleges.college so each college is recorded for deletion; the flag decides
     * whether the guest list shows it, as the inactive college in the first test checks.
     */
    private ParseObject college(String name, boolean active) throws Exception {
        ParseObject college = GuestColleges.college(name, active);
        colleges.add(college);
        return college;
    }

    @Test
    public void collegesTabListsActiveCollegesByNameAndOpensOne() throws Exception {
        // names that sort first: the list holds the first 1000 colleges by name
        ParseObject second = college("0 Guest " + tag + " B", true);
        ParseObject first = college("0 Guest " + tag + " A", true);
        // This inactive college's name would sort right after A and B; it must not appear at all.
        ParseObject closed = college("0 Guest " + tag + " C", false);
        ParseUser.logOut();
        // setup() drives create, start and resume, so the pager's fragments are attached before
        // they are looked up by tag.
        HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class).setup().get();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
        // position 2 is the third page, which holds the college list.
        final ListView list = (ListView) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.zentaliaCollegeList);
        // The adapter is checked for null before its count, so the poll returns false rather than
        // throwing while the query is still pending.
        waitFor("the colleges", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // Collects the object ids of all rows in adapter order, so position, uniqueness and
        // membership can each be checked.
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((College) list.getAdapter().getItem(i)).getCollegeUnqId());
        }
        // A set drops duplicates, so equal sizes mean no id repeats; for example, five ids with
        // one repeated give a set of four.
        assertEquals("each college once", ids.size(), new HashSet<String>(ids).size());
        // The list also holds other colleges, so A's position is found rather than assumed to be
        // 0.
        int row = ids.indexOf(first.getObjectId());
        assertTrue(row >= 0);
        // B must sit right after A, because with the same prefix and tag only the last letter
        // differs.
        assertEquals(row + 1, ids.indexOf(second.getObjectId()));
        assertFalse(ids.contains(closed.getObjectId()));
        ListAdapter adapter = list.getAdapter();
        // The row is rendered through the adapter with a null convertView, so the text checked is
        // what that row actually shows.
        assertEquals("0 Guest " + tag + " A", ((TextView) adapter.getView(row, null, list).findViewById(R.id.genericText)).getText().toString());

        // performItemClick calls the list's item-click listener; the startActivity that follows is
        // recorded by the shadow instead of being launched.
        list.performItemClick(adapter.getView(row, null, list), row, row);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(CollegeDetailsActivity.class.getName(), page.getComponent().getClassName());
        // The details screen is keyed by the Parse objectId under the "CollegeId" extra.
        assertEquals(first.getObjectId(), page.getStringExtra("CollegeId"));
    }

    @Test
    public void collegePageShowsItsDetailsMapAndStudents() throws Exception {
        final ParseObject college = college("Page College " + tag, true);
        Set<String> students = new HashSet<String>();
        // Nine students are created for a grid that waits for eight, so one of them is left out.
        for (int n = 0; n < 9; n++) {
            ParseUser pupil = GuestColleges.student("Pupil" + n, tag, college);
            if (n == 8) { // the newest, among the 8 shown: a student without a photo
                pupil.remove("profilePhoto");
                // save() blocks until the change is stored, so the page built afterwards sees a
                // student with no photo.
                pupil.save();
            }
            // All nine ids are kept so that the student opened from the grid can be checked
            // against them.
            students.add(pupil.getObjectId());
        }
        ParseUser.logOut();
        // Carries the same "CollegeId" key that the colleges tab sends, plus fromHomeScreen and
        // Button.
        final CollegeDetailsActivity page = Robolectric.buildActivity(CollegeDetailsActivity.class, new Intent()
                .putExtra("CollegeId", college.getObjectId()).putExtra("fromHomeScreen", true)
                .putExtra("Button", "notbrowseStoriesButton")).setup().get();
        final GridLayout grid = (GridLayout) page.findViewById(R.id.cGridLayout);
        // Both the grid count and the college image must hold, so none of the asserts below race
        // either load.
        waitFor("the college and 8 of its students", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 8 && ((ImageView) page.findViewById(R.id.cCollegeImg)).getDrawable() != null;
            }
        });
        assertEquals("Page College " + tag, text(page, R.id.cName));
        assertEquals("+44 1865 270000", text(page, R.id.cNumber));
        assertEquals("office@college.example.com", text(page, R.id.cEmail));
        assertEquals("www.college.example.com", text(page, R.id.cWebSite));
        assertEquals("1 College Road, Oxford", text(page, R.id.cAddress));
        assertEquals("Students at Page College " + tag, text(page, R.id.cStudentsAt));
        // Each of these must be visible once loaded; the static map is left out because it depends
        // on an outside image.
        for (int id : new int[]{R.id.cName, R.id.cNumber, R.id.cEmail, R.id.cAddress, R.id.cCollegeImg, R.id.more_button}) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        }
        // the map image comes from a host outside: shown only with an image, else left hidden
        ImageView map = (ImageView) page.findViewById(R.id.cStaticMap);
        // Either outcome passes; the only failure is a visible map with no drawable.
        assertTrue(map.getVisibility() == View.GONE || map.getDrawable() != null);

        page.findViewById(R.id.cEmail).performClick();
        // The started Intent wraps the mail Intent under EXTRA_INTENT, as a chooser does, so the
        // inner one is unwrapped.
        Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart drops the URI scheme, so only the address is compared.
        assertEquals("office@college.example.com", mail.getData().getSchemeSpecificPart());
        page.findViewById(R.id.cNumber).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is passed after "tel:" unchanged, spaces included.
        assertEquals("tel:+44 1865 270000", call.getData().toString());

        // Idling the main looper lets queued callbacks run before the popup's map is read.
        map.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's MapFragment comes from the platform fragment manager, not the support one
        // used for the tabs.
        List<Marker> markers = ((MapFragment) page.getFragmentManager().findFragmentById(R.id.map_popup)).getMap().getMarkers();
        assertEquals(1, markers.size());
        // One marker sits at the college's stored location, compared within 1e-6 degrees.
        assertEquals(51.754, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-1.254, markers.get(0).getPosition().longitude, 1e-6);

        // a student's photo opens their story once the photo is fetched again
        grid.getChildAt(0).performClick();
        // peek polls without consuming the Intent, so the next line can still take it.
        waitFor("the story", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).peekNextStartedActivity() != null;
            }
        });
        Intent story = shadowOf(page).getNextStartedActivity();
        assertEquals(ViewStory.class.getName(), story.getComponent().getClassName());
        // Which student opens depends on grid order, so the test only checks that it is one of the
        // nine.
        assertTrue(students.contains(((Student) story.getParcelableExtra("studentObject")).getStudentId()));
        assertNotNull(story.getStringExtra("bitmapStr"));

        page.findViewById(R.id.more_button).performClick();
        Intent more = shadowOf(page).getNextStartedActivity();
        assertEquals(CollegeStudentListActivity.class.getName(), more.getComponent().getClassName());
        // The list screen takes the id under lowercase "collegeId", unlike the "CollegeId" key the
        // details screen reads.
        assertEquals(college.getObjectId(), more.getStringExtra("collegeId"));
        assertEquals("CollegeDetailsActivity", more.getStringExtra("fromActivity"));
    }

    @Test
    public void collegeStudentsComeTenAtATimeAndOpenAStory() throws Exception {
        ParseObject college = college("List College " + tag, true);
        Set<String> students = new HashSet<String>();
        // Eleven students is one more than a page of ten, so a second page must load.
        for (int n = 0; n < 11; n++) {
            ParseUser member = GuestColleges.student("Member" + n, tag, college);
            // For the first student, the id recorded is taken from what undated(...) returns; the
            // others use the created user as is.
            students.add((n == 0 ? GuestColleges.undated(member) : member).getObjectId()); // the oldest: row 10
        }
        ParseUser.logOut();
        // as the college's page sends it
        final CollegeStudentListActivity screen = Robolectric.buildActivity(CollegeStudentListActivity.class, new Intent()
                .putExtra("collegeId", college.getObjectId()).putExtra("collegeName", "List College " + tag)
                .putExtra("Button", "notbrowseStoriesButton").putExtra("fromActivity", "CollegeDetailsActivity")
                .putExtra("fromHomeScreen", true)).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                // Uses >= because the second page may already have arrived by the time of the
                // check.
                return list.getAdapter().getItemCount() >= 10;
            }
        });
        // Scrolling to position 9, the tenth row, is expected to bring in the next page.
        list.scrollToPosition(9);
        waitFor("the second page", new Callable<Boolean>() {
            public Boolean call() {
                // Exactly 11 means ten plus one, with no row repeated by the second load.
                return list.getAdapter().getItemCount() == 11;
            }
        });
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < 11; i++) {
            shown.add(((Student) ((RecyclerViewAdapterCollege) list.getAdapter()).getObjectAt(i)).getStudentId());
        }
        // Comparing sets checks that every created student is shown and nothing else, whatever the
        // order.
        assertEquals(students, shown);

        // The last row is brought into view and the looper idled, so a view exists at that
        // position before tapRow.
        list.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        GuestColleges.tapRow(list, 10);
        Intent story = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewStory.class.getName(), story.getComponent().getClassName());
        Student student = story.getParcelableExtra("studentObject");
        assertEquals(((Student) ((RecyclerViewAdapterCollege) list.getAdapter()).getObjectAt(10)).getStudentId(), student.getStudentId());
        // The fromHomeScreen extra from the launching Intent is carried through to the story.
        assertTrue(story.getBooleanExtra("fromHomeScreen", false));
        // The student at row 10 is the undated one, and no dateOfBirthStr extra is put for it.
        assertNull(story.getStringExtra("dateOfBirthStr"));
    }

    @Test
    public void aFailedCollegeLoadIsToldAndTheListScreenOpensACollegeWithoutExtras() throws Exception {
        ParseObject listed = college("0 Guest " + tag + " L", true);
        ParseUser.logOut();
        // The returned Runnable is run in finally, so the rest of this test and later tests go
        // back online even if a wait fails.
        Runnable online = GuestColleges.offline();
        try {
            HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class).setup().get();
            final SwipyRefreshLayout spinner = (SwipyRefreshLayout) home.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.swipyrefreshlayout);
            // The tab's load must end, here by failing, before the list screen is built.
            waitFor("the colleges tab's spinner to stop", () -> !spinner.isRefreshing());
            // nothing in the app starts the list screen yet: no extras
            Robolectric.buildActivity(CollegeListActivity.class).setup();
            // The expected text follows the same "title: message" form that the other dialog
            // checks use.
            waitFor("the failure told", () -> Screens.dialogText().equals("Oops!: Please try again later"));
        } finally {
            online.run();
        }
        // With the connection restored, the same screen built without extras loads its list.
        CollegeListActivity screen = Robolectric.buildActivity(CollegeListActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.zentaliaCollegeList);
        waitFor("the colleges", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        // Walks the rows until it reaches the one whose id matches the college made above.
        while (!((College) list.getAdapter().getItem(row)).getCollegeUnqId().equals(listed.getObjectId())) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(CollegeDetailsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(listed.getObjectId(), page.getStringExtra("CollegeId"));
        // No Button extra came in, yet the details Intent carries "notbrowseStoriesButton".
        assertEquals("notbrowseStoriesButton", page.getStringExtra("Button"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

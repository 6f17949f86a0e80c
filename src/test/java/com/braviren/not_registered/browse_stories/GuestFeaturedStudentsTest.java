/*
 * Tests the guest list of story tellers, both as the first tab of the tabbed home and as the
 * standalone search-results screen, against the live backend. Each test saves a tagged college and
 * students with a post count of 1, one of them with no birth date, and logs out. failAPage then
 * makes one next-page request fail while the Parse SDK is pointed offline and checks that no rows
 * were added. pageUntilShown scrolls page by page until every created student is listed, and rows
 * are tapped to check the ViewStory intent. finally blocks log back in as a created student to
 * zero its featured rating, then delete the college.
 */
package com.braviren.not_registered.browse_stories;

import static com.braviren.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.braviren.adapters.RecyclerViewAdapter;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.not_registered.college_view.GuestColleges;
import com.braviren.objects.student.Student;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GuestFeaturedStudentsTest {

    @Test
    public void guestPagesFeaturedStudentsByTenAndOpensAStory() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // An active college, so it and its students take part in the lists.
        ParseObject college = GuestColleges.college("Featured College " + tag, true);
        // story tellers: one featured, ten more, so that this test's students alone fill two pages
        Set<String> mine = new HashSet<String>();
        // Only this student gets a featured rating of 1; the others get 0.
        ParseUser featured = storyTeller("Featured", tag, college, 1);
        mine.add(featured.getObjectId());
        for (int n = 0; n < 10; n++) {
            mine.add(storyTeller("Reader" + n, tag, college, 0).getObjectId());
        }
        ParseUser undated = GuestColleges.undated(storyTeller("Undated", tag, college, 0));
        mine.add(undated.getObjectId());
        // GuestColleges.student leaves the last created student signed in, so the test logs out to
        // browse as a guest.
        ParseUser.logOut();
        try {
            HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class).setup().get();
            // This is the tag that FragmentPagerAdapter gives the fragment at pager position 0.
            BrowseStoryRecyclerFragment tab = (BrowseStoryRecyclerFragment) home.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            final RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
            failAPage(list, tab);
            List<String> shown = pageUntilShown(list, mine);
            // More than 10 rows shows that at least a second page of 10 was appended.
            assertTrue("a second page", shown.size() > 10);
            // Equal sizes of the list and its set mean that no id repeated across pages.
            assertEquals("no student twice", shown.size(), new HashSet<String>(shown).size());

            // the featured student's row: name, college, country, photo and the featured mark
            final int row = shown.indexOf(featured.getObjectId());
            list.scrollToPosition(row);
            // The row's college is filled in after binding, and it shows in the ageText view, so
            // the test polls until that text appears.
            waitFor("the featured row's college", new Callable<Boolean>() {
                public Boolean call() {
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
                    return holder != null && text(holder.itemView, R.id.ageText).equals("Featured College " + tag);
                }
            });
            View featuredRow = list.findViewHolderForAdapterPosition(row).itemView;
            assertEquals("Featured " + tag, text(featuredRow, R.id.browseName));
            assertEquals("Country " + tag, text(featuredRow, R.id.countryTxt));
            assertEquals(View.VISIBLE, featuredRow.findViewById(R.id.featuredImageView).getVisibility());
            // The photo URL is read from the adapter's Student, not from the row's view.
            assertTrue(((Student) adapter(list).getObjectAt(row)).getProfilePhotoUrl() != null);

            // a tap opens the student's story as a guest
            GuestColleges.tapRow(list, row);
            // Idles 100 ms of looper time so the click handler can start the activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent story = shadowOf(home).getNextStartedActivity();
            assertEquals(ViewStory.class.getName(), story.getComponent().getClassName());
            assertEquals(featured.getObjectId(), ((Student) story.getParcelableExtra("studentObject")).getStudentId());
            assertTrue(story.getBooleanExtra("fromHomeScreen", false));
            // Builds the story screen from the intent to show that it sets up for a guest.
            Robolectric.buildActivity(ViewStory.class, story).setup();
            // tap first idles the double-tap timeout, so this second tap is not joined to the
            // first.
            Intent undatedStory = tap(home, list, shown.indexOf(undated.getObjectId()));
            assertEquals(undated.getObjectId(), ((Student) undatedStory.getParcelableExtra("studentObject")).getStudentId());
            // A student without a birth date must be opened with no birth-date extra at all.
            assertFalse(undatedStory.hasExtra("dateOfBirthStr"));

            // pulling down from the top starts again from the first page
            SwipyRefreshLayout pull = (SwipyRefreshLayout) tab.getView().findViewById(R.id.swipyrefreshlayout);
            ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener"))
                    .onRefresh(SwipyRefreshLayoutDirection.TOP);
            // The list is emptied at once, before the first page comes back.
            assertEquals(0, list.getAdapter().getItemCount());
            waitFor("the first page again", new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getItemCount() >= 10;
                }
            });
        } finally {
            // out of the featured part of other tests' lists, and out of the colleges list
            ParseUser user = ParseUser.logIn(featured.getUsername(), "secret12");
            user.put("featuredRating", 0);
            user.save();
            ParseUser.logOut();
            college.delete();
        }
    }

    @Test
    public void searchResultsPageOnAfterAFailedPageAndOpenAStudentWithoutABirthDate() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        ParseObject college = GuestColleges.college("Results College " + tag, true);
        Set<String> mine = new HashSet<String>();
        for (int n = 0; n < 10; n++) {
            mine.add(storyTeller("Result" + n, tag, college, 0).getObjectId());
        }
        // Here the undated student carries rating 1, so this one is the student reset in the
        // finally block.
        ParseUser undated = GuestColleges.undated(storyTeller("Undated", tag, college, 1));
        mine.add(undated.getObjectId());
        ParseUser.logOut();
        try {
            // The Button extra names the browse-stories button, which the screen reads to open in
            // that mode.
            BrowseStoryRecycler screen = Robolectric.buildActivity(BrowseStoryRecycler.class,
                    new Intent(RuntimeEnvironment.getApplication(), BrowseStoryRecycler.class)
                            .putExtra("Button", "browseStoriesButton")).setup().get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
            failAPage(list, screen);
            List<String> shown = pageUntilShown(list, mine);
            Intent story = tap(screen, list, shown.indexOf(undated.getObjectId()));
            assertEquals(undated.getObjectId(), ((Student) story.getParcelableExtra("studentObject")).getStudentId());
            assertFalse(story.hasExtra("dateOfBirthStr"));
        } finally {
            ParseUser user = ParseUser.logIn(undated.getUsername(), "secret12");
            user.put("featuredRating", 0);
            user.save();
            ParseUser.logOut();
            college.delete();
        }
    }

    /** Taps the row, later than a double tap after the last one; returns the story it opened. */
    private static Intent tap(Activity screen, RecyclerView list, int row) {
        list.scrollToPosition(row);
        // Advances the main looper clock by the double-tap timeout before touching the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        GuestColleges.tapRow(list, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent story = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewStory.class.getName(), story.getComponent().getClassName());
        return story;
    }

    /** After the first page, the next page's call fails as with no network; back online, the list is at its top again. */
    private static void failAPage(RecyclerView list, final Object screen) throws Exception {
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 10;
            }
        });
        // Idles 1500 ms of wall-clock time so that the first page's rows, colleges and photos have
        // loaded before going offline.
        GuestColleges.idleFor(1500); // the page's rows, their colleges and photos
        int count = list.getAdapter().getItemCount();
        // The returned Runnable restores the server URL and retry delay; the finally block runs it
        // even when an assertion fails.
        Runnable online = GuestColleges.offline();
        try {
            // Scrolling to the last row is what asks for the next page.
            list.scrollToPosition(count - 1);
            shadowOf(Looper.getMainLooper()).idle();
            // flag_loading true means a page request is in flight.
            assertTrue("a page asked for", ReflectionHelpers.<Boolean>getField(screen, "flag_loading"));
            waitFor("the page's call to fail", new Callable<Boolean>() {
                public Boolean call() {
                    return !ReflectionHelpers.<Boolean>getField(screen, "flag_loading");
                }
            });
            // The failed request must leave the row count as it was.
            assertEquals("no page while offline", count, list.getAdapter().getItemCount());
        } finally {
            online.run();
        }
        // Back at the top, so the paging that follows starts from the first rows.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ParseUser storyTeller(String firstName, String lastName, ParseObject college, int featuredRating)
            throws Exception {
        // Signs up a student of the college, then sets a post count of 1 and the given featured
        // rating and saves.
        ParseUser student = GuestColleges.student(firstName, lastName, college);
        student.put("postCount", 1);
        student.put("featuredRating", featuredRating);
        student.save();
        return student;
    }

    /** Scrolls to the end page after page until the students appeared; each page adds 10 rows (fewer at the end). */
    private static List<String> pageUntilShown(final RecyclerView list, final Set<String> students) throws Exception {
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 10;
            }
        });
        // The first page is already loaded, so counting starts at 2; the assertion stops the loop
        // once page reaches 100, after 98 more pages.
        for (int page = 2; !shown(list).containsAll(students); page++) {
            assertTrue("the students appear", page < 100);
            final int before = list.getAdapter().getItemCount();
            list.scrollToPosition(before - 1);
            waitFor("page " + page, new Callable<Boolean>() {
                public Boolean call() {
                    // Waits for exactly 10 more rows, or for all students to be listed, since the
                    // last page may add fewer.
                    return list.getAdapter().getItemCount() == before + 10 || shown(list).containsAll(students);
                }
            });
        }
        return shown(list);
    }

    private static List<String> shown(RecyclerView list) {
        // Ids are collected in adapter order, so an index here is the row's adapter position.
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ids.add(((Student) adapter(list).getObjectAt(i)).getStudentId());
        }
        return ids;
    }

    private static RecyclerViewAdapter adapter(RecyclerView list) {
        return (RecyclerViewAdapter) list.getAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

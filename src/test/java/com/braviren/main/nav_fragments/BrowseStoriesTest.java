/*
 * Tests the browse tab (tab 1) of the main activity against students created on the server. Each
 * test picks entries of the toolbar spinner and reads the recycler view's adapter directly. The
 * first test covers paging by ten, newest-first order, pull-down reload and opening a story. The
 * second places colleges, a GPS fix and an age at random so each filter's expected members are
 * separated from other tests' data. The third checks the dialogs and message shown when a filter
 * finds nobody. The pick, pause, students and ids helpers select a filter, wait for its expected
 * students and turn adapter rows into ordered id lists.
 */
package com.braviren.main.nav_fragments;

import static com.braviren.main.registered_user.MainTabsTesting.college;
import static com.braviren.main.registered_user.MainTabsTesting.dragUp;
import static com.braviren.main.registered_user.MainTabsTesting.pullDown;
import static com.braviren.main.registered_user.MainTabsTesting.selectTab;
import static com.braviren.main.registered_user.MainTabsTesting.startMain;
import static com.braviren.main.registered_user.MainTabsTesting.student;
import static com.braviren.main.registered_user.MainTabsTesting.tap;
import static com.braviren.main.registered_user.MainTabsTesting.title;
import static com.braviren.main.registered_user.MainTabsTesting.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.adapters.RecyclerViewAdapterBrowse;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.student.Student;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BrowseStoriesTest {

    /**
     * These are positions in the filter spinner, passed straight to setSelection, so they must
     * follow the spinner's entry order.
     */
    private static final int ALL = 0, FEATURED = 1, FAVOURITES = 2, AGE = 3, NATIONALITY = 4, STUDY_DATES = 5,
            COLLEGE = 6, LOCATION = 7;

    @Test
    public void browseListsStorytellersByTenRefreshesAndOpensAStory() throws Exception {
        String country = unique("Land");
        List<String> tellers = new ArrayList<>();
        // Eleven tellers share one fresh country. The first page holds ten, so the eleventh only
        // arrives with a second page.
        for (int i = 1; i <= 11; i++) {
            tellers.add(student("Teller" + i, unique("Browse"), country, 2, 22, null, 0, 1).getObjectId());
        }
        // Silent and Me share the tellers' country but are not in tellers. The later set equality
        // therefore proves that the nationality list leaves them out.
        student("Silent", unique("Browse"), country, 2, 22, null, 0, 0);
        student("Me", unique("Browse"), country, 2, 22, null, 0, 1);
        BraviRenMainTabbed activity = startMain();
        selectTab(activity, 1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewBrowseFragment);
        // At least ten, because the unfiltered list also holds other tests' students.
        AppTesting.waitFor("the list of all", () -> students(list).size() >= 10);
        pause();
        // A duplicated student would make the set smaller than the list.
        assertEquals("each once", students(list).size(), new HashSet<>(ids(students(list))).size());

        // tellers.get(10) is the last one created. Waiting for it and then finding it at index 0
        // checks newest-first order.
        List<Student> shown = pick(activity, NATIONALITY, tellers.get(10));
        assertEquals("newest first", tellers.get(10), shown.get(0).getStudentId());
        // Dragging repeats until the count is exactly 11: ten from the first page plus the one
        // remaining teller from the second.
        AppTesting.waitFor("the next page at the end of the list", () -> {
            dragUp(list);
            return students(list).size() == 11;
        });
        pause();
        // Equal sets together with a size of 11 mean each teller appears exactly once and nobody
        // else does.
        assertEquals(new HashSet<>(tellers), new HashSet<>(ids(students(list))));
        assertEquals(11, students(list).size());

        // The first Student object is kept so the reload can be detected by identity. The reloaded
        // adapter holds a different object even when the same student is on top.
        Student first = students(list).get(0);
        list.scrollToPosition(0);
        // Idling the main looper applies the scroll before the pull-down starts.
        shadowOf(Looper.getMainLooper()).idle();
        pullDown((ViewGroup) list.getParent());
        AppTesting.waitFor("the list loaded again", () -> students(list).size() >= 10 && students(list).get(0) != first);
        pause();
        List<String> reloaded = ids(students(list));
        assertEquals(tellers.get(10), reloaded.get(0));
        assertEquals("each once", reloaded.size(), new HashSet<>(reloaded).size());
        // Only containsAll is checked here, since the reload is only waited on for ten or more
        // rows.
        assertTrue(tellers.containsAll(reloaded));

        // Tapping the first row is expected to start ViewStory with that row's student, the newest
        // teller, parcelled as "studentObject".
        tap(list, list.getChildAt(0));
        Intent story = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewStory.class.getName(), story.getComponent().getClassName());
        assertEquals(tellers.get(10), ((Student) story.getParcelableExtra("studentObject")).getStudentId());
    }

    @Test
    public void eachFilterShowsItsStudentsAndNoOthers() throws Exception {
        Random random = new Random();
        // Anywhere on earth, so that no other test's college lies within the 50 km of "near".
        double latitude = -75 + 150 * random.nextDouble(), longitude = -180 + 360 * random.nextDouble();
        ParseObject here = college(unique("Near College "), latitude, longitude);
        // Five degrees of latitude north is roughly 555 km, far outside the 50 km of "near".
        ParseObject far = college(unique("Far College "), latitude + 5, longitude);
        String country = unique("Land");
        // An age no other test's students have: the Age filter has no other key to keep them apart.
        int age = 150 + random.nextInt(1500);

        // Star and Other each get their own unique land and sit at the far college. Star is
        // created with Integer.MAX_VALUE where every other student has 0, and is the one expected
        // first in the unfiltered list.
        String star = student("Star", unique("Filter"), unique("Land"), 1, 30, far, Integer.MAX_VALUE, 1).getObjectId();
        String other = student("Other", unique("Filter"), unique("Land"), 1, age + 10, far, 0, 1).getObjectId();
        String silent = student("Silent", unique("Filter"), country, 3, age, here, 0, 0).getObjectId();
        String mate = student("Mate", unique("Filter"), country, 3, age + 1, here, 0, 1).getObjectId();
        ParseUser me = student("Me", unique("Filter"), country, 3, age, here, 0, 1);
        // Only Other is added to Me's favourites relation, so the favourites list must be exactly
        // Other.
        me.getRelation("favourites_relationship").add(ParseObject.createWithoutData("_User", other));
        me.save();
        // A GPS fix 0.1 degree north of the near college (about 11 km) becomes the last known
        // location. That puts "here" within 50 km and "far" about 544 km away.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude + 0.1);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        BraviRenMainTabbed activity = startMain();
        selectTab(activity, 1);

        // Silent, created with 0 as the last argument, is expected absent, as is Me.
        List<String> all = ids(pick(activity, ALL, star));
        assertEquals("featured first", star, all.get(0));
        assertEquals("each once", all.size(), new HashSet<>(all).size());
        assertFalse(all.contains(me.getObjectId()));
        assertFalse(all.contains(silent));

        List<String> featured = ids(pick(activity, FEATURED, star));
        assertFalse(featured.contains(mate));

        assertEquals(List.of(other), ids(pick(activity, FAVOURITES, other)));

        // Mate, one year older, is expected in the age list, while Other at ten years older is
        // not. Silent matches the age exactly but is still left out.
        List<String> sameAge = ids(pick(activity, AGE, mate));
        assertFalse(sameAge.contains(other));
        assertFalse(sameAge.contains(silent));

        // The country is shared by Silent, Mate and Me, yet only Mate is expected.
        assertEquals(List.of(mate), ids(pick(activity, NATIONALITY, mate)));

        // Mate shares the 3 passed by Me and Silent; Other, created with 1, is expected absent.
        List<String> sameStage = ids(pick(activity, STUDY_DATES, mate));
        assertFalse(sameStage.contains(other));
        assertFalse(sameStage.contains(me.getObjectId()));

        // Silent, who is absent from every other filter, is expected here alongside Mate.
        assertEquals("stories or not", Set.of(mate, silent), new HashSet<>(ids(pick(activity, COLLEGE, mate, silent))));

        assertEquals(List.of(mate), ids(pick(activity, LOCATION, mate)));
    }

    @Test
    public void filtersFindingNobodySayWhy() throws Exception {
        student("Alone", unique("Filter"), unique("Land"), 2, 40, null, 0, 0);
        BraviRenMainTabbed activity = startMain();
        selectTab(activity, 1);
        TextView noResult = (TextView) activity.findViewById(R.id.no_result_textView);

        // Each pass dismisses the dialog and resets the shadow. Otherwise the next wait would find
        // the previous, already showing dialog.
        for (int filter : new int[]{FAVOURITES, NATIONALITY}) {
            spinner(activity).setSelection(filter, false);
            AppTesting.waitFor("the empty result's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals("No data found", title(ShadowAlertDialog.getLatestAlertDialog()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowAlertDialog.reset();
        }

        // The college filter's dialog is checked after a single looper idle, without waiting on
        // the server. Confirming it leaves the explanation visible in the no-result text.
        spinner(activity).setSelection(COLLEGE, false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("College not found", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals("You don't have a college of your interest in yet! You can change that in your profile", noResult.getText().toString());

        // This test sets no last known location, and the location filter answers with "Location
        // not found".
        spinner(activity).setSelection(LOCATION, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location not found", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static Spinner spinner(BraviRenMainTabbed activity) {
        return (Spinner) activity.findViewById(R.id.browse_spinner);
    }

    /** Picks the filter in the toolbar's spinner and waits for its first page, which holds the expected students. */
    private static List<Student> pick(BraviRenMainTabbed activity, int filter, final String... expected) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewBrowseFragment);
        // Passing false to setSelection selects the entry without animation.
        spinner(activity).setSelection(filter, false);
        // The wait ends as soon as all expected ids are present, whatever else the first page
        // holds.
        AppTesting.waitFor("the list of filter " + filter, () -> ids(students(list)).containsAll(List.of(expected)));
        pause();
        return students(list);
    }

    /**
     * A user's pause before the next move. A list that fits on the screen asks for its next page
     * at once; a reply still on its way when the filter changes would land in the next list.
     */
    private static void pause() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        // The one second is measured as wall time inside waitFor instead of a plain sleep.
        AppTesting.waitFor("a second", () -> System.currentTimeMillis() > end);
    }

    private static boolean refreshing(RecyclerView list) {
        return ((SwipyRefreshLayout) list.getParent()).isRefreshing();
    }

    private static List<Student> students(RecyclerView list) {
        // Rows are read from the adapter, so the list includes items that are not laid out on
        // screen.
        RecyclerViewAdapterBrowse adapter = (RecyclerViewAdapterBrowse) list.getAdapter();
        List<Student> students = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            students.add((Student) adapter.getObjectAt(i));
        }
        return students;
    }

    private static List<String> ids(List<Student> students) {
        // Ids keep the adapter's order, which the order assertions rely on.
        List<String> ids = new ArrayList<>();
        for (Student s : students) {
            ids.add(s.getStudentId());
        }
        return ids;
    }
}

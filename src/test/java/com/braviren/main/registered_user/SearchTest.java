/*
 * Robolectric tests of student search started from the Browse tab. results types the query into
 * the tab's SearchView, takes the SearchSelection intent the main screen starts, and checks the
 * text passed on as searchString; the tests then build SearchSelection from that intent. They
 * check that matches are found regardless of case and all listed, that a tapped row opens that
 * student's story, and that finding nobody or a refused query shows a Sorry dialog.
 */
package com.braviren.main.registered_user;

import static com.braviren.main.registered_user.MainTabsTesting.dragUp;
import static com.braviren.main.registered_user.MainTabsTesting.menuItem;
import static com.braviren.main.registered_user.MainTabsTesting.selectTab;
import static com.braviren.main.registered_user.MainTabsTesting.startMain;
import static com.braviren.main.registered_user.MainTabsTesting.student;
import static com.braviren.main.registered_user.MainTabsTesting.tap;
import static com.braviren.main.registered_user.MainTabsTesting.title;
import static com.braviren.main.registered_user.MainTabsTesting.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.braviren.AppTesting;
import com.braviren.adapters.RecyclerViewAdapterSearch;
import com.braviren.main.registered_user.notifications_stack.Notifications;
import com.braviren.main.viewing_story.ViewStory;
import com.braviren.objects.student.Student;
import com.parse.ParseSession;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import bolts.Task;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchFindsStudentsByNameByTenAndOpensOne() throws Exception {
        // Eleven students share this surname and no one else has it, so exactly they should be
        // found; found holds their ids.
        String name = unique("Srch");
        Set<String> found = new HashSet<>();
        for (int i = 1; i <= 11; i++) {
            found.add(student("Finn" + i, name, unique("Land"), 2, 21, null, 0, 0).getObjectId());
        }
        // Signed up last, Me is the logged-in searcher; its own surname differs, so it is not
        // among the matches.
        student("Me", unique("Srch"), unique("Land"), 2, 21, null, 0, 0);
        // The stored surnames are mixed case, so upper-casing the query checks that matching
        // ignores case.
        SearchSelection search = search(name.toUpperCase());
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerViewBrowseFragment);

        // The first wait needs ten rows; the second drags the list up on each poll until the
        // eleventh is listed.
        AppTesting.waitFor("the first ten found", () -> ids(list).size() >= 10);
        AppTesting.waitFor("the eleventh at the end of the list", () -> {
            dragUp(list);
            return ids(list).size() == 11;
        });
        // The same set of ids: every student with the surname, and nobody else.
        assertEquals(found, ids(list));

        // Back to the top, with the looper idled, so child 0 is the view of adapter position 0
        // that the lines below compare with.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(list, list.getChildAt(0));
        Intent story = shadowOf(search).getNextStartedActivity();
        assertEquals(ViewStory.class.getName(), story.getComponent().getClassName());
        Student first = (Student) ((RecyclerViewAdapterSearch) list.getAdapter()).getObjectAt(0);
        assertEquals(first.getStudentId(), ((Student) story.getParcelableExtra("studentObject")).getStudentId());
        // dateOfBirthStr holds the age given at sign-up, 21, as text.
        assertEquals("21", story.getStringExtra("dateOfBirthStr"));
    }

    @Test
    public void searchFindingNobodySaysSorryAndCloses() throws Exception {
        student("Me", unique("Srch"), unique("Land"), 2, 21, null, 0, 0);
        SearchSelection search = search(unique("Nobody"));

        AppTesting.waitFor("the Sorry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry", title(dialog));
        // Confirming the dialog must finish the search screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isFinishing());
    }

    @Test
    public void aSearchTheServerRefusesSaysSo() throws Exception {
        student("Me", unique("Srch"), unique("Land"), 2, 21, null, 0, 0);
        // The intent is taken while the session is still valid, so only SearchSelection's own
        // query meets the ended session.
        Intent results = results(unique("Finn"));
        // A password reset has ended the session on the server meanwhile.
        Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();
        Robolectric.buildActivity(SearchSelection.class, results).setup();

        AppTesting.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry", title(dialog));
        assertEquals("Please try again later", Notifications.message(dialog));
    }

    /** Types the text into the Browse tab's search field and opens the results it starts. */
    private static SearchSelection search(String text) throws Exception {
        return Robolectric.buildActivity(SearchSelection.class, results(text)).setup().get();
    }

    /** The search results' intent that typing the text into the Browse tab's search field starts. */
    private static Intent results(String text) throws Exception {
        BraviRenMainTabbed main = startMain();
        selectTab(main, 1);
        // menuItem rebuilds the menu first, so the search item is there; submitting with true
        // makes the main screen start the results.
        SearchView field = (SearchView) menuItem(main, R.id.action_search).getActionView();
        field.setQuery(text, true);
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(text, results.getStringExtra("searchString"));
        return results;
    }

    /**
     * Reads the adapter rather than the views, so rows scrolled out of sight count too; as a set,
     * the order of the rows does not matter.
     */
    private static Set<String> ids(RecyclerView list) {
        RecyclerViewAdapterSearch adapter = (RecyclerViewAdapterSearch) list.getAdapter();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.add(((Student) adapter.getObjectAt(i)).getStudentId());
        }
        return ids;
    }
}

/*
 * Tests the Your Story tab, which startMain shows without selecting a tab. The first test checks
 * the header, a first page of ten stories plus one more after scrolling, the share link, and
 * deleting a story through the edit toggle. The other tests cover a student with no stories, who
 * sees the write-a-story banner and a disabled share item, and a student without a profile photo,
 * who still gets a working menu. The text, firstText and visibleDeleteButton helpers search a
 * row's view tree so waits can run before rows exist.
 */
package com.braviren.main.nav_fragments;

import static com.braviren.main.registered_user.MainTabsTesting.dragUp;
import static com.braviren.main.registered_user.MainTabsTesting.menuItem;
import static com.braviren.main.registered_user.MainTabsTesting.pick;
import static com.braviren.main.registered_user.MainTabsTesting.startMain;
import static com.braviren.main.registered_user.MainTabsTesting.student;
import static com.braviren.main.registered_user.MainTabsTesting.title;
import static com.braviren.main.registered_user.MainTabsTesting.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.main.registered_user.settings.SettingsActivity;
import com.braviren.main.viewing_story.DeletePostButton;
import com.braviren.main.write_story.WriteStory;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class YourStoryTest {

    @Test
    public void yourStoryShowsHeaderAndPostsByTenSharesAndDeletes() throws Exception {
        // Eleven is passed where other tests pass 0 or 1, and the list is then expected to hold a
        // header plus ten stories, with one more after scrolling.
        final ParseUser me = student("Yara", unique("Story"), unique("Land"), 2, 20, null, 0, 11);
        BraviRenMainTabbed activity = startMain();
        final ListView list = (ListView) activity.findViewById(R.id.listViewOfYourStory);

        // The count includes the header row: 1 header plus 10 stories is 11. The wait also
        // requires the header's counts, date and hidden progress bar.
        AppTesting.waitFor("the header, its photo and the first ten stories", () -> list.getCount() == 11
                && text(list.getChildAt(0), R.id.friendsAndFollowers).equals("0 favourites \u2022 0 readers")
                && !text(list.getChildAt(0), R.id.postDate).isEmpty()
                && list.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        View header = list.getChildAt(0);
        assertEquals("Yara " + me.getString("lastName"), text(header, R.id.userDetails));
        // The expected date is today's, formatted as dd/MM/yy.
        assertEquals("Latest Update: " + new SimpleDateFormat("dd/MM/yy").format(new Date()), text(header, R.id.postDate));
        // The banner stays hidden while the student has stories; the no-stories test expects it
        // visible.
        assertEquals(View.GONE, header.findViewById(R.id.bannerLinearlayout).getVisibility());
        // Passing -1 reads the first visible, non-empty text of the row.
        assertEquals("the newest story first", "Story 11 of Yara", text(list.getChildAt(1), -1));
        // The user's postCount is 11, even though only ten stories are listed so far.
        assertEquals("the count of all stories", 11, ParseQuery.getQuery("_User").get(me.getObjectId()).getInt("postCount"));

        AppTesting.waitFor("the eleventh story after scrolling to the end", () -> {
            dragUp(list);
            return list.getCount() == 12;
        });

        // The share item starts a chooser whose EXTRA_INTENT carries the link with the user's
        // object id.
        assertTrue(pick(activity, R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://share-host.example/stories/" + me.getObjectId(), share.getStringExtra(Intent.EXTRA_TEXT));

        // The delete item's title toggles from EDIT to DONE, and after that a visible delete
        // button is expected in the list.
        assertEquals("EDIT", menuItem(activity, R.id.delete_item).getTitle().toString());
        assertTrue(pick(activity, R.id.delete_item));
        assertEquals("DONE", menuItem(activity, R.id.delete_item).getTitle().toString());
        DeletePostButton delete = visibleDeleteButton(list);
        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Story", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list drops from 12 rows to 11, and ten posts remain on the server.
        AppTesting.waitFor("the story gone from the list", () -> list.getCount() == 11);
        assertEquals(10, ParseQuery.getQuery("Post").whereEqualTo("user", me).count());
    }

    @Test
    public void aStudentWithoutStoriesIsAskedToWriteOne() throws Exception {
        student("Nia", unique("Story"), unique("Land"), 1, 18, null, 0, 0);
        BraviRenMainTabbed activity = startMain();
        final ListView list = (ListView) activity.findViewById(R.id.listViewOfYourStory);

        // getChildAt(0) is null until the list lays out its header, so it is checked before its
        // banner.
        AppTesting.waitFor("the no-posts header", () -> list.getChildAt(0) != null
                && list.getChildAt(0).findViewById(R.id.bannerLinearlayout).getVisibility() == View.VISIBLE);
        // Only the header row is present when there are no stories.
        assertEquals(1, list.getCount());
        assertFalse(menuItem(activity, R.id.share).isEnabled());

        activity.findViewById(R.id.write_your_story).performClick();
        assertEquals(WriteStory.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStudentWithoutAPhotoGetsTheMenu() throws Exception {
        ParseUser me = student("Ona", unique("Story"), unique("Land"), 1, 18, null, 0, 0);
        // profilePhoto is removed from the saved user before the activity starts.
        me.remove("profilePhoto");
        me.save();
        BraviRenMainTabbed activity = startMain();

        // The wait ends once the menu is created and holds the settings item.
        AppTesting.waitFor("the Your Story menu", () -> menuItem(activity, R.id.settings) != null);
        assertTrue(pick(activity, R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The text of the view with that id in the row, or of the row's first text (id -1). */
    private static String text(View row, int id) {
        // A missing row reads as empty text, so wait conditions can run before the list lays out.
        if (row == null) {
            return "";
        }
        TextView view = id == -1 ? firstText(row) : (TextView) row.findViewById(id);
        return view == null ? "" : view.getText().toString().trim();
    }

    private static TextView firstText(View view) {
        // The search is depth-first. It skips invisible views and empty texts, and an invisible
        // group hides its whole subtree.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = firstText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static DeletePostButton visibleDeleteButton(View view) {
        // Only the button's own visibility is checked. The search descends into every group,
        // visible or not, and returns the first match.
        if (view instanceof DeletePostButton && view.getVisibility() == View.VISIBLE) {
            return (DeletePostButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DeletePostButton found = visibleDeleteButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

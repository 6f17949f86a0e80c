package com.braviren.main.viewing_story;

import static com.braviren.main.viewing_story.StoryFixtures.loggedIn;
import static com.braviren.main.viewing_story.StoryFixtures.questionPost;
import static com.braviren.main.viewing_story.StoryFixtures.storyOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.objects.post.Post;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Stories of the older kind (no HTML) in both story screens, scrolled so that their rows are reused. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPostRowsTest {

    @Test
    public void tripsOfOnePointShowAndNoRowKeepsTheQuestionOfAnother() throws Exception {
        ParseUser owner = AppTesting.signUpStudent("Lea", "Legacy", "Chile", 3, 30, "secret1");
        questionPost(owner, "Why this college?", "The library");
        // Fourteen trips fill positions 2 to 15 after the question post at position 1, so there
        // are fifteen posts, more than the ten of the first page.
        for (int position = 2; position <= 15; position++) {
            ParseObject trip = new ParseObject("Post");
            trip.put("type", Post.PostType.Trip.getPostVal());
            // Each trip has a single point, and its latitude string differs by position (position
            // 2 gives "59.92"), so no two trips carry the same point.
            trip.put("tripPoints", new JSONArray().put(new JSONObject().put("latitude", "59.9" + position).put("longitude", "10.7")));
            trip.put("user", ParseObject.createWithoutData("_User", owner.getObjectId()));
            trip.save();
        }
        AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        // The viewer signs up after the owner, so the story is read by a student other than its
        // owner.
        loggedIn(true);

        ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        assertEachRowAsksItsOwnQuestion((ListView) story.findViewById(R.id.viewstoryListView), R.id.legacyTextQuestion);
        // as a link to the student in another story opens their story, whose first page fits the screen
        ViewStoryFriend friend = Robolectric.buildActivity(ViewStoryFriend.class,
                storyOf(owner).setClass(story, ViewStoryFriend.class).putExtra("identical", false)).setup().get();
        final ListView friendList = (ListView) friend.findViewById(R.id.viewstoryListViewFriend);
        // Eleven rows are the header and the first ten posts.
        AppTesting.waitFor("the first page", () -> friendList.getAdapter().getCount() == 11);
        assertOnlyTheFirstPostAsks(friendList, R.id.legacyTextQuestionFriend);
    }

    /**
     * Drags the first page up until the second comes, then scrolls the header and the fifteen posts
     * down and back up a little at a time, rows leaving the screen reused for those coming in; all
     * the while only the first post asks a question.
     */
    private static void assertEachRowAsksItsOwnQuestion(final ListView list, int questionId) throws Exception {
        AppTesting.waitFor("the first page", () -> list.getAdapter().getCount() == 11);
        // At most ten drags, stopping as soon as the count moves past the first page.
        for (int i = 0; i < 10 && list.getAdapter().getCount() == 11; i++) {
            ViewStoryTest.dragUp(list);
            assertOnlyTheFirstPostAsks(list, questionId);
        }
        // Sixteen rows are the header and all fifteen posts.
        AppTesting.waitFor("the second page", () -> list.getAdapter().getCount() == 16);
        // Forty steps of 40 pixels down, then forty of 40 pixels back up, so the list ends where
        // it started and every row is reused both ways.
        for (int step = 0; step < 80; step++) {
            list.scrollListBy(step < 40 ? 40 : -40);
            // Runs what the scroll posted to the main thread, so the rows are bound before they
            // are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertOnlyTheFirstPostAsks(list, questionId);
        }
    }

    private static void assertOnlyTheFirstPostAsks(ListView list, int questionId) {
        for (int c = 0; c < list.getChildCount(); c++) {
            int position = list.getFirstVisiblePosition() + c;
            TextView question = (TextView) list.getChildAt(c).findViewById(questionId);
            // A hidden question counts as no question, so a reused row may keep old text only
            // while it is not shown.
            String asked = question.isShown() ? question.getText().toString() : "";
            // Position 0 is the header and posts follow oldest first, so the question post, saved
            // first, is at position 1.
            assertEquals("row " + position, position == 1 ? "Why this college?" : "", asked);
        }
    }
}

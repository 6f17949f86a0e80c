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
    public void tripsOfOnePointShowAndNoRowKeepsAnotherPostsQuestion() throws Exception {
        ParseUser owner = AppTesting.signUpStudent("Lea", "Legacy", "Chile", 3, 30, "secret1");
        questionPost(owner, "Why this college?", "The library");
        for (int i = 0; i < 9; i++) {
            ParseObject trip = new ParseObject("Post");
            trip.put("type", Post.PostType.Trip.getPostVal());
            trip.put("tripPoints", new JSONArray().put(new JSONObject().put("latitude", "59.9" + i).put("longitude", "10.7" + i)));
            trip.put("user", ParseObject.createWithoutData("_User", owner.getObjectId()));
            trip.save();
        }
        AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        loggedIn(true);

        ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        assertOnlyTheFirstPostAsks((ListView) story.findViewById(R.id.viewstoryListView), R.id.legacyTextQuestion);
        // as a link to the student in another story opens their story
        ViewStoryFriend friend = Robolectric.buildActivity(ViewStoryFriend.class,
                storyOf(owner).setClass(story, ViewStoryFriend.class).putExtra("identical", false)).setup().get();
        assertOnlyTheFirstPostAsks((ListView) friend.findViewById(R.id.viewstoryListViewFriend), R.id.legacyTextQuestionFriend);
    }

    /** Scrolls down the header and the ten posts row by row: only the first post shows a question. */
    private static void assertOnlyTheFirstPostAsks(final ListView list, int questionId) throws Exception {
        AppTesting.waitFor("the ten posts", () -> list.getAdapter().getCount() == 11);
        for (int position = 0; position < 11; position++) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView question = (TextView) list.getChildAt(c).findViewById(questionId);
                boolean asks = question.isShown() && question.getText().length() > 0;
                assertEquals("row " + (list.getFirstVisiblePosition() + c), list.getFirstVisiblePosition() + c == 1, asks);
            }
        }
    }
}

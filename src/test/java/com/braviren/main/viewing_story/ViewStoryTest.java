/*
 * Robolectric tests that open a student's story in ViewStory (and, from a link, in
 * ViewStoryFriend) against a Parse backend, then check what the list, the toolbar menu, dialogs,
 * started intents and server records show. Most tests sign up the story's owner, save posts
 * through StoryFixtures, sign up a second student, set the LoggedIn preference, build the activity
 * from storyOf and wait for the adapter count before looking at rows. The adapter always holds one
 * header row at position 0 (name, counts, banner), so its count is the number of posts plus one,
 * and the first page holds ten posts. The private helpers below scroll a row into view, reach a
 * rich post's paragraph views, take the next started intent and open or close the map dialog, and
 * dragUp is shared with LegacyPostRowsTest.
 */
package com.braviren.main.viewing_story;

import static com.braviren.main.viewing_story.StoryFixtures.loggedIn;
import static com.braviren.main.viewing_story.StoryFixtures.longPress;
import static com.braviren.main.viewing_story.StoryFixtures.mapParagraph;
import static com.braviren.main.viewing_story.StoryFixtures.photo;
import static com.braviren.main.viewing_story.StoryFixtures.questionPost;
import static com.braviren.main.viewing_story.StoryFixtures.richPost;
import static com.braviren.main.viewing_story.StoryFixtures.storyOf;
import static com.braviren.main.viewing_story.StoryFixtures.tapFirstCharacter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.profile.SmartYourProfileActivity;
import com.braviren.main.view_profile.ViewProfile;
import com.braviren.not_registered.account_creation.Login;
import com.braviren.objects.student.Student;
import com.braviren.utilities.ImageZoomFriends;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/**
 * The main looper is driven by hand with idle() after each scroll, touch or dismissal, so that
 * posted layout and UI work has run before the next assertion reads a view.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewStoryTest {

    /**
     * One legacy question post and one HTML post, so both kinds of row are built in a single list.
     */
    @Test
    public void readingAStoryShowsItsPostsAndCountsTheRead() throws Exception {
        ParseUser owner = AppTesting.signUpStudent("Ola", "Story", "Norway", 2, 21, "secret1");
        questionPost(owner, "Why this college?", "The library");
        richPost(owner, "<p dir=\"ltr\">Hello from the harbour</p>\n", null);
        AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        loggedIn(true);

        // The intent is the one a browse row sends, built from the owner's _User by storyOf.
        ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        final ListView list = (ListView) story.findViewById(R.id.viewstoryListView);
        // Header plus the two posts gives three rows.
        AppTesting.waitFor("both posts", () -> list.getAdapter().getCount() == 3);

        // The header joins first and last name with one space.
        assertEquals("Ola Story", text(row(list, 0), R.id.userDetails));
        assertEquals("Why this college?", text(row(list, 1), R.id.legacyTextQuestion));
        assertEquals("The library", text(row(list, 1), R.id.legacyText));
        // Child 0 of the post's views is its delete button, so child 1 is the first paragraph;
        // trim drops the whitespace the paragraph's newline leaves around the text.
        assertEquals("Hello from the harbour", ((TextView) postViews(row(list, 2)).getChildAt(1)).getText().toString().trim());
        assertEquals(View.GONE, story.findViewById(R.id.progressBarStory).getVisibility());
        // The owner's read count lives in a ViewCount object whose userId points at the owner; one
        // opening of the story must raise ViewCounter to exactly one.
        final ParseQuery<ParseObject> readers = ParseQuery.getQuery("ViewCount").whereEqualTo("userId", owner);
        AppTesting.waitFor("the read counted", () -> readers.find().get(0).getInt("ViewCounter") == 1);
    }

    @Test
    public void favouriteTogglesBothWaysOnTheServerAndOnScreen() throws Exception {
        final ParseUser owner = AppTesting.signUpStudent("Fran", "Fave", "Ghana", 3, 25, "secret1");
        richPost(owner, "<p dir=\"ltr\">Graduation day</p>\n", null);
        final ParseUser viewer = AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        loggedIn(true);
        ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        final ListView list = (ListView) story.findViewById(R.id.viewstoryListView);
        // The header's counts text starts with the favourite count, so the test waits until it has
        // been filled in before toggling.
        AppTesting.waitFor("the counts", () -> text(row(list, 0), R.id.friendsAndFollowers).startsWith("0 favourites"));
        Menu menu = ((Toolbar) story.findViewById(R.id.toolbar)).getMenu();

        // The menu handler is called directly with edit_item, the favourite toggle, instead of
        // tapping the toolbar.
        story.onOptionsItemSelected(menu.findItem(R.id.edit_item));
        AppTesting.waitFor("one favourite on screen", () -> text(row(list, 0), R.id.friendsAndFollowers).startsWith("1 favourites"));
        // Favouriting is checked in three server places: the viewer's favourites id list, the
        // owner's ViewCount favouriteCounter list and the viewer's favourites_relationship
        // relation.
        AppTesting.waitFor("the favourite saved", () -> favourites(viewer).contains(owner.getObjectId()));
        assertTrue(favouritedBy(owner).contains(viewer.getObjectId()));
        ParseUser saved = ParseQuery.getQuery(ParseUser.class).get(viewer.getObjectId());
        assertEquals(1, saved.getRelation("favourites_relationship").getQuery().whereEqualTo("objectId", owner.getObjectId()).count());
        // The toggle's icon switches to the clicked drawable while the owner is a favourite.
        assertEquals(R.drawable.titlebar_favourite_click, shadowOf(menu.findItem(R.id.edit_item).getIcon()).getCreatedFromResId());

        // A second selection must undo every change of the first, on screen, on the server and in
        // the icon.
        story.onOptionsItemSelected(menu.findItem(R.id.edit_item));
        AppTesting.waitFor("no favourite on screen", () -> text(row(list, 0), R.id.friendsAndFollowers).startsWith("0 favourites"));
        AppTesting.waitFor("the removal saved", () -> !favourites(viewer).contains(owner.getObjectId()));
        assertFalse(favouritedBy(owner).contains(viewer.getObjectId()));
        saved = ParseQuery.getQuery(ParseUser.class).get(viewer.getObjectId());
        assertEquals(0, saved.getRelation("favourites_relationship").getQuery().whereEqualTo("objectId", owner.getObjectId()).count());
        assertEquals(R.drawable.titlebar_favourite, shadowOf(menu.findItem(R.id.edit_item).getIcon()).getCreatedFromResId());
    }

    @Test
    public void flaggingAndSharingTheStory() throws Exception {
        ParseUser owner = AppTesting.signUpStudent("Fil", "Flag", "Kenya", 2, 23, "secret1");
        richPost(owner, "<p dir=\"ltr\">Exam week</p>\n", null);
        AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        loggedIn(true);
        final ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        Menu menu = ((Toolbar) story.findViewById(R.id.toolbar)).getMenu();

        story.onOptionsItemSelected(menu.findItem(R.id.flag_item));
        // The confirmation is the most recent dialog until the flag is accepted.
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to flag this story as being inappropriate or spam?", text(confirm.getWindow().getDecorView(), R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting replaces it with a new dialog, so the wait ends when the latest dialog is no
        // longer the confirmation.
        AppTesting.waitFor("the flag taken", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("The story will be reviewed soon", text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.message));

        assertTrue(menu.findItem(R.id.share).isEnabled());
        story.onOptionsItemSelected(menu.findItem(R.id.share));
        // Share starts a chooser whose EXTRA_INTENT holds the actual ACTION_SEND intent.
        Intent chooser = shadowOf(story).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the story's web path built from the owner's object id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/stories/" + owner.getObjectId()));
    }

    @Test
    public void photosMapsHeaderAndLinksOpenTheirScreens() throws Exception {
        // The friend gets a post of their own so that their story, opened from the link, has a row
        // to count.
        final ParseUser friend = AppTesting.signUpStudent("Fay", "Friend", "Chile", 3, 24, "secret0");
        richPost(friend, "<p dir=\"ltr\">My first term</p>\n", null);
        ParseUser owner = AppTesting.signUpStudent("Ola", "Links", "Norway", 2, 21, "secret1");
        ParseFile photo = photo();
        // The post's views come out in this order: delete button, friend link, web link, photo,
        // location map, trip map, which fixes the child indexes used below.
        richPost(owner, "<p dir=\"ltr\"><a href=\"braviren://viewstudent/" + friend.getObjectId() + "\" class=\"favourite\" data=\""
                + friend.getObjectId() + "\">Fay Friend</a> and me</p>\n"
                + "<p dir=\"ltr\"><a href=\"http://www.example.com/campus\" class=\"link\">campus site</a></p>\n"
                + "<p><a class=\"image_normal\"><img src=\"" + photo.getUrl() + "\"></a></p>\n"
                + mapParagraph("location_map", "51.5,-0.12")
                + mapParagraph("trip_map", "from:51.4,-0.07&to:50.8,-0.13"), new ParseGeoPoint(51.5, -0.12), photo);
        AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        loggedIn(true);
        final ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        final ListView list = (ListView) story.findViewById(R.id.viewstoryListView);
        AppTesting.waitFor("the post", () -> list.getAdapter().getCount() == 2);
        ViewGroup post = postViews(row(list, 1));

        // A long press on the image paragraph opens ImageZoomFriends with the photo's URL.
        longPress(post.getChildAt(3));
        assertEquals(photo.getUrl(), next(story, ImageZoomFriends.class).getStringExtra("imageUrl"));

        // A long press on the location map shows the map dialog with one marker at the coordinates
        // from the paragraph's data attribute.
        longPress(post.getChildAt(4));
        GoogleMap map = shownMap(story);
        assertEquals(51.5, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-0.12, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        closeMap(story);
        // The trip map's from and to points become two markers joined by one polyline.
        longPress(post.getChildAt(5));
        map = shownMap(story);
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        closeMap(story);

        // A tap on the web link starts an ACTION_VIEW intent for its href.
        tapFirstCharacter((TextView) post.getChildAt(2));
        Intent browser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/campus", browser.getDataString());

        // Clicking the header opens ViewProfile for the story's owner.
        row(list, 0).findViewById(R.id.mainLinearlayout).performClick();
        Student profiled = next(story, ViewProfile.class).getParcelableExtra("studentObject");
        assertEquals(owner.getObjectId(), profiled.getStudentId());

        // The friend link's screen is started only after a lookup, so the test waits for an intent
        // instead of reading it at once.
        tapFirstCharacter((TextView) post.getChildAt(1));
        AppTesting.waitFor("the friend's story", () -> shadowOf(story).peekNextStartedActivity() != null);
        // ViewStoryFriend is built from the exact intent the story started, so it gets whatever
        // extras the link put there.
        ViewStoryFriend friendStory = Robolectric.buildActivity(ViewStoryFriend.class, next(story, ViewStoryFriend.class)).setup().get();
        final ListView friendList = (ListView) friendStory.findViewById(R.id.viewstoryListViewFriend);
        AppTesting.waitFor("the friend's post", () -> friendList.getAdapter().getCount() == 2);
        assertEquals("Fay Friend", text(row(friendList, 0), R.id.userDetailsFriend));
        final ParseQuery<ParseObject> readers = ParseQuery.getQuery("ViewCount").whereEqualTo("userId", friend);
        AppTesting.waitFor("the friend's read counted", () -> readers.find().get(0).getInt("ViewCounter") == 1);
        // Favouriting and opening the profile are repeated on the friend screen, whose views carry
        // their own Friend ids.
        friendStory.onOptionsItemSelected(((Toolbar) friendStory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.edit_item));
        AppTesting.waitFor("the friend favourited on screen", () -> text(row(friendList, 0), R.id.friendsAndFollowersFriend).startsWith("1 favourites"));
        row(friendList, 0).findViewById(R.id.mainLinearlayoutFriend).performClick();
        profiled = next(friendStory, ViewProfile.class).getParcelableExtra("studentObject");
        assertEquals(friend.getObjectId(), profiled.getStudentId());
    }

    @Test
    public void linksGoToTheWebOrSayTheAccountIsGone() throws Exception {
        // The account is deleted before it is linked, so the link's lookup finds no student.
        ParseUser gone = AppTesting.signUpStudent("Gil", "Gone", "Chile", 3, 24, "secret0");
        gone.delete();
        ParseUser owner = AppTesting.signUpStudent("Ola", "Links", "Norway", 2, 21, "secret1");
        richPost(owner, "<p dir=\"ltr\"><a href=\"https://example.org/open-day\" class=\"link\">open day</a></p>\n"
                + "<p dir=\"ltr\"><a href=\"braviren://viewstudent/" + gone.getObjectId() + "\" class=\"favourite\" data=\""
                + gone.getObjectId() + "\">Gil Gone</a></p>\n", null);
        AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        loggedIn(true);
        final ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        final ListView list = (ListView) story.findViewById(R.id.viewstoryListView);
        AppTesting.waitFor("the post", () -> list.getAdapter().getCount() == 2);

        ViewGroup post = postViews(row(list, 1));
        tapFirstCharacter((TextView) post.getChildAt(1));
        Intent browser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/open-day", browser.getDataString());

        // The link to the deleted account starts nothing and shows a toast instead.
        tapFirstCharacter((TextView) post.getChildAt(2));
        AppTesting.waitFor("the message", () -> "Account no longer exists".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed lookup the window must be left without FLAG_NOT_TOUCHABLE, so the
        // screen still takes touches.
        assertEquals(0, story.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void aGuestGetsTheLogInItem() throws Exception {
        // The owner signs up and then logs out, so the story is read by a guest.
        ParseUser owner = AppTesting.signUpStudent("Gus", "Guest", "Peru", 1, 18, "secret1");
        richPost(owner, "<p dir=\"ltr\">Open day</p>\n", null);
        ParseUser.logOut();
        loggedIn(false);
        // The fromHomeScreen extra goes with the guest case; the menu then holds a single item,
        // the log-in entry.
        Intent intent = storyOf(owner).putExtra("fromHomeScreen", true);
        ViewStory story = Robolectric.buildActivity(ViewStory.class, intent).setup().get();
        Menu menu = ((Toolbar) story.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        story.onOptionsItemSelected(menu.findItem(R.id.home_login_string));
        next(story, Login.class);
    }

    /**
     * Only the owner is signed up here and no post is saved.
     */
    @Test
    public void yourOwnEmptyStoryShowsTheStartBannerAndItsHeaderOpensYourProfile() throws Exception {
        ParseUser owner = AppTesting.signUpStudent("Oona", "Own", "Fiji", 2, 22, "secret1");
        loggedIn(true);
        final ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        final ListView list = (ListView) story.findViewById(R.id.viewstoryListView);
        // With no posts the header row alone shows the start banner, and the adapter holds just
        // that row.
        AppTesting.waitFor("no posts found", () -> row(list, 0).findViewById(R.id.bannerLinearlayout).getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, story.findViewById(R.id.progressBarStory).getVisibility());
        // Here the header opens SmartYourProfileActivity rather than ViewProfile.
        row(list, 0).findViewById(R.id.mainLinearlayout).performClick();
        next(story, SmartYourProfileActivity.class);
    }

    @Test
    public void draggingToTheEndLoadsTheNextPage() throws Exception {
        // Twelve posts are one more page than fits: the first page shows ten (count 11), the
        // second adds the last two (count 13).
        ParseUser owner = AppTesting.signUpStudent("Pam", "Pages", "Peru", 2, 22, "secret1");
        for (int i = 0; i < 12; i++) {
            questionPost(owner, "Question " + i, "Answer " + i);
        }
        AppTesting.signUpStudent("Vic", "Viewer", "Spain", 1, 19, "secret2");
        loggedIn(true);
        ViewStory story = Robolectric.buildActivity(ViewStory.class, storyOf(owner)).setup().get();
        final ListView list = (ListView) story.findViewById(R.id.viewstoryListView);
        AppTesting.waitFor("the first page", () -> list.getAdapter().getCount() == 11);
        // At most ten drags, stopping as soon as the count changes, so a page arriving early ends
        // the dragging.
        for (int i = 0; i < 10 && list.getAdapter().getCount() == 11; i++) {
            dragUp(list);
        }
        AppTesting.waitFor("the second page", () -> list.getAdapter().getCount() == 13);
        // Row 12 holds the last post saved, so posts are listed in save order.
        assertEquals("Question 11", text(row(list, 12), R.id.legacyTextQuestion));
    }

    /** The ids of the students who favourited the user, as the server counts them. */
    private static List<Object> favouritedBy(ParseUser user) throws Exception {
        // getFirst takes the user's ViewCount object, whose favouriteCounter lists the ids of
        // those who favourited them.
        return ParseQuery.getQuery("ViewCount").whereEqualTo("userId", user).getFirst().getList("favouriteCounter");
    }

    /** The ids in the user's favourites as the server holds them (none before the first favourite). */
    private static List<Object> favourites(ParseUser user) throws Exception {
        // A user who never favourited anyone has no favourites field, so null becomes an empty
        // list and contains() can be called on it.
        List<Object> ids = ParseQuery.getQuery(ParseUser.class).get(user.getObjectId()).getList("favourites");
        return ids == null ? Collections.emptyList() : ids;
    }

    /** The row of the list at the position, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the position into view; the idle lets the list lay out before its
        // children are read.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible position, so position minus that gives the
        // child holding the row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The views a rich post's HTML became: its delete button, one per paragraph, the dots. */
    private static ViewGroup postViews(View row) {
        // The rich post's views sit in the first child of the row's parent_layout.
        return (ViewGroup) ((ViewGroup) row.findViewById(R.id.parent_layout)).getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen is checked
        // once and later calls see the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static GoogleMap shownMap(Activity activity) {
        // The map dialog is found by its fragment tag and must be showing before its map is read.
        assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_dialog")).getDialog().isShowing());
        // The map comes from the MapFragment with id map_popup inside that dialog.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_popup)).getMap();
    }

    private static void closeMap(Activity activity) {
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_dialog")).dismiss();
        // Idling lets the dismissal finish before the next long press opens another map.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger dragged from the bottom of the list to its top. */
    static void dragUp(ListView list) {
        // One gesture: every event shares the down time, and each event time grows by one
        // millisecond per pixel moved.
        long down = SystemClock.uptimeMillis();
        // The finger starts ten pixels above the bottom edge, so the down event lands inside the
        // list.
        int bottom = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, bottom, 0));
        // Moves go up in 20-pixel steps while y stays at least 10; for a list 800 pixels high that
        // is 790 down, moves at 770, 750, down to 10 (39 moves), with an idle after each so the
        // list scrolls as it goes.
        for (int y = bottom - 20; y >= 10; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + bottom - y, MotionEvent.ACTION_MOVE, 100, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The finger lifts at y 10, at the top of the list.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + bottom, MotionEvent.ACTION_UP, 100, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

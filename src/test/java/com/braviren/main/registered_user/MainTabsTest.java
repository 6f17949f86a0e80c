/*
 * Robolectric tests of the signed-in main screen: each tab's toolbar and options menu, the write
 * button with back-twice-to-exit, and the write screen a brand-new account is sent to. Each test
 * signs up a student, who is then the logged-in user, and starts BraviRenMainTabbed with a Student
 * extra. It then checks what the screen shows or which activity it asks to start, taking started
 * intents from the activity's shadow one at a time.
 */
package com.braviren.main.registered_user;

import static com.braviren.main.registered_user.MainTabsTesting.menuItem;
import static com.braviren.main.registered_user.MainTabsTesting.pick;
import static com.braviren.main.registered_user.MainTabsTesting.selectTab;
import static com.braviren.main.registered_user.MainTabsTesting.startMain;
import static com.braviren.main.registered_user.MainTabsTesting.student;
import static com.braviren.main.registered_user.MainTabsTesting.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.notifications_stack.NotificationActivity;
import com.braviren.main.registered_user.profile.SmartYourProfileActivity;
import com.braviren.main.registered_user.settings.SettingsActivity;
import com.braviren.main.write_story.WriteStory;
import com.braviren.objects.student.Student;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void eachTabsMenuOpensSettingsProfileAndNotifications() throws Exception {
        // Signed up with one story; startMain copies the fetched user's postCount and
        // featuredRating into the Student it passes.
        ParseUser me = student("Uma", unique("Tabs"), unique("Land"), 2, 24, null, 0, 1);
        final BraviRenMainTabbed activity = startMain();
        // After the start, this device's installation must hold the signed-in student's id as
        // userId.
        assertEquals(me.getObjectId(), ParseInstallation.getCurrentInstallation().getString("userId"));
        String[] titles = {"Your Story", "Browse", "Your College"};
        for (int tab = 0; tab < 3; tab++) {
            selectTab(activity, tab);
            assertEquals(titles[tab], ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
            // Only the Browse tab, position 1, shows the spinner: for tab 1 it must be VISIBLE,
            // for tabs 0 and 2 GONE.
            assertEquals(tab == 1 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.browse_spinner).getVisibility());
            if (tab == 0) {
                // Your Story's menu comes once the profile photo has loaded.
                AppTesting.waitFor("the Your Story menu", () -> menuItem(activity, R.id.settings) != null);
            }
            // Every tab's menu must reach all three screens; assertOpens takes each started
            // intent, so each check sees only its own pick's screen.
            assertOpens(activity, R.id.settings, SettingsActivity.class);
            assertOpens(activity, R.id.profile, SmartYourProfileActivity.class);
            assertOpens(activity, R.id.notifications, NotificationActivity.class);
        }
    }

    @Test
    public void theWriteButtonOpensWriteStoryAndBackTwiceExits() throws Exception {
        student("Ola", unique("Tabs"), unique("Land"), 1, 19, null, 0, 0);
        BraviRenMainTabbed activity = startMain();

        activity.findViewById(R.id.fab).performClick();
        assertEquals(WriteStory.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first press only shows the toast and leaves the activity running; the second, right
        // after it, finishes it.
        pressBack(activity);
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewAccountOpensTheWriteScreenOnceAlsoWhenTheScreenTurns() throws Exception {
        ParseUser me = student("Nia", unique("Tabs"), unique("Land"), 2, 20, null, 0, 0);
        // As CreatingProfileScreen opens the main screen for the account it has just made.
        Student s = new Student();
        s.setStudentId(me.getObjectId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BraviRenMainTabbed.class);
        intent.putExtra("studentObject", s);
        intent.putExtra("brandNewAccount", true);
        ActivityController<BraviRenMainTabbed> main = Robolectric.buildActivity(BraviRenMainTabbed.class, intent).setup();
        assertEquals(WriteStory.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // Recreating stands for turning the screen: the new instance's shadow must record no
        // start, so the flag in the same intent does not open WriteStory a second time.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /**
     * pick returns false when the toolbar's menu lacks the item or does not handle it;
     * getNextStartedActivity removes the intent it returns, so the next check starts from the
     * following one.
     */
    private static void assertOpens(BraviRenMainTabbed activity, int item, Class<?> screen) {
        assertTrue(pick(activity, item));
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A press is a down event followed by an up event; both are sent so the activity's back
     * handling sees a whole press.
     */
    private static void pressBack(BraviRenMainTabbed activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

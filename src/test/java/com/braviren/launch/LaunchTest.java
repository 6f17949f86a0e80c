/*
 * Runs the launch from the splash screen against the shared backend and checks which screen it
 * goes on to: the signed-in home with the server's counts, the signed-out home after a session
 * ended or a guest was deleted, the intro screens, or the update screen. Server settings are
 * changed with the master key through LaunchTesting, and any Android version a test sets there is
 * put back after each test.
 */
package com.braviren.launch;

import static com.braviren.launch.LaunchTesting.acceptTerms;
import static com.braviren.launch.LaunchTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.not_registered.account_creation.AddDetails;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.not_registered.account_creation.Screens;
import com.braviren.not_registered.account_creation.SignUp;
import com.braviren.objects.student.Student;
import com.braviren.onboarding.IntroScreensActivity;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void restoreServerVersion() throws Exception {
        LaunchTesting.restoreServerVersion();
    }

    @Test
    public void rememberedStudentOpensTheirHomeWithWhatTheServerHolds() throws Exception {
        acceptTerms();
        ParseUser user = AppTesting.signUpStudent("Lana", "Launch", "Ireland", 2, 22, "secret1");
        // Changes the counts only on the server, after sign-up stored postCount 0, so the 3 and 4
        // below can only come from the server's copy of the user.
        LaunchTesting.master("PUT", "users/" + user.getObjectId(), "{\"postCount\":3,\"featuredRating\":4}");

        Intent next = launch();
        assertEquals(BraviRenMainTabbed.class.getName(), next.getComponent().getClassName());
        Student student = next.getParcelableExtra("studentObject");
        assertEquals(3, student.getPostCount());
        assertEquals(4, student.getFeaturedRating());

        // an account that holds no post count has none
        LaunchTesting.master("PUT", "users/" + user.getObjectId(), "{\"postCount\":{\"__op\":\"Delete\"}}");
        // Once the Delete op has removed postCount, the launch's student reads 0.
        assertEquals(0, ((Student) launch().getParcelableExtra("studentObject")).getPostCount());
    }

    @Test
    public void aRememberedStudentWhoseSessionEndedGetsTheSignedOutHome() throws Exception {
        acceptTerms();
        // The app still keeps this user as current; only the server has ended the session.
        AppTesting.endSession(AppTesting.signUpStudent("Liv", "Launch", "Ireland", 2, 21, "secret1"));

        assertEquals(HomeActivityTabbed.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aGuestDeletedByALaterLaunchIsDroppedSoTheSignedOutHomeStillWorks() throws Exception {
        acceptTerms(); // as the first run's terms page left it
        assertEquals(HomeActivityTabbed.class.getName(), launch().getComponent().getClassName());
        // The first launch creates the automatic user, and an object id shows it has been saved on
        // the server.
        AppTesting.waitFor("the automatic user", () -> ParseUser.getCurrentUser().getObjectId() != null);
        final ParseUser guest = ParseUser.getCurrentUser();
        // the third launch deletes it, then drops it
        Intent next = launch();
        assertEquals(HomeActivityTabbed.class.getName(), next.getComponent().getClassName());
        // Compares references: a different current user object, or null, means the deleted guest
        // was dropped.
        AppTesting.waitFor("the deleted guest dropped", () -> ParseUser.getCurrentUser() != guest);
        // master returns null for a 4xx/5xx answer, so this asserts the server no longer has the
        // guest.
        assertEquals(null, LaunchTesting.master("GET", "users/" + guest.getObjectId(), null));
        Thread.sleep(10000); // until the backend's session cache has let the deleted guest's session go

        ParseObject college = Screens.college(Screens.firstInList());
        // The college is deleted in finally so that a failing step does not leave it on the shared
        // server.
        try {
            // Builds the signed-out home from the intent the launch produced, then opens the tab
            // that holds the college list.
            HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class, next).setup().get();
            ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
            ListView colleges = (ListView) home.findViewById(R.id.zentaliaCollegeList);
            AppTesting.waitFor("the colleges", () -> colleges.getAdapter() != null && colleges.getCount() > 0);
            // From the login tab's register button through SignUp to AddDetails, every step runs
            // after the deleted guest was dropped.
            Screens.loginTab(home).getView().findViewById(R.id.beginRegister).performClick();
            SignUp signUp = Screens.next(home, SignUp.class);
            ((EditText) signUp.findViewById(R.id.emailSignUp)).setText(AppTesting.uniqueEmail("lee"));
            ((EditText) signUp.findViewById(R.id.passwordSignUp)).setText("secret1");
            signUp.findViewById(R.id.signUpBtn).performClick();
            AppTesting.waitFor("the email check", signUp::isFinishing);
            Screens.next(signUp, AddDetails.class);
        } finally {
            Screens.delete(college);
        }
    }

    @Test
    public void versionIsComparedOnItsFirstThreeCharacters() throws Exception {
        // The app's version becomes "2.0.1"; comparing its first three characters gives "2.0", so
        // server 2.0 is not newer and the launch goes to the intro screens, while 2.1 is newer and
        // gives the update screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.zentalia.braviren").versionName = "2.0.1";
        LaunchTesting.serverVersion(2.0);
        assertEquals(IntroScreensActivity.class.getName(), launch().getComponent().getClassName());

        LaunchTesting.serverVersion(2.1);
        assertEquals(UpdateScreen.class.getName(), launch().getComponent().getClassName());
    }
}

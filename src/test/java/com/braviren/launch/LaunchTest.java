package com.braviren.launch;

import static com.braviren.launch.LaunchTesting.acceptTerms;
import static com.braviren.launch.LaunchTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.braviren.AppTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.not_registered.account_creation.HomeActivityTabbed;
import com.braviren.objects.student.Student;
import com.braviren.onboarding.IntroScreensActivity;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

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
        LaunchTesting.master("PUT", "users/" + user.getObjectId(), "{\"postCount\":3,\"featuredRating\":4}");

        Intent next = launch();
        assertEquals(BraviRenMainTabbed.class.getName(), next.getComponent().getClassName());
        Student student = next.getParcelableExtra("studentObject");
        assertEquals(3, student.getPostCount());
        assertEquals(4, student.getFeaturedRating());
    }

    @Test
    public void guestLaunchesOpenSignedOutHomeEvenWhenTheCallFails() throws Exception {
        acceptTerms();
        assertEquals(HomeActivityTabbed.class.getName(), launch().getComponent().getClassName());
        AppTesting.waitFor("the automatic user", () -> ParseUser.getCurrentUser().getObjectId() != null);
        String automatic = ParseUser.getCurrentUser().getObjectId();
        // the next launch deletes the automatic user, and its session with it
        assertEquals(HomeActivityTabbed.class.getName(), launch().getComponent().getClassName());
        AppTesting.waitFor("the session to end", () -> {
            try {
                ParseCloud.callFunction("checkVersionForUpdateAndroid", new HashMap<String, Object>());
                return false;
            } catch (ParseException e) {
                return e.getCode() == ParseException.INVALID_SESSION_TOKEN;
            }
        });
        assertEquals(null, LaunchTesting.master("GET", "users/" + automatic, null));

        assertEquals(HomeActivityTabbed.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void versionIsComparedOnItsFirstThreeCharacters() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.zentalia.braviren").versionName = "2.0.1";
        LaunchTesting.serverVersion(2.0);
        assertEquals(IntroScreensActivity.class.getName(), launch().getComponent().getClassName());

        LaunchTesting.serverVersion(2.1);
        assertEquals(UpdateScreen.class.getName(), launch().getComponent().getClassName());
    }
}

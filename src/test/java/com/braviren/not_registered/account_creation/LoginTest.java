/*
 * Logs students in against the server, either on the log-in tab of the signed-out home or on the
 * Login screen. A successful log-in finishes the screen and starts BraviRenMainTabbed with a
 * Student parcel, whose id and post count are checked along with the installation's userId. One
 * test removes the postCount field from the user row first and still expects a count of 0. Another
 * walks the Login screen through an empty email, a wrong password and then the right one.
 */
package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.braviren.AppTesting;
import com.braviren.launch.LaunchTesting;
import com.braviren.main.registered_user.BraviRenMainTabbed;
import com.braviren.objects.student.Student;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void theLogInTabOpensTheTabsWithTheStudent() throws Exception {
        ParseUser student = AppTesting.signUpStudent("Gil", "Login", "Peru", 2, 25, "secret1");
        // Logging out makes the screen start with no current user, so the log-in is what sets one.
        ParseUser.logOut();
        Student signedIn = logInOnTheTab(student.getEmail());
        assertEquals(student.getObjectId(), signedIn.getStudentId());
        assertEquals(0, signedIn.getPostCount());
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation saves in the background, so the userId is read only once it is no
        // longer dirty.
        AppTesting.waitFor("the installation", () -> !installation.isDirty());
        assertEquals(student.getObjectId(), installation.getString("userId"));
    }

    @Test
    public void aStudentWhoseAccountHoldsNoPostCountLogsInOnTheTabAndOnTheLoginScreen() throws Exception {
        ParseUser student = AppTesting.signUpStudent("Ivo", "Login", "Peru", 2, 25, "secret1");
        // A master-key PUT with the Delete op removes postCount from the user row, so both log-in
        // paths must cope without it and report 0.
        LaunchTesting.master("PUT", "users/" + student.getObjectId(), "{\"postCount\":{\"__op\":\"Delete\"}}");
        ParseUser.logOut();
        assertEquals(0, logInOnTheTab(student.getEmail()).getPostCount());

        ParseUser.logOut();
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(student.getEmail());
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        AppTesting.waitFor("the log-in on the login screen", login::isFinishing);
        Student signedIn = Screens.started(login, BraviRenMainTabbed.class).getParcelableExtra("studentObject");
        assertEquals(student.getObjectId(), signedIn.getStudentId());
        assertEquals(0, signedIn.getPostCount());
    }

    @Test
    public void theLoginScreenRefusesAnEmptyEmailAndAWrongPasswordAndTheRightOneOpensTheTabs() throws Exception {
        ParseUser student = AppTesting.signUpStudent("Hal", "Login", "Peru", 1, 19, "secret1");
        ParseUser.logOut();
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText email = (EditText) login.findViewById(R.id.username);
        EditText password = (EditText) login.findViewById(R.id.password);

        password.setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        // The empty email is refused on the field itself before any server call, so the error is
        // checked without waiting.
        assertEquals("This field is required", email.getError().toString());

        email.setText(student.getEmail());
        password.setText("wrong1");
        login.findViewById(R.id.loginBtn).performClick();
        // The refusal comes back from the server, so the test waits for a dialog titled Error.
        AppTesting.waitFor("the refusal", () -> Screens.dialogText().startsWith("Error"));
        assertEquals("Error: Username or password is incorrect", Screens.dialogText());
        assertFalse(login.isFinishing());

        // The same screen is used for the retry, which must succeed after the refusal.
        password.setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        AppTesting.waitFor("the log-in", login::isFinishing);
        Student signedIn = Screens.started(login, BraviRenMainTabbed.class).getParcelableExtra("studentObject");
        assertEquals(student.getObjectId(), signedIn.getStudentId());
    }

    /** Logs in with password secret1 on the log-in tab of the signed-out home; the student the tabs get. */
    private static Student logInOnTheTab(String email) throws Exception {
        final HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class).setup().get();
        LoginFragment tab = Screens.loginTab(home);
        ((EditText) tab.getView().findViewById(R.id.username)).setText(email);
        ((EditText) tab.getView().findViewById(R.id.password)).setText("secret1");
        tab.getView().findViewById(R.id.loginBtn).performClick();
        // The home finishes after a successful log-in, which marks when its started intent can be
        // read.
        AppTesting.waitFor("the log-in", home::isFinishing);
        return Screens.started(home, BraviRenMainTabbed.class).getParcelableExtra("studentObject");
    }
}

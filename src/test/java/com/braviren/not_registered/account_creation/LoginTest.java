package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.braviren.AppTesting;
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
        ParseUser.logOut();
        final HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class).setup().get();
        LoginFragment tab = Screens.loginTab(home);
        ((EditText) tab.getView().findViewById(R.id.username)).setText(student.getEmail());
        ((EditText) tab.getView().findViewById(R.id.password)).setText("secret1");
        tab.getView().findViewById(R.id.loginBtn).performClick();
        AppTesting.waitFor("the log-in", home::isFinishing);

        Student signedIn = Screens.started(home, BraviRenMainTabbed.class).getParcelableExtra("studentObject");
        assertEquals(student.getObjectId(), signedIn.getStudentId());
        assertEquals(0, signedIn.getPostCount());
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        AppTesting.waitFor("the installation", () -> !installation.isDirty());
        assertEquals(student.getObjectId(), installation.getString("userId"));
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
        assertEquals("This field is required", email.getError().toString());

        email.setText(student.getEmail());
        password.setText("wrong1");
        login.findViewById(R.id.loginBtn).performClick();
        AppTesting.waitFor("the refusal", () -> Screens.dialogText().startsWith("Error"));
        assertEquals("Error: Username or password is incorrect", Screens.dialogText());
        assertFalse(login.isFinishing());

        password.setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        AppTesting.waitFor("the log-in", login::isFinishing);
        Student signedIn = Screens.started(login, BraviRenMainTabbed.class).getParcelableExtra("studentObject");
        assertEquals(student.getObjectId(), signedIn.getStudentId());
    }
}

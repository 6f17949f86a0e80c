/*
 * Tests the email-and-password sign-up screen under Robolectric against the live backend. Each
 * test fills both fields and presses sign up through the type helper. A well-formed address then
 * goes to the server to check whether it is taken, and the test waits either for the screen to
 * finish and open AddDetails, or for a dialog starting with "Oops!". Other checks cover what lands
 * in the default shared preferences, that the password travels only in intents, and the errors set
 * on fields that are empty or do not hold an email address.
 */
package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.braviren.AppTesting;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void aFreeEmailFromTheLogInTabGoesOnToAddDetails() throws Exception {
        HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class).setup().get();
        // The screen is reached through the register button on the log in tab, not built directly.
        Screens.loginTab(home).getView().findViewById(R.id.beginRegister).performClick();
        final SignUp signUp = Screens.next(home, SignUp.class);

        String email = AppTesting.uniqueEmail("ada");
        type(signUp, email, "secret1");
        // The email check runs in the background; the screen finishing marks that it passed.
        AppTesting.waitFor("the email check", signUp::isFinishing);

        AddDetails add = Screens.next(signUp, AddDetails.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(signUp);
        assertEquals(email, prefs.getString("email", null));
        assertEquals(email, prefs.getString("username", null));
        // The flag is stored as the string "false", not as a boolean.
        assertEquals("false", prefs.getString("facebookAccount", null));
        // the password is handed on to the next screens, never stored
        assertEquals("secret1", add.getIntent().getStringExtra("password"));
        // containsValue scans every stored preference, so the password may sit under no key at
        // all.
        assertFalse(prefs.getAll().containsValue("secret1"));
        // and back from there it is in the form again
        add.onBackPressed();
        assertEquals("secret1", ((EditText) Screens.next(add, SignUp.class).findViewById(R.id.passwordSignUp)).getText().toString());
    }

    @Test
    public void whenTheEmailCannotBeCheckedTheScreenSaysSo() throws Exception {
        // This signs a student up and then ends that student's session, after which the email
        // check is expected to fail.
        ParseUser student = AppTesting.signUpStudent("Cy", "Ended", "Chile", 1, 20, "secret1");
        AppTesting.endSession(student);
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();

        type(signUp, AppTesting.uniqueEmail("cy"), "secret1");
        AppTesting.waitFor("the failed email check", () -> Screens.dialogText().startsWith("Oops!"));

        assertEquals("Oops!: Can't check the email address. Please try again later", Screens.dialogText());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAndAnAddressThatIsNotAnEmailGetTheirMessage() {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        EditText email = (EditText) signUp.findViewById(R.id.emailSignUp);
        EditText password = (EditText) signUp.findViewById(R.id.passwordSignUp);

        // With both fields empty, each one gets the required-field error.
        type(signUp, "", "");
        assertEquals("This field is required", email.getError().toString());
        assertEquals("This field is required", password.getError().toString());

        // An address without "@" is rejected, and a filled password gets no error.
        type(signUp, "ada.example.com", "secret1");
        assertEquals("Please enter a valid email address", email.getError().toString());
        assertNull(password.getError());

        // A domain with no dot is rejected too, and no screen is started while any field is
        // invalid.
        type(signUp, "ada@example", "secret1");
        assertEquals("Please enter a valid email address", email.getError().toString());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void aTakenEmailGetsItsMessage() throws Exception {
        // The taken address comes from a real sign-up; logging out makes the screen run with no
        // current user.
        String taken = AppTesting.signUpStudent("Ben", "Taken", "Chile", 1, 20, "secret1").getEmail();
        ParseUser.logOut();
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();

        type(signUp, taken, "other1");
        AppTesting.waitFor("the email check", () -> Screens.dialogText().startsWith("Oops!"));

        assertEquals("Oops!: Email address already exists!", Screens.dialogText());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    /**
     * Fills both fields and presses sign up; it returns before any background email check ends.
     */
    private static void type(SignUp signUp, String email, String password) {
        ((EditText) signUp.findViewById(R.id.emailSignUp)).setText(email);
        ((EditText) signUp.findViewById(R.id.passwordSignUp)).setText(password);
        signUp.findViewById(R.id.signUpBtn).performClick();
    }
}

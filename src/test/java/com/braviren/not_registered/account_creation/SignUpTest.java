package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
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
        Screens.loginTab(home).getView().findViewById(R.id.beginRegister).performClick();
        final SignUp signUp = Screens.next(home, SignUp.class);

        String email = AppTesting.uniqueEmail("ada");
        type(signUp, email, "secret1");
        AppTesting.waitFor("the email check", signUp::isFinishing);

        Screens.next(signUp, AddDetails.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(signUp);
        assertEquals(email, prefs.getString("email", null));
        assertEquals(email, prefs.getString("username", null));
        assertEquals("secret1", prefs.getString("password", null));
        assertEquals("false", prefs.getString("facebookAccount", null));
    }

    @Test
    public void emptyFieldsAndAnAddressThatIsNotAnEmailGetTheirMessage() {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        EditText email = (EditText) signUp.findViewById(R.id.emailSignUp);
        EditText password = (EditText) signUp.findViewById(R.id.passwordSignUp);

        type(signUp, "", "");
        assertEquals("This field is required", email.getError().toString());
        assertEquals("This field is required", password.getError().toString());

        type(signUp, "ada.example.com", "secret1");
        assertEquals("Please enter a valid email address", email.getError().toString());
        assertNull(password.getError());

        type(signUp, "ada@example", "secret1");
        assertEquals("Please enter a valid email address", email.getError().toString());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void aTakenEmailGetsItsMessage() throws Exception {
        String taken = AppTesting.signUpStudent("Ben", "Taken", "Chile", 1, 20, "secret1").getEmail();
        ParseUser.logOut();
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();

        type(signUp, taken, "other1");
        AppTesting.waitFor("the email check", () -> Screens.dialogText().startsWith("Oops!"));

        assertEquals("Oops!: Email address already exists!", Screens.dialogText());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    private static void type(SignUp signUp, String email, String password) {
        ((EditText) signUp.findViewById(R.id.emailSignUp)).setText(email);
        ((EditText) signUp.findViewById(R.id.passwordSignUp)).setText(password);
        signUp.findViewById(R.id.signUpBtn).performClick();
    }
}

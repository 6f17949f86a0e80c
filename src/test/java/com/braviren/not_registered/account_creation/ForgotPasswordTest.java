/*
 * Tests the forgot-password screen against the server. A known address entered after reaching the
 * screen from the log-in tab gets a success dialog and a reset mail in the outbox, and confirming
 * finishes the screen. An empty or unknown address gets a failure dialog, the screen stays open,
 * and no mail goes to the unknown address.
 */
package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.braviren.AppTesting;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void anEmailFromTheLogInTabGetsTheResetMail() throws Exception {
        final String email = AppTesting.signUpStudent("Ivy", "Forgot", "Peru", 1, 22, "secret1").getEmail();
        ParseUser.logOut();
        HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class).setup().get();
        Screens.loginTab(home).getView().findViewById(R.id.forgotBtn).performClick();
        ForgotPassword forgot = Screens.next(home, ForgotPassword.class);

        ((EditText) forgot.findViewById(R.id.forgotPasswordEditTextField)).setText(email);
        forgot.findViewById(R.id.sendPasswordToEmail).performClick();
        // dialogText gives "" for a dialog without title and message, such as a progress one, so
        // waiting on the title prefix skips the progress dialog.
        AppTesting.waitFor("the answer", () -> Screens.dialogText().startsWith("Password Sent Result"));

        assertEquals("Password Sent Result: Password Sent! Please check email in a few minutes", Screens.dialogText());
        // Each outbox entry is matched as text on its recipient field and the reset template name,
        // tying the mail to this address.
        AppTesting.waitFor("the mail", () -> AppTesting.outbox("mails.jsonl").stream()
                .anyMatch(mail -> mail.contains("\"to\":\"" + email + "\"") && mail.contains("request_password_reset")));
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void anEmptyOrUnknownEmailGetsTheFailureDialogAndNoMail() throws Exception {
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        final String unknown = AppTesting.uniqueEmail("nobody");
        for (String email : new String[] {"", unknown}) {
            // Both rounds show the same failure text, so the wait ends on a new dialog object;
            // waiting on the text alone would pass at once in the second round.
            final Dialog before = ShadowDialog.getLatestDialog();
            ((EditText) forgot.findViewById(R.id.forgotPasswordEditTextField)).setText(email);
            forgot.findViewById(R.id.sendPasswordToEmail).performClick();
            AppTesting.waitFor("the answer", () -> ShadowDialog.getLatestDialog() != before);

            assertEquals("Password Sent Result: Issue with sending password, please check email and try again", Screens.dialogText());
            Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
            // After a failure the screen stays open for another try.
            assertFalse(forgot.isFinishing());
        }
        // Only the unknown address is searched for, since the empty string would match any mail.
        assertFalse(AppTesting.outbox("mails.jsonl").stream().anyMatch(mail -> mail.contains(unknown)));
    }
}

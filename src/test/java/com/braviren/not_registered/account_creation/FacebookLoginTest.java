/*
 * Checks that the register-with-Facebook button on the home's log-in tab, the Login screen and the
 * SignUp screen each shows a progress dialog and starts FacebookActivity for a result. It also
 * checks that a cancelled answer from Facebook closes that dialog again.
 */
package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Test
    public void theFacebookButtonsStartFacebooksLoginWhoseAnswerComesBackToTheScreen() {
        HomeActivityTabbed home = Robolectric.buildActivity(HomeActivityTabbed.class).setup().get();
        // On the home, the button sits inside the log-in tab fragment, so it is found through that
        // fragment's view.
        Screens.loginTab(home).getView().findViewById(R.id.registerWithFb).performClick();
        facebookLoginStartedAndLeft(home);

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.registerWithFb).performClick();
        facebookLoginStartedAndLeft(login);

        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.findViewById(R.id.registerWithFb).performClick();
        facebookLoginStartedAndLeft(signUp);
    }

    /**
     * Facebook's own screen was started; it cannot sign in here, so the user leaves it, and its
     * answer closes the screen's "Logging in..." dialog.
     */
    private static void facebookLoginStartedAndLeft(Activity activity) {
        // The latest dialog is the one the click just showed.
        Dialog loggingIn = ShadowDialog.getLatestDialog();
        assertTrue(loggingIn.isShowing());
        // The start is taken as one for a result, so its intent can be handed back through
        // receiveResult.
        Intent facebook = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());

        // RESULT_CANCELED with no data stands for the user leaving Facebook's screen; idling the
        // main looper lets the posted answer run before the dialog is checked.
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(loggingIn.isShowing());
    }
}

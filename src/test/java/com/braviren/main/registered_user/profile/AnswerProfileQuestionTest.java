/*
 * Robolectric tests of the profile screen's "answer a question" dialog, which is opened from the
 * options menu item switch_item. Each test signs up a new student and builds
 * SmartYourProfileActivity into the activity field, so openProfile (or the fourth test's own
 * build) must run before pickAnswerAQuestion, askQuestion or answer. askQuestion waits until the
 * dialog's text is no longer LOADING. answer fills either the text field or the option list,
 * saves, and waits until both the on-screen list and the fragment's UserProfileQA list hold n
 * answers. The tests cover skipping, running out of pushed questions, a save that fails after the
 * session is ended, and questions that never load.
 */
package com.braviren.main.registered_user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.braviren.AppTesting;
import com.braviren.not_registered.account_creation.Screens;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zentalia.braviren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile's "answer a question" menu item: a random unanswered question in a dialog, saved as
 * a UserProfileQA on the user and listed on the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerProfileQuestionTest {

    /**
     * The dialog's opening text before any question arrives; askQuestion waits for it to change,
     * and two tests assert that it stays.
     */
    private static final String LOADING = "Loading questions!";

    /**
     * Each test sets this before using the helpers, which all read it, so it always refers to the
     * current test's profile activity.
     */
    private SmartYourProfileActivity activity;

    @Test
    public void skipsThenAnswersAQuestion() throws Exception {
        ParseUser user = openProfile("Quinn");
        AlertDialog dialog = askQuestion();
        TextView question = (TextView) dialog.findViewById(R.id.dialog_display_question);
        String first = question.getText().toString();
        // A skip can draw the same random question again, so this clicks up to 30 times and stops
        // as soon as the text differs from the first question.
        for (int i = 0; i < 30 && question.getText().toString().equals(first); i++) {
            dialog.findViewById(R.id.dialog_skip_button).performClick();
        }
        assertNotEquals(first, question.getText().toString());

        // n is 1 because this is the student's first answer, so answer waits for exactly two rows
        // in the list.
        String answer = answer(dialog, 1);
        // Reads the saved answers back through the user's relation, which checks the backend and
        // not only the screen.
        List<ParseObject> saved = user.getRelation("userprofileqas").getQuery().find();
        assertEquals(1, saved.size());
        assertEquals(question.getText().toString(), saved.get(0).getString("questionStr"));
        assertEquals(answer, saved.get(0).getString("answer"));
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.questionAnswerChildLayout);
        // trim drops any whitespace around the row text, so only the "Q: " and "A: " prefixes and
        // the texts are compared.
        assertEquals("Q: " + question.getText(), ((TextView) list.getChildAt(0)).getText().toString().trim());
        assertEquals("A: " + answer, ((TextView) list.getChildAt(1)).getText().toString().trim());
    }

    @Test
    public void asksEachQuestionOnceThenOnlyItsOpeningMessage() throws Exception {
        openProfile("Una");
        // Counts only questions with shouldBePushed true, because that is how many distinct
        // questions the loop expects the dialog to offer.
        int questions = ParseQuery.getQuery("Question").whereEqualTo("shouldBePushed", true).count();
        List<String> asked = new ArrayList<>();
        for (int n = 1; n <= questions; n++) {
            AlertDialog dialog = askQuestion();
            String question = ((TextView) dialog.findViewById(R.id.dialog_display_question)).getText().toString();
            assertFalse(question, asked.contains(question));
            asked.add(question);
            // answer waits until the fragment holds n answers, so the next askQuestion runs with
            // every earlier question already answered.
            answer(dialog, n);
        }

        // askQuestion would wait for a question that never comes, so the menu item is picked
        // directly and the latest dialog is read back.
        pickAnswerAQuestion();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_skip_button).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(LOADING, ((TextView) dialog.findViewById(R.id.dialog_display_question)).getText().toString());
    }

    @Test
    public void aFailedSaveSaysSoAndKeepsTheQuestion() throws Exception {
        ParseUser user = openProfile("Ines");
        AlertDialog dialog = askQuestion();
        // Ending the session before the save is what makes the save fail.
        AppTesting.endSession(user);
        EditText edit = (EditText) dialog.findViewById(R.id.dialog_edit_Text);
        edit.setText("Answer");
        ListView options = (ListView) dialog.findViewById(R.id.answerListForArrays);
        // Idling the main looper lets the option list fill before its visibility is checked;
        // option questions need a pick before saving.
        shadowOf(Looper.getMainLooper()).idle();
        if (options.getVisibility() == View.VISIBLE) {
            shadowOf(options).performItemClick(0);
        }
        dialog.findViewById(R.id.dialog_button).performClick();

        // The failure message is read from the latest dialog through Screens.dialogText.
        AppTesting.waitFor("the message", () -> "Can't save answer: Please try again later".equals(Screens.dialogText()));
        assertTrue(dialog.isShowing());
        // No children means neither a Q row nor an A row was added for the failed save.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.questionAnswerChildLayout)).getChildCount());
    }

    @Test
    public void withTheQuestionsNotLoadedTheDialogKeepsItsOpeningMessage() throws Exception {
        // The session is ended before the activity is built, so the question query fails.
        ParseUser user = AppTesting.signUpStudent("Ivy", "Answer", "Norway", 2, 23, "secret1");
        AppTesting.endSession(user);
        activity = Robolectric.buildActivity(SmartYourProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartYourProfileActivity.class)).setup().get();
        pickAnswerAQuestion();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 60 rounds of about 50 ms give roughly three seconds for the failed query's callback to
        // reach the main looper before the check.
        for (int i = 0; i < 60; i++) { // the failed query's answer comes in meanwhile
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(dialog.isShowing());
        assertEquals(LOADING, ((TextView) dialog.findViewById(R.id.dialog_display_question)).getText().toString());
    }

    private ParseUser openProfile(String firstName) throws Exception {
        ParseUser user = AppTesting.signUpStudent(firstName, "Answer", "Norway", 2, 23, "secret1");
        activity = Robolectric.buildActivity(SmartYourProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartYourProfileActivity.class)).setup().get();
        return user;
    }

    private void pickAnswerAQuestion() {
        // Goes through onMenuItemSelected with the options-panel feature and the item from the
        // shadow's options menu, as a menu tap would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(activity).getOptionsMenu().findItem(R.id.switch_item));
    }

    /** Picks the menu item and waits until the dialog shows a question. */
    private AlertDialog askQuestion() throws Exception {
        pickAnswerAQuestion();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final TextView question = (TextView) dialog.findViewById(R.id.dialog_display_question);
        // The lambda reads the same TextView each time it is polled, so the wait ends once the
        // question text has replaced LOADING.
        AppTesting.waitFor("a question", () -> !question.getText().toString().equals(LOADING));
        return dialog;
    }

    /**
     * Types an answer or picks the first option, saves, and waits until the profile lists n answers
     * and the fragment knows them as answered (as a user would find it when next asking).
     */
    private String answer(final AlertDialog dialog, final int n) throws Exception {
        String answer;
        EditText edit = (EditText) dialog.findViewById(R.id.dialog_edit_Text);
        // A visible text field means a free-text question; otherwise the first option in the list
        // becomes the answer.
        if (edit.getVisibility() == View.VISIBLE) {
            answer = "Answer " + n;
            edit.setText(answer);
        } else {
            ListView options = (ListView) dialog.findViewById(R.id.answerListForArrays);
            // Idling first lets the option list lay out its rows, which performItemClick needs.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(options).performItemClick(0);
            answer = (String) options.getItemAtPosition(0);
        }
        dialog.findViewById(R.id.dialog_button).performClick();
        final LinearLayout list = (LinearLayout) activity.findViewById(R.id.questionAnswerChildLayout);
        // The fragment in profile_frame keeps its answers in a field named "UserProfileQA", which
        // is read by reflection below.
        final Object profile = activity.getFragmentManager().findFragmentById(R.id.profile_frame);
        // Each answer adds a Q row and an A row, so for n = 3 this waits for 6 children, a closed
        // dialog and 3 answers in the fragment.
        AppTesting.waitFor("answer " + n, () -> !dialog.isShowing() && list.getChildCount() == 2 * n
                && ((List<?>) ReflectionHelpers.getField(profile, "UserProfileQA")).size() == n);
        return answer;
    }
}

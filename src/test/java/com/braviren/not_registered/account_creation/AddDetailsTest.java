/*
 * Drives the AddDetails screen under Robolectric the way a user fills it in: names typed, a
 * country chosen in the country picker, a birthday confirmed in the date dialog, then the next
 * button tapped. The first test checks the values stored in default SharedPreferences and that
 * SelectPhoto starts. The second checks that a missing location brings a dialog and starts
 * nothing. The other two compare the birthday pickers' upper bounds with today moved back 18
 * years, once under the default locale and once with the JVM default set to German.
 */
package com.braviren.not_registered.account_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.zentalia.braviren.R;

import java.util.Calendar;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddDetailsTest {

    @Test
    public void completeDetailsGoOnToSelectPhoto() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks.
        AddDetails add = Robolectric.buildActivity(AddDetails.class).setup().get();
        ((EditText) add.findViewById(R.id.firstNameEdit)).setText("Ada");
        ((EditText) add.findViewById(R.id.lastNameEdit)).setText("Byron");
        // The click opens the country picker, and Screens.pickCountry idles the main looper so the
        // picker fragment is attached. It then types the name into the filter and taps the first
        // row, so the name must be the first match.
        add.findViewById(R.id.locationEdit).performClick();
        Screens.pickCountry(add, "New Zealand");
        // The click opens the birthday dialog, which picker() reads from the latest dialog;
        // tapDialogButton confirms it and idles the main looper.
        add.findViewById(R.id.dateOfBirthEdit).performClick();
        picker(R.id.customyearPicker).setValue(1990);
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        add.findViewById(R.id.nextScreenBtn).performClick();

        // Screens.next asserts that the last started activity is SelectPhoto, then builds it from
        // that intent.
        Screens.next(add, SelectPhoto.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(add);
        assertEquals("Ada", prefs.getString("firstName", null));
        assertEquals("Byron", prefs.getString("lastName", null));
        assertEquals("New Zealand", prefs.getString("countryFrom", null));
        Calendar born = Calendar.getInstance();
        // The birthday is stored as a string of epoch milliseconds, so it is parsed back into a
        // long. Only the year is checked, since month and day keep what the dialog showed.
        born.setTimeInMillis(Long.parseLong(prefs.getString("dateOfBirth", null)));
        assertEquals(1990, born.get(Calendar.YEAR));
    }

    @Test
    public void aMissingFieldGetsTheMissingInformationDialog() {
        AddDetails add = Robolectric.buildActivity(AddDetails.class).setup().get();
        ((EditText) add.findViewById(R.id.firstNameEdit)).setText("Ada");
        ((EditText) add.findViewById(R.id.lastNameEdit)).setText("Byron");
        // Confirming the dialog untouched still sets a birthday, so the location is the only field
        // left empty.
        add.findViewById(R.id.dateOfBirthEdit).performClick();
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        add.findViewById(R.id.nextScreenBtn).performClick();

        // dialogText joins title and message with ": ", and the message lists the missing fields
        // after a blank line.
        assertEquals("Don't have all the information: Missing information: \n\nLocation", Screens.dialogText());
        // A null next started activity means the tap on next started nothing.
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void theBirthdayPickerOffersNoDateUnder18() {
        AddDetails add = Robolectric.buildActivity(AddDetails.class).setup().get();
        add.findViewById(R.id.dateOfBirthEdit).performClick();
        Calendar eighteenYearsAgo = Calendar.getInstance();
        eighteenYearsAgo.add(Calendar.YEAR, -18);

        NumberPicker year = picker(R.id.customyearPicker);
        NumberPicker month = picker(R.id.custommonthPicker);
        NumberPicker day = picker(R.id.customdatePicker);
        // The month maximum is compared with Calendar.MONTH, which counts from zero, so a run in
        // March expects 2.
        assertEquals(eighteenYearsAgo.get(Calendar.YEAR), year.getMaxValue());
        assertEquals(eighteenYearsAgo.get(Calendar.MONTH), month.getMaxValue());
        assertEquals(eighteenYearsAgo.get(Calendar.DAY_OF_MONTH), day.getMaxValue());
        // Setting every picker to its maximum picks the latest birthday allowed, the exact 18-year
        // boundary.
        year.setValue(year.getMaxValue());
        month.setValue(month.getMaxValue());
        day.setValue(day.getMaxValue());
        Screens.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) add.findViewById(R.id.firstNameEdit)).setText("Ada");
        ((EditText) add.findViewById(R.id.lastNameEdit)).setText("Byron");
        add.findViewById(R.id.locationEdit).performClick();
        Screens.pickCountry(add, "Chile");
        add.findViewById(R.id.nextScreenBtn).performClick();

        String dateOfBirth = PreferenceManager.getDefaultSharedPreferences(add).getString("dateOfBirth", null);
        // The button text is the failure message, so a failing run shows the date as the screen
        // showed it. The stored millis must not fall after the same instant 18 years back.
        assertTrue(((Button) add.findViewById(R.id.dateOfBirthEdit)).getText().toString(),
                Long.parseLong(dateOfBirth) <= eighteenYearsAgo.getTimeInMillis());
    }

    @Test
    public void theBirthdayPickerEndsEighteenYearsAgoOnAPhoneInAnotherLanguage() {
        Locale before = Locale.getDefault();
        // Locale.setDefault changes the whole JVM, so the old default is restored in finally even
        // when an assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            AddDetails add = Robolectric.buildActivity(AddDetails.class).setup().get();
            add.findViewById(R.id.dateOfBirthEdit).performClick();
            Calendar eighteenYearsAgo = Calendar.getInstance();
            eighteenYearsAgo.add(Calendar.YEAR, -18);

            assertEquals(eighteenYearsAgo.get(Calendar.YEAR), picker(R.id.customyearPicker).getMaxValue());
            assertEquals(eighteenYearsAgo.get(Calendar.MONTH), picker(R.id.custommonthPicker).getMaxValue());
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Reads the view from Screens.dialog(), which asserts that a dialog exists and casts it to
     * AlertDialog, so it is called only after the birthday dialog was opened.
     */
    private static NumberPicker picker(int id) {
        return (NumberPicker) Screens.dialog().findViewById(id);
    }
}

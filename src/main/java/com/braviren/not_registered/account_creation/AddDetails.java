/*
 * Collects a signing-up user's first name, last name, country and date of birth, then moves on to
 * the photo step. onCreate binds the views and refills the name fields from the default shared
 * preferences. It also takes the password from the launching intent. The country button opens a
 * country picker; the date button opens a three-wheel dialog whose listeners keep the chosen date
 * at least 18 years back. The date is held in calSet, and getToNextPage checks all four fields,
 * writes them to preferences and starts SelectPhoto with the password, while back navigation
 * returns to SignUp.
 */
package com.braviren.not_registered.account_creation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.zentalia.braviren.R;
import com.parse.ParseUser;
import com.braviren.controllers.TypeFaceController;
import com.braviren.utilities.QustomDialogBuilder;
import com.braviren.utilities.QustomDialogBuilderDatepicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

public class AddDetails extends AppCompatActivity {

    private int year;
    private int month;
    private int day;

    public static int WANT_TO_STUDY =1;
    public static int CURRENTLY_STUDY =2;
    public static int GRADUATED_STUDENT =3;

    private Button locationEdit;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private Button dateOfBirthEdit;
    private Button nextScreenBtn;

    /**
     * username and email are read from preferences, but password travels only as an intent extra,
     * so every screen switch here passes it along explicitly.
     */
    private String username;
    private String email;
    private String password;

    private ParseUser user;
    /**
     * Starts as a copy of the current time. Pressing Set overwrites only its year, month and day,
     * so the stored birth date keeps the time of day at which this screen opened.
     */
    private Calendar calSet;

    TextView mTitle;
    private QustomDialogBuilder customDialogBuilder;
    AlertDialog.Builder builder;
    private AlertDialog bDialog = null;

    /**
     * Each flag becomes true once its button holds a chosen value. The delayed colour reset then
     * restores the grey background instead of the plain one.
     */
    boolean countryGrey = false;
    boolean birthDateGrey = false;

    // picker
    NumberPicker customdatePicker;
    NumberPicker custommonthPicker;
    NumberPicker customyearPicker;

    int maxYear = Calendar.getInstance().get(Calendar.YEAR) - 18;
    int maxMonth = 0;
    int maxDay = 1;

    public static int RESULT_LOAD_IMAGE = 1;
    public static int TAKE_PICTURE = 115;
    /**
     * Holds the date dialog; each selectAge call builds a new one and replaces it.
     */
    Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_details);

        user = ParseUser.getCurrentUser();

        // actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden so that the custom mTitle TextView in the toolbar is the
        // only title shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.actionbar_space_between_icon_and_title);

        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
        mTitle.setText("Study Story");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Routing the toolbar arrow through onBackPressed gives it the same SignUp return as the
        // hardware back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        firstNameEdit = (EditText) findViewById(R.id.firstNameEdit);
        lastNameEdit = (EditText) findViewById(R.id.lastNameEdit);

        dateOfBirthEdit = (Button) findViewById(R.id.dateOfBirthEdit);
        locationEdit = (Button) findViewById(R.id.locationEdit);
        nextScreenBtn = (Button) findViewById(R.id.nextScreenBtn);

        dateOfBirthEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        locationEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        nextScreenBtn.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        firstNameEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        lastNameEdit.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));

        // getFromPreference yields an empty string for a key never saved, so the fields start
        // empty on a first visit and show earlier input on a return.
        firstNameEdit.setText(getFromPreference("firstName"));
        lastNameEdit.setText(getFromPreference("lastName"));

        dateOfBirthEdit.setBackgroundResource(R.drawable.age_button);
        locationEdit.setBackgroundResource(R.drawable.country_button);

        builder = new AlertDialog.Builder(this);

        Intent i = getIntent();
        i.getExtras();

        username = getFromPreference("username");
        email = getFromPreference("email");
        // If the extra is absent this is null, and the null is passed on to the next screen as is.
        password = i.getStringExtra("password");

        populateExistingFields();

        // start from the current date
        Calendar calNow = Calendar.getInstance();
        // A clone, so later changes to calSet cannot touch calNow.
        calSet = (Calendar) calNow.clone();

        locationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The pressed drawable shows at once. changeColorCountry swaps it back after 100
                // ms, and pickerGo opens the picker.
                locationEdit.setBackgroundResource(R.drawable.country_button_press);
                changeColorCountry();
                pickerGo();
            }
        });
        // Dialog for the datepicker

            dateOfBirthEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same press-then-restore sequence as the country button, followed by the date
                    // dialog.
                    dateOfBirthEdit.setBackgroundResource(R.drawable.age_button_press);
                    changeColorBirthdate();
                    selectAge();
                }
            });

        nextScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getToNextPage();
            }
        });

    }


    /* hides keyboard for edittext fields */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before the touch is dispatched, because dispatching the event can move
        // focus elsewhere.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the focused view's parent coordinates so it
            // can be compared with getLeft and getRight. Example: view at screen x 100 with left
            // 20, touch at raw x 90, gives 90 + 20 - 100 = 10, which is below 20, so the touch is
            // outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // The keyboard is hidden only when a finger lifts outside the focused field; touches
            // inside it leave the keyboard up.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
                    .getBottom())) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
        // Returns the normal dispatch result, so hiding the keyboard never consumes the touch.
        return ret;
    }


    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour. This activity is finished and SignUp is started
        // with the password; names typed here are not saved on this path.
        Intent i = new Intent(AddDetails.this,SignUp.class);
        i.putExtra("password", password);
        finish();
        startActivity(i);
    }

    public void populateExistingFields(){

    }

    private void pickerGo(){
        // A new picker is created on each click, and its listener writes straight into
        // locationEdit.
        final CountryPicker picker = CountryPicker.newInstance("Select Country");
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code) {
                String s = name;
                // Names longer than 20 characters are cut to their first 20 plus "...". A
                // 25-character name therefore shows as 23 characters, and that shortened text is
                // what later gets saved.
                if (name.length() > 20) {
                    s = name.substring(0, 20) + "...";
                }
                locationEdit.setText(s);
                locationEdit.setPadding(0, 0, 0, 0);
                locationEdit.setGravity(Gravity.CENTER);

                // Marks the country as chosen so later delayed resets pick the grey drawable.
                countryGrey = true;

                locationEdit.setBackgroundResource(R.drawable.country_button_grey);
                picker.dismiss();
            }
        });

        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");

    }

    private void getToNextPage(){

        // Continues only when popUpDialogNotComplete returns true, meaning every field is filled;
        // otherwise that method has already shown the missing-fields dialog and the user stays
        // here.
        if (popUpDialogNotComplete()) {

            String firstName = firstNameEdit.getText().toString();
            String lastName = lastNameEdit.getText().toString();

            // The button's displayed text is saved, including any "..." truncation from pickerGo.
            String countryFrom = (locationEdit.getText().toString());
            long dateOfBirthLong = (calSet.getTimeInMillis());

            Intent i = new Intent(getApplicationContext(),SelectPhoto.class);
            i.putExtra("password", password);

            saveInPreference("firstName", firstName);
            saveInPreference("lastName", lastName);
            saveInPreference("countryFrom", countryFrom);
            // Preferences hold strings here, so the millisecond value is stored in decimal text
            // form.
            saveInPreference("dateOfBirth", "" + dateOfBirthLong);

            // Finishing before starting removes this screen from the back stack; returning to it
            // happens through the next screen.
            finish();
            startActivity(i);
        }
    }

    private boolean popUpDialogNotComplete(){
        // Starts true and turns false for each empty field. The result is true only when all four
        // fields pass.
        boolean isComplete = true;
        String f = "First name";
        String l = "Last name";
        String loc = "Location";
        String d = "Date of birth";

        String total = "";

        // Each missing field adds a newline plus its label. With last name and location missing,
        // total becomes "\nLast name\nLocation", listed in field order.
        if (firstNameEdit.getText().toString().isEmpty()){
            total = total + "\n" + f + firstNameEdit.getText().toString();
            isComplete = false;
        }

        if (lastNameEdit.getText().toString().isEmpty()){
            total = total + "\n" + l;
            isComplete = false;
        }

        // The location counts as missing while the button is empty or its text still contains
        // "Country", the placeholder wording the check looks for.
        if (locationEdit.getText().toString().isEmpty() || locationEdit.getText().toString().contains("Country")) {
            total = total + "\n" + loc;
            isComplete = false;
        }

        // Likewise, the date counts as missing while the button text contains "Date of birth".
        if (dateOfBirthEdit.getText().toString().isEmpty() || dateOfBirthEdit.getText().toString().contains("Date of birth")){
            total = total + "\n" + d;
            isComplete = false;
        }


        if (!isComplete) {
            String light_green = "#76BD22";
            customDialogBuilder = new QustomDialogBuilder(this);
            customDialogBuilder.setTitle("Don't have all the information");
            customDialogBuilder.setDividerColor(light_green);
            customDialogBuilder.setMessage("Missing information: " + "\n" + total);
            customDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });

            bDialog = customDialogBuilder.create();
            // Button styling is done in the show listener because an AlertDialog's buttons can
            // only be fetched once the dialog is shown.
            bDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setTextSize(17);
                    button.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
                }
            });

            bDialog.show();
        }

        // No dialog is built when everything is filled, so bDialog keeps its previous value in
        // that case.
        return isComplete;

    }

    public void saveInPreference(String name, String content){

        // Uses the app-wide default preferences, the same store getFromPreference reads and later
        // screens can read.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(name, content);
        // commit writes synchronously, so the values are stored before getToNextPage finishes this
        // activity and starts the next one.
        editor.commit();
    }

    public String getFromPreference(String variable_name) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An absent key yields an empty string rather than null.
        return preferences.getString(variable_name, "");
    }


    private void changeColorBirthdate(){

        // The Runnable runs on this thread's looper 100 ms later, keeping the pressed drawable
        // visible briefly before it returns to plain or grey according to birthDateGrey.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!birthDateGrey) {
                    dateOfBirthEdit.setBackgroundResource(R.drawable.age_button);

                } else {
                    dateOfBirthEdit.setBackgroundResource(R.drawable.age_button_grey);
                }
            }
        }, 100);
    }

    private void changeColorCountry(){

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!countryGrey) {
                    locationEdit.setBackgroundResource(R.drawable.country_button);

                } else {
                    locationEdit.setBackgroundResource(R.drawable.country_button_grey);
                }
            }
        }, 100);
    }

    public void selectAge(){
        // The dialog and its three pickers are rebuilt on every call, and the picker fields are
        // re-pointed to the new views.
        QustomDialogBuilderDatepicker qustomDialogBuilder = new QustomDialogBuilderDatepicker(this);
        qustomDialogBuilder.setTitle("Choose Birthday");
        String color = "#76BD22";
        qustomDialogBuilder.setDividerColor(color);

        View v = qustomDialogBuilder.setCustomView(R.layout.dialog_layout_datepicker, this);
        customdatePicker = (NumberPicker) v.findViewById(R.id.customdatePicker);
        custommonthPicker = (NumberPicker) v.findViewById(R.id.custommonthPicker);
        customyearPicker = (NumberPicker) v.findViewById(R.id.customyearPicker);

        Calendar calendar  = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.YEAR, -18); // date 18 years ago
        Date daysBeforeDate = calendar.getTime();

        // The pattern has to match Date.toString output, whose day and month names are English
        // whatever the default locale, so it is parsed in an English locale.
        SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.US);

        int birthDay = 0;
        int birthMonth = 0;
        int birthYear = 0;

        try {
            // The 18-years-ago date is turned into Date.toString text and parsed back before its
            // day, month and year are read. If parsing fails, all three stay 0.
            Date dateOfBirth = df.parse(daysBeforeDate.toString());
            if (dateOfBirth != null) {
                Calendar dob = Calendar.getInstance();
                dob.setTime(dateOfBirth);
                birthDay = dob.get(Calendar.DAY_OF_MONTH);
                birthMonth = dob.get(Calendar.MONTH);
                birthYear = dob.get(Calendar.YEAR);

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Years run from 82 years before the limit year up to the limit year itself. With limit
        // year Y the range is Y-82 to Y, and setYear starts the selection at Y.
        setYear(birthYear - 82, birthYear, birthYear);
        // Months run from 0 to the limit month, starting on it, so later months in the limit year
        // cannot be picked.
        setMonth(birthMonth, birthMonth);
        // Days run from 1 to the limit day, starting on it, so the dialog opens exactly 18 years
        // before today.
        setDay(1, birthDay, birthDay);

        // An empty handler: the dialog just closes and calSet and the button text stay unchanged.
        qustomDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        qustomDialogBuilder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                // Month picker values are 0 to 11 and index this array directly.
                String[] monthsAbbr = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

                // Produces text such as "5-Mar-" followed by the year. Once set, the button no
                // longer contains the placeholder that validation rejects.
                dateOfBirthEdit.setText(customdatePicker.getValue() + "-" + monthsAbbr[custommonthPicker.getValue()] + "-" + customyearPicker.getValue());

                birthDateGrey = true;
                dateOfBirthEdit.setBackgroundResource(R.drawable.age_button_grey);

                if (calSet != null) {
                    calSet.set(Calendar.YEAR, customyearPicker.getValue());
                    // Calendar months are 0-based like the picker values, so the value is copied
                    // without conversion.
                    calSet.set(Calendar.MONTH, custommonthPicker.getValue());
                    calSet.set(Calendar.DAY_OF_MONTH, customdatePicker.getValue());
                }


            }
        });

        dialog = qustomDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons are styled only after showing, when getButton can return them.
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setTextSize(17);
                buttonPositive.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
                Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNegative.setTextSize(17);
                buttonNegative.setTypeface(TypeFaceController.titleFace(getApplicationContext()));
            }
        });

        dialog.show();
    }


    /**
     * Rebuilds the year wheel over min to max and always places the selection on max. Each call
     * also installs a fresh year listener.
     */
    public void setYear(int min, int max, int val) {
        customyearPicker.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        customyearPicker.setMaxValue(max);
        customyearPicker.setMinValue(min);
        customyearPicker.setValue(max);
        customyearPicker.setFocusable(true);
        customyearPicker.setFocusableInTouchMode(true);
        customyearPicker.setOnValueChangedListener(new MyListenerYear());
    }

    // Monthpicker
    public void setMonth(int val, int max) {
        custommonthPicker.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        custommonthPicker.setMaxValue(max);
        custommonthPicker.setMinValue(0);
        custommonthPicker.setDisplayedValues(new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"});
        custommonthPicker.setValue(val);
        custommonthPicker.setOnValueChangedListener(new MyListenerMonth());
    }

    // Datepicker
    public void setDay(int min, int max, int val) {
        customdatePicker.setTypeface(TypeFaceController.generalTextFace(getApplicationContext()));
        customdatePicker.setMaxValue(max);
        customdatePicker.setMinValue(min);
        customdatePicker.setValue(val);
        customdatePicker.setFocusable(true);
        customdatePicker.setFocusableInTouchMode(true);

        customdatePicker.setOnValueChangedListener(new MyListenerDay());
    }

    // inner class to setup changevalue functionality for yearspinner
    private class MyListenerYear implements net.simonvt.numberpicker.NumberPicker.OnValueChangeListener {
        @Override
        public void onValueChange(net.simonvt.numberpicker.NumberPicker picker, int oldVal, int newVal) {
            String value = "" + newVal;
            String day = "" + customdatePicker.getValue();
            String month = "" + custommonthPicker.getValue();

            Calendar c = Calendar.getInstance();

            // When the new year and the shown month match today's month 18 years back, days are
            // capped at today's day of month. The current day is kept if it fits; otherwise the
            // selection moves to that cap.
            if (c.get(Calendar.YEAR) - 18 == newVal && c.get(Calendar.MONTH) == custommonthPicker.getValue()) {
                if (Integer.parseInt(day) <= c.get(Calendar.DAY_OF_MONTH)) {
                    setDay(1, c.get(Calendar.DAY_OF_MONTH), customdatePicker.getValue());
                } else {
                    setDay(1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                // For any other year, the day range covers the whole month. For example month 1
                // (February) gives 29 days in a leap year and 28 otherwise.
                setDay(1, getDaysInMonth(Integer.parseInt(month), Integer.parseInt(value)), Integer.parseInt(day));
            }

            // Reopens all twelve months, so leaving the limit year restores months that were cut
            // off there.
            setMonth(Integer.parseInt(month), 11);

            Calendar calendar  = GregorianCalendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, -18); // date 18 years ago
            Date daysBeforeDate = calendar.getTime();

            SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.US);

            int birthDay = 0;
            int birthMonth = 0;
            int birthYear = 0;

            try {
                Date dateOfBirth = df.parse(daysBeforeDate.toString());
                if (dateOfBirth != null) {
                    Calendar dob = Calendar.getInstance();
                    dob.setTime(dateOfBirth);
                    birthDay = dob.get(Calendar.DAY_OF_MONTH);
                    birthMonth = dob.get(Calendar.MONTH);
                    birthYear = dob.get(Calendar.YEAR);

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Back on the latest allowed year, the year picker is rebuilt, which also resets its
            // value to max. The month is then clamped so it cannot pass the 18-years-ago month,
            // and then the day so it cannot pass the 18-years-ago day.
            if (newVal == birthYear) {
                setYear(birthYear - 82, birthYear, birthYear);
                // Example: limit is month 2 (March) day 10 and the user is on month 6 day 25.
                // Moving to the limit year forces the month to 2 and the day to min(25, 10) = 10.
                if (Integer.parseInt(month) > birthMonth){
                    setMonth(birthMonth, birthMonth);
                    setDay(1, birthDay, Math.min(Integer.parseInt(day), birthDay));
                } else {
                    // A month already at or before the limit is kept, and the month range is
                    // narrowed to end at the limit month.
                    setMonth(Integer.parseInt(month), birthMonth);
                }
            }
        }
    }

    // inner class to setup changevalue functionality for monthspinner
    private class MyListenerMonth implements net.simonvt.numberpicker.NumberPicker.OnValueChangeListener {

        @Override
        public void onValueChange(net.simonvt.numberpicker.NumberPicker picker, int oldVal, int newVal) {

            String value = "" + newVal;
            String day = "" + customdatePicker.getValue();
            String year = "" + customyearPicker.getValue();

            // The day range follows the new month's length in the selected year, keeping the
            // current day as the requested selection.
            setDay(1, getDaysInMonth(Integer.parseInt(value), Integer.parseInt(year)), Integer.parseInt(day));

            Calendar calendar  = GregorianCalendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.YEAR, -18); // date 18 years ago
            Date daysBeforeDate = calendar.getTime();

            SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.US);

            int birthDay = 0;
            int birthMonth = 0;
            int birthYear = 0;

            try {
                Date dateOfBirth = df.parse(daysBeforeDate.toString());
                if (dateOfBirth != null) {
                    Calendar dob = Calendar.getInstance();
                    dob.setTime(dateOfBirth);
                    birthDay = dob.get(Calendar.DAY_OF_MONTH);
                    birthMonth = dob.get(Calendar.MONTH);
                    birthYear = dob.get(Calendar.YEAR);

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The year is compared as text with the limit year. Only the limit month of the limit
            // year caps the days at the limit day, and the selection jumps to that day.
            if (newVal == birthMonth && year.equalsIgnoreCase(birthYear + "")) {
                setDay(1, birthDay, birthDay);
            }
        }
    }

    // inner class to setup changevalue functionality for dayspinner
    private class MyListenerDay implements net.simonvt.numberpicker.NumberPicker.OnValueChangeListener {
        @Override
        public void onValueChange(net.simonvt.numberpicker.NumberPicker picker, int oldVal, int newVal) {

            String day = "" + newVal;
        }
    }

    /**
     * monthNumber is 0-based. Values outside 0 to 11 return 0, as does any exception raised while
     * computing.
     */
    public static int getDaysInMonth(int monthNumber, int year) {
        int days = 0;
        if (monthNumber >= 0 && monthNumber < 12) {
            try {
                Calendar calendar = Calendar.getInstance();
                // Setting day 1 matters: if today's day were kept, asking for February on the 31st
                // would roll the calendar into March and report March's length.
                calendar.set(year, monthNumber, 1);
                days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            } catch (Exception e) {
                if (null != e)
                    e.printStackTrace();
            }
        }

        return days;
    }

}

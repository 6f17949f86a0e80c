package com.braviren.controllers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * TimeSplitterController
 * <p/>
 * Turns stored dates into the text the profiles show.
 */
public class TimeSplitterController {

    /**
     * generateAge
     *
     * @param dateToString a date of birth as java.util.Date.toString() writes it
     * @return the age in whole years, e.g. "24"
     * @throws ParseException when the text is not in Date.toString() form
     */
    public static String generateAge(String dateToString) throws ParseException {
        // Locale.US parses the English day and month names of Date.toString() whatever the device
        // language.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Calendar birth = Calendar.getInstance();
        birth.setTime(format.parse(dateToString));
        Calendar today = Calendar.getInstance();

        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // If the birthday has not come yet this year, one year is taken off. For example, born in
        // May and today in March gives the year gap minus 1.
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return String.valueOf(age);
    }

    /**
     * getDate
     *
     * @param milliSeconds time since the epoch
     * @return the day as dd/MM/yy, the form the story dates use
     */
    public static String getDate(long milliSeconds) {
        // The device's locale and time zone are used, so the same moment can show a different day
        // in another zone.
        return new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(new Date(milliSeconds));
    }
}

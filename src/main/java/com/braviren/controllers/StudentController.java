package com.braviren.controllers;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.braviren.objects.student.Student;

/**
 * StudentController
 * <p/>
 * contains helper methods for reading the fields of a student's user object
 */
public class StudentController {

    /**
     * getValue
     *
     * @param value field name
     * @return the field's text, or null when it is missing
     */
    public static String getValue(ParseObject user, String value) {
        // The result is null when the field is missing or not a string.
        return user.getString(value);
    }

    /**
     * getIntStatus
     *
     * @param value [status]
     * @return the stored Student.StudentStatus number, 0 when missing
     */
    public static int getIntStatus(ParseObject user, String value) {
        // A missing or non-number field reads as 0, the same as a stored 0.
        return user.getInt(value);
    }

    /**
     * getStatus
     *
     * @param value [status]
     * @return the sentence for the student's status, "" for an unknown status
     */
    public static String getStatus(ParseObject user, String value) {
        int status = getIntStatus(user, value);
        // Every StudentStatus needs a branch here, or it shows as "".
        if (status == Student.StudentStatus.ProspectiveStudent.getVal()) {
            return Student.prospectiveStudent;
        } else if (status == Student.StudentStatus.CurrentStudents.getVal()) {
            return Student.currentStudent;
        } else if (status == Student.StudentStatus.Alumi.getVal()) {
            return Student.graduatedStudent;
        }
        return "";
    }

    /**
     * getFeaturedRating
     *
     * @return the featured rating, 0 when missing
     */
    public static int getFeaturedRating(ParseObject user) {
        return user.getInt("featuredRating");
    }

    /**
     * getProfilePhotoUrl
     *
     * @return the url of the profile photo, "" when there is none
     */
    public static String getProfilePhotoUrl(ParseObject user) {
        ParseFile photo = user.getParseFile("profilePhoto");
        // A file not yet saved has no url.
        if (photo == null || photo.getUrl() == null) {
            return "";
        }
        return photo.getUrl();
    }
}

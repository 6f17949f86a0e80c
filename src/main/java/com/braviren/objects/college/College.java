/*
 * Holds one college's details as plain fields, filled either from a wrapped ParseObject, from nine
 * strings, or through setters. Getters and setters read and write the fields directly with no
 * checks or conversion, and several accessors carry "ForCollege" in their names instead of the
 * usual get or set prefix.
 */
package com.braviren.objects.college;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.braviren.objects.student.Student;

import java.util.List;

public class College {
    /**
     * The wrapped Parse record, if any; the other fields are not derived from it.
     */
    ParseObject collegeParse;
    String collegeUnqId;
    String name;
    String studentsName;
    String address;
    String phone;
    List<ParseObject> alsoAttends;
    String website;
    Student[] studentsAtCollege;
    String email;
    ParseGeoPoint location;
    ParseFile imageFile;
    String locationStr;
    String imageFileStr;
    boolean status;
    boolean studentStatus;
    String studentsDescription;
    String mention;
    String cricos;
    String fiveReasons;
    String region;
    String country;
    String fax;
    String companyNumber;

    /**
     * Leaves every field null or false until setters run.
     */
    public College() {
    }

    /**
     * Stores only the ParseObject reference; name, address and the other fields stay null.
     */
    public College(ParseObject collegeParse) {
        this.collegeParse = collegeParse;
    }

    /**
     * Argument order differs from field order: address comes before name, and studentsName before
     * locationStr. The image and location are taken as strings here, not as a ParseFile or
     * ParseGeoPoint.
     */
    public College(String collegeUnqId, String address, String email, String imageFileStr, String name, String phone,  String studentsName, String locationStr, String website) {
        this.collegeUnqId = collegeUnqId;

        this.address = address;
        this.email = email;

        this.imageFileStr = imageFileStr;
        this.name = name;
        this.phone = phone;
        this.studentsName = studentsName;
        this.locationStr = locationStr;
        this.website = website;
    }

    public ParseObject getCollegeParse() {
        return collegeParse;
    }

    public void setCollegeParse(ParseObject collegeParse) {
        this.collegeParse = collegeParse;
    }

    public String getCollegeUnqId() {
        return collegeUnqId;
    }
    public void setCollegeUnqId(String collegeUnqId) {
        this.collegeUnqId = collegeUnqId;
    }

    /**
     * Returns the "name" field, which is kept separate from studentsName.
     */
    public String getNameForCollege() {
        return name;
    }

    public void setNameForCollege(String name) {
        this.name = name;
    }

    public String getStudentsNameForCollege() {
        return studentsName;
    }

    public void setStudentsNameForCollege(String studentsName) {
        this.studentsName = studentsName;
    }

    public String getWebsiteForCollege() {
        return website;
    }

    public void setWebSiteForCollege(String website) {
        this.website = website;
    }

    /**
     * The address getter has no get prefix, unlike the other getters.
     */
    public String addressForCollege() {
        return address;
    }

    public void setAddressForCollege(String address) {
        this.address = address;
    }

    /**
     * Defaults to false until setStatus is called.
     */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
    public boolean studentStatus() {
        return studentStatus;
    }

    public void setStudentStatus(boolean studentStatus) {
        this.studentStatus = studentStatus;
    }


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    public ParseFile getImage() {
        return imageFile;
    }

    public void setImage(ParseFile imageFile) {
        this.imageFile = imageFile;
    }


    public List<ParseObject> getAlsoAttends() {
        return alsoAttends;
    }

    public void setAlsoAttends(List<ParseObject> alsoAttends) {
        this.alsoAttends = alsoAttends;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public ParseGeoPoint getLocation() {
        return location;
    }

    public void setLocation(ParseGeoPoint location) {
        this.location = location;
    }

    /**
     * The image as a string, separate from the ParseFile returned by getImage.
     */
    public String getImageStr() {
        return imageFileStr;
    }

    public void setImageStr(String imageFileStr) {
        this.imageFileStr = imageFileStr;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public void setLocationStr(String locationStr) {
        this.locationStr = locationStr;
    }

    /**
     * Returns the stored array itself, so a change made by a caller is seen by every other holder
     * of this College.
     */
    public Student[] getStudentsAtCollege() {
        return studentsAtCollege;
    }

    public void setStudentsAtCollege(Student[] studentsAtCollege) {
        this.studentsAtCollege = studentsAtCollege;
    }
}

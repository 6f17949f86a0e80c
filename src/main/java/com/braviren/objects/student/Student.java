/*
 * Models one student profile: names, college and course, country, dates, contact and social
 * handles, the profile photo in several forms, feature and post counters, and terms acceptance.
 * Most members are plain accessors with no validation, so fields stay at their defaults until set.
 * The class is Parcelable. writeToParcel writes a fixed subset of fifteen fields and the private
 * Parcel constructor reads them back in the same order. Only that subset survives a trip through a
 * Parcel, and every other field comes back at its default.
 */
package com.braviren.objects.student;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.widget.ImageView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.braviren.objects.college.College;
import com.braviren.objects.course.Course;

import java.lang.reflect.Array;
import java.util.Date;

public class Student implements Parcelable{
    /**
     * Shared status label texts; nothing in this class compares them with statusString, which each
     * instance holds separately.
     */
    public static String prospectiveStudent = ("I'm looking to study");
    public static String currentStudent = ("I'm currently studying");
    public static String graduatedStudent = ("I've recently graduated");
    
    /**
     * Only the parcel code reads and writes this field, so it is 0 unless a parcel carried another
     * value; it travels as the first int.
     */
    private int mData; // Stored for parcelable use
    String studentId;
    String firstName;
    String lastName;
    Spanned fullName;
    boolean profilePhotoApproved;
    boolean profileImageFinishedLoading;
    
    /**
     * Starts as the literal text countryFrom rather than null, so getCountryFrom returns that text
     * until set. The Parcel constructor overwrites it with whatever was written.
     */
    String countryFrom = "countryFrom";
    String collegeId;
    String collegeName;
    College college;
    String courseId;
    String courseName;
    Course course;
    ParseObject collegeParseObject;
    
    //Diaplay aspect
    Bitmap bitmapProfile;
    byte[] array;
    ImageView adapterImageViewReference;
    
    /**
     * An array of java.lang.reflect.Array references, stored and returned as the same array
     * object, so callers share it.
     */
    Array[] favourites;
    
    //tab aspect
    boolean isHidden;
    /**
     * Parcelled along with featuredDate; both stay 0 until set.
     */
    int featuredRating;
    boolean doesUserNotAnyPosts;
    boolean hasProfileImage;
    String twitter;
    /**
     * A long set and read through the ...DateLong accessors; its unit is whatever the caller
     * stores.
     */
    long featuredDate;
    
    //facebook authenticate
    String facebook;
    String facebookID;
    
    String email;
    String mobile;
    String connected;
    
    String appVersion;
    ParseObject user;
    Date updatedAt;
    Date createdAt;
    ParseFile profilePhoto;
    String profilePhotoUrl;
    String photoByteStr;
    
    //post details;
    int postCount;
    
    /**
     * The acceptance flag and its version are separate: the boxed Integer version can be null even
     * when the boolean is true.
     */
    boolean agreesWithTermsAndConditions;
    Integer agreesWithTermsAndConditionsVersion;
    
    /**
     * Numbers are assigned explicitly and don't follow declaration order: ProspectiveStudent has
     * ordinal 0 but value 1, and Undefined has ordinal 3 but value 99.
     */
    public static enum  StudentStatus{
        ProspectiveStudent(1), CurrentStudents(2), Alumi(3), Undefined(99);
        
        final int num;
        private StudentStatus(int num){
            this.num = num;
        }
        
        public int getVal(){
            return this.num;
        }
        
        /**
         * Ignores its argument and returns ProspectiveStudent's ordinal, 0, not the value 1 that
         * getVal gives.
         */
        public static int getProspectiveStudent(int i){
            return ProspectiveStudent.ordinal();
        }
    }
    /**
     * Separate from statusString: setting one doesn't update the other, and neither parcel method
     * writes this enum.
     */
    StudentStatus status;
    String statusString;
    String dateOfBirthStr;
    
    String postCreateDate;
    
    String readersAndFollowers;
    
    
    /**
     * Primitive flag, false until set; it isn't written to the parcel, so a rebuilt student
     * reports false.
     */
    public boolean getProfileImageFinishedLoading(){
        return this.profileImageFinishedLoading;
    }
    
    public void setProfileImageFinishedLoading(boolean profileImageFinishedLoading){
        this.profileImageFinishedLoading = profileImageFinishedLoading;
    }
    
    public boolean getHasProfileImage(){
        return this.hasProfileImage;
    }
    
    public void setHasProfileImage(boolean hasProfileImage){
        this.hasProfileImage = hasProfileImage;
    }
    
    /**
     * Returns the in-memory bitmap set by setBitmapProfile; it isn't parcelled and is independent
     * of array, photoByteStr and profilePhoto.
     */
    public Bitmap getBitmapProfile(){
        return bitmapProfile;
    }
    
    public void setBitmapProfile(Bitmap bitmap){
        this.bitmapProfile = bitmap;
    }
    
    public String getStudentId(){
        return this.studentId;
    }
    
    public byte[] getByteArray(){
        return this.array;
    }
    
    public void setByteArray(byte[] array){
        this.array = array;
    }
    
    public void setStudentId(String studentId){
        this.studentId = studentId;
    }

    public Integer getAgreesWithTermsAndConditionsVersion() {
        return agreesWithTermsAndConditionsVersion;
    }

    public void setAgreesWithTermsAndConditionsVersion(Integer agreesWithVersion) {
        this.agreesWithTermsAndConditionsVersion = agreesWithVersion;
    }

    public boolean getAgreesWithTermsAndConditions() {
        return agreesWithTermsAndConditions;
    }

    public void setAgreesWithTermsAndConditions(boolean agreesWithTerms) {
        this.agreesWithTermsAndConditions = agreesWithTerms;
    }
    
    public String getAppVersion(){
        return this.appVersion;
    }
    
    public void setAppVersion(String appVersion){
        this.appVersion = appVersion;
    }

    public College getCollege(){
        return this.college;
    }
    
    public void setCollege(College college){
        this.college = college;
    }
    
    
    public Course getCourse(){
        return this.course;
    }
    
    public String getCollegeName(){
        return this.collegeName;
    }
    
    public void setCollegeName(String name){
        this.collegeName = name;
    }
    
    public void setCourse(Course course){
        this.course = course;
    }
    
    public String getCountryFrom(){
        return this.countryFrom;
    }
    
    public void setCountryFrom(String countryFrom){
        this.countryFrom = countryFrom;
    }
    
    /**
     * Separate from dateOfBirthStr, which is the form that the parcel and the thirteen-argument
     * constructor carry.
     */
    Date dateOfBirth;
    public Date getDateOfBirth(){
        return this.dateOfBirth;
    }

    public void setDateOfBirth(Date DateOfBirth){
        this.dateOfBirth = DateOfBirth;
    }

    /**
     * Primitive flag, false until setDetailsAdded is called; it isn't written to the parcel.
     */
    boolean detailsAdded;
    public boolean getDetailsAdded(){
        return this.detailsAdded;
    }
    
    public void setDetailsAdded(boolean detailsAdded){
        this.detailsAdded = detailsAdded;
    }
    
    public String getFacebook(){
        return this.facebook;
    }
    
    public void setFacebook(String getfacebook){
        this.facebook = getfacebook;
    }
    
    public String getFacebookID(){
        return this.facebookID;
    }
    
    public void setFacebookID(String facebookID){
        this.facebookID = facebookID;
    }
    
    
    public Array[] getFavourites(){
        return this.favourites;
    }
    
    public void setFavourites(Array[] favourites){
        this.favourites = favourites;
    }

    public String getFirstName(){
        return this.firstName;
    }
    
    public void setFirstName(String firstName){
        this.firstName = firstName;
    }

    public String getMobile(){
        return this.mobile;
    }
    
    public void setMobile(String mobile){
        this.mobile = mobile;
    }
    
    public String getConnected(){
        return this.connected;
    }
    
    public void setConnected(String connected){
        this.connected = connected;
    }
    
    public boolean getIsHidden(){
        return this.isHidden;
    }
    
    public void setIsHidden(boolean isHidden){
        this.isHidden = isHidden;
    }
    
    public String getLastName(){
        return this.lastName;
    }
    
    public void setLastName(String lastName){
        this.lastName = lastName;
    }
    
    /**
     * Parcelled as the fifth value, right after lastName; defaults to 0.
     */
    public int getPostCount(){
        return this.postCount;
    }
    
    public void setPostCount(int postCount){
        this.postCount = postCount;
    }
    
    public String getProfilePhotoUrl(){
        return this.profilePhotoUrl;
    }
    
    public void setProfilePhotoUrl(String profilePhotoUrl){
        this.profilePhotoUrl = profilePhotoUrl;
    }
    
    public ParseFile getPhoto(){
        return this.profilePhoto;
    }
    
    public void setProfilePhoto(ParseFile photo){
        this.profilePhoto = photo;
    }
    
    public Date getUpdatedAt(){
        return this.updatedAt;
    }
    
    public void setUpdatedAt(Date updatedAt){
        this.updatedAt = updatedAt;
    }
    
    /**
     * The getter is named getCreated while the setter is setCreatedAt; both use createdAt.
     */
    public Date getCreated(){
        return this.createdAt;
    }
    
    public void setCreatedAt(Date createdAt){
        this.createdAt = createdAt;
    }
    
    public boolean getProfilePhotoApproved(){
        return this.profilePhotoApproved;
    }

    public void setProfilePhotoApproved(boolean profilePhotoApproved){
        this.profilePhotoApproved = profilePhotoApproved;
    }
    
    public String getStatusString(){
        return this.statusString;
    }

    public void setStatusString(String statusStr){
        this.statusString = statusStr;
    }
    
    public String getTwitter(){
        return this.twitter;
    }
    
    public void setTwitter(String twitter){
        this.twitter = twitter;
    }
    
    public void setFeaturedDateLong(long featuredDate) {
        this.featuredDate = featuredDate;
    }
    
    public long getFeaturedDateLong() {
        return featuredDate;
    }
    
    public int getFeaturedRating() {
        return this.featuredRating;
    }
    
    public void setFeaturedRating(int rating) {
        this.featuredRating = rating;
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Leaves every field at its default, including countryFrom's placeholder text.
     */
    public Student(){}
    
    public Student(String firstName, String lastName){
        this.firstName = firstName;
        this.lastName = lastName;
    }
    
    /**
     * Keeps only the ParseObject reference; no names or ids are copied out of it.
     */
    public Student(ParseObject user) {
        this.user = user;
    }
    
    /**
     * Takes thirteen positional strings and stores them in the order named. The date of birth and
     * photo arrive as strings and go to dateOfBirthStr and photoByteStr, leaving dateOfBirth and
     * the byte array unset. If a caller swaps two adjacent string arguments, the code still
     * compiles and stores them without complaint.
     */
    public Student(String studentId, String firstName, String lastName, String collegeId, String collegeName, String countryFrom, String dobStr, String photoByteStr, String statusStr, String courseId, String courseName, String mobile, String connected) {
        this.studentId = studentId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.collegeId = collegeId;
        this.collegeName = collegeName;
        this.countryFrom = countryFrom;
        this.dateOfBirthStr = dobStr;
        this.photoByteStr = photoByteStr;
        this.statusString = statusStr;
        this.courseId = courseId;
        this.courseName = courseName;
        this.mobile = mobile;
        this.connected = connected;
    }
    
    /**
     * Must read in exactly the order writeToParcel writes: an int, three strings, an int, five
     * strings, an int, a long, then three strings. A new field must be added at the same position
     * on both sides, or every later value shifts.
     */
    private Student(Parcel in) {
        mData = in.readInt();
        studentId = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        postCount = in.readInt();
        countryFrom = in.readString();
        collegeName = in.readString();
        dateOfBirthStr = in.readString();
        statusString = in.readString();
        courseName = in.readString();
        featuredRating = in.readInt();
        featuredDate = in.readLong();
        email = in.readString();
        mobile = in.readString();
        connected = in.readString();
    }
    
    /**
     * Fields such as the bitmaps, College, Course, ParseObjects, Dates and flags aren't written,
     * so a student rebuilt from a parcel has them null or false.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mData);
        out.writeString(studentId);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeInt(postCount);
        out.writeString(countryFrom);
        out.writeString(collegeName);
        out.writeString(dateOfBirthStr);
        out.writeString(statusString);
        out.writeString(courseName);
        out.writeInt(featuredRating);
        out.writeLong(featuredDate);
        out.writeString(email);
        out.writeString(mobile);
        out.writeString(connected);
    }

    /**
     * Android looks up this static field by name when rebuilding a Student from a parcel;
     * createFromParcel passes the parcel to the private constructor.
     */
    public static final Parcelable.Creator<Student> CREATOR
    = new Parcelable.Creator<Student>() {
        public Student createFromParcel(Parcel in) {
            return new Student(in);
        }

    // Returns an array of nulls of the requested size for the framework to fill.
    public Student[] newArray(int size) {
        return new Student[size];
    }
    };
    
    public void setDateOfBirthStr(String dateStr) {
        this.dateOfBirthStr = dateStr;
    }
    
    public String getDateOfBirthStr() {
        return this.dateOfBirthStr;
    }
    
    /**
     * Stores the photo as the string given; nothing here converts it to or from the byte array
     * field.
     */
    public void setProfilePhotoByte(String byteStr) {
        this.photoByteStr = byteStr;
    }
    
    public String getProfilePhotoByte() {
        return this.photoByteStr;
    }
    
    public String getCollegeId() {
        return this.collegeId;
    }
    
    public void setCollegeId(String id) {
        this.collegeId = id;
    }
    
    public ParseObject getCollegeParse() {
        return this.collegeParseObject;
    }
    
    public void setCollegeParse(ParseObject obj) {
        this.collegeParseObject = obj;
    }
    
    public String getCourseId() {
        return this.courseId;
    }
    
    public void setCourseId(String id) {
        this.courseId = id;
    }
    
    public String getCourseName() {
        return this.courseName;
    }
    
    public void setCourseName(String name) {
        this.courseName = name;
    }
    
    /**
     * The field defaults to false and isn't parcelled, so it holds only what a caller set on this
     * instance.
     */
    public boolean getDoesUserNotAnyPosts() {
        return this.doesUserNotAnyPosts;
    }
    
    public void setDoesUserNotAnyPosts(boolean userHasNot) {
        this.doesUserNotAnyPosts = userHasNot;
    }
    
    /**
     * Spanned keeps styling spans with the text; it isn't built from firstName and lastName here,
     * and it isn't parcelled.
     */
    public void setFullName(Spanned fullName) {
        this.fullName = fullName;
    }
    
    public Spanned getFullName() {
        return this.fullName;
    }
    
    public void setReadersAndFollowers(String follow) {
        this.readersAndFollowers = follow;
    }
    
    public String getReadersAndFollowers() {
        return this.readersAndFollowers;
    }
    
    public void setPostCreateDate(String dateStr) {
        this.postCreateDate = dateStr;
    }
    
    public String getPostCreateDate() {
        return postCreateDate;
    }
    
    /**
     * Email travels in the parcel as the thirteenth value, after featuredDate.
     */
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getEmail() {
        return email;
    }

}

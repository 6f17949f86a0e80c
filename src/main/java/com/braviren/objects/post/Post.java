/*
 * Carries one post's data for display. This covers Parse-side values such as the ACL, photo file,
 * geo point and owning user, the text and HTML content and trip data, and Android-side caches such
 * as bitmaps, image bytes and views built for the post. Each field is set and read through its own
 * accessor with no checks, so any field may be null until a caller sets it. The type number lines
 * up with the nested PostType values. A list of name-to-bytes maps grows by appending each map
 * passed in.
 */
package com.braviren.objects.post;

import android.graphics.Bitmap;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.braviren.main.viewing_story.CustomWebView;
import com.braviren.main.viewing_story.RichPostView;
import com.braviren.objects.student.Student;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class Post{    
    Student _User;
    ParseACL acl;
    String postId;
    String question;
    String answer;
    String legacyPostCreateDate;
    boolean photoApproved;
    /**
     * Kept as a Number, so callers choose how to read it (intValue, doubleValue); it is null until
     * set.
     */
    Number iPhoneCellHeight;
    ParseFile photo;
    /**
     * Stored as a Number rather than a PostType; the enum's getPostVal gives the matching number,
     * for example Photo maps to 2.
     */
    Number type;
    ParseUser user;
    Date createdAt;
    Date updatedAt;
    String title;

    Bitmap tripBitmap;
    String tripUrl;
    Bitmap locationBitmap;
    String locationUrl;
    Bitmap bitmapProfile;
    
    String textContent;
    String htmlContent;
    String readersAndFollowers;
    
    Array tripNames;
    JSONArray tripPoints;
    ParseGeoPoint location;
    
    //For Image
    byte[] bitmapByteArray;
    String postImageUrl;
    
    //custom web view
    CustomWebView customWeb;
    RichPostView richPostView;
    /**
     * Created with the object, so getHashMapList never returns null; each call to setHashMapList
     * appends one map to it.
     */
    ArrayList<HashMap<String,byte[]>> byteBitmap = new ArrayList<HashMap<String,byte[]>>();
    
    /**
     * Each constant's number equals its declaration position, so getPostVal and ordinal give the
     * same value, from Story at 0 to HTML at 8.
     */
    public static enum PostType{
        Story(0), QA(1), Photo(2), Video(3), Location(4), Trip(5), Person(6), Event(7), HTML(8);
        
        final int num;
        private PostType(int num){
            this.num = num;
        }
        
        public int getPostVal(){
            return this.num;
        }
        
        /**
         * Ignores its argument and always returns HTML's ordinal, 8, which equals HTML's assigned
         * number.
         */
        public static int getHTML(int i){
            return PostType.HTML.ordinal();
        }
    }
    
    public Bitmap getTripBitmap() {
        return tripBitmap;
    }

    public void setTripBitmap(Bitmap tripBitmap) {
        this.tripBitmap = tripBitmap;
    }

    public String getTripUrl() {
        return tripUrl;
    }

    public void setTripUrl(String tripUrl) {
        this.tripUrl = tripUrl;
    }

    public Bitmap getLocationBitmap() {
        return locationBitmap;
    }

    public void setLocationBitmap(Bitmap locationBitmap) {
        this.locationBitmap = locationBitmap;
    }

    public String getLocationUrl() {
        return locationUrl;
    }

    public void setLocationUrl(String locationUrl) {
        this.locationUrl = locationUrl;
    }

    public byte[] getBitmapByteArray() {
        return bitmapByteArray;
    }

    public void setBitmapByteArray(byte[] bitmapByteArray) {
        this.bitmapByteArray = bitmapByteArray;
    }

    public String getPostImageUrl() {
        return postImageUrl;
    }

    public void setPostImageUrl(String postImageUrl) {
        this.postImageUrl = postImageUrl;
    }
    
    public String getPostId(){
        return postId;
    }
    
    public void setPostId(String postId){
        this.postId = postId;
    }
    
    public Date getCreatedAt(){
        return createdAt;
    }
    
    public void setCreatedAt(Date createdAt){
        this.createdAt = createdAt;
    }
    
    public Date getUpdatedAt(){
        return updatedAt;
    }
    
    public void setUpdatedAt(Date updatedAt){
        this.updatedAt = updatedAt;
    }
    
    public ParseACL getAcl(){
        return acl;
    }
    
    public void setAcl(ParseACL acl){
        this.acl = acl;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public Number getiPhoneCellHeight() {
        return iPhoneCellHeight;
    }

    public void setIPhoneCellHeight(Number iPhoneCellHeight) {
        this.iPhoneCellHeight = iPhoneCellHeight;
    }

    public ParseGeoPoint getLocation() {
        return location;
    }

    public void setLocation(ParseGeoPoint location) {
        this.location = location;
    }

    /**
     * Primitive boolean, so it reads false until set.
     */
    public boolean getPhotoApproved() {
        return photoApproved;
    }

    public void setPhotoApproved(boolean photoApproved) {
        this.photoApproved = photoApproved;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public Student getStudent() {
        return _User;
    }

    public void setStudent(Student _User) {
        this._User = _User;
    }

    /**
     * Both methods read and write the textContent field, despite the Context spelling in their
     * names.
     */
    public String getTextContext() {
        return textContent;
    }

    public void setTextContext(String textContext) {
        this.textContent = textContext;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Holds a java.lang.reflect.Array reference, not a Java array or list; whatever the caller
     * sets is returned unchanged.
     */
    public Array getTripNames() {
        return tripNames;
    }

    public void setTripNames(Array tripNames) {
        this.tripNames = tripNames;
    }

    public JSONArray getTripPoints() {
        return tripPoints;
    }

    /**
     * The JSON array is stored by reference, so later edits to it by the caller are visible
     * through getTripPoints.
     */
    public void setTripPoints(JSONArray _androidTripPoints) {
        this.tripPoints = _androidTripPoints;
    }

    public Number getType() {
        return type;
    }

    public void setType(Number type) {
        this.type = type;
    }

    /**
     * Returns the value set through setParseUser; the two names differ but share the user field.
     */
    public ParseUser getUser() {
        return user;
    }

    public void setParseUser(ParseUser user) {
        this.user = user;
    }

    public void setBitmapProfile(Bitmap bitmap){
        this.bitmapProfile = bitmap;
    }
    
    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }
    
    public void setReadersAndFollowers(String readAndFollow) {
        this.readersAndFollowers = readAndFollow;
    }
    
    public String getReadersAndFollowers() {
        return this.readersAndFollowers;
    }

    public CustomWebView getCustomWebView() {
        return customWeb;
    }

    public void setCustomWebView(CustomWebView customWeb) {
        this.customWeb = customWeb;
    }

    public RichPostView getRichPostView() {
        return richPostView;
    }

    public void setRichPostView(RichPostView richTextView) {
        this.richPostView = richTextView;
    }

    /**
     * Appends rather than replaces: calling it twice with the same map leaves two entries that
     * refer to that one map, and earlier maps stay in the list.
     */
    public void setHashMapList(HashMap<String,byte[]> mapping) {
        byteBitmap.add(mapping);
    }
    
    /**
     * Returns the live list, so changes the caller makes to it show up in this post.
     */
    public ArrayList<HashMap<String,byte[]>> getHashMapList() {
        return byteBitmap;
    }
    
    /**
     * Keeps the creation date as the string given, with no parsing or formatting here, unlike
     * createdAt, which is a Date.
     */
    public void setLegacyPostCreateDate(String dateStr) {
        this.legacyPostCreateDate = dateStr;
    }
    
    public String getLegacyPostCreateDate() {
        return legacyPostCreateDate;
    }
}

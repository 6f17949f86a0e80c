/*
 * Plain data holder for one post as it is displayed. It stores the post's Parse object id, a
 * single photo and a list of photo files, the HTML body, a creation date string, a height, raw
 * bytes, bitmaps and a list index. It also keeps two growing lists of maps: one from string keys
 * to bitmaps and one from string keys to byte arrays. The fields have package access, so classes
 * in the same package can read or write them without the accessors.
 */
package com.braviren.main.viewing_story;

import android.graphics.Bitmap;

import com.parse.ParseFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RichPostView {
    String parseObjectId;
    ParseFile photo;
    String postCreateDate;
    List<ParseFile> photos;
    int id;
    Bitmap[] bitmapArray;
    int height;
    byte[] byteArray;
    String htmlCode;
    Object[] bitmapString;
    Object[] bitmapStringGlobal;
    int posIndex;
    /**
     * Each setHashMapValue call appends another map here rather than replacing one, so the list
     * grows with every call.
     */
    ArrayList<HashMap<String, Bitmap>> advList = new ArrayList< HashMap<String,Bitmap>>();
    /**
     * Filled the same way by setHashMapValueTest; duplicate maps are simply added again.
     */
    ArrayList<HashMap<String, byte[]>> testList = new ArrayList< HashMap<String,byte[]>>();

    // ======================================================================================================================================================
    // POST OBJECT DATA
    // ======================================================================================================================================================


    public String getParseObjectId() {
        return parseObjectId;
    }

    public void setParseObjectId(String parseObjectId) {
        this.parseObjectId = parseObjectId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id){
        this.id = id;
    }

    public void setHashMapValueTest(HashMap<String, byte[]> newTest){
        testList.add(newTest);
    }

    public void setHashMapValue(HashMap<String, Bitmap> newInput){
        advList.add(newInput);
    }

    /**
     * Returns the live list, not a copy, so the caller's changes show up in this object.
     */
    public ArrayList<HashMap<String,byte[]>> getHashMapListTest(){
        return testList;
    }

    public ArrayList<HashMap<String, Bitmap>> getHashMapList(){
        return advList;
    }

    public int getPosIndex() {
        return posIndex;
    }

    public void setPosIndex(int posIndex) {
        this.posIndex = posIndex;
    }

    public ParseFile getPhoto() {
        return photo;
    }

    public List<ParseFile> getPhotosArray(){return photos;}

    public void setPhoto(ParseFile photo) {
        this.photo = photo;
    }

    public void setPhotosArray(List<ParseFile> pFileList){
        this.photos = pFileList;
    }

    /**
     * Reads the same field as getHeight.
     */
    public int getHeightOfPost(){
        return height;
    }

    public String getHtmlCode() {
        return htmlCode;
    }

    public void setHtmlCode(String htmlCode) {
        this.htmlCode = htmlCode;
    }

    /**
     * The Integer is unboxed into the int field, so passing null throws a NullPointerException.
     */
    public void setHeight(Integer height) {
        this.height = height;
    }

    public int getHeight(){
        return this.height;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public byte[] getByteArray(){
        return this.byteArray;
    }

    public void setBitmapArray(Bitmap[] array){
        this.bitmapArray = array;
    }

    public void setPostCreateDate(String date){
        this.postCreateDate = date;
    }

    public String getPostCreateDate(){
        return this.postCreateDate;
    }
}

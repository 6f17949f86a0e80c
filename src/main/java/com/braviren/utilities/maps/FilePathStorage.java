/*
 * Static holders for one captured image's file, photo path, absolute path and URI, so these values
 * outlive any single activity or fragment instance in the process. Each setter replaces one field.
 * wipeFilePathStorage nulls all four together, so later readers must handle null.
 */
package com.braviren.utilities.maps;

import android.net.Uri;

import java.io.File;

public class FilePathStorage {

    public static File fileOfSavedImageBackUp;
    public static String photoPathBackUp;
    public static String absolutePathBackUp;
    public static Uri absoluatePathToUrlBackUp;

    public static void setFileOfSavedImageBackUp(File fileOfSavedImage) {
        FilePathStorage.fileOfSavedImageBackUp = fileOfSavedImage;
    }
    public static void setPhotoBackUp(String photoPath){
        FilePathStorage.photoPathBackUp = photoPath;
    }
    public static void setAbsolutePathBackUp(String absolutePath){
        FilePathStorage.absolutePathBackUp = absolutePath;
    }
    public static void setAbsouatePathToUrlBackUp(Uri absoluatePathToUrl){FilePathStorage.absoluatePathToUrlBackUp = absoluatePathToUrl;}

    public static void wipeFilePathStorage(){
        fileOfSavedImageBackUp = null;
        photoPathBackUp = null;
        absolutePathBackUp = null;
        absoluatePathToUrlBackUp = null;
    }

}

package com.braviren.controllers;

import android.content.Context;

import java.io.File;

/**
 * CacheController
 * <p/>
 * Frees the space the app's cache folder takes.
 */
public class CacheController {

    /**
     * trimCache: deletes everything inside the app's cache folder, keeping the folder itself
     */
    public static void trimCache(Context context) {
        File[] children = context.getCacheDir().listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
    }

    /**
     * Depth first, because File.delete() removes only empty folders. listFiles() is null for a
     * plain file, so a file is deleted directly.
     */
    private static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // A failed delete is not reported, and the rest is still tried.
        dir.delete();
    }
}

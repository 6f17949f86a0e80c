package com.braviren.controllers;

import android.content.Context;
import android.graphics.Typeface;

/**
 * TypeFaceController
 * <p/>
 * The two faces the app's text uses: titles and body text. They are the platform's sans-serif
 * faces, created once and shared by every caller.
 */
public class TypeFaceController {

    private static Typeface titleFace;
    private static Typeface generalTextFace;

    /**
     * titleFace
     *
     * @return the face for titles, buttons and headers
     */
    public static Typeface titleFace(Context context) {
        // The face is created on first use and kept for the process. Two threads racing here would
        // each create an identical face.
        if (titleFace == null) {
            titleFace = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return titleFace;
    }

    /**
     * generalTextFace
     *
     * @return the face for body text
     */
    public static Typeface generalTextFace(Context context) {
        if (generalTextFace == null) {
            generalTextFace = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return generalTextFace;
    }
}

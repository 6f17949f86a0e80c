package com.braviren.controllers;

import android.content.Context;

/**
 * ScreenSizeController
 * <p/>
 * The size of the device screen in pixels.
 */
public class ScreenSizeController {

    public static int getScreenWidth(Context context) {
        // This is the width of the current orientation, so width and height swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}

package com.braviren.controllers;

/**
 * ColorController
 * <p/>
 * The app's colours as "#RRGGBB" strings, for builders that take a colour string.
 */
public class ColorController {

    /**
     * Divider colour of every dialog in PopUpDialogController and GeoLocationController.
     */
    public static String bright_green = "#009945";
    public static String black_color = "#000000";
}

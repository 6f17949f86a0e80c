package com.braviren.analytics;

/**
 * AnalyticsEventTrackingHelper
 * <p/>
 * Names shared by the analytics events the screens send.
 */
public class AnalyticsEventTrackingHelper {

    /**
     * Category of every user action event.
     */
    public static String action = "Action";
}

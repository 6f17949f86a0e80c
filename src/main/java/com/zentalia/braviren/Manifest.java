/*
 * Holds the fully qualified names of two app-defined permissions as string constants for code to
 * reference.
 */
package com.zentalia.braviren;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zentalia.braviren.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.zentalia.braviren.permission.MAPS_RECEIVE";
    }
}

/*
 * Holds the app's custom permission names as string constants for code that refers to them.
 */
package com.dalderel.letsapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalderel.letsapp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.dalderel.letsapp.permission.MAPS_RECEIVE";
    }
}

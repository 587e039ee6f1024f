package com.dalderel.letsapp;

import android.util.Base64;

import java.util.Locale;

/**
 * The app's configuration: the servers it talks to and its OAuth client.
 * Each base URL can be pointed elsewhere with a Java system property.
 */
public class AppConfig {

    private static final String CLIENT_ID = "letsapp-android";
    private static final String CLIENT_SECRET = "letsapp-android-secret";

    /**
     * The backend's host root; the API lives under /api
     */
    public static String getBackendUrl() {
        return System.getProperty("letsapp.backend.url", "https://staging.app.example");
    }

    public static String getFoursquareUrl() {
        return System.getProperty("letsapp.foursquare.url", "https://api.foursquare.com/v2");
    }

    /**
     * The root of Google's geocoding and places web services
     */
    public static String getGoogleMapsUrl() {
        return System.getProperty("letsapp.google.url", "https://maps.googleapis.com/maps/api");
    }

    /**
     * The client credential sent as "Authorization: Basic ..." before login and to refresh a token
     */
    public static String getClientHash() {
        return Base64.encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(), Base64.NO_WRAP);
    }

    /**
     * The locale of the dates and numbers the app formats
     */
    public static Locale getDefaultLocale() {
        return Locale.US;
    }
}

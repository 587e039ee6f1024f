/*
 * Searches Foursquare venues and turns the reply into Place objects. Both searchVenues overloads
 * build the same query string of client credentials, version and coordinates plus an optional
 * search text, then start an OkHttpAsyncTask that reports to the given listener under requestId.
 * Neither returns anything; parseVenues reads the response.venues array of such a reply.
 */
package com.dalderel.letsapp.social;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.net.OkHttpAsyncTask;
import com.dalderel.letsapp.net.OkHttpRequest;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.util.Logr;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareUtilities {
    final static String FOURSQUARE_URL = AppConfig.getFoursquareUrl();
    final static String SEARCH_PATH = "/venues/search";

    public static void searchVenues(int requestId, String query, ResponseListener listener) {
        String searchUrl = FOURSQUARE_URL + SEARCH_PATH;
        Bundle params = new Bundle();
        params.putString("client_id", "YOUR_FOURSQUARE_CLIENT_ID");
        params.putString("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET");
        params.putString("v", "20130815");
        // This overload always searches around the fixed ll coordinates here; the LatLng overload
        // searches around a given point.
        params.putString("ll", "30.0444196,31.2357116");

        // The query parameter is left out entirely when null or empty, so the search is by
        // location alone.
        if (query != null && !query.isEmpty()) {
            params.putString("query", query);
        }
        OkHttpAsyncTask searchVenuesTask = new OkHttpAsyncTask(requestId, "GET", searchUrl + "?" + OkHttpRequest.getUrlEncodedParams(params), listener);
        searchVenuesTask.execute();
    }

    public static void searchVenues(int requestId, String query, LatLng location, ResponseListener listener) {
        String searchUrl = FOURSQUARE_URL + SEARCH_PATH;
        Bundle params = new Bundle();
        params.putString("client_id", "YOUR_FOURSQUARE_CLIENT_ID");
        params.putString("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET");
        params.putString("v", "20130815");
        // ll is sent as "latitude,longitude" using the default string form of each double.
        params.putString("ll", location.latitude + "," + location.longitude);
        if (query != null && !query.isEmpty()) {
            params.putString("query", query);
        }
        OkHttpAsyncTask searchVenuesTask = new OkHttpAsyncTask(requestId, "GET", searchUrl + "?" + OkHttpRequest.getUrlEncodedParams(params), listener);
        searchVenuesTask.execute();
    }

    public static List<Place> parseVenues(String fourSquareResponse) {
        List<Place> places = new LinkedList<Place>();

        // Invalid JSON leaves jsonObj null and yields an empty list instead of an exception.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(fourSquareResponse);
        } catch (JSONException e) {
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }

        if (jsonObj != null) {
            jsonObj = jsonObj.optJSONObject("response");
            if (jsonObj != null) {
                JSONArray jsonVenuesArray = jsonObj.optJSONArray("venues");
                if (jsonVenuesArray != null) {

                    for (int i = 0; i < jsonVenuesArray.length(); i++) {
                        Place place = new Place();

                        // jsonObj is reused as a cursor, moving from the root to response, then to
                        // each venue and its location; elements that are not objects are skipped.
                        jsonObj = jsonVenuesArray.optJSONObject(i);
                        if (jsonObj != null) {
                            place.name=jsonObj.optString("name");
                            place.foursquare_id=jsonObj.optString("id");

                            // A venue without a location object is still added with only name and
                            // id; missing strings read as empty and missing lat or lng as NaN.
                            jsonObj=jsonObj.optJSONObject("location");
                            if(jsonObj!=null){
                                place.address = jsonObj.optString("address");
                                place.latitude=jsonObj.optDouble("lat");
                                place.longitude=jsonObj.optDouble("lng");
                            }
                            places.add(place);
                        }
                    }
                }
            }
        }
        return places;
    }
}

/*
 * Answers Foursquare venue search and Google geocode, text search and autocomplete requests from
 * the rows of a tab-separated resource loaded once in the constructor, and never calls those
 * services. Each handler parses its lat,lng and text parameters, then calls search. Search keeps
 * the rows that hold every query word and sorts them by haversine distance. The handler then
 * builds the JSON maps with m and wraps them in an Answer.
 */
package com.dalderel.letsapp.server;

import com.dalderel.letsapp.server.LetsAppServer.Answer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.dalderel.letsapp.server.LetsAppServer.m;

/**
 * The Foursquare venue search and Google geocoding / places part of LetsAppServer (stubs/server): searches
 * over places.tsv beside this file, filtered by the words of the query and ordered by distance.
 */
final class Places {

    private static final String FILE = "places.tsv";

    private static final class Place {
        final String name, category, address, neighborhood, city, state, stateShort, postalCode, country, countryCode, text;
        final double lat, lng;

        Place(String[] f) {
            name = f[0];
            category = f[1];
            address = f[2];
            neighborhood = f[3];
            city = f[4];
            state = f[5];
            stateShort = f[6];
            postalCode = f[7];
            country = f[8];
            countryCode = f[9];
            lat = Double.parseDouble(f[10]);
            lng = Double.parseDouble(f[11]);
            text = String.join(" ", Arrays.asList(f).subList(0, 10)).toLowerCase(Locale.US);
        }

        String id() {
            // Ids here come from the String hash codes of the row's fields, so they stay the same
            // for the same data, but they are not ids that the real services issue.
            return String.format("4b%08x%08x%06x", name.hashCode(), city.hashCode(), address.hashCode() & 0xffffff);
        }

        String placeId() {
            return "ChIJ" + Integer.toHexString(name.hashCode()) + Integer.toHexString(city.hashCode());
        }

        String formattedAddress() {
            return address + ", " + city + ", " + state + " " + postalCode + ", " + country;
        }
    }

    private final List<Place> mPlaces = new ArrayList<>();

    Places() {
        for (String line : lines()) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                mPlaces.add(new Place(line.split("\t")));
            }
        }
    }

    /** The data file, beside this class on the class path. */
    private static List<String> lines() {
        try (InputStream in = Places.class.getResourceAsStream(FILE)) {
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
            return lines;
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read " + FILE, e);
        }
    }

    /** GET /foursquare/v2/venues/search?ll=lat,lng[&query=][&radius=][&limit=] */
    Answer foursquare(Map<String, String> query) {
        double[] ll = latLng(query.get("ll"));
        if (ll == null) {
            return new Answer(400, m("meta", m("code", 400, "errorType", "param_error", "errorDetail", "Must provide a valid ll")));
        }
        double radius = number(query.get("radius"), 100000);
        List<Object> venues = new ArrayList<>();
        for (Place p : search(query.get("query"), ll)) {
            int distance = (int) distance(ll, p);
            if (distance <= radius && venues.size() < number(query.get("limit"), 30)) {
                venues.add(m("id", p.id(), "name", p.name,
                        "location", m("address", p.address, "lat", p.lat, "lng", p.lng, "distance", distance,
                                "postalCode", p.postalCode, "cc", p.countryCode, "city", p.city, "state", p.state, "country", p.country,
                                "formattedAddress", Arrays.asList(p.address, p.city + ", " + p.stateShort + " " + p.postalCode, p.country)),
                        "categories", Arrays.asList(m("name", p.category, "primary", true))));
            }
        }
        return new Answer(200, m("meta", m("code", 200), "response", m("venues", venues)));
    }

    /** GET /maps/api/geocode/json?latlng=lat,lng: the nearest place's street address within 1 km, its city within 50 km. */
    Answer geocode(Map<String, String> query) {
        // No API key is read from the query here, whereas Google's geocoding service answers
        // REQUEST_DENIED without a valid one; every result below is built from the single nearest
        // row rather than from map data.
        double[] ll = latLng(query.get("latlng"));
        if (ll == null) {
            return google("INVALID_REQUEST", "results", new ArrayList<>());
        }
        List<Object> results = new ArrayList<>();
        List<Place> nearest = search(null, ll);
        double distance = nearest.isEmpty() ? Double.MAX_VALUE : distance(ll, nearest.get(0));
        if (distance <= 50000) {
            Place p = nearest.get(0);
            Object state = component(p.state, p.stateShort, "administrative_area_level_1", "political");
            Object country = component(p.country, p.countryCode, "country", "political");
            Object city = component(p.city, p.city, "locality", "political");
            if (distance <= 1000) {
                results.add(m("formatted_address", p.formattedAddress(), "place_id", p.placeId(), "types", Arrays.asList("street_address"),
                        "geometry", geometry(p), "address_components", Arrays.asList(component(p.address, p.address, "route"),
                                component(p.neighborhood, p.neighborhood, "neighborhood", "political"), city, state,
                                component(p.postalCode, p.postalCode, "postal_code"), country)));
            }
            results.add(m("formatted_address", p.city + ", " + p.state + ", " + p.country, "types", Arrays.asList("locality", "political"),
                    "geometry", geometry(p), "address_components", Arrays.asList(city, state, country)));
        }
        return google(results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /** GET /maps/api/place/textsearch/json?query=..[&location=lat,lng] */
    Answer textSearch(Map<String, String> query) {
        return find(query.get("query"), query.get("location"), "results");
    }

    /** GET /maps/api/place/autocomplete/json?input=..[&location=lat,lng] */
    Answer autocomplete(Map<String, String> query) {
        return find(query.get("input"), query.get("location"), "predictions");
    }

    private Answer find(String text, String location, String key) {
        List<Object> found = new ArrayList<>();
        for (Place p : text == null || text.trim().isEmpty() ? new ArrayList<Place>() : search(text, latLng(location))) {
            found.add(key.equals("results")
                    ? m("name", p.name, "formatted_address", p.formattedAddress(), "geometry", geometry(p), "place_id", p.placeId(),
                    "types", Arrays.asList("establishment", "point_of_interest"))
                    : m("description", p.name + ", " + p.formattedAddress(), "place_id", p.placeId(),
                    "structured_formatting", m("main_text", p.name, "secondary_text", p.formattedAddress()),
                    "types", Arrays.asList("establishment")));
        }
        return google(text == null || text.trim().isEmpty() ? "INVALID_REQUEST" : found.isEmpty() ? "ZERO_RESULTS" : "OK", key, found);
    }

    /** The places whose text holds every word of the query (all when it has none), nearest first when ll is given. */
    private List<Place> search(String query, double[] ll) {
        List<Place> found = new ArrayList<>();
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}']+");
        for (Place p : mPlaces) {
            boolean all = true;
            for (String word : words) {
                all &= p.text.contains(word);
            }
            if (all) {
                found.add(p);
            }
        }
        if (ll != null) {
            found.sort(Comparator.comparingDouble(p -> distance(ll, p)));
        }
        return found;
    }

    private static Answer google(String status, String key, List<Object> list) {
        return new Answer(200, m(key, list, "status", status));
    }

    private static Object geometry(Place p) {
        return m("location", m("lat", p.lat, "lng", p.lng), "location_type", "APPROXIMATE");
    }

    private static Object component(String longName, String shortName, String... types) {
        return m("long_name", longName, "short_name", shortName, "types", Arrays.asList(types));
    }

    private static double[] latLng(String value) {
        try {
            String[] parts = value.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double number(String value, double otherwise) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] ll, Place p) {
        double dLat = Math.toRadians(p.lat - ll[0]), dLng = Math.toRadians(p.lng - ll[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(ll[0])) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

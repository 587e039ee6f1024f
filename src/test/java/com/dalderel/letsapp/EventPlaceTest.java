/*
 * Tests the event place screen that opens from an event's details. Each test first has the host
 * invite a guest. It then patches the event's location on the server with a fixed name, address,
 * coordinates and Foursquare id, signs the host in and clicks the details' place row through to
 * EventLocationActivity. Assertions read the name and address views, the map fragment's single
 * marker and camera zoom, and the intents started by the navigate and Foursquare buttons. The last
 * test rebuilds the screen from the same intent to check the map fragment after a recreate.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.stream.Collectors;

public class EventPlaceTest extends EventTestCase {

    /**
     * The id is spliced into the JSON unquoted, so callers pass it already quoted, as "\"4sq1\"",
     * or pass the bare literal null for a place with no Foursquare id.
     */
    private EventLocationActivity openPlace(String foursquareId) {
        annInvitesBob("Picnic");
        // The coordinates 30.5 and 31.25 sent here are the values the marker and navigation
        // assertions below expect back.
        server.act(ann, "PATCH", "/api/events/" + party, "{\"event\":{\"location_attributes\":{\"name\":\"Park\",\"address\":\"1 Park Rd\","
            + "\"latitude\":\"30.5\",\"longitude\":\"31.25\",\"foursquare_id\":" + foursquareId + "}}}");
        // Signs in only after the server-side changes, so the details screen loads an event that
        // already has its place.
        signIn(ann);
        return clickThrough(openDetails(party), R.id.lyt_event_place, EventLocationActivity.class);
    }

    @Test
    public void showsThePlaceOnTheMapAndNavigatesThere() {
        EventLocationActivity place = openPlace("\"4sq1\"");
        View view = root(place);
        assertEquals("Park", ((TextView) view.findViewById(R.id.txt_event_place_name)).getText().toString());
        assertEquals("1 Park Rd", ((TextView) view.findViewById(R.id.txt_event_place_address)).getText().toString());
        GoogleMap map = ((SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.lyt_place_map_container)).getMap();
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        // Compared with a 1e-9 tolerance because the position comes back as doubles.
        assertEquals(30.5, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(31.25, markers.get(0).getPosition().longitude, 1e-9);
        // The camera must sit at exactly zoom 14; the zero tolerance allows no drift.
        assertEquals(14f, map.getCameraPosition().zoom, 0f);

        click(view, R.id.btn_event_place_navigate);
        Intent navigate = shadowOf(place).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", navigate.getComponent().getPackageName());
        // The destination is written with six decimals, so 30.5 becomes 30.500000 and 31.25
        // becomes 31.250000, followed by the fixed label in parentheses.
        assertEquals("http://maps.google.com/maps?daddr=30.500000,31.250000 (Event Location)", navigate.getDataString());
        click(view, R.id.btn_foursquare);
        // The venue page URL is the Foursquare id appended to /v/, here 4sq1.
        assertEquals("http://foursquare.com/v/4sq1", shadowOf(place).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPlaceNotFromFoursquareHasNoFoursquareButton() {
        EventLocationActivity place = openPlace("null");
        assertEquals(View.GONE, place.findViewById(R.id.btn_foursquare).getVisibility());
    }

    @Test
    public void aRecreatedScreenShowsThePlaceOnOneMap() {
        // Builds a new activity from the intent the first screen was started with, then runs setup
        // and recreate. The main looper is idled so that pending fragment transactions settle
        // before the fragments are counted.
        EventLocationActivity place = Robolectric.buildActivity(EventLocationActivity.class, openPlace("null").getIntent()).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts only SupportMapFragments that are added, so a fragment left detached by the
        // recreate is not counted; exactly one must remain and carry the one marker.
        List<Fragment> maps = place.getSupportFragmentManager().getFragments().stream()
            .filter(f -> f instanceof SupportMapFragment && f.isAdded()).collect(Collectors.toList());
        assertEquals(1, maps.size());
        assertEquals(1, ((SupportMapFragment) maps.get(0)).getMap().getMarkers().size());
    }
}

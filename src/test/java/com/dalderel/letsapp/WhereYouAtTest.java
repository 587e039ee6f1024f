/*
 * Covers location requests between Ann and Bob, who are made by annAndBob, through three screens:
 * the notifications screen, an event's guest list, and the location answer screen with its map.
 * Server state is set up by server.act calls made as Bob or Carol. Device fixes are fed in through
 * Robolectric's ShadowLocationManager. Results are read back from toasts and views, or by asking
 * the server as Bob. mapFragment finds the SupportMapFragment among the activity's fragments, and
 * map waits until that map shows a marker before returning it.
 */
package com.dalderel.letsapp;

import static com.dalderel.letsapp.NotificationsTest.REQUESTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** F4 ask a guest where they are, F5 answer with my location, F6 see a friend's location. */
public class WhereYouAtTest extends AppTestCase {

    /**
     * The ids are set by annAndBob, which each test that uses them calls first.
     */
    int ann, bob;

    void annAndBob() {
        ann = user("Ann Smith");
        // Bob is created with Ann's id. In the guest-list test, Bob is the guest who can be asked
        // and Carol, made without it, is not.
        bob = user("Bob Jones", ann);
    }

    @Test
    public void answeringARequestSendsWhereIAmWithTheDevicesLocation() {
        annAndBob();
        // Bob asks the server for Ann's location, which gives Ann the request that appears among
        // her notifications.
        server.act(bob, "POST", "/api/friends/locations", "{\"friend_ids\":[" + ann + "]}");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.0444);
        fix.setLongitude(31.2357);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated before the screen opens, so it is already the device's last known
        // location.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        NotificationsActivity activity = NotificationsTest.openNotifications(ann);

        ShadowActivity.IntentForResult request = NotificationsTest.tap(activity, REQUESTS, "Bob Jones wants to know where you are");
        assertEquals("Send", request.intent.getStringExtra("positive"));
        // The positive button of the request screen opens the dialog that sends Ann's location.
        NotificationsTest.answer(activity, request, R.id.btn_dialog_positive);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first press comes with no place name and the box unchecked. It must show a toast and
        // leave the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please provide your location before sending.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // type needs a view that contains the field, so the field's root view is passed.
        type(dialog.findViewById(R.id.edtxt_location_name).getRootView(), R.id.edtxt_location_name, "At the cafe");
        ((CheckBox) dialog.findViewById(R.id.chk_attach_location)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the answer is sent", () -> "Location has been sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        String shared = server.act(bob, "GET", "/api/friends/locations", null);
        // The shared JSON is the assertion message, so a failure prints what Bob received.
        assertTrue(shared, shared.contains("\"latitude\":30.0444") && shared.contains("\"details\":\"At the cafe\""));
    }

    /** A fix of the provider at that latitude, taken now. */
    static Location fix(String provider, double latitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(31.2357);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void theSendDialogTakesAFreshFixAndBackingOutStopsTheUpdates() {
        annAndBob();
        server.act(bob, "POST", "/api/friends/locations", "{\"friend_ids\":[" + ann + "]}");
        ShadowLocationManager locations = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.0444));
        NotificationsActivity activity = NotificationsTest.openNotifications(ann);

        // back on the dialog: no more updates
        NotificationsTest.answer(activity, NotificationsTest.tap(activity, REQUESTS, "Bob Jones wants to know where you are"), R.id.btn_dialog_positive);
        // Opening the send dialog registered at least one location listener.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        waitUntil("the back press is handled", () -> true);
        // After the back press no listener may remain.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // a fix that comes while the dialog shows is sent, not the last known one
        NotificationsTest.answer(activity, NotificationsTest.tap(activity, REQUESTS, "Bob Jones wants to know where you are"), R.id.btn_dialog_positive);
        // A network fix at 30.0512, unlike the last known GPS fix at 30.0444, so the latitude Bob
        // reads tells which fix was sent.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.0512));
        waitUntil("the fix is handed on", () -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.findViewById(R.id.edtxt_location_name).getRootView(), R.id.edtxt_location_name, "Here");
        ((CheckBox) dialog.findViewById(R.id.chk_attach_location)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the answer is sent", () -> "Location has been sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        String shared = server.act(bob, "GET", "/api/friends/locations", null);
        assertTrue(shared, shared.contains("\"latitude\":30.0512"));
    }

    @Test
    public void askingAGuestWhereTheyAreSendsTheRequest() {
        annAndBob();
        int carol = user("Carol White");
        // The event has no date, and its guests are Bob and Carol.
        int picnic = server.addEvent(ann, "Picnic", null, bob, carol);
        // Both guests answer yes, so any difference in their rows comes from friendship, not from
        // the answer.
        server.act(bob, "PATCH", "/api/events/" + picnic + "/rsvp", "{\"event_guest\":{\"rsvp\":true}}");
        server.act(carol, "PATCH", "/api/events/" + picnic + "/rsvp", "{\"event_guest\":{\"rsvp\":true}}");
        signIn(ann);
        Intent intent = new Intent(context(), EventDetailsActivity.class).putExtra("event_id", String.valueOf(picnic));
        EventDetailsActivity activity = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        waitUntil("the event loads", () -> ((TextView) activity.findViewById(R.id.txt_guests_count)).getText().toString().contains("Guests"));

        click(activity.findViewById(android.R.id.content), R.id.txt_guests_count);
        ListView guests = (ListView) activity.findViewById(R.id.lst_event_guests);
        // The loop below runs only once three rows are laid out.
        waitUntil("the guests load", () -> guests.getChildCount() == 3);
        View bobsRow = null;
        for (int i = 0; i < guests.getChildCount(); i++) {
            View row = guests.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.txt_person_name)).getText().toString();
            // only friends who are in can be asked
            assertEquals(name, name.equals("Bob Jones") ? View.VISIBLE : View.GONE, row.findViewById(R.id.swtchr_wuat).getVisibility());
            // Keeps the row named Bob, if any, for the click below.
            bobsRow = name.equals("Bob Jones") ? row : bobsRow;
        }
        click(bobsRow, R.id.btn_wuat);

        waitUntil("the crouton shows", () -> hasText(activity, "Location request sent to Bob Jones successfully."));
        // Bob's requests, read from the server as Bob, must hold Ann's request.
        assertTrue(server.act(bob, "GET", "/api/notifications/requests", null).contains("Ann Smith wants to know where you are"));
    }

    @Test
    public void aFriendsAnswerShowsTheirPlaceOnTheMapAndNavigatesThere() {
        annAndBob();
        // Bob answers with a place name and coordinates, which appear in Ann's updates as "Bob
        // Jones: At the cafe".
        server.act(bob, "PATCH", "/api/friends/" + ann + "/location",
                "{\"location\":{\"details\":\"At the cafe\",\"latitude\":30.0444,\"longitude\":31.2357}}");
        NotificationsActivity notifications = NotificationsTest.openNotifications(ann);
        Intent answer = NotificationsTest.tap(notifications, NotificationsTest.UPDATES, "Bob Jones: At the cafe").intent;
        // Tapping the update opens UserLocationResponseActivity with the intent that is reused
        // below.
        assertEquals(UserLocationResponseActivity.class.getName(), answer.getComponent().getClassName());

        UserLocationResponseActivity activity = Robolectric.buildActivity(UserLocationResponseActivity.class, answer).setup().get();
        assertEquals("Bob Jones: At the cafe", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        GoogleMap map = map(activity);
        Marker marker = map.getMarkers().get(0);
        assertEquals(30.0444, marker.getPosition().latitude, 1e-9);
        // The camera zoom must be exactly 13.
        assertEquals(13, map.getCameraPosition().zoom, 0);

        map.performMarkerClick(marker);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent navigation = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The navigation address uses six decimals: 30.0444 and 31.2357 become
        // "30.044400,31.235700".
        assertTrue(navigation.getDataString(), navigation.getDataString().startsWith("http://maps.google.com/maps?daddr=30.044400,31.235700"));
    }

    @Test
    public void anAnswerWithoutCoordinatesShowsNoMap() {
        annAndBob();
        server.act(bob, "PATCH", "/api/friends/" + ann + "/location", "{\"location\":{\"details\":\"Somewhere\"}}");
        signIn(ann);
        // The screen is opened straight from an intent holding a long user id and a message,
        // without going through the notifications screen.
        Intent push = new Intent(context(), UserLocationResponseActivity.class).putExtra("user_id", (long) bob).putExtra("message", "Bob Jones: Somewhere");
        UserLocationResponseActivity activity = Robolectric.buildActivity(UserLocationResponseActivity.class, push).setup().get();

        // The map fragment must exist even though the answer has no coordinates, and it must carry
        // no marker.
        waitUntil("the map shows", () -> mapFragment(activity) != null);
        assertTrue(mapFragment(activity).getMap().getMarkers().isEmpty());
    }

    @Test
    public void aRotatedMapScreenShowsOneMapAndAFailedProfileHidesTheLoading() {
        annAndBob();
        server.act(bob, "PATCH", "/api/friends/" + ann + "/location",
                "{\"location\":{\"details\":\"At the cafe\",\"latitude\":30.0444,\"longitude\":31.2357}}");
        signIn(ann);
        Intent push = new Intent(context(), UserLocationResponseActivity.class).putExtra("user_id", (long) bob).putExtra("message", "Bob Jones: At the cafe");
        ActivityController<UserLocationResponseActivity> screen = Robolectric.buildActivity(UserLocationResponseActivity.class, push).setup();
        map(screen.get());
        // map is called again after recreate to wait for the new instance's marker before the map
        // fragments are counted.
        screen.recreate();
        map(screen.get());
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SupportMapFragment).count());

        // The profile call for Bob now fails with 500. A new screen opened from the same intent
        // must still hide its loading view.
        server.fail("GET", "/api/users/" + bob, 500);
        UserLocationResponseActivity failed = Robolectric.buildActivity(UserLocationResponseActivity.class, push).setup().get();
        waitUntil("the loading hides", () -> failed.findViewById(R.id.lyt_loading).getVisibility() == View.GONE);
    }

    static SupportMapFragment mapFragment(UserLocationResponseActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // A null fragment list is treated as empty, so the method returns null and does not throw.
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (fragment instanceof SupportMapFragment) {
                return (SupportMapFragment) fragment;
            }
        }
        return null;
    }

    /** The map of the location screen, once it shows a marker. */
    static GoogleMap map(UserLocationResponseActivity activity) {
        // Both parts are checked on each pass, so the wait returns only once the fragment exists
        // and already shows a marker.
        waitUntil("a marker shows", () -> mapFragment(activity) != null && !mapFragment(activity).getMap().getMarkers().isEmpty());
        return mapFragment(activity).getMap();
    }

}

/*
 * Drives PlacePickerActivity and NewCustomPlaceActivity through Robolectric against the test
 * server. Each test signs the user in at a faked last-known location and opens the picker. It then
 * picks a searched venue, picks or deletes a saved place, or goes into the new-place screen and
 * saves a point. The helpers share the `ann` id and the intent that launched the new-place screen,
 * so openNewPlace must run before a test rebuilds that screen or hands its result back to the
 * picker. Outcomes are read from the picker's result intent, the server's request log and the
 * saved locations the server returns.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.server.LetsAppServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/** C1-C4: PlacePickerActivity as the create/edit steps and place voting start it, and NewCustomPlaceActivity. */
public class PlacePickerTest extends AppTestCase {
    /**
     * Request path that venueSearches counts to tell how many venue searches the picker has sent
     * so far.
     */
    private static final String VENUE_SEARCH = "/foursquare/v2/venues/search";

    /**
     * Id of the signed-in user, set by signInAt; savePlace posts as this user, so signInAt must
     * run first.
     */
    private int ann;
    /**
     * Intent the picker started for the new-place screen, kept by openNewPlace so a test can
     * rebuild that screen or feed its result back to the picker with receiveResult.
     */
    private Intent newPlaceIntent;

    /** The device's geocoder (Robolectric's own answers only through an instance the test holds): the address given. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Address handed back for every reverse lookup; it is static because Robolectric creates
         * the shadow itself, so a test sets it before the activity asks.
         */
        static Address known;

        /**
         * Reports a geocoder as available whatever the device, where Geocoder.isPresent would
         * otherwise decide.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and the limit: any point maps to the single known address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(known);
        }
    }

    /**
     * Sets the last fix of one provider only, through the LocationManager shadow; every other
     * provider keeps no fix.
     */
    private static void deviceAt(String provider, double lat, double lng) {
        Location here = new Location(provider);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, here);
    }

    /** Ann, signed in, on a device whose GPS last found it at lat, lng. */
    private void signInAt(double lat, double lng) {
        // The GPS fix is set before sign-in and before the picker opens, so the picker's first
        // search already has a location.
        deviceAt(LocationManager.GPS_PROVIDER, lat, lng);
        ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, null);
        signIn(ann);
    }

    private static PlacePickerActivity openPicker() {
        // setup runs create, start and resume, so the picker's first venue search is already under
        // way when this returns.
        return Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
    }

    private String savePlace(String name, String address) {
        // Builds the JSON by string concatenation, so name and address must hold no quotes or
        // backslashes; returns the id the server assigned to the new place.
        String saved = server.act(ann, "POST", "/api/locations", "{\"name\":\"" + name + "\",\"address\":\"" + address + "\"}");
        return GsonHelper.getGson().fromJson(saved, Place.class).id;
    }

    private static void pick(ListView list, int position) {
        // Asks the adapter for a fresh row view instead of reading laid-out children, then fires
        // the item click listener with that view, position and id, as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private static String nameAt(ListView list, int position) {
        // Reads txt_place_name from a freshly built row, so it sees the adapter's data even before
        // the list is laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_place_name)).getText().toString();
    }

    private static int venueSearches() {
        // Counts every logged request to the venue search path across the whole test, so the
        // search made on opening counts as the first.
        int count = 0;
        for (LetsAppServer.Request request : server.requests()) {
            count += request.path.equals(VENUE_SEARCH) ? 1 : 0;
        }
        return count;
    }

    /** The picker closed and handed its caller the place, in the extra that the callers read. */
    private static void assertPicked(Activity picker, String name, String address) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The place comes back as the parcelable extra "place", so its name and address must
        // survive parceling.
        Place place = shadowOf(picker).getResultIntent().getParcelableExtra("place");
        assertEquals(name, place.name);
        assertEquals(address, place.address);
    }

    /** The saved places tab, once its list (count places and the "add" footer) has loaded. */
    private static ListView savedPlaces(PlacePickerActivity picker, int count) {
        // Switches to the saved-places tab; its list is lst, not the venue list lst_places.
        click(picker.getWindow().getDecorView(), R.id.btn_custom_view);
        ListView saved = (ListView) picker.findViewById(R.id.lst);
        // Waits for count + 1 rows because the adapter adds a footer row: with 2 saved places it
        // reports 3.
        waitUntil(count + " saved places show", () -> saved.getAdapter().getCount() == count + 1);
        return saved;
    }

    private PlacePickerActivity pickerWithHomeAndOffice() {
        // Both places are saved before the picker opens, so the saved tab's first load lists Home
        // at position 0 and Office at 1.
        signInAt(25.77, -80.19);
        savePlace("Home", "1 Main St");
        savePlace("Office", "2 Bay Dr");
        return openPicker();
    }

    private NewCustomPlaceActivity openNewPlace(PlacePickerActivity picker) {
        // With no saved places the only row is the footer at position 0, and picking it starts the
        // new-place screen.
        ListView saved = savedPlaces(picker, 0);
        pick(saved, 0);
        newPlaceIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(NewCustomPlaceActivity.class.getName(), newPlaceIntent.getComponent().getClassName());
        // Builds the new-place screen from the intent the picker actually started, as the system
        // would launch it.
        return Robolectric.buildActivity(NewCustomPlaceActivity.class, newPlaceIntent).setup().get();
    }

    private static GoogleMap map(NewCustomPlaceActivity screen) {
        // Looks the map fragment up by its container id and returns its GoogleMap, which the tests
        // click and read markers from.
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.lyt_place_map_container)).getMap();
    }

    @Test
    public void searchesFoursquareNearTheDeviceAndReturnsThePickedVenue() {
        signInAt(30.0460, 31.2245);
        PlacePickerActivity picker = openPicker();
        ListView venues = (ListView) picker.findViewById(R.id.lst_places);
        // The search made on opening fills lst_places; the search tap then sends a second request,
        // and waiting on two searches keeps the pick from racing the list's refill.
        waitUntil("the venues show", () -> venues.getAdapter().getCount() > 0);
        click(picker.getWindow().getDecorView(), R.id.btn_search);
        waitUntil("the second search", () -> venueSearches() == 2);

        pick(venues, 0);

        assertPicked(picker, "Cairo Tower", "Gezira Island");
    }

    @Test
    public void searchesFoursquareForTheTypedName() {
        signInAt(30.0460, 31.2245);
        PlacePickerActivity picker = openPicker();
        View root = picker.getWindow().getDecorView();
        ListView venues = (ListView) picker.findViewById(R.id.lst_places);
        waitUntil("the venues show", () -> venues.getAdapter().getCount() > 1);

        // A typed query narrows the results: after the second search the list holds exactly one
        // venue.
        type(root, R.id.edtxt_search_query, "museum");
        click(root, R.id.btn_search);
        waitUntil("the museum shows", () -> venueSearches() == 2 && venues.getAdapter().getCount() == 1);
        assertEquals("Egyptian Museum", nameAt(venues, 0));

        type(root, R.id.edtxt_search_query, "pyramids");
        ((EditText) root.findViewById(R.id.edtxt_search_query)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the pyramids show", () -> venueSearches() == 3 && "Pyramids of Giza".equals(nameAt(venues, 0)));
        assertEquals(1, venues.getAdapter().getCount());
    }

    @Test
    public void searchesFromTheNetworkFixWithoutAGpsFixAndNotAtAllWithoutAFix() {
        // Signs in without setting any fix, so neither the opening nor the first tap on search has
        // a location to search from.
        signIn(server.addUser("ann@example.com", "secret123", "Ann Smith", true, null));
        PlacePickerActivity picker = openPicker();
        click(picker.getWindow().getDecorView(), R.id.btn_search);

        // Only a network fix is set; the second tap searches from it.
        deviceAt(LocationManager.NETWORK_PROVIDER, 25.77, -80.19);
        click(picker.getWindow().getDecorView(), R.id.btn_search);

        ListView venues = (ListView) picker.findViewById(R.id.lst_places);
        waitUntil("the venues show", () -> venues.getAdapter().getCount() > 0);
        assertEquals("Starbucks Brickell", nameAt(venues, 0));
        // One search in all: the opening and the first tap, both made without a fix, sent none.
        assertEquals(1, venueSearches());
    }

    @Test
    public void picksASavedPlace() {
        PlacePickerActivity picker = pickerWithHomeAndOffice();
        ListView saved = savedPlaces(picker, 2);
        assertEquals("Office", nameAt(saved, 1));

        pick(saved, 1);

        assertPicked(picker, "Office", "2 Bay Dr");
    }

    @Test
    public void deletesASavedPlaceFromItsLongPressMenu() {
        PlacePickerActivity picker = pickerWithHomeAndOffice();
        ListView saved = savedPlaces(picker, 2);
        // Position 2 is the footer after two places; its long press returns false and opens no
        // menu.
        assertFalse("the footer has no menu", saved.getOnItemLongClickListener().onItemLongClick(saved, null, 2, 0));

        // Long-pressing Home opens a list dialog whose item at index 1 deletes that place.
        saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Home", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(1);

        // The reloaded list has 2 rows: the one place left plus the footer.
        waitUntil("the list reloads", () -> saved.getAdapter().getCount() == 2);
        assertEquals("Office", nameAt(saved, 0));
        // Checks the server's copy as well as the list.
        assertFalse(server.act(ann, "GET", "/api/locations", null).contains("Home"));
    }

    @Test
    public void tellsWhenASavedPlaceCannotBeDeleted() {
        signInAt(25.77, -80.19);
        String home = savePlace("Home", "1 Main St");
        PlacePickerActivity picker = openPicker();
        ListView saved = savedPlaces(picker, 1);
        // Deletes the place on the server directly, so the picker still lists it but its own
        // delete call fails.
        server.act(ann, "DELETE", "/api/locations/" + home, null);

        saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        waitUntil("a toast shows", () -> ShadowToast.getLatestToast() != null);
        // The failed delete is reported to the user only by this toast.
        assertEquals("Sorry, we couldn't delete the location at this time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void addsACustomPlaceFromAPointOnTheMapToTheSavedPlaces() {
        // Set before the activity starts because the shadow reads this static field on every
        // lookup.
        DeviceGeocoder.known = new Address(Locale.US);
        DeviceGeocoder.known.setAddressLine(0, "Gezira Island, Cairo");
        signInAt(30.0460, 31.2245);
        PlacePickerActivity picker = openPicker();
        NewCustomPlaceActivity screen = openNewPlace(picker);
        View root = screen.getWindow().getDecorView();
        TextView address = (TextView) root.findViewById(R.id.txt_place_address);

        // A point near the device fix; the geocoder shadow supplies the address whatever point is
        // clicked.
        map(screen).performMapClick(new LatLng(30.0459, 31.2243));
        waitUntil("the address fills in", () -> address.getText().toString().equals("Gezira Island, Cairo"));
        type(root, R.id.txt_place_name, "The tower");
        // bar_btn_right saves the place, and the screen finishes once the server has it.
        click(root, R.id.bar_btn_right);

        waitUntil("the screen closes", screen::isFinishing);
        // The stored latitude is the clicked point's, 30.0459, not the device fix 30.0460.
        assertTrue(server.act(ann, "GET", "/api/locations", null).contains("\"latitude\":30.0459"));
        // Robolectric does not pass results between activities, so the test hands the new-place
        // result to the picker itself; the picker then reloads its saved list.
        shadowOf(picker).receiveResult(newPlaceIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ListView saved = (ListView) picker.findViewById(R.id.lst);
        // Two rows: the new place plus the footer.
        waitUntil("the saved list reloads", () -> saved.getAdapter().getCount() == 2);
        assertEquals("The tower", nameAt(saved, 0));
    }

    @Test
    public void findsTheAddressOfACustomPlaceFromItsSuggestions() {
        signInAt(25.77, -80.19);
        NewCustomPlaceActivity screen = openNewPlace(openPicker());
        View root = screen.getWindow().getDecorView();
        AutoCompleteTextView address = (AutoCompleteTextView) root.findViewById(R.id.txt_place_address);

        // Focus is given both in the view and in the activity shadow before the text is set, so
        // the change arrives in the focused field.
        address.requestFocus();
        shadowOf(screen).setCurrentFocus(address);
        address.setText("Zak the");
        waitUntil("the suggestions show", () -> address.getAdapter().getCount() > 0);
        // The query yields two suggestions that share one address.
        assertEquals("the bakery and its deli at the same address", 2, address.getAdapter().getCount());
        address.showDropDown();
        // Picks the first suggestion from the list of the latest popup window.
        pick(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), 0);
        // Waits for exactly one pin whose title ends with the city and country, which shows the
        // chosen suggestion was looked up.
        waitUntil("the checked place's pin shows", () -> {
            List<Marker> pins = map(screen).getMarkers();
            return pins.size() == 1 && pins.get(0).getTitle() != null && pins.get(0).getTitle().endsWith("Miami, FL US");
        });
        type(root, R.id.txt_place_name, "Bread");
        click(root, R.id.bar_btn_right);

        waitUntil("the screen closes", screen::isFinishing);
        String placesSaved = server.act(ann, "GET", "/api/locations", null);
        // The saved address is the suggestion's full address and the latitude is its point, not
        // the device fix 25.77.
        assertTrue(placesSaved, placesSaved.contains("\"address\":\"Zak the Baker, 295 NW 26th St, Miami, Florida 33127, United States\""));
        assertTrue(placesSaved, placesSaved.contains("\"latitude\":25.8013"));
    }

    @Test
    public void aRecreatedNewPlaceScreenHasOneMapToPickOn() {
        signInAt(30.0460, 31.2245);
        openNewPlace(openPicker());
        // Builds a second instance from the kept intent and recreates it, as a configuration
        // change would; idling the main looper lets the fragment transactions finish before
        // counting.
        NewCustomPlaceActivity screen = Robolectric.buildActivity(NewCustomPlaceActivity.class, newPlaceIntent).setup().recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one added map fragment must remain after recreation.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SupportMapFragment && f.isAdded()).count());

        map(screen).performMapClick(new LatLng(30.0459, 31.2243));
        // A map click on the surviving map leaves exactly one marker.
        assertEquals(1, map(screen).getMarkers().size());
    }

    @Test
    public void refusesACustomPlaceWithoutANameOrAnAddress() {
        signInAt(25.77, -80.19);
        NewCustomPlaceActivity screen = openNewPlace(openPicker());
        View root = screen.getWindow().getDecorView();

        // Save with both fields empty: the name is checked first and its error is set on the name
        // field.
        click(root, R.id.bar_btn_right);
        assertEquals("Name can't be empty", String.valueOf(((EditText) root.findViewById(R.id.txt_place_name)).getError()));
        type(root, R.id.txt_place_name, "Home");
        click(root, R.id.bar_btn_right);
        // Once there is a name, the address is checked next.
        assertEquals("Address can't be empty", String.valueOf(((EditText) root.findViewById(R.id.txt_place_address)).getError()));

        assertFalse(screen.isFinishing());
        // Neither refusal reached the server.
        assertFalse(serverGot("POST /api/locations"));
    }
}

/*
 * Tests of the guest list that the details screen opens. The `@Before` method makes ann's picnic
 * with three guests: one who answered out, one who answered in and one who has not replied. It
 * then opens the event's details as ann. openGuests taps the guest count and returns the fragment
 * tagged "guests", loaded waits for a given row count, and row joins a row's name and status text.
 * The tests check the order and taps of the rows, inviting through the people picker's result, and
 * a failed read.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class EventGuestsTest extends EventTestCase {
    /**
     * Kept so the profile test can check the id passed on.
     */
    private int dan;
    private EventDetailsActivity details;

    @Before
    public void aPicnicWithGuestsInOutAndNotReplied() {
        ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, null);
        dan = server.addUser("dan@example.com", "secret123", "Dan Out", true, null);
        int carl = server.addUser("carl@example.com", "secret123", "Carl Later", true, null);
        bob = server.addUser("bob@example.com", "secret123", "Bob In", true, null);
        // A null start time makes an undated picnic hosted by ann, with three invited guests.
        party = server.addEvent(ann, "Picnic", null, dan, carl, bob);
        server.act(dan, "PATCH", "/api/events/" + party + "/rsvp", "{\"event_guest\":{\"rsvp\":false}}");
        server.act(bob, "PATCH", "/api/events/" + party + "/rsvp", "{\"event_guest\":{\"rsvp\":true}}");
        signIn(ann);
        details = openDetails(party);
    }

    private View openGuests() {
        click(root(details), R.id.txt_guests_count);
        // The list is shown as a fragment under the "guests" tag; its view is returned so buttons
        // and the list can be found in it.
        return details.getSupportFragmentManager().findFragmentByTag("guests").getView();
    }

    private static ListView loaded(View guests, int count) {
        ListView list = (ListView) guests.findViewById(R.id.lst_event_guests);
        // The adapter is set only once the guests arrive, so it is checked for null before the
        // count.
        waitUntil("the guests load", () -> list.getAdapter() != null && list.getCount() == count);
        return list;
    }

    private static String row(ListView list, int position) {
        // A fresh row view is built from the adapter, so the text read is exactly what the adapter
        // binds for that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_person_name)).getText() + " "
            + ((TextView) row.findViewById(R.id.txt_person_details)).getText();
    }

    @Test
    public void listsTheGuestsInThenNotRepliedThenOut() {
        // Four rows: the host, counted as in, plus the three guests.
        ListView list = loaded(openGuests(), 4);
        assertEquals("Ann Smith In", row(list, 0));
        assertEquals("Bob In In", row(list, 1));
        assertEquals("Carl Later Not replied yet", row(list, 2));
        assertEquals("Dan Out Out", row(list, 3));

        list.getAdapter().getView(3, null, list).performClick();
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the tapped guest's id as a String extra.
        assertEquals(String.valueOf(dan), profile.getStringExtra("user_id"));
    }

    @Test
    public void invitesThePickedFriendsAndNobodyForAnEmptyPick() {
        int eve = server.addUser("eve@example.com", "secret123", "Eve New", true, null);
        server.befriend(ann, eve);
        View guests = openGuests();
        ListView list = loaded(guests, 4);

        click(guests, R.id.bar_btn_right);
        ShadowActivity.IntentForResult picker = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(PeoplePickerActivityNew.class.getName(), picker.intent.getComponent().getClassName());
        // Mode 1 is the value this screen passes to open the picker.
        assertEquals(1, picker.intent.getIntExtra("extra_activity_mode", 0));
        // An empty pick is delivered first; the invite count checked at the end shows it sent
        // nothing.
        shadowOf(details).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected", new User[0]));
        // the picker's answer: the friends it read from the server, checked
        User[] friends = GsonHelper.getGson().fromJson(server.act(ann, "GET", "/api/friends", null), User[].class);
        // The picked friends go back to the screen in the same "selected" extra.
        shadowOf(details).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected", friends));

        waitUntil("the list reloads with the new guest", () -> list.getCount() == 5);
        // The new guest has not replied, so it is placed after the "In" guests and before the one
        // who is out.
        assertEquals("Eve New Not replied yet", row(list, 3));
        // Only one invite request was sent, which shows the empty pick sent nothing.
        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith("/guests/invite")).count());
    }

    @Test
    public void aFailedReadShowsTheMessageAndTheRetry() {
        // The event is deleted first, so reading its guests fails.
        server.act(ann, "DELETE", "/api/events/" + party, null);
        View guests = openGuests();
        waitUntil("the message shows", () -> "Sorry, we couldn't read this events guests at this time.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed read leaves the retry block showing, so the user can ask again.
        assertEquals(View.VISIBLE, guests.findViewById(R.id.lyt_retry).getVisibility());
    }
}

/*
 * Tests LocationVotingActivity, reached from the details' place row, on a dinner that has no
 * place. Each test seeds locations on the server directly, then opens voting as the host or the
 * guest. It waits for the locations request and the expected number of rows, then acts: proposing
 * a place through the picker's result, voting and listing the voters, closing voting with a final
 * place, or failing the voters list.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.gson.GsonHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LocationVotingTest extends EventTestCase {
    /**
     * Serves both as a saved location's body and, nested under location_attributes, as an event's
     * suggested location.
     */
    private static final String CAFE = "{\"name\":\"Cafe Nile\",\"address\":\"2 River St\",\"latitude\":30.1,\"longitude\":31.2}";

    @Before
    public void aDinnerWithNoPlace() {
        annInvitesBob("Dinner");
    }

    /**
     * Fixes the place row, the screen class and the "locations" path, so the wait is on GET
     * /api/events/{id}/locations.
     */
    private LocationVotingActivity openVoting(int user, int count) {
        return openVoting(user, R.id.lyt_event_place, LocationVotingActivity.class, "locations", count);
    }

    @Test
    public void proposesThePickedPlace() {
        // Posted to the user's saved places, not to the event, so the screen opens with no
        // suggestions.
        server.act(ann, "POST", "/api/locations", CAFE);
        LocationVotingActivity voting = openVoting(ann, 0);
        click(root(voting), R.id.lyt_new_location);
        ShadowActivity.IntentForResult picker = shadowOf(voting).getNextStartedActivityForResult();
        assertEquals(PlacePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // the picker's answer: a saved place, as it reads them from the server
        Place saved = GsonHelper.getGson().fromJson(server.act(ann, "GET", "/api/locations", null), Place[].class)[0];
        // Returns the saved place as the picker's OK result under the "place" extra, as the picker
        // would.
        shadowOf(voting).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("place", saved));

        waitUntil("the new place shows", () -> rows(voting).getChildCount() == 1);
        assertEquals("Cafe Nile", text(voting, 0, R.id.txt_item_title));
        // The guest's read of the event's locations must contain the place, which shows the
        // proposal reached the server.
        assertTrue(server.act(bob, "GET", "/api/events/" + party + "/locations", null).contains("\"name\":\"Cafe Nile\""));
    }

    @Test
    public void votesForAPlaceShowsWhoVotedAndASecondVoteShowsTheMessage() {
        server.act(ann, "POST", "/api/events/" + party + "/locations", "{\"event_location\":{\"location_attributes\":" + CAFE + "}}");
        LocationVotingActivity voting = openVoting(bob, 1);
        // Clicking a row is a vote; the wait needs the count to refresh to "1" with the list still
        // one row long.
        rows(voting).getChildAt(0).performClick();
        waitUntil("the count refreshes", () -> rows(voting).getChildCount() == 1 && text(voting, 0, R.id.txt_votes_count).equals("1"));

        rows(voting).getChildAt(0).findViewById(R.id.txt_votes_count).performClick();
        waitUntil("the voters show", () -> voting.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // The voters list opens as a DialogFragment tagged "dialog".
        ListView people = (ListView) ((DialogFragment) voting.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.lst_people);
        assertTrue(shows(people.getAdapter().getView(0, null, people), "Bob Jones"));

        // A second click by the same voter must bring the refusal. shows walks every view in the
        // window, so the message is found wherever it is drawn.
        rows(voting).getChildAt(0).performClick();
        waitUntil("the refusal shows", () -> shows(root(voting), "You've already voted for this place"));
    }

    @Test
    public void theHostClosesVotingWithTheFinalPlace() {
        server.act(ann, "POST", "/api/events/" + party + "/locations", "{\"event_location\":{\"location_attributes\":" + CAFE + "}}");
        LocationVotingActivity voting = openVoting(ann, 1);
        // The host never voted, so the single choice reads "(0 Votes)". Afterwards the event seen
        // by the guest must carry a location object with an id.
        closeVotingPicking(voting, "Cafe Nile (0 Votes)");
        assertTrue(server.act(bob, "GET", "/api/events/" + party, null).contains("\"location\":{\"id\""));
    }

    @Test
    public void aFailedVotersListLetsTheScreenGo() {
        server.act(ann, "POST", "/api/events/" + party + "/locations", "{\"event_location\":{\"location_attributes\":" + CAFE + "}}");
        failToListTheVoters(openVoting(ann, 1));
    }
}

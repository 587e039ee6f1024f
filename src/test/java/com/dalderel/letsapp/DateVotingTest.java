/*
 * Tests the date-voting screen of an event against the test server: proposing a date, voting,
 * listing the voters, closing the vote, and keeping a picked date across rotations. Every test
 * starts from annInvitesBob("Dinner"), so Ann is the host and Bob is a guest. suggest seeds a date
 * as Ann through the server API and returns its id, so later calls can build that date's vote
 * path. openVoting opens the screen as one user and waits for the given number of rows. Each test
 * then checks the screen and what the server received or now returns.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class DateVotingTest extends EventTestCase {

    @Before
    public void anUndatedDinner() {
        annInvitesBob("Dinner");
    }

    /**
     * Posts the date as Ann and reads the new timing's "id" from the JSON reply. Callers need that
     * id to vote for this exact date.
     */
    private int suggest(String startsAt) {
        String timing = server.act(ann, "POST", "/api/events/" + party + "/timings", "{\"event_timing\":{\"starts_at\":\"" + startsAt + "\"}}");
        return new JsonParser().parse(timing).getAsJsonObject().get("id").getAsInt();
    }

    private DateVotingActivity openVoting(int user, int count) {
        // The count is the number of date rows the screen must show before the activity is handed
        // back. The screen is opened from the event layout with id lyt_event_date.
        return openVoting(user, R.id.lyt_event_date, DateVotingActivity.class, "timings", count);
    }

    @Test
    public void proposesADate() {
        DateVotingActivity voting = openVoting(ann, 0);
        click(root(voting), R.id.lyt_new_date);
        Calendar today = Calendar.getInstance();
        // set clears hours, minutes and seconds but leaves milliseconds as they were. The
        // assertion below divides both sides by 1000, so that leftover fraction of a second is
        // dropped before comparing.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        DialogFragment date = (DialogFragment) voting.getSupportFragmentManager().findFragmentByTag("datePicker");
        // The date picker must not allow a day before today, so its minimum date is today at
        // midnight.
        assertEquals(today.getTimeInMillis() / 1000, ((DatePickerDialog) date.getDialog()).getDatePicker().getMinDate() / 1000);
        // 19:30 is entered on the 24-hour clock and appears as "7:30 PM" in the row title.
        pickDateAndTime(voting.getSupportFragmentManager(), 2040, Calendar.JUNE, 14, 19, 30);
        waitUntil("the new date shows", () -> rows(voting).getChildCount() == 1);
        assertEquals("Jun 14, 7:30 PM", text(voting, 0, R.id.txt_item_title));
        // Bob reads the timings through the API, so the date reached the server and not only the
        // list. Only the prefix up to the minutes is matched, so the seconds and any zone suffix
        // the server adds don't matter.
        assertTrue(server.act(bob, "GET", "/api/events/" + party + "/timings", null).contains("\"starts_at\":\"2040-06-14T19:30:"));
    }

    @Test
    public void votesForADateOnceAndASecondVoteShowsTheMessage() {
        int timing = suggest("2040-06-14T19:30:00");
        DateVotingActivity voting = openVoting(bob, 1);
        rows(voting).getChildAt(0).performClick();
        // The vote goes to the server first and the list then refreshes, so the test waits for
        // both the single row and its count of "1".
        waitUntil("the count refreshes", () -> rows(voting).getChildCount() == 1 && text(voting, 0, R.id.txt_votes_count).equals("1"));
        assertTrue(serverGot("POST /api/events/" + party + "/timings/" + timing + "/vote"));

        // A second click on the same row must not count twice. The screen shows the refusal
        // message instead.
        rows(voting).getChildAt(0).performClick();
        waitUntil("the refusal shows", () -> shows(root(voting), "You've already voted for this date."));
    }

    @Test
    public void showsWhoVotedAndNothingForADateWithNoVotes() {
        // Only the first date gets Bob's vote, which gives the screen one date with a voter and
        // one with none.
        int voted = suggest("2040-06-14T19:30:00");
        suggest("2040-06-15T19:30:00");
        server.act(bob, "POST", "/api/events/" + party + "/timings/" + voted + "/vote", null);
        DateVotingActivity voting = openVoting(ann, 2);

        // Row 1 has no votes and is clicked first. The single /voters request counted below shows
        // that this click asks the server for nothing.
        rows(voting).getChildAt(1).findViewById(R.id.txt_votes_count).performClick();
        rows(voting).getChildAt(0).findViewById(R.id.txt_votes_count).performClick();
        waitUntil("the voters show", () -> voting.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View voters = ((DialogFragment) voting.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        ListView people = (ListView) voters.findViewById(R.id.lst_people);
        assertEquals(1, people.getCount());
        assertTrue(shows(people.getAdapter().getView(0, null, people), "Bob Jones"));
        // Exactly one voters request went out, and it came from row 0's click.
        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith("/voters")).count());
        // Clicking a voter opens their profile, with the user id passed as a string extra.
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        Intent profile = shadowOf(voting).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(bob), profile.getStringExtra("user_id"));
    }

    @Test
    public void aVotersRowReusedForAnotherVoterShowsNoPlaceOfTheFormer() {
        int timing = suggest("2040-06-14T19:30:00");
        // Bob shares a location with Ann only once they are friends. That is what gives his voter
        // row a details line.
        server.befriend(ann, bob);
        server.act(bob, "PATCH", "/api/friends/" + ann + "/location", "{\"location\":{\"details\":\"At the cafe\"}}");
        server.act(bob, "POST", "/api/events/" + party + "/timings/" + timing + "/vote", null);
        // Ann votes too, so the voters list has a second row that can reuse Bob's view.
        server.act(ann, "POST", "/api/events/" + party + "/timings/" + timing + "/vote", null);
        DateVotingActivity voting = openVoting(ann, 1);

        rows(voting).getChildAt(0).findViewById(R.id.txt_votes_count).performClick();
        waitUntil("the voters show", () -> voting.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        ListView people = (ListView) ((DialogFragment) voting.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.lst_people);
        View bobsRow = people.getAdapter().getView(0, null, people);
        assertTrue(((TextView) bobsRow.findViewById(R.id.txt_person_details)).getText().toString().startsWith("At the cafe"));
        // Bob's row is passed back as the view to reuse. Ann's row must clear the details it
        // inherits, because her own are empty.
        View annsRow = people.getAdapter().getView(1, bobsRow, people);
        assertEquals("Ann Smith", ((TextView) annsRow.findViewById(R.id.txt_person_name)).getText().toString());
        assertEquals("", ((TextView) annsRow.findViewById(R.id.txt_person_details)).getText().toString());
    }

    @Test
    public void theHostClosesVotingWithTheFinalDate() {
        suggest("2040-06-14T19:30:00");
        DateVotingActivity voting = openVoting(ann, 1);
        // The close dialog lists each date as weekday, day, month, 12-hour time and vote count.
        // Picking it makes that date the event's start, which Bob then reads from the event
        // itself.
        closeVotingPicking(voting, "Thu, 14 Jun 07:30 PM (0 Votes)");
        assertTrue(server.act(bob, "GET", "/api/events/" + party, null).contains("\"starts_at\":\"2040-06-14T19:30:00"));
    }

    @Test
    public void closingNeedsASuggestionAndOnlyTheHostMayClose() {
        DateVotingActivity voting = openVoting(ann, 0);
        click(root(voting), R.id.btn_close_voting);
        // With no dates suggested, closing only shows a toast and opens no dialog.
        assertEquals("Add at least one suggestion so you can close voting.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Bob is a guest, not the host, so the close button is hidden for him.
        assertEquals(View.GONE, openVoting(bob, 0).findViewById(R.id.btn_close_voting).getVisibility());
    }

    @Test
    public void aFailedVotersListLetsTheScreenGo() {
        // Bob's vote gives the date a voter, so asking for the voters list goes to the server,
        // where the helper makes it fail.
        server.act(bob, "POST", "/api/events/" + party + "/timings/" + suggest("2040-06-14T19:30:00") + "/vote", null);
        failToListTheVoters(openVoting(ann, 1));
    }

    @Test
    public void proposesADatePickedWhileTheScreenRotates() {
        // The screen is recreated twice: once between opening the date picker and setting the
        // date, and once between setting the date and setting the time.
        DateVotingActivity voting = openVoting(ann, 0);
        click(root(voting), R.id.lyt_new_date);
        voting = rotate(voting);
        ((DatePickerDialog.OnDateSetListener) voting.getSupportFragmentManager().findFragmentByTag("datePicker")).onDateSet(null, 2040, Calendar.JUNE, 14);
        // Runs the work posted after the date is set, so the time picker is shown before the
        // second rotation.
        shadowOf(Looper.getMainLooper()).idle();
        // Rotates again, so the time must reach the screen that exists after recreation.
        DateVotingActivity rotated = rotate(voting);
        ((TimePickerDialog.OnTimeSetListener) rotated.getSupportFragmentManager().findFragmentByTag("timePicker")).onTimeSet(null, 19, 30);
        waitUntil("the new date shows", () -> rows(rotated).getChildCount() == 1);
        assertEquals("Jun 14, 7:30 PM", text(rotated, 0, R.id.txt_item_title));
    }

    /** The screen as the system recreates it after a rotation, with the state that it saved. */
    private static DateVotingActivity rotate(DateVotingActivity voting) {
        // The state is saved into a fresh Bundle, as the system does before destroying the
        // activity. The new instance is built from the same intent and restored from that Bundle,
        // so any picker still open is found again by its tag.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(voting, state);
        voting.finish();
        return Robolectric.buildActivity(DateVotingActivity.class, voting.getIntent()).setup(state).get();
    }
}

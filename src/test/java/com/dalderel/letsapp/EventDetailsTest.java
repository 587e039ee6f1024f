/*
 * Robolectric tests of the event details screen, run against the in-process test `server`. Each
 * test seeds users and events through `server`, signs one user in, and opens the screen with
 * `open`. It then drives the screen's views, its popup menu, its confirmation screens and its
 * dialogs, and checks both what is shown and which requests reached the server. The `@Before`
 * method creates `ann`, `bob` and bob's dinner with ann as a guest, so every test starts from
 * those records. Started activities are only recorded, not run, so `answer` and the calendar test
 * build them by hand and feed their results back.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.widget.EditText;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dalderel.letsapp.fragments.EventsCalendarFragment;
import com.dalderel.letsapp.util.AddToCalendarSettingsHelper;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;


import hirondelle.date4j.DateTime;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class EventDetailsTest extends AppTestCase {

    /** An ISO time, at the given local date and time of this machine's zone. */
    static String at(LocalDate day, int hour, int minute) {
        // Builds the offset from the machine's own zone, so the screen's local display always
        // shows the wall time passed in. For example, 22 February 2031 at 19, 30 in a zone two
        // hours ahead of UTC gives "2031-02-22T19:30+02:00"; the seconds are dropped when they are
        // zero.
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString();
    }

    static EventDetailsActivity open(int eventId) {
        // The screen reads the id as a String extra under "event_id", so the int is converted
        // first.
        Intent intent = new Intent(context(), EventDetailsActivity.class).putExtra("event_id", String.valueOf(eventId));
        // setup() takes the activity through create, start and resume, so the load request is
        // already under way when this returns.
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        // The checks on the screen are only meaningful once the event object is set and the
        // loading overlay is gone; both must hold, because either one alone can come first.
        waitUntil("the event loaded", () -> details.mEvent != null && details.findViewById(R.id.lyt_loading).getVisibility() == View.GONE);
        return details;
    }

    @Test
    public void calendarMarksTheDaysWithEventsAndListsADay() {
        // Both events are put on the 14th and 20th of next month, so a single move forward should
        // show the two of them marked together.
        LocalDate nextMonth = LocalDate.now().plusMonths(1).withDayOfMonth(14);
        // Only the supper id is kept; the screen is opened on it, and the lunch only serves as the
        // second marked day.
        int supper = server.addEvent(ann, "Supper", at(nextMonth, 19, 30));
        server.addEvent(ann, "Lunch", at(nextMonth.withDayOfMonth(20), 12, 0));
        signIn(ann);
        EventDetailsActivity details = open(supper);

        // Tapping the date block shows the calendar as a dialog fragment under the tag "calendar".
        click(details.getWindow().getDecorView(), R.id.lyt_event_date);
        EventsCalendarFragment calendar = (EventsCalendarFragment) details.getSupportFragmentManager().findFragmentByTag("calendar");
        assertTrue(calendar.getDialog().isShowing());
        // The calendar is moved one month forward, and the marks for that month are loaded after
        // the move, hence the wait.
        calendar.getRightArrowButton().performClick();
        // Two entries means one background for each of the two days that have events.
        waitUntil("the days with events marked", () -> calendar.getBackgroundForDateTimeMap().size() == 2);
        // Caldroid keys its backgrounds by a date4j DateTime at midnight, so the key must use zero
        // for every time field.
        assertTrue(calendar.getBackgroundForDateTimeMap().containsKey(new DateTime(nextMonth.getYear(), nextMonth.getMonthValue(), 14, 0, 0, 0, 0)));

        // The date pager keeps a fixed number of month fragments, so its current position is
        // reduced modulo NUMBER_OF_PAGES to find the fragment on screen.
        DateGridFragment month = calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES);
        // The cell position is looked up in the grid's own date list instead of being computed,
        // because a month grid can begin with days that belong to the previous month.
        int day = month.getGridAdapter().getDatetimeList().indexOf(new DateTime(nextMonth.getYear(), nextMonth.getMonthValue(), 14, 0, 0, 0, 0));
        GridView grid = month.getGridView();
        // performItemClick needs a row view; one is made from the adapter so the grid's click
        // listener sees the same position, 'day', as position and id.
        grid.performItemClick(grid.getAdapter().getView(day, null, grid), day, day);
        // The day click only records an intent for EventsListActivity; the test builds that
        // activity itself from the same intent.
        Intent dayIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(EventsListActivity.class.getName(), dayIntent.getComponent().getClassName());
        EventsListActivity dayList = Robolectric.buildActivity(EventsListActivity.class, dayIntent).setup().get();
        ListView list = (ListView) dayList.findViewById(R.id.lst_events);
        // the day's one event, then the row that ends the list
        waitUntil("the day's events loaded", () -> list.getAdapter().getCount() == 2);
        // Only the supper falls on the 14th, so the lunch on the 20th must not appear in the day's
        // list.
        assertEquals("Supper | by Ann Smith", EventsListTest.row(list, 0));
    }

    /** Bob's dinner at Cairo Tower on 22 February 2031, 19:30 here, with Ann as a guest; returns its id. */
    static int dinner(int bob, int ann) {
        // Created through the API with a JSON body rather than through addEvent, so that the tag
        // line, category, location and guest list are all filled. The fixed date lies far ahead,
        // so the event stays upcoming.
        String event = server.act(bob, "POST", "/api/events", "{\"event\":{\"title\":\"Dinner\",\"tag_line\":\"Bring friends\",\"category_id\":\"1\","
                + "\"starts_at\":\"" + at(LocalDate.of(2031, 2, 22), 19, 30) + "\",\"location_attributes\":{\"name\":\"Cairo Tower\",\"address\":\"Zamalek, Cairo\"},"
                + "\"guests_attributes\":[{\"id\":\"" + ann + "\"}]}}");
        // The server answers with the created event as JSON, and only its numeric "id" is needed.
        return new com.google.gson.JsonParser().parse(event).getAsJsonObject().get("id").getAsInt();
    }

    int ann, bob, dinner;

    @Before
    public void bobInvitesAnnToDinner() {
        ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        bob = server.addUser("bob@example.com", "secret123", "Bob Jones", true, "+201000000002");
        dinner = dinner(bob, ann);
    }

    @Test
    public void showsTheEvent() {
        signIn(ann);
        EventDetailsActivity details = open(dinner);

        assertEquals("Dinner", text(details, R.id.txt_event_name));
        assertEquals("Bring friends", text(details, R.id.txt_event_tag_line));
        // Only ann is sent in guests_attributes, yet the count is 2, so the host is counted as
        // well.
        assertEquals("2\nGuests", text(details, R.id.txt_guests_count));
        assertEquals("Cairo Tower", text(details, R.id.txt_event_place_title));
        assertEquals("Zamalek, Cairo", text(details, R.id.txt_event_place_subtitle));
        // These two lines come from the 19:30 local time that at() built; they hold in any machine
        // zone.
        assertEquals("Saturday 22nd of February", text(details, R.id.txt_event_date_title));
        assertEquals("7:30 PM", text(details, R.id.txt_event_date_subtitle));
        assertEquals("Swipe here to RSVP", text(details, R.id.txt_rsvp));
        // The guest list is fetched with a request of its own, separate from the event itself.
        assertTrue(serverGot("GET /api/events/" + dinner + "/guests"));
    }

    @Test
    public void aCancelledEventClosesWithItsMessage() {
        // The host deletes the event before ann opens it, so the load fails.
        server.act(bob, "DELETE", "/api/events/" + dinner, null);
        signIn(ann);
        // open() cannot be used here, because it waits for mEvent, which never gets set when the
        // load fails.
        Intent intent = new Intent(context(), EventDetailsActivity.class).putExtra("event_id", String.valueOf(dinner));
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        waitUntil("the screen closes", details::isFinishing);
        assertEquals("Couldn't load the event at this time, the event may have been cancelled or another error have occured",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void undecidedTimeAndPlaceShowTheVoting() {
        // A null start time makes an undated event with ann as guest; it has no place either.
        int party = server.addEvent(bob, "Party", null, ann);
        // One time suggestion is posted, which the date subtitle below reports as "1 Suggestions
        // so far".
        server.act(bob, "POST", "/api/events/" + party + "/timings", "{\"event_timing\":{\"starts_at\":\"" + at(LocalDate.of(2031, 2, 22), 19, 30) + "\"}}");
        signIn(ann);
        EventDetailsActivity details = open(party);

        // The subtitles are filled only after the suggestions are counted, which happens after the
        // event itself has loaded.
        waitUntil("the suggestions counted", () -> text(details, R.id.txt_event_place_subtitle).length() > 0 && text(details, R.id.txt_event_date_subtitle).length() > 0);
        assertEquals("Voting taking place...", text(details, R.id.txt_event_date_title));
        assertEquals("1 Suggestions so far", text(details, R.id.txt_event_date_subtitle));
        assertEquals("Voting taking place...", text(details, R.id.txt_event_place_title));
        assertEquals("Tap to vote", text(details, R.id.txt_event_place_subtitle));
    }

    @Test
    public void rsvpBySwipingThenChangingItAfterTheConfirmation() {
        signIn(ann);
        EventDetailsActivity details = open(dinner);
        ViewPager rsvp = (ViewPager) details.findViewById(R.id.pgr_rsvp);

        rsvp.setCurrentItem(0);
        waitUntil("going", () -> text(details, R.id.txt_rsvp).equals("You and 1 others are going"));
        assertTrue(server.requests().toString().contains("PATCH /api/events/" + dinner + "/rsvp {\"event_guest\":{\"rsvp\":true}}"));
        assertEquals(1, rsvp.getCurrentItem());
        // The request count is taken so the repeated swipe can be shown to send nothing.
        int requests = server.requests().size();
        rsvp.setCurrentItem(0); // the answer already given: nothing is sent or asked
        assertEquals(requests, server.requests().size());
        assertNull(shadowOf(details).getNextStartedActivity());

        // Changing an existing answer first opens a ConfirmationDialogActivity, which answer()
        // runs and accepts with the positive button.
        rsvp.setCurrentItem(2);
        assertEquals("Are you sure you want to change your rsvp to 'out'?", text(answer(details, R.id.btn_dialog_positive), R.id.txt_dialog_text));
        waitUntil("not going", () -> text(details, R.id.txt_rsvp).equals("You will be missed"));
        // Checked on the server as well as on the screen, so the change is known to have been
        // saved.
        assertTrue(server.act(ann, "GET", "/api/events/" + dinner, null).contains("\"rsvp\":false"));
    }

    @Test
    public void aFailedRsvpUncoversTheScreen() {
        // Every RSVP PATCH answers 500; the pattern's \d+ matches any event id.
        server.fail("PATCH", "/api/events/\\d+/rsvp", 500);
        signIn(ann);
        EventDetailsActivity details = open(dinner);

        ((ViewPager) details.findViewById(R.id.pgr_rsvp)).setCurrentItem(0);
        waitUntil("the error shows", () -> "Error submitting your response".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the loading overlay must be hidden again, or the screen would stay
        // covered.
        assertEquals(View.GONE, details.findViewById(R.id.lyt_loading).getVisibility());
    }

    /** The event menu as btn_menu opens it. */
    static Menu menu(EventDetailsActivity details) {
        // The popup is built by the button click, so each call clicks again and reads the menu as
        // it stands at that moment, for example after muting.
        click(details.getWindow().getDecorView(), R.id.btn_menu);
        try {
            // The activity keeps the popup in a private field, so reflection is the only way to
            // reach it.
            Field popup = EventDetailsActivity.class.getDeclaredField("mEventActionsMenu");
            popup.setAccessible(true);
            return ((PopupMenu) popup.get(details)).getMenu();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is turned into an AssertionError, so the test fails instead
            // of having to declare the exception.
            throw new AssertionError(e);
        }
    }

    /** Taps an item of the event menu; it must be there. */
    static void tap(EventDetailsActivity details, int item) {
        Menu menu = menu(details);
        // findItem returns null only for items that are not in the menu, so the tests' absence
        // checks depend on items being left out of the menu rather than hidden.
        assertNotNull(menu.findItem(item));
        menu.performIdentifierAction(item, 0);
        // Runs the work that the menu action posts to the main looper before the caller goes on to
        // check anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the confirmation that the screen opened last with the button, and hands its result back. */
    static ConfirmationDialogActivity answer(EventDetailsActivity details, int button) {
        // The confirmation must be the next started activity that has not yet been taken; calling
        // this twice for one confirmation would read the wrong intent.
        Intent confirm = shadowOf(details).getNextStartedActivity();
        ConfirmationDialogActivity dialog = Robolectric.buildActivity(ConfirmationDialogActivity.class, confirm).setup().get();
        click(dialog.getWindow().getDecorView(), button);
        // Robolectric does not pass results back on its own, so the confirmation's result code and
        // data are handed to the details screen through its onActivityResult path.
        shadowOf(details).receiveResult(confirm, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return dialog;
    }

    @Test
    public void hostCancelsTheEventAfterTheConfirmation() {
        signIn(bob);
        EventDetailsActivity details = open(dinner);
        // menu() is called anew for each check, and neither item is offered to the host.
        assertNull(menu(details).findItem(R.id.action_leave_event));
        assertNull(menu(details).findItem(R.id.action_delete));

        tap(details, R.id.action_cancel);
        // The neutral button dismisses the confirmation, so no DELETE may follow it.
        ConfirmationDialogActivity dialog = answer(details, R.id.btn_dialog_neutral);
        assertEquals("Are you sure you want to cancel this event?", text(dialog, R.id.txt_dialog_text));
        assertFalse(serverGot("DELETE /api/events/" + dinner));

        tap(details, R.id.action_cancel);
        // In this confirmation the negative button is the one that goes ahead with the
        // cancellation, as the DELETE checked below shows.
        answer(details, R.id.btn_dialog_negative);
        waitUntil("the screen closes", details::isFinishing);
        assertEquals("Event has been cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(serverGot("DELETE /api/events/" + dinner));
        // The guest's upcoming list being empty shows the cancellation reached the server.
        assertTrue(server.act(ann, "GET", "/api/events/upcoming", null).equals("[]"));
    }

    @Test
    public void reportsTheEventOnce() {
        signIn(ann);
        EventDetailsActivity details = open(dinner);

        tap(details, R.id.action_report);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Spam");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the report is confirmed", () -> hasText(details, "The event was reported successfully, and will be reviewed shortly."));
        assertTrue(server.requests().toString().contains("POST /api/events/" + dinner + "/report {\"report\":{\"reason\":\"Spam\"}}"));

        // Advances the main looper's clock by ten seconds so the first message has gone before the
        // second screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)); // the Crouton goes
        // A fresh screen is opened, so the refusal comes from the server remembering the first
        // report rather than from this screen's own state.
        EventDetailsActivity again = open(dinner);
        tap(again, R.id.action_report);
        waitUntil("the second report is refused", () -> hasText(again, "You have already reported this event"));
    }

    @Test
    public void guestLeavesTheEvent() {
        signIn(ann);
        EventDetailsActivity details = open(dinner);
        // A guest's menu has no cancel item, and the host's menu has no leave item.
        assertNull(menu(details).findItem(R.id.action_cancel));

        tap(details, R.id.action_leave_event);
        waitUntil("the screen closes", details::isFinishing);
        assertTrue(serverGot("DELETE /api/events/" + dinner + "/leave"));
        // Read as the host, because ann can no longer see the event's guests.
        assertFalse(server.act(bob, "GET", "/api/events/" + dinner + "/guests", null).contains("Ann Smith"));
    }

    @Test
    public void mutesAndUnmutesTheEvent() {
        signIn(ann);
        EventDetailsActivity details = open(dinner);
        // Only one of the two mute items is in the menu at a time; which one shows follows the
        // event's is_silent value.
        assertNull(menu(details).findItem(R.id.action_unsilent_event));

        tap(details, R.id.action_silent_event);
        // The item swap happens after the request returns, so the menu is read again until it
        // changes.
        waitUntil("muted", () -> menu(details).findItem(R.id.action_unsilent_event) != null);
        assertNull(menu(details).findItem(R.id.action_silent_event));
        assertTrue(server.act(ann, "GET", "/api/events/" + dinner, null).contains("\"is_silent\":true"));

        tap(details, R.id.action_unsilent_event);
        waitUntil("unmuted", () -> menu(details).findItem(R.id.action_silent_event) != null);
        assertTrue(server.act(ann, "GET", "/api/events/" + dinner, null).contains("\"is_silent\":false"));
    }

    /** The device's calendars as the resolver answers them: one, id 7. */
    static ShadowContentResolver calendars() {
        // The cursor has a single _ID column and one row, holding 7L.
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(java.util.Arrays.asList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][]{{7L}});
        ShadowContentResolver resolver = shadowOf(context().getContentResolver());
        // Any query the app makes on the Calendars URI gets this cursor; the shadow is returned so
        // tests can read the inserts and deletes. It must be set before the screen asks for
        // calendars.
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        return resolver;
    }

    @Test
    public void addsToAndRemovesFromTheDeviceCalendar() {
        signIn(ann);
        ShadowContentResolver resolver = calendars();
        EventDetailsActivity details = open(dinner);
        assertNull(menu(details).findItem(R.id.action_remove_from_calendar_event));

        tap(details, R.id.action_add_to_calendar_event);
        ContentValues added = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Dinner", added.getAsString(CalendarContract.Events.TITLE));
        // The calendar id is the 7 that calendars() served, which shows the app took it from the
        // query.
        assertEquals(7L, (long) added.getAsLong(CalendarContract.Events.CALENDAR_ID));
        // The start time written to the calendar must be the event's own start, in milliseconds.
        assertEquals(details.mEvent.starts_at.getTimeInMillis(), (long) added.getAsLong(CalendarContract.Events.DTSTART));
        assertNull(menu(details).findItem(R.id.action_add_to_calendar_event));

        tap(details, R.id.action_remove_from_calendar_event);
        assertEquals(CalendarContract.Events.CONTENT_URI, resolver.getDeletedUris().get(0).buildUpon().path(CalendarContract.Events.CONTENT_URI.getPath()).build());
        assertNotNull(menu(details).findItem(R.id.action_add_to_calendar_event));
    }

    @Test
    public void withTheCalendarSettingOnAnAttendedEventIsOfferedToTheCalendar() {
        // Ann's "going" answer is saved before the screen opens; the offer is made only for an
        // event she is attending.
        server.act(ann, "PATCH", "/api/events/" + dinner + "/rsvp", "{\"event_guest\":{\"rsvp\":true}}");
        signIn(ann);
        // The calendars cursor and the setting are both in place before open(), because the offer
        // is shown while the event loads.
        AddToCalendarSettingsHelper.setOn(context());
        ShadowContentResolver resolver = calendars();
        EventDetailsActivity details = open(dinner);

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer is a plain AlertDialog, and its positive button does the insert.
        assertEquals("Do you want to add the Event to Calendar?", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dinner", resolver.getInsertStatements().get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
        assertNotNull(menu(details).findItem(R.id.action_remove_from_calendar_event));
    }
}

/*
 * Tests the events lists against the fake server. These are the paged upcoming and past tabs of
 * EventsActivity, and the single list of UserFeedActivity opened from the user's own profile or
 * from another user's profile. Tests add users and events, sign in, build the screens, then wait
 * for the list adapters to reach expected counts and check which API paths were requested. Paging
 * is driven by selecting the last loaded row, which makes the list fragment ask for the next page.
 * In one test a server failure is switched on midway to check the error text and the retry.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.letsapp.fragments.EventsListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EventsListTest extends AppTestCase {

    /**
     * Reads the list out of the fragment's own view, so the fragment must already have created its
     * view.
     */
    static ListView list(EventsListFragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.lst_events);
    }

    /**
     * Asks the adapter for a fresh row view instead of reading on-screen children, so any position
     * can be read whether or not it is laid out.
     */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView name = (TextView) row.findViewById(R.id.txt_event_name);
        // An event row has a name view and is rendered as "name | details"; a row without one,
        // such as the end-of-list footer, is read as a plain TextView.
        return name != null ? name.getText() + " | " + ((TextView) row.findViewById(R.id.txt_event_details)).getText() : ((TextView) row).getText().toString();
    }

    @Test
    public void showsUpcomingAndPastEventsPageByPage() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        // Twelve dinners dated day 10+i of February 2031, so days 11 to 22. The list shows the
        // latest, Dinner 12, at row 0 and Dinner 1 at row 11.
        for (int i = 1; i <= 12; i++) {
            server.addEvent(ann, "Dinner " + i, "2031-02-" + (10 + i) + "T19:30:00+02:00");
        }
        server.addEvent(ann, "Old lunch", "2015-02-14T12:00:00+02:00");
        signIn(ann);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        ViewPager pager = (ViewPager) events.findViewById(R.id.pgr_events);
        EventsActivity.EventsPagerAdapter pages = (EventsActivity.EventsPagerAdapter) events.mPagerAdapter;
        ListView upcoming = list(pages.mUpcomingEventsFragment);
        // The first page holds 10 of the 12 upcoming events.
        waitUntil("upcoming loaded", () -> upcoming.getAdapter().getCount() == 10);
        // The pager opens on item 1, the upcoming tab; item 0 is the past tab, as the list-view
        // button click below shows.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Dinner 12 | by Ann Smith", row(upcoming, 0));

        // Selecting row 9, the last row of the first page, asks for the next page, which brings
        // the count to 12. Selecting row 11 then adds a 13th row, the "No more events to show"
        // footer.
        upcoming.setSelection(9);
        waitUntil("more loaded", () -> upcoming.getAdapter().getCount() == 12);
        upcoming.setSelection(11);
        waitUntil("the end reached", () -> upcoming.getAdapter().getCount() == 13);
        assertTrue(serverGot("GET /api/events/upcoming"));
        assertEquals("Dinner 1 | by Ann Smith", row(upcoming, 11));
        assertEquals("No more events to show", row(upcoming, 12));

        click(events.getWindow().getDecorView(), R.id.btn_list_view);
        assertEquals(0, pager.getCurrentItem());
        ListView past = list(pages.mPastEventsFragment);
        assertEquals("Old lunch | by Ann Smith", row(past, 0));

        // This event is added only after the past list loaded, so it appears only if onRefresh
        // reloads from the server.
        server.addEvent(ann, "Older lunch", "2015-01-14T12:00:00+02:00");
        pages.mPastEventsFragment.onRefresh();
        waitUntil("refreshed", () -> row(past, 0).startsWith("Older lunch"));

        // Clicking a row built by the adapter must start EventDetailsActivity.
        past.getAdapter().getView(0, null, past).performClick();
        Intent details = shadowOf(events).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void aPageThatFailsIsToldAndAskedForAgain() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        // Eleven events make one more than a page, so a second page is still due when the failure
        // is switched on.
        for (int i = 1; i <= 11; i++) {
            server.addEvent(ann, "Dinner " + i, "2031-02-" + (10 + i) + "T19:30:00+02:00");
        }
        signIn(ann);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        ListView upcoming = list(((EventsActivity.EventsPagerAdapter) events.mPagerAdapter).mUpcomingEventsFragment);
        waitUntil("upcoming loaded", () -> upcoming.getAdapter().getCount() == 10);
        // The failure is set only after the first page loaded, so only the next-page request
        // fails.
        server.fail("GET", "/api/events/upcoming", 500);

        upcoming.setSelection(9);
        ScreenTestCase.waitAsTimePasses("the error shows", () -> hasText(events, "Error loading events, please try again"));
        // Selecting the last row again must retry. The wait counts requests that carry a "before"
        // query key and needs at least two: the failed one and the retry.
        upcoming.setSelection(9);
        waitUntil("the page asked for again", () -> server.requests().stream().filter(r -> r.query.containsKey("before")).count() >= 2);
    }

    /**
     * Clicks the profile's events entry, checks that the started intent targets UserFeedActivity,
     * and builds that activity from this very intent so that its extras reach the feed.
     */
    private UserFeedActivity openFeed(android.app.Activity profile) {
        click(profile.getWindow().getDecorView(), R.id.view_events);
        Intent feed = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserFeedActivity.class.getName(), feed.getComponent().getClassName());
        return Robolectric.buildActivity(UserFeedActivity.class, feed).setup().get();
    }

    private static EventsListFragment feedList(UserFeedActivity feed) {
        // The feed's list fragment is found by its container id, not by a tag.
        return (EventsListFragment) feed.getSupportFragmentManager().findFragmentById(R.id.lyt_events_list_fragment);
    }

    @Test
    public void myEventsFromMyProfile() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        int bob = server.addUser("bob@example.com", "secret123", "Bob Jones", true, "+201000000002");
        // The signed-in user hosts one event and is invited to the other. The feed then shows
        // three rows: position 0 carries the empty-state layout, hidden here, and position 1 is
        // the Movie event.
        server.addEvent(ann, "Dinner", "2031-02-14T19:30:00+02:00", bob);
        server.addEvent(bob, "Movie", "2031-03-14T19:30:00+02:00", ann);
        signIn(ann);
        UserFeedActivity feed = openFeed(Robolectric.buildActivity(MyProfileActivity.class).setup().get());

        ListView list = list(feedList(feed));
        waitUntil("my events loaded", () -> list.getAdapter().getCount() == 3);
        assertTrue(serverGot("GET /api/events/my"));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Movie", ((TextView) row.findViewById(R.id.txt_event_name)).getText().toString());
        // On this feed an event row hides its details line, unlike the upcoming and past tabs.
        assertEquals(View.GONE, row.findViewById(R.id.txt_event_details).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.lyt_no_events).getVisibility());
    }

    @Test
    public void noEventsOfMineOffersTheFirstOne() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        signIn(ann);
        UserFeedActivity feed = openFeed(Robolectric.buildActivity(MyProfileActivity.class).setup().get());
        // With no events the feed shows its empty layout, whose button starts CreateEventActivity.
        waitUntil("the empty list shows", () -> feed.findViewById(R.id.lyt_no_events).getVisibility() == View.VISIBLE);

        click(feed.findViewById(R.id.lyt_no_events), R.id.btn_create_event_first_time);
        assertEquals(CreateEventActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aUsersEventsFromTheirProfile() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        int bob = server.addUser("bob@example.com", "secret123", "Bob Jones", true, "+201000000002");
        server.befriend(ann, bob);
        server.addEvent(bob, "Movie", "2031-03-14T19:30:00+02:00", ann);
        // An event with no invitees is left out of the feed the friend sees, so only the invited
        // Movie event is listed and the count is exactly 1.
        server.addEvent(bob, "Secret party", "2031-03-15T19:30:00+02:00");
        signIn(ann);
        Intent profile = new Intent(context(), ProfileActivity.class).putExtra("user_id", String.valueOf(bob));
        UserFeedActivity feed = openFeed(Robolectric.buildActivity(ProfileActivity.class, profile).setup().get());

        ListView list = list(feedList(feed));
        waitUntil("bob's events loaded", () -> list.getAdapter().getCount() > 0);
        assertTrue(serverGot("GET /api/users/" + bob + "/events"));
        assertEquals("Movie | by Bob Jones", row(list, 0));
        assertEquals(1, list.getAdapter().getCount());
    }
}

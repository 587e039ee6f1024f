/*
 * Tests the notifications screen against the test server: the requests and updates pages, marking
 * rows seen, paging, opening rows, answering confirmation dialogs and swiping rows away.
 * openNotifications signs in and waits until both pager fragments have adapters. list finds a
 * page's ListView through the fragment tag the pager gives it, and tap clicks a row by its text
 * and returns what that row started. answer runs the dialog a row started and feeds its result
 * back to the screen. Several tests pump the main looper by hand because server answers are handed
 * on there.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.letsapp.data.gson.Notification;
import com.dalderel.letsapp.server.LetsAppServer;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** F1 browse the notifications, F2 open one, F3 dismiss one. */
public class NotificationsTest extends AppTestCase {

    /**
     * These are the pager's page indexes, with requests on page 0 and updates on page 1.
     */
    static final int REQUESTS = 0, UPDATES = 1;

    int ann, bob;

    /**
     * Sets the two users most tests share, and the tests read them back through the fields.
     */
    void annAndBob() {
        ann = user("Ann Smith");
        bob = user("Bob Jones", ann);
    }

    /** Ann's notifications screen, once both pages have loaded. */
    static NotificationsActivity openNotifications(int userId) {
        signIn(userId);
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // Each page gets its adapter only after its first load, so two non-null adapters mean both
        // pages have loaded.
        waitUntil("both pages load", () -> list(activity, REQUESTS).getAdapter() != null && list(activity, UPDATES).getAdapter() != null);
        return activity;
    }

    static ListView list(NotificationsActivity activity, int page) {
        // "android:switcher:<pager id>:<page>" is the tag FragmentPagerAdapter gives its
        // fragments, so a page's fragment is found without holding the adapter.
        View view = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pgr_events + ":" + page).getView();
        return (ListView) view.findViewById(R.id.lst_notifications);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.txt_notification_text)).getText().toString();
    }

    /** Taps the row that reads the text: the screen it started, with its request code, or null. */
    static ShadowActivity.IntentForResult tap(NotificationsActivity activity, int page, String rowText) {
        ListView list = list(activity, page);
        // Only rows laid out as children are searched, so the wanted row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).equals(rowText)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
                Intent started = shadowOf(activity).getNextStartedActivity();
                // A start for a result wins, and a plain start is wrapped with request code -1 so
                // callers get one type. When nothing started, null comes back, as for the
                // cancelled BBQ row.
                return forResult != null || started == null ? forResult : new ShadowActivity.IntentForResult(started, -1, null);
            }
        }
        throw new AssertionError("no row " + rowText);
    }

    /** Opens the ConfirmationDialogActivity that a row started, clicks one of its buttons and hands its result back. */
    static void answer(NotificationsActivity activity, ShadowActivity.IntentForResult started, int button) {
        // The dialog is built from the intent the row started, so it gets the row's extras, such
        // as its button text and notification_id.
        ConfirmationDialogActivity dialog = Robolectric.buildActivity(ConfirmationDialogActivity.class, started.intent).setup().get();
        click(dialog.findViewById(android.R.id.content), button);
        // The screen receives the dialog's result code and intent as onActivityResult would
        // deliver them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void listsRequestsAndUpdatesMarksTheUnseenAsSeenAndLoadsMoreOnScrolling() {
        annAndBob();
        // One location request from Bob makes the single requests row. The 21 location updates are
        // one more than the first page's 20, so scrolling must load a 21st.
        server.act(bob, "POST", "/api/friends/locations", "{\"friend_ids\":[" + ann + "]}");
        for (int i = 1; i <= 21; i++) {
            server.act(bob, "PATCH", "/api/friends/" + ann + "/location", "{\"location\":{\"details\":\"spot " + i + "\"}}");
        }
        NotificationsActivity activity = openNotifications(ann);
        click(activity.findViewById(android.R.id.content), R.id.btn_list_view);
        assertEquals(REQUESTS, ((ViewPager) activity.findViewById(R.id.pgr_events)).getCurrentItem());

        assertEquals(1, list(activity, REQUESTS).getCount());
        assertEquals("Bob Jones wants to know where you are", text(list(activity, REQUESTS).getChildAt(0)));
        ListView updates = list(activity, UPDATES);
        assertEquals(20, updates.getCount());
        View newest = updates.getChildAt(0);
        assertEquals("Bob Jones: spot 21", text(newest));
        // An unseen row gets a highlight background, and the newest row is unseen when first
        // shown.
        assertEquals(0xffd6f7ff, ((ColorDrawable) newest.getBackground()).getColor());
        // Showing rows marks them seen on the server, so the test polls until no "seen":false
        // remains.
        waitUntil("the shown ones are seen", () -> !server.act(ann, "GET", "/api/notifications/requests", null).contains("\"seen\":false"));

        // Pages run newest first, so the 20th row's id is what the next page must be fetched
        // "before".
        String lastShown = ((Notification) updates.getItemAtPosition(19)).id;
        // Selecting the last row scrolls to the end of the list, which should start the next load.
        updates.setSelection(19);
        waitUntil("the next page loads", () -> updates.getCount() == 21);
        assertEquals(lastShown, latest("GET", "/api/notifications/updates").query.get("before"));
        waitUntil("all are seen", () -> !server.act(ann, "GET", "/api/notifications/updates", null).contains("\"seen\":false"));
    }

    @Test
    public void aFailedMarkingAsSeenLeavesTheListShown() throws InterruptedException {
        annAndBob();
        server.act(bob, "PATCH", "/api/friends/" + ann + "/location", "{\"location\":{\"details\":\"at home\"}}");
        server.fail("PATCH", "/api/notifications/seen", 500);
        NotificationsActivity activity = openNotifications(ann);

        // tried once and retried twice, the last failure handed on by the main looper
        waitUntil("marking fails", () -> server.requests().stream().filter(r -> r.path.equals("/api/notifications/seen")).count() == 3);
        // The sleep gives the last failure time to be posted to the main looper, and idle then
        // runs it before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // After the failures the screen is still open and its row is still shown.
        assertFalse(activity.isFinishing());
        assertEquals("Bob Jones: at home", text(list(activity, UPDATES).getChildAt(0)));
    }

    @Test
    public void openingAnInviteAsksInOrOutAndSendsTheAnswer() {
        annAndBob();
        int picnic = server.addEvent(bob, "Picnic", "2030-02-14T19:30:00+02:00", ann);
        NotificationsActivity activity = openNotifications(ann);

        // An invite row starts ConfirmationDialogActivity for a result, and the positive button
        // answers that Ann is going.
        ShadowActivity.IntentForResult invite = tap(activity, REQUESTS, "Bob Jones invited you to Picnic");
        assertEquals(ConfirmationDialogActivity.class.getName(), invite.intent.getComponent().getClassName());
        answer(activity, invite, R.id.btn_dialog_positive);

        // The host's updates gaining "Ann Smith is going to Picnic" shows the answer reached the
        // server as an RSVP.
        waitUntil("the host hears", () -> server.act(bob, "GET", "/api/notifications/updates", null).contains("Ann Smith is going to Picnic"));
        assertTrue(serverGot("PATCH /api/events/" + picnic + "/rsvp"));
    }

    @Test
    public void eachUpdateOpensWhatItIsAbout() {
        annAndBob();
        int dave = user("Dave Brown");
        // The setup yields three updates for Ann: Bob's comment on Picnic, the cancelled BBQ, and
        // Dave accepting Ann's friend request.
        int picnic = server.addEvent(bob, "Picnic", "2030-02-14T19:30:00+02:00", ann);
        int bbq = server.addEvent(bob, "BBQ", "2030-03-14T19:30:00+02:00", ann);
        server.act(bob, "POST", "/api/events/" + picnic + "/comments", "{\"comment\":{\"text\":\"hi\"}}");
        server.act(bob, "DELETE", "/api/events/" + bbq, null);
        server.act(ann, "POST", "/api/friends", "{\"friend_id\":" + dave + "}");
        server.act(dave, "PATCH", "/api/friends/" + ann, null);
        NotificationsActivity activity = openNotifications(ann);

        Intent comment = tap(activity, UPDATES, "Bob Jones: hi").intent;
        assertEquals(EventDetailsActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(String.valueOf(picnic), comment.getStringExtra("event_id"));
        // A cancelled event's row starts nothing, so tap returns null.
        assertNull(tap(activity, UPDATES, "Bob Jones cancelled BBQ"));
        Intent friend = tap(activity, UPDATES, "Dave Brown accepted your friend request").intent;
        assertEquals(ProfileActivity.class.getName(), friend.getComponent().getClassName());
        assertEquals(String.valueOf(dave), friend.getStringExtra("user_id"));
    }

    /** The requests page's loads from its top. */
    static int refreshes() {
        int loads = 0;
        for (LetsAppServer.Request call : server.requests().toArray(new LetsAppServer.Request[0])) {
            // A load with any query, such as "before" for a later page, is not counted, so only
            // loads from the top add 1.
            loads += call.path.equals("/api/notifications/requests") && call.query.isEmpty() ? 1 : 0;
        }
        return loads;
    }

    @Test
    public void acceptingAFriendRequestFromItsRowBefriendsAndRemovesTheRow() throws InterruptedException {
        annAndBob();
        int carol = user("Carol White");
        server.act(carol, "POST", "/api/friends", "{\"friend_id\":" + ann + "}");
        NotificationsActivity activity = openNotifications(ann);

        ShadowActivity.IntentForResult request = tap(activity, REQUESTS, "Carol White sent you a friend request");
        // A friend request's dialog carries "Accept" as its positive button text.
        assertEquals("Accept", request.intent.getStringExtra("positive"));
        answer(activity, request, R.id.btn_dialog_positive);
        // The row leaves the list as soon as the request is accepted, before any server answer.
        assertEquals(0, list(activity, REQUESTS).getCount());

        // the accept's answer sends the delete; the refresh waits for the delete's answer, which only the main
        // looper hands on
        String delete = "DELETE /api/notifications/" + request.intent.getStringExtra("notification_id");
        // Loads are counted before the delete goes out, so the check below can show no refresh
        // started early.
        int loads = refreshes();
        // Every 10 ms, up to 15 seconds, the main looper is pumped until the server has the
        // delete.
        for (long end = System.currentTimeMillis() + 15000; !serverGot(delete) && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Half a second gives a refresh that started too early time to reach the server before
        // loads are counted again.
        Thread.sleep(500);
        assertEquals("no refresh before the delete is answered", loads, refreshes());
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) list(activity, REQUESTS).getParent();
        // The refresh must then arrive and the swipe-refresh spinner must stop.
        waitUntil("the list is refreshed", () -> refreshes() > loads && !refresher.isRefreshing());
        assertEquals(0, list(activity, REQUESTS).getCount());
        assertTrue(server.act(ann, "GET", "/api/friends", null).contains("Carol White"));
    }

    @Test
    public void swipingARowAwayDeletesItOnTheServer() {
        // the list's animations run on one frame loop per thread, which a former test's leftovers hold (their frames
        // went with its looper)
        ValueAnimator.clearAllAnimations();
        annAndBob();
        // "at work" is sent last, so it is the newest update and the top row.
        server.act(bob, "PATCH", "/api/friends/" + ann + "/location", "{\"location\":{\"details\":\"at home\"}}");
        server.act(bob, "PATCH", "/api/friends/" + ann + "/location", "{\"location\":{\"details\":\"at work\"}}");
        NotificationsActivity activity = openNotifications(ann);
        ListView updates = list(activity, UPDATES);
        View row = updates.getChildAt(0);
        assertEquals("Bob Jones: at work", text(row));
        String id = ((Notification) row.getTag()).id;

        // A drag across the row's middle from x 10 in 40 px steps, each move stamped x/4 ms after
        // the down, ending in an up at the list's width. For example, the move at x 80 is stamped
        // 20 ms after the down.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        updates.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x <= updates.getWidth(); x += 40) {
            updates.dispatchTouchEvent(MotionEvent.obtain(down, down + x / 4, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        updates.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, updates.getWidth(), y, 0));
        // Ten 100 ms steps give the dismiss animation a second of fake time to finish and send the
        // delete.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        waitUntil("it is deleted", () -> serverGot("DELETE /api/notifications/" + id));
        assertFalse(server.act(ann, "GET", "/api/notifications/updates", null).contains("Bob Jones: at work"));
        // Only the older "at home" update is left in the list.
        assertEquals(1, updates.getCount());
        assertEquals("Bob Jones: at home", text(updates.getChildAt(0)));
    }

    /**
     * The whole log is scanned and each match overwrites the last, so this returns the latest
     * matching request, or null when there is none.
     */
    static LetsAppServer.Request latest(String method, String path) {
        LetsAppServer.Request found = null;
        for (LetsAppServer.Request request : server.requests()) {
            if (request.method.equals(method) && request.path.equals(path)) {
                found = request;
            }
        }
        return found;
    }
}

/*
 * Checks where EventsActivity sends each session state. With no session it starts LauncherActivity
 * and finishes, and with a session for an unverified account it starts VerifyPhoneActivity and
 * finishes. After signIn it stays and requests the upcoming events. assertSentTo builds a fresh
 * activity for each state.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The events screen, where the app's back stack ends, lets in only a signed-in account with a verified phone. */
public class SessionGateTest extends AppTestCase {

    private static void assertSentTo(Class<?> screen) {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        assertEquals(screen.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
        assertTrue(events.isFinishing());
    }

    @Test
    public void sendsToTheLoginOrVerificationElseShowsTheEvents() {
        assertSentTo(LauncherActivity.class);

        // false makes the account unverified; Session.login stores the server's two tokens
        // directly, giving a session without verification.
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", false, null);
        String[] tokens = server.tokens(ann);
        Session.login(context(), tokens[0], tokens[1], false);
        assertSentTo(VerifyPhoneActivity.class);

        signIn(ann);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        // The events pager is present and the upcoming events are requested, so this time the
        // screen stays.
        assertNotNull(events.findViewById(R.id.pgr_events));
        waitUntil("the events load", () -> serverGot("GET /api/events/upcoming"));
    }
}

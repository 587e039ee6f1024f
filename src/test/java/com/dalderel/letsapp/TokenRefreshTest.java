/*
 * Each test signs Ann in through the server and then expires her access tokens on the server side.
 * Some tests also overwrite her stored refresh token with "revoked" so that the refresh is
 * refused. A screen that calls the API is then opened. The profile test reads the server's request
 * log to check the exact order of calls. The events tests check the list, a token request and the
 * stored token. The refused cases hand the screen to LogOutTest.assertLoggedOut.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.letsapp.server.LetsAppServer;
import com.dalderel.letsapp.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A call answered 401 refreshes the token with the refresh grant and is retried; a refused refresh logs out. */
public class TokenRefreshTest extends AppTestCase {

    /** Signs Ann in with an access token that has expired. */
    private static int annWithAnExpiredToken(boolean refreshRevoked) {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        signIn(ann);
        // Expiring after signIn makes the tokens the app has just stored the stale ones.
        server.expireAccessTokens(ann);
        if (refreshRevoked) {
            // Replaces the stored refresh token, so the refresh grant the app sends carries
            // "revoked" in place of the server's token.
            PreferencesHelper.setStringPreference(context(), "oauth_refresh_token_0", "revoked");
        }
        return ann;
    }

    /** Opens Bob's profile as Ann, whose access token has expired. */
    private static ProfileActivity openProfileWithAnExpiredToken(boolean refreshRevoked) {
        annWithAnExpiredToken(refreshRevoked);
        int bob = server.addUser("bob@example.com", "secret123", "Bob Jones", true, "+201000000002");
        // The user id goes in as a string extra.
        Intent intent = new Intent(context(), ProfileActivity.class).putExtra("user_id", String.valueOf(bob));
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void refreshesAnExpiredTokenAndRetriesTheCall() {
        ProfileActivity profile = openProfileWithAnExpiredToken(false);
        waitUntil("the profile shows", () -> "Bob Jones".equals(((TextView) profile.findViewById(R.id.txt_display_name)).getText().toString()));
        List<String> calls = new ArrayList<>();
        // Keeps only the user and token calls. Each call is recorded as method, path and whether
        // the body holds a refresh_token grant, for example "GET /api/users/2 false".
        for (LetsAppServer.Request request : server.requests()) {
            if (request.path.startsWith("/api/users/") || request.path.equals("/api/oauth/token")) {
                calls.add(request.method + " " + request.path + " " + request.body.contains("\"grant_type\":\"refresh_token\""));
            }
        }
        String profileCall = "GET /api/users/" + server.userId("bob@example.com") + " false";
        // The order must be exact: the profile call, one refresh, then the same profile call
        // again. A second refresh or a missing retry makes the lists differ.
        assertEquals(Arrays.asList(profileCall, "POST /api/oauth/token true", profileCall), calls);
    }

    @Test
    public void aRefusedRefreshLogsOut() {
        LogOutTest.assertLoggedOut(openProfileWithAnExpiredToken(true));
    }

    /** The events list's calls go through the Retrofit API, which refreshes the same way. */
    @Test
    public void theEventsListRefreshesAnExpiredTokenAndShows() {
        // The event belongs to Ann, whose id comes back from the helper. Its far-off date is meant
        // to place it in the upcoming list.
        server.addEvent(annWithAnExpiredToken(false), "Dinner", "2031-02-10T19:30:00+02:00");
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        // The list is reached through the pager adapter's upcoming-events fragment.
        ListView upcoming = EventsListTest.list(((EventsActivity.EventsPagerAdapter) events.mPagerAdapter).mUpcomingEventsFragment);
        waitUntil("the list shows", () -> upcoming.getAdapter() != null && upcoming.getAdapter().getCount() > 0);
        assertEquals("Dinner | by Ann Smith", EventsListTest.row(upcoming, 0));
        assertTrue(serverGot("POST /api/oauth/token"));
        // Nothing started means no redirect, such as a logout, followed the refresh.
        assertNull(shadowOf(events).getNextStartedActivity());
        assertNotNull(PreferencesHelper.getStringPreference(context(), "oauth_access_token_0", null));
    }

    @Test
    public void aRefusedRefreshOnTheEventsListLogsOut() {
        annWithAnExpiredToken(true);
        LogOutTest.assertLoggedOut(Robolectric.buildActivity(EventsActivity.class).setup().get());
    }
}

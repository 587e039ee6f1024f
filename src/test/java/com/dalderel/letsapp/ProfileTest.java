/*
 * Opens ProfileActivity for other users through Robolectric against the test server and checks
 * what it shows and sends. This covers the counts and the friendship button's label, lookup by a
 * linked network id, and closing on an unknown id. It also covers sending and accepting a friend
 * request, confirmed removal, and the mail and friends-list links. profile waits until the loading
 * layout is hidden. clickFriendship waits for two more logged requests and the loading layout
 * hidden again, so assertions read the refreshed screen.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalderel.letsapp.fragments.UsersListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends PeopleTestCase {

    private static ProfileActivity profile(int userId) {
        // Passes the user id as a string extra, then waits until the loading layout is GONE before
        // any assertion reads the screen.
        Intent intent = new Intent(context(), ProfileActivity.class).putExtra("user_id", String.valueOf(userId));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitUntil("the profile loads", () -> activity.findViewById(R.id.lyt_loading).getVisibility() == View.GONE);
        return activity;
    }

    /** Clicks the friendship button and waits for the profile to be fetched again. */
    private static void clickFriendship(ProfileActivity activity) {
        // Counts logged requests before the click; two more means the friendship call and the
        // profile refetch have both gone out.
        int before = server.requests().size();
        click(activity.getWindow().getDecorView(), R.id.btn_friendship);
        waitUntil("the profile is fetched again", () -> server.requests().size() >= before + 2
                && activity.findViewById(R.id.lyt_loading).getVisibility() == View.GONE);
    }

    @Test
    public void showsAUsersProfileWithCommonFriendsAndEvents() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones");
        int cat = user("Cat Lee");
        // cat is friends with both, so bob has 1 friend, and that friend is also one of ann's.
        server.befriend(ann, cat);
        server.befriend(bob, cat);
        server.addEvent(bob, "Picnic", "2030-06-01T12:00:00+02:00", ann);
        signIn(ann);
        ProfileActivity activity = profile(bob);

        assertEquals("Bob Jones", text(activity, R.id.txt_display_name));
        // Shows the friends count, then the common count in parentheses: 1 friend, 1 in common.
        assertEquals("1 (1 Common)", text(activity, R.id.txt_friends_count));
        assertEquals("1", text(activity, R.id.txt_events_count));
        assertEquals("Add Friend", text(activity, R.id.btn_friendship));

        // opened from a Facebook friend: found by the Facebook id
        server.act(bob, "POST", "/api/profile/networks",
                "{\"network\":{\"provider\":\"facebook\",\"identifier\":\"200002\",\"token\":\"localfb:200002:bob@example.com:Bob Jones\"}}");
        // With the facebook extra true, user_id holds the network identifier bob just linked, and
        // the profile still resolves to bob.
        ProfileActivity byFacebook = Robolectric.buildActivity(ProfileActivity.class, new Intent(context(), ProfileActivity.class)
                .putExtra("user_id", "200002").putExtra("facebook", true)).setup().get();
        waitUntil("the profile loads", () -> text(byFacebook, R.id.txt_display_name).equals("Bob Jones"));
    }

    @Test
    public void anUnknownUserToastsAndCloses() {
        int ann = user("Ann Smith");
        signIn(ann);
        // 999 belongs to no user, so the screen shows a toast and finishes instead of a profile.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(context(), ProfileActivity.class).putExtra("user_id", "999")).setup().get();
        waitUntil("the profile closes", activity::isFinishing);
        assertEquals("Couldn't load this profile at the moment.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsAFriendRequestThatTheOtherAccepts() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones");
        signIn(ann);
        ProfileActivity activity = profile(bob);
        clickFriendship(activity);
        assertTrue(serverGot("POST /api/friends"));
        // After the request is sent, the button label shows it as pending.
        assertEquals("Your friend request is pending", text(activity, R.id.btn_friendship));

        // Bob sees Ann's request on her profile and accepts it
        signIn(bob);
        // Signed in as bob, ann's profile shows her incoming request as the button label.
        ProfileActivity bobsView = profile(ann);
        assertEquals("Accept friend request?", text(bobsView, R.id.btn_friendship));
        clickFriendship(bobsView);
        // Accepting sends a PATCH for ann's id.
        assertTrue(serverGot("PATCH /api/friends/" + ann));
        // Once they are friends the button label is empty.
        assertEquals("", text(bobsView, R.id.btn_friendship));
        // The server's friends list for ann now includes bob.
        assertTrue(server.act(ann, "GET", "/api/friends", null).contains("Bob Jones"));
    }

    @Test
    public void removesAFriendOnlyWhenConfirmed() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones");
        server.befriend(ann, bob);
        signIn(ann);
        ProfileActivity activity = profile(bob);

        // Neutral first, then negative; each pass taps the button, builds the confirmation screen
        // from the started intent and hands its result back by hand, since Robolectric does not
        // deliver it.
        for (int button : new int[]{R.id.btn_dialog_neutral, R.id.btn_dialog_negative}) {
            click(activity.getWindow().getDecorView(), R.id.btn_friendship);
            Intent ask = shadowOf(activity).getNextStartedActivity();
            ConfirmationDialogActivity dialog = Robolectric.buildActivity(ConfirmationDialogActivity.class, ask).setup().get();
            // The confirmation text names the friend being removed.
            assertEquals("Are you sure you want to remove Bob Jones?", text(dialog, R.id.txt_dialog_text));
            click(dialog.getWindow().getDecorView(), button);
            shadowOf(activity).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        }
        // "Keep" sent nothing; "Remove" did
        waitUntil("the profile is fetched again", () -> text(activity, R.id.btn_friendship).equals("Add Friend"));
        // Counting DELETE requests over the whole log also proves the first pass added none.
        assertEquals(1, server.requests().stream().filter(r -> r.method.equals("DELETE")).count());
        // The server's friends list for ann is now an empty JSON array.
        assertEquals("[]", server.act(ann, "GET", "/api/friends", null));
    }

    @Test
    public void showsAUsersFriendsAndMailsAFriend() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones");
        int cat = user("Cat Lee");
        server.befriend(ann, bob);
        server.befriend(bob, cat);
        signIn(ann);
        ProfileActivity activity = profile(bob);

        click(activity.getWindow().getDecorView(), R.id.txt_email);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The email view starts a chooser; the wrapped mail intent is a SENDTO with a mailto URI
        // of bob's address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:bob@example.com", mail.getDataString());

        click(activity.getWindow().getDecorView(), R.id.view_friends);
        Intent friends = shadowOf(activity).getNextStartedActivity();
        // The friends link starts FriendsListActivity, built here from the recorded intent.
        FriendsListActivity list = Robolectric.buildActivity(FriendsListActivity.class, friends).setup().get();
        UsersListFragment fragment = (UsersListFragment) list.getSupportFragmentManager().findFragmentById(R.id.lyt_fragment);
        // rows reads the list's texts; waiting on its size lets the load finish, after which ann
        // and cat appear in that order.
        waitUntil("bob's friends show", () -> rows(fragment.getListView()).size() == 2);
        assertEquals(java.util.List.of("Ann Smith", "Cat Lee"), rows(fragment.getListView()));
    }
}

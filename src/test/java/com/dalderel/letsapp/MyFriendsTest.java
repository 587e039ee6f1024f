/*
 * Tests MyFriendsListActivity against the fake server. The friends page is an expandable list with
 * sections for app friends, Facebook friends, contacts and search matches. The groups page is the
 * ViewPager's item 1; its list is a UsersListFragment, and an opened group's members show in a
 * second UsersListFragment placed in lyt_content. Tests check section counts, the intents a row
 * starts, searching that reaches the server only for non-blank text, creating groups from a
 * footer, and adding members through PeoplePickerActivity's result. They also check how failed
 * loads and failed saves close their progress.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.dalderel.letsapp.fragments.UsersListFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyFriendsTest extends PeopleTestCase {

    @Test
    public void showsFriendsContactFriendsAndFacebookFriends() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones");
        server.addUser("cat@example.com", "secret123", "Cat Lee", true, "+201000000003");
        server.befriend(ann, bob);
        // Syncing the third user's phone number makes that user a contact friend rather than an
        // app friend.
        server.act(ann, "PATCH", "/api/profile/contacts/sync", "{\"added\":[{\"phone_number\":\"+201000000003\"}],\"removed\":[]}");
        signIn(ann);
        signInToFacebook("200001:Eve Fb");

        MyFriendsListActivity activity = Robolectric.buildActivity(MyFriendsListActivity.class).setup().get();
        // Section headers carry their counts, and the wait needs all three to show one member.
        waitUntil("the sections are counted", () -> texts(activity).containsAll(List.of("LetsApp Friends (1)", "Facebook Friends (1)", "Contacts (1)")));
        ExpandableListView list = activity.findViewById(R.id.base_expandable_list);
        // Each header is tapped so that its section expands; the rows then alternate a header with
        // its single member.
        tap(list, "LetsApp Friends");
        tap(list, "Facebook Friends");
        tap(list, "Contacts");
        assertEquals(List.of("LetsApp Friends (1)", "Bob Jones", "Facebook Friends (1)", "Eve Fb", "Contacts (1)", "Cat Lee"), rows(list));
        assertTrue(serverGot("GET /api/friends/contacts"));

        // a Facebook friend's profile is asked for by the Facebook id
        tap(list, "Eve Fb");
        // A Facebook friend's row starts a profile with the Facebook id as user_id and the
        // facebook extra set to true.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals("200001", profile.getStringExtra("user_id"));
        assertTrue(profile.getBooleanExtra("facebook", false));
    }

    private MyFriendsListActivity signedInFriends(int user) {
        signIn(user);
        return Robolectric.buildActivity(MyFriendsListActivity.class).setup().get();
    }

    private static ExpandableListView friendsList(MyFriendsListActivity activity) {
        return activity.findViewById(R.id.base_expandable_list);
    }

    /** The list of the groups page, or of the group opened over it. */
    private static ListView groupsList(MyFriendsListActivity activity, boolean members) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A fragment placed in lyt_content is the members list. The members flag picks that
            // one; otherwise the groups page list is picked.
            if (fragment instanceof UsersListFragment && (fragment.getId() == R.id.lyt_content) == members) {
                return ((UsersListFragment) fragment).getListView();
            }
        }
        throw new AssertionError("no list");
    }

    @Test
    public void searchShowsTheServersMatchesAndABlankSearchRestoresTheFriends() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones");
        int cat = user("Cat Lee");
        server.befriend(ann, bob);
        MyFriendsListActivity activity = signedInFriends(ann);
        waitUntil("the friends show", () -> texts(activity).contains("LetsApp Friends (1)"));

        // Typing a non-blank query sends a server search, whose results fill a "Search LetsApp
        // Network" section.
        type(activity.getWindow().getDecorView(), R.id.edtxt_search, "cat");
        waitUntil("the matches show", () -> rows(friendsList(activity)).contains("Search LetsApp Network (1)"));
        tap(friendsList(activity), "Search LetsApp Network");
        tap(friendsList(activity), "Cat Lee");
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(cat), profile.getStringExtra("user_id"));

        // The request count is taken before the blank search and checked again after it, so
        // whitespace-only text must restore the friends list without any request.
        int searches = server.requests().size();
        type(activity.getWindow().getDecorView(), R.id.edtxt_search, "   ");
        waitUntil("the friends show again", () -> rows(friendsList(activity)).contains("LetsApp Friends (1)"));
        assertEquals(searches, server.requests().size());
    }

    @Test
    public void opensAGroupAndAddsPeopleToItThroughThePicker() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones");
        int cat = user("Cat Lee");
        server.befriend(ann, bob);
        server.befriend(ann, cat);
        int family = server.addGroup(ann, "Family", bob);
        MyFriendsListActivity activity = signedInFriends(ann);
        click(activity.getWindow().getDecorView(), R.id.btn_groups);
        // The groups button moves the pager to item 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pgr)).getCurrentItem());
        waitUntil("the groups show", () -> rows(groupsList(activity, false)).contains("Family"));

        tap(groupsList(activity, false), "Family");
        waitUntil("the members show", () -> rows(groupsList(activity, true)).contains("Bob Jones"));
        // Opening a group switches the header to show its name.
        assertEquals("Group: Family", ((TextView) activity.findViewById(R.id.txt_group_name)).getText().toString());

        // the members' footer opens the picker in its add-to-group mode; picking nobody sends nothing
        tap(groupsList(activity, true), "+ Add people");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, pick.getIntExtra("extra_activity_mode", 0));
        PeoplePickerActivity nobody = Robolectric.buildActivity(PeoplePickerActivity.class, pick).setup().get();
        click(nobody.getWindow().getDecorView(), R.id.btn_done);
        // Delivers the picker's own result code and data back to the list, as the framework would.
        shadowOf(activity).receiveResult(pick, shadowOf(nobody).getResultCode(), resultOf(nobody));
        tap(groupsList(activity, true), "+ Add people");
        pick = shadowOf(activity).getNextStartedActivity();
        PeoplePickerActivity picker = Robolectric.buildActivity(PeoplePickerActivity.class, pick).setup().get();
        ExpandableListView choices = picker.findViewById(R.id.base_expandable_list);
        // Both friends are offered for picking; only the third user is picked.
        waitUntil("the friends to pick show", () -> rows(choices).contains("LetsApp Friends (2)"));
        tap(choices, "LetsApp Friends");
        tap(choices, "Cat Lee");
        click(picker.getWindow().getDecorView(), R.id.btn_done);
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), resultOf(picker));

        waitUntil("the new member shows", () -> rows(groupsList(activity, true)).contains("Cat Lee"));
        // Exactly one PATCH to the group's path, so the empty pick sent none.
        assertEquals(1, server.requests().stream().filter(r -> r.method.equals("PATCH") && r.path.equals("/api/friends/groups/" + family)).count());
        click(activity.getWindow().getDecorView(), R.id.btn_back_to_all_groups);
        // Going back to all groups returns the header switcher to its first child.
        assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.swtchr_header)).getDisplayedChild());
    }

    @Test
    public void createsAGroupFromTheFooterAndIgnoresABlankName() {
        int ann = user("Ann Smith");
        MyFriendsListActivity activity = signedInFriends(ann);
        ((ViewPager) activity.findViewById(R.id.pgr)).setCurrentItem(1);
        waitUntil("the footer shows", () -> rows(groupsList(activity, false)).contains("+ New group"));
        // The footer is a ViewFlipper; clicking its lyt child flips to the group-name editor.
        View footer = groupsList(activity, false).findViewById(R.id.flpr);

        click(footer, R.id.lyt);
        type(footer, R.id.edtxt_new_group_name, "  ");
        click(footer, R.id.btn_ok_add_group);
        // A blank name flips the footer back to its first child without posting. The later POST
        // count of one confirms that nothing was sent.
        assertEquals(0, ((ViewFlipper) footer).getDisplayedChild());

        click(footer, R.id.lyt);
        type(footer, R.id.edtxt_new_group_name, "Work");
        click(footer, R.id.btn_ok_add_group);
        waitUntil("the new group shows", () -> rows(groupsList(activity, false)).contains("Work"));
        // A successful creation closes the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.requests().stream().filter(r -> r.method.equals("POST") && r.path.equals("/api/friends/groups")).count());
        assertTrue(server.act(ann, "GET", "/api/friends/groups", null).contains("\"Work\""));
    }

    @Test
    public void failedLoadsShowTheListAndAFailedNewGroupClosesItsProgress() {
        int ann = user("Ann Smith");
        // The pattern fails both the friends list and the contacts request, yet the list must
        // still show.
        server.fail("GET", "/api/friends(/contacts)?", 500);
        server.fail("POST", "/api/friends/groups", 500);
        MyFriendsListActivity activity = signedInFriends(ann);
        waitUntil("the friends list shows", () -> friendsList(activity).isShown());
        ((ViewPager) activity.findViewById(R.id.pgr)).setCurrentItem(1);
        waitUntil("the footer shows", () -> rows(groupsList(activity, false)).contains("+ New group"));

        View footer = groupsList(activity, false).findViewById(R.id.flpr);
        click(footer, R.id.lyt);
        type(footer, R.id.edtxt_new_group_name, "Work");
        click(footer, R.id.btn_ok_add_group);
        // A failed POST must close the progress dialog and show the error toast.
        waitUntil("the progress closes", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("There was an error creating the group, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMembersRowActsForItsOwnMemberAndAFailedAddShowsTheMembersAgain() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones", ann);
        int family = server.addGroup(ann, "Family", bob);
        // Adds a Facebook member next to the app user, so the members list mixes both kinds of
        // row.
        server.act(ann, "PATCH", "/api/friends/groups/" + family,
                "{\"group\":{\"members_attributes\":{\"0\":{\"id\":\"200001\",\"name\":\"Eve Fb\",\"source\":\"facebook\"}}}}");
        MyFriendsListActivity activity = signedInFriends(ann);
        click(activity.getWindow().getDecorView(), R.id.btn_groups);
        waitUntil("the groups show", () -> rows(groupsList(activity, false)).contains("Family"));
        tap(groupsList(activity, false), "Family");
        ListView members = groupsList(activity, true);
        waitUntil("the members show", () -> rows(members).containsAll(List.of("Bob Jones", "Eve Fb")));

        // Eve's row (with her invite) reused for Bob, Bob's row (that opens his profile) reused for Eve
        int bobAt = (Integer) row(members, "Bob Jones").getTag(R.id.lyt), eveAt = (Integer) row(members, "Eve Fb").getTag(R.id.lyt);
        // Rebinding the Facebook member's row for the app user must drop the Invite button.
        assertFalse(texts(members.getAdapter().getView(bobAt, row(members, "Eve Fb"), members)).contains("Invite"));
        // Rebinding the app user's row for the Facebook member must not start a profile when
        // clicked.
        members.getAdapter().getView(eveAt, row(members, "Bob Jones"), members).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // adding people fails: the members show again
        server.fail("PATCH", "/api/friends/groups/" + family, 500);
        tap(members, "+ Add people");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        PeoplePickerActivity picker = Robolectric.buildActivity(PeoplePickerActivity.class, pick).setup().get();
        ExpandableListView choices = picker.findViewById(R.id.base_expandable_list);
        waitUntil("the friends to pick show", () -> rows(choices).contains("LetsApp Friends (1)"));
        tap(choices, "LetsApp Friends");
        tap(choices, "Bob Jones");
        click(picker.getWindow().getDecorView(), R.id.btn_done);
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), resultOf(picker));
        waitUntil("the members show again", () -> serverGot("PATCH /api/friends/groups/" + family) && members.isShown());
    }

    @Test
    public void invitesAFacebookMemberOfAGroupToTheApp() {
        int ann = user("Ann Smith");
        int family = server.addGroup(ann, "Family");
        server.act(ann, "PATCH", "/api/friends/groups/" + family,
                "{\"group\":{\"members_attributes\":{\"0\":{\"id\":\"200001\",\"name\":\"Eve Fb\",\"source\":\"facebook\"}}}}");
        signInToFacebook("");
        MyFriendsListActivity activity = signedInFriends(ann);
        click(activity.getWindow().getDecorView(), R.id.btn_groups);
        waitUntil("the groups show", () -> rows(groupsList(activity, false)).contains("Family"));
        tap(groupsList(activity, false), "Family");
        waitUntil("the members show", () -> rows(groupsList(activity, true)).contains("Eve Fb"));

        // Invites the same member twice: button1 confirms and must toast the invitation, and
        // button2 cancels and must toast the cancellation.
        for (int button : new int[]{android.R.id.button1, android.R.id.button2}) {
            View eve = row(groupsList(activity, true), "Eve Fb");
            assertTrue(texts(eve).contains("Invite"));
            click(eve, R.id.btn_user_invite);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog's text must include the invite message followed by the member's Facebook
            // id.
            assertTrue(texts(dialog.getWindow().getDecorView()).contains("Inviting you to LetsApp\n200001"));
            click(dialog.getWindow().getDecorView(), button);
            assertEquals(button == android.R.id.button1 ? "Facebook user has been invited to use the application"
                    : "Facebook invitations have been cancelled.", ShadowToast.getTextOfLatestToast());
        }
    }
}

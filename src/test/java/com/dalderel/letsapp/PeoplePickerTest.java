/*
 * Walks the event guest picker end to end. A new event's guests button starts
 * PeoplePickerActivityNew. Its first page lists groups, app friends and Facebook friends, and its
 * second lists the device's contacts. The test picks a group, a friend, a Facebook friend and a
 * contact, checks search filtering, then hands the picker's result back to the creation screen and
 * reads the guest count shown there.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PeoplePickerTest extends PeopleTestCase {

    /**
     * Reading the pager child at the page's own index assumes the pager's children are in page
     * order.
     */
    private static ExpandableListView page(PeoplePickerActivityNew picker, int page) {
        ((ViewPager) picker.findViewById(R.id.pgr)).setCurrentItem(page);
        // The condition is always true, so this only lets waitUntil run pending work once after
        // the page switch.
        waitUntil("the page shows", () -> true);
        return ((ViewPager) picker.findViewById(R.id.pgr)).getChildAt(page).findViewById(R.id.base_expandable_list);
    }

    @Test
    public void picksAGroupFriendsAndContactsForANewEvent() {
        int ann = user("Ann Smith");
        int bob = user("Bob Jones");
        int cat = user("Cat Lee");
        server.befriend(ann, bob);
        server.befriend(ann, cat);
        server.addGroup(ann, "Family", bob, cat);
        DeviceContacts.register().add(1, "Zed Phone", "phone", "+201000000009").add(2, "Yan Mail", "email", "yan@example.com");
        signIn(ann);
        signInToFacebook("200001:Eve Fb");
        CreateEventActivity creator = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        click(creator.getWindow().getDecorView(), R.id.btn_event_guests);
        // The guests button's intent is kept both to build the picker and to hand its result back.
        Intent pick = shadowOf(creator).getNextStartedActivity();

        PeoplePickerActivityNew picker = Robolectric.buildActivity(PeoplePickerActivityNew.class, pick).setup().get();
        ExpandableListView people = page(picker, 0);
        // The headers carry counts: one group, two app friends (Bob and Cat), and one Facebook
        // friend from the Facebook sign-in.
        waitUntil("the people show", () -> rows(people).containsAll(java.util.List.of("Groups (1)", "LetsApp Friends (2)", "Facebook Friends (1)")));
        // Each header is tapped first to open its section, so the rows inside exist to be tapped.
        tap(people, "Groups");
        tap(people, "Family");
        tap(people, "LetsApp Friends");
        tap(people, "Bob Jones");
        tap(people, "Facebook Friends");
        tap(people, "Eve Fb");
        ExpandableListView device = page(picker, 1);
        waitUntil("the device's contacts show", () -> rows(device).containsAll(java.util.List.of("Email (1)", "Contacts (1)")));
        tap(device, "Contacts");
        tap(device, "Zed Phone");
        // the search filters the lists on the device
        type(picker.getWindow().getDecorView(), R.id.edtxt_search, "bo");
        // "bo" leaves only Bob among the app friends and no device contact.
        waitUntil("the lists are filtered", () -> rows(people).contains("LetsApp Friends(1)") && rows(device).contains("Contacts(0)"));
        click(picker.getWindow().getDecorView(), R.id.btn_done);
        // The result goes back through resultOf's parcel round trip, and the total checked below
        // is 5: the group's two members plus Bob, Eve and Zed.
        shadowOf(creator).receiveResult(pick, shadowOf(picker).getResultCode(), resultOf(picker));

        // the group counts its two members
        assertEquals("5 Friends", ((TextView) creator.findViewById(R.id.btn_event_guests)).getText().toString());
    }
}

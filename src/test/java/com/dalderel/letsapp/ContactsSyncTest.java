/*
 * Tests contact syncing end to end under Robolectric. SyncContactsService reads a registered set
 * of device contacts, and the bodies the server got on the sync path are compared as exact JSON
 * strings. The first test also checks that a contact whose number matches a server account appears
 * under the friends list's Contacts group. The second checks that later syncs send only what
 * changed.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;

import com.dalderel.letsapp.util.contactsutils.SyncContactsService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContactsSyncTest extends PeopleTestCase {

    /** Runs the sync the events screen started. */
    private static void runSync() {
        // Robolectric only records started services without running them, so this skips the
        // screen's other services until the sync's intent and then runs handleIntent on the test
        // thread.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!sync.getComponent().getClassName().equals(SyncContactsService.class.getName())) {
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildIntentService(SyncContactsService.class, sync).handleIntent();
    }

    private static List<String> syncs() {
        // Request bodies in the order the server received them, one for each sync that sent
        // anything.
        return server.requests().stream().filter(r -> r.path.equals("/api/profile/contacts/sync"))
                .map(r -> r.body).collect(Collectors.toList());
    }

    @Test
    public void sendsTheDevicesContactsAndShowsTheMatches() {
        int ann = user("Ann Smith");
        server.addUser("cat@example.com", "secret123", "Cat Lee", true, "+201000000003");
        DeviceContacts.register().add(1, "Cat", "phone", "+201000000003").add(2, "Zed Phone", "phone", "+201000000009");
        signIn(ann);
        Robolectric.buildActivity(EventsActivity.class).setup();
        runSync();
        // Both numbers are sent, the one with an account and the one without, in contact-id order;
        // nothing is removed because no earlier snapshot exists.
        assertEquals(List.of("{\"added\":[{\"phone_number\":\"+201000000003\"},{\"phone_number\":\"+201000000009\"}],\"removed\":[]}"), syncs());

        MyFriendsListActivity friends = Robolectric.buildActivity(MyFriendsListActivity.class).setup().get();
        ExpandableListView list = friends.findViewById(R.id.base_expandable_list);
        waitUntil("the contact friends show", () -> rows(list).contains("Contacts (1)"));
        tap(list, "Contacts");
        assertEquals(List.of("Contacts (1)", "Cat Lee"), rows(list).subList(rows(list).indexOf("Contacts (1)"), rows(list).size()));
    }

    @Test
    public void sendsOnlyWhatChangedSinceTheLastSync() {
        int ann = user("Ann Smith");
        DeviceContacts contacts = DeviceContacts.register().add(1, "Zed Phone", "phone", "+201000000009");
        signIn(ann);
        Robolectric.buildActivity(EventsActivity.class).setup();
        runSync();
        contacts.remove(1).add(2, "Yan Phone", "phone", "+201000000008");
        Robolectric.buildActivity(EventsActivity.class).setup();
        runSync();
        Robolectric.buildActivity(EventsActivity.class).setup();
        // The third sync finds nothing changed and sends no request, which is why only two bodies
        // are expected.
        runSync();
        assertEquals(List.of("{\"added\":[{\"phone_number\":\"+201000000009\"}],\"removed\":[]}",
                "{\"added\":[{\"phone_number\":\"+201000000008\"}],\"removed\":[{\"phone_number\":\"+201000000009\"}]}"), syncs());
    }
}

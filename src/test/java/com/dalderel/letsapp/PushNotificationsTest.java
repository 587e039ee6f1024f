/*
 * Simulates GCM messages as RECEIVE broadcasts and checks the notifications they raise, the drawer
 * badge and the screen a tapped notification opens. It also checks that the device token is sent
 * at sign-in and from the events screen, and deleted at logout. annAndBob runs before each test
 * and zeroes the receiver's static count of displayed notifications, so every test counts from
 * zero. eventsScreen waits until the drawer has cached the profile before a push arrives. push and
 * shown are also called from SettingsTest.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.letsapp.notifications.GcmBroadcastReceiver;
import com.dalderel.letsapp.util.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** F7 a push received and opened, F8 the device registered for pushes. */
public class PushNotificationsTest extends AppTestCase {

    /**
     * Ids of the two users created before every test.
     */
    int ann, bob;

    @Before
    public void annAndBob() {
        // The static count would otherwise carry over between tests in the same JVM.
        GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0; // a new process
        ann = user("Ann Smith");
        bob = user("Bob Jones", ann);
    }

    /** GCM hands the app a message as the device does: a RECEIVE broadcast for the app's package. */
    static void push(String message, String locals) {
        // The package category and the "message" and "locals" extras form the broadcast; locals
        // carries the JSON that says what the push is about.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
                .putExtra("message", message).putExtra("locals", locals));
        // Idling the main looper runs the receiver and anything it posts before the test reads the
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> shown() {
        // All notifications currently held by the NotificationManager shadow.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the system notification: the screen it starts. */
    static Intent open(Notification notification) throws PendingIntent.CanceledException {
        // Sends the content PendingIntent; Robolectric records the activity it starts on the
        // application shadow, which is read back.
        notification.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Ann on the events screen, once its drawer has loaded (and cached) her profile. */
    EventsActivity eventsScreen() {
        signIn(ann);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        // Waits on the cached preference current_app_user_0, which is set once the drawer has
        // loaded the profile.
        waitUntil("the drawer loads the profile", () -> PreferencesHelper.getStringPreference(context(), "current_app_user_0", null) != null);
        return events;
    }

    void bobSharesWhereHeIs() {
        // bob shares a location with ann through the friend-location route, with details and
        // coordinates.
        server.act(bob, "PATCH", "/api/friends/" + ann + "/location",
                "{\"location\":{\"details\":\"At the cafe\",\"latitude\":30.0444,\"longitude\":31.2357}}");
    }

    @Test
    public void aPushShowsANotificationThatOpensItsScreenAndCountsInTheDrawer() throws Exception {
        bobSharesWhereHeIs();
        EventsActivity events = eventsScreen();
        // Shared once before the events screen opens and once after it.
        bobSharesWhereHeIs();

        push("Bob Jones: At the cafe", "{\"namespace\":\"locations\",\"trigger\":\"response\",\"user_id\":" + bob + ",\"badge\":2}");

        Notification notification = shown().get(0);
        assertEquals("LetsApp", shadowOf(notification).getContentTitle());
        assertEquals("Bob Jones: At the cafe", shadowOf(notification).getContentText());
        // Sound has not been turned off, so the notification keeps DEFAULT_SOUND.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
        ListView menu = (ListView) events.findViewById(R.id.lst_side_menu);
        // Drawer row 2 shows the badge value 2 taken from the push's locals.
        assertEquals("2", ((TextView) menu.getChildAt(2).findViewById(R.id.txt_item_badge_pink)).getText().toString());

        Intent screen = open(notification);
        assertEquals(UserLocationResponseActivity.class.getName(), screen.getComponent().getClassName());
        UserLocationResponseActivity answer = Robolectric.buildActivity(UserLocationResponseActivity.class, screen).setup().get();
        // The opened response screen puts its first marker at the shared latitude, within 1e-9.
        assertEquals(30.0444, WhereYouAtTest.map(answer).getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void fromTheFifthPushOneSilentNotificationCountsThemAndOpensTheList() throws Exception {
        // Turns sound off in ann's profile before the events screen caches it.
        server.act(ann, "PATCH", "/api/profile", "{\"user\":{\"setting_sound\":false}}");
        eventsScreen();

        // Five pushes, each checked silent as it arrives; the newest notification is the one at
        // index size - 1.
        for (int i = 1; i <= 5; i++) {
            push("Bob Jones: hi " + i, "{\"namespace\":\"comments\",\"trigger\":\"create\",\"user_id\":" + bob + ",\"event_id\":7}");
            assertEquals(0, shown().get(shown().size() - 1).defaults & Notification.DEFAULT_SOUND);
        }

        // After five pushes only one notification remains, a summary that counts them.
        assertEquals(1, shown().size());
        assertEquals("You have 5 notifications", shadowOf(shown().get(0)).getContentText());
        assertEquals(NotificationsActivity.class.getName(), open(shown().get(0)).getComponent().getClassName());
    }

    @Test
    public void theDeviceRegistersAtSignInAndInTheEventsAndUnregistersAtLogOut() {
        signIn(ann);
        waitUntil("the device is registered", () -> serverGot("PATCH /api/profile/device"));
        // NotificationsTest.latest gives the last logged request for that method and path; its
        // body carries the device token.
        assertTrue(NotificationsTest.latest("PATCH", "/api/profile/device").body.contains("\"token\":\"com.dalderel.letsapp:YOUR_GCM_SENDER_ID\""));
        assertNotNull(PreferencesHelper.getStringPreference(context(), "registration_id", null));

        // Clears the log so the next check sees only the events screen's own registration.
        server.requests().clear();
        Robolectric.buildActivity(EventsActivity.class).setup();
        waitUntil("the events screen registers again", () -> serverGot("PATCH /api/profile/device"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Waits for the sound box to be checked, showing the settings have loaded, before logging
        // out.
        waitUntil("the settings load", () -> ((CompoundButton) settings.findViewById(R.id.chk_setting_sound)).isChecked());
        click(settings.findViewById(android.R.id.content), R.id.btn_logout);
        waitUntil("the device is removed", () -> serverGot("DELETE /api/profile/device"));
    }
}
